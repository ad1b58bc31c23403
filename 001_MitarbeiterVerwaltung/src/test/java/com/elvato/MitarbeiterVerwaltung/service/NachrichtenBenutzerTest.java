package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Messages to drivers, the company's logins and the change log through DatabaseService. */
class NachrichtenBenutzerTest {

    private final DatabaseService db = new DatabaseService();

    @BeforeEach
    void frischeDaten() throws Exception {
        LaufenderServer.starten();
        LaufenderServer.anmelden();
    }

    private Map<String, Object> benutzer(String email) throws Exception {
        return db.ladeBenutzer().stream().filter(b -> email.equals(b.get("email"))).findFirst().orElseThrow();
    }

    @Test
    void nachrichtAnAutoErreichtDenFahrerDerSchicht() throws Exception {
        // Plates match regardless of case, and a car without a running shift is listed in
        // ohneFahrer instead of being counted.
        Map<String, Object> r = db.sendeNachricht("Bitte tanken", null, List.of("f-ab 123", "F-EL 500"));
        assertEquals(1, r.get("anzahl"));
        assertEquals(List.of("Ali Fahrer"), r.get("namen"));
        assertEquals(List.of("F-EL 500"), r.get("ohneFahrer"));

        Map<String, Object> zeile = db.ladeNachrichten().get(0);
        assertEquals("Ali Fahrer", zeile.get("empfaengerName"));
        // A message that was just sent is unread, so gelesenAm is null.
        assertNull(zeile.get("gelesenAm"));
        db.loescheNachricht(((Number) zeile.get("id")).longValue());
        assertTrue(db.ladeNachrichten().isEmpty());
    }

    @Test
    void ohneEmpfaengerGehtAnAlleAktiven() throws Exception {
        // Empty lists send the message to the active employees, three here, and Dora Alt is not
        // among them.
        Map<String, Object> r = db.sendeNachricht("Betriebsfeier", List.of(), List.of());
        assertEquals(3, r.get("anzahl"));
        assertFalse(((List<?>) r.get("namen")).contains("Dora Alt"));
        // Employee numbers 2 and 4 with null plates reach two recipients.
        assertEquals(2, db.sendeNachricht("Hallo", List.of(2, 4), null).get("anzahl"));
    }

    @Test
    void bueroLoginAnlegenAnmeldenUndSperren() throws Exception {
        db.legeBenutzerAn("buero@test.test", "Bea Büro", "start1", "BUERO");
        Map<String, Object> b = benutzer("buero@test.test");
        assertEquals(true, b.get("aktiv"));
        assertEquals(false, b.get("hauptLogin"));
        // The password is not returned in the listing.
        assertFalse(b.containsKey("passwort"));

        AuthService.LoginResult r = new AuthService().login("buero@test.test", "start1");
        assertTrue(r.success);
        assertEquals("BUERO", r.rolle);
        assertEquals("Bea Büro", r.benutzerName);

        Long id = ((Number) b.get("id")).longValue();
        Map<String, Object> aenderung = new HashMap<>();
        aenderung.put("name", "Bea Büro-Neu");
        aenderung.put("passwort", "start2");
        // Name and password can change in one call, and the new password works straight away.
        db.aendereBenutzer(id, aenderung);
        assertTrue(new AuthService().login("buero@test.test", "start2").success);

        // Setting aktiv to false blocks login and is logged as Benutzer gesperrt, the newest entry
        // in the change log.
        db.aendereBenutzer(id, Map.of("aktiv", false));
        assertFalse(new AuthService().login("buero@test.test", "start2").success);

        List<Map<String, Object>> protokoll = db.ladeProtokoll();
        assertEquals("Benutzer gesperrt", protokoll.get(0).get("aktion"));
        // The creation entry names the new e-mail and the acting role CHEF.
        assertTrue(protokoll.stream().anyMatch(p -> "Benutzer angelegt".equals(p.get("aktion"))
                && String.valueOf(p.get("beschreibung")).contains("buero@test.test") && "CHEF".equals(p.get("rolle"))));
        db.loescheBenutzer(id);
        // After deleting, only the main login remains.
        assertEquals(1, db.ladeBenutzer().size());
    }

    @Test
    void gesperrterBenutzerVerliertSeineSitzung() throws Exception {
        db.legeBenutzerAn("buero@test.test", "Bea Büro", "start1", "BUERO");
        Long id = ((Number) benutzer("buero@test.test").get("id")).longValue();
        // Signs in as the office user to capture its token, then signs in again as chef to lock
        // that user.
        LaufenderServer.anmelden("buero@test.test", "start1");
        String bueroToken = SessionManager.getToken();
        LaufenderServer.anmelden();
        db.aendereBenutzer(id, Map.of("aktiv", false));
        // The office token captured before the lock must be refused once its login is locked.
        SessionManager.setToken(bueroToken);
        assertThrows(UnauthorizedException.class, db::ladeAlleMitarbeiter);
    }

    @Test
    void hauptLoginBleibtUnveraendert() throws Exception {
        Long id = ((Number) benutzer("chef@test.test").get("id")).longValue();
        // The company's main login cannot be locked or deleted, and its e-mail cannot be used
        // again for a new login.
        assertEquals("Der Haupt-Login der Firma kann hier nicht geändert werden.",
                assertThrows(Exception.class, () -> db.aendereBenutzer(id, Map.of("aktiv", false))).getMessage());
        assertThrows(Exception.class, () -> db.loescheBenutzer(id));
        assertEquals("Diese E-Mail ist bereits vergeben.", assertThrows(Exception.class,
                () -> db.legeBenutzerAn("chef@test.test", "Doppelt", "x", "CHEF")).getMessage());
    }
}
