/*
 * Tracks each connection's company from a Bearer token given at the WebSocket handshake or in a
 * CONNECT frame, and accepts SUBSCRIBE only for that company's topic. senden then pushes MESSAGE
 * frames to the connections subscribed there.
 */
package elvato.stub;

/*
 * Stand-in for the central server: STOMP over WebSocket. Answers CONNECT, keeps SUBSCRIBE per
 * connection and sends each change of a company to the subscribers of its topic.
 */

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class Stomp extends WebSocketServer {

    /** connection → (destination → subscription id) */
    private final Map<WebSocket, Map<String, String>> abos = new ConcurrentHashMap<>();
    /** connection → dbName from its token */
    private final Map<WebSocket, String> mandant = new ConcurrentHashMap<>();
    private final AtomicLong nummer = new AtomicLong();

    Stomp(InetSocketAddress adresse) {
        super(adresse);
    }

    /** Sends the event to every subscriber of the company's topic. */
    void senden(String dbName, String event) {
        String ziel = thema(dbName);
        abos.forEach((conn, ziele) -> {
            String id = ziele.get(ziel);
            if (id != null && conn.isOpen()) {
                conn.send("MESSAGE\ndestination:" + ziel + "\nsubscription:" + id + "\nmessage-id:"
                        + nummer.incrementAndGet() + "\ncontent-type:text/plain\n\n" + event + "\0");
            }
        });
    }

    /** The topic of a company's changes. */
    private static String thema(String dbName) {
        return "/topic/" + dbName + "/mitarbeiter-updates";
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        abos.put(conn, new ConcurrentHashMap<>());
        merkeMandant(conn, handshake.getFieldValue("Authorization"));
    }

    private void merkeMandant(WebSocket conn, String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return;
        Map<String, Object> p = Token.pruefen(authorization.substring(7).trim());
        if (p != null && p.get("dbName") != null) mandant.put(conn, (String) p.get("dbName"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        abos.remove(conn);
        mandant.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String nachricht) {
        for (String frame : nachricht.split("\0")) {
            String[] zeilen = frame.stripLeading().split("\n");
            String befehl = zeilen[0].trim();
            Map<String, String> kopf = new ConcurrentHashMap<>();
            for (int i = 1; i < zeilen.length && !zeilen[i].isEmpty(); i++) {
                int p = zeilen[i].indexOf(':');
                if (p > 0) kopf.put(zeilen[i].substring(0, p), zeilen[i].substring(p + 1));
            }
            if (befehl.equals("CONNECT") || befehl.equals("STOMP")) {
                merkeMandant(conn, kopf.get("Authorization"));
                // Always answers heart-beat 0,0, so no heart-beats flow either way, whatever the
                // client asked for.
                conn.send("CONNECTED\nversion:1.1\nheart-beat:0,0\n\n\0");
            } else if (befehl.equals("SUBSCRIBE") && kopf.containsKey("destination")) {
                String ziel = kopf.get("destination");
                if (!ziel.equals(thema(mandant.get(conn)))) {
                    conn.send("ERROR\nmessage:Kein Zugriff auf " + ziel + "\n\n\0");
                    continue;
                }
                abos.get(conn).put(ziel, kopf.getOrDefault("id", "sub-0"));
            } else if (befehl.equals("DISCONNECT")) {
                conn.close();
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("WebSocket: " + ex);
    }

    @Override
    public void onStart() {
    }
}
