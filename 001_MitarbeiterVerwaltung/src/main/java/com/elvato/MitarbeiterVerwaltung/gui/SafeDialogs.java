package com.elvato.MitarbeiterVerwaltung.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Rückfragen vor Löschen, Kündigen, Abmelden und Senden: Enter bestätigt nicht,
 * vorausgewählt ist „Abbrechen“.
 */
public final class SafeDialogs {

    private SafeDialogs() {}

    /** true nur, wenn „Ja“ gewählt wurde; Schließen oder „Abbrechen“ geben false. */
    public static boolean confirm(Component parent, String message, String title) {
        Object[] optionen = {"Ja", "Abbrechen"};
        int wahl = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, optionen, optionen[1]);
        return wahl == 0;
    }
}
