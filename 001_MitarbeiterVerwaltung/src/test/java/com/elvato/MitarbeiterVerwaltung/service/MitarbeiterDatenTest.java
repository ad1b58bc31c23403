/*
 * Checks DatabaseService for employees, dashboard figures, shifts, absences and employee documents
 * against the server from LaufenderServer. Before each test the server is started and logged into.
 * The helper mitarbeiter finds an employee by number in ladeAlleMitarbeiter, and most tests read
 * data back through a second call to confirm what was stored. The last test goes through three
 * error paths: a German not-found message, UnauthorizedException for a bad token, and a message
 * that names ServerKonfig.BASE_URL after the server is stopped.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;
import com.elvato.MitarbeiterVerwaltung.model.DashboardStats;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Employees, dashboard, shifts, absences and employee documents through DatabaseService. */
class MitarbeiterDatenTest {

    private final DatabaseService db = new DatabaseService();

    /**
     * Server handle returned by starten, kept so the last test can stop it.
     */
    private elvato.stub.StandIn server;

    /**
     * Runs before each test, so a test that changes data or stops the server is followed by a
     * fresh starten and login.
     */
    @BeforeEach
    void frischeDaten() throws Exception {
        server = LaufenderServer.starten();
        LaufenderServer.anmelden();
    }

    /**
     * Fails the test with NoSuchElementException when no employee has this number.
     */
    private Mitarbeiter mitarbeiter(int nr) throws Exception {
        return db.ladeAlleMitarbeiter().stream().filter(m -> m.getMitarbeiterNummer() == nr).findFirst().orElseThrow();
    }

    @Test
    void eingestellterMitarbeiterBehaeltNummerUndPin() throws Exception {
        // The client picks number 57 and the server keeps it; the PIN set through setPassword
        // comes back unchanged on load.
        Mitarbeiter neu = new Mitarbeiter(57, "Nina Neu", "Weg 5", "01.01.1995", "Kassel", "L1", "SV1", "ST1", 1,
                false, false, "TK", 0, false, "0151", "nina@test.test", 603, "Offenbach", "01.12.2026");
        neu.setPassword("54321");
        neu.setStandortNr(3);
        db.speichereMitarbeiter(neu);

        Mitarbeiter geladen = mitarbeiter(57);
        assertEquals("Nina Neu", geladen.getName());
        assertEquals("54321", geladen.getPassword());
        assertEquals(3, geladen.getStandortNr());
        assertTrue(geladen.isAktiv());
        // Saving a second time with the same number is refused instead of overwriting the first
        // record.
        assertEquals("Die Mitarbeiter-Nr. 57 ist bereits vergeben.",
                assertThrows(Exception.class, () -> db.speichereMitarbeiter(neu)).getMessage());

        // Setting taetigkeit to BUERO makes isBuero true after reloading.
        geladen.setTaetigkeit("BUERO");
        geladen.setStundenlisteStunden(42.5);
        db.updateMitarbeiter(geladen);
        assertTrue(mitarbeiter(57).isBuero());
        assertEquals(42.5, mitarbeiter(57).getStundenlisteStunden());

        db.loescheMitarbeiter(57);
        assertTrue(db.ladeAlleMitarbeiter().stream().noneMatch(m -> m.getMitarbeiterNummer() == 57));
    }

    @Test
    void onlineListeDashboardUndLivefelderKommenAusDenLaufendenSchichten() throws Exception {
        // Online state comes from running shifts: only employee 1 has one, on F-AB 123, and
        // employee 2 has no current vehicle.
        List<Mitarbeiter> online = db.ladeOnlineMitarbeiter();
        assertEquals(1, online.size());
        assertEquals("F-AB 123", online.get(0).getAktuellesFahrzeug());
        assertTrue(mitarbeiter(1).isOnlineApp());
        assertFalse(mitarbeiter(2).isOnlineApp());
        assertNull(mitarbeiter(2).getAktuellesFahrzeug());

        DashboardStats stats = db.getDashboardStats();
        // The seeded data has three active employees, one online driver and three cars, and
        // ladeRecentSchichten lists one shift.
        assertEquals(3, stats.getActiveMitarbeiter());
        assertEquals(1, stats.getOnlineDrivers());
        assertEquals(3, stats.getTotalAutos());
        assertEquals(1, db.ladeRecentSchichten().size());
    }

