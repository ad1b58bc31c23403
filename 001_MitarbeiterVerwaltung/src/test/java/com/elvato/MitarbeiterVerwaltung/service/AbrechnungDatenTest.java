/*
 * Checks DatabaseService's billing calls against a freshly seeded server with the chef logged in.
 * It covers billing rows that are saved, reloaded and deleted, archive entries that are changed
 * and removed, fuel costs per driver and month with the receipt PDF, hiding a month, and reported
 * earnings until they are closed. Each test restarts the server, so changes never carry over
 * between tests.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fuel costs, billing, billing history and reported earnings through DatabaseService. */
class AbrechnungDatenTest {

    private final DatabaseService db = new DatabaseService();

    @BeforeEach
    void frischeDaten() throws Exception {
        LaufenderServer.starten();
        LaufenderServer.anmelden();
    }

    /**
     * Returns the summary row for a driver and "yyyy-MM" month, or null if none exists.
     */
    private Map<String, Object> tankZeile(String fahrer, String monat) throws Exception {
        return db.ladeTankausgabenProMonat().stream()
                .filter(t -> fahrer.equals(t.get("fahrer")) && monat.equals(t.get("monat"))).findFirst().orElse(null);
    }

    @Test
    void gespeicherteZeileKommtUnveraendertZurueck() throws Exception {
        // A mutable copy, so index 9 can be changed later; it mixes strings with the Integer 19.
        List<Object> werte = new ArrayList<>(Arrays.asList("Ali Fahrer", "KW 49", "1234,50", "10,00", "300,00",
                "603,00", "60,50", "60", 19, "Senden"));
        db.speichereAbrechnungZeile("Ali Fahrer", werte, "181,10 €", "OFFEN");
        db.speichereAbrechnungZeile("Bea Fahrer", List.of("Bea Fahrer", "", "", "", "", "", "", "60", 19, "Senden"), "0,00 €", "OFFEN");
        werte.set(9, "Gesendet");
        // A second save for Ali replaces his row, so two rows remain, not three.
        db.speichereAbrechnungZeile("Ali Fahrer", werte, "181,10 €", "BEZAHLT");

        List<Map<String, Object>> zeilen = db.ladeAbrechnung();
        assertEquals(2, zeilen.size());
        Map<String, Object> ali = zeilen.stream().filter(z -> "Ali Fahrer".equals(z.get("fahrerName"))).findFirst().orElseThrow();
        // List.equals compares element by element, so the reloaded values must keep order and
        // types; an Integer 19 coming back as a Long would fail.
        assertEquals(werte, ali.get("daten"));
        assertEquals("181,10 €", ali.get("ergebnis"));
        assertEquals("BEZAHLT", ali.get("status"));

        db.loescheAbrechnung("Bea Fahrer");
        assertEquals(1, db.ladeAbrechnung().size());
        // null deletes every remaining row.
        db.loescheAbrechnung(null);
        assertTrue(db.ladeAbrechnung().isEmpty());
    }

    @Test
    void abgeschlosseneZeileStehtImVerlauf() throws Exception {
        Map<String, Object> zeile = new LinkedHashMap<>();
        zeile.put("fahrerName", "Ali Fahrer");
        zeile.put("zeitraum", "01.12.–07.12.2026");
        zeile.put("umsatz", 1234.5);
        // A negative result is accepted and must come back unchanged.
        zeile.put("ergebnis", -181.1);
        zeile.put("status", "OFFEN");
        zeile.put("gesendet", true);
        db.archiviereAbrechnung(zeile);

        Map<String, Object> eintrag = db.ladeAbrechnungArchiv().get(0);
        // Going through String.valueOf parses the id whether the server sends it as a number or as
        // a string.
        long id = Long.parseLong(String.valueOf(eintrag.get("id")));
        assertEquals(1234.5, eintrag.get("umsatz"));
        assertEquals(-181.1, eintrag.get("ergebnis"));
        // abgerechnetVon comes from the logged-in user, because the map passed in had no such key.
        assertEquals("Chef Test", eintrag.get("abgerechnetVon"));
        assertTrue(String.valueOf(eintrag.get("abgerechnetAm")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));

        db.aendereArchivStatus(id, "SCHULDEN");
        assertEquals("SCHULDEN", db.ladeAbrechnungArchiv().get(0).get("status"));
        db.loescheArchiv(id);
        assertTrue(db.ladeAbrechnungArchiv().isEmpty());
    }

    @Test
    void tankausgabenJeFahrerUndMonatMitQuittungen() throws Exception {
        Map<String, Object> dez = tankZeile("Ali Fahrer", "2026-12");
        assertEquals(1, ((Number) dez.get("anzahl")).intValue());
        assertEquals(60.5, ((Number) dez.get("summe")).doubleValue());
        assertEquals(1, ((Number) dez.get("belege")).intValue());
        // Bea has a December row with 0 receipts; if the row were missing, the get call would
        // throw a NullPointerException.
        assertEquals(0, ((Number) tankZeile("Bea Fahrer", "2026-12").get("belege")).intValue());

        File ziel = File.createTempFile("quittungen", ".pdf");
        db.ladeTankquittungenPdf("Ali Fahrer", "2026-11", ziel);
        String text = PDFGeneratorTest.text(ziel.getPath());
        // The PDF for November must contain the November receipt and not the December one.
        assertTrue(text.contains("Tank_2026-11-03.pdf"), text);
        assertFalse(text.contains("Tank_2026-12-02.pdf"), text);
        // A month without receipts throws with exactly this message; the earlier target file is
        // reused.
        assertEquals("Keine Quittungen für diesen Monat gespeichert.", assertThrows(Exception.class,
                () -> db.ladeTankquittungenPdf("Bea Fahrer", "2026-12", ziel)).getMessage());
    }

    @Test
    void ausgeblendeterMonatFehltDieTankungenBleiben() throws Exception {
        // Hiding removes only the month from the summary: December stays, and the car still lists
        // both fuelings.
        db.blendeTankausgabenAus("Ali Fahrer", "2026-11");
        assertEquals(null, tankZeile("Ali Fahrer", "2026-11"));
        assertTrue(tankZeile("Ali Fahrer", "2026-12") != null);
        assertEquals(2, db.ladeTankenFuerAuto("F-AB 123").size());
    }

    @Test
    void gemeldeteVerdiensteBisZumAbschluss() throws Exception {
        List<Map<String, Object>> offen = db.ladeVerdienste();
        assertEquals(1, offen.size());
        assertEquals(500.0, offen.get(0).get("umsatz"));
        // A call with 2 leaves the one open entry in place, and a call with 1 closes it.
        db.verdiensteErledigt(2);
        assertEquals(1, db.ladeVerdienste().size());
        db.verdiensteErledigt(1);
        assertTrue(db.ladeVerdienste().isEmpty());
    }
}
