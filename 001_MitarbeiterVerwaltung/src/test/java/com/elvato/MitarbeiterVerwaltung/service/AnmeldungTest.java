/*
 * Runs AuthService and AdminService against the server that LaufenderServer starts once for the
 * class. The tests cover login with right and wrong passwords and with a six-digit code on a new
 * device, registration that needs admin approval, company mode and deactivation, live WebSocket
 * events and the device list. Admin calls need a token from admin.login, which adminToken wraps.
 * Tests that change shared company state, such as mode or active status, set it back so that later
 * tests see the original company.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;
import com.elvato.MitarbeiterVerwaltung.model.Auto;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Login, registration, two-factor, admin actions and live refresh against the stand-in. */
class AnmeldungTest {

    /**
     * Both services are plain instances; they act on the session held in SessionManager, which
     * LaufenderServer.anmelden fills.
     */
    private final AuthService auth = new AuthService();
    private final AdminService admin = new AdminService();

    @BeforeAll
    static void start() throws Exception {
        LaufenderServer.starten();
    }

    /**
     * Logs in as the platform admin and fails the test with the server's message if that is
     * refused.
     */
    private String adminToken() throws Exception {
        AdminService.AdminLoginResult r = admin.login("admin@test.test", "admin123");
        assertTrue(r.success, r.message);
        return r.token;
    }

    @Test
    void anmeldungRichtigFalschUndMitBestaetigungscode() throws Exception {
        AuthService.LoginResult ok = auth.login("chef@test.test", "geheim");
        assertTrue(ok.success);
        assertEquals("Test Fahrdienst", ok.firmenName);
        assertEquals("Frankfurt,Offenbach", ok.standort);
        assertEquals("CHEF", ok.rolle);
        assertEquals("Chef Test", ok.benutzerName);
        assertEquals("KOMPLETT", ok.systemModus);
        // The token has dot-separated Base64url parts; the middle part is decoded to check that it
        // names the company database test_fahrdienst.
        String payload = new String(Base64.getUrlDecoder().decode(ok.token.split("\\.")[1]), StandardCharsets.UTF_8);
        assertTrue(payload.contains("\"dbName\":\"test_fahrdienst\""), payload);

        AuthService.LoginResult falsch = auth.login("chef@test.test", "falsch");
        assertFalse(falsch.success);
        assertEquals("E-Mail oder Passwort falsch", falsch.message);

        // The two-factor code is printed to System.out, so output is captured during this login
        // and the console is restored in finally even if login throws.
        PrintStream konsole = System.out;
        ByteArrayOutputStream puffer = new ByteArrayOutputStream();
        AuthService.LoginResult neuesGeraet;
        System.setOut(new PrintStream(puffer, true, StandardCharsets.UTF_8));
        try {
            neuesGeraet = auth.login("chef@zf.test", "geheim");
        } finally {
            System.setOut(konsole);
        }
        assertFalse(neuesGeraet.success);
        assertTrue(neuesGeraet.zweiFaktor);
        Matcher code = Pattern.compile("chef@zf.test: (\\d{6})").matcher(puffer.toString(StandardCharsets.UTF_8));
        assertTrue(code.find(), puffer.toString(StandardCharsets.UTF_8));
        // Picks a six-digit code that is certain to differ from the real one.
        String falscherCode = code.group(1).equals("000000") ? "111111" : "000000";
        assertEquals("Code falsch.", auth.login("chef@zf.test", "geheim", falscherCode).message);
        assertTrue(auth.login("chef@zf.test", "geheim", code.group(1)).success);
        // After one successful code entry the device is remembered, so the next login on this
        // account needs no code.
        assertTrue(auth.login("chef@zf.test", "geheim").success, "bekanntes Gerät braucht keinen Code");
    }

    @Test
    void registrierteFirmaKannSichErstNachFreigabeAnmelden() throws Exception {
        // Registration succeeds, the same login e-mail is refused a second time, and the new
        // account cannot log in before approval.
        assertTrue(auth.register("Neu Taxi", "info@neu.test", "Kassel", "chef@neu.test", "start123").success);
        assertEquals("Diese E-Mail ist bereits registriert",
                auth.register("Noch eine", "x@neu.test", "Kassel", "chef@neu.test", "start123").message);
        assertFalse(auth.login("chef@neu.test", "start123").success);

        String token = adminToken();
        AdminService.PendingRegistration offen = admin.listPendingRegistrations(token).stream()
                .filter(p -> p.firmenName.equals("Neu Taxi")).findFirst().orElseThrow();
        assertEquals("chef@neu.test", offen.loginEmail);
        AdminService.ApproveResult frei = admin.approveRegistration(token, offen.id);
        assertTrue(frei.success);
        // Approval returns a five-digit company PIN and a database name built from the
        // registration id, for example firma_ plus the id.
        assertTrue(frei.firmenPin.matches("\\d{5}"), frei.firmenPin);
        assertEquals("firma_" + offen.id, frei.dbName);
        assertTrue(admin.listPendingRegistrations(token).stream().noneMatch(p -> p.id.equals(offen.id)));

        AuthService.LoginResult r = auth.login("chef@neu.test", "start123");
        assertTrue(r.success, r.message);
        assertEquals("Kassel", r.standort);
    }

