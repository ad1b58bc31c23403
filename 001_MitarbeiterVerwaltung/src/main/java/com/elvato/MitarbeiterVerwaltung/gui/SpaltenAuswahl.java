/*
 * Lets the user hide and show the columns of one JTable through a checkbox popup, opened by a
 * right-click on the header or by the button from button(), and keeps the choice in a text file
 * per name. The constructor copies every column into alle, reads the saved hidden model indices
 * through laden and rebuilds the column model through anwenden. Each later menu action changes
 * ausgeblendet, then calls anwenden and then speichern.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Spalten ein-/ausblenden pro Tabelle (per Rechtsklick auf den Tabellenkopf oder ueber den Einstellungs-Button).
 * Die Auswahl wird je Tabelle (durch {@code name}) dauerhaft gespeichert. Als "fest" uebergebene Spalten
 * erscheinen nicht im Menue und koennen nicht umgeschaltet werden.
 */
public final class SpaltenAuswahl {

    private final JTable tabelle;
    private final String name;
    /**
     * Model indices passed as festVersteckt. They get no menu entry, are never read in from the
     * file and are not counted by sichtbarAnzahl.
     */
    private final Set<Integer> fest;
    /**
     * Every TableColumn, in its construction-time order. anwenden re-adds columns from this list,
     * so a column removed from the model comes back at its original place with its own width and
     * renderer.
     */
    private final List<TableColumn> alle = new ArrayList<>();
    /**
     * Model indices that are currently hidden; this is the only state written to the file.
     */
    private final Set<Integer> ausgeblendet = new HashSet<>();

    public SpaltenAuswahl(JTable tabelle, String name, Integer... festVersteckt) {
        this.tabelle = tabelle;
        this.name = name;
        this.fest = new HashSet<>(Arrays.asList(festVersteckt));
        TableColumnModel cm = tabelle.getColumnModel();
        // Must run before laden, which bounds indices by alle.size(), and before anwenden, which
        // empties the model.
        for (int i = 0; i < cm.getColumnCount(); i++) alle.add(cm.getColumn(i));
        laden();
        anwenden();
        // The popup trigger is checked on both press and release because platforms differ in which
        // event reports it.
        tabelle.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) menue(e.getComponent(), e.getX(), e.getY()); }
            @Override public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) menue(e.getComponent(), e.getX(), e.getY()); }
        });
    }

    /** Button mit Einstellungs-Icon, oeffnet dasselbe Spalten-Menue. */
    public JButton button() {
        JButton b = UIConstants.createIconButton("settings", "Spalten ein-/ausblenden (auch per Rechtsklick auf den Tabellenkopf)");
        // Opens the menu just below the button's bottom-left corner.
        b.addActionListener(e -> menue(b, 0, b.getHeight()));
        return b;
    }

    private void menue(Component c, int x, int y) {
        JPopupMenu m = new JPopupMenu();
        for (TableColumn col : alle) {
            int idx = col.getModelIndex();
            if (fest.contains(idx)) continue;
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(col.getHeaderValue()), !ausgeblendet.contains(idx));
            item.addActionListener(e -> {
                // Unchecking is refused while only one non-fixed column is visible: the item is
                // checked again and nothing is hidden. For example, with columns 0 to 2 and
                // columns 1 and 2 hidden, unchecking 0 leaves it shown.
                if (item.isSelected()) ausgeblendet.remove(idx); else if (sichtbarAnzahl() > 1) ausgeblendet.add(idx); else item.setSelected(true);
                anwenden();
                speichern();
            });
            m.add(item);
        }
        m.addSeparator();
        JMenuItem alleZeigen = new JMenuItem("Alle Spalten anzeigen");
        // Clears every hidden index, including those loaded from the file, and saves the empty
        // list.
        alleZeigen.addActionListener(e -> { ausgeblendet.clear(); anwenden(); speichern(); });
        m.add(alleZeigen);
        m.show(c, x, y);
    }

    private int sichtbarAnzahl() {
        int n = 0;
        // Counts columns that are neither fixed nor hidden; menue uses this count to protect the
        // last visible column.
        for (TableColumn col : alle) if (!fest.contains(col.getModelIndex()) && !ausgeblendet.contains(col.getModelIndex())) n++;
        return n;
    }

    private void anwenden() {
        TableColumnModel cm = tabelle.getColumnModel();
        while (cm.getColumnCount() > 0) cm.removeColumn(cm.getColumn(0));
        for (TableColumn col : alle) if (!ausgeblendet.contains(col.getModelIndex())) cm.addColumn(col);
    }

    private Path datei() {
        // For example, the name tabelle gives spalten_tabelle.txt in the .mitarbeiterverwaltung
        // folder under the user's home directory.
        return Paths.get(System.getProperty("user.home"), ".mitarbeiterverwaltung", "spalten_" + name + ".txt");
    }

    private void laden() {
        try {
            if (Files.exists(datei())) {
                for (String s : Files.readString(datei(), StandardCharsets.UTF_8).split(",")) {
                    // Blank pieces are skipped, and fixed or out-of-range indices are dropped. A
                    // piece that is not a number throws, which ends the loop; indices read before
                    // it are kept and the exception is swallowed below.
                    if (!s.isBlank()) { int idx = Integer.parseInt(s.trim()); if (!fest.contains(idx) && idx >= 0 && idx < alle.size()) ausgeblendet.add(idx); }
                }
            }
        } catch (Exception ignored) { }
    }

    private void speichern() {
        try {
            // Creates the folder on the first save. Any I/O error is ignored, so the table keeps
            // working without saved state.
            Files.createDirectories(datei().getParent());
            StringJoiner j = new StringJoiner(",");
            // Written as a comma list in HashSet iteration order, for example "2,4"; laden does
            // not depend on the order.
            for (Integer i : ausgeblendet) j.add(String.valueOf(i));
            Files.writeString(datei(), j.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) { }
    }
}
