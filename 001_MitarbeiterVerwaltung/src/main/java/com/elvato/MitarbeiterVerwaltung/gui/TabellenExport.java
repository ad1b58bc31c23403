/*
 * Writes what a JTable currently shows to a semicolon-separated CSV file. exportieren lets the
 * user pick the file, suggesting prefix_yyyy-MM-dd.csv, then calls schreiben and reports the
 * outcome as a toast on the window that contains eltern. schreiben walks the view columns and
 * rows, so the table's sorting and filtering apply. It takes each cell's text through anzeigeText
 * and escapes it with feld.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;

/**
 * Exportiert den aktuell angezeigten Tabelleninhalt (inkl. Filter/Sortierung) als
 * Excel-lesbare CSV-Datei (Semikolon-getrennt, UTF-8 mit BOM, deutsche Sonderzeichen ok).
 */
public final class TabellenExport {

    private TabellenExport() {}

    public static void exportieren(Component eltern, JTable tabelle, String dateiPrefix) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Als Excel/CSV speichern");
        chooser.setSelectedFile(new File(dateiPrefix + "_"
                + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".csv"));
        chooser.setFileFilter(new FileNameExtensionFilter("CSV f\u00fcr Excel (*.csv)", "csv"));
        if (chooser.showSaveDialog(eltern) != JFileChooser.APPROVE_OPTION) return;
        File ziel = chooser.getSelectedFile();
        // Adds .csv when the chosen name lacks it, ignoring case.
        if (!ziel.getName().toLowerCase().endsWith(".csv")) {
            ziel = new File(ziel.getParentFile(), ziel.getName() + ".csv");
        }
        try {
            schreiben(tabelle, ziel);
        } catch (Exception e) {
            // eltern may itself be a window or a component inside one; the toast needs the window.
            ToastNotification.error(eltern instanceof Window w ? w : SwingUtilities.getWindowAncestor(eltern),
                    "Export fehlgeschlagen: " + e.getMessage());
            return;
        }
        // The count is the table's current view row count, which is also the number of data lines
        // written.
        ToastNotification.success(eltern instanceof Window w ? w : SwingUtilities.getWindowAncestor(eltern),
                tabelle.getRowCount() + " Zeilen exportiert: " + ziel.getName());
    }

    static void schreiben(JTable tabelle, File ziel) throws Exception {
        try (Writer w = new OutputStreamWriter(Files.newOutputStream(ziel.toPath()), StandardCharsets.UTF_8)) {
            w.write('\uFEFF'); // BOM, damit Excel Umlaute korrekt erkennt
            // Spalten mit Breite 0 gelten als versteckt und werden nicht exportiert
            List<Integer> spalten = new ArrayList<>();
            for (int c = 0; c < tabelle.getColumnCount(); c++) {
                // These are view indices, the same ones used for getColumnName and getValueAt
                // below, so header and cells stay aligned.
                if (tabelle.getColumnModel().getColumn(c).getWidth() > 0) spalten.add(c);
            }
            StringBuilder zeile = new StringBuilder();
            for (int i = 0; i < spalten.size(); i++) {
                if (i > 0) zeile.append(';');
                zeile.append(feld(tabelle.getColumnName(spalten.get(i))));
            }
            // The header and every data line end with CRLF.
            w.write(zeile.append("\r\n").toString());
            for (int r = 0; r < tabelle.getRowCount(); r++) {
                zeile.setLength(0);
                for (int i = 0; i < spalten.size(); i++) {
                    if (i > 0) zeile.append(';');
                    zeile.append(feld(anzeigeText(tabelle, r, spalten.get(i))));
                }
                w.write(zeile.append("\r\n").toString());
            }
        }
    }

    /** Text so, wie die Zelle angezeigt wird, falls der Renderer ein JLabel ist; sonst der Rohwert. */
    private static String anzeigeText(JTable t, int r, int c) {
        Object wert = t.getValueAt(r, c);
        try {
            TableCellRenderer renderer = t.getCellRenderer(r, c);
            // Called with selected and focus set to false, so the label text does not depend on
            // the current selection. A renderer that throws, or one that returns a non-label
            // component, falls back to the raw value.
            Component comp = renderer.getTableCellRendererComponent(t, wert, false, false, r, c);
            if (comp instanceof JLabel l) return l.getText();
        } catch (Exception ignored) { }
        return wert == null ? "" : wert.toString();
    }

    private static String feld(String s) {
        if (s == null) return "";
        // Line breaks become spaces so each table row stays on one CSV line. A field is quoted
        // only when it holds a semicolon or a quote, with quotes doubled; for example, a"b;c
        // becomes "a""b;c".
        String t = s.replace("\r", " ").replace("\n", " ");
        if (t.contains(";") || t.contains("\"")) {
            t = "\"" + t.replace("\"", "\"\"") + "\"";
        }
        return t;
    }
}
