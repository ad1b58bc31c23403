/*
 * Shows a table of archived settlements that a user can search, filter, sort, total, export and
 * re-label. aktualisieren loads the archive rows on a background worker, then rebuilds the table
 * model and the month choices on the event thread, and finally calls filtern. filtern installs a
 * row filter on the shared sorter and then refreshes the totals line, which summen computes from
 * only the rows still visible. Clicking the status cell opens a popup that stores the new status
 * first and only then updates the model. The PDF export and the delete action also read the
 * visible rows, which are mapped to model rows through the sorter.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.itextpdf.text.BaseColor;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.PDFGenerator;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/** Verlauf aller abgeschlossenen Abrechnungen, mit nachträglich änderbarem Bezahl-Status. */
public class AbrechnungVerlaufPanel extends JPanel {

    /**
     * STATUS_CODES and STATUS_TEXTE are parallel arrays, so a code and its label share an index.
     * statusText and statusMenue, whose colour array follows the same order, both depend on this.
     */
    private static final String[] STATUS_CODES = {"OFFEN", "BEZAHLT", "SCHULDEN"};
    private static final String[] STATUS_TEXTE = {"Nicht bezahlt", "Bezahlt", "Schulden"};
    /**
     * Formats the stored timestamp for display in column 0. Sorting still uses the raw string held
     * in Zeitpunkt.
     */
    private static final DateTimeFormatter DE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /**
     * Builds the German month-plus-year labels shown in monatFilter. filtern maps a chosen label
     * back to its key.
     */
    private static final DateTimeFormatter MONAT = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY);

    private final JFrame fenster;
    private final DatabaseService db;

    private final PDFGenerator pdf = new PDFGenerator();

    private final JTextField suche = UIConstants.createTextField("Fahrer oder Zeitraum suchen …");
    /**
     * filtern reads the selected index, not the text. Index 0 keeps every row, 1 to 3 each keep
     * one status code, and 4 keeps every row whose status is not BEZAHLT.
     */
    private final JComboBox<String> statusFilter = new JComboBox<>(new String[]
            {"Alle Status", "Nicht bezahlt", "Bezahlt", "Schulden", "Offen (nicht bezahlt + Schulden)"});
    /**
     * Only "Alle Monate" is present until aktualisieren adds one label for each month found in the
     * data.
     */
    private final JComboBox<String> monatFilter = new JComboBox<>(new String[]{"Alle Monate"});
    private final JLabel summe = new JLabel(" ");

    /**
     * Columns 12 (id) and 13 (month key) stay in the model but are removed from the view. Handlers
     * and the row filter read them by model index.
     */
    private final String[] spalten = {"Abgerechnet am", "Fahrer", "Zeitraum", "Umsatz", "Trinkgeld",
        "Bargeld", "Anmeldung", "Tankgeld", "Ergebnis", "Status", "Gesendet", "Von", "id", "monat"};
    private final DefaultTableModel model = new DefaultTableModel(spalten, 0) {
        @Override public boolean isCellEditable(int r, int c) { return false; }
        // Reporting Double for columns 3 to 8 makes the sorter compare these values as numbers and
        // gives the renderer Double values to format.
        @Override public Class<?> getColumnClass(int c) {
            return switch (c) {
                case 3, 4, 5, 6, 7, 8 -> Double.class;
                default -> String.class;
            };
        }
    };
    private final JTable tabelle = new JTable(model);
    private final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);

    public AbrechnungVerlaufPanel(JFrame fenster, DatabaseService db) {
        super(new MigLayout("insets 20, wrap 1", "[grow,fill]", "[][][grow,fill][]"));
        this.fenster = fenster;
        this.db = db;
        setOpaque(false);

        JPanel kopf = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        kopf.setOpaque(false);
        JLabel titel = new JLabel("Verlauf der Abrechnungen");
        titel.setFont(UIConstants.FONT_SUBTITLE);
        titel.setForeground(UIConstants.TEXT_PRIMARY);
        kopf.add(titel);
        JLabel tipp = new JLabel("Jede zurückgesetzte Zeile landet hier – Status per Klick nachträglich ändern (z.B. Schulden → Bezahlt)");
        tipp.setFont(UIConstants.FONT_SMALL);
        tipp.setForeground(UIConstants.TEXT_HINT);
        kopf.add(tipp, "gapleft 14, wmin 0");
        JButton neu = UIConstants.createIconButton("refresh", "Aktualisieren");
        neu.addActionListener(e -> aktualisieren());
        kopf.add(neu, "align right");
        add(kopf, "growx");

        JPanel leiste = new JPanel(new MigLayout("insets 0", "[260!][230!][170!]push[][]"));
        leiste.setOpaque(false);
        suche.putClientProperty("JTextField.leadingIcon", UIConstants.iconColored("search", 16, 16, UIConstants.TEXT_HINT));
        statusFilter.setFont(UIConstants.FONT_BODY);
        monatFilter.setFont(UIConstants.FONT_BODY);
        leiste.add(suche, "w 260!, h 34!");
        leiste.add(statusFilter, "w 230!, h 34!, gapleft 8");
        leiste.add(monatFilter, "w 170!, h 34!, gapleft 8");
        JButton pdfBtn = UIConstants.createButton("Als PDF", "document",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        pdfBtn.addActionListener(e -> pdfErstellen());
        leiste.add(pdfBtn);
        JButton loeschen = UIConstants.createButton("Eintrag löschen", "delete",
                UIConstants.DANGER, UIConstants.DANGER_HOVER);
        loeschen.setVisible(SessionManager.isChef());
        loeschen.addActionListener(e -> loeschen());
        leiste.add(loeschen);
        add(leiste, "growx, gaptop 10");

        tabelle.setRowSorter(sorter);
        tabelle.setBackground(UIConstants.BG_CARD);
        tabelle.setForeground(UIConstants.TEXT_PRIMARY);
        tabelle.setGridColor(UIConstants.BORDER);
        tabelle.setRowHeight(UIConstants.ROW_HEIGHT);
        tabelle.setFont(UIConstants.FONT_TABLE);
        tabelle.setSelectionBackground(UIConstants.ACCENT_SOFT);
        tabelle.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        tabelle.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        tabelle.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        tabelle.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        DefaultTableCellRenderer zelle = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable tab, Object wert, boolean ausgewaehlt,
                    boolean fokus, int zeile, int spalte) {
                // Mouse and renderer code receive view indexes, so they convert to the model index
                // before testing column numbers. Without this, a moved column would be drawn with
                // the wrong format.
                int modellSpalte = tab.convertColumnIndexToModel(spalte);
                // Money values use the German format. For example, 1234.5 is shown as "1.234,50
                // €".
                Object anzeige = wert instanceof Double d ? String.format(Locale.GERMANY, "%,.2f €", d) : wert;
                if (modellSpalte == 9) anzeige = "● " + statusText(String.valueOf(wert));
                // Column 10 holds the strings "true" or "false", not a Boolean, so the check
                // compares the text.
                if (modellSpalte == 10) anzeige = "true".equals(String.valueOf(wert)) ? "✓" : "";
                super.getTableCellRendererComponent(tab, anzeige, ausgewaehlt, fokus, zeile, spalte);
                setHorizontalAlignment(modellSpalte >= 3 && modellSpalte <= 8 ? RIGHT
                        : modellSpalte == 10 ? CENTER : LEFT);
                setFont(modellSpalte == 8 || modellSpalte == 9
                        ? UIConstants.FONT_TABLE.deriveFont(Font.BOLD) : UIConstants.FONT_TABLE);
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                // The alternating background follows the view row, so the stripes stay regular
                // after sorting or filtering.
                Color grund = zeile % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE;
                setForeground(UIConstants.TEXT_PRIMARY);
                if (modellSpalte == 8 && wert instanceof Double d)
                    setForeground(d < 0 ? UIConstants.DANGER : UIConstants.SUCCESS);
                if (modellSpalte == 9) {
                    Color farbe = statusFarbe(String.valueOf(wert));
                    setForeground(farbe);
                    // The status cell background mixes the status colour into the stripe colour
                    // with a weight of 0.10.
                    grund = UIConstants.mische(farbe, grund, 0.10f);
                    setToolTipText("Klicken zum Ändern");
                } else {
                    // Only the Zeitraum column gets a tooltip, because its text can be longer than
                    // the column width.
                    setToolTipText(modellSpalte == 2 && wert != null ? String.valueOf(wert) : null);
                }
                if (modellSpalte == 10) setForeground(UIConstants.SUCCESS);
                setBackground(ausgewaehlt ? UIConstants.ACCENT_SOFT : grund);
                return this;
            }
        };
        // The renderer is registered for String, Double and Object, so every column uses it,
        // whatever class getColumnClass reports.
        for (Class<?> k : new Class[]{Object.class, String.class, Double.class})
            tabelle.setDefaultRenderer(k, zelle);

        // The twelve widths cover model columns 0 to 11. They are set while the column model still
        // matches the model order, before the hidden columns are removed.
        int[] breiten = {125, 160, 170, 90, 80, 85, 90, 80, 100, 120, 70, 110};
        for (int i = 0; i < breiten.length; i++) tabelle.getColumnModel().getColumn(i).setPreferredWidth(breiten[i]);
        // Column 13 is removed before column 12. Removing 12 first would shift the month column
        // down to index 12, and getColumn(13) would then be out of range.
        tabelle.removeColumn(tabelle.getColumnModel().getColumn(13)); // Monat
        tabelle.removeColumn(tabelle.getColumnModel().getColumn(12)); // id

        // Column 0 reports String, so without this comparator the sorter would compare the
        // displayed text, which starts with the day. naturalOrder instead uses Zeitpunkt.compareTo
        // on the raw timestamp.
        sorter.setComparator(0, Comparator.naturalOrder());

        tabelle.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Clicks outside any cell give -1 and are ignored. The row is converted to a model
                // row because statusMenue writes to the model.
                int r = tabelle.rowAtPoint(e.getPoint()); int c = tabelle.columnAtPoint(e.getPoint());
                if (r < 0 || c < 0) return;
                if (tabelle.convertColumnIndexToModel(c) == 9)
                    statusMenue(tabelle.convertRowIndexToModel(r), tabelle.getCellRect(r, c, true));
            }
        });

        JScrollPane scroll = new JScrollPane(tabelle);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        // The hint text tells an empty archive apart from a filter that hides every row.
        add(UIConstants.mitLeerHinweis(scroll, tabelle, "calculator",
                () -> model.getRowCount() == 0
                        ? "Noch keine abgeschlossenen Abrechnungen – sie erscheinen hier nach „Zeile zurücksetzen“."
                        : "Kein Eintrag passt zum Filter."), "grow, push, gaptop 10");

        summe.setFont(UIConstants.FONT_BODY);
        summe.setForeground(UIConstants.TEXT_PRIMARY);
        add(summe, "gaptop 8");

        suche.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filtern(); }
            @Override public void removeUpdate(DocumentEvent e) { filtern(); }
            @Override public void changedUpdate(DocumentEvent e) { }
        });
        statusFilter.addActionListener(e -> filtern());
        monatFilter.addActionListener(e -> filtern());
        // The initial sort puts the newest settlement first, since the raw timestamps are compared
        // in descending order.
        sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
    }

    /**
     * Any unknown code, including "null" produced by String.valueOf, is shown as the first label,
     * "Nicht bezahlt".
     */
    static String statusText(String code) {
        for (int i = 0; i < STATUS_CODES.length; i++)
            if (STATUS_CODES[i].equals(code)) return STATUS_TEXTE[i];
        return STATUS_TEXTE[0];
    }

    /**
     * Any code other than BEZAHLT or SCHULDEN, including OFFEN and unknown values, gets the
     * warning colour.
     */
    private static Color statusFarbe(String code) {
        return "BEZAHLT".equals(code) ? UIConstants.SUCCESS
                : "SCHULDEN".equals(code) ? UIConstants.DANGER : UIConstants.WARNING;
    }

    /**
     * null and non-numeric values count as 0. This keeps sums and formatting free of exceptions.
     */
    private static double zahl(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }

    /**
     * The database read runs in doInBackground. The model and the combo box are only changed in
     * done, which runs on the event thread.
     */
    public void aktualisieren() {
        new SwingWorker<List<Map<String, Object>>, Void>() {
            @Override protected List<Map<String, Object>> doInBackground() throws Exception {
                return db.ladeAbrechnungArchiv();
            }

            @Override protected void done() {
                List<Map<String, Object>> liste;
                try {
                    liste = get();
                } catch (Exception e) {
                    ToastNotification.error(fenster, "Verlauf konnte nicht geladen werden.");
                    return;
                }
                // The selection is saved first because removeAllItems clears it. Those item
                // changes also fire the combo's action listener, so filtern can run several times
                // during the rebuild.
                Object gewaehlterMonat = monatFilter.getSelectedItem();
                model.setRowCount(0);
                TreeMap<String, String> monate = new TreeMap<>(Comparator.reverseOrder());
                for (Map<String, Object> a : liste) {
                    String am = String.valueOf(a.get("abgerechnetAm"));
                    String anzeige = am; String monatKey = "";
                    try {
                        // Only the first 19 characters are parsed, which keeps the timestamp down
                        // to seconds. If parsing fails, the raw text is displayed and monatKey
                        // stays empty, so that row disappears whenever a specific month is
                        // selected.
                        LocalDateTime t = LocalDateTime.parse(am.length() > 19 ? am.substring(0, 19) : am);
                        anzeige = t.format(DE);
                        // The key is the yyyy-MM part of the ISO date. Because the keys sort
                        // lexicographically in chronological order, the reverse-ordered map lists
                        // the newest month first.
                        monatKey = t.toLocalDate().withDayOfMonth(1).toString().substring(0, 7);
                        monate.put(monatKey, t.format(MONAT));
                    } catch (Exception ignored) { }
                    // The array follows the order in spalten. gesendet is stored as "true" only
                    // when the value is Boolean.TRUE.
                    model.addRow(new Object[]{
                            new Zeitpunkt(am, anzeige), a.get("fahrerName"), a.get("zeitraum"),
                            zahl(a.get("umsatz")), zahl(a.get("trinkgeld")), zahl(a.get("bargeld")),
                            zahl(a.get("anmeldung")), zahl(a.get("tankgeld")), zahl(a.get("ergebnis")),
                            String.valueOf(a.get("status")), String.valueOf(Boolean.TRUE.equals(a.get("gesendet"))),
                            a.get("abgerechnetVon") == null ? "" : a.get("abgerechnetVon"),
                            String.valueOf(a.get("id")), monatKey
                    });
                }
                monatFilter.removeAllItems();
                monatFilter.addItem("Alle Monate");
                for (Map.Entry<String, String> m : monate.entrySet()) monatFilter.addItem(m.getValue());
                // Storing the key-to-label map on the combo lets filtern turn the chosen label
                // back into its month key.
                monatFilter.putClientProperty("monate", monate);
                // If the saved label no longer exists, the combo keeps the first item, "Alle
                // Monate", which addItem selected automatically.
                if (gewaehlterMonat != null) monatFilter.setSelectedItem(gewaehlterMonat);
                filtern();
            }
        }.execute();
    }

    /**
     * Holds both forms of a timestamp. compareTo uses the raw string for correct ordering, and
     * toString returns the formatted text that cells and the delete prompt show.
     */
    private record Zeitpunkt(String roh, String anzeige) implements Comparable<Zeitpunkt> {
        @Override public int compareTo(Zeitpunkt o) { return roh.compareTo(o.roh); }
        @Override public String toString() { return anzeige; }
    }

    private void filtern() {
        final String text = suche.getText().trim();
        final int st = statusFilter.getSelectedIndex();
        String monat = null;
        // Finds the key whose label equals the selected item. If none matches, monat stays null
        // and no month restriction applies.
        if (monatFilter.getSelectedIndex() > 0 && monatFilter.getClientProperty("monate") instanceof Map<?, ?> gespeicherteMonate)
            for (Map.Entry<String, String> e : ((Map<String, String>) gespeicherteMonate).entrySet())
                if (e.getValue().equals(monatFilter.getSelectedItem())) monat = e.getKey();
        final String monatKey = monat;
        sorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
            @Override public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> e) {
                // The search is a case-insensitive substring match on driver name and period
                // joined by a space, so typing "müller" matches any row whose driver name contains
                // it.
                if (!text.isEmpty()
                        && !(e.getStringValue(1) + " " + e.getStringValue(2)).toLowerCase().contains(text.toLowerCase()))
                    return false;
                String status = e.getStringValue(9);
                if (st == 1 && !"OFFEN".equals(status)) return false;
                if (st == 2 && !"BEZAHLT".equals(status)) return false;
                if (st == 3 && !"SCHULDEN".equals(status)) return false;
                if (st == 4 && "BEZAHLT".equals(status)) return false;
                // The Entry indexes model columns, so the hidden month column 13 is still readable
                // here.
                return monatKey == null || monatKey.equals(e.getStringValue(13));
            }
        });
        summeAktualisieren();
    }

    /**
     * Sums column 8 over the visible rows only. Positive results add to plus, negative results add
     * their absolute value to minus, and rows not marked BEZAHLT also count toward the open sums.
     * For example, 50 (BEZAHLT), -20 (SCHULDEN) and 30 (OFFEN) give {80, 20, 30, 20}.
     */
    private double[] summen() {
        double plus = 0, minus = 0, offenPlus = 0, offenMinus = 0;
        for (int zeile = 0; zeile < tabelle.getRowCount(); zeile++) {
            int modellZeile = tabelle.convertRowIndexToModel(zeile);
            double erg = zahl(model.getValueAt(modellZeile, 8));
            boolean bezahlt = "BEZAHLT".equals(model.getValueAt(modellZeile, 9));
            if (erg > 0) { plus += erg; if (!bezahlt) offenPlus += erg; }
            else if (erg < 0) { minus += -erg; if (!bezahlt) offenMinus += -erg; }
        }
        return new double[]{plus, minus, offenPlus, offenMinus};
    }

    private void summeAktualisieren() {
        double[] w = summen();
        // Masking with 0xFFFFFF drops the alpha byte, so each colour becomes a six-digit HTML hex
        // value for the font tags.
        String gruen = String.format("#%06X", UIConstants.SUCCESS.getRGB() & 0xFFFFFF);
        String rot = String.format("#%06X", UIConstants.DANGER.getRGB() & 0xFFFFFF);
        String gelb = String.format("#%06X", UIConstants.WARNING.getRGB() & 0xFFFFFF);
        summe.setText("<html>" + tabelle.getRowCount() + " Abrechnungen&nbsp;&nbsp;·&nbsp;&nbsp;"
                + "Auszuzahlen: <b><font color='" + gruen + "'>" + euro(w[0]) + "</font></b>"
                + "&nbsp;&nbsp;·&nbsp;&nbsp;Zurückzubekommen: <b><font color='" + rot + "'>" + euro(w[1]) + "</font></b>"
                + "&nbsp;&nbsp;·&nbsp;&nbsp;Noch offen: <b><font color='" + gelb + "'>" + euro(w[2])
                + " auszuzahlen, " + euro(w[3]) + " zurück</font></b></html>");
    }

    private static String euro(double d) { return String.format(Locale.GERMANY, "%,.2f €", d); }

    private void statusMenue(int modelZeile, Rectangle zelle) {
        // The id comes from the hidden model column 12. It is parsed as a long before the database
        // call.
        String id = String.valueOf(model.getValueAt(modelZeile, 12));
        String aktuell = String.valueOf(model.getValueAt(modelZeile, 9));
        Color[] farben = {UIConstants.WARNING, UIConstants.SUCCESS, UIConstants.DANGER};
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < STATUS_CODES.length; i++) {
            final String code = STATUS_CODES[i];
            JMenuItem item = new JMenuItem("● " + STATUS_TEXTE[i]);
            item.setForeground(farben[i]);
            item.setFont(UIConstants.FONT_TABLE.deriveFont(Font.BOLD));
            if (code.equals(aktuell)) item.setBackground(UIConstants.ACCENT_SOFT);
            // Each item is at least 130 pixels wide, or as wide as the clicked cell if that is
            // wider.
            item.setPreferredSize(new Dimension(Math.max(zelle.width, 130), 32));
            item.addActionListener(e -> {
                // Choosing the status that is already set does nothing, so no database write or
                // toast happens.
                if (code.equals(aktuell)) return;
                new SwingWorker<Void, Void>() {
                    @Override protected Void doInBackground() throws Exception {
                        db.aendereArchivStatus(Long.parseLong(id), code);
                        return null;
                    }

                    @Override protected void done() {
                        try {
                            get();
                            // The model changes only after get() returns without an exception, so
                            // a failed write leaves the old status in the table.
                            model.setValueAt(code, modelZeile, 9);
                            summeAktualisieren();
                            ToastNotification.success(fenster, model.getValueAt(modelZeile, 1) + ": " + statusText(code));
                        } catch (Exception ex) {
                            ToastNotification.error(fenster, "Status konnte nicht gespeichert werden.");
                        }
                    }
                }.execute();
            });
            menu.add(item);
        }
        // The popup opens just below the clicked status cell.
        menu.show(tabelle, zelle.x, zelle.y + zelle.height);
    }

    private void loeschen() {
        int auswahl = tabelle.getSelectedRow();
        // The selected view row is converted to a model row before the hidden id is read.
        if (auswahl < 0) { ToastNotification.warning(fenster, "Bitte einen Eintrag auswählen."); return; }
        int modellZeile = tabelle.convertRowIndexToModel(auswahl);
        String id = String.valueOf(model.getValueAt(modellZeile, 12));
        // Column 0 holds a Zeitpunkt, so the confirmation message shows the formatted timestamp.
        if (!SafeDialogs.confirm(fenster, "Eintrag von " + model.getValueAt(modellZeile, 1) + " ("
                + model.getValueAt(modellZeile, 0) + ") endgültig aus dem Verlauf löschen?", "Eintrag löschen")) return;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                db.loescheArchiv(Long.parseLong(id));
                return null;
            }

            @Override protected void done() {
                // After a successful delete the whole archive is reloaded rather than removing the
                // single row from the model.
                try { get(); aktualisieren(); }
                catch (Exception ex) { ToastNotification.error(fenster, "Löschen fehlgeschlagen."); }
            }
        }.execute();
    }

    private void pdfErstellen() {
        // Exports only what the current filter leaves visible, and in the current sort order.
        if (tabelle.getRowCount() == 0) {
            ToastNotification.warning(fenster, "Keine Einträge für das PDF.");
            return;
        }
        String[] kopf = {"Abgerechnet am", "Fahrer", "Zeitraum", "Umsatz", "Trinkgeld", "Bargeld",
            "Anmeldung", "Tankgeld", "Ergebnis", "Status"};
        List<String[]> zeilen = new ArrayList<>();
        List<BaseColor> farben = new ArrayList<>();
        for (int zeile = 0; zeile < tabelle.getRowCount(); zeile++) {
            int m = tabelle.convertRowIndexToModel(zeile);
            String st = String.valueOf(model.getValueAt(m, 9));
            zeilen.add(new String[]{String.valueOf(model.getValueAt(m, 0)), String.valueOf(model.getValueAt(m, 1)),
                model.getValueAt(m, 2) == null ? "" : String.valueOf(model.getValueAt(m, 2)),
                euro(zahl(model.getValueAt(m, 3))), euro(zahl(model.getValueAt(m, 4))),
                euro(zahl(model.getValueAt(m, 5))), euro(zahl(model.getValueAt(m, 6))),
                euro(zahl(model.getValueAt(m, 7))), euro(zahl(model.getValueAt(m, 8))),
                statusText(st)});
            // The colour list runs parallel to zeilen. SCHULDEN rows get a light red, BEZAHLT rows
            // a light green, and other rows null.
            farben.add("SCHULDEN".equals(st) ? new BaseColor(253, 236, 236)
                    : "BEZAHLT".equals(st) ? new BaseColor(234, 247, 238) : null);
        }
        double[] w = summen();
        // Describes the active filters. For example, status "Bezahlt" with a chosen month gives
        // "Bezahlt, " plus the month label, and a search adds " · Suche: " plus the trimmed text.
        // An empty result becomes "alle Einträge".
        String filter = (statusFilter.getSelectedIndex() > 0 ? String.valueOf(statusFilter.getSelectedItem()) : "")
                + (monatFilter.getSelectedIndex() > 0
                        ? (statusFilter.getSelectedIndex() > 0 ? ", " : "") + monatFilter.getSelectedItem() : "")
                + (suche.getText().isBlank() ? "" : " · Suche: " + suche.getText().trim());
        String fuss = zeilen.size() + " Abrechnungen   ·   Auszuzahlen: " + euro(w[0])
                + "   ·   Zurückzubekommen: " + euro(w[1]) + "\n"
                + "Noch offen (nicht bezahlt / Schulden): " + euro(w[2]) + " auszuzahlen, " + euro(w[3]) + " zurück";
        try {
            File ziel = DateiOeffnen.zielDatei(null, "Abrechnung_Verlauf_" + LocalDate.now() + ".pdf");
            String pfad = pdf.erstelleUebersichtPDF("Uber-Abrechnung – Verlauf",
                    filter.isBlank() ? "alle Einträge" : filter, kopf,
                    new float[]{1.3f, 1.7f, 1.9f, 1.0f, 0.9f, 0.9f, 1.0f, 0.9f, 1.05f, 1.0f},
                    zeilen, Set.of(3, 4, 5, 6, 7, 8), farben, fuss, ziel);
            // A null path is treated as a failure and reaches the same error toast as an
            // exception.
            if (pfad == null) throw new Exception("PDF konnte nicht erstellt werden.");
            DateiOeffnen.oeffnen(ziel);
        } catch (Exception ex) {
            // The exception message is shown when present, otherwise a fixed text.
            ToastNotification.error(fenster, ex.getMessage() != null ? ex.getMessage() : "PDF konnte nicht erstellt werden.");
        }
    }
}
