/*
 * Keeps the signed-in user's session as static, process-wide state: token, company name,
 * locations, timesheet flag, system mode, company email, role and user name, plus an admin token
 * held only in memory. The token is stored in its own file, and the company data is stored as one
 * flat JSON object in a second file in the same home-directory folder. Each setter for company,
 * role, email or mode rewrites that JSON through setFirmenInfo, but only while a company name is
 * set. At startup loadPersistedToken and loadPersistedFirmenInfo restore the state. clear deletes
 * both files and resets role, user name and email.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hält das JWT-Token und Firmeninformationen des aktuell angemeldeten Nutzers.
 * Das Token wird zusätzlich in ~/.mitarbeiterverwaltung/session.token persistiert,
 * die Firmendaten in ~/.mitarbeiterverwaltung/session.meta.
 */
public final class SessionManager {

    /**
     * Resolved once at class load from user.home; the parent folder is created on demand before
     * each write.
     */
    private static final Path TOKEN_FILE = Paths.get(
            System.getProperty("user.home"), ".mitarbeiterverwaltung", "session.token");
    private static final Path META_FILE = Paths.get(
            System.getProperty("user.home"), ".mitarbeiterverwaltung", "session.meta");
    /**
     * Shared mapper for writing and reading the metadata as a flat JSON object of string values.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Fields are volatile and also read and written under the class lock by the synchronized
     * accessors.
     */
    private static volatile String currentToken;
    private static volatile String currentFirmenName;
    private static volatile String currentStandort;
    /**
     * Stays true until loaded or set; it is also the basis when the system mode has to be derived.
     */
    private static volatile boolean currentStundenzettelAktiviert = true;
    /**
     * Default before any load; loadPersistedFirmenInfo and setSystemModus derive a value from the
     * timesheet flag when none is given.
     */
    private static volatile String currentSystemModus = "KOMPLETT";  // KOMPLETT | OHNE_STUNDENZETTEL | NUR_STUNDENZETTEL
    private static volatile String currentFirmenEmail;

    /**
     * Default role; a null or blank role in setBenutzer and a cleared company both fall back to
     * it.
     */
    private static volatile String currentRolle = "CHEF";   // "CHEF" | "BUERO"
    private static volatile String currentBenutzerName;

    /**
     * Never written to disk, so it is lost when the process ends.
     */
    private static volatile String currentAdminToken;

    private SessionManager() {
    }

    public static synchronized String getRolle() {
        return currentRolle;
    }

    /** Jede Rolle außer BUERO gilt als Chef. */
    public static boolean isChef() {
        // The comparison is exact and case-sensitive, so null, "CHEF" or "buero" all count as
        // chef.
        return !"BUERO".equals(getRolle());
    }

    public static synchronized String getBenutzerName() {
        return currentBenutzerName;
    }

    /** Rolle + Benutzername setzen und (falls Firmendaten vorhanden) persistieren. */
    public static synchronized void setBenutzer(String rolle, String name) {
        // A null or blank role becomes "CHEF".
        currentRolle = (rolle == null || rolle.isBlank()) ? "CHEF" : rolle;
        currentBenutzerName = name;
        // Without a company name nothing is written; the values stay in memory until a later
        // setFirmenInfo with a name writes them along.
        if (currentFirmenName != null) {
            setFirmenInfo(currentFirmenName, currentStandort, currentStundenzettelAktiviert);
        }
    }

    public static synchronized String getFirmenEmail() {
        return currentFirmenEmail;
    }

    /** Setzt die Firmen-E-Mail (leer -> null) und persistiert sie mit den Firmendaten. */
    public static synchronized void setFirmenEmail(String email) {
        currentFirmenEmail = (email == null || email.isBlank()) ? null : email.trim();
        if (currentFirmenName != null) {
            setFirmenInfo(currentFirmenName, currentStandort, currentStundenzettelAktiviert);
        }
    }

