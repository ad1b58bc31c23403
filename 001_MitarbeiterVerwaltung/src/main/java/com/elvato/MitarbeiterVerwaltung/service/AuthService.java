/*
 * Sends login and registration requests to the configured server as JSON POSTs and turns each
 * response into a small result object. Both calls share one HttpClient with a 5-second connect
 * timeout and one ObjectMapper. A transport failure is rethrown as an Exception that names the
 * server address, while any HTTP status, error codes included, produces a result. Response bodies
 * are parsed leniently into a map, so a missing or non-JSON body leaves the result fields empty
 * and falls back to a status-based message. Login also sends a device identifier that is created
 * once and kept in a file under the user's home directory.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AuthService {

    // Basis-Adresse des Servers (siehe ServerKonfig)
    private static final String BASE_URL = ServerKonfig.BASE_URL;

    private final HttpClient client;
    private final ObjectMapper mapper;

    public AuthService() {
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        this.mapper = new ObjectMapper();
    }

    private String apiBase() {
        return BASE_URL;
    }

    /**
     * Outcome of a login: the constructor fixes the core fields, while kontaktEmail, rolle,
     * benutzerName, zweiFaktor and systemModus are filled in afterwards by login, depending on
     * which keys the server sent.
     */
    public static class LoginResult {
        public final boolean success;
        public final String message;
        public final String token;
        public final String firmenName;
        public final String standort;
        public final boolean stundenzettelAktiviert;
        public String kontaktEmail;
        /**
         * Stays "CHEF" unless a successful response carries a non-null rolle; a failed login keeps
         * this value.
         */
        public String rolle = "CHEF";
        public String benutzerName; // Anzeigename des angemeldeten Benutzers
        public boolean zweiFaktor;  // Server fordert einen Bestätigungs-Code
        public String systemModus;  // Vom Server gemeldeter Betriebsmodus

        LoginResult(boolean success, String message, String token,
                    String firmenName, String standort, boolean stundenzettelAktiviert) {
            this.success = success;
            this.message = message;
            this.token = token;
            this.firmenName = firmenName;
            this.standort = standort;
            this.stundenzettelAktiviert = stundenzettelAktiviert;
        }
    }

    public static class RegisterResult {
        public final boolean success;
        public final String message;

        RegisterResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /** Login ohne Bestätigungs-Code. */
    public LoginResult login(String loginEmail, String passwort) throws Exception {
        return login(loginEmail, passwort, null);
    }

    /** Login mit optionalem Bestätigungs-Code (Zwei-Faktor). */
    public LoginResult login(String loginEmail, String passwort, String code) throws Exception {
        // LinkedHashMap keeps the JSON keys in insertion order; "code" is only added when a code
        // is passed, so an attempt without a code sends no code key at all.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("loginEmail", loginEmail);
        body.put("passwort", passwort);
        body.put("geraetId", geraetId());
        body.put("version", ServerKonfig.APP_VERSION);
        if (code != null) body.put("code", code);
        String json = mapper.writeValueAsString(body);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/auth/login"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        HttpResponse<String> response;
        try {
            // Any send failure such as a refused connection or timeout is rethrown with the server
            // address; HTTP error statuses do not land here and are handled below.
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        // parseBody returns null for an empty or non-JSON body, so every lookup below checks
        // parsed != null first.
        Map<?, ?> parsed = parseBody(response.body());
        String message = (parsed != null && parsed.get("message") != null)
                ? String.valueOf(parsed.get("message")) : null;

        // Success needs status 200, a parsable body and a success value that is exactly Boolean
        // true; a 200 whose body has "success": "true" as a string counts as a failure.
        if (response.statusCode() == 200 && parsed != null && Boolean.TRUE.equals(parsed.get("success"))) {
            // String.valueOf turns a missing token into the text "null" rather than a null
            // reference.
            String token = String.valueOf(parsed.get("token"));
            String firmenName = parsed.get("firmenName") != null ? String.valueOf(parsed.get("firmenName")) : null;
            String standort = parsed.get("standort") != null ? String.valueOf(parsed.get("standort")) : null;
            // Only an explicit JSON false turns the timesheet off; a missing key or a null value
            // keeps it on.
            boolean stundenzettelAktiviert = !Boolean.FALSE.equals(parsed.get("stundenzettelAktiviert"));
            LoginResult ok = new LoginResult(true, message, token, firmenName, standort, stundenzettelAktiviert);
            ok.kontaktEmail = parsed.get("kontaktEmail") != null ? String.valueOf(parsed.get("kontaktEmail")) : null;
            if (parsed.get("rolle") != null) ok.rolle = String.valueOf(parsed.get("rolle"));
            ok.benutzerName = parsed.get("benutzerName") != null ? String.valueOf(parsed.get("benutzerName")) : null;
            ok.systemModus = parsed.get("systemModus") != null ? String.valueOf(parsed.get("systemModus")) : null;
            return ok;
        }

        // The server's own message wins and the status text is only a fallback: for example a 401
        // with an empty body gives "E-Mail oder Passwort falsch", and a 500 gives "Login
        // fehlgeschlagen (Status 500)".
        if (message == null) {
            message = switch (response.statusCode()) {
                case 401 -> "E-Mail oder Passwort falsch";
                case 403 -> "Anmeldung derzeit nicht moeglich";
                default -> "Login fehlgeschlagen (Status " + response.statusCode() + ")";
            };
        }
        // A failed result has no token and keeps stundenzettelAktiviert true; when zweiFaktor
        // comes back true, a caller can ask for the code and repeat the login with the
        // three-argument overload.
        LoginResult fehl = new LoginResult(false, message, null, null, null, true);
        // Zwei-Faktor: Server meldet, dass ein Bestätigungs-Code nötig ist
        fehl.zweiFaktor = parsed != null && Boolean.TRUE.equals(parsed.get("zweiFaktor"));
        return fehl;
    }

    /** Stabile Geräte-Kennung, lokal gespeichert. */
    static synchronized String geraetId() {
        // Synchronized so that two threads cannot each create and write a different new ID; a
        // stored ID is reused only if its trimmed content has at least 32 characters, otherwise a
        // new one replaces it.
        try {
            Path p = Paths.get(System.getProperty("user.home"),
                    ".mitarbeiterverwaltung", "geraet.id");
            if (Files.isRegularFile(p)) {
                String id = Files.readString(p).trim();
                if (id.length() >= 32) return id;
            }
            // Two random UUIDs joined by a hyphen give a 73-character ID, well above the
            // 32-character reuse threshold.
            String neu = UUID.randomUUID() + "-" + UUID.randomUUID();
            Files.createDirectories(p.getParent());
            Files.writeString(p, neu);
            return neu;
        } catch (Exception e) {
            // If the file cannot be read or written, a fallback built from the OS user name is
            // returned and nothing is stored, so the same fallback comes back on every later call.
            return "unbekannt-" + System.getProperty("user.name");
        }
    }

    /**
     * Sends the five fields as given; unlike login, no device ID or version is included, and only
     * a transport failure throws.
     */
    public RegisterResult register(String firmenName, String kontaktEmail,
                                 String standort, String loginEmail, String passwort) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("firmenName", firmenName);
        body.put("kontaktEmail", kontaktEmail);
        body.put("standort", standort);
        body.put("loginEmail", loginEmail);
        body.put("passwort", passwort);
        String json = mapper.writeValueAsString(body);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/auth/register"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        Map<?, ?> parsed = parseBody(response.body());
        String message = (parsed != null && parsed.get("message") != null)
                ? String.valueOf(parsed.get("message")) : null;
        // Same success test as login; without a server message, 400 and 409 get their own texts
        // and any other status is reported with its number.
        boolean success = response.statusCode() == 200
                && parsed != null && Boolean.TRUE.equals(parsed.get("success"));

        if (message == null) {
            message = switch (response.statusCode()) {
                case 400 -> "Bitte alle Pflichtfelder ausfuellen";
                case 409 -> "Diese E-Mail ist bereits registriert";
                default -> "Registrierung fehlgeschlagen (Status " + response.statusCode() + ")";
            };
        }
        return new RegisterResult(success, message);
    }

    /**
     * Reads the body as an untyped map; null, blank or invalid JSON, or JSON that is not an
     * object, returns null instead of throwing.
     */
    private Map<?, ?> parseBody(String body) {
        try {
            if (body == null || body.isBlank()) return null;
            return mapper.readValue(body, Map.class);
        } catch (Exception e) {
            return null;
        }
    }
}
