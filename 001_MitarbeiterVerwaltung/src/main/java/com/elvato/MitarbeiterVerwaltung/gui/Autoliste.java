/*
 * A Swing panel that lists vehicles in a sortable, searchable table, with document-status icons
 * and a clickable status chip per row. Data flows from dbService.ladeAlleAutos into autoListe, and
 * filterTable rebuilds the table model from that list plus the dokumentStatus map. The map is
 * filled in the background by ladeDokumentStatus, keyed by licence plate. A 10-second timer
 * reloads the car list off the event thread and rebuilds the table only when a field fingerprint
 * changes, keeping the selection. Every row maps back to its Auto through the hidden ID in model
 * column 0, which the dialogs, the delete action and the status menu all rely on.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokumentStatus;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class Autoliste extends JPanel {

    /**
     * Shared with every dialog opened from here; all loading, updating and deleting of cars goes
     * through it.
     */
    private DatabaseService dbService;
    private JFrame parentFrame;
    private JTable autoTable;
    private DefaultTableModel tableModel;
    /**
     * Full unfiltered list from the last load; the table shows only the subset matching the search
     * text, so model rows and list entries do not line up by index.
     */
    private ArrayList<Auto> autoListe = new ArrayList<>();
    private JTextField searchField;
    /**
     * Document status per licence plate; cars with no entry are shown as missing in all three
     * document columns.
     */
    private Map<String, AutoDokumentStatus> dokumentStatus = new HashMap<>();
    /**
     * Cell values written into columns 10 to 12; the status renderer compares against VORHANDEN to
     * pick the icon.
     */
    private static final String VORHANDEN = "vorhanden";
    private static final String FEHLT = "fehlt";

    public Autoliste(JFrame parentFrame, DatabaseService dbService) {
        this.parentFrame = parentFrame;
        this.dbService = dbService;
        // initUI must run before refreshTable, because filtering writes into tableModel and reads
        // searchField, both created there.
        initUI();
        refreshTable();

        // Live-Aktualisierung der Fahrzeugliste alle 10 Sekunden.
        Timer live = new Timer(10000, e -> stillAktualisieren());
        // javax.swing.Timer fires on the event thread, so stillAktualisieren can read Swing state
        // directly; it keeps firing for the panel's lifetime and skips its work while the panel is
        // not showing.
        live.start();
    }

    /** Lädt neu und aktualisiert NUR bei echter Änderung - ohne Auswahl/Sortierung zu verlieren. */
    private boolean stillLaedt;

    private void stillAktualisieren() {
        // stillLaedt stops a second background load from starting while one is still running; it
        // is reset in done().
        if (stillLaedt || !isShowing()) return;
        // Nicht aktualisieren, solange ein Menü offen ist.
        if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0) return;
        // Nicht aktualisieren, solange eine Zelle editiert wird.
        if (autoTable.isEditing()) return;
        // Only the car list is reloaded here; the document-status map is not refreshed by this
        // path.
        stillLaedt = true;
        new SwingWorker<ArrayList<Auto>, Void>() {
            @Override protected ArrayList<Auto> doInBackground() throws Exception { return dbService.ladeAlleAutos(); }
            @Override protected void done() {
                stillLaedt = false;
                ArrayList<Auto> neu;
                // A failed background load is ignored silently and the table keeps its current
                // content.
                try { neu = get(); } catch (Exception ex) { return; }
                // Identical fingerprints mean no field shown in the table changed, so the model is
                // not rebuilt and the selection, scroll position and sort stay as they are.
                if (fingerabdruck(neu).equals(fingerabdruck(autoListe))) return;

                // The selected car is remembered by its ID, not by row index, because rebuilding
                // the model can shift or reorder rows.
                Object gewaehlt = null;
                int sel = autoTable.getSelectedRow();
                // getSelectedRow is a view index under the row sorter and must be converted before
                // reading the model.
                if (sel >= 0) gewaehlt = tableModel.getValueAt(autoTable.convertRowIndexToModel(sel), 0);

                autoListe = neu;
                // filterTable clears and refills the model, which drops the selection; the loop
                // below reselects the row with the same ID if it still exists.
                filterTable(searchField != null ? searchField.getText().toLowerCase() : "");

                if (gewaehlt != null) {
                    for (int m = 0; m < tableModel.getRowCount(); m++) {
                        if (gewaehlt.equals(tableModel.getValueAt(m, 0))) {
                            int v = autoTable.convertRowIndexToView(m);
                            // convertRowIndexToView can return -1, so the guard avoids selecting
                            // an invalid row.
                            if (v >= 0) autoTable.setRowSelectionInterval(v, v);
                            break;
                        }
                    }
                }
            }
        }.execute();
    }

    /** Fahrzeug-Feldinhalte als Fingerabdruck - gleich = keine Änderung. */
    private static String fingerabdruck(List<Auto> liste) {
        // Each car contributes its fields separated by '|' and ends with ';'. For example, two
        // cars give "id|plate|...|date;id|plate|...|date;". Order matters, so the same cars in a
        // different order count as a change.
        StringBuilder sb = new StringBuilder();
        for (Auto a : liste) {
            sb.append(a.getId()).append('|').append(a.getKennzeichen()).append('|')
              .append(a.getMarke()).append('|').append(a.getModell()).append('|')
              .append(a.getBaujahr()).append('|').append(a.getFahrgestellnummer()).append('|')
              .append(a.getTuevEnddatum()).append('|').append(a.getKonzessionEnddatum()).append('|')
              .append(a.getVersicherungKartenNr()).append('|').append(a.getStandort()).append('|')
              .append(a.getAutoStatus()).append('|').append(a.getWartungKm()).append('|')
              .append(a.getWartungDatum()).append(';');
        }
        return sb.toString();
    }

    private void initUI() {
        setLayout(new BorderLayout(0, 15));
        setBackground(UIConstants.BG_DARK);
        setBorder(BorderFactory.createEmptyBorder(10, 25, 20, 25));

        // Top Bar
        JPanel topBar = new JPanel(new MigLayout("insets 0, hidemode 3", "[][grow][][][]"));
        topBar.setOpaque(false);

        searchField = UIConstants.createTextField("Suchen...");
        searchField.setPreferredSize(new Dimension(250, 35));
        topBar.add(searchField, "w 250!");

        JButton refBtn = UIConstants.createIconButton("refresh", "Aktualisieren");
        refBtn.addActionListener(e -> refreshTable());
        topBar.add(refBtn, "gapleft 10");

        JButton addBtn = UIConstants.createButton("Hinzufügen", "car", UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        // A null Auto opens the dialog for a new car; oeffneBearbeitenDialog passes an existing
        // one instead.
        addBtn.addActionListener(e -> new AutoHinzufuegenDialog(parentFrame, dbService, this, null).setVisible(true));
        topBar.add(addBtn, "pushx, align right");

        JButton editBtn = UIConstants.createButton("Bearbeiten", "edit", UIConstants.WARNING, UIConstants.WARNING_HOVER);
        editBtn.addActionListener(e -> oeffneBearbeitenDialog());
        topBar.add(editBtn);

        JButton delBtn = UIConstants.createButton("Löschen", "delete", UIConstants.DANGER, UIConstants.DANGER_HOVER);
        // Visibility is fixed when the panel is built, from the session role at that moment.
        delBtn.setVisible(SessionManager.isChef());
        delBtn.addActionListener(e -> loescheSelektiertesAuto());
        topBar.add(delBtn);

        // Unterlagen-Button für schnellen Zugriff
        JButton unterlagenBtn = UIConstants.createButton("Unterlagen", "document",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        unterlagenBtn.addActionListener(e -> oeffneUnterlagenDialog());
        topBar.add(unterlagenBtn);

        JPanel oben = new JPanel(new BorderLayout(0, 14));
        oben.setOpaque(false);
        oben.add(UIConstants.seitenKopf("car", UIConstants.INFO, "Fahrzeuge",
                "Alle Autos mit Fristen und Unterlagen – Doppelklick zeigt die Details."), BorderLayout.NORTH);
        oben.add(topBar, BorderLayout.CENTER);
        add(oben, BorderLayout.NORTH);

        // Table
        String[] cols = {
                "ID", "Kennzeichen", "Marke", "Modell", "Baujahr", "Fahrgestellnr.",
                "TÜV", "Konzession", "Versicherung", "Standort",
                "Beleg: Fahrzeugschein", "Beleg: Konzession", "Beleg: Tüv", "Status"
        };
        // No cell is editable, so the autoTable.isEditing check in the silent refresh never blocks
        // it for this model.
        tableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
            @Override public Class<?> getColumnClass(int col) {
                // Columns 0 (ID) and 4 (Baujahr) report Integer so the row sorter orders them
                // numerically; 9 comes before 10 instead of after it.
                return (col == 0 || col == 4) ? Integer.class : String.class;
            }
        };

        autoTable = new JTable(tableModel);
        autoTable.setRowSorter(new TableRowSorter<>(tableModel));
        autoTable.setBackground(UIConstants.BG_CARD);
        autoTable.setForeground(UIConstants.TEXT_PRIMARY);
        autoTable.setGridColor(UIConstants.BORDER);
        autoTable.setRowHeight(UIConstants.ROW_HEIGHT);
        autoTable.setFont(UIConstants.FONT_TABLE);
        autoTable.setSelectionBackground(UIConstants.ACCENT_SOFT);
        autoTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        autoTable.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        autoTable.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        autoTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, v, s, f, r, c);
                // The stripe uses the view row r, so the striping stays regular after sorting;
                // selected rows use the accent tint instead.
                setBackground(s ? UIConstants.ACCENT_SOFT
                        : (r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE));
                setForeground(UIConstants.TEXT_PRIMARY);
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                return this;
            }
        };
        autoTable.setDefaultRenderer(Object.class, cellRenderer);
        autoTable.setDefaultRenderer(Integer.class, cellRenderer);

        // Standort als farbiger Chip.
        autoTable.getColumnModel().getColumn(9).setCellRenderer(new UIConstants.StandortChipRenderer());

        // Status-Spalten als Icons: grüner Haken = vorhanden, Fehler-Icon = fehlt
        Icon hakenIcon = UIConstants.iconColored("check-circle", 18, 18, UIConstants.SUCCESS);
        Icon fehltIcon = UIConstants.iconColored("error", 18, 18, UIConstants.DANGER);
        DefaultTableCellRenderer statusRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                // Passing "" instead of v hides the text "vorhanden"/"fehlt" so only the icon is
                // shown.
                super.getTableCellRendererComponent(t, "", s, f, r, c);
                setBackground(s ? UIConstants.ACCENT_SOFT
                        : (r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE));
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                setHorizontalAlignment(SwingConstants.CENTER); // Icon mittig
                boolean da = VORHANDEN.equals(v);
                // Leere Zelle (null oder leer) zeigt kein Icon.
                setIcon((v == null || String.valueOf(v).isBlank()) ? null : (da ? hakenIcon : fehltIcon));
                setToolTipText(da ? "Vorhanden" : "Fehlt");
                return this;
            }
        };
        // Model columns 10 to 12 hold the three document flags; this runs before moveColumn, so
        // view and model positions still match here.
        for (int col = 10; col <= 12; col++) {
            autoTable.getColumnModel().getColumn(col).setCellRenderer(statusRenderer);
        }

        // Status-Spalte als klickbarer Chip – Klick öffnet das Menü mit den Status-Optionen.
        autoTable.getColumnModel().getColumn(13).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, v, s, f, r, c);
                // The chip ignores the cell value and reads the live Auto object, so a status
                // changed in memory shows as soon as the table repaints, before the model is
                // rebuilt.
                Auto a = autoZurZeile(t.convertRowIndexToModel(r));
                String st = a == null ? "BEREIT" : aktuellerStatus(a); // aktiven Status anzeigen
                Color farbe = "WERKSTATT".equals(st) ? UIConstants.WARNING
                        : ("BESETZT".equals(st) ? UIConstants.DANGER : UIConstants.SUCCESS);
                setText("● " + statusText(st));
                setForeground(farbe);
                setFont(UIConstants.FONT_TABLE.deriveFont(Font.BOLD));
                setBackground(s ? UIConstants.ACCENT_SOFT
                        : UIConstants.mische(farbe, r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE, 0.10f));
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                setToolTipText("Klicken zum Ändern");
                return this;
            }
        });

        // Tooltips am Spaltenkopf.
        UIConstants.enableHeaderTooltips(autoTable);

        // Spaltenbreiten
        int[] breiten = {0, 105, 85, 80, 60, 130, 75, 90, 95, 95, 155, 135, 100, 115};
        // getColumn(i) addresses view positions, so widths and renderers must be set before
        // moveColumn; afterwards view index 13 would be a different column.
        for (int i = 1; i < breiten.length; i++) autoTable.getColumnModel().getColumn(i).setPreferredWidth(breiten[i]);
        autoTable.getColumnModel().getColumn(13).setMinWidth(110);            // Status darf nicht zu schmal werden.
        // Only the view order changes; the model keeps Status at index 13, which is why the mouse
        // listener converts the view column to a model index.
        autoTable.moveColumn(13, 2);                                          // Status direkt hinter dem Kennzeichen.
        // ID-Spalte ausblenden (0 px).
        autoTable.getColumnModel().getColumn(0).setMinWidth(0);
        autoTable.getColumnModel().getColumn(0).setMaxWidth(0);
        autoTable.getColumnModel().getColumn(0).setPreferredWidth(0);

        // Spaltenauswahl zum Ein-/Ausblenden von Spalten
        SpaltenAuswahl spalten = new SpaltenAuswahl(autoTable, "autoliste", 0);
        // The column chooser and export button go into cell 1 0, the growing column, alongside the
        // refresh button.
        topBar.add(spalten.button(), "gapleft 8, cell 1 0");

        JButton exportBtn = UIConstants.createIconButton("download", "Export als Excel/CSV");
        exportBtn.addActionListener(e -> TabellenExport.exportieren(parentFrame, autoTable, "Autoliste"));
        topBar.add(exportBtn, "cell 1 0");

        // Klick auf die Status-Spalte öffnet das Status-Menü; Doppelklick zeigt die Details.
        autoTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                int r = autoTable.rowAtPoint(e.getPoint());
                if (r < 0) return;
                // Clicks on the status column never open details: a single click opens the status
                // menu, and any other click count there is swallowed by the return.
                if (autoTable.convertColumnIndexToModel(autoTable.columnAtPoint(e.getPoint())) == 13) {
                    if (e.getClickCount() == 1) {
                        Auto a = autoZurZeile(autoTable.convertRowIndexToModel(r));
                        // The cell rectangle is taken in view coordinates, so the popup appears
                        // right under the clicked chip wherever the column was moved.
                        if (a != null) statusEinstellen(a, autoTable.getCellRect(r, autoTable.columnAtPoint(e.getPoint()), true));
                    }
                    return;
                }
                // The first click of a double-click outside the status column does nothing; only
                // the second one, with count 2, opens the detail popup.
                if (e.getClickCount() == 2) oeffneDetails();
            }
        });

        JScrollPane scroll = new JScrollPane(autoTable);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        // The empty-state text is chosen each time it is asked for, so it tells an active search
        // with no hits apart from an empty vehicle list.
        add(UIConstants.mitLeerHinweis(scroll, autoTable, "car",
                () -> (searchField != null && !searchField.getText().isBlank())
                        ? "Kein Auto passt zur Suche." : "Noch keine Fahrzeuge – über „Hinzufügen“ anlegen."), BorderLayout.CENTER);

        searchField.addKeyListener(new KeyAdapter() {
            @Override public void keyReleased(KeyEvent e) {
                // Filtering runs on every key release using the lowercased text, so it matches the
                // lowercased fields in filterTable.
                filterTable(searchField.getText().toLowerCase());
            }
        });
    }

    public void refreshTable() {
        try {
            // Loads on the calling thread, which blocks the UI until the database answers, unlike
            // the silent refresh.
            autoListe = dbService.ladeAlleAutos();
            // This first fill uses the document status from the previous load; ladeDokumentStatus
            // then rebuilds the rows once fresh status arrives.
            filterTable(searchField != null ? searchField.getText().toLowerCase() : "");
            ladeDokumentStatus(); // Dokument-Status für alle Autos laden
        } catch (Exception e) {
            ToastNotification.error(parentFrame, "Fehler beim Laden der Autos.");
        }
    }

    /** Holt die Dokument-Status aller Autos in einer Anfrage. */
    private void ladeDokumentStatus() {
        // With no cars the query is skipped and the map keeps its old entries, which do no harm
        // because no rows are shown.
        if (autoListe.isEmpty()) return;
        // All plates are sent in one query, so the number of database calls stays at one for any
        // fleet size.
        List<String> kennzeichenListe = autoListe.stream()
                .map(Auto::getKennzeichen).collect(Collectors.toList());
        new SwingWorker<List<AutoDokumentStatus>, Void>() {
            @Override protected List<AutoDokumentStatus> doInBackground() throws Exception {
                return dbService.ladeAutoDokumentStatus(kennzeichenListe);
            }
            @Override protected void done() {
                List<AutoDokumentStatus> liste;
                // If the query fails, the map keeps the last known status and the user is told.
                try { liste = get(); } catch (Exception e) {
                    ToastNotification.error(parentFrame, "Fehler beim Laden des Unterlagen-Status.");
                    return;
                }
                // Cleared before refilling, so a car that has no entry in the result falls back to
                // missing on all three documents.
                dokumentStatus.clear();
                for (AutoDokumentStatus s : liste) dokumentStatus.put(s.getKennzeichen(), s);
                // Rebuilding the model is needed because the document cells are plain values
                // copied into the rows, not read live.
                filterTable(searchField != null ? searchField.getText().toLowerCase() : "");
            }
        }.execute();
    }

    private void filterTable(String search) {
        // The whole model is thrown away and rebuilt, which also resets any selection.
        tableModel.setRowCount(0);
        for (Auto a : autoListe) {
            // Substring match on plate, brand or model. An empty search matches every car, since
            // contains("") is true; for example "vw" matches brand "VW" after lowercasing.
            if (a.getKennzeichen().toLowerCase().contains(search)
                    || a.getMarke().toLowerCase().contains(search)
                    || a.getModell().toLowerCase().contains(search)) {
                // The lookup is by plate, so a car whose plate changed since the last status load
                // shows as missing until the next load.
                AutoDokumentStatus status = dokumentStatus.get(a.getKennzeichen());
                tableModel.addRow(new Object[]{
                        a.getId(), a.getKennzeichen(), a.getMarke(), a.getModell(), a.getBaujahr(),
                        a.getFahrgestellnummer(), a.getTuevEnddatum(), a.getKonzessionEnddatum(),
                        a.getVersicherungKartenNr(), a.getStandort(),
                        (status != null && status.isFahrzeugschein()) ? VORHANDEN : FEHLT,
                        (status != null && status.isKonzession()) ? VORHANDEN : FEHLT,
                        (status != null && status.isTuev()) ? VORHANDEN : FEHLT,
                        statusText(aktuellerStatus(a))   // Status-Chip-Spalte
                });
            }
        }
    }

    // Statuscodes in der Reihenfolge der Menüeinträge.
    private static final String[] STATUS_CODES = {"BEREIT", "WERKSTATT", "BESETZT"};

    /**
     * Takes a model row, not a view row. The ID is matched by a linear search over autoListe, and
     * null comes back when the row's car is not in the current list.
     */
    private Auto autoZurZeile(int modelRow) {
        Object id = tableModel.getValueAt(modelRow, 0);
        // The pattern match also guards against a null or non-Integer cell value.
        for (Auto a : autoListe) if (id instanceof Integer i && a.getId() == i) return a;
        return null;
    }

    /** Aktiver Auto-Status, Altbestand ohne Wert zählt als „Bereit". */
    static String aktuellerStatus(Auto a) {
        String st = a.getAutoStatus();
        // Because null and blank both become "BEREIT", callers can always pass the result straight
        // to statusText.
        return (st == null || st.isBlank()) ? "BEREIT" : st;
    }

    static String statusText(String code) {
        // Any unknown code also shows as "Bereit", the same as an empty status.
        return switch (code) {
            case "WERKSTATT" -> "Werkstatt";
            case "BESETZT"   -> "Besetzt";
            default          -> "Bereit";
        };
    }

    /** Status-Menü am Chip mit Markierung des aktiven Status und farbigen Einträgen. */
    private void statusEinstellen(Auto a, Rectangle zelle) {
        // These labels and colours are indexed together with STATUS_CODES; for example index 1
        // gives "Werkstatt", WARNING and the code "WERKSTATT".
        String[] texte  = {"Bereit", "Werkstatt", "Besetzt"};
        Color[] farben  = {UIConstants.SUCCESS, UIConstants.WARNING, UIConstants.DANGER};
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < texte.length; i++) {
            final int idx = i;
            JMenuItem item = new JMenuItem("● " + texte[i]);
            item.setForeground(farben[i]);
            item.setFont(UIConstants.FONT_TABLE.deriveFont(Font.BOLD));
            // The entry matching the car's current status gets the accent background to mark it as
            // active.
            if (STATUS_CODES[i].equals(aktuellerStatus(a))) item.setBackground(UIConstants.ACCENT_SOFT);
            // Items are at least 120 px wide, or as wide as the clicked cell if that is wider.
            item.setPreferredSize(new Dimension(Math.max(zelle.width, 120), 32));
            item.addActionListener(e -> statusSpeichern(a, idx, texte));
            menu.add(item);
        }
        // The menu opens directly below the cell: y plus the cell height.
        menu.show(autoTable, zelle.x, zelle.y + zelle.height);
    }

    private void statusSpeichern(Auto a, int idx, String[] texte) {
        String code = STATUS_CODES[idx];
        // Choosing the status that is already active does nothing and sends no database update.
        if (code.equals(aktuellerStatus(a))) return;
        // The old values are kept so the in-memory car can be restored if saving fails.
        String altStatus = a.getAutoStatus();
        String altVon = a.getStatusVon(), altBis = a.getStatusBis();
        // The car object is changed before the update runs, so the chip renderer already shows the
        // new status while the save is in progress.
        a.setAutoStatus(code);
        a.setStatusVon("");
        a.setStatusBis("");                         // Menüstatus ist dauerhaft, kein Zeitraum.
        new SwingWorker<Void, Void>() {
            // updateAuto receives the modified Auto, including the emptied Von/Bis fields.
            @Override protected Void doInBackground() throws Exception { dbService.updateAuto(a); return null; }
            @Override protected void done() {
                // Von/Bis are reset to null on success. On error the status and its period are
                // restored.
                a.setStatusVon(null);
                a.setStatusBis(null);
                try { get();
                    ToastNotification.success(parentFrame, a.getKennzeichen() + ": " + texte[idx]);
                } catch (Exception ex) {
                    a.setAutoStatus(altStatus);     // bei Fehler alten Status wiederherstellen.
                    a.setStatusVon(altVon);
                    a.setStatusBis(altBis);
                    ToastNotification.error(parentFrame, "Status konnte nicht gespeichert werden.");
                }
                // Rebuilding the model refreshes the status text in column 13 after either
                // outcome.
                filterTable(searchField != null ? searchField.getText().toLowerCase() : "");
            }
        }.execute();
    }

    private void oeffneBearbeitenDialog() {
        int row = autoTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(parentFrame, "Bitte ein Auto auswählen.");
            return;
        }
        // The ID is read from the model after converting the view row, so the right car is found
        // under any sort order.
        int autoId = (Integer) tableModel.getValueAt(autoTable.convertRowIndexToModel(row), 0);
        Auto a = autoListe.stream().filter(auto -> auto.getId() == autoId).findFirst().orElse(null);
        // If the car is no longer in autoListe, the click silently does nothing.
        if (a != null) {
            AutoHinzufuegenDialog dlg = new AutoHinzufuegenDialog(parentFrame, dbService, this, a);
            dlg.setVisible(true);
        }
    }

    private void loescheSelektiertesAuto() {
        int row = autoTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(parentFrame, "Bitte ein Auto auswählen.");
            return;
        }
        // ID and plate come from the same model row: the ID is used for the delete, the plate for
        // the confirmation text.
        int autoId = (Integer) tableModel.getValueAt(autoTable.convertRowIndexToModel(row), 0);
        String kennzeichen = (String) tableModel.getValueAt(autoTable.convertRowIndexToModel(row), 1);

        if (SafeDialogs.confirm(parentFrame, "Auto '" + kennzeichen + "' löschen?", "Löschen")) {
            try {
                // Runs on the event thread; on success the whole table is reloaded through
                // refreshTable.
                dbService.loescheAuto(autoId);
                ToastNotification.success(parentFrame, "Auto gelöscht.");
                refreshTable();
            } catch (Throwable e) { // auch Errors abfangen und dem Nutzer melden
                e.printStackTrace();
                ToastNotification.error(parentFrame, "Fehler beim Löschen: " + e.getMessage());
            }
        }
    }

    public void zeigeDetails(String kennzeichen) {
        // Deferred with invokeLater so it can be called from any thread and runs after pending UI
        // events.
        SwingUtilities.invokeLater(() -> {
            // The search is cleared first so a filter cannot hide the requested car.
            if (searchField != null && !searchField.getText().isEmpty()) {
                searchField.setText("");
                filterTable("");
            }

            for (int r = 0; r < tableModel.getRowCount(); r++) {
                // r is a model row; each row's ID is looked up in autoListe to compare the plate
                // without regard to case.
                int id = (Integer) tableModel.getValueAt(r, 0);
                Auto a = autoListe.stream().filter(x -> x.getId() == id).findFirst().orElse(null);
                if (a != null && kennzeichen.equalsIgnoreCase(a.getKennzeichen())) {
                    // Only the first matching row is selected, scrolled into view and opened; if
                    // no row matches, nothing happens.
                    int v = autoTable.convertRowIndexToView(r);
                    if (v < 0) return;
                    autoTable.setRowSelectionInterval(v, v);
                    autoTable.scrollRectToVisible(autoTable.getCellRect(v, 0, true));
                    oeffneDetails();
                    return;
                }
            }
        });
    }

    /** Öffnet das Detail-Popup für das gewählte Auto. */
    private void oeffneDetails() {
        // Does nothing without a selection, so zeigeDetails must select the row before calling
        // this.
        int row = autoTable.getSelectedRow();
        if (row == -1) return;
        int autoId = (Integer) tableModel.getValueAt(autoTable.convertRowIndexToModel(row), 0);
        Auto a = autoListe.stream().filter(auto -> auto.getId() == autoId).findFirst().orElse(null);
        if (a == null) return;
        // The document status may be null when none was loaded for this plate; the two callbacks
        // open the documents dialog and the edit dialog for the same car.
        new AutoDetailDialog(parentFrame, dbService, a,
                dokumentStatus.get(a.getKennzeichen()),
                // Unterlagen-Button öffnet den Unterlagen-Dialog.
                () -> new AutoUnterlagenDialog(parentFrame, dbService, a.getKennzeichen()).setVisible(true),
                // "Bearbeiten" im Detail-Popup öffnet den Edit-Dialog.
                () -> new AutoHinzufuegenDialog(parentFrame, dbService, this, a).setVisible(true)).setVisible(true);
    }

    private void oeffneUnterlagenDialog() {
        int row = autoTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(parentFrame, "Bitte ein Auto auswählen.");
            return;
        }
        // Only the plate is passed on; the documents dialog works from the plate, not from the car
        // ID.
        String kennzeichen = (String) tableModel.getValueAt(autoTable.convertRowIndexToModel(row), 1);
        AutoUnterlagenDialog dlg = new AutoUnterlagenDialog(parentFrame, dbService, kennzeichen);
        dlg.setVisible(true);
    }

    /**
     * Counts all loaded cars, not just the rows that pass the current search.
     */
    public int getAutoCount() { return autoListe.size(); }
}
