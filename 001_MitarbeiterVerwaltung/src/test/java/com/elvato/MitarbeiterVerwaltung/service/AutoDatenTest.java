/*
 * Exercises DatabaseService for cars, car documents, car reports and mileage against the server
 * from LaufenderServer. The server is started and logged into before every test, and each test
 * relies on the seeded records. The helper auto looks a car up by plate through ladeAlleAutos, and
 * pdf writes a small file that starts with a PDF header. The last test passes the loaded mileage
 * to Wartung.pruefen.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;
import com.elvato.MitarbeiterVerwaltung.gui.Wartung;
import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokument;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokumentStatus;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cars, car documents, reports and mileage through DatabaseService. */
class AutoDatenTest {

    private final DatabaseService db = new DatabaseService();

    @BeforeEach
    void frischeDaten() throws Exception {
        LaufenderServer.starten();
        LaufenderServer.anmelden();
    }

    /**
     * Throws NoSuchElementException, failing the test, when no car has exactly this plate.
     */
    private Auto auto(String kz) throws Exception {
        return db.ladeAlleAutos().stream().filter(a -> a.getKennzeichen().equals(kz)).findFirst().orElseThrow();
    }

    /**
     * The content starts with %PDF-1.4 followed by inhalt, so each upload has its own bytes.
     */
    private static File pdf(String inhalt) throws Exception {
        File f = File.createTempFile("dok", ".pdf");
        Files.writeString(f.toPath(), "%PDF-1.4 " + inhalt);
        return f;
    }

    @Test
    void autoMitTuevAnlegenAendernStatusUndLoeschen() throws Exception {
        // Id 0 is passed, and the reloaded car carries a server id above 3, past the three seeded
        // cars.
        Auto neu = new Auto(0, "KS-N 1", "Skoda", "Octavia", 2022, "FG9", "01.2027", "12.2027", "V9", "Kassel");
        db.speichereAuto(neu);
        // Uploading with type tuev sets only the TÜV flag in the document status.
        db.ladeAutoDokumentTypHoch("KS-N 1", "tuev", pdf("tüv"));
        Auto geladen = auto("KS-N 1");
        assertTrue(geladen.getId() > 3);
        AutoDokumentStatus st = db.ladeAutoDokumentStatus(List.of("KS-N 1")).get(0);
        assertEquals("KS-N 1", st.getKennzeichen());
        assertTrue(st.isTuev());
        assertFalse(st.isFahrzeugschein() || st.isKonzession());

        geladen.setModell("Superb");
        geladen.setWartungKm(90_000);
        db.updateAuto(geladen);
        assertEquals("Superb", auto("KS-N 1").getModell());
        assertEquals(90_000, auto("KS-N 1").getWartungKm());

        geladen.setAutoStatus("WERKSTATT");
        // WERKSTATT with an empty statusVon is still accepted and stored.
        geladen.setStatusVon("");
        db.updateAuto(geladen);
        assertEquals("WERKSTATT", auto("KS-N 1").getAutoStatus());

        db.loescheAuto(geladen.getId());
        assertTrue(db.ladeAlleAutos().stream().noneMatch(a -> a.getKennzeichen().equals("KS-N 1")));
    }