    public static synchronized String getToken() {
        return currentToken;
    }

    /**
     * Memory is updated before the file, so after an IO failure the in-memory token still applies
     * for this run.
     */
    public static synchronized void setToken(String token) {
        currentToken = token;
        try {
            // Deleting the file on a null or blank token makes loadPersistedToken return null on
            // the next start.
            if (token == null || token.isBlank()) {
                Files.deleteIfExists(TOKEN_FILE);
            } else {
                // The folder must exist before writeString, which replaces any earlier content.
                Files.createDirectories(TOKEN_FILE.getParent());
                Files.writeString(TOKEN_FILE, token, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Persistenz ist best-effort
            System.err.println("Session-Token konnte nicht persistiert werden: " + e.getMessage());
        }
    }

    /**
     * Laedt ein zuvor persistiertes Token in den Speicher und gibt es zurueck.
     * Gibt {@code null} zurueck, wenn keines vorhanden oder die Datei leer ist.
     */
    public static synchronized String loadPersistedToken() {
        try {
            if (!Files.exists(TOKEN_FILE)) {
                return null;
            }
            // trim drops surrounding whitespace such as a trailing newline before the blank check.
            String token = Files.readString(TOKEN_FILE, StandardCharsets.UTF_8).trim();
            if (token.isBlank()) {
                return null;
            }
            // Memory is only overwritten with a non-blank token; a missing or blank file leaves
            // currentToken as it was.
            currentToken = token;
            return token;
        } catch (IOException e) {
            System.err.println("Gespeichertes Session-Token konnte nicht gelesen werden: " + e.getMessage());
            return null;
        }
    }

    public static synchronized void clear() {
        // The token file goes first; the null company branch then resets email, role and user name
        // and deletes the metadata file.
        setToken(null);
        setFirmenInfo(null, null);
    }

    public static boolean hasToken() {
        // Reads through the synchronized getter; a blank token counts as none.
        String token = getToken();
        return token != null && !token.isBlank();
    }

    // =========================================================
    // Firmeninfo
    // =========================================================

    public static synchronized String getFirmenName() {
        return currentFirmenName;
    }

    public static synchronized String getStandort() {
        return currentStandort;
    }

    /** Standort-Liste einer Firma als eigenständige Einträge (kommagetrennt gespeichert). */
    public static synchronized String[] getStandortListe() {
        // The placeholder keeps the result at one element or more.
        if (currentStandort == null || currentStandort.isBlank()) {
            return new String[]{"Standort"};
        }
        // Splits without trimming, so "Berlin, Hamburg" yields "Berlin" and " Hamburg".
        return currentStandort.split(",");
    }

    public static synchronized void setFirmenInfo(String firmenName, String standort) {
        // The two-argument form always switches the timesheet flag on.
        setFirmenInfo(firmenName, standort, true);
    }

    public static synchronized void setFirmenInfo(String firmenName, String standort, boolean stundenzettelAktiviert) {
        // Memory is set before persisting, so it holds even if the write fails.
        currentFirmenName = firmenName;
        currentStandort = standort;
        currentStundenzettelAktiviert = stundenzettelAktiviert;
        try {
            // A null name clears email, role and user name and removes the file, while location
            // and flag still take the values passed in.
            if (firmenName == null) {
                currentFirmenEmail = null;
                currentRolle = "CHEF";
                currentBenutzerName = null;
                Files.deleteIfExists(META_FILE);
            } else {
                Files.createDirectories(META_FILE.getParent());
                // LinkedHashMap keeps the key order in the file; the flag is stored as the string
                // "true" or "false".
                Map<String, String> data = new LinkedHashMap<>();
                data.put("firmenName", firmenName);
                data.put("standort", standort);
                data.put("stundenzettelAktiviert", String.valueOf(stundenzettelAktiviert));
                // Mode, role and user name are written along, so each setter that rewrites the
                // file keeps them.
                data.put("systemModus", currentSystemModus);
                // Null email and user name are left out; the loader then reads null for them.
                if (currentFirmenEmail != null) {
                    data.put("firmenEmail", currentFirmenEmail);
                }
                data.put("rolle", currentRolle);
                if (currentBenutzerName != null) {
                    data.put("benutzerName", currentBenutzerName);
                }
                Files.writeString(META_FILE, MAPPER.writeValueAsString(data), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            System.err.println("Firmendaten konnten nicht persistiert werden: " + e.getMessage());
        }
    }

    /** Lädt die gespeicherte Firmeninfo in den Speicher. */
    @SuppressWarnings("unchecked")
    public static synchronized void loadPersistedFirmenInfo() {
        try {
            // Parsing happens before any field is assigned, so a read or parse failure leaves
            // memory unchanged; a missing file keeps the defaults.
            if (Files.exists(META_FILE)) {
                // Values are taken as strings, matching what setFirmenInfo writes.
                Map<String, String> data = MAPPER.readValue(
                        Files.readString(META_FILE, StandardCharsets.UTF_8), Map.class);
                currentFirmenName = data.get("firmenName");
                currentStandort = data.get("standort");
                // Only the literal "false" disables the flag; a missing key or any other value
                // keeps it enabled.
                currentStundenzettelAktiviert = !"false".equals(data.get("stundenzettelAktiviert"));
                // Older files without systemModus derive it, e.g. flag "false" gives
                // "OHNE_STUNDENZETTEL".
                currentSystemModus = data.get("systemModus") != null
                        ? data.get("systemModus")
                        : (currentStundenzettelAktiviert ? "KOMPLETT" : "OHNE_STUNDENZETTEL");
                currentFirmenEmail = data.get("firmenEmail");
                // A missing role falls back to "CHEF".
                currentRolle = data.get("rolle") != null ? data.get("rolle") : "CHEF";
                currentBenutzerName = data.get("benutzerName");
            }
        } catch (IOException e) {
            System.err.println("Gespeicherte Firmendaten konnten nicht gelesen werden: " + e.getMessage());
        }
    }

    // =========================================================
    // Systemmodus  (Feature-Gating: gesamtes System vs. nur Stundenzettel)
    // =========================================================

    /** Setzt den Systemmodus; leer -> abgeleitet aus dem Stundenzettel-Flag. */
    public static synchronized void setSystemModus(String modus) {
        // A blank mode is derived from the current flag; any other string is taken as given,
        // without checking it against the three listed modes.
        currentSystemModus = (modus == null || modus.isBlank())
                ? (currentStundenzettelAktiviert ? "KOMPLETT" : "OHNE_STUNDENZETTEL")
                : modus;
        // Persisted only while a company name is known.
        if (currentFirmenName != null) {
            setFirmenInfo(currentFirmenName, currentStandort, currentStundenzettelAktiviert);
        }
    }

    /** {@code true}, wenn nur die Stundenzettel-Komponente eingesetzt wird. */
    public static synchronized boolean isNurStundenzettel() {
        // Only the exact string counts; any other mode, including unknown values, gives false.
        return "NUR_STUNDENZETTEL".equals(currentSystemModus);
    }

    public static synchronized boolean isStundenzettelAktiviert() {
        // Separate from the mode: setSystemModus never changes this flag.
        return currentStundenzettelAktiviert;
    }

    // =========================================================
    // Admin-Session (nur im Speicher)
    // =========================================================

    public static synchronized String getAdminToken() {
        return currentAdminToken;
    }

    public static synchronized void setAdminToken(String token) {
        // Held in memory only, unlike setToken.
        currentAdminToken = token;
    }

    public static synchronized void clearAdminToken() {
        currentAdminToken = null;
    }

    public static boolean hasAdminToken() {
        // A blank admin token counts as absent.
        String t = getAdminToken();
        return t != null && !t.isBlank();
    }
}