    @Test
    void adminSiehtFirmenSetztModusUndDeaktiviert() throws Exception {
        String token = adminToken();
        AdminService.Firma test = admin.listAlleFirmen(token).stream()
                .filter(f -> f.firmenName.equals("Test Fahrdienst")).findFirst().orElseThrow();
        assertEquals(3, test.autoAnzahl);
        assertEquals("AKTIV", test.status);
        assertEquals("chef@test.test", test.loginEmail);

        // OHNE_STUNDENZETTEL also turns stundenzettelAktiviert off in the login result, and the
        // mode is set back to KOMPLETT straight away.
        assertTrue(admin.setSystemModus(token, test.id, "OHNE_STUNDENZETTEL").success);
        AuthService.LoginResult ohne = auth.login("chef@test.test", "geheim");
        assertEquals("OHNE_STUNDENZETTEL", ohne.systemModus);
        assertFalse(ohne.stundenzettelAktiviert);
        assertTrue(admin.setSystemModus(token, test.id, "KOMPLETT").success);

        // Logs in as the company before deactivating it, so the token that DatabaseService sends
        // belongs to the deactivated company.
        LaufenderServer.anmelden();
        assertTrue(admin.deactivateFirma(token, test.id).success);
        try {
            AuthService.LoginResult gesperrt = auth.login("chef@test.test", "geheim");
            assertFalse(gesperrt.success);
            assertEquals("Der Zugang dieser Firma ist deaktiviert.", gesperrt.message);
            assertThrows(UnauthorizedException.class, () -> new DatabaseService().ladeAlleAutos());
        } finally {
            // Reactivates in finally, so a failed assertion does not leave the company locked for
            // the other tests.
            assertTrue(admin.reactivateFirma(token, test.id).success);
        }
        assertTrue(auth.login("chef@test.test", "geheim").success);
        // A company token is not accepted by admin endpoints, and that shows up as
        // AuthExpiredException.
        assertThrows(AdminService.AuthExpiredException.class, () -> new AdminService().listAlleFirmen(SessionManager.getToken()));
    }

    @Test
    void liveMeldungNachAenderungDesEigenenMandanten() throws Exception {
        LaufenderServer.anmelden();
        BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        WebSocketListener ws = new WebSocketListener(events::add);
        ws.connect();
        try {
            // Polls up to 50 times at 100 ms, about five seconds, until the socket reports it is
            // connected.
            for (int i = 0; i < 50 && !ws.isConnected(); i++) Thread.sleep(100);
            assertTrue(ws.isConnected());
            Thread.sleep(300);
            DatabaseService db = new DatabaseService();
            Auto a = db.ladeAlleAutos().get(0);
            a.setAutoStatus("WERKSTATT");
            db.updateAuto(a);
            // A car change is expected to produce the event AUTO, and an absence approval produces
            // UPDATED.
            assertEquals("AUTO", events.poll(5, TimeUnit.SECONDS));
            db.aendereAbwesenheit(2, "GENEHMIGT", null);
            assertEquals("UPDATED", events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Disconnects in finally so the socket does not outlive the test.
            ws.disconnect();
        }
    }

    @Test
    void anmeldungMeldetDieProgrammversionImGeraeteverzeichnis() throws Exception {
        LaufenderServer.anmelden();
        String token = adminToken();
        // Logging in as the company lists the desktop client with the user name as kennung and
        // ServerKonfig.APP_VERSION as version.
        List<Map<String, Object>> geraete = admin.ladeGeraete(token, "1");
        assertTrue(geraete.stream().anyMatch(g -> "DESKTOP".equals(g.get("art")) && "Chef Test".equals(g.get("kennung"))
                && ServerKonfig.APP_VERSION.equals(g.get("version"))), geraete.toString());
    }
}
