package com.elvato.MitarbeiterVerwaltung.service;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Real-Time WebSocket-Listener für die Desktop-Anwendung.
 * 
 * Verbindet sich mit dem WebSocket-Server mittels STOMP-Protokoll
 * und empfängt Echtzeit-Updates über Mitarbeiter-Änderungen.
 * Bei Verbindungsabbruch wird automatisch mit exponentiellem Backoff
 * neu verbunden (5 s -> max. 5 min).
 */
public class WebSocketListener {

    private static final String WS_URL =
            System.getenv().getOrDefault("ELVATO_WS_URL", ServerKonfig.WS_URL);
    private static final int RECONNECT_MIN_MS = 5_000;
    private static final int RECONNECT_MAX_MS = 300_000;

    private Consumer<String> onMessageCallback;
    private WebSocketClient client;
    private volatile boolean isConnected = false;
    private volatile boolean stopped = false;
    private int reconnectDelayMs = RECONNECT_MIN_MS;
    private Timer reconnectTimer;

    /**
     * Erstellt einen neuen WebSocket-Listener.
     * @param onMessageCallback Callback, der aufgerufen wird, wenn ein relevantes
     *                          Mitarbeiter-Event ankommt ("UPDATED" oder "AUTO").
     */
    public WebSocketListener(Consumer<String> onMessageCallback) {
        this.onMessageCallback = onMessageCallback;
    }

    /**
     * Startet die WebSocket-Verbindung zum Server (mit dem aktuellen JWT aus der Session).
     * Bei Verbindungsfehlern wird automatisch ein Reconnect geplant.
     */
    public void connect() {
        if (stopped) return;
        try {
            System.out.println("Starte WebSocket-Verbindung zu: " + WS_URL);

            URI uri = new URI(WS_URL);
            String jwt = SessionManager.getToken();

            Map<String, String> headers = new HashMap<>();
            if (jwt != null && !jwt.isBlank()) {
                headers.put("Authorization", "Bearer " + jwt);
            }

            // Topic ist mandanten-gebunden (/topic/{dbName}/mitarbeiter-updates);
            // der dbName wird aus dem JWT gelesen.
            final String tenant = tenantAusJwt(jwt);

            client = new WebSocketClient(uri, headers) {

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    // JWT zusätzlich als STOMP-Header senden
                    String authHeader = (jwt != null && !jwt.isBlank())
                            ? "Authorization:Bearer " + jwt + "\n" : "";
                    send("CONNECT\n" +
                            "accept-version:1.1,1.0\n" +
                            "heart-beat:0,0\n" +
                            authHeader +
                            "\n\u0000");
                }

                @Override
                public void onMessage(String message) {
                    if (message.startsWith("CONNECTED")) {
                        System.out.println("✓ WebSocket verbunden - Real-Time Updates aktiv (" + tenant + ")");
                        isConnected = true;
                        reconnectDelayMs = RECONNECT_MIN_MS;  // Backoff zuruecksetzen
                        send("SUBSCRIBE\n" +
                                "id:sub-0\n" +
                                "destination:/topic/" + tenant + "/mitarbeiter-updates\n" +
                                "\n\u0000");
                        return;
                    }

                    if (message.startsWith("ERROR")) {
                        System.err.println("WebSocket STOMP-Fehler: " + message.replace('\u0000', ' ').trim());
                        return;
                    }

                    if (!message.startsWith("MESSAGE")) return;

                    String eventType = message.contains("AUTO_UPDATED")   ? "AUTO"    :
                                       (message.contains("UPDATED")
                                     || message.contains("DELETED"))    ? "UPDATED" : null;
                    if (eventType == null) return;

                    // Callback im EDT ausfuehren, da der Empfaenger Swing-Komponenten beruehren kann
                    SwingUtilities.invokeLater(() -> {
                        if (onMessageCallback != null) {
                            onMessageCallback.accept(eventType);
                        }
                    });
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    System.out.println("WebSocket Verbindung geschlossen (" + code + "): " + reason);
                    isConnected = false;
                    planeReconnect();
                }

                @Override
                public void onError(Exception ex) {
                    // Nur kompakte Meldung, kein Stacktrace
                    System.err.println("WebSocket Fehler: " + (ex == null ? "unbekannter Fehler" : ex.toString()));
                    isConnected = false;
                }
            };

            client.connect();

        } catch (Exception e) {
            System.err.println("Fehler beim WebSocket-Connect: "
                    + (e == null ? "unbekannter Fehler" : e.toString()));
            planeReconnect();
        }
    }

    /** Reconnect mit exponentiellem Backoff (nur wenn nicht gestoppt). */
    private void planeReconnect() {
        if (stopped) return;
        SwingUtilities.invokeLater(() -> {
            if (stopped) return;
            if (reconnectTimer != null && reconnectTimer.isRunning()) return;
            int delay = reconnectDelayMs;
            reconnectDelayMs = Math.min(reconnectDelayMs * 2, RECONNECT_MAX_MS);
            System.out.println("WebSocket Reconnect in " + (delay / 1000) + " s");
            reconnectTimer = new Timer(delay, e -> connect());
            reconnectTimer.setRepeats(false);
            reconnectTimer.start();
        });
    }

    /** Liest den dbName (Mandanten-Datenbank) aus dem JWT-Payload; Fallback "driver_tracking". */
    private static String tenantAusJwt(String jwt) {
        try {
            if (jwt == null) return "driver_tracking";
            String[] teile = jwt.split("\\.");
            if (teile.length < 2) return "driver_tracking";
            String json = new String(Base64.getUrlDecoder().decode(teile[1]),
                    StandardCharsets.UTF_8);
            Matcher m = Pattern
                    .compile("\"dbName\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            return m.find() ? m.group(1) : "driver_tracking";
        } catch (Exception e) {
            return "driver_tracking";
        }
    }

    /**
     * Trennt die WebSocket-Verbindung und stoppt Reconnects.
     */
    public void disconnect() {
        stopped = true;
        if (reconnectTimer != null) reconnectTimer.stop();
        if (client != null) {
            client.close();
        }
    }

    /**
     * Prüft, ob die WebSocket-Verbindung aktiv ist.
     * @return true, wenn verbunden, sonst false.
     */
    public boolean isConnected() {
        return isConnected;
    }
}
