/*
 * Supplies the public holidays of a year for the federal state chosen in a local properties file,
 * with HE as the default. bundesland reads that setting on every call and falls back to HE for
 * unknown codes. imJahr asks TimesheetGenerator.getHolidays for date strings and names, parses
 * them into a date-sorted map and caches that map per state and year. name and ist build on
 * imJahr, so a change made through setBundesland affects the next lookup. Read and write errors on
 * the settings file are ignored.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gesetzliche Feiertage in Deutschland – passend zum gewählten Bundesland.
 * Das Bundesland wird in den lokalen Einstellungen gespeichert.
 */
public final class Feiertage {

    /**
     * Code and display-name pairs; bundesland accepts only the codes listed here.
     */
    public static final String[][] BUNDESLAENDER = {
            {"BW", "Baden-Württemberg"}, {"BY", "Bayern"}, {"BE", "Berlin"},
            {"BB", "Brandenburg"}, {"HB", "Bremen"}, {"HH", "Hamburg"},
            {"HE", "Hessen"}, {"MV", "Mecklenburg-Vorpommern"}, {"NI", "Niedersachsen"},
            {"NW", "Nordrhein-Westfalen"}, {"RP", "Rheinland-Pfalz"}, {"SL", "Saarland"},
            {"SN", "Sachsen"}, {"ST", "Sachsen-Anhalt"}, {"SH", "Schleswig-Holstein"},
            {"TH", "Thüringen"}
    };

    /**
     * The key is the state code followed by the year digits; because every code has two letters,
     * keys cannot collide. Callers receive the cached map instance itself.
     */
    private static final Map<String, Map<LocalDate, String>> CACHE = new ConcurrentHashMap<>();

    private Feiertage() {}

    private static Path datei() {
        return Paths.get(System.getProperty("user.home"),
                ".mitarbeiterverwaltung", "einstellungen.properties");
    }

    /**
     * A missing or unreadable file yields empty Properties, so the defaults apply.
     */
    private static Properties lesen() {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(datei())) {
            p.load(in);
        } catch (Exception ignored) {
        }
        return p;
    }

    /** Gewähltes Bundesland (Kürzel); Standard HE (Hessen). */
    public static String bundesland() {
        // Read from the file on every call; an unlisted stored value such as "XX" yields HE.
        String b = lesen().getProperty("bundesland", "HE");
        for (String[] e : BUNDESLAENDER) if (e[0].equals(b)) return b;
        return "HE";
    }

    /** Anzeigename des gewählten Bundeslands. */
    public static String bundeslandName() {
        String b = bundesland();
        for (String[] e : BUNDESLAENDER) if (e[0].equals(b)) return e[1];
        return b;
    }

    public static void setBundesland(String code) {
        // Existing settings are loaded first so that other keys in the same file survive the
        // rewrite; the code is not checked here, but an unlisted value is later read back as HE.
        Properties p = lesen();
        p.setProperty("bundesland", code);
        try {
            Files.createDirectories(datei().getParent());
            try (OutputStream out = Files.newOutputStream(datei())) {
                p.store(out, "Mitarbeiterverwaltung - lokale Einstellungen");
            }
        } catch (Exception ignored) {
        }
    }

    /** Feiertage eines Jahres (Datum → Bezeichnung), aufsteigend. */
    public static Map<LocalDate, String> imJahr(int jahr) {
        String land = bundesland();
        // Computed only once per state and year; the date strings must be in ISO form (yyyy-MM-dd)
        // for LocalDate.parse, and the TreeMap sorts the entries by date.
        return CACHE.computeIfAbsent(land + jahr, k -> {
            Map<LocalDate, String> m = new TreeMap<>();
            TimesheetGenerator.getHolidays(jahr, land)
                    .forEach((d, name) -> m.put(LocalDate.parse(d), name));
            return m;
        });
    }

    /** null wenn das Datum kein Feiertag ist, sonst dessen Bezeichnung. */
    public static String name(LocalDate d) {
        // Returns null for a non-holiday, which ist relies on.
        return imJahr(d.getYear()).get(d);
    }

    public static boolean ist(LocalDate d) {
        return name(d) != null;
    }
}
