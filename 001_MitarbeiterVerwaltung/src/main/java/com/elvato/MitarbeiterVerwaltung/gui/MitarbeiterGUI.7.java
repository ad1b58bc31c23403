package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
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

public class MitarbeiterGUI extends JFrame {
    // Datenbank-Service
    private DatabaseService dbService;
    private JTable tankausgabenTable;
    private DefaultTableModel tankausgabenTableModel;
    private JTextField tankFahrerFilter;
    private JComboBox<Object> tankMonatFilter;
    private JLabel tankSummeLabel;

    /** Monatswert fuer den Tankausgaben-Filter samt deutscher Anzeige und Sortierung. */
    private record MonatWert(String schluessel) implements Comparable<MonatWert> {
        /**
         * Keys compare as plain text, so keys of the form yyyy-MM sort in date order. Record
         * equality also goes by the key alone, which the month filter and the reselect after a
         * reload depend on.
         */
        @Override public int compareTo(MonatWert o) { return schluessel.compareTo(o.schluessel); }
        @Override public String toString() {
            try {
                // Turns a key such as "2024-03" into "März 2024".
                return YearMonth.parse(schluessel).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY));
            } catch (Exception e) {
                // A key that is not a valid yyyy-MM value is shown unchanged instead of failing
                // the cell.
                return schluessel;
            }
        }
    }

    // ── Tankausgaben ─────────────────────────────────────────────────────────

    /**
     * Karte „Tankausgaben". Zeigt pro Fahrer und Monat die gemeldeten
     * Tankungen, deren Summe und wie viele Quittungen vorliegen. Doppelklick
     * oeffnet alle Quittungen des Monats als ein PDF.
     *
     * @return Die fertige Karte.
     */
    private JPanel createTankausgabenCard() {
        JPanel card = UIConstants.createCard();
        card.setLayout(new net.miginfocom.swing.MigLayout("insets 20, wrap 1",
                "[grow,fill]", "[][][grow,fill][]"));

        JPanel headerBar = new JPanel(new net.miginfocom.swing.MigLayout("insets 0", "[][grow][]"));
        headerBar.setOpaque(false);
        JLabel title = new JLabel("Tankausgaben pro Monat");
        title.setFont(UIConstants.FONT_SUBTITLE);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        headerBar.add(title);
        JLabel tipp = new JLabel("Doppelklick öffnet alle Quittungen des Monats als eine PDF");
        tipp.setFont(UIConstants.FONT_SMALL);
        tipp.setForeground(UIConstants.TEXT_HINT);
        headerBar.add(tipp, "gapleft 14");
        JButton refreshBtn = UIConstants.createIconButton("refresh", "Aktualisieren");
        refreshBtn.addActionListener(e -> ladeTankausgaben());
        headerBar.add(refreshBtn, "align right");
        card.add(headerBar, "growx");

        // Filterleiste: Fahrer-Suche, Monatsfilter, PDF-Aktionen, Zeile loeschen.
        JPanel leiste = new JPanel(new net.miginfocom.swing.MigLayout("insets 0", "[260!][200!]push[][][]"));
        leiste.setOpaque(false);
        tankFahrerFilter = UIConstants.createTextField("Fahrer suchen …");
        tankFahrerFilter.putClientProperty("JTextField.leadingIcon",
                UIConstants.iconColored("search", 16, 16, UIConstants.TEXT_HINT));
        tankMonatFilter = new JComboBox<>(new Object[]{"Alle Monate"});
        tankMonatFilter.setFont(UIConstants.FONT_BODY);
        JButton oeffnen = UIConstants.createButton("PDF öffnen", "document", UIConstants.ACCENT,
                UIConstants.ACCENT_HOVER);
        oeffnen.addActionListener(e -> tankPdf(false));
        JButton speichern = UIConstants.createButton("PDF speichern", "download",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        speichern.addActionListener(e -> tankPdf(true));
        JButton loeschen = UIConstants.createButton("Zeile löschen", "delete", UIConstants.DANGER,
                UIConstants.DANGER_HOVER);
        loeschen.addActionListener(e -> tankZeileLoeschen());
        leiste.add(tankFahrerFilter, "w 260!, h 34!");
        leiste.add(tankMonatFilter, "w 200!, h 34!, gapleft 8");
        leiste.add(oeffnen);
        leiste.add(speichern);
        leiste.add(loeschen);
        card.add(leiste, "growx, gaptop 10");

        // Tabelle: die Spalte "Belege" zeigt der Renderer als „Belege / Tankungen".
        String[] cols = {"Fahrer", "Monat", "Tankungen", "Summe Tankgeld", "Belege"};
        tankausgabenTableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
            @Override public Class<?> getColumnClass(int c) {
                return switch (c) {
                    // The column classes set how the sorter compares. Month sorts by its key, and
                    // the Integer and Double columns sort by number instead of as text.
                    case 1 -> MonatWert.class; case 2, 4 -> Integer.class; case 3 -> Double.class;
                    default -> String.class;
                };
            }
        };
        tankausgabenTable = new JTable(tankausgabenTableModel);
        tankausgabenTable.setBackground(UIConstants.BG_CARD);
        tankausgabenTable.setForeground(UIConstants.TEXT_PRIMARY);
        tankausgabenTable.setGridColor(UIConstants.BORDER);
        tankausgabenTable.setRowHeight(44);
        tankausgabenTable.setFont(UIConstants.FONT_TABLE);
        tankausgabenTable.setSelectionBackground(UIConstants.ACCENT_SOFT);
        tankausgabenTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        tankausgabenTable.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        tankausgabenTable.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        tankausgabenTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        DefaultTableCellRenderer zeile = new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                // Only the sum column holds Double. 1234.5 is shown as "1.234,50 €".
                Object anzeige = v instanceof Double d ? String.format(Locale.GERMANY, "%,.2f €", d) : v;
                super.getTableCellRendererComponent(t, anzeige, s, f, r, c);
                // Rules go by model column, so they still hold when the user drags columns into a
                // new order.
                int m = t.convertColumnIndexToModel(c);
                setHorizontalAlignment(m >= 2 ? RIGHT : LEFT);
                setFont(m == 3 ? UIConstants.FONT_TABLE.deriveFont(Font.BOLD) : UIConstants.FONT_TABLE);
                setForeground(UIConstants.TEXT_PRIMARY);
                if (m == 4 && v instanceof Integer b) {
                    // r is a view row. Tankungen must be read through the model row, or a sorted
                    // or filtered table would pair the wrong counts.
                    int anzahl = (Integer) t.getModel().getValueAt(t.convertRowIndexToModel(r), 2);
                    setText(b + " / " + anzahl);
                    // Green only when there are at least as many receipts as fuel-ups. 3 receipts
                    // for 5 fuel-ups shows "3 / 5" in warning colour with "2 ältere Quittung(en)".
                    setForeground(b >= anzahl ? UIConstants.SUCCESS : UIConstants.WARNING);
                    setToolTipText(b >= anzahl ? "Alle Quittungen vorhanden"
                            : (anzahl - b) + " ältere Quittung(en) nur in Google Drive");
                } else {
                    setToolTipText(null);
                }
                // Stripes follow the view row, so they stay alternating after sorting and
                // filtering.
                setBackground(s ? UIConstants.ACCENT_SOFT : (r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE));
                setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
                return this;
            }
        };
        // One renderer is registered for every class getColumnClass returns. Otherwise JTable's
        // own Integer and Double renderers would take those columns.
        for (Class<?> k : new Class<?>[]{Object.class, String.class, Integer.class, Double.class, MonatWert.class}) {
            tankausgabenTable.setDefaultRenderer(k, zeile);
        }

        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(tankausgabenTableModel);
        tankausgabenTable.setRowSorter(sorter);
        // Newest month first, then drivers A–Z within a month.
        sorter.setSortKeys(List.of(new RowSorter.SortKey(1, SortOrder.DESCENDING),
                new RowSorter.SortKey(0, SortOrder.ASCENDING)));

        Runnable filtern = () -> {
            String n = tankFahrerFilter.getText().trim();
            Object mo = tankMonatFilter.getSelectedItem();
            List<RowFilter<Object, Object>> fl = new ArrayList<>();
            // The search text is quoted, so characters like "." or "(" match literally. It is
            // case-insensitive and checks only the driver column.
            if (!n.isEmpty()) fl.add(RowFilter.regexFilter("(?i)" + Pattern.quote(n), 0));
            // "Alle Monate" is a String, so it adds no month filter.
            if (mo instanceof MonatWert mw) fl.add(new RowFilter<>() {
                @Override public boolean include(Entry<?, ?> e) { return mw.equals(e.getValue(1)); }
            });
            // null removes all filtering. Otherwise a row must pass every active filter.
            sorter.setRowFilter(fl.isEmpty() ? null : RowFilter.andFilter(fl));
            // The summary covers only visible rows, so it must follow every filter change.
            tankSummeAktualisieren();
        };
        tankFahrerFilter.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filtern.run(); }
            @Override public void removeUpdate(DocumentEvent e) { filtern.run(); }
            // Plain text fields send no attribute changes that matter here.
            @Override public void changedUpdate(DocumentEvent e) { }
        });
        // The rebuild in ladeTankausgaben changes the selection, which can also fire this and
        // re-filter midway.
        tankMonatFilter.addActionListener(e -> filtern.run());

        tankausgabenTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // The first click has already selected the row that tankPdf reads.
                if (e.getClickCount() == 2) tankPdf(false);
            }
        });

        JScrollPane scroll = new JScrollPane(tankausgabenTable);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        // Tells apart an empty model from rows that are all hidden by the filter.
        card.add(UIConstants.mitLeerHinweis(scroll, tankausgabenTable, "calculator",
                () -> tankausgabenTableModel.getRowCount() == 0
                        ? "Noch keine Tankausgaben gemeldet."
                        : "Keine Zeile passt zum Filter."), "grow, push, gaptop 10");

        // A single space keeps the label's height before the first sum is set.
        tankSummeLabel = new JLabel(" ");
        tankSummeLabel.setFont(UIConstants.FONT_SMALL);
        tankSummeLabel.setForeground(UIConstants.TEXT_SECONDARY);
        card.add(tankSummeLabel, "growx, gaptop 8");

        // Loaded last because done() uses the combo box and the summary label, which must exist by
        // then.
        ladeTankausgaben();
        return card;
    }

    /** Aktualisiert die Summenzeile fuer die sichtbaren (gefilterten) Zeilen. */
    private void tankSummeAktualisieren() {
        // Filter events can arrive before the label is created.
        if (tankSummeLabel == null) return;
        double summe = 0;
        int tankungen = 0;
        // Loops over view rows, so hidden rows are not counted. Each is mapped to its model row
        // for the values.
        for (int v = 0; v < tankausgabenTable.getRowCount(); v++) {
            int m = tankausgabenTable.convertRowIndexToModel(v);
            summe += (Double) tankausgabenTableModel.getValueAt(m, 3);
            tankungen += (Integer) tankausgabenTableModel.getValueAt(m, 2);
        }
        // The mask drops the alpha byte: 0xFF2E7D32 becomes "#2E7D32".
        String gruen = String.format("#%06X", UIConstants.ACCENT.getRGB() & 0xffffff);
        tankSummeLabel.setText("<html>" + tankausgabenTable.getRowCount() + " Zeilen · "
                + tankungen + " Tankungen · <b><font color='" + gruen + "'>Summe: "
                + String.format(Locale.GERMANY, "%,.2f €", summe) + "</font></b></html>");
    }

    /** Laedt die Tankausgaben pro Monat im Hintergrund neu. */
    private void ladeTankausgaben() {
        // Does nothing until the card has built the model.
        if (tankausgabenTableModel == null) return;
        new SwingWorker<List<Map<String, Object>>, Void>() {
            Exception fehler;
            @Override protected List<Map<String, Object>> doInBackground() {
                // The error is kept and reported in done(), which runs on the Swing thread.
                try { return dbService.ladeTankausgabenProMonat(); }
                catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                if (fehler != null) {
                    ToastNotification.error(MitarbeiterGUI.this,
                            "Tankausgaben konnten nicht geladen werden: " + fehler.getMessage());
                    return;
                }
                try {
                    // Read before the combo is rebuilt so a chosen month can be restored.
                    Object gewaehlt = tankMonatFilter.getSelectedItem();
                    tankausgabenTableModel.setRowCount(0);
                    // Reverse order puts the newest month at the top of the combo.
                    TreeSet<MonatWert> monate = new TreeSet<>(Comparator.reverseOrder());
                    for (Map<String, Object> z : get()) {
                        MonatWert mw = new MonatWert(String.valueOf(z.get("monat")));
                        monate.add(mw);
                        tankausgabenTableModel.addRow(new Object[]{
                                z.get("fahrer"), mw,
                                ((Number) z.get("anzahl")).intValue(),
                                ((Number) z.get("summe")).doubleValue(),
                                ((Number) z.get("belege")).intValue()});
                    }
                    tankMonatFilter.removeAllItems();
                    tankMonatFilter.addItem("Alle Monate");
                    for (MonatWert mw : monate) tankMonatFilter.addItem(mw);
                    // If the month no longer exists, the selection stays on the first added item,
                    // "Alle Monate".
                    if (gewaehlt instanceof MonatWert mw && monate.contains(mw)) {
                        tankMonatFilter.setSelectedItem(mw);
                    }
                    tankSummeAktualisieren();
                } catch (Exception ignored) { }
            }
        }.execute();
    }

    /**
     * Liefert die gewaehlte Tabellenzeile als Fahrer, Monats-Schluessel und
     * Monats-Label oder meldet dem Benutzer, dass keine Zeile ausgewaehlt wurde.
     *
     * @return {fahrer, monatSchluessel, monatLabel} oder null ohne Auswahl.
     */
    private String[] tankAuswahl() {
        int v = tankausgabenTable.getSelectedRow();
        if (v < 0) {
            ToastNotification.warning(this, "Bitte eine Zeile auswählen.");
            return null;
        }
        int m = tankausgabenTable.convertRowIndexToModel(v);
        // Column 1 is only ever filled with MonatWert by the load.
        MonatWert mw = (MonatWert) tankausgabenTableModel.getValueAt(m, 1);
        return new String[]{String.valueOf(tankausgabenTableModel.getValueAt(m, 0)),
                mw.schluessel(), mw.toString()};
    }

    /**
     * Erzeugt das Monats-PDF der ausgewaehlten Zeile und oeffnet bzw. speichert
     * es je nach Aufruf.
     *
     * @param speichern Speichert das PDF ueber einen Dateidialog statt es zu oeffnen.
     */
    private void tankPdf(boolean speichern) {
        String[] a = tankAuswahl();
        if (a == null) return;
        // Any character outside letters, digits, umlauts, ß, "_" and "-" becomes "_". Driver
        // "Fahrer 1" with key "2024-03" gives "Tankquittungen_Fahrer_1_2024-03.pdf".
        String name = ("Tankquittungen_" + a[0] + "_" + a[1])
                .replaceAll("[^A-Za-z0-9äöüÄÖÜß_-]", "_") + ".pdf";
        java.io.File ziel;
        if (speichern) {
            javax.swing.JFileChooser ch = new javax.swing.JFileChooser();
            ch.setDialogTitle("Tankquittungen speichern");
            ch.setSelectedFile(new java.io.File(name));
            // Cancelling the dialog returns before any PDF is built.
            if (ch.showSaveDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) return;
            ziel = ch.getSelectedFile();
        } else {
            try { ziel = DateiOeffnen.zielDatei(null, name); }
            catch (Exception e) { ToastNotification.error(this, e.getMessage()); return; }
        }
        // Copied into a final variable so the worker can capture it.
        java.io.File datei = ziel;
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                // Driver and month are taken at click time, so a later selection change does not
                // affect this export.
                try { dbService.ladeTankquittungenPdf(a[0], a[1], datei); }
                catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) { ToastNotification.error(MitarbeiterGUI.this, fehler.getMessage()); return; }
                if (speichern) {
                    ToastNotification.success(MitarbeiterGUI.this, "Gespeichert: " + datei.getName());
                } else {
                    // Opened only after the worker has written the file.
                    try { DateiOeffnen.oeffnen(datei); }
                    catch (Exception e) { ToastNotification.error(MitarbeiterGUI.this, "PDF konnte nicht geöffnet werden."); }
                }
            }
        }.execute();
    }

    /**
     * Blendet die ausgewaehlte Tankausgabenzeile aus der Liste aus; die
     * Quittungen bleiben beim Auto und in Google Drive erhalten.
     */
    private void tankZeileLoeschen() {
        String[] a = tankAuswahl();
        if (a == null) return;
        // Nothing is hidden unless the user confirms.
        if (!SafeDialogs.confirm(this,
                "Zeile " + a[0] + " – " + a[2] + " aus der Liste löschen?\n\n"
                        + "Die Quittungen selbst bleiben erhalten (beim Auto und in Google Drive).",
                "Zeile löschen")) return;
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                try { dbService.blendeTankausgabenAus(a[0], a[1]); }
                catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) { ToastNotification.error(MitarbeiterGUI.this, fehler.getMessage()); return; }
                ToastNotification.success(MitarbeiterGUI.this, "Zeile gelöscht.");
                // Reloading drops the hidden row, refreshes the month list and recomputes the sum.
                ladeTankausgaben();
            }
        }.execute();
    }

}
