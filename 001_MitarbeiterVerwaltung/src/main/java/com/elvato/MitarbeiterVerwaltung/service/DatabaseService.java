/*
 * Acts as the HTTP client for the central server's REST API, where each public method maps to one
 * endpoint. Every call goes through lese (GET plus JSON decoding), sende (JSON body, returns the
 * response text), hochladen (PDF upload) or herunterladen (file download). Each of these builds
 * its request with anfrage, which adds the bearer token from SessionManager at call time.
 * ausfuehren then sends the request synchronously and turns network errors, 401 and other non-2xx
 * statuses into exceptions. Query values are encoded by q, and optional filters by query.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokument;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokumentStatus;
import com.elvato.MitarbeiterVerwaltung.model.DashboardStats;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Zugriff auf die Firmendaten des zentralen Servers (/api, Firmen-Token aus dem SessionManager).
 * Jeder Fehler wird geworfen: 401 als UnauthorizedException, sonst eine Exception mit der
 * Meldung des Servers oder einem kurzen deutschen Text.
 */
public class DatabaseService {

    /**
     * Paths are appended directly to this base, so each one starts with "/".
     */
    private static final String BASE_URL = ServerKonfig.BASE_URL;

    /**
     * Generic shapes for endpoints whose answers are decoded without model classes.
     */
    private static final TypeReference<List<Map<String, Object>>> LISTE = new TypeReference<>() {};
    private static final TypeReference<Map<String, Object>> OBJEKT = new TypeReference<>() {};

