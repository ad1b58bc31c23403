package com.elvato.MitarbeiterVerwaltung.service;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimesheetGeneratorTest {

    @Test
    void monatMitKrankTagVerteiltDieStundenAufAndereTage() {
        TimesheetGenerator.TimesheetInput in = new TimesheetGenerator.TimesheetInput(3, 2026, 120, 15, 8, "Anton Fahrer", "HE");
        in.krankTage = Set.of(10);
        TimesheetGenerator.TimesheetResult r = TimesheetGenerator.generate(in);

        TimesheetGenerator.TimesheetRow krank = r.rows.stream().filter(z -> z.date.equals("10.03.2026")).findFirst().orElseThrow();
        assertTrue(krank.krank);
        assertEquals(0, krank.workHours);
        assertEquals(120, r.summary.totalWorkHours, 0.01);
        assertEquals(15, r.summary.totalNightHours, 0.01);
        assertEquals(8, r.summary.totalSundayHours, 0.01);
    }

    @Test
    void mehrNachtAlsGesamtstundenWirdAbgelehnt() {
        assertThrows(IllegalArgumentException.class, () -> TimesheetGenerator.generate(
                new TimesheetGenerator.TimesheetInput(3, 2026, 10, 20, 0, "Anton", "HE")));
    }
}