    @Test
    void vomHandyAbmeldenBeendetDieSchicht() throws Exception {
        // Locking employee 1's device ends the running shift, so nobody is online and
        // ladeRecentSchichten returns 2 shifts instead of 1.
        db.geraetSperren(1);
        assertTrue(db.ladeOnlineMitarbeiter().isEmpty());
        assertFalse(mitarbeiter(1).isOnlineApp());
        assertEquals(0, db.getDashboardStats().getOnlineDrivers());
        assertEquals(2, db.ladeRecentSchichten().size());
    }

    @Test
    void schichtArchivFiltertNachKennzeichenUndDatum() throws Exception {
        // Null and empty filters mean no filter, and the plate filter matches part of the plate
        // regardless of case.
        assertEquals(2, db.ladeSchichtArchiv(null, "").size());
        List<Map<String, Object>> f = db.ladeSchichtArchiv("f-ab", null);
        assertEquals(1, f.size());
        assertEquals("Ali Fahrer", f.get(0).get("driverName"));
        // Dates are given as dd.MM.yyyy; a shift from three days ago matches, while 1.1.25 matches
        // nothing.
        String vorDreiTagen = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertEquals(1, db.ladeSchichtArchiv("", vorDreiTagen).size());
        assertEquals(0, db.ladeSchichtArchiv("", "1.1.25").size());
    }

    @Test
    void kuendigungSetztInaktivDatenUndNotiz() throws Exception {
        // Termination sets aktiv to false and stores both dates as given, including an empty last
        // working day; a second call appends its note after a newline rather than replacing it.
        db.setMitarbeiterGekuendigt(2, "Gekündigt am 01.12.2026", "01.12.2026", "");
        Mitarbeiter m = mitarbeiter(2);
        assertFalse(m.isAktiv());
        assertEquals("01.12.2026", m.getKuendigungDatum());
        assertEquals("", m.getLetzterArbeitstag());
        assertEquals("Gekündigt am 01.12.2026", m.getNotizen());
        db.setMitarbeiterGekuendigt(2, "zweite Notiz", "02.12.2026", "31.12.2026");
        assertEquals("Gekündigt am 01.12.2026\nzweite Notiz", mitarbeiter(2).getNotizen());
    }

    @Test
    void urlaubGenehmigenUndKrankmeldungWeiterleiten() throws Exception {
        // Takes the absence id, the new status and an optional forwarding address, which is null
        // when there is none.
        db.aendereAbwesenheit(2, "GENEHMIGT", null);
        db.aendereAbwesenheit(1, "WEITERGELEITET", "lohn@test.test");
        Map<String, Object> urlaub = db.ladeAbwesenheiten().stream().filter(a -> ((Number) a.get("id")).intValue() == 2)
                .findFirst().orElseThrow();
        assertEquals("GENEHMIGT", urlaub.get("status"));
        // Both absences belong to employee 2: one approved and one forwarded.
        List<Map<String, Object>> vonBea = db.ladeAbwesenheitenVon(2);
        assertEquals(2, vonBea.size());
        assertTrue(vonBea.stream().anyMatch(a -> "WEITERGELEITET".equals(a.get("status"))));
    }

