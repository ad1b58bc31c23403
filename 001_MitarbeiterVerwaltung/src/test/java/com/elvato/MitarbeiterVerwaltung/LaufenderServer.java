package com.elvato.MitarbeiterVerwaltung;

import com.elvato.MitarbeiterVerwaltung.service.AuthService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import elvato.stub.StandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: the server stand-in on the ports the surefire configuration gives the program,
 * filled from test-seed.json. Placeholders in the seed give dates relative to now:
 * ${H-2} (date-time 2 hours ago), ${T-3 06:00} (3 days ago at 06:00), ${D+2} (ISO date).
 */
public final class LaufenderServer {

    private static final Pattern PLATZHALTER = Pattern.compile("\\$\\{([HTD])([+-]\\d+)(?: (\\d\\d:\\d\\d))?}");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static StandIn laufend;

    private LaufenderServer() {}

    /** A fresh stand-in with the test seed; a running one is stopped first. */
    public static synchronized StandIn starten() throws Exception {
        if (laufend != null) laufend.stop();
        String text;
        try (InputStream in = LaufenderServer.class.getResourceAsStream("/test-seed.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = PLATZHALTER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            String wert = switch (m.group(1)) {
                case "H" -> LocalDateTime.now().plusHours(n).format(ISO);
                case "T" -> LocalDate.now().plusDays(n) + "T" + m.group(3) + ":00";
                default -> LocalDate.now().plusDays(n).toString();
            };
            m.appendReplacement(sb, wert);
        }
        m.appendTail(sb);
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, sb);
        laufend = StandIn.start(seed, 18480, 18481, 18482);
        return laufend;
    }

    /** Logs in as the program's login window does and keeps the session. */
    public static AuthService.LoginResult anmelden(String email, String passwort) throws Exception {
        AuthService.LoginResult r = new AuthService().login(email, passwort);
        assertTrue(r.success, r.message);
        SessionManager.setToken(r.token);
        SessionManager.setFirmenInfo(r.firmenName, r.standort, r.stundenzettelAktiviert);
        SessionManager.setSystemModus(r.systemModus);
        SessionManager.setFirmenEmail(r.kontaktEmail);
        SessionManager.setBenutzer(r.rolle, r.benutzerName);
        return r;
    }

    /** Logs in as the chef of the test company. */
    public static void anmelden() throws Exception {
        anmelden("chef@test.test", "geheim");
    }
}
