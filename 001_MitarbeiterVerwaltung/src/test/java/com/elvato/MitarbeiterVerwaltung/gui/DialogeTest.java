/*
 * Checks the employee edit dialog and the car detail sheet against a freshly seeded server. Before
 * each test the server is restarted from the seed and the chef logs in, and after each test every
 * window is disposed. Swing objects are built and clicked inside invokeAndWait, and one-element
 * arrays carry results from the event thread back to the test thread.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;
import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.elvato.MitarbeiterVerwaltung.gui.MitarbeiterGUITest.finde;
import static com.elvato.MitarbeiterVerwaltung.gui.MitarbeiterGUITest.texte;
import static com.elvato.MitarbeiterVerwaltung.gui.MitarbeiterGUITest.warte;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Edit dialog of an employee and detail sheet of a car against the stand-in. */
class DialogeTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * DatabaseService.
     */
    private final DatabaseService db = new DatabaseService();

    @BeforeEach
    void server() throws Exception {
        // Restarting before logging in gives each test the unchanged seed, and login needs the
        // running server.
        LaufenderServer.starten();
        LaufenderServer.anmelden();
    }

    @AfterEach
    void schliessen() throws Exception {
        // Passing null skips stopping a main window's background work and only disposes all
        // windows, because no main window is kept in a field here.
        MitarbeiterGUITest.schliessen(null);
    }

    /**
     * Reloads the full list from the server on each call, so a second call after a save sees the
     * stored values; orElseThrow fails the test if no employee has that number.
     */
    private Mitarbeiter mitarbeiter(int nr) throws Exception {
        return db.ladeAlleMitarbeiter().stream().filter(m -> m.getMitarbeiterNummer() == nr).findFirst().orElseThrow();
    }

    @Test
    void bueroBearbeitetOhneDasGehaltZuLoeschen() throws Exception {
        // The chef creates a BUERO user, and the test logs in as that user, so the dialog below
        // runs with that role's session.
        db.legeBenutzerAn("buero@test.test", "Bea Büro", "start1", "BUERO");
        LaufenderServer.anmelden("buero@test.test", "start1");
        Mitarbeiter ali = mitarbeiter(1);
        MitarbeiterGUI[] gui = new MitarbeiterGUI[1];
        SwingUtilities.invokeAndWait(() -> {
            gui[0] = new MitarbeiterGUI();
            MitarbeiterBearbeitenDialog d = new MitarbeiterBearbeitenDialog(gui[0], db, gui[0], ali);
            // Clicks Speichern without editing any field; finde returns null if no such button
            // exists, which would fail here with a NullPointerException.
            finde(d, AbstractButton.class, b -> "Speichern".equals(b.getText())).doClick();
        });
        MitarbeiterGUITest.schliessen(gui[0]);
        // After saving untouched fields as BUERO, the stored salary must still read 603.0; a save
        // that dropped it would fail here.
        assertEquals(603.0, mitarbeiter(1).getGehalt());
        assertTrue(db.ladeProtokoll().stream().anyMatch(p -> "Mitarbeiter geändert".equals(p.get("aktion"))
                && "BUERO".equals(p.get("rolle"))));
    }

    @Test
    void fahrzeugblattZeigtTankungenUndSchaeden() throws Exception {
        Auto auto = db.ladeAlleAutos().get(0);
        AutoDetailDialog[] d = new AutoDetailDialog[1];
        // The first three constructor arguments are a throwaway frame, db and the car; the
        // remaining ones are given null and two empty Runnables.
        SwingUtilities.invokeAndWait(() -> d[0] = new AutoDetailDialog(new JFrame(), db, auto, null, () -> { }, () -> { }));
        // Polls up to 15 s until both section titles, the damage text and the amount 60,50
        // (decimal comma) appear; on failure the message lists every shown text.
        assertTrue(warte(() -> texte(d[0]).contains("Tankungen") && texte(d[0]).contains("Schäden & Mängel")
                && texte(d[0]).stream().anyMatch(t -> t.contains("Kratzer"))
                && texte(d[0]).stream().anyMatch(t -> t.contains("60,50"))), () -> texte(d[0]).toString());
    }
}
