package com.elvato.MitarbeiterVerwaltung.service;

/**
 * Adresse des zentralen Servers.
 * Standardmäßig die feste Server-Adresse der App; über die Umgebungsvariable
 * ELVATO_API_URL lässt sich die Adresse überschreiben.
 */
public final class ServerKonfig {

    public static final String STANDARD_URL = "https://server.example/api";

    /**
     * Read once when the class loads, so changing the variable only takes effect after a restart.
     */
    public static final String BASE_URL =
            System.getenv().getOrDefault("ELVATO_API_URL", STANDARD_URL);

    /**
     * An https base becomes wss and an http base becomes ws, then "/ws" is appended.
     */
    public static final String WS_URL =
            BASE_URL.replaceFirst("^https://", "wss://")
                    .replaceFirst("^http://", "ws://") + "/ws";

    /** Aktuelle App-Version. */
    public static final String APP_VERSION = "3.1";

    private ServerKonfig() {}
}
