/*
 * Runs TimesheetGenerator.generate on March 2026 with set totals of work, night and Sunday hours.
 * A sick day must get zero hours while the totals still add up. Across many clock-seeded runs,
 * each shift must keep 11 hours of rest after the previous one, Sunday hours must stay within a
 * day's work hours, night hours may fall only on shifts starting at 20:00 or later, and the
 * requested night total must not be exceeded. A night total above the overall total must be
 * rejected.
 */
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
        // Day 10 is marked sick; its row is found below by the date 10.03.2026.
        in.krankTage = Set.of(10);
        TimesheetGenerator.TimesheetResult r = TimesheetGenerator.generate(in);

        TimesheetGenerator.TimesheetRow krank = r.rows.stream().filter(z -> z.date.equals("10.03.2026")).findFirst().orElseThrow();
        assertTrue(krank.krank);
        assertEquals(0, krank.workHours);
        // Day 10 adds nothing, yet the 120 total, 15 night and 8 Sunday hours must still be met,
        // so they are spread over other days.
        assertEquals(120, r.summary.totalWorkHours, 0.01);
        assertEquals(15, r.summary.totalNightHours, 0.01);
        assertEquals(8, r.summary.totalSundayHours, 0.01);
    }

    /** Minutes of an "HH:mm" time. */
    private static int minuten(String zeit) {
        // Expects two digits before the separator, e.g. "22:30" gives 22 * 60 + 30 = 1350.
        return Integer.parseInt(zeit.substring(0, 2)) * 60 + Integer.parseInt(zeit.substring(3));
    }

    @Test
    void schichtenHaltenDieRuhezeitUndZaehlenNurGearbeiteteStunden() throws InterruptedException {
        // {Gesamt, Nacht, Sonntag, Gesamt muss aufgehen}: many nights, many Sundays, more nights than the
        // planned night days hold.
        double[][] eingaben = {{184, 40, 16, 1}, {176, 60, 36, 1}, {160, 90, 0, 0}};
        for (double[] e : eingaben) {
            for (int lauf = 0; lauf < 400; lauf++) {
                // The generator seeds itself from the clock: each run waits for the next millisecond.
                long jetzt = System.currentTimeMillis();
                while (System.currentTimeMillis() == jetzt) Thread.onSpinWait();
                TimesheetGenerator.TimesheetResult r = TimesheetGenerator.generate(
                        new TimesheetGenerator.TimesheetInput(3, 2026, e[0], e[1], e[2], "Anton", null));
                Integer vorigesEnde = null;
                for (int tag = 0; tag < r.rows.size(); tag++) {
                    TimesheetGenerator.TimesheetRow z = r.rows.get(tag);
                    // Rows without a start time hold no shift; skipping them keeps vorigesEnde at
                    // the last real shift, so rest is measured across free days.
                    if (z.startTime == null) continue;
                    int beginn = tag * 1440 + minuten(z.startTime);
                    // An end at or before the start means the shift ends the next day, e.g. 20:00
                    // to 04:00 on row 2 gives begin 2 * 1440 + 1200 = 4080 and end 2 * 1440 + 240
                    // + 1440 = 4560.
                    int ende = tag * 1440 + minuten(z.endTime) + (minuten(z.endTime) <= minuten(z.startTime) ? 1440 : 0);
                    // Rest between shifts must be at least 11 * 60 = 660 minutes.
                    if (vorigesEnde != null) assertTrue(beginn - vorigesEnde >= 11 * 60, "Ruhezeit vor dem " + z.date);
                    vorigesEnde = ende;
                    assertTrue(z.sundayHours <= z.workHours, "Sonntagsstunden am " + z.date);
                    // Night hours come from night shifts only, which start at 20:00 at the earliest.
                    assertTrue(z.nightHours == 0 || minuten(z.startTime) >= 20 * 60, "Nachtstunden am " + z.date);
                }
                if (e[3] == 1) assertEquals(e[0], r.summary.totalWorkHours, 0.01);
                // The 0.01 margin absorbs rounding in the summed doubles.
                assertTrue(r.summary.totalNightHours <= e[1] + 0.01);
            }
        }
    }

    @Test
    void mehrNachtAlsGesamtstundenWirdAbgelehnt() {
        // 20 night hours cannot fit into 10 hours in total, so generate must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TimesheetGenerator.generate(
                new TimesheetGenerator.TimesheetInput(3, 2026, 10, 20, 0, "Anton", "HE")));
    }
}
