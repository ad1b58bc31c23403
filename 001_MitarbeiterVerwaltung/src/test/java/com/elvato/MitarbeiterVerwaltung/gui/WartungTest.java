/*
 * Unit tests of Wartung.pruefen with a fixed day and no server. Each case builds a car with an
 * optional due mileage, due date text and note, and compares the returned Ergebnis (status and
 * German text) for a given current mileage.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WartungTest {

    /**
     * A fixed day keeps the day counts stable: 01.03.2026.
     */
    private static final LocalDate HEUTE = LocalDate.of(2026, 3, 1);

    /**
     * km null means no due mileage, and an empty datum means no due date.
     */
    private static Auto auto(Integer km, String datum, String notiz) {
        Auto a = new Auto(1, "F-AB 1", "VW", "Golf", 2020, "", "", "", "", "Frankfurt");
        a.setWartungKm(km);
        a.setWartungDatum(datum);
        a.setWartungNotiz(notiz);
        return a;
    }

    @Test
    void kmGibtOkBaldUndFaellig() {
        // 150,000 − 130,000 leaves 20,000 km, which is OK; 1,000 km left is BALD, so the boundary
        // lies between those two values.
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.OK, "bei 150.000 km (noch 20.000 km)"),
                Wartung.pruefen(auto(150_000, "", null), 130_000, HEUTE));
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.BALD, "bei 150.000 km (noch 1.000 km)"),
                Wartung.pruefen(auto(150_000, "", null), 149_000, HEUTE));
        // Exactly reaching the mileage is FAELLIG "erreicht"; 151,200 gives 1.200 km over.
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.FAELLIG, "bei 150.000 km (erreicht)"),
                Wartung.pruefen(auto(150_000, "", null), 150_000, HEUTE));
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.FAELLIG, "bei 150.000 km (seit 1.200 km überschritten)"),
                Wartung.pruefen(auto(150_000, "", null), 151_200, HEUTE));
        // Without a current mileage the status is KEINE, but the text still names the due mileage.
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.KEINE, "bei 150.000 km"),
                Wartung.pruefen(auto(150_000, "", null), null, HEUTE));
    }

    @Test
    void datumGibtOkBaldUndFaellig() {
        // 31 days ahead is OK with no count, while 30 days ahead is already BALD.
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.OK, "am 01.04.2026"),
                Wartung.pruefen(auto(null, "01.04.2026", null), null, HEUTE));
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.BALD, "am 31.03.2026 (noch 30 Tage)"),
                Wartung.pruefen(auto(null, "31.03.2026", null), null, HEUTE));
        // One day uses the singular "Tag".
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.BALD, "am 02.03.2026 (noch 1 Tag)"),
                Wartung.pruefen(auto(null, "02.03.2026", null), null, HEUTE));
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.FAELLIG, "am 01.03.2026 (heute)"),
                Wartung.pruefen(auto(null, "01.03.2026", null), null, HEUTE));
        // 24.02 to 01.03.2026 is 5 days past, so the status is FAELLIG.
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.FAELLIG, "am 24.02.2026 (seit 5 Tagen)"),
                Wartung.pruefen(auto(null, "24.02.2026", null), null, HEUTE));
    }

    @Test
    void schlechtererTeilZaehltNichtsGesetztIstKeine() {
        // The mileage part alone is OK, but the date 9 days ahead is BALD, and the worse status
        // wins. The parts are joined with " · ", with the note last.
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.BALD,
                        "bei 150.000 km (noch 20.000 km) · am 10.03.2026 (noch 9 Tage) · Ölwechsel"),
                Wartung.pruefen(auto(150_000, "10.03.2026", "Ölwechsel"), 130_000, HEUTE));
        // Mileage 0 and a date text that cannot be read both count as unset, so the result is
        // KEINE "nicht hinterlegt" and the note is not shown.
        assertEquals(new Wartung.Ergebnis(Wartung.Stand.KEINE, "nicht hinterlegt"),
                Wartung.pruefen(auto(0, "bald mal", "Notiz"), 10, HEUTE));
    }
}
