/*
 * Keeps a per-company list of recently used email addresses, newest first and capped at 25, stored
 * as a JSON array of strings in the user's home directory. Each public operation reads the whole
 * file, changes the list in memory and writes it back. The methods are synchronized on the class
 * so that these read-modify-write steps do not interleave within one process. The file name comes
 * from the company active in SessionManager at the moment of the call. Read and write errors are
 * printed and swallowed, and a missing or unreadable file counts as an empty list.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Merkt sich die zuletzt verwendeten Mitarbeiter-E-Mail-Adressen.
 * Gespeichert je Firma in einer Datei im Benutzerverzeichnis (neueste zuerst).
 */
public final class EmailVerlauf {

    private static final int MAX_EINTRAEGE = 25;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private EmailVerlauf() {}

    // Je Firma eine eigene Verlauf-Datei.
    private static Path datei() {
        String firma = SessionManager.getFirmenName();
        // Every character other than A–Z, a–z, digits, underscore and hyphen becomes "_": "Müller
        // & Co" gives "M_ller___Co", so the file is email_verlauf_M_ller___Co.json.
        String teil = (firma == null || firma.isBlank())
                ? "standard"
                : firma.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        return Paths.get(System.getProperty("user.home"), ".mitarbeiterverwaltung",
                "email_verlauf_" + teil + ".json");
    }

    /** Zuletzt verwendete Adressen, neueste zuerst. */
    public static synchronized List<String> laden() {
        try {
            Path d = datei();
            if (Files.exists(d)) {
                // Wrapped in a new ArrayList so that merken and entfernen can modify the returned
                // list.
                return new ArrayList<>(MAPPER.readValue(
                        Files.readString(d, StandardCharsets.UTF_8),
                        new TypeReference<List<String>>() {}));
            }
        } catch (Exception e) {
            System.err.println("E-Mail-Verlauf konnte nicht gelesen werden: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    /** Adresse an die Spitze setzen (entfernt Duplikate, begrenzt die Liste). */
    public static synchronized void merken(String adresse) {
        // A null or malformed address is ignored without an error.
        if (!istGueltig(adresse == null ? null : adresse.trim())) return;
        String a = adresse.trim();
        List<String> liste = laden();
        liste.removeIf(x -> x.equalsIgnoreCase(a));
        // After the insert the list is cut from the end back to 25 entries, so the oldest address
        // drops out.
        liste.add(0, a);
        while (liste.size() > MAX_EINTRAEGE) liste.remove(liste.size() - 1);
        speichern(liste);
    }

    /** Eine Adresse aus dem Verlauf löschen. */
    public static synchronized void entfernen(String adresse) {
        List<String> liste = laden();
        // adresse must not be null; the match is trimmed and case-insensitive.
        liste.removeIf(x -> x.equalsIgnoreCase(adresse.trim()));
        speichern(liste);
    }

    /** Den gesamten Verlauf löschen. */
    public static synchronized void leeren() {
        // Writes an empty array rather than deleting the file.
        speichern(new ArrayList<>());
    }

    private static void speichern(List<String> liste) {
        try {
            Path d = datei();
            Files.createDirectories(d.getParent());
            Files.writeString(d, MAPPER.writeValueAsString(liste), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("E-Mail-Verlauf konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    /** Einfache Prüfung, ob "x@y.z" nach einer E-Mail aussieht. */
    static boolean istGueltig(String a) {
        return a != null && a.toLowerCase(Locale.ROOT).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
