package com.elvato.MitarbeiterVerwaltung.gui;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.AbrechnungImport;
import java.io.File;
import java.time.YearMonth;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class MitarbeiterGUI extends JFrame {

    // Services
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // Abrechnung Tab
    private JTable abrechnungTable;
    private DefaultTableModel abrechnungTableModel;
    /**
     * Tax rates 0 to 25 inclusive, boxed for the combo box editor.
     */
    private static final Integer[] STEUER_OPTIONEN =
            java.util.stream.IntStream.rangeClosed(0, 25).boxed().toArray(Integer[]::new);
    private JLabel uberMeldungInfo;
    private static File letzterImportOrdner;

    private JLabel abrechnungSummeLabel;
    private JTextField abrechnungSuche;
    /** Monats-Eintrag für den Abrechnungsmonat (Anzeige "Juli 2024", intern yyyy-MM). */
    private record MonatWert(String schluessel) implements Comparable<MonatWert> {
        /**
         * Keys are zero-padded yyyy-MM, so string order is chronological. Record equality on
         * schluessel lets a fresh MonatWert match an entry already in the combo.
         */
        public int compareTo(MonatWert o) { return schluessel.compareTo(o.schluessel); }
        public String toString() {
            try {
                // Shown as e.g. "Juli 2024" in German. A key that cannot be parsed is shown
                // unchanged.
                return YearMonth.parse(schluessel).format(
                        java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.GERMANY));
            } catch (Exception e) { return schluessel; }
        }
    }
    private JComboBox<MonatWert> abrechnungMonatCombo;
    /** Schon gemeldete Fahrer je Name. */
    private final java.util.Map<String, Integer> uberGemeldet = new java.util.HashMap<>();

    /**
     * The renderer colours "Bezahlt" and "Schulden" by their text. Any other value gets the
     * warning colour.
     */
    static final String[] ZAHL_STATUS = {"Nicht bezahlt", "Bezahlt", "Schulden"};
    /** Solange gesetzt, werden Änderungen an der Tabelle nicht gesichert. */
    private boolean abrechnungLaedt;

    /**
     * Builds the billing card: the month selection, import, PDF and reset actions, the billing
     * table with its editors and renderer, and the sum line.
     */
    private JPanel createUberAbrechnungCard() {
        JPanel card = UIConstants.createCard();
        card.setLayout(new MigLayout("insets 30, wrap 1", "[grow,fill]", "[][][grow,fill][]"));

        JLabel title = new JLabel("Uber-Abrechnung");
        title.setFont(UIConstants.FONT_SUBTITLE);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        card.add(title, "gapbottom 15");

        JPanel topBar = new JPanel(new MigLayout("insets 0", "[][][][grow][][][]"));
        topBar.setOpaque(false);

        abrechnungSuche = UIConstants.createTextField("Fahrer suchen …");
        abrechnungSuche.putClientProperty("JTextField.leadingIcon",
                UIConstants.iconColored("search", 16, 16, UIConstants.TEXT_HINT));
        topBar.add(abrechnungSuche, "w 170!, h 34!, gapright 8");

        // Abrechnungsmonat
        abrechnungMonatCombo = new JComboBox<>();
        java.time.YearMonth jetzt = java.time.YearMonth.now();
        // The loop starts at -1, so next month is included: for 2024-07 the entries run from
        // 2024-08 back to 2023-07, 14 in all.
        for (int i = -1; i <= 12; i++) {
            abrechnungMonatCombo.addItem(new MonatWert(jetzt.minusMonths(i).toString()));
        }
        // The saved month is selected before the listener below is attached. This keeps the
        // initial choice from writing the setting back or touching abrechnungTableModel, which is
        // still null here. A saved month outside the listed range matches no entry, so the
        // selection stays on the first item.
        abrechnungMonatCombo.setSelectedItem(new MonatWert(gespeicherterAbrechnungsmonat().toString()));
        abrechnungMonatCombo.setFont(UIConstants.FONT_BODY);
        abrechnungMonatCombo.setToolTipText("Abrechnungsmonat – das Tankgeld wird nur aus diesem Monat genommen");
        abrechnungMonatCombo.addActionListener(e -> {
            Object sel = abrechnungMonatCombo.getSelectedItem();
            // Also covers a null selection.
            if (!(sel instanceof MonatWert mw)) return;
            einstellungSetzen("abrechnungMonat", mw.schluessel());
            // Every model row is refreshed, including rows hidden by the search filter. Tankgeld
            // is refreshed for the new month before the row result is recalculated from it.
            for (int r = 0; r < abrechnungTableModel.getRowCount(); r++) {
                abrechnungTankAuto(r, false);
                berechneAbrechnungZeile(r);
            }
        });
        javax.swing.JLabel monatLabel = UIConstants.createFieldLabel("Monat");
        javax.swing.JPanel monatBox = new javax.swing.JPanel(new net.miginfocom.swing.MigLayout("insets 0, gap 6", "[][]"));
        monatBox.setOpaque(false);
        monatBox.add(monatLabel);
        monatBox.add(abrechnungMonatCombo, "w 140!, h 34!");
        topBar.add(monatBox, "gapright 8");

        // Import: Uber-CSVs und Lohn-PDFs auf einmal
        JButton einlesenBtn = UIConstants.createButton("Dateien einlesen", "upload",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        einlesenBtn.setToolTipText("Uber-Wochen-CSVs und DATEV-Lohn-PDFs auswählen – Umsatz, Bargeld, Zeitraum und Anmeldung werden automatisch eingetragen (Dateien können auch auf die Tabelle gezogen werden)");
        einlesenBtn.addActionListener(e -> abrechnungDateienWaehlen());
        topBar.add(einlesenBtn, "gapright 8");

        uberMeldungInfo = new JLabel(" ");
        uberMeldungInfo.setFont(UIConstants.FONT_SMALL);
        uberMeldungInfo.setForeground(UIConstants.TEXT_SECONDARY);
        topBar.add(uberMeldungInfo, "gapleft 12, growx, wmin 0");

        JButton pdfBtn = UIConstants.createButton("Als PDF", "document", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        pdfBtn.setToolTipText("Übersicht aller Fahrer mit Umsatz als PDF");
        pdfBtn.addActionListener(e -> abrechnungPdf());
        topBar.add(pdfBtn, "align right");

        // Nur diese Zeile abschließen: kommt in den Verlauf und wird geleert
        JButton resetRowBtn = UIConstants.createButton("Zeile zurücksetzen", "refresh",
                UIConstants.WARNING, UIConstants.WARNING_HOVER);
        resetRowBtn.setToolTipText("Zeile abschließen: wird im Verlauf gespeichert und hier geleert");
        resetRowBtn.addActionListener(e -> abrechnungZeileZuruecksetzen());
        topBar.add(resetRowBtn);

        // Alle Zeilen zurücksetzen: gefüllte Zeilen kommen in den Verlauf, Tabelle wird geleert
        JButton resetAllBtn = UIConstants.createButton("Alle zurücksetzen", "refresh",
                UIConstants.DANGER, UIConstants.DANGER_HOVER);
        resetAllBtn.setToolTipText("Komplette Abrechnung zurücksetzen (Zeilen mit Werten kommen in den Verlauf)");
        resetAllBtn.addActionListener(e -> abrechnungKomplettZuruecksetzen());
        topBar.add(resetAllBtn);
        card.add(topBar, "growx");

        String[] cols = {"Fahrername", "Notiz (Zeitraum)", "Gesamtumsatz (€)", "Trinkgeld (€)", "Bargeldeinnahme (€)", "Anmeldung (€)",
                "Tankgeld (€)", "Fahrer %", "Steuer (%)", "Ergebnis (€)", "Status", "", "Tank %"};

        abrechnungTableModel = new DefaultTableModel(cols, 0) {
            public boolean isCellEditable(int row, int col) {
                // Nur Fahrername, Ergebnis, Senden und "Tank %" (rein informativ, wird aus
                // Tankgeld/Umsatz berechnet) sind nicht editierbar.
                return col != 0 && col != 9 && col != 11 && col != 12;
            }
        };

        // Jede geänderte Zeile zum Sichern vormerken (nicht während des Ladens)
        abrechnungTableModel.addTableModelListener(e -> {
            // getFirstRow can be the header row (-1) or out of range, hence the bounds check. Only
            // the first row of a multi-row update is scheduled.
            if (e.getType() == javax.swing.event.TableModelEvent.UPDATE && !abrechnungLaedt) {
                int row = e.getFirstRow();
                if (row >= 0 && row < abrechnungTableModel.getRowCount()) abrechnungZeileSpeichernSpaeter(row);
            }
        });

        abrechnungTableModel.addTableModelListener(e -> {
            if (e.getType() != javax.swing.event.TableModelEvent.UPDATE) return;
            // Ergebnis, Notiz, Status, "Tank %" und Änderungen ganzer Zeilen lösen keine
            // Neuberechnung aus (sonst Rückkopplung).
            int col = e.getColumn();
            // Columns 9 and 12 are written by the recalculation itself, so reacting to them would
            // loop. Notes, status and whole-row events are skipped as well.
            if (col == 9 || col == 1 || col == 10 || col == 12 || col == javax.swing.event.TableModelEvent.ALL_COLUMNS) return;
            int row = e.getFirstRow();
            if (row >= 0 && row < abrechnungTableModel.getRowCount()) berechneAbrechnungZeile(row);
        });

        abrechnungTable = new JTable(abrechnungTableModel);
        abrechnungTable.setBackground(UIConstants.BG_CARD);
        abrechnungTable.setForeground(UIConstants.TEXT_PRIMARY);
        abrechnungTable.setGridColor(UIConstants.BORDER);
        abrechnungTable.setRowHeight(44);
        abrechnungTable.setFont(UIConstants.FONT_TABLE);
        abrechnungTable.setSelectionBackground(UIConstants.ACCENT_SOFT);
        abrechnungTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        abrechnungTable.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        abrechnungTable.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        abrechnungTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        javax.swing.table.TableRowSorter<javax.swing.table.DefaultTableModel> abrechnungSorter =
                new javax.swing.table.TableRowSorter<>(abrechnungTableModel);
        abrechnungTable.setRowSorter(abrechnungSorter);
        // Only the driver name column can be sorted.
        for (int i = 1; i < cols.length; i++) abrechnungSorter.setSortable(i, false);
        abrechnungSuche.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            void f() {
                String t = abrechnungSuche.getText().trim();
                // Pattern.quote makes the input literal and (?i) makes it case-insensitive. Only
                // name and note are searched. An empty text removes the filter.
                abrechnungSorter.setRowFilter(t.isEmpty() ? null
                        : javax.swing.RowFilter.regexFilter("(?i)" + java.util.regex.Pattern.quote(t), 0, 1));
            }
            public void insertUpdate(javax.swing.event.DocumentEvent e) { f(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { f(); }
            // Attribute changes do not alter the text, so there is nothing to filter.
            public void changedUpdate(javax.swing.event.DocumentEvent e) { }
        });

        abrechnungTable.getColumnModel().getColumn(8).setCellEditor(
                new DefaultCellEditor(UIConstants.createComboBox(STEUER_OPTIONEN)));

        // "Fahrer %": Editor zeigt/erwartet die Fahrer-Seite; intern landet der Abzug (100−x)
        // in der Spalte.
        abrechnungTable.getColumnModel().getColumn(7).setCellEditor(
                new DefaultCellEditor(new JTextField()) {
            @Override
            public java.awt.Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
                // The model stores the deduction, but the editor shows the driver's share: a
                // stored 30 is edited as 70.
                return super.getTableCellEditorComponent(t, fahrerAnteilText(v), s, r, c);
            }
            @Override
            public Object getCellEditorValue() {
                // The entry is read without "%" and converted back to the deduction: typing 75
                // stores 25.
                String roh = String.valueOf(super.getCellEditorValue()).replace("%", "").trim();
                double eingabe = parseAbrechnungWert(roh);
                return prozentText(100.0 - eingabe);
            }
        });

        abrechnungTable.getColumnModel().getColumn(10).setCellEditor(
                new DefaultCellEditor(UIConstants.createComboBox(ZAHL_STATUS)));

        // Widths follow model column order, one per entry in cols, and are applied before the
        // column move.
        int[] breiten = {130, 150, 100, 80, 110, 90, 80, 70, 70, 100, 120, 95, 70};
        for (int i = 0; i < breiten.length; i++) {
            abrechnungTable.getColumnModel().getColumn(i).setPreferredWidth(breiten[i]);
        }

        abrechnungTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int ansicht) {
                super.getTableCellRendererComponent(t, v, s, f, r, ansicht);
                // Column and row are converted to model indices because of the moved column and
                // the sorter/filter. The zebra striping still uses the view row.
                int c = t.convertColumnIndexToModel(ansicht);
                String name = String.valueOf(t.getModel().getValueAt(t.convertRowIndexToModel(r), 0));
                // Highlighting is keyed by the name text. A null name is looked up as "null".
                boolean gemeldet = uberGemeldet.containsKey(name);
                setBackground(s ? UIConstants.ACCENT_SOFT
                        : gemeldet ? UIConstants.mische(UIConstants.SUCCESS, UIConstants.BG_CARD, .10f)
                        : (r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE));
                setForeground(c == 1 && gemeldet ? UIConstants.SUCCESS : UIConstants.TEXT_PRIMARY);
                // The "ist abgemeldet" warning colour overrides the green used for reported
                // drivers.
                if (c == 1 && String.valueOf(v).startsWith("ist abgemeldet"))
                    setForeground(UIConstants.WARNING);
                // Abgemeldet (Notiz beginnt mit "ist abgemeldet"): Namen (Spalte 0) in Warnfarbe
                if (c == 0 && String.valueOf(t.getModel().getValueAt(t.convertRowIndexToModel(r), 1))
                        .startsWith("ist abgemeldet"))
                    setForeground(UIConstants.WARNING);
                setFont(c == 9 || c == 10 ? UIConstants.FONT_TABLE.deriveFont(java.awt.Font.BOLD) : UIConstants.FONT_TABLE);
                // The renderer component is reused for every cell. Alignment, icon and tooltip set
                // here must be reset for the other columns, which happens after this branch.
                if (c == 11) {
                    boolean gesendet = "Gesendet".equals(v);
                    setText(gesendet ? "Gesendet" : "Senden");
                    setIcon(UIConstants.iconColored(gesendet ? "check-circle" : "send", 14, 14,
                            gesendet ? UIConstants.SUCCESS : UIConstants.ACCENT));
                    setHorizontalAlignment(CENTER);
                    setForeground(gesendet ? UIConstants.SUCCESS : UIConstants.ACCENT);
                    setToolTipText(gesendet ? "Schon gesendet – nach dem Zurücksetzen der Zeile wieder möglich"
                            : "Ergebnis als Nachricht an den Fahrer senden");
                    return this;
                }
                setHorizontalAlignment(LEFT);
                setIcon(null);
                if (c == 10) {
                    String st = String.valueOf(v);
                    java.awt.Color farbe = "Bezahlt".equals(st) ? UIConstants.SUCCESS
                            : "Schulden".equals(st) ? UIConstants.DANGER : UIConstants.WARNING;
                    setForeground(farbe);
                    setText("● " + st);
                    if (!s) setBackground(UIConstants.mische(farbe, UIConstants.BG_CARD, .12f));
                }
                // This returns before the shared tooltip line, so the tooltip set here survives.
                if (c == 7) {
                    setText(fahrerAnteilText(v));
                    setToolTipText("Anteil des Fahrers (intern wird " + v + " % abgezogen)");
                    return this;
                }
                if (c == 12) {
                    setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
                    setForeground(UIConstants.TEXT_SECONDARY);
                    setToolTipText("Tankgeld im Verhältnis zum Umsatz");
                    return this;
                }
                setToolTipText(c == 1 && v != null && !String.valueOf(v).isEmpty() ? String.valueOf(v) : null);
                return this;
            }
        });

        // "Tank %" direkt neben "Tankgeld (€)" platzieren (sie wird berechnet, nicht eingetragen)
        abrechnungTable.moveColumn(12, 7);

        // Senden-Spalte: Klick auf die Buttonzelle überträgt das Ergebnis als Nachricht
        abrechnungTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                int r = abrechnungTable.rowAtPoint(e.getPoint());
                int col = abrechnungTable.columnAtPoint(e.getPoint());
                // A click below the last row gives -1.
                if (r < 0 || abrechnungTable.convertColumnIndexToModel(col) != 11) return;
                abrechnungErgebnisSenden(abrechnungTable.convertRowIndexToModel(r));
            }
        });

        JScrollPane scroll = new JScrollPane(abrechnungTable);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        card.add(scroll, "grow, push, gaptop 15");

        // Dateien per Ziehen auf die Tabelle ablegen
        javax.swing.TransferHandler dateiAblage = new javax.swing.TransferHandler() {
            public boolean canImport(TransferSupport ts) {
                return ts.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
            }
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport ts) {
                try {
                    java.util.List<File> liste = (java.util.List<File>)
                            ts.getTransferable().getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
                    abrechnungDateienEinlesen(liste);
                    return true;
                } catch (Exception ex) { return false; }
            }
        };
        // Installed on both the scroll pane and the table, so drops on the empty area under the
        // rows are accepted too.
        scroll.setTransferHandler(dateiAblage);
        abrechnungTable.setTransferHandler(dateiAblage);

        abrechnungSummeLabel = new JLabel(" ");
        abrechnungSummeLabel.setFont(UIConstants.FONT_BODY);
        abrechnungSummeLabel.setForeground(UIConstants.TEXT_PRIMARY);
        card.add(abrechnungSummeLabel, "gaptop 10");
        // The sum is updated later so that all listeners of the same event, including the row
        // recalculation, have run first.
        abrechnungTableModel.addTableModelListener(e -> javax.swing.SwingUtilities.invokeLater(this::abrechnungSummeAktualisieren));
        // Filtering or sorting also refreshes the sum label.
        abrechnungSorter.addRowSorterListener(e -> abrechnungSummeAktualisieren());

        JLabel tipp = new JLabel("Werte über „Dateien einlesen“ (Uber-CSV + Lohn-PDF) – erneutes Einlesen rechnet neu. Alles wird automatisch gespeichert, bis die Zeile zurückgesetzt wird. Status per Klick: Nicht bezahlt / Bezahlt / Schulden.");
        tipp.setFont(UIConstants.FONT_SMALL);
        tipp.setForeground(UIConstants.TEXT_HINT);
        card.add(tipp, "gaptop 8, wmin 0, growx");

        return card;
    }

    /** Dateiauswahl für den Import; merkt sich den zuletzt benutzten Ordner. */
    private void abrechnungDateienWaehlen() {
        // The folder is static and so shared by all windows. It is null until the first confirmed
        // choice, and then the chooser opens in its default directory.
        JFileChooser ch = new JFileChooser(letzterImportOrdner);
        ch.setDialogTitle("Uber-CSVs und DATEV-Lohn-PDFs auswählen");
        ch.setMultiSelectionEnabled(true);
        ch.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Uber-CSV und Lohn-PDF (*.csv, *.pdf)", "csv", "pdf"));
        if (ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        // The folder is only remembered when the dialog is confirmed.
        letzterImportOrdner = ch.getCurrentDirectory();
        abrechnungDateienEinlesen(java.util.Arrays.asList(ch.getSelectedFiles()));
    }

    /** Liest die Dateien im Hintergrund ein und öffnet den Dialog zum Übernehmen. */
    private void abrechnungDateienEinlesen(java.util.List<File> dateien) {
        if (dateien == null || dateien.isEmpty()) return;
        // Ordner erlauben: enthaltene Dateien aufsammeln
        java.util.List<File> alle = new ArrayList<>();
        for (File d : dateien) {
            // Folders are expanded one level deep only. Subfolders inside them are passed on
            // unchanged. listFiles returns null when the folder cannot be read, and such folders
            // are skipped.
            if (d.isDirectory()) {
                File[] inhalt = d.listFiles();
                if (inhalt != null) alle.addAll(java.util.Arrays.asList(inhalt));
            } else {
                alle.add(d);
            }
        }
        updateStatus("Dateien werden gelesen …", UIConstants.TEXT_SECONDARY);
        // Files are parsed off the event thread. done() runs on the event thread, where the table
        // and dialogs may be touched.
        new javax.swing.SwingWorker<AbrechnungImport.Ergebnis, Void>() {
            protected AbrechnungImport.Ergebnis doInBackground() {
                return AbrechnungImport.einlesen(alle);
            }
            protected void done() {
                AbrechnungImport.Ergebnis erg;
                // get() wraps a failure from einlesen in an exception, whose message is shown in
                // the toast.
                try { erg = get(); }
                catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Einlesen fehlgeschlagen: " + e.getMessage());
                    return;
                }
                updateStatus(" ", UIConstants.TEXT_SECONDARY);
                // The dialog only opens if at least one Uber or payroll record was found.
                // Otherwise the collected error messages are listed.
                if (erg.uber.isEmpty() && erg.lohn.isEmpty()) {
                    JOptionPane.showMessageDialog(MitarbeiterGUI.this,
                            "In den Dateien wurde nichts Passendes gefunden.\n\n"
                                    + String.join("\n", erg.fehler),
                            "Dateien einlesen", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Only active employees with a name are offered for matching. Null entries in the
                // list are skipped.
                java.util.List<Mitarbeiter> aktive = mitarbeiterListe.stream()
                        .filter(m -> m != null && m.isAktiv() && m.getName() != null).toList();
                new AbrechnungImportDialog(MitarbeiterGUI.this, erg, aktive,
                        MitarbeiterGUI.this::abrechnungImportUebernehmen).setVisible(true);
            }
        }.execute();
    }

}
