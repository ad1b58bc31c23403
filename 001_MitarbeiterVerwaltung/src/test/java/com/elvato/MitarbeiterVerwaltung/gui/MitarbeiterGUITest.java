package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The main window against the stand-in, as the program opens it after login. */
class MitarbeiterGUITest {

    private MitarbeiterGUI gui;

    @BeforeEach
    void oeffnen() throws Exception {
        LaufenderServer.starten();
        LaufenderServer.anmelden();
        SwingUtilities.invokeAndWait(() -> {
            gui = new MitarbeiterGUI();
            gui.setVisible(true);
        });
    }

    @AfterEach
    void schliessen() throws Exception {
        SwingUtilities.invokeAndWait(() -> gui.dispose());
    }

    /** Texts of all labels and buttons below c. */
    static List<String> texte(Component c) {
        List<String> t = new ArrayList<>();
        if (c instanceof JLabel l && l.getText() != null) t.add(l.getText());
        if (c instanceof AbstractButton b && b.getText() != null) t.add(b.getText());
        if (c instanceof Container k) for (Component kind : k.getComponents()) t.addAll(texte(kind));
        return t;
    }

    /** Waits up to 15 s until the condition, checked on the EDT, holds. */
    static boolean warte(Supplier<Boolean> bedingung) throws Exception {
        for (int i = 0; i < 150; i++) {
            boolean[] ok = new boolean[1];
            SwingUtilities.invokeAndWait(() -> ok[0] = bedingung.get());
            if (ok[0]) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private static KpiKarte karte(Container c, String titel) {
        for (Component k : c.getComponents()) {
            if (k instanceof KpiKarte karte && texte(karte).contains(titel)) return karte;
            if (k instanceof Container inner) {
                KpiKarte gefunden = karte(inner, titel);
                if (gefunden != null) return gefunden;
            }
        }
        return null;
    }

    @Test
    void dashboardZeigtDieDatenDesServers() throws Exception {
        assertTrue(warte(() -> texte(karte(gui.getContentPane(), "Aktive Mitarbeiter")).contains("3")),
                () -> texte(gui.getContentPane()).toString());
        assertTrue(warte(() -> texte(karte(gui.getContentPane(), "Fahrer in Schicht")).contains("1")));
        assertTrue(warte(() -> texte(gui.getContentPane()).stream().anyMatch(t -> t.contains("Krankmeldung"))),
                () -> texte(gui.getContentPane()).toString());
        assertTrue(texte(gui.getContentPane()).contains("v3.1 Modern"));
    }
}
