/*
 * Checks the calendar panel. Absences from the seeded server must show up in the day cells of the
 * month on display, and holidays must follow the federal state picked in the combo box. Day cells
 * are found by the component name "tag-" plus the ISO date and read with the shared texte helper.
 * The holiday test uses fixed 2026 dates and needs no server.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.Feiertage;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static com.elvato.MitarbeiterVerwaltung.gui.MitarbeiterGUITest.finde;
import static com.elvato.MitarbeiterVerwaltung.gui.MitarbeiterGUITest.texte;
import static com.elvato.MitarbeiterVerwaltung.gui.MitarbeiterGUITest.warte;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KalenderPanelTest {

    private KalenderPanel kalender;

    /** Texts shown in the day cell of d (the month of d must be shown). */
    private List<String> tag(LocalDate d) {
        // LocalDate.toString gives the ISO form, e.g. "tag-2026-06-04". If that cell is not shown,
        // finde returns null and texte(null) returns an empty list, so the check fails instead of
        // throwing.
        return texte(finde(kalender, JComponent.class, c -> ("tag-" + d).equals(c.getName())));
    }

    @Test
    void abwesendeStehenAnIhrenTagen() throws Exception {
        LaufenderServer.starten();
        LaufenderServer.anmelden();
        SwingUtilities.invokeAndWait(() -> kalender = new KalenderPanel(new JFrame(), new DatabaseService()));
        LocalDate heute = LocalDate.now();
        // Shows the month that contains today plus 2 days, which may be the next month near a
        // month's end.
        SwingUtilities.invokeAndWait(() -> kalender.zeige(YearMonth.from(heute.plusDays(2))));
        // Called from the test thread; warte then polls until the cell holds the entry.
        kalender.aktualisieren();
        assertTrue(warte(() -> tag(heute.plusDays(2)).contains("● Bea Fahrer")));
        // The entry must not spill into the following day.
        assertFalse(tag(heute.plusDays(3)).contains("● Bea Fahrer"));

        SwingUtilities.invokeAndWait(() -> kalender.zeige(YearMonth.from(heute.plusDays(10))));
        SwingUtilities.invokeAndWait(() -> {
            // After removing the text equal to the day's holiday name, the cell must hold exactly
            // the day number and Ali's entry; for a 14th that is ["14", "● Ali Fahrer"].
            assertEquals(List.of(String.valueOf(heute.plusDays(10).getDayOfMonth()), "● Ali Fahrer"),
                    tag(heute.plusDays(10)).stream().filter(t -> !t.equals(Feiertage.name(heute.plusDays(10)))).toList());
        });
        SwingUtilities.invokeAndWait(() -> kalender.zeige(YearMonth.from(heute.plusDays(21))));
        SwingUtilities.invokeAndWait(() -> assertTrue(tag(heute.plusDays(21)).contains("● Ali Fahrer")));
    }

    @Test
    void feiertageFolgenDemBundesland() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            kalender = new KalenderPanel(new JFrame(), new DatabaseService());
            kalender.zeige(YearMonth.of(2026, 6));
            // The state selector is the combo box with 16 entries, one for each German federal
            // state.
            JComboBox<?> land = finde(kalender, JComboBox.class, c -> c.getItemCount() == 16);
            land.setSelectedItem("Bayern");
            // 4 June 2026 is Corpus Christi (Easter Sunday 5 April plus 60 days), a holiday in
            // Bavaria but not in Berlin.
            assertTrue(tag(LocalDate.of(2026, 6, 4)).contains("Fronleichnam"));
            land.setSelectedItem("Berlin");
            assertFalse(tag(LocalDate.of(2026, 6, 4)).contains("Fronleichnam"));
            // Picking Berlin changes the global state that Feiertage reports, not only the panel,
            // so the setting outlasts this test.
            assertEquals("BE", Feiertage.bundesland());
            kalender.zeige(YearMonth.of(2026, 12));
            // Christmas Day is a holiday in every state, so it still shows after the switch to
            // Berlin.
            assertTrue(tag(LocalDate.of(2026, 12, 25)).contains("1. Weihnachtstag"));
        });
    }
}