    @Test
    void unterlageHochladenListenHerunterladenUndLoeschen() throws Exception {
        File pdf = File.createTempFile("ausweis", ".pdf");
        // The content includes a non-ASCII character, so the byte comparison after download
        // catches any re-encoding.
        byte[] inhalt = "%PDF-1.4 test \u00e4".getBytes("UTF-8");
        Files.write(pdf.toPath(), inhalt);
        // Stored as ausweis.pdf, and the expiry date is kept separately per document type.
        db.ladeMitarbeiterUnterlageHoch(1, "ausweis", pdf);
        db.setzeMitarbeiterUnterlageFrist(1, "ausweis", "31.12.2027");

        Map<String, Object> u = db.ladeMitarbeiterUnterlagen(1);
        assertTrue(u.get("dateien").toString().contains("ausweis.pdf"));
        assertEquals("31.12.2027", ((Map<?, ?>) u.get("fristen")).get("ausweis"));
        // Status rows carry the employee number as nr and an expiry per type, which is null where
        // none is set.
        Map<String, Object> status = db.ladeMitarbeiterUnterlagenStatus(List.of(1, 2)).get(0);
        assertEquals(1, status.get("nr"));
        assertEquals("31.12.2027", status.get("ausweisAblauf"));
        assertNull(status.get("fuehrerscheinAblauf"));

        File ziel = File.createTempFile("ziel", ".pdf");
        db.ladeMitarbeiterUnterlageHerunter(1, "ausweis.pdf", ziel);
        assertArrayEquals(inhalt, Files.readAllBytes(ziel.toPath()));

        db.loescheMitarbeiterUnterlage(1, "ausweis.pdf");
        // Once both the file and the expiry are removed, ausweis is gone from the listing.
        db.setzeMitarbeiterUnterlageFrist(1, "ausweis", "");
        assertFalse(db.ladeMitarbeiterUnterlagen(1).toString().contains("ausweis"));
        // The target is pre-filled with two bytes to show that a failed download leaves it
        // untouched.
        Files.write(ziel.toPath(), new byte[]{1, 2});
        assertEquals("Datei nicht gefunden.", assertThrows(Exception.class,
                () -> db.ladeMitarbeiterUnterlageHerunter(1, "ausweis.pdf", ziel)).getMessage());
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(ziel.toPath()), "Ziel bleibt bei Fehler unverändert");
    }

    @Test
    void erstellteDokumenteStehenMitDatumImNamenUndJedeVersionBleibt() throws Exception {
        File pdf = File.createTempFile("stamm", ".pdf");
        Files.writeString(pdf.toPath(), "%PDF-1.4");
        // Stores the same PDF twice under one type and once under another, and each call adds a
        // file instead of replacing one.
        db.legeErstelltesDokumentAb(2, "stammdatenblatt", pdf);
        db.legeErstelltesDokumentAb(2, "stammdatenblatt", pdf);
        db.legeErstelltesDokumentAb(2, "kuendigung", pdf);
        String dateien = db.ladeMitarbeiterUnterlagen(2).get("dateien").toString();
        String heute = LocalDate.now().toString();
        // Counts the occurrences of Stammdatenblatt_ plus today's ISO date: split with limit -1
        // gives one part more than there are matches, so 3 parts mean 2 files.
        assertEquals(2, dateien.split("Stammdatenblatt_" + heute, -1).length - 1, dateien);
        assertTrue(dateien.contains("Kuendigung_" + heute), dateien);
    }

    @Test
    void fehlerKommenAlsDeutscheMeldungOder401() throws Exception {
        // Unknown employee 999 gives the server's German message.
        assertEquals("Mitarbeiter nicht gefunden.",
                assertThrows(Exception.class, () -> db.loescheMitarbeiter(999)).getMessage());
        // An invalid token turns the 401 into UnauthorizedException with this text.
        SessionManager.setToken("kein.gueltiges.token");
        assertEquals("Sitzung abgelaufen, bitte erneut anmelden.",
                assertThrows(UnauthorizedException.class, db::ladeAlleMitarbeiter).getMessage());
        // Stopped last because every later call in this test would fail, and the resulting error
        // names the base URL.
        server.stop();
        assertTrue(assertThrows(Exception.class, db::ladeAlleAutos).getMessage()
                .startsWith("Server nicht erreichbar (" + ServerKonfig.BASE_URL + ")"));
    }
}
