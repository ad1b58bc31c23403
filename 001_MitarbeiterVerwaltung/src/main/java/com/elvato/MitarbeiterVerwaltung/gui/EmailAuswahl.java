package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.EmailVerlauf;

import java.awt.Cursor;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Dropdown-Auswahl gespeicherter E-Mail-Adressen für ein E-Mail-Feld – wird per
 * {@link #anhaengen(JTextField)} an ein bestehendes Feld geheftet (nutzt dessen
 * trailing component).
 *
 * <p>Reihen setzen Text in das Textfeld ein (mehrere per Komma kombinierbar);
 * bereits enthaltene Adressen erscheinen als angehakt und werden nicht erneut
 * eingesetzt, damit derselbe Empfänger nicht doppelt eingetragen wird. Adressen
 * dauerhaft verwerfen geht über das Untermenü „Adresse aus Liste entfernen" im
 * selben Dropdown. Neue Adressen werden nie hier gespeichert.
 */
public final class EmailAuswahl {

    private EmailAuswahl() {
    }

    /** Haengt einen Dropdown-Knopf ans Feld, der gespeicherte Adressen einsetzt. */
    public static void anhaengen(JTextField feld) {
        JButton knopf = new JButton(UIConstants.iconColored("chevron-down", 16, 16, UIConstants.TEXT_SECONDARY));
        knopf.setToolTipText("Gespeicherte E-Mail-Adressen");
        knopf.setFocusable(false);
        knopf.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        knopf.putClientProperty("JButton.buttonType", "toolBarButton");
        knopf.addActionListener(e -> zeigen(feld));
        feld.putClientProperty("JTextField.trailingComponent", knopf);
    }

    private static void zeigen(JTextField feld) {
        JPopupMenu menu = new JPopupMenu();
        // Loaded again each time the menu opens, so removals take effect the next time it opens.
        List<String> adressen = EmailVerlauf.laden();

        if (adressen.isEmpty()) {
            JMenuItem leer = new JMenuItem("Noch keine gespeicherten Adressen");
            leer.setEnabled(false);
            menu.add(leer);
            JMenuItem hinweis = new JMenuItem("(werden nach dem ersten Versand gemerkt)");
            hinweis.setEnabled(false);
            hinweis.setFont(UIConstants.FONT_SMALL);
            menu.add(hinweis);
        } else {
            for (String a : adressen) {
                JMenuItem item = new JMenuItem(a);
                item.setFont(UIConstants.FONT_BODY);
                // Already contained addresses only get a check icon; clicking them still calls
                // einsetzen, which then does nothing.
                boolean schonDrin = enthaelt(feld.getText(), a);
                if (schonDrin) {
                    item.setIcon(UIConstants.iconColored("check-circle", 14, 14, UIConstants.ACCENT));
                }
                item.addActionListener(ev -> einsetzen(feld, a));
                menu.add(item);
            }
            menu.addSeparator();
            JMenu entfernen = new JMenu("Adresse aus Liste entfernen");
            entfernen.setFont(UIConstants.FONT_SMALL);
            for (String a : adressen) {
                JMenuItem x = new JMenuItem(a);
                x.setFont(UIConstants.FONT_SMALL);
                // Removal only affects the stored list, not text already in the field.
                x.addActionListener(ev -> EmailVerlauf.entfernen(a));
                entfernen.add(x);
            }
            menu.add(entfernen);
        }
        menu.show(feld, 0, feld.getHeight() + 2);
    }

    /** Vergleicht ohne Gross-/Kleinschreibung. */
    private static boolean enthaelt(String text, String adresse) {
        if (text == null || text.isBlank()) return false;
        // Comma and semicolon both count as separators; each part is trimmed, so "a@x ; b@y" finds
        // both addresses.
        return Arrays.stream(text.split("[,;]"))
                .anyMatch(t -> t.trim().equalsIgnoreCase(adresse));
    }

    /** Haengt die Adresse kommagetrennt ans Feld an (nur wenn sie noch nicht drinsteht). */
    private static void einsetzen(JTextField feld, String adresse) {
        String text = feld.getText() == null ? "" : feld.getText().trim();
        // Prevents the same recipient from being entered twice, with case ignored.
        if (enthaelt(text, adresse)) return;
        if (text.isEmpty()) {
            feld.setText(adresse);
        } else {
            // Trailing separators and spaces are removed first, so "a@x, " plus b@y gives "a@x,
            // b@y" and not "a@x, , b@y".
            feld.setText(text.replaceAll("[,;\\s]+$", "") + ", " + adresse);
        }
        feld.requestFocusInWindow();
    }
}
