/*
 * Client for the server's admin REST API: each public method builds a request to the configured
 * base URL plus an admin path and sends it synchronously through the shared HttpClient. Apart from
 * login, every call puts its adminToken argument in a Bearer header. Apart from login, every call
 * turns HTTP 401 into AuthExpiredException. JSON goes out and comes back through the shared
 * ObjectMapper and is read as plain Maps and Lists, then copied into the small result and data
 * classes. Most methods wrap connection failures in an Exception whose German message names the
 * base URL, and they report success only when the status is 200 and the body agrees.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdminService {
    /**
     * Every request URI is this value with a path starting with "/" appended, so a trailing slash
     * here would produce "//" in each URL.
     */
    private static final String BASE_URL = ServerKonfig.BASE_URL;

    private String apiBase() { return BASE_URL; }

    /**
     * One client per service instance, reused by all calls. The 5 second limit covers only
     * connection setup; no per-request timeout is set, so send waits for the response as long as
     * the server takes.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Shared by all methods, both to serialise request bodies and to read responses into untyped
     * Maps and Lists.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Immutable outcome of login. The token is null on failure; message can be null on success
     * when the server sent none.
     */
    public static class AdminLoginResult {
        public final boolean success;
        public final String message;
        public final String token;

        AdminLoginResult(boolean success, String message, String token) {
            this.success = success;
            this.message = message;
            this.token = token;
        }
    }

    /**
     * Filled field by field in listPendingRegistrations: id may be null, the other text fields are
     * at least "", and registriertAm is already formatted for display.
     */
    public static class PendingRegistration {
        public String id;
        public String firmenName;
        public String kontaktEmail;
        public String loginEmail;
        public String registriertAm;
    }

    /**
     * Filled by listAlleFirmen, where missing text fields become "" and both date fields pass
     * through formatDeutschesDatum.
     */
    public static class Firma {
        public String id;
        public String firmenName;
        public String kontaktEmail;
        public String loginEmail;
        public String firmenPin;
        public String dbName;
        public String status;
        public String registriertAm;
        public String freigegebenAm;
        /** false = deaktiviert; ohne Wert aktiv. */
        public boolean stundenzettelAktiviert;
        /** Systemmodus; ohne Wert aus stundenzettelAktiviert abgeleitet. */
        public String systemModus;
        /**
         * Defaults to 0 when the server omits the field.
         */
        public long autoAnzahl;
    }

    /**
     * firmenPin and dbName are copied from the response whenever present, even if success is
     * false.
     */
    public static class ApproveResult {
        public final boolean success;
        public final String message;
        public final String firmenPin;
        public final String dbName;

        ApproveResult(boolean success, String message, String firmenPin, String dbName) {
            this.success = success;
            this.message = message;
            this.firmenPin = firmenPin;
            this.dbName = dbName;
        }
    }

    /**
     * Keeps the raw HTTP status, so callers can tell apart failures that share the same fallback
     * message.
     */
    public static class SimpleResult {
        public final boolean success;
        public final String message;
        public final int statusCode;

        SimpleResult(boolean success, String message, int statusCode) {
            this.success = success;
            this.message = message;
            this.statusCode = statusCode;
        }
    }

    /**
     * Sends {"email":…,"passwort":…} without an Authorization header; a 401 here becomes a failed
     * result rather than AuthExpiredException.
     */
    public AdminLoginResult login(String email, String passwort) throws Exception {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("passwort", passwort);

        String json = mapper.writeValueAsString(body);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/login"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        // parseBody yields null for an empty body, invalid JSON or a JSON value that is not an
        // object, so every later read checks parsed for null.
        Map<?, ?> parsed = parseBody(response.body());

        // A message sent by the server always takes precedence over the status-based fallback
        // texts below.
        String message = parsed != null && parsed.get("message") != null ? String.valueOf(parsed.get("message")) : null;
        // All three conditions must hold; for example a 200 response with "success":"true" as a
        // string is treated as a failure, because only a JSON boolean true equals Boolean.TRUE.
        if (response.statusCode() == 200 && parsed != null && Boolean.TRUE.equals(parsed.get("success"))) {
            // String.valueOf turns a missing token into the text "null", not a null reference, so
            // {"success":true} alone yields token "null".
            String token = String.valueOf(parsed.get("token"));
            return new AdminLoginResult(true, message, token);
        }

        if (message == null) {
            // Used only when the server sent no message; for example a 500 with an empty body
            // gives "Anmeldung fehlgeschlagen (Status 500)".
            message = switch (response.statusCode()) {
                case 401 -> "E-Mail oder Passwort falsch";
                case 403 -> "Zugang verweigert";
                default -> "Anmeldung fehlgeschlagen (Status " + response.statusCode() + ")";
            };
        }
        return new AdminLoginResult(false, message, null);
    }

    public List<PendingRegistration> listPendingRegistrations(String adminToken) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/registrierungen"))
                .header("Authorization", "Bearer " + adminToken)
                .GET()
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        // 401 is tested before the generic non-200 check so that callers can catch
        // AuthExpiredException separately and ask for a new login.
        if (response.statusCode() == 401) {
            throw new AuthExpiredException();
        }
        if (response.statusCode() != 200) {
            throw new Exception("Laden der Registrierungen fehlgeschlagen (Status "
                    + response.statusCode() + ")");
        }

        List<PendingRegistration> result = new ArrayList<>();
        // Reading into Object accepts either a top-level array or an object holding a
        // "registrierungen" array; any other shape yields an empty list. Unlike parseBody, invalid
        // or empty JSON here propagates as an exception.
        Object parsed = mapper.readValue(response.body(), Object.class);
        List<?> list;
        if (parsed instanceof List<?> l) {
            list = l;
        } else if (parsed instanceof Map<?, ?> m && m.get("registrierungen") instanceof List<?> inner) {
            list = inner;
        } else {
            list = List.of();
        }
        for (Object o : list) {
            // Array elements that are not JSON objects are skipped without error.
            if (!(o instanceof Map<?, ?> m)) continue;
            PendingRegistration r = new PendingRegistration();
            // id stays null when absent, while the other text fields fall back to "".
            r.id = m.get("id") != null ? String.valueOf(m.get("id")) : null;
            r.firmenName = m.get("firmenName") != null ? String.valueOf(m.get("firmenName")) : "";
            r.kontaktEmail = m.get("kontaktEmail") != null ? String.valueOf(m.get("kontaktEmail")) : "";
            r.loginEmail = m.get("loginEmail") != null ? String.valueOf(m.get("loginEmail")) : "";
            r.registriertAm = formatDeutschesDatum(m.get("registriertAm"));
            result.add(r);
        }
        return result;
    }

    /**
     * Lädt die Geräteliste einer Firma vom Server (/admin/unternehmen/{id}/geraete).
     */
    public List<Map<String, Object>> ladeGeraete(String adminToken, String firmaId) throws Exception {
        // firmaId is concatenated into the path unencoded; characters not allowed in a URI, such
        // as a space, make URI.create throw IllegalArgumentException.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/unternehmen/" + firmaId + "/geraete"))
                .header("Authorization", "Bearer " + adminToken)
                .GET().build();
        // Unlike the other methods, connection errors are not wrapped here, so the client's own
        // IOException or InterruptedException reaches the caller.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) throw new AuthExpiredException();
        if (response.statusCode() != 200) {
            throw new Exception("Laden fehlgeschlagen (Status " + response.statusCode() + ")");
        }
        Object parsed = mapper.readValue(response.body(), Object.class);
        List<Map<String, Object>> result = new ArrayList<>();
        // Only a top-level array is accepted; an object body gives an empty list.
        if (parsed instanceof List<?> l) {
            // Each device map is handed out as Jackson built it, with values as nested Maps,
            // Lists, Numbers, Booleans or Strings.
            for (Object o : l) if (o instanceof Map<?, ?> m) result.add((Map<String, Object>) m);
        }
        return result;
    }

    public List<Firma> listAlleFirmen(String adminToken) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/unternehmen"))
                .header("Authorization", "Bearer " + adminToken)
                .GET()
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        if (response.statusCode() == 401) {
            throw new AuthExpiredException();
        }
        if (response.statusCode() != 200) {
            throw new Exception("Laden der Firmenliste fehlgeschlagen (Status "
                    + response.statusCode() + ")");
        }

        List<Firma> result = new ArrayList<>();
        Object parsed = mapper.readValue(response.body(), Object.class);
        // Only a top-level array is read here; unlike listPendingRegistrations, an object wrapper
        // gives an empty list.
        List<?> list = parsed instanceof List<?> l ? l : List.of();
        for (Object o : list) {
            if (!(o instanceof Map<?, ?> m)) continue;
            Firma f = new Firma();
            f.id = m.get("id") != null ? String.valueOf(m.get("id")) : null;
            f.firmenName = m.get("firmenName") != null ? String.valueOf(m.get("firmenName")) : "";
            f.kontaktEmail = m.get("kontaktEmail") != null ? String.valueOf(m.get("kontaktEmail")) : "";
            f.loginEmail = m.get("loginEmail") != null ? String.valueOf(m.get("loginEmail")) : "";
            f.firmenPin = m.get("firmenPin") != null ? String.valueOf(m.get("firmenPin")) : "";
            f.dbName = m.get("dbName") != null ? String.valueOf(m.get("dbName")) : "";
            f.status = m.get("status") != null ? String.valueOf(m.get("status")) : "";
            f.registriertAm = formatDeutschesDatum(m.get("registriertAm"));
            f.freigegebenAm = formatDeutschesDatum(m.get("freigegebenAm"));
            // Only an explicit JSON false disables the flag; a missing key, null or the string
            // "false" all give true.
            f.stundenzettelAktiviert = !Boolean.FALSE.equals(m.get("stundenzettelAktiviert"));
            // systemModus (mit Rückwärtskompatibilität zu stundenzettelAktiviert)
            f.systemModus = m.get("systemModus") != null ? String.valueOf(m.get("systemModus"))
                    : (f.stundenzettelAktiviert ? "KOMPLETT" : "OHNE_STUNDENZETTEL");
            // The value goes through its text form, so 5 works, but a non-integral number such as
            // 3.5 or a non-numeric string throws NumberFormatException and aborts the whole
            // listing.
            f.autoAnzahl = m.get("autoAnzahl") != null
                    ? Long.parseLong(String.valueOf(m.get("autoAnzahl")))
                    : 0;
            result.add(f);
        }
        return result;
    }

    /**
     * Approval is a POST without a body; the server's answer may carry the new company's PIN and
     * database name.
     */
    public ApproveResult approveRegistration(String adminToken, String id) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/registrierungen/" + id + "/genehmigen"))
                .header("Authorization", "Bearer " + adminToken)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        if (response.statusCode() == 401) {
            throw new AuthExpiredException();
        }
        Map<?, ?> parsed = parseBody(response.body());
        String message = parsed != null && parsed.get("message") != null ? String.valueOf(parsed.get("message")) : null;
        // Same rule as login: status 200, a JSON object body and a boolean true in "success".
        boolean success = response.statusCode() == 200 && parsed != null && Boolean.TRUE.equals(parsed.get("success"));
        // Read regardless of success, so a failed result may still carry values the server sent.
        String pin = parsed != null && parsed.get("firmenPin") != null ? String.valueOf(parsed.get("firmenPin")) : null;
        String dbName = parsed != null && parsed.get("dbName") != null ? String.valueOf(parsed.get("dbName")) : null;
        if (!success && message == null) {
            message = "Genehmigung fehlgeschlagen (Status " + response.statusCode() + ")";
        }
        return new ApproveResult(success, message, pin, dbName);
    }

    /**
     * Same request pattern as approveRegistration, with a more lenient success test below.
     */
    public SimpleResult rejectRegistration(String adminToken, String id) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/registrierungen/" + id + "/ablehnen"))
                .header("Authorization", "Bearer " + adminToken)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        if (response.statusCode() == 401) {
            throw new AuthExpiredException();
        }
        Map<?, ?> parsed = parseBody(response.body());
        String message = parsed != null && parsed.get("message") != null ? String.valueOf(parsed.get("message")) : null;
        // Success needs status 200 and no explicit "success":false; a 200 with an empty or
        // non-object body counts as success, while {"success":false} does not.
        boolean success = response.statusCode() == 200 && (parsed == null || !Boolean.FALSE.equals(parsed.get("success")));
        if (!success && message == null) {
            message = "Ablehnung fehlgeschlagen (Status " + response.statusCode() + ")";
        }
        return new SimpleResult(success, message, response.statusCode());
    }

    /**
     * Delegates to postSimple, which shares the 401 handling and success rule with
     * approveRegistration.
     */
    public SimpleResult deactivateFirma(String adminToken, String id) throws Exception {
        return postSimple(adminToken, "/admin/unternehmen/" + id + "/deaktivieren");
    }

    public SimpleResult reactivateFirma(String adminToken, String id) throws Exception {
        return postSimple(adminToken, "/admin/unternehmen/" + id + "/reaktivieren");
    }

    /** Setzt den Systemmodus einer Firma. */
    public SimpleResult setSystemModus(String adminToken, String id, String modus) throws Exception {
        // Map.of rejects a null modus with NullPointerException before any request is made.
        String json = mapper.writeValueAsString(Map.of("modus", modus));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/unternehmen/" + id + "/modus"))
                .header("Authorization", "Bearer " + adminToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        if (response.statusCode() == 401) throw new AuthExpiredException();
        Map<?, ?> parsed = parseBody(response.body());
        String message = parsed != null && parsed.get("message") != null ? String.valueOf(parsed.get("message")) : null;
        // Same success rule as postSimple, but no fallback message is set, so a failed result here
        // can carry a null message.
        boolean success = response.statusCode() == 200 && parsed != null && Boolean.TRUE.equals(parsed.get("success"));
        return new SimpleResult(success, message, response.statusCode());
    }

    public SimpleResult setStundenzettelAktiviert(String adminToken, String id, boolean aktiviert) throws Exception {
        // The boolean is serialised as JSON true or false under "aktiviert".
        String json = mapper.writeValueAsString(Map.of("aktiviert", aktiviert));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/unternehmen/" + id + "/stundenzettel"))
                .header("Authorization", "Bearer " + adminToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        if (response.statusCode() == 401) throw new AuthExpiredException();
        Map<?, ?> parsed = parseBody(response.body());
        String message = parsed != null && parsed.get("message") != null ? String.valueOf(parsed.get("message")) : null;
        boolean success = response.statusCode() == 200 && parsed != null && Boolean.TRUE.equals(parsed.get("success"));
        if (!success && message == null) {
            message = "Aktion fehlgeschlagen (Status " + response.statusCode() + ")";
        }
        return new SimpleResult(success, message, response.statusCode());
    }

    /**
     * A DELETE without a body; the success rule and fallback text follow the same pattern as
     * postSimple.
     */
    public SimpleResult deleteFirma(String adminToken, String id) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + "/admin/unternehmen/" + id))
                .header("Authorization", "Bearer " + adminToken)
                .DELETE()
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        if (response.statusCode() == 401) {
            throw new AuthExpiredException();
        }
        Map<?, ?> parsed = parseBody(response.body());
        String message = parsed != null && parsed.get("message") != null ? String.valueOf(parsed.get("message")) : null;
        boolean success = response.statusCode() == 200 && parsed != null && Boolean.TRUE.equals(parsed.get("success"));
        if (!success && message == null) {
            message = "Löschen fehlgeschlagen (Status " + response.statusCode() + ")";
        }
        return new SimpleResult(success, message, response.statusCode());
    }

    /**
     * Shared by deactivateFirma and reactivateFirma: a bodiless POST to the given path with the
     * standard 401, success and fallback-message handling.
     */
    private SimpleResult postSimple(String adminToken, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + path))
                .header("Authorization", "Bearer " + adminToken)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + apiBase() + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        if (response.statusCode() == 401) {
            throw new AuthExpiredException();
        }
        Map<?, ?> parsed = parseBody(response.body());
        String message = parsed != null && parsed.get("message") != null ? String.valueOf(parsed.get("message")) : null;
        boolean success = response.statusCode() == 200 && parsed != null && Boolean.TRUE.equals(parsed.get("success"));
        if (!success && message == null) {
            message = "Aktion fehlgeschlagen (Status " + response.statusCode() + ")";
        }
        return new SimpleResult(success, message, response.statusCode());
    }

    /**
     * Turns a server timestamp into the display form "dd.MM.yyyy, HH:mm", dropping seconds; null
     * or blank input gives "".
     */
    private String formatDeutschesDatum(Object raw) {
        if (raw == null) return "";
        String s = String.valueOf(raw);
        if (s.isBlank()) return "";
        try {
            // LocalDateTime.parse expects ISO local date-time text; a value with a zone offset or
            // "Z", a date without time, or a numeric timestamp fails to parse and is returned
            // unchanged by the catch below.
            LocalDateTime dt = LocalDateTime.parse(s);
            return dt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"));
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Null is the single signal for "no usable object": blank input, invalid JSON and JSON arrays
     * or scalars all end here as null, which most callers treat as failure without a server
     * message.
     */
    private Map<?, ?> parseBody(String body) {
        try {
            if (body == null || body.isBlank()) return null;
            return mapper.readValue(body, Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Thrown on HTTP 401 by every request method except login. As a checked subclass of Exception,
     * a caller's catch for Exception also catches it unless a more specific catch comes first.
     */
    public static class AuthExpiredException extends Exception {
        public AuthExpiredException() {
            super("Sitzung abgelaufen, bitte erneut anmelden.");
        }
    }
}
