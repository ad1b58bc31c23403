package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class MitarbeiterGUI extends JFrame {

    private DatabaseService dbService;
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // Navigation
    private JPanel contentPanel;
    private CardLayout cardLayout;
    private JButton btnMitarbeiter;

    // UI Components
    private JComboBox<String> mitarbeiterCombo;
    private JTable mitarbeiterTable;
    private JLabel mitarbeiterSummeLabel;       // Anzahl je Standort + Summe Loehne
    private DefaultTableModel tableModel;
    private JTextField searchField;

    /** Tooltip-Text je Mitarbeiter-Nr. fuer abwesende (krank/Urlaub) Mitarbeiter. */
    private static volatile Map<Integer, String> urlaubText = Map.of();

    /** Zeigt Zellenwerte der Spalte 0 (Nr.) ueber formatNr statt als nackte Ganzzahl an. */
    private class NrStandortRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
            String angezeigt;
            if (v instanceof Integer) {
                // Only Nr values are formatted. An Nr with no matching employee shows the plain
                // number.
                Mitarbeiter m = findMitarbeiterByNr((Integer) v);
                angezeigt = m != null ? formatNr(m) : String.valueOf(v);
            } else {
                angezeigt = String.valueOf(v);
            }
            // The default renderer is fed the formatted text and styled first. The colours and
            // font set afterwards override its selection and table defaults.
            super.getTableCellRendererComponent(t, angezeigt, s, f, r, c);
            setBackground(s ? UIConstants.ACCENT_SOFT : UIConstants.BG_CARD);
            setForeground(UIConstants.TEXT_PRIMARY);
            setFont(UIConstants.FONT_TABLE);
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            return this;
        }
    }

    // Modern Card Style Panel Creator
    private JPanel createListePanel() {
        JPanel p = new JPanel(new BorderLayout(0, 15));
        p.setBackground(UIConstants.BG_DARK);
        p.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));

        // Top Bar: Search & Actions
        JPanel topBar = new JPanel(new MigLayout("insets 0, hidemode 3", "[][grow][][][]"));
        topBar.setOpaque(false);

        searchField = UIConstants.createTextField("Suchen...");
        searchField.setPreferredSize(new Dimension(250, 35));
        topBar.add(searchField, "w 250!");

        JButton refBtn = UIConstants.createIconButton("refresh", "Aktualisieren");
        refBtn.addActionListener(e -> refreshTable());
        topBar.add(refBtn, "gapleft 10");

        JButton editBtn = UIConstants.createButton("Bearbeiten", "edit", UIConstants.WARNING, UIConstants.WARNING_HOVER);
        editBtn.addActionListener(e -> oeffneBearbeitenDialog());
        topBar.add(editBtn, "pushx, align right");

        JButton delBtn = UIConstants.createButton("Löschen", "delete", UIConstants.DANGER, UIConstants.DANGER_HOVER);
        delBtn.addActionListener(e -> loescheSelektiertenMitarbeiter());
        // Only the chef sees the delete button. For other users it stays in the layout but is
        // hidden.
        delBtn.setVisible(SessionManager.isChef());
        topBar.add(delBtn);

        // Fahrer in der App abmelden
        JButton sperrenBtn = UIConstants.createButton("Vom Handy abmelden", "logout",
                UIConstants.WARNING, UIConstants.WARNING_HOVER);
        sperrenBtn.setToolTipText("Fahrer in der App abmelden (z.B. bei \"bereits auf einem anderen Gerät angemeldet\" oder verlorenem Handy)");
        sperrenBtn.addActionListener(e -> geraetSperren());
        topBar.add(sperrenBtn);

        JButton unterlagenBtn = UIConstants.createButton("Unterlagen", "document",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        unterlagenBtn.setToolTipText("Führerschein, P-Schein, Arbeitsvertrag, Ausweis (mit Ablaufdatum)");
        unterlagenBtn.addActionListener(e -> oeffneMitarbeiterUnterlagen());
        topBar.add(unterlagenBtn);

        p.add(topBar, BorderLayout.NORTH);
        JPanel mitarbeiterListeTopBar = topBar;

        // Table — "Gehalt" nur für Chef sichtbar
        String[] cols = { "Nr.", "PIN", "Name", "Adresse", "Ausweis-Nr.", "Geburtsdatum", "Telefon",
                          "E-Mail", "Gehalt", "Standort", "Eintritt", "Status", "Tätigkeit" };
        // Nicht editierbar + "Nr." richtig sortieren (Zahl statt Text)
        tableModel = new DefaultTableModel(cols, 0) {
            // The model is read-only. Changes go through the dialogs and menus, which reload the
            // list.
            @Override public boolean isCellEditable(int r, int c) { return false; }
            @Override public Class<?> getColumnClass(int columnIndex) {
                // Integer class for column 0 lets the sorter and renderers treat Nr as a number.
                // Every other column is plain text.
                return columnIndex == 0 ? Integer.class : String.class;   // "Nr." numerisch sortieren
            }
        };
        // Abwesende Fahrer farbig markieren (wer fehlt, ist sofort erkennbar):
        // KRANK hat Vorrang vor URLAUB.
        // Tooltip aus urlaubText.
        mitarbeiterTable = new JTable(tableModel) {
            @Override public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                // The row index here is a view index. Without the model conversion, sorting would
                // colour and tooltip the wrong employee.
                Object nr = getModel().getValueAt(convertRowIndexToModel(row), 0);
                if (krank(nr)) {
                    // A selected row keeps the selection colour, so the selection stays visible on
                    // absent employees.
                    if (!isRowSelected(row))
                        c.setBackground(UIConstants.mische(UIConstants.DANGER, UIConstants.BG_CARD, 0.22f));
                    if (c instanceof JComponent jc) jc.setToolTipText(urlaubText.get((Integer) nr));
                } else if (imUrlaub(nr)) {
                    if (!isRowSelected(row))
                        c.setBackground(UIConstants.mische(UIConstants.WARNING, UIConstants.BG_CARD, 0.28f));
                    if (c instanceof JComponent jc) jc.setToolTipText(urlaubText.get((Integer) nr));
                }
                return c;
            }
        };
        rechtsklickMenue(mitarbeiterTable, r -> {
            JPopupMenu menu = new JPopupMenu();
            menu.add(menuePunkt("Bearbeiten", "edit", this::oeffneBearbeitenDialog));
            menu.add(menuePunkt("Unterlagen", "document", this::oeffneMitarbeiterUnterlagen));
            // Tätigkeit umstellen → Büro-Mitarbeiter erscheinen dann nicht mehr in der Uber-Abrechnung
            Mitarbeiter mr = findMitarbeiterByNr((int) tableModel.getValueAt(r, 0));
            if (mr != null) {
                menu.add(menuePunkt(mr.isBuero() ? "Als Fahrer einstufen" : "Als Büro einstufen",
                        mr.isBuero() ? "car" : "people",
                        () -> taetigkeitSetzen(mr, mr.isBuero() ? "FAHRER" : "BUERO")));
            }
            menu.addSeparator();
            menu.add(menuePunkt("Vom Handy abmelden", "logout", this::geraetSperren));
            return menu;
        });
        // Tätigkeit farblich hervorheben: Fahrer = ACCENT, Büro = INFO
        int taetigkeitSpalte = tableModel.getColumnCount() - 1;
        mitarbeiterTable.getColumnModel().getColumn(taetigkeitSpalte).setCellRenderer(new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, "● " + v, s, f, r, c);
                // This must match the label filterTable writes for office staff, otherwise every
                // row shows as Fahrer.
                boolean buero = "Büro".equals(v);
                setForeground(buero ? UIConstants.INFO : UIConstants.ACCENT);
                setFont(UIConstants.FONT_TABLE.deriveFont(Font.BOLD));
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                setToolTipText("Klicken zum Ändern (Büro erscheint nicht in der Uber-Abrechnung)");
                // Alternating stripes apply only to unselected rows, so the selection background
                // is kept.
                if (!s) setBackground(r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE);
                return this;
            }
        });
        mitarbeiterTable.getColumnModel().getColumn(taetigkeitSpalte).setPreferredWidth(95);
        // Klick auf den Tätigkeit-Chip öffnet ein Auswahl-Menü (Fahrer / Büro)
        mitarbeiterTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Only left clicks open the activity menu. Other buttons are left to the context
                // menu.
                if (e.getButton() != MouseEvent.BUTTON1) return;
                int r = mitarbeiterTable.rowAtPoint(e.getPoint());
                int col = mitarbeiterTable.columnAtPoint(e.getPoint());
                // Compare in model indexes, because the view may have Gehalt hidden or columns
                // moved.
                if (r < 0 || col < 0 || mitarbeiterTable.convertColumnIndexToModel(col) != taetigkeitSpalte) return;
                Mitarbeiter m = findMitarbeiterByNr((int) tableModel.getValueAt(
                        mitarbeiterTable.convertRowIndexToModel(r), 0));
                if (m == null) return;
                Rectangle zelle = mitarbeiterTable.getCellRect(r, col, true);
                JPopupMenu menu = new JPopupMenu();
                for (String[] o : new String[][] { { "FAHRER", "Fahrer" }, { "BUERO", "Büro" } }) {
                    JMenuItem it = new JMenuItem("● " + o[1]);
                    it.setForeground("BUERO".equals(o[0]) ? UIConstants.INFO : UIConstants.ACCENT);
                    it.setFont(UIConstants.FONT_TABLE.deriveFont(Font.BOLD));
                    // Each menu item is at least 110 px wide, otherwise as wide as the cell.
                    it.setPreferredSize(new Dimension(Math.max(zelle.width, 110), 32));
                    // The activity the employee currently has is highlighted.
                    if (o[0].equals(m.isBuero() ? "BUERO" : "FAHRER"))
                        it.setBackground(UIConstants.ACCENT_SOFT);
                    it.addActionListener(ev -> taetigkeitSetzen(m, o[0]));
                    menu.add(it);
                }
                // The menu opens directly below the clicked cell.
                menu.show(mitarbeiterTable, zelle.x, zelle.y + zelle.height);
            }
        });
        mitarbeiterTable.getColumnModel().getColumn(0).setPreferredWidth(65);
        mitarbeiterTable.getColumnModel().getColumn(0).setMaxWidth(75);
        mitarbeiterTable.getColumnModel().getColumn(1).setPreferredWidth(60);
        mitarbeiterTable.getColumnModel().getColumn(1).setMaxWidth(70);

        // Sortierung: Spalte Standort → nach Standort, innerhalb eines Standorts nach Nr.
        // Spalte "Nr." sortiert NUMERISCH statt als Text ("16" < "2").
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(tableModel) {
            /** Erst-Klick auf Standort = aufsteigend; erneuter Klick kehrt die Reihenfolge um. */
            @Override public void toggleSortOrder(int column) {
                // The sorter passes model column indexes here, so 9 is Standort whether or not
                // Gehalt is visible.
                if (column == 9) {   // Standort
                    List<? extends RowSorter.SortKey> aktuell = getSortKeys();
                    SortOrder neueRichtung = SortOrder.ASCENDING;
                    // Only a current primary Standort key in ascending order flips to descending.
                    // Any other state, including Standort descending, starts again at ascending.
                    if (!aktuell.isEmpty() && aktuell.get(0).getColumn() == 9
                            && aktuell.get(0).getSortOrder() == SortOrder.ASCENDING)
                        neueRichtung = SortOrder.DESCENDING;
                    List<RowSorter.SortKey> neu = new ArrayList<>();
                    neu.add(new RowSorter.SortKey(9, neueRichtung));     // primaer nach Standort…
                    // The secondary Nr key uses the column 0 comparator below, so rows within one
                    // Standort are ordered by Standort-Nr.
                    neu.add(new RowSorter.SortKey(0, SortOrder.ASCENDING)); // …sekundaer nach Nr.
                    setSortKeys(neu);
                } else {
                    super.toggleSortOrder(column);
                }
            }
        };
        // Datumsspalten (Geburtsdatum/Eintritt) NACH DATUM sortieren statt als Text:
        // sonst steht "02.10.1997" zwischen "29.09.1980" und "30.09.1980". Ungueltige/leere
        // Werte ans Ende.
        Comparator<Object> nachDatum = (a, b) -> {
            // Unparseable text compares as null and goes last in ascending order. In descending
            // order the sorter negates the result, so those rows then come first.
            LocalDate dA = parseDatumFlexibel(a == null ? null : a.toString());
            LocalDate dB = parseDatumFlexibel(b == null ? null : b.toString());
            if (dA == null && dB == null) return 0;
            if (dA == null) return 1;
            if (dB == null) return -1;
            return dA.compareTo(dB);
        };
        sorter.setComparator(5, nachDatum);    // Geburtsdatum
        sorter.setComparator(10, nachDatum);   // Eintritt
        // Gehalt numerisch statt alphabetisch sortieren
        sorter.setComparator(8, (a, b) -> Double.compare(alsZahl(a), alsZahl(b)));
        // The cast assumes column 0 always holds Integer values, as filterTable writes them.
        // Example: Nr 16 with Standort-Nr 3 sorts before Nr 5 without a Standort-Nr, which is
        // compared as 5.
        sorter.setComparator(0, (a, b) -> {
            // Nach Standort-Nr. sortieren, ohne Standort-Nr. nach der eigenen Nummer
            int nrA = (int) a, nrB = (int) b;
            Mitarbeiter mA = findMitarbeiterByNr(nrA), mB = findMitarbeiterByNr(nrB);
            int anzeigeA = (mA != null && mA.getStandortNr() != null) ? mA.getStandortNr() : nrA;
            int anzeigeB = (mB != null && mB.getStandortNr() != null) ? mB.getStandortNr() : nrB;
            return Integer.compare(anzeigeA, anzeigeB);
        });
        mitarbeiterTable.setRowSorter(sorter);

        // Gehalt-Spalte nur für Chef sichtbar.
        // Die Modell-Spalte bleibt erhalten, nur die Ansicht blendet sie aus.
        if (!SessionManager.isChef()) {
            // This runs before any other column is hidden, so view index 8 is still the model's
            // Gehalt column. Removing it only drops the view column. The sorter comparator for
            // model column 8 and the summary sum keep working.
            mitarbeiterTable.removeColumn(mitarbeiterTable.getColumnModel().getColumn(8));
        }

        // Spaltenauswahl und Export in der oberen Leiste
        SpaltenAuswahl mitarbeiterSpalten = new SpaltenAuswahl(mitarbeiterTable, "mitarbeiterliste");
        // Column selection and export share grid cell 1, the growing gap between the search field
        // and refresh button.
        mitarbeiterListeTopBar.add(mitarbeiterSpalten.button(), "gapleft 8, cell 1 0");
        JButton mExportBtn = UIConstants.createIconButton("download", "Export als Excel/CSV");
        mExportBtn.addActionListener(e -> TabellenExport.exportieren(this, mitarbeiterTable, "Mitarbeiterliste"));
        mitarbeiterListeTopBar.add(mExportBtn, "cell 1 0");

        // Modern Table Styling
        mitarbeiterTable.setBackground(UIConstants.BG_CARD);
        mitarbeiterTable.setForeground(UIConstants.TEXT_PRIMARY);
        mitarbeiterTable.setGridColor(UIConstants.BORDER);
        mitarbeiterTable.setRowHeight(44);
        mitarbeiterTable.setFont(UIConstants.FONT_TABLE);
        mitarbeiterTable.setSelectionBackground(UIConstants.ACCENT_SOFT);
        mitarbeiterTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        mitarbeiterTable.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        mitarbeiterTable.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        mitarbeiterTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        // All columns except Nr report String.class. JTable falls back from String to the Object
        // renderer, so this renderer covers every column without its own.
        mitarbeiterTable.setDefaultRenderer(Object.class, new ModernStatusRenderer());
        // Nr-Spalte ueber formatNr anzeigen. Nur Anzeige; Sortier-Comparator arbeitet auf den Rohwerten.
        mitarbeiterTable.getColumnModel().getColumn(0).setCellRenderer(new NrStandortRenderer());
        // Standort als farbiger Chip statt Klartext
        for (int i = 0; i < mitarbeiterTable.getColumnModel().getColumnCount(); i++) {
            TableColumn col = mitarbeiterTable.getColumnModel().getColumn(i);
            if (col.getModelIndex() == 9) col.setCellRenderer(new UIConstants.StandortChipRenderer());
        }

        JScrollPane scroll = new JScrollPane(mitarbeiterTable);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        // Leerer Bestand: Hinweis statt leerem Tabellenkopf
        p.add(UIConstants.mitLeerHinweis(scroll, mitarbeiterTable, "people",
                () -> searchField != null && !searchField.getText().isBlank()
                ? "Kein Mitarbeiter passt zur Suche."
                : "Noch keine Mitarbeiter – über „Einstellen“ anlegen."), BorderLayout.CENTER);

        mitarbeiterSummeLabel = new JLabel(" ");
        mitarbeiterSummeLabel.setFont(UIConstants.FONT_SMALL);
        mitarbeiterSummeLabel.setForeground(UIConstants.TEXT_SECONDARY);
        mitarbeiterSummeLabel.setBorder(BorderFactory.createEmptyBorder(10, 2, 0, 0));
        p.add(mitarbeiterSummeLabel, BorderLayout.SOUTH);

        // Events
        searchField.addKeyListener(new KeyAdapter() {
            // The search runs after every key release. Text is lowercased to match the lowercased
            // name and address in filterTable.
            public void keyReleased(KeyEvent e) { String s = searchField.getText().toLowerCase(); filterTable(s); }
        });

        return p;
    }

    /**
     * Mitarbeiterliste oeffnen, nach dem Namen filtern und die Person markieren.
     */
    private void sucheMitarbeiterOeffnen(Mitarbeiter m) {
        setActiveButton(btnMitarbeiter);
        cardLayout.show(contentPanel, "Mitarbeiterliste");
        String name = m.getName() == null ? "" : m.getName();
        if (searchField != null) searchField.setText(name);
        filterTable(name.toLowerCase());
        // Person in der (gefilterten) Tabelle markieren, damit sie sofort ins Auge springt
        for (int r = 0; r < tableModel.getRowCount(); r++) {
            // Model values are boxed Integers, so the match uses equals rather than reference
            // comparison.
            if (Integer.valueOf(m.getMitarbeiterNummer()).equals(tableModel.getValueAt(r, 0))) {
                // Model rows are searched and then mapped to the view. A negative result means the
                // row is not shown, and nothing is selected.
                int v = mitarbeiterTable.convertRowIndexToView(r);
                if (v >= 0) {
                    mitarbeiterTable.setRowSelectionInterval(v, v);
                    mitarbeiterTable.scrollRectToVisible(mitarbeiterTable.getCellRect(v, 0, true));
                }
                break;
            }
        }
    }

    private void filterTable(String search) {
        // Filtering rebuilds the model from mitarbeiterListe instead of using a row filter. An
        // empty search matches everyone, since contains("") is true.
        tableModel.setRowCount(0);
        // Nur die tatsaechlich gelisteten Mitarbeiter gehen in die Zusammenfassung ein,
        // damit sie zur Ansicht passt.
        List<Mitarbeiter> angezeigt = new ArrayList<>();
        for (Mitarbeiter m : mitarbeiterListe) {
            // A missing name or address counts as empty, so such employees appear only for an
            // empty search.
            String name = m.getName() != null ? m.getName().toLowerCase() : "";
            String adresse = m.getAdresse() != null ? m.getAdresse().toLowerCase() : "";
            if (!name.contains(search) && !adresse.contains(search)) {
                continue;
            }
            // Employees without a PIN show a placeholder instead of an empty cell.
            String pin = (m.getPassword() != null) ? m.getPassword() : "-----";
            tableModel.addRow(new Object[] {
                m.getMitarbeiterNummer(),   // Integer → Spalte 0 richtig numerisch (siehe getColumnClass)
                pin,
                m.getName(),
                m.getAdresse(),
                m.getAusweisNummer(),
                m.getGeburtsdatum(),
                m.getTelefon(),
                m.getEmail(),
                String.format("%.2f", m.getGehalt()),
                m.getStandort(),
                m.getEinstellungsDatum(),
                m.isAktiv() ? "AKTIV" : "INAKTIV",
                m.isBuero() ? "Büro" : "Fahrer"
            });
            angezeigt.add(m);
        }
        if (mitarbeiterSummeLabel != null) {
            String text = standortZusammenfassung(angezeigt);
            // Lohnsumme nur fuer den Chef: gruen die Summe der AKTIVEN Mitarbeiter,
            // grau zusaetzlich die Summe inkl. Inaktiver, falls abweichend.
            if (SessionManager.isChef()) {
                // Both sums cover only the rows currently shown. They match the filtered view, not
                // the whole workforce.
                double aktiv = 0, alle = 0;
                for (Mitarbeiter m : angezeigt) {
                    alle += m.getGehalt();
                    if (m.isAktiv()) aktiv += m.getGehalt();
                }
                NumberFormat f = NumberFormat.getCurrencyInstance(Locale.GERMANY);
                // The mask drops the alpha byte to form an HTML colour. Example: RGB 0x2ECC71
                // gives "#2ECC71".
                String gruen = String.format("#%06X", UIConstants.ACCENT.getRGB() & 0xFFFFFF);
                text = "<html>" + text + "   •   <b><font color='" + gruen + "'>Löhne gesamt (aktive): "
                        + f.format(aktiv) + "</font></b>"
                        + (alle != aktiv ? "   <font color='gray'>(inkl. Inaktive: " + f.format(alle) + ")</font>" : "")
                        + "</html>";
            }
            mitarbeiterSummeLabel.setText(text);
        }
        nrVorschlagAktualisieren(true);
    }

    /** Anzahl je Standort → "Standort 13: 4   •   Standort 14: 3   •   Gesamt: 7". */
    private String standortZusammenfassung(List<Mitarbeiter> liste) {
        // Null or blank locations are grouped under one label. The entries are sorted by name
        // afterwards, so insertion order does not matter.
        Map<String, Long> proStandort = liste.stream()
            .collect(Collectors.groupingBy(
                m -> (m.getStandort() == null || m.getStandort().isBlank()) ? "Ohne Standort" : m.getStandort(),
                LinkedHashMap::new, Collectors.counting()));
        StringBuilder sb = new StringBuilder();
        proStandort.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            if (sb.length() > 0) sb.append("   •   ");
            sb.append(e.getKey()).append(": ").append(e.getValue());
        });
        // An empty list yields just "Gesamt: 0".
        if (sb.length() > 0) sb.append("   •   ");
        sb.append("Gesamt: ").append(liste.size());
        return sb.toString();
    }

    public void ladeDaten() {
        try {
            // Any employee with a null or blank PIN gets a new one, which is written straight to
            // the database.
            mitarbeiterListe = dbService.ladeAlleMitarbeiter();

            // WICHTIG: Prüfe auf leere PINs und generiere neue
            boolean pinsGeneriert = false;
            for (Mitarbeiter m : mitarbeiterListe) {
                if (m.getPassword() == null || m.getPassword().trim().isEmpty()) {
                    String pin = generiereZufaelligePin();
                    m.setPassword(pin);
                    try {
                        dbService.updateMitarbeiter(m);
                        pinsGeneriert = true;
                        System.out.println("PIN generiert für " + m.getName());
                    } catch (Exception e) {
                        System.err.println("Fehler beim Speichern der PIN für " + m.getName());
                    }
                }
            }

            // The list is reloaded only if at least one save succeeded. A PIN whose save failed
            // then shows empty again. If every save failed, the unsaved PINs stay in memory.
            if (pinsGeneriert) {
                mitarbeiterListe = dbService.ladeAlleMitarbeiter();
            }

            populateKuendigenCombo();
            // The current search text is reapplied so the view stays filtered after loading.
            filterTable(searchField != null ? searchField.getText().toLowerCase() : "");

            updateDashboardStats();
            updateStatus("Verbunden", UIConstants.SUCCESS);
            ToastNotification.info(this, "Daten erfolgreich geladen.");
        } catch (Exception e) {
            // When handleIfUnauthorized reports true, no error status or toast is shown here.
            if (handleIfUnauthorized(e)) return;
            updateStatus("Fehler: " + e.getMessage(), UIConstants.DANGER);
            ToastNotification.error(this, "Fehler beim Laden der Daten!");
        }
    }

    public void refreshTable() {
        urlaubImHintergrundLaden();
        try {
            mitarbeiterListe = dbService.ladeAlleMitarbeiter();
            // A null result skips every update, so table and combo keep their old contents.
            if (mitarbeiterListe != null) {
                if (mitarbeiterCombo != null) {
                    // The combo is rebuilt from scratch and lists only active employees, skipping
                    // null entries.
                    mitarbeiterCombo.removeAllItems();
                    for (Mitarbeiter m : mitarbeiterListe) {
                        if (m != null && m.isAktiv()) {
                            mitarbeiterCombo.addItem(comboLabel(m));
                        }
                    }
                }
                // The current search text is reapplied to the freshly loaded list.
                filterTable(searchField != null ? searchField.getText().toLowerCase() : "");
                updateDashboardStats();
                populateAbrechnungAlleFahrer();
                populateStundenliste();
            }
        } catch (Exception e) {
            if (handleIfUnauthorized(e)) return;
            ToastNotification.error(this, "Fehler beim Aktualisieren.");
        }
    }

}
