/*
 * Loading runs in the constructor before any server is created, so a bad seed file fails start
 * before a port is bound. start then opens WebSocket, HTTP and mail in that order, and stop closes
 * them again. The seed is read once into admins and mandanten. Each file entry either reads its
 * bytes from a path relative to the seed or gets a one-page PDF holding its name.
 */
package elvato.stub;

/*
 * Stand-in for the central server of the MitarbeiterVerwaltung (not the real server): serves the
 * HTTP/JSON API under /api, STOMP over WebSocket at /ws and an SMTP server (GreenMail), all on
 * 127.0.0.1, with every company's data held in memory and filled from a seed file at start.
 */

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import jakarta.mail.internet.MimeMessage;

/** Start, settings and data of the stand-in. */
public final class StandIn {

    static final String HOST = "127.0.0.1";

    /** A stored file: bytes and upload time (instant with Z). */
    record Datei(byte[] daten, String hochgeladenAm) {}

    /** One company: its record from the seed (with all lists) and its files. */
    static final class Mandant {
        final Map<String, Object> firma;
        /** car folder name → file name → file */
        final Map<String, Map<String, Datei>> autoOrdner = new TreeMap<>();
        /** employee number → file name → file */
        final Map<Integer, Map<String, Datei>> maOrdner = new TreeMap<>();

        Mandant(Map<String, Object> firma) {
            this.firma = firma;
        }
    }

    final List<Map<String, Object>> admins = new ArrayList<>();
    final List<Mandant> mandanten = new ArrayList<>();
    Path updateJar;

    private final HttpServer http;
    private final Stomp stomp;
    private final GreenMail mail;

    private StandIn(Path seed, int httpPort, int wsPort, int smtpPort) throws Exception {
        laden(seed);
        stomp = new Stomp(new InetSocketAddress(HOST, wsPort));
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/api", new Api(this, stomp));
        http.setExecutor(Executors.newCachedThreadPool());
        if (smtpPort >= 0) {
            mail = new GreenMail(new ServerSetup(smtpPort, HOST, ServerSetup.PROTOCOL_SMTP))
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        } else {
            mail = null;
        }
    }

    /** Starts HTTP, WebSocket and (smtpPort &ge; 0) SMTP. */
    public static StandIn start(Path seed, int httpPort, int wsPort, int smtpPort) throws Exception {
        StandIn s = new StandIn(seed, httpPort, wsPort, smtpPort);
        s.stomp.setReuseAddr(true);
        s.stomp.start();
        s.http.start();
        if (s.mail != null) s.mail.start();
        return s;
    }

    public void stop() throws Exception {
        http.stop(0);
        stomp.stop(1000);
        if (mail != null) mail.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The mails the SMTP stand-in received so far. */
    public MimeMessage[] mails() {
        return mail == null ? new MimeMessage[0] : mail.getReceivedMessages();
    }

    @SuppressWarnings("unchecked")
    private void laden(Path seed) throws Exception {
        Map<String, Object> daten = new ObjectMapper().readValue(seed.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
        admins.addAll((List<Map<String, Object>>) daten.getOrDefault("admins", List.of()));
        String adminEmail = einstellung("STUB_ADMIN_EMAIL", null);
        if (adminEmail != null) {
            admins.clear();
            admins.add(new LinkedHashMap<>(Map.of("email", adminEmail,
                    "passwort", einstellung("STUB_ADMIN_PASSWORT", "admin123"))));
        }
        String jar = einstellung("STUB_UPDATE_JAR", (String) daten.get("updateJar"));
        if (jar != null && !jar.isBlank()) updateJar = seed.toAbsolutePath().getParent().resolve(jar);
        String start = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        for (Map<String, Object> f : (List<Map<String, Object>>) daten.getOrDefault("firmen", List.of())) {
            Mandant m = new Mandant(f);
            for (Map<String, Object> d : (List<Map<String, Object>>) f.getOrDefault("dateien", List.of())) {
                byte[] inhalt = d.get("quelle") != null
                        ? Files.readAllBytes(seed.toAbsolutePath().getParent().resolve((String) d.get("quelle")))
                        : Pdf.leer(String.valueOf(d.get("name")));
                Datei datei = new Datei(inhalt, String.valueOf(d.getOrDefault("hochgeladenAm", start)));
                if (d.get("mitarbeiter") != null) {
                    m.maOrdner.computeIfAbsent(((Number) d.get("mitarbeiter")).intValue(), k -> new TreeMap<>())
                            .put((String) d.get("name"), datei);
                } else {
                    m.autoOrdner.computeIfAbsent(Api.ordner((String) d.get("ordner")), k -> new TreeMap<>())
                            .put((String) d.get("name"), datei);
                }
            }
            f.remove("dateien");
            mandanten.add(m);
        }
    }

    /** A setting: system property, then environment variable, then the default. */
    static String einstellung(String name, String vorgabe) {
        // System.getProperty with a default returns the environment value only when the property
        // is missing, so a blank property still falls through to vorgabe rather than to the
        // environment variable.
        String v = System.getProperty(name, System.getenv(name));
        return v == null || v.isBlank() ? vorgabe : v;
    }

    static int zahl(String name, int vorgabe) {
        return Integer.parseInt(einstellung(name, String.valueOf(vorgabe)));
    }

    public static void main(String[] args) throws Exception {
        Path seed = Paths.get(args.length > 0 ? args[0] : Files.exists(Paths.get("stubs/seed.json")) ? "stubs/seed.json" : "seed.json");
        int smtp = zahl("STUB_SMTP_PORT", 3025);
        StandIn s = start(seed, zahl("STUB_HTTP_PORT", 8080), zahl("STUB_WS_PORT", 8081), smtp);
        System.out.println("Stand-in des zentralen Servers läuft (Daten aus " + seed + "):");
        System.out.println("  ELVATO_API_URL=http://" + HOST + ":" + s.port() + "/api");
        System.out.println("  ELVATO_WS_URL=ws://" + HOST + ":" + s.stomp.getPort() + "/ws");
        System.out.println("  ELVATO_SMTP=" + HOST + ":" + smtp);
        for (Map<String, Object> a : s.admins) System.out.println("  Admin: " + a.get("email") + " / " + a.get("passwort"));
        Set<Object> gezeigt = new HashSet<>();
        while (true) {
            Thread.sleep(2000);
            // received messages come grouped by mailbox, one copy per recipient: order by arrival, print each mail once
            MimeMessage[] mails = s.mails();
            Arrays.sort(mails, Comparator.comparing(m -> ((StoredMessage.UidAwareMimeMessage) m).getReceivedDate()));
            for (MimeMessage m : mails) {
                if (!gezeigt.add(m.getMessageID() != null ? m.getMessageID() : m)) continue;
                System.out.println("[SMTP] Mail an " + String.join(", ", m.getHeader("To")) + ": " + m.getSubject());
            }
        }
    }
}