    /**
     * Only the connection has a timeout; anfrage sets no per-request timeout.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Unknown JSON fields are ignored, so extra server fields don't break decoding into the model
     * classes.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public DatabaseService() {
    }

    // ===================== Mitarbeiter =====================

    public ArrayList<Mitarbeiter> ladeAlleMitarbeiter() throws Exception {
        return lese("/mitarbeiter", new TypeReference<ArrayList<Mitarbeiter>>() {}, "Laden der Mitarbeiter");
    }

    public ArrayList<Mitarbeiter> ladeOnlineMitarbeiter() throws Exception {
        return lese("/mitarbeiter/online", new TypeReference<ArrayList<Mitarbeiter>>() {}, "Laden der Online-Fahrer");
    }

    public void speichereMitarbeiter(Mitarbeiter m) throws Exception {
        sende("POST", "/mitarbeiter", m, "Speichern des Mitarbeiters");
    }

    public void updateMitarbeiter(Mitarbeiter m) throws Exception {
        // The number in the path identifies the record; the full object is sent as the body.
        sende("PUT", "/mitarbeiter/" + m.getMitarbeiterNummer(), m, "Speichern des Mitarbeiters");
    }

    public void loescheMitarbeiter(int nr) throws Exception {
        sende("DELETE", "/mitarbeiter/" + nr, null, "Löschen des Mitarbeiters");
    }

    public void setMitarbeiterGekuendigt(int nr, String notiz, String kuendigungAm, String letzterTag) throws Exception {
        // Dates are passed through as the caller's strings; LinkedHashMap keeps the JSON keys in
        // insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("notiz", notiz);
        body.put("kuendigungDatum", kuendigungAm);
        body.put("letzterArbeitstag", letzterTag);
        sende("POST", "/mitarbeiter/" + nr + "/kuendigung", body, "Kündigung");
    }

    public void geraetSperren(int nr) throws Exception {
        sende("POST", "/mitarbeiter/" + nr + "/abmelden", null, "Abmelden");
    }

    public List<Map<String, Object>> ladeMitarbeiterUnterlagenStatus(List<Integer> nummern) throws Exception {
        // A POST is used for this read so the list of numbers travels in the body; the answer is
        // decoded as a list of objects.
        String antwort = sende("POST", "/mitarbeiter/unterlagen-status", Map.of("nummern", nummern),
                "Laden der Unterlagen");
        return mapper.readValue(antwort, LISTE);
    }

    public Map<String, Object> ladeMitarbeiterUnterlagen(int nr) throws Exception {
        return lese("/mitarbeiter/" + nr + "/unterlagen", OBJEKT, "Laden der Unterlagen");
    }

    public void ladeMitarbeiterUnterlageHoch(int nr, String typ, File pdf) throws Exception {
        // typ is URL-encoded by q, so spaces and umlauts survive in the query.
        hochladen("/mitarbeiter/" + nr + "/unterlagen/typ?typ=" + q(typ), pdf);
    }

    public void ladeMitarbeiterUnterlageHerunter(int nr, String dateiname, File ziel) throws Exception {
        herunterladen("/mitarbeiter/" + nr + "/unterlagen/datei?name=" + q(dateiname), ziel);
    }

    public void loescheMitarbeiterUnterlage(int nr, String dateiname) throws Exception {
        sende("DELETE", "/mitarbeiter/" + nr + "/unterlagen/datei?name=" + q(dateiname), null, "Löschen");
    }

    public void setzeMitarbeiterUnterlageFrist(int nr, String typ, String frist) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("typ", typ);
        body.put("frist", frist);
        sende("PUT", "/mitarbeiter/" + nr + "/fristen", body, "Speichern der Frist");
    }

    public void legeErstelltesDokumentAb(int nr, String art, File pdf) throws Exception {
        hochladen("/mitarbeiter/" + nr + "/unterlagen/erstellt?art=" + q(art), pdf);
    }

    public List<Map<String, Object>> ladeAbwesenheitenVon(int nr) throws Exception {
        return lese("/mitarbeiter/" + nr + "/abwesenheiten", LISTE, "Laden der Abwesenheiten");
    }

    // ===================== Dashboard, Schichten =====================

    public DashboardStats getDashboardStats() throws Exception {
        return lese("/dashboard/stats", new TypeReference<DashboardStats>() {}, "Laden der Kennzahlen");
    }

    public List<Map<String, Object>> ladeRecentSchichten() throws Exception {
        return lese("/schichten/letzte-24h", LISTE, "Laden der Schichten");
    }

    public List<Map<String, Object>> ladeSchichtArchiv(String kennzeichenFilter, String datumFilter) throws Exception {
        // Empty or null filters are dropped: ("AB 12", null) gives "?kennzeichen=AB%2012", and two
        // empty filters give no query at all.
        return lese("/schichten/archiv" + query("kennzeichen", kennzeichenFilter, "datum", datumFilter),
                LISTE, "Laden des Schicht-Archivs");
    }

    // ===================== Autos =====================

    public ArrayList<Auto> ladeAlleAutos() throws Exception {
        return lese("/autos", new TypeReference<ArrayList<Auto>>() {}, "Laden der Autos");
    }

    public void speichereAuto(Auto a) throws Exception {
        sende("POST", "/autos", a, "Speichern des Autos");
    }

    public void updateAuto(Auto a) throws Exception {
        sende("PUT", "/autos/" + a.getId(), a, "Speichern des Autos");
    }

    public void loescheAuto(int id) throws Exception {
        sende("DELETE", "/autos/" + id, null, "Löschen des Autos");
    }

    public List<AutoDokumentStatus> ladeAutoDokumentStatus(List<String> kennzeichen) throws Exception {
        // This read is also a POST, to send the list of plates in the body.
        String antwort = sende("POST", "/autos/dokument-status", Map.of("kennzeichen", kennzeichen),
                "Laden des Unterlagen-Status");
        return mapper.readValue(antwort, new TypeReference<List<AutoDokumentStatus>>() {});
    }

    public List<AutoDokument> ladeAutoDokumente(String kennzeichen) throws Exception {
        return lese("/autos/dokumente?ordner=" + q(kennzeichen), new TypeReference<List<AutoDokument>>() {},
                "Laden der Unterlagen");
    }

    public void ladeAutoDokumentHoch(String kennzeichen, File datei) throws Exception {
        // The stored name is the local file's name.
        hochladen("/autos/dokumente?ordner=" + q(kennzeichen) + "&name=" + q(datei.getName()), datei);
    }

    public void ladeAutoDokumentTypHoch(String kennzeichen, String typ, File datei) throws Exception {
        hochladen("/autos/dokumente/typ?ordner=" + q(kennzeichen) + "&typ=" + q(typ), datei);
    }

    /** kennzeichenOderOrdner: das Kennzeichen oder der daraus gebildete Ordnername. */
    public void ladeAutoDokumentHerunter(String kennzeichenOderOrdner, String dateiname, File ziel) throws Exception {
        herunterladen("/autos/dokumente/datei?ordner=" + q(kennzeichenOderOrdner) + "&name=" + q(dateiname), ziel);
    }

    public void loescheAutoDokument(String kennzeichen, String dateiname) throws Exception {
        sende("DELETE", "/autos/dokumente/datei?ordner=" + q(kennzeichen) + "&name=" + q(dateiname), null, "Löschen");
    }

    public Map<String, Integer> ladeKmStaende() throws Exception {
        return lese("/autos/km-staende", new TypeReference<Map<String, Integer>>() {}, "Laden der Kilometerstände");
    }

    public List<Map<String, Object>> ladeTankenFuerAuto(String kennzeichen) throws Exception {
        return lese("/autos/tankungen?kennzeichen=" + q(kennzeichen), LISTE, "Laden der Tankungen");
    }

    public List<Map<String, Object>> ladeSchadensmeldungen(int tage) throws Exception {
        // tage goes unencoded into the URL as a number.
        return lese("/autos/schadensmeldungen?tage=" + tage, LISTE, "Laden der Schadensmeldungen");
    }

