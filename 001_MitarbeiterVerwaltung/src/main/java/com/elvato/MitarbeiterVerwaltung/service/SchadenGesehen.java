/*
 * Records which damage reports have been seen, in a per-company text file in the user's home
 * directory with one key per line. schluessel builds a key from folder and file name. merken and
 * alleMerken read the whole set, add to it and rewrite the file, and istErsterStart reports
 * whether that file exists yet. All public methods are synchronized on the class, file errors are
 * ignored, and the company active in SessionManager picks the file on each call.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Merkt sich, welche Schadensmeldungen bereits gesehen wurden.
 * Gespeichert je Firma in einer Datei auf diesem Gerät.
 */
public final class SchadenGesehen {

    private SchadenGesehen() {}

    private static Path datei() {
        String firma = SessionManager.getFirmenName();
        // Same sanitizing as the email history: characters outside A–Z, a–z, digits, "_" and "-"
        // become "_".
        String teil = (firma == null || firma.isBlank())
                ? "standard" : firma.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        return Paths.get(System.getProperty("user.home"),
                ".mitarbeiterverwaltung", "schaden_gesehen_" + teil + ".txt");
    }

    /** Kennung einer Meldung: Ordner + Dateiname. */
    public static String schluessel(String ordner, String dateiname) {
        return ordner + "/" + dateiname;
    }

    public static synchronized Set<String> laden() {
        try {
            if (Files.exists(datei()))
                return new LinkedHashSet<>(Files.readAllLines(
                        datei(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        return new LinkedHashSet<>();
    }

    public static synchronized void merken(String schluessel) {
        Set<String> s = laden();
        // Skips the write when the key is already present; the first write creates the file, which
        // ends the first-start state.
        if (!s.add(schluessel)) return; // schon bekannt
        try {
            Files.createDirectories(datei().getParent());
            Files.write(datei(), s, StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /** Datei noch nicht angelegt = erster Start. */
    public static synchronized boolean istErsterStart() {
        return !Files.exists(datei());
    }

    /** Mehrere Meldungen auf einmal merken. */
    public static synchronized void alleMerken(Set<String> schluessel) {
        // Writes even when nothing new is added, so passing an empty set still creates an empty
        // file and makes istErsterStart return false.
        Set<String> s = laden();
        s.addAll(schluessel);
        try {
            Files.createDirectories(datei().getParent());
            Files.write(datei(), s, StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }
}