    @Test
    void dokumentUnterKennzeichenUndOrdnernameGleich() throws Exception {
        // Documents can be addressed by the plate with a space or by the folder name with an
        // underscore, and both forms reach the same folder.
        db.ladeAutoDokumentHoch("OF-XY 77", pdf("versicherung"));
        File hochgeladen = pdf("neu");
        db.ladeAutoDokumentTypHoch("OF-XY 77", "konzession", hochgeladen);
        List<AutoDokument> dateien = db.ladeAutoDokumente("OF-XY_77");
        assertEquals(2, dateien.size());
        // Each entry has a positive size and an upload time ending in Z, the UTC form of ISO-8601.
        assertTrue(dateien.stream().allMatch(d -> d.getGroesse() > 0 && d.getHochgeladenAm().endsWith("Z")));

        File roh = File.createTempFile("roh", ".pdf"), ordner = File.createTempFile("ordner", ".pdf");
        // Downloading by either name form must return exactly the bytes uploaded as konzession.
        db.ladeAutoDokumentHerunter("OF-XY 77", "konzession.pdf", roh);
        db.ladeAutoDokumentHerunter("OF-XY_77", "konzession.pdf", ordner);
        assertArrayEquals(Files.readAllBytes(hochgeladen.toPath()), Files.readAllBytes(roh.toPath()));
        assertArrayEquals(Files.readAllBytes(hochgeladen.toPath()), Files.readAllBytes(ordner.toPath()));

        // Uploading the same type again replaces konzession.pdf, so the count stays 2.
        db.ladeAutoDokumentTypHoch("OF-XY 77", "konzession", pdf("ersetzt"));
        assertEquals(2, db.ladeAutoDokumente("OF-XY 77").size());
        db.loescheAutoDokument("OF-XY 77", "konzession.pdf");
        assertFalse(db.ladeAutoDokumentStatus(List.of("OF-XY 77")).get(0).isKonzession());
        // Deleting a file that is already gone fails with this message.
        assertEquals("Datei nicht gefunden.", assertThrows(Exception.class,
                () -> db.loescheAutoDokument("OF-XY 77", "konzession.pdf")).getMessage());
    }

    @Test
    void meldungStatusUndKostenBearbeiten() throws Exception {
        Map<String, Object> aenderung = new HashMap<>();
        aenderung.put("status", "WERKSTATT");
        // The cost arrives as German text with a thousands dot, a decimal comma and a euro sign,
        // and it is stored as 1234.5.
        aenderung.put("kosten", "1.234,50 €");
        aenderung.put("notiz", "Termin Montag");
        db.aendereMeldung(1, aenderung);
        Map<String, Object> m = db.ladeMeldungenFuerAuto("F-AB_123").get(0);
        assertEquals("WERKSTATT", m.get("status"));
        assertEquals(1234.5, ((Number) m.get("kosten")).doubleValue());
        // geaendertVon is filled with the logged-in user's name, which the request did not send.
        assertEquals("Chef Test", m.get("geaendertVon"));

        // Cost text that is not a number is refused with a German message.
        aenderung.put("kosten", "viel");
        assertEquals("Kosten: bitte eine Zahl eingeben.",
                assertThrows(Exception.class, () -> db.aendereMeldung(1, aenderung)).getMessage());
    }

    @Test
    void meldungsfensterUndSchadensfotos() throws Exception {
        // With a two-day window only report 1 remains, and 30 days returns both seeded reports.
        List<Long> zweiTage = db.ladeMeldungen(2).stream().map(m -> ((Number) m.get("id")).longValue()).toList();
        assertEquals(List.of(1L), zweiTage);
        assertEquals(2, db.ladeMeldungen(30).size());
        // One damage photo falls within two days, and its folder uses the underscore form of F-AB
        // 123; tanking entries are queried with the space form.
        List<Map<String, Object>> fotos = db.ladeSchadensmeldungen(2);
        assertEquals(1, fotos.size());
        assertEquals("F-AB_123", fotos.get(0).get("ordner"));
        assertTrue(String.valueOf(fotos.get(0).get("dateiname")).startsWith("Schaden_"));
        assertEquals(2, db.ladeTankenFuerAuto("F-AB 123").size());
    }

    @Test
    void kilometerstandUndWartungBald() throws Exception {
        // Holds the latest mileage per plate; a car without any recorded mileage has no key at
        // all.
        Map<String, Integer> km = db.ladeKmStaende();
        assertEquals(149_200, km.get("F-AB 123"));
        assertEquals(88_200, km.get("OF-XY 77"));
        assertFalse(km.containsKey("F-EL 500"));
        // An inspection due at 150,000 km with 149,200 km reached leaves 800 km, which pruefen
        // rates as BALD.
        Wartung.Ergebnis e = Wartung.pruefen(auto("F-AB 123"), km.get("F-AB 123"), LocalDate.now());
        assertEquals(Wartung.Stand.BALD, e.stand());
        assertEquals("bei 150.000 km (noch 800 km) · Inspektion", e.text());
    }
}