    // ===================== Meldungen, Abwesenheiten =====================

    public List<Map<String, Object>> ladeMeldungen(int tage) throws Exception {
        return lese("/meldungen?tage=" + tage, LISTE, "Laden der Meldungen");
    }

    public List<Map<String, Object>> ladeMeldungenFuerAuto(String kennzeichen) throws Exception {
        return lese("/meldungen/auto?kennzeichen=" + q(kennzeichen), LISTE, "Laden der Meldungen");
    }

    public void aendereMeldung(long id, Map<String, Object> aenderung) throws Exception {
        sende("PUT", "/meldungen/" + id, aenderung, "Speichern der Meldung");
    }

    public List<Map<String, Object>> ladeAbwesenheiten() throws Exception {
        return lese("/abwesenheiten", LISTE, "Laden der Abwesenheiten");
    }

    public void aendereAbwesenheit(long id, String status, String an) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("an", an);
        sende("PUT", "/abwesenheiten/" + id, body, "Speichern der Abwesenheit");
    }

    // ===================== Tank, Abrechnung, Verdienste =====================

    public List<Map<String, Object>> ladeTankausgabenProMonat() throws Exception {
        return lese("/tankausgaben/monate", LISTE, "Laden der Tankausgaben");
    }

    public void ladeTankquittungenPdf(String fahrer, String monat, File ziel) throws Exception {
        herunterladen("/tankausgaben/quittungen?fahrer=" + q(fahrer) + "&monat=" + q(monat), ziel);
    }

    public void blendeTankausgabenAus(String fahrer, String monat) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fahrer", fahrer);
        body.put("monat", monat);
        sende("POST", "/tankausgaben/ausblenden", body, "Ausblenden");
    }

    public List<Map<String, Object>> ladeAbrechnung() throws Exception {
        return lese("/abrechnung", LISTE, "Laden der Abrechnung");
    }

    public void speichereAbrechnungZeile(String fahrerName, List<Object> werte, String ergebnis, String status) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fahrerName", fahrerName);
        body.put("daten", werte);
        body.put("ergebnis", ergebnis);
        body.put("status", status);
        sende("PUT", "/abrechnung/zeile", body, "Speichern der Abrechnung");
    }

    /** fahrerName null: alle Zeilen. */
    public void loescheAbrechnung(String fahrerName) throws Exception {
        // With a null or blank name, query returns "", so the request goes to "/abrechnung"
        // without a filter.
        sende("DELETE", "/abrechnung" + query("fahrer", fahrerName), null, "Zurücksetzen der Abrechnung");
    }

    public void archiviereAbrechnung(Map<String, Object> zeile) throws Exception {
        sende("POST", "/abrechnung/archiv", zeile, "Speichern im Verlauf");
    }

    public List<Map<String, Object>> ladeAbrechnungArchiv() throws Exception {
        return lese("/abrechnung/archiv", LISTE, "Laden des Verlaufs");
    }

    public void aendereArchivStatus(long id, String status) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        sende("PUT", "/abrechnung/archiv/" + id + "/status", body, "Speichern des Status");
    }

    public void loescheArchiv(long id) throws Exception {
        sende("DELETE", "/abrechnung/archiv/" + id, null, "Löschen");
    }

    public List<Map<String, Object>> ladeVerdienste() throws Exception {
        return lese("/verdienste", LISTE, "Laden der gemeldeten Verdienste");
    }

    public void verdiensteErledigt(Integer fahrerId) throws Exception {
        sende("POST", "/verdienste/" + fahrerId + "/erledigt", null, "Abschließen der Meldung");
    }

    // ===================== Nachrichten, Benutzer, Protokoll =====================

    public List<Map<String, Object>> ladeNachrichten() throws Exception {
        return lese("/nachrichten", LISTE, "Laden der Nachrichten");
    }

    /** Ohne Fahrer und ohne Kennzeichen (null oder leer) geht die Nachricht an alle aktiven Fahrer. */
    public Map<String, Object> sendeNachricht(String text, List<Integer> fahrerNummern, List<String> kennzeichen) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("text", text);
        body.put("fahrerNummern", fahrerNummern);
        body.put("kennzeichen", kennzeichen);
        // Returns the server's JSON object; null lists are sent as JSON null.
        return mapper.readValue(sende("POST", "/nachrichten", body, "Senden der Nachricht"), OBJEKT);
    }

    public void loescheNachricht(long id) throws Exception {
        sende("DELETE", "/nachrichten/" + id, null, "Zurückziehen der Nachricht");
    }

    public List<Map<String, Object>> ladeBenutzer() throws Exception {
        return lese("/benutzer", LISTE, "Laden der Benutzer");
    }

    public void legeBenutzerAn(String email, String name, String passwort, String rolle) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        body.put("name", name);
        body.put("passwort", passwort);
        body.put("rolle", rolle);
        sende("POST", "/benutzer", body, "Anlegen des Benutzers");
    }

    public void aendereBenutzer(Long id, Map<String, Object> aenderung) throws Exception {
        // method() is used because the builder has no PATCH shortcut.
        sende("PATCH", "/benutzer/" + id, aenderung, "Ändern des Benutzers");
    }

    public void loescheBenutzer(Long id) throws Exception {
        sende("DELETE", "/benutzer/" + id, null, "Löschen des Benutzers");
    }

    public List<Map<String, Object>> ladeProtokoll() throws Exception {
        return lese("/protokoll", LISTE, "Laden des Protokolls");
    }

    // ===================== HTTP =====================

    private <T> T lese(String pfad, TypeReference<T> typ, String aktion) throws Exception {
        // Sends a GET without a body; a response that doesn't fit typ throws from Jackson after
        // the request succeeded.
        return mapper.readValue(sende("GET", pfad, null, aktion), typ);
    }

    /** JSON-Anfrage; liefert den Antworttext. */
    private String sende(String methode, String pfad, Object body, String aktion) throws Exception {
        // With no body, there is no Content-Type header either.
        HttpRequest.BodyPublisher inhalt = body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body), StandardCharsets.UTF_8);
        HttpRequest.Builder b = anfrage(pfad).method(methode, inhalt);
        if (body != null) b.header("Content-Type", "application/json");
        // The response bytes are decoded as UTF-8.
        return new String(ausfuehren(b.build(), aktion), StandardCharsets.UTF_8);
    }

    private void hochladen(String pfad, File datei) throws Exception {
        // Always declared as application/pdf, including the generic car-document upload. ofFile
        // throws before anything is sent if the file can't be read.
        HttpRequest r = anfrage(pfad)
                .header("Content-Type", "application/pdf")
                .POST(HttpRequest.BodyPublishers.ofFile(datei.toPath()))
                .build();
        ausfuehren(r, "Hochladen");
    }

    /** Schreibt die Datei nur, wenn der Server sie liefert. */
    private void herunterladen(String pfad, File ziel) throws Exception {
        // ausfuehren throws on any error status before Files.write runs, so the target is only
        // written after success; an existing file is overwritten.
        byte[] daten = ausfuehren(anfrage(pfad).GET().build(), "Herunterladen");
        Files.write(ziel.toPath(), daten);
    }

    private HttpRequest.Builder anfrage(String pfad) {
        // The token is read for every request, so a new login takes effect without a new service
        // instance.
        return HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL + pfad))
                .header("Authorization", "Bearer " + SessionManager.getToken());
    }

    private byte[] ausfuehren(HttpRequest request, String aktion) throws Exception {
        HttpResponse<byte[]> response;
        try {
            // client.send blocks; any failure to get a response, including an interrupt, is
            // rethrown as "Server nicht erreichbar" with the cause attached.
            response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            throw new Exception("Server nicht erreichbar (" + BASE_URL + "). Bitte Internetverbindung/Server prüfen.", e);
        }
        int status = response.statusCode();
        // 401 is checked before the general range so callers can catch UnauthorizedException and
        // ask for a new login.
        if (status == 401) {
            throw new UnauthorizedException("Sitzung abgelaufen, bitte erneut anmelden.");
        }
        if (status < 200 || status >= 300) {
            String message = null;
            try {
                // Uses the server's "message" field when the error body is a JSON object;
                // otherwise the text is, e.g., "Laden der Autos fehlgeschlagen (Status 500)".
                Object m = mapper.readValue(response.body(), OBJEKT).get("message");
                if (m != null) message = String.valueOf(m);
            } catch (Exception ignored) {
                // kein JSON: Standardtext unten
            }
            throw new Exception(message != null ? message : aktion + " fehlgeschlagen (Status " + status + ")");
        }
        return response.body();
    }

    /** Wert für den Query-String. */
    private static String q(String s) {
        // URLEncoder turns spaces into "+"; these become "%20", while a real plus sign is already
        // "%2B" and stays unchanged. null is encoded as "".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Query-String aus Name/Wert-Paaren; leere Werte fallen weg. */
    private static String query(String... paare) {
        StringBuilder sb = new StringBuilder();
        // Takes name/value pairs; a trailing name without a value is ignored. Values are trimmed,
        // and the first kept pair gets '?', the rest '&', e.g. ("fahrer", " Max ") gives
        // "?fahrer=Max".
        for (int i = 0; i + 1 < paare.length; i += 2) {
            if (paare[i + 1] == null || paare[i + 1].isBlank()) continue;
            sb.append(sb.length() == 0 ? '?' : '&').append(paare[i]).append('=').append(q(paare[i + 1].trim()));
        }
        return sb.toString();
    }
}
