/*
 * Serves a JSON API under /api as a com.sun.net.httpserver handler, keeping companies, their users
 * and their records as nested maps and lists inside the shared StandIn object. handle strips the
 * /api prefix, and bearbeiten walks the routes in registration order. The first route whose regex
 * matches the whole path and whose method matches then runs while holding the lock on that StandIn
 * object. Before that, an 'A' route needs a bearer token with admin true, and a 'C' route needs a
 * token naming an AKTIV company and an active user, which firmaPruefen stores in the Ctx. A Fehler
 * becomes its status and message, any other exception becomes a 500, a Roh answer goes out as raw
 * bytes, and anything else is sent as JSON. Company routes for employees, cars, users and similar
 * records call aenderung after a change; it appends an entry to the company's protokoll list and
 * sends the event name over Stomp under the company's dbName.
 */
package elvato.stub;

/*
 * Stand-in for the central server: the HTTP/JSON API under /api. Every answer is computed from
 * the data held in memory; every change of a company goes into its change log and out over STOMP.
 */

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter DE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final Pattern SCHADEN = Pattern.compile("^Schaden_(\\d{4}-\\d{2}-\\d{2})_.*");
    private static final String[] FRIST_TYPEN = {"fuehrerschein", "pschein", "arbeitsvertrag", "ausweis"};

    /** A failed request: status and German message for the user. */
    static class Fehler extends RuntimeException {
        final int status;
        Fehler(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request. */
    final class Ctx {
        final HttpExchange ex;
        final Matcher pfad;
        final Map<String, String> query;
        final byte[] body;
        StandIn.Mandant m;
        Map<String, Object> benutzer;

        Ctx(HttpExchange ex, Matcher pfad, Map<String, String> query, byte[] body) {
            this.ex = ex;
            this.pfad = pfad;
            this.query = query;
            this.body = body;
        }

        int nr(int gruppe) { return Integer.parseInt(pfad.group(gruppe)); }
        String q(String name) { return query.get(name); }
        Map<String, Object> json() {
            try {
                return body.length == 0 ? new LinkedHashMap<>() : MAPPER.readValue(body, new TypeReference<LinkedHashMap<String, Object>>() {});
            } catch (Exception e) {
                throw new Fehler(400, "Ungültige Anfrage.");
            }
        }
        List<Map<String, Object>> liste(String name) { return Api.liste(m.firma, name); }
    }

    interface Aktion { Object ausfuehren(Ctx c) throws Exception; }

    private record Route(String methode, Pattern pfad, char zugang, Aktion aktion) {}

    private final StandIn s;
    private final Stomp stomp;
    private final List<Route> routen = new ArrayList<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom zufall = new SecureRandom();

    Api(StandIn s, Stomp stomp) {
        this.s = s;
        this.stomp = stomp;
        // ---- Anmeldung, Registrierung, Admin ----
        route("POST", "/auth/login", '-', this::login);
        route("POST", "/auth/register", '-', this::registrieren);
        route("POST", "/admin/login", '-', this::adminLogin);
        route("GET", "/admin/registrierungen", 'A', c -> firmen().stream()
                .filter(f -> "WARTET".equals(f.get("status"))).map(this::firmaKurz).toList());
        route("POST", "/admin/registrierungen/(\\d+)/genehmigen", 'A', this::genehmigen);
        route("POST", "/admin/registrierungen/(\\d+)/ablehnen", 'A', c -> setze(firma(c.nr(1)), "status", "ABGELEHNT"));
        route("GET", "/admin/unternehmen", 'A', c -> firmen().stream().map(this::firmaLang).toList());
        route("GET", "/admin/unternehmen/(\\d+)/geraete", 'A', c -> liste(firma(c.nr(1)), "geraete").stream()
                .map(g -> teil(g, "art", "kennung", "version", "zuletzt")).toList());
        route("POST", "/admin/unternehmen/(\\d+)/modus", 'A', c -> setze(firma(c.nr(1)), "systemModus", pflicht(c.json(), "modus")));
        route("POST", "/admin/unternehmen/(\\d+)/stundenzettel", 'A', c -> setze(firma(c.nr(1)), "systemModus",
                Boolean.TRUE.equals(c.json().get("aktiviert")) ? "KOMPLETT" : "OHNE_STUNDENZETTEL"));
        route("POST", "/admin/unternehmen/(\\d+)/deaktivieren", 'A', c -> setze(firma(c.nr(1)), "status", "DEAKTIVIERT"));
        route("POST", "/admin/unternehmen/(\\d+)/reaktivieren", 'A', c -> setze(firma(c.nr(1)), "status", "AKTIV"));
        route("DELETE", "/admin/unternehmen/(\\d+)", 'A', c -> {
            Map<String, Object> f = firma(c.nr(1));
            synchronized (s) { s.mandanten.removeIf(m -> m.firma == f); }
            return ok();
        });
        route("GET", "/app/version", 'C', c -> s.updateJar == null ? Map.of("verfuegbar", false)
                : Map.of("verfuegbar", true, "sha256", HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(s.updateJar)))));
        route("GET", "/app/download", 'C', c -> {
            if (s.updateJar == null) throw new Fehler(404, "Kein Update vorhanden.");
            return new Roh(Files.readAllBytes(s.updateJar), "application/octet-stream");
        });
        // ---- Mitarbeiter ----
        route("GET", "/mitarbeiter", 'C', c -> c.liste("mitarbeiter").stream().map(ma -> live(c, ma)).toList());
        route("GET", "/mitarbeiter/online", 'C', c -> c.liste("mitarbeiter").stream().map(ma -> live(c, ma))
                .filter(ma -> laufend(c, nummer(ma)) != null).toList());
        route("POST", "/mitarbeiter", 'C', this::mitarbeiterAnlegen);
        route("PUT", "/mitarbeiter/(\\d+)", 'C', c -> {
            Map<String, Object> alt = mitarbeiter(c, c.nr(1));
            Map<String, Object> neu = c.json();
            neu.remove("aktuellesFahrzeug");
            neu.remove("arbeitsbeginn");
            neu.put("mitarbeiterNummer", c.nr(1));
            alt.clear();
            alt.putAll(neu);
            return aenderung(c, "Mitarbeiter geändert", (String) neu.get("name"), "MITARBEITER_UPDATED");
        });
        route("DELETE", "/mitarbeiter/(\\d+)", 'C', c -> {
            Map<String, Object> ma = mitarbeiter(c, c.nr(1));
            c.liste("mitarbeiter").remove(ma);
            return aenderung(c, "Mitarbeiter gelöscht", (String) ma.get("name"), "MITARBEITER_DELETED");
        });
        route("POST", "/mitarbeiter/(\\d+)/kuendigung", 'C', c -> {
            Map<String, Object> ma = mitarbeiter(c, c.nr(1));
            Map<String, Object> b = c.json();
            ma.put("aktiv", false);
            ma.put("onlineApp", false);
            ma.put("kuendigungDatum", b.get("kuendigungDatum"));
            ma.put("letzterArbeitstag", b.get("letzterArbeitstag"));
            String alt = (String) ma.get("notizen");
            String notiz = String.valueOf(b.getOrDefault("notiz", ""));
            ma.put("notizen", alt == null || alt.isBlank() ? notiz : alt + "\n" + notiz);
            return aenderung(c, "Kündigung", (String) ma.get("name"), "MITARBEITER_UPDATED");
        });
        route("POST", "/mitarbeiter/(\\d+)/abmelden", 'C', c -> {
            Map<String, Object> ma = mitarbeiter(c, c.nr(1));
            Map<String, Object> schicht = laufend(c, c.nr(1));
            if (schicht != null) {
                LocalDateTime ende = LocalDateTime.now();
                schicht.put("endTime", ende.format(ISO));
                LocalDateTime start = zeit(schicht.get("startTime"));
                schicht.put("durationMinutes", start == null ? 0 : Duration.between(start, ende).toMinutes());
            }
            ma.put("onlineApp", false);
            return aenderung(c, "Vom Handy abgemeldet", (String) ma.get("name"), "MITARBEITER_UPDATED");
        });
        route("POST", "/mitarbeiter/unterlagen-status", 'C', c -> {
            List<Map<String, Object>> antwort = new ArrayList<>();
            for (Object n : (List<?>) c.json().getOrDefault("nummern", List.of())) {
                Map<String, Object> st = new LinkedHashMap<>();
                st.put("nr", n);
                Map<String, Object> fristen = fristen(c, ((Number) n).intValue());
                for (String typ : FRIST_TYPEN) st.put(typ + "Ablauf", fristen.get(typ));
                antwort.add(st);
            }
            return antwort;
        });
        route("GET", "/mitarbeiter/(\\d+)/unterlagen", 'C', c -> {
            Map<String, Object> antwort = new LinkedHashMap<>();
            antwort.put("dateien", dateiListe(c.m.maOrdner.get(c.nr(1))));
            antwort.put("fristen", fristen(c, c.nr(1)));
            return antwort;
        });
        route("POST", "/mitarbeiter/(\\d+)/unterlagen/typ", 'C', c -> {
            mitarbeiter(c, c.nr(1));
            ablegenTyp(c.m.maOrdner.computeIfAbsent(c.nr(1), k -> new TreeMap<>()), pflicht(c.query, "typ"), c.body);
            return aenderung(c, "Dokument hochgeladen", name(c, c.nr(1)) + ": " + c.q("typ"), "MITARBEITER_UPDATED");
        });
        route("GET", "/mitarbeiter/(\\d+)/unterlagen/datei", 'C', c ->
                pdf(datei(c.m.maOrdner.get(c.nr(1)), c.q("name")).daten()));
        route("DELETE", "/mitarbeiter/(\\d+)/unterlagen/datei", 'C', c -> {
            datei(c.m.maOrdner.get(c.nr(1)), c.q("name"));
            c.m.maOrdner.get(c.nr(1)).remove(c.q("name"));
            return aenderung(c, "Dokument gelöscht", name(c, c.nr(1)) + ": " + c.q("name"), "MITARBEITER_UPDATED");
        });
        route("PUT", "/mitarbeiter/(\\d+)/fristen", 'C', c -> {
            Map<String, Object> b = c.json();
            String typ = pflicht(b, "typ"), frist = String.valueOf(b.getOrDefault("frist", "")).trim();
            Map<String, Object> fristen = fristen(c, c.nr(1));
            if (frist.isEmpty()) fristen.remove(typ); else fristen.put(typ, frist);
            return aenderung(c, "Frist geändert", name(c, c.nr(1)) + ": " + typ + " " + frist, "MITARBEITER_UPDATED");
        });
        route("POST", "/mitarbeiter/(\\d+)/unterlagen/erstellt", 'C', c -> {
            mitarbeiter(c, c.nr(1));
            String praefix = switch (String.valueOf(c.q("art"))) {
                case "stammdatenblatt" -> "Stammdatenblatt_";
                case "kuendigung" -> "Kuendigung_";
                default -> throw new Fehler(400, "Unbekannte Dokumentart.");
            };
            Map<String, StandIn.Datei> ordner = c.m.maOrdner.computeIfAbsent(c.nr(1), k -> new TreeMap<>());
            String basis = praefix + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            String name = basis + ".pdf";
            for (int i = 2; ordner.containsKey(name); i++) name = basis + "_" + i + ".pdf";
            ordner.put(name, new StandIn.Datei(c.body, jetztZ()));
            return aenderung(c, "Dokument erstellt", name(c, c.nr(1)) + ": " + name, "MITARBEITER_UPDATED");
        });
        route("GET", "/mitarbeiter/(\\d+)/abwesenheiten", 'C', c -> c.liste("abwesenheiten").stream()
                .filter(a -> nummer(a, "fahrerId") == c.nr(1)).toList());
        // ---- Dashboard, Schichten ----
        route("GET", "/dashboard/stats", 'C', c -> Map.of(
                "activeMitarbeiter", c.liste("mitarbeiter").stream().filter(ma -> !Boolean.FALSE.equals(ma.get("aktiv"))).count(),
                "onlineDrivers", c.liste("schichten").stream().filter(sch -> sch.get("endTime") == null).count(),
                "totalAutos", c.liste("autos").size()));
        route("GET", "/schichten/letzte-24h", 'C', c -> {
            LocalDateTime grenze = LocalDateTime.now().minusHours(24);
            return neuesteZuerst(c.liste("schichten").stream().filter(sch -> {
                LocalDateTime ende = zeit(sch.get("endTime"));
                return ende != null && ende.isAfter(grenze);
            }).toList(), "endTime");
        });
        route("GET", "/schichten/archiv", 'C', c -> {
            String kz = c.q("kennzeichen"), datum = c.q("datum");
            return neuesteZuerst(c.liste("schichten").stream().filter(sch -> sch.get("endTime") != null)
                    .filter(sch -> leer(kz) || String.valueOf(sch.get("licensePlate")).toLowerCase().contains(kz.trim().toLowerCase()))
                    .filter(sch -> leer(datum) || (zeit(sch.get("startTime")) != null
                            && zeit(sch.get("startTime")).toLocalDate().format(DE).equals(datum.trim())))
                    .toList(), "startTime");
        });
        // ---- Autos ----
        route("GET", "/autos", 'C', c -> c.liste("autos"));
        route("POST", "/autos", 'C', c -> {
            Map<String, Object> a = autoDaten(c.json());
            int id = naechsteId(c.liste("autos"), "id");
            a.put("id", id);
            c.liste("autos").add(a);
            aenderung(c, "Auto angelegt", (String) a.get("kennzeichen"), "AUTO_UPDATED");
            return Map.of("success", true, "id", id);
        });
        route("PUT", "/autos/(\\d+)", 'C', c -> {
            Map<String, Object> alt = finde(c.liste("autos"), "id", c.nr(1), "Auto");
            Map<String, Object> neu = autoDaten(c.json());
            neu.put("id", c.nr(1));
            alt.clear();
            alt.putAll(neu);
            return aenderung(c, "Auto geändert", (String) neu.get("kennzeichen"), "AUTO_UPDATED");
        });
        route("DELETE", "/autos/(\\d+)", 'C', c -> {
            Map<String, Object> a = finde(c.liste("autos"), "id", c.nr(1), "Auto");
            c.liste("autos").remove(a);
            return aenderung(c, "Auto gelöscht", (String) a.get("kennzeichen"), "AUTO_UPDATED");
        });
        route("POST", "/autos/dokument-status", 'C', c -> {
            List<Map<String, Object>> antwort = new ArrayList<>();
            for (Object kz : (List<?>) c.json().getOrDefault("kennzeichen", List.of())) {
                Set<String> namen = c.m.autoOrdner.getOrDefault(ordner((String) kz), Map.of()).keySet();
                Map<String, Object> st = new LinkedHashMap<>();
                st.put("kennzeichen", kz);
                for (String typ : new String[]{"fahrzeugschein", "konzession", "tuev"}) {
                    st.put(typ, namen.stream().anyMatch(n -> n.toLowerCase().startsWith(typ + ".")));
                }
                antwort.add(st);
            }
            return antwort;
        });
        route("GET", "/autos/dokumente", 'C', c -> dateiListe(c.m.autoOrdner.get(ordner(c.q("ordner")))));
        route("POST", "/autos/dokumente", 'C', c -> {
            String name = pflicht(c.query, "name").replaceAll(".*[/\\\\]", "").replaceAll("[:*?\"<>|]", "");
            if (name.isBlank()) throw new Fehler(400, "Dateiname fehlt.");
            c.m.autoOrdner.computeIfAbsent(ordner(c.q("ordner")), k -> new TreeMap<>()).put(name, new StandIn.Datei(c.body, jetztZ()));
            return aenderung(c, "Dokument hochgeladen", c.q("ordner") + ": " + name, "AUTO_UPDATED");
        });
        route("POST", "/autos/dokumente/typ", 'C', c -> {
            ablegenTyp(c.m.autoOrdner.computeIfAbsent(ordner(c.q("ordner")), k -> new TreeMap<>()), pflicht(c.query, "typ"), c.body);
            return aenderung(c, "Dokument hochgeladen", c.q("ordner") + ": " + c.q("typ"), "AUTO_UPDATED");
        });
        route("GET", "/autos/dokumente/datei", 'C', c ->
                pdf(datei(c.m.autoOrdner.get(ordner(c.q("ordner"))), c.q("name")).daten()));
        route("DELETE", "/autos/dokumente/datei", 'C', c -> {
            Map<String, StandIn.Datei> o = c.m.autoOrdner.get(ordner(c.q("ordner")));
            datei(o, c.q("name"));
            o.remove(c.q("name"));
            return aenderung(c, "Dokument gelöscht", c.q("ordner") + ": " + c.q("name"), "AUTO_UPDATED");
        });
        route("GET", "/autos/km-staende", 'C', this::kmStaende);
        route("GET", "/autos/tankungen", 'C', c -> neuesteZuerst(c.liste("tankungen").stream()
                .filter(t -> ordner((String) t.get("kennzeichen")).equals(ordner(c.q("kennzeichen")))).toList(), "datum"));
        route("GET", "/autos/schadensmeldungen", 'C', c -> {
            LocalDate ab = LocalDate.now().minusDays(zahl(c.q("tage"), 30));
            List<Map<String, Object>> antwort = new ArrayList<>();
            c.m.autoOrdner.forEach((o, dateien) -> dateien.keySet().forEach(n -> {
                Matcher m = SCHADEN.matcher(n);
                if (m.matches() && !LocalDate.parse(m.group(1)).isBefore(ab)) antwort.add(Map.of("ordner", o, "dateiname", n));
            }));
            return antwort;
        });
        // ---- Meldungen, Abwesenheiten ----
        route("GET", "/meldungen", 'C', c -> {
            LocalDateTime ab = LocalDate.now().minusDays(zahl(c.q("tage"), 30)).atStartOfDay();
            return neuesteZuerst(c.liste("meldungen").stream().filter(m -> !"ERLEDIGT".equals(m.get("status"))
                    || (zeit(m.get("erstelltAm")) != null && !zeit(m.get("erstelltAm")).isBefore(ab))).toList(), "erstelltAm");
        });
        route("GET", "/meldungen/auto", 'C', c -> neuesteZuerst(c.liste("meldungen").stream()
                .filter(m -> ordner((String) m.get("kennzeichen")).equals(ordner(c.q("kennzeichen")))).toList(), "erstelltAm"));
        route("PUT", "/meldungen/(\\d+)", 'C', c -> {
            Map<String, Object> m = finde(c.liste("meldungen"), "id", c.nr(1), "Meldung");
            Map<String, Object> b = c.json();
            Object kosten = b.get("kosten");
            String k = kosten == null ? "" : String.valueOf(kosten).replace("€", "").replace(" ", "").trim();
            Double betrag = null;
            if (!k.isEmpty()) {
                if (k.contains(",")) k = k.replace(".", "").replace(',', '.');
                try { betrag = Double.parseDouble(k); }
                catch (NumberFormatException e) { throw new Fehler(400, "Kosten: bitte eine Zahl eingeben."); }
            }
            if (b.containsKey("status")) m.put("status", b.get("status"));
            if (b.containsKey("notiz")) m.put("notiz", b.get("notiz"));
            m.put("kosten", betrag);
            m.put("geaendertVon", c.benutzer.get("name"));
            m.put("geaendertAm", jetzt());
            return aenderung(c, "Meldung geändert", m.get("kennzeichen") + ": " + m.get("status"), "MELDUNG_UPDATED");
        });
        route("GET", "/abwesenheiten", 'C', c -> c.liste("abwesenheiten"));
        route("PUT", "/abwesenheiten/(\\d+)", 'C', c -> {
            Map<String, Object> a = finde(c.liste("abwesenheiten"), "id", c.nr(1), "Abwesenheit");
            Map<String, Object> b = c.json();
            a.put("status", pflicht(b, "status"));
            a.put("an", b.get("an"));
            return aenderung(c, "Abwesenheit " + a.get("status"), (String) a.get("fahrerName"), "ABWESENHEIT_UPDATED");
        });
        // ---- Tank, Abrechnung, Verdienste ----
        route("GET", "/tankausgaben/monate", 'C', this::tankMonate);
        route("GET", "/tankausgaben/quittungen", 'C', c -> {
            List<byte[]> belege = new ArrayList<>();
            for (Map<String, Object> t : tankungen(c, c.q("fahrer"), c.q("monat"))) {
                StandIn.Datei d = beleg(c, t);
                if (d != null) belege.add(d.daten());
            }
            if (belege.isEmpty()) throw new Fehler(404, "Keine Quittungen für diesen Monat gespeichert.");
            return pdf(Pdf.zusammen(belege));
        });
        route("POST", "/tankausgaben/ausblenden", 'C', c -> {
            Map<String, Object> b = c.json();
            c.liste("tankAusgeblendet").add(new LinkedHashMap<>(Map.of("fahrer", pflicht(b, "fahrer"), "monat", pflicht(b, "monat"))));
            return aenderung(c, "Tankausgaben ausgeblendet", b.get("fahrer") + " " + b.get("monat"), "TANK_UPDATED");
        });
        route("GET", "/abrechnung", 'C', c -> c.liste("abrechnung"));
        route("PUT", "/abrechnung/zeile", 'C', c -> {
            Map<String, Object> b = c.json();
            String fahrer = pflicht(b, "fahrerName");
            c.liste("abrechnung").removeIf(z -> fahrer.equals(z.get("fahrerName")));
            Map<String, Object> zeile = new LinkedHashMap<>();
            for (String k : new String[]{"fahrerName", "daten", "ergebnis", "status"}) zeile.put(k, b.get(k));
            c.liste("abrechnung").add(zeile);
            return aenderung(c, "Abrechnung gespeichert", fahrer, "ABRECHNUNG_UPDATED");
        });
        route("DELETE", "/abrechnung", 'C', c -> {
            String fahrer = c.q("fahrer");
            c.liste("abrechnung").removeIf(z -> leer(fahrer) || fahrer.equals(z.get("fahrerName")));
            return aenderung(c, "Abrechnung zurückgesetzt", leer(fahrer) ? "alle Fahrer" : fahrer, "ABRECHNUNG_UPDATED");
        });
        route("POST", "/abrechnung/archiv", 'C', c -> {
            Map<String, Object> z = c.json();
            z.put("id", naechsteId(c.liste("abrechnungArchiv"), "id"));
            z.put("abgerechnetAm", jetzt());
            z.put("abgerechnetVon", c.benutzer.get("name"));
            c.liste("abrechnungArchiv").add(z);
            return aenderung(c, "Abrechnung abgeschlossen", (String) z.get("fahrerName"), "ABRECHNUNG_UPDATED");
        });
        route("GET", "/abrechnung/archiv", 'C', c -> c.liste("abrechnungArchiv"));
        route("PUT", "/abrechnung/archiv/(\\d+)/status", 'C', c -> {
            Map<String, Object> z = finde(c.liste("abrechnungArchiv"), "id", c.nr(1), "Eintrag");
            z.put("status", pflicht(c.json(), "status"));
            return aenderung(c, "Abrechnung Status " + z.get("status"), (String) z.get("fahrerName"), "ABRECHNUNG_UPDATED");
        });
        route("DELETE", "/abrechnung/archiv/(\\d+)", 'C', c -> {
            Map<String, Object> z = finde(c.liste("abrechnungArchiv"), "id", c.nr(1), "Eintrag");
            c.liste("abrechnungArchiv").remove(z);
            return aenderung(c, "Verlaufseintrag gelöscht", (String) z.get("fahrerName"), "ABRECHNUNG_DELETED");
        });
        route("GET", "/verdienste", 'C', c -> c.liste("verdienste").stream()
                .filter(v -> !Boolean.TRUE.equals(v.get("erledigt"))).toList());
        route("POST", "/verdienste/(\\d+)/erledigt", 'C', c -> {
            c.liste("verdienste").stream().filter(v -> nummer(v, "fahrerId") == c.nr(1)).forEach(v -> v.put("erledigt", true));
            return aenderung(c, "Verdienstmeldung erledigt", name(c, c.nr(1)), "VERDIENST_UPDATED");
        });
        // ---- Nachrichten, Benutzer, Protokoll ----
        route("GET", "/nachrichten", 'C', c -> {
            LocalDateTime ab = LocalDateTime.now().minusDays(30);
            return neuesteZuerst(c.liste("nachrichten").stream()
                    .filter(n -> zeit(n.get("erstelltAm")) != null && zeit(n.get("erstelltAm")).isAfter(ab)).toList(), "erstelltAm");
        });
        route("POST", "/nachrichten", 'C', this::nachrichtSenden);
        route("DELETE", "/nachrichten/(\\d+)", 'C', c -> {
            Map<String, Object> n = finde(c.liste("nachrichten"), "id", c.nr(1), "Nachricht");
            c.liste("nachrichten").remove(n);
            return aenderung(c, "Nachricht gelöscht", (String) n.get("empfaengerName"), "NACHRICHT_DELETED");
        });
        route("GET", "/benutzer", 'C', c -> c.liste("benutzer").stream()
                .map(b -> teil(b, "id", "name", "email", "rolle", "aktiv", "hauptLogin")).toList());
        route("POST", "/benutzer", 'C', c -> {
            Map<String, Object> b = c.json();
            String email = pflicht(b, "email").trim();
            if (benutzerMitEmail(email) != null) throw new Fehler(409, "Diese E-Mail ist bereits vergeben.");
            Map<String, Object> neu = new LinkedHashMap<>();
            neu.put("id", naechsteBenutzerId());
            neu.put("name", pflicht(b, "name"));
            neu.put("email", email);
            neu.put("passwort", pflicht(b, "passwort"));
            neu.put("rolle", "BUERO".equals(b.get("rolle")) ? "BUERO" : "CHEF");
            neu.put("aktiv", true);
            neu.put("hauptLogin", false);
            neu.put("geraete", new ArrayList<>());
            c.liste("benutzer").add(neu);
            return aenderung(c, "Benutzer angelegt", neu.get("name") + " (" + email + ")", "BENUTZER_UPDATED");
        });
        route("PATCH", "/benutzer/(\\d+)", 'C', c -> {
            Map<String, Object> b = nichtHaupt(finde(c.liste("benutzer"), "id", c.nr(1), "Benutzer"));
            Map<String, Object> aenderung = c.json();
            for (String k : new String[]{"name", "rolle", "passwort", "aktiv"}) {
                if (aenderung.containsKey(k) && aenderung.get(k) != null) b.put(k, aenderung.get(k));
            }
            return aenderung(c, Boolean.FALSE.equals(aenderung.get("aktiv")) ? "Benutzer gesperrt" : "Benutzer geändert",
                    (String) b.get("name"), "BENUTZER_UPDATED");
        });
        route("DELETE", "/benutzer/(\\d+)", 'C', c -> {
            Map<String, Object> b = nichtHaupt(finde(c.liste("benutzer"), "id", c.nr(1), "Benutzer"));
            c.liste("benutzer").remove(b);
            return aenderung(c, "Benutzer gelöscht", (String) b.get("name"), "BENUTZER_DELETED");
        });
        route("GET", "/protokoll", 'C', c -> {
            List<Map<String, Object>> p = neuesteZuerst(c.liste("protokoll"), "zeit");
            return p.subList(0, Math.min(500, p.size()));
        });
    }

    private void route(String methode, String pfad, char zugang, Aktion aktion) {
        routen.add(new Route(methode, Pattern.compile(pfad), zugang, aktion));
    }

    /** Raw bytes as answer. */
    record Roh(byte[] daten, String typ) {}

    @Override
    public void handle(HttpExchange ex) {
        try (ex) {
            String pfad = ex.getRequestURI().getPath().substring("/api".length());
            Object antwort;
            int status = 200;
            try {
                antwort = bearbeiten(ex, pfad);
            } catch (Fehler f) {
                status = f.status;
                antwort = f instanceof ZweiFaktor
                        ? Map.of("success", false, "zweiFaktor", true, "message", f.getMessage())
                        : Map.of("success", false, "message", f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                antwort = Map.of("success", false, "message", "Interner Fehler im Server-Stand-in: " + e.getMessage());
            }
            byte[] daten;
            if (antwort instanceof Roh r) {
                ex.getResponseHeaders().set("Content-Type", r.typ());
                daten = r.daten();
            } else {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                daten = MAPPER.writeValueAsBytes(antwort);
            }
            ex.sendResponseHeaders(status, daten.length == 0 ? -1 : daten.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(daten);
            }
        } catch (Exception e) {
            System.err.println("Antwort fehlgeschlagen: " + e);
        }
    }

    private Object bearbeiten(HttpExchange ex, String pfad) throws Exception {
        boolean pfadBekannt = false;
        for (Route r : routen) {
            Matcher m = r.pfad().matcher(pfad);
            if (!m.matches()) continue;
            pfadBekannt = true;
            if (!r.methode().equals(ex.getRequestMethod())) continue;
            Ctx c = new Ctx(ex, m, query(ex.getRequestURI().getRawQuery()), ex.getRequestBody().readAllBytes());
            synchronized (s) {
                if (r.zugang() == 'A') adminPruefen(ex);
                if (r.zugang() == 'C') firmaPruefen(c);
                return r.aktion().ausfuehren(c);
            }
        }
        throw new Fehler(pfadBekannt ? 405 : 404, pfadBekannt ? "Methode nicht erlaubt." : "Nicht gefunden.");
    }

    // ===================== Zugang =====================

    private static Map<String, Object> token(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> p = h != null && h.startsWith("Bearer ") ? Token.pruefen(h.substring(7).trim()) : null;
        if (p == null) throw new Fehler(401, "Sitzung abgelaufen, bitte erneut anmelden.");
        return p;
    }

    private void adminPruefen(HttpExchange ex) {
        if (!Boolean.TRUE.equals(token(ex).get("admin"))) throw new Fehler(401, "Sitzung abgelaufen, bitte erneut anmelden.");
    }

    /** Company and user of the token; both must exist, the company be AKTIV and the user aktiv. */
    private void firmaPruefen(Ctx c) {
        Map<String, Object> p = token(c.ex);
        for (StandIn.Mandant m : s.mandanten) {
            if (p.get("firmaId") == null || nummer(m.firma, "id") != ((Number) p.get("firmaId")).intValue()) continue;
            if (!"AKTIV".equals(m.firma.get("status"))) break;
            for (Map<String, Object> b : liste(m.firma, "benutzer")) {
                if (nummer(b, "id") == ((Number) p.getOrDefault("benutzerId", -1)).intValue() && !Boolean.FALSE.equals(b.get("aktiv"))) {
                    c.m = m;
                    c.benutzer = b;
                    geraet(m.firma, (String) p.get("geraetId"), kennung(b), null);
                    return;
                }
            }
        }
        throw new Fehler(401, "Sitzung abgelaufen, bitte erneut anmelden.");
    }

    private Object login(Ctx c) throws Exception {
        Map<String, Object> b = c.json();
        String email = String.valueOf(b.get("loginEmail")).trim();
        Object[] treffer = benutzerMitEmail(email);
        if (treffer == null || !Objects.equals(((Map<?, ?>) treffer[1]).get("passwort"), b.get("passwort"))) {
            throw new Fehler(401, "E-Mail oder Passwort falsch");
        }
        @SuppressWarnings("unchecked") Map<String, Object> f = (Map<String, Object>) treffer[0];
        @SuppressWarnings("unchecked") Map<String, Object> benutzer = (Map<String, Object>) treffer[1];
        switch (String.valueOf(f.get("status"))) {
            case "AKTIV" -> { }
            case "WARTET" -> throw new Fehler(403, "Die Registrierung ist noch nicht freigegeben.");
            case "ABGELEHNT" -> throw new Fehler(403, "Die Registrierung wurde abgelehnt.");
            default -> throw new Fehler(403, "Der Zugang dieser Firma ist deaktiviert.");
        }
        if (Boolean.FALSE.equals(benutzer.get("aktiv"))) throw new Fehler(403, "Dieser Benutzer ist gesperrt.");
        String geraetId = String.valueOf(b.get("geraetId"));
        @SuppressWarnings("unchecked") List<Object> bekannt = (List<Object>) benutzer.computeIfAbsent("geraete", k -> new ArrayList<>());
        String schluessel = benutzer.get("id") + "|" + geraetId;
        if (Boolean.TRUE.equals(f.get("zweiFaktor")) && !bekannt.isEmpty() && !bekannt.contains(geraetId)) {
            Object code = b.get("code");
            if (code == null) {
                String neu = String.format("%06d", zufall.nextInt(1_000_000));
                codes.put(schluessel, neu);
                System.out.println("[2FA] Bestätigungscode für " + email + ": " + neu);
                throw new ZweiFaktor();
            }
            if (!String.valueOf(code).equals(codes.get(schluessel))) throw new Fehler(401, "Code falsch.");
            codes.remove(schluessel);
        }
        if (!bekannt.contains(geraetId)) bekannt.add(geraetId);
        geraet(f, geraetId, kennung(benutzer), b.get("version") == null ? "ältere Version" : String.valueOf(b.get("version")));

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("dbName", f.get("dbName"));
        payload.put("firmaId", f.get("id"));
        payload.put("benutzerId", benutzer.get("id"));
        payload.put("name", benutzer.get("name"));
        payload.put("email", benutzer.get("email"));
        payload.put("rolle", benutzer.get("rolle"));
        payload.put("geraetId", geraetId);
        payload.put("iat", Instant.now().getEpochSecond());
        Map<String, Object> antwort = new LinkedHashMap<>();
        antwort.put("success", true);
        antwort.put("token", Token.erstellen(payload));
        antwort.put("firmenName", f.get("firmenName"));
        antwort.put("standort", f.get("standort"));
        antwort.put("stundenzettelAktiviert", !"OHNE_STUNDENZETTEL".equals(f.get("systemModus")));
        antwort.put("kontaktEmail", f.get("kontaktEmail"));
        antwort.put("rolle", benutzer.get("rolle"));
        antwort.put("benutzerName", benutzer.get("name"));
        antwort.put("systemModus", f.getOrDefault("systemModus", "KOMPLETT"));
        return antwort;
    }

    /** The two-factor answer: 401 with zweiFaktor true. */
    static final class ZweiFaktor extends Fehler {
        ZweiFaktor() { super(401, "Neues Gerät: Bitte den Bestätigungs-Code eingeben, den wir an Ihre E-Mail gesendet haben."); }
    }

    private Object registrieren(Ctx c) {
        Map<String, Object> b = c.json();
        for (String k : new String[]{"firmenName", "kontaktEmail", "loginEmail", "passwort"}) {
            if (leer((String) b.get(k))) throw new Fehler(400, "Bitte alle Pflichtfelder ausfuellen");
        }
        String email = ((String) b.get("loginEmail")).trim();
        if (benutzerMitEmail(email) != null) throw new Fehler(409, "Diese E-Mail ist bereits registriert");
        Map<String, Object> f = new LinkedHashMap<>();
        int id = firmen().stream().mapToInt(x -> nummer(x, "id")).max().orElse(0) + 1;
        f.put("id", id);
        f.put("firmenName", ((String) b.get("firmenName")).trim());
        f.put("kontaktEmail", ((String) b.get("kontaktEmail")).trim());
        f.put("standort", b.get("standort") == null ? "" : b.get("standort"));
        f.put("status", "WARTET");
        f.put("systemModus", "KOMPLETT");
        f.put("registriertAm", jetzt());
        f.put("zweiFaktor", false);
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("id", naechsteBenutzerId());
        login.put("name", f.get("firmenName"));
        login.put("email", email);
        login.put("passwort", b.get("passwort"));
        login.put("rolle", "CHEF");
        login.put("aktiv", true);
        login.put("hauptLogin", true);
        login.put("geraete", new ArrayList<>());
        f.put("benutzer", new ArrayList<>(List.of(login)));
        s.mandanten.add(new StandIn.Mandant(f));
        return Map.of("success", true, "message", "Registrierung eingegangen. Die Firma kann sich nach der Freigabe anmelden.");
    }

    private Object adminLogin(Ctx c) throws Exception {
        Map<String, Object> b = c.json();
        for (Map<String, Object> a : s.admins) {
            if (String.valueOf(a.get("email")).equalsIgnoreCase(String.valueOf(b.get("email")).trim())
                    && Objects.equals(a.get("passwort"), b.get("passwort"))) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("admin", true);
                payload.put("email", a.get("email"));
                payload.put("iat", Instant.now().getEpochSecond());
                return Map.of("success", true, "token", Token.erstellen(payload));
            }
        }
        throw new Fehler(401, "E-Mail oder Passwort falsch");
    }

    private Object genehmigen(Ctx c) {
        Map<String, Object> f = firma(c.nr(1));
        f.put("status", "AKTIV");
        f.put("freigegebenAm", jetzt());
        f.put("systemModus", "KOMPLETT");
        f.put("firmenPin", String.format("%05d", zufall.nextInt(100_000)));
        f.put("dbName", "firma_" + f.get("id"));
        return Map.of("success", true, "firmenPin", f.get("firmenPin"), "dbName", f.get("dbName"));
    }

    /** Records or refreshes a desktop device of a company; version null keeps the stored one. */
    private static void geraet(Map<String, Object> f, String geraetId, String kennung, String version) {
        if (geraetId == null) return;
        for (Map<String, Object> g : liste(f, "geraete")) {
            if (geraetId.equals(g.get("geraetId")) && kennung.equals(g.get("kennung"))) {
                g.put("zuletzt", jetzt());
                if (version != null) g.put("version", version);
                return;
            }
        }
        if (version == null) return;
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("art", "DESKTOP");
        g.put("geraetId", geraetId);
        g.put("kennung", kennung);
        g.put("version", version);
        g.put("zuletzt", jetzt());
        liste(f, "geraete").add(g);
    }

    private static String kennung(Map<String, Object> benutzer) {
        return String.valueOf(benutzer.get(leer((String) benutzer.get("name")) ? "email" : "name"));
    }

    /** {firma, benutzer} of the login with this e-mail, or null. */
    private Object[] benutzerMitEmail(String email) {
        for (Map<String, Object> f : firmen()) {
            for (Map<String, Object> b : liste(f, "benutzer")) {
                if (email.equalsIgnoreCase(String.valueOf(b.get("email")))) return new Object[]{f, b};
            }
        }
        return null;
    }

    private int naechsteBenutzerId() {
        return firmen().stream().flatMap(f -> liste(f, "benutzer").stream()).mapToInt(b -> nummer(b, "id")).max().orElse(0) + 1;
    }

    private static Map<String, Object> nichtHaupt(Map<String, Object> b) {
        if (Boolean.TRUE.equals(b.get("hauptLogin"))) {
            throw new Fehler(403, "Der Haupt-Login der Firma kann hier nicht geändert werden.");
        }
        return b;
    }

    private List<Map<String, Object>> firmen() {
        return s.mandanten.stream().map(m -> m.firma).toList();
    }

    private Map<String, Object> firma(int id) {
        return firmen().stream().filter(f -> nummer(f, "id") == id).findFirst()
                .orElseThrow(() -> new Fehler(404, "Firma nicht gefunden."));
    }

    private String loginEmail(Map<String, Object> f) {
        return liste(f, "benutzer").stream().filter(b -> Boolean.TRUE.equals(b.get("hauptLogin")))
                .map(b -> (String) b.get("email")).findFirst().orElse("");
    }

    private Map<String, Object> firmaKurz(Map<String, Object> f) {
        Map<String, Object> r = teil(f, "id", "firmenName", "kontaktEmail");
        r.put("loginEmail", loginEmail(f));
        r.put("registriertAm", f.get("registriertAm"));
        return r;
    }

    private Map<String, Object> firmaLang(Map<String, Object> f) {
        Map<String, Object> r = firmaKurz(f);
        r.putAll(teil(f, "firmenPin", "dbName", "status", "freigegebenAm", "systemModus"));
        r.put("stundenzettelAktiviert", !"OHNE_STUNDENZETTEL".equals(f.get("systemModus")));
        r.put("autoAnzahl", liste(f, "autos").size());
        return r;
    }

    // ===================== Mitarbeiter, Schichten =====================

    private Object mitarbeiterAnlegen(Ctx c) {
        Map<String, Object> ma = c.json();
        int nr = nummer(ma);
        if (c.liste("mitarbeiter").stream().anyMatch(x -> nummer(x) == nr)) {
            throw new Fehler(409, "Die Mitarbeiter-Nr. " + nr + " ist bereits vergeben.");
        }
        ma.remove("aktuellesFahrzeug");
        ma.remove("arbeitsbeginn");
        c.liste("mitarbeiter").add(ma);
        return aenderung(c, "Mitarbeiter angelegt", (String) ma.get("name"), "MITARBEITER_UPDATED");
    }

    private static int nummer(Map<String, Object> ma) {
        return nummer(ma, "mitarbeiterNummer");
    }

    private Map<String, Object> mitarbeiter(Ctx c, int nr) {
        return finde(c.liste("mitarbeiter"), "mitarbeiterNummer", nr, "Mitarbeiter");
    }

    private String name(Ctx c, int nr) {
        return c.liste("mitarbeiter").stream().filter(ma -> nummer(ma) == nr)
                .map(ma -> (String) ma.get("name")).findFirst().orElse("Nr. " + nr);
    }

    /** The running shift of an employee, or null. */
    private static Map<String, Object> laufend(Ctx c, int nr) {
        return c.liste("schichten").stream()
                .filter(sch -> sch.get("endTime") == null && nummer(sch, "fahrerId") == nr).findFirst().orElse(null);
    }

    /** The employee with the live fields of its running shift. */
    private static Map<String, Object> live(Ctx c, Map<String, Object> ma) {
        Map<String, Object> r = new LinkedHashMap<>(ma);
        Map<String, Object> sch = laufend(c, nummer(ma));
        r.put("aktuellesFahrzeug", sch == null ? null : sch.get("licensePlate"));
        r.put("arbeitsbeginn", sch == null ? null : sch.get("startTime"));
        r.put("onlineApp", Boolean.TRUE.equals(ma.get("onlineApp")) || sch != null);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fristen(Ctx c, int nr) {
        Map<String, Object> alle = (Map<String, Object>) c.m.firma.computeIfAbsent("fristen", k -> new LinkedHashMap<>());
        return (Map<String, Object>) alle.computeIfAbsent(String.valueOf(nr), k -> new LinkedHashMap<>());
    }

    // ===================== Autos, Dateien =====================

    /** The folder name of a plate or folder; idempotent. */
    static String ordner(String s) {
        return s == null || s.isBlank() ? "unbekannt" : s.trim().replaceAll("[^a-zA-Z0-9äöüÄÖÜß_-]", "_");
    }

    private static Map<String, Object> autoDaten(Map<String, Object> a) {
        for (String k : new String[]{"kennzeichen", "marke", "modell"}) if (a.get(k) == null) a.put(k, "");
        return a;
    }

    /** Stores "typ.pdf" and removes the other files of that type. */
    private static void ablegenTyp(Map<String, StandIn.Datei> ordner, String typ, byte[] daten) {
        ordner.keySet().removeIf(n -> n.toLowerCase().startsWith(typ.toLowerCase() + "."));
        ordner.put(typ + ".pdf", new StandIn.Datei(daten, jetztZ()));
    }

    private static StandIn.Datei datei(Map<String, StandIn.Datei> ordner, String name) {
        StandIn.Datei d = ordner == null || name == null ? null : ordner.get(name);
        if (d == null) throw new Fehler(404, "Datei nicht gefunden.");
        return d;
    }

    private static List<Map<String, Object>> dateiListe(Map<String, StandIn.Datei> ordner) {
        List<Map<String, Object>> liste = new ArrayList<>();
        if (ordner != null) ordner.forEach((n, d) -> {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("dateiname", n);
            e.put("groesse", d.daten().length);
            e.put("hochgeladenAm", d.hochgeladenAm());
            liste.add(e);
        });
        return liste;
    }

    private static Roh pdf(byte[] daten) {
        return new Roh(daten, "application/pdf");
    }

    /** Latest reading per car from shifts and fuel-ups. */
    private Object kmStaende(Ctx c) {
        Map<String, Object> antwort = new TreeMap<>();
        for (Map<String, Object> a : c.liste("autos")) {
            String o = ordner((String) a.get("kennzeichen")).toUpperCase();
            LocalDateTime neueste = null;
            Integer km = null;
            for (Map<String, Object> sch : c.liste("schichten")) {
                if (!ordner((String) sch.get("licensePlate")).toUpperCase().equals(o)) continue;
                boolean laeuft = sch.get("endTime") == null;
                Object wert = laeuft ? sch.get("kmStand") : sch.get("kmEnde") != null ? sch.get("kmEnde") : sch.get("kmStand");
                LocalDateTime t = zeit(laeuft ? sch.get("startTime") : sch.get("endTime"));
                if (wert instanceof Number n && t != null && (neueste == null || t.isAfter(neueste))) { neueste = t; km = n.intValue(); }
            }
            for (Map<String, Object> t : c.liste("tankungen")) {
                if (!ordner((String) t.get("kennzeichen")).toUpperCase().equals(o)) continue;
                LocalDateTime zeit = zeit(t.get("datum"));
                if (t.get("kmStand") instanceof Number n && zeit != null && (neueste == null || zeit.isAfter(neueste))) { neueste = zeit; km = n.intValue(); }
            }
            if (km != null) antwort.put(String.valueOf(a.get("kennzeichen")).trim().toUpperCase(), km);
        }
        return antwort;
    }

    // ===================== Tank =====================

    private List<Map<String, Object>> tankungen(Ctx c, String fahrer, String monat) {
        return c.liste("tankungen").stream()
                .filter(t -> Objects.equals(fahrer, t.get("fahrerName")) && String.valueOf(t.get("datum")).startsWith(monat + "-"))
                .sorted(Comparator.comparing(t -> String.valueOf(t.get("datum")))).toList();
    }

    private static StandIn.Datei beleg(Ctx c, Map<String, Object> t) {
        Object name = t.get("pdfDatei");
        Map<String, StandIn.Datei> o = c.m.autoOrdner.get(ordner((String) t.get("kennzeichen")));
        return name == null || o == null ? null : o.get(String.valueOf(name));
    }

    private Object tankMonate(Ctx c) {
        Map<String, Map<String, Object>> gruppen = new LinkedHashMap<>();
        for (Map<String, Object> t : c.liste("tankungen")) {
            String datum = String.valueOf(t.get("datum"));
            if (datum.length() < 7) continue;
            String monat = datum.substring(0, 7), fahrer = String.valueOf(t.get("fahrerName"));
            boolean ausgeblendet = c.liste("tankAusgeblendet").stream()
                    .anyMatch(a -> fahrer.equals(a.get("fahrer")) && monat.equals(a.get("monat")));
            if (ausgeblendet) continue;
            Map<String, Object> g = gruppen.computeIfAbsent(monat + "|" + fahrer, k -> new LinkedHashMap<>(
                    Map.of("monat", monat, "fahrer", fahrer, "anzahl", 0, "summe", 0.0, "belege", 0)));
            g.put("anzahl", (int) g.get("anzahl") + 1);
            g.put("summe", Math.round(((double) g.get("summe") + zahl(t.get("betrag"))) * 100) / 100.0);
            if (beleg(c, t) != null) g.put("belege", (int) g.get("belege") + 1);
        }
        List<Map<String, Object>> liste = new ArrayList<>(gruppen.values());
        liste.sort(Comparator.comparing((Map<String, Object> g) -> (String) g.get("monat")).reversed()
                .thenComparing(g -> (String) g.get("fahrer")));
        return liste;
    }

    // ===================== Nachrichten =====================

    private Object nachrichtSenden(Ctx c) {
        Map<String, Object> b = c.json();
        String text = String.valueOf(b.getOrDefault("text", "")).trim();
        if (text.isEmpty()) throw new Fehler(400, "Bitte eine Nachricht eingeben.");
        List<?> nummern = b.get("fahrerNummern") instanceof List<?> l ? l : List.of();
        List<?> kennzeichen = b.get("kennzeichen") instanceof List<?> l ? l : List.of();
        Set<Integer> empfaenger = new LinkedHashSet<>();
        List<String> ohneFahrer = new ArrayList<>();
        for (Object n : nummern) empfaenger.add(((Number) n).intValue());
        for (Object kz : kennzeichen) {
            String o = ordner(String.valueOf(kz)).toUpperCase();
            Map<String, Object> schicht = c.liste("schichten").stream()
                    .filter(sch -> ordner((String) sch.get("licensePlate")).toUpperCase().equals(o))
                    .max(Comparator.comparing((Map<String, Object> sch) -> sch.get("endTime") == null)
                            .thenComparing(sch -> String.valueOf(sch.get("startTime")))).orElse(null);
            if (schicht == null || schicht.get("fahrerId") == null) ohneFahrer.add(String.valueOf(kz));
            else empfaenger.add(nummer(schicht, "fahrerId"));
        }
        if (nummern.isEmpty() && kennzeichen.isEmpty()) {
            c.liste("mitarbeiter").stream().filter(ma -> !Boolean.FALSE.equals(ma.get("aktiv"))).forEach(ma -> empfaenger.add(nummer(ma)));
        }
        List<String> namen = new ArrayList<>();
        String zeit = jetzt();
        for (int nr : empfaenger) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("id", naechsteId(c.liste("nachrichten"), "id"));
            n.put("erstelltAm", zeit);
            n.put("empfaengerNr", nr);
            n.put("empfaengerName", name(c, nr));
            n.put("text", text);
            n.put("gelesenAm", null);
            c.liste("nachrichten").add(n);
            namen.add(name(c, nr));
        }
        if (!empfaenger.isEmpty()) aenderung(c, "Nachricht gesendet", String.join(", ", namen), "NACHRICHT_UPDATED");
        return Map.of("anzahl", namen.size(), "namen", namen, "ohneFahrer", ohneFahrer);
    }

    // ===================== Hilfen =====================

    /** Change log entry and live message; answers success. */
    private Object aenderung(Ctx c, String aktion, String beschreibung, String event) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("zeit", jetzt());
        p.put("benutzer", c.benutzer.get("name"));
        p.put("rolle", c.benutzer.get("rolle"));
        p.put("aktion", aktion);
        p.put("beschreibung", beschreibung == null ? "" : beschreibung);
        c.liste("protokoll").add(p);
        stomp.senden(String.valueOf(c.m.firma.get("dbName")), event);
        return ok();
    }

    private static Map<String, Object> ok() {
        return Map.of("success", true);
    }

    private static Object setze(Map<String, Object> f, String schluessel, Object wert) {
        f.put(schluessel, wert);
        return ok();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> liste(Map<String, Object> f, String name) {
        return (List<Map<String, Object>>) f.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private static Map<String, Object> finde(List<Map<String, Object>> liste, String schluessel, int wert, String was) {
        return liste.stream().filter(x -> nummer(x, schluessel) == wert).findFirst()
                .orElseThrow(() -> new Fehler(404, was + " nicht gefunden."));
    }

    private static int nummer(Map<String, Object> x, String schluessel) {
        return x.get(schluessel) instanceof Number n ? n.intValue() : Integer.MIN_VALUE;
    }

    private static int naechsteId(List<Map<String, Object>> liste, String schluessel) {
        return liste.stream().mapToInt(x -> nummer(x, schluessel)).filter(i -> i != Integer.MIN_VALUE).max().orElse(0) + 1;
    }

    private static Map<String, Object> teil(Map<String, Object> quelle, String... schluessel) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : schluessel) r.put(k, quelle.get(k));
        return r;
    }

    private static String pflicht(Map<String, ?> b, String schluessel) {
        Object v = b.get(schluessel);
        if (v == null || String.valueOf(v).isBlank()) throw new Fehler(400, "Angabe fehlt: " + schluessel);
        return String.valueOf(v);
    }

    /** Sorted by the time key, newest first; of equal times the one stored last comes first. */
    private static List<Map<String, Object>> neuesteZuerst(List<Map<String, Object>> liste, String schluessel) {
        List<Map<String, Object>> r = new ArrayList<>(liste);
        java.util.Collections.reverse(r);
        r.sort(Comparator.comparing((Map<String, Object> x) -> String.valueOf(x.get(schluessel))).reversed());
        return r;
    }

    private static LocalDateTime zeit(Object s) {
        try {
            return s == null ? null : LocalDateTime.parse(String.valueOf(s));
        } catch (Exception e) {
            return null;
        }
    }

    private static String jetzt() {
        return LocalDateTime.now().format(ISO);
    }

    private static String jetztZ() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static boolean leer(String s) {
        return s == null || s.isBlank();
    }

    private static int zahl(String s, int vorgabe) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return vorgabe; }
    }

    private static double zahl(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    private static Map<String, String> query(String roh) {
        Map<String, String> q = new LinkedHashMap<>();
        if (roh == null) return q;
        for (String teil : roh.split("&")) {
            int i = teil.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(teil.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(teil.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
