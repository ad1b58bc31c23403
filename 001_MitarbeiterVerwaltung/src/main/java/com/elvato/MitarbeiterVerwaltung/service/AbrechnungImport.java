/*
 * Reads Uber weekly statements (CSV) and DATEV payroll slips (PDF) into records, and matches the
 * names in them to employees. einlesen sorts each file by its extension. CSVs go through leseUber,
 * which detects the delimiter, finds columns by header keyword and takes dates from columns or the
 * file name. PDFs go through leseLohn, which reads the text page by page and merges follow-up
 * pages into one Beleg. zuordnen resolves a key, name and email to an employee name, checking
 * first the per-company JSON file of remembered assignments that merken writes. Problems are
 * collected as text in Ergebnis.fehler and not thrown.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Liest Uber-Wochenabrechnungen (CSV) und DATEV-Lohnabrechnungen (PDF) für die Gehalt-Seite ein
 * und ordnet die gelesenen Namen den Mitarbeitern zu.
 */
public final class AbrechnungImport {

    /**
     * email is lowercased; when there is no mail column or the cell is empty, it holds the driver
     * name instead. umsatz and bargeld come from betrag, and bargeld is 0 without a cash column.
     */
    public record UberZeile(String fahrer, String email, LocalDate von, LocalDate bis, double umsatz, double bargeld) {}
    /**
     * name is "" when no name was found on the slip; monat is the text after a month label, or
     * "MM/YYYY" from the MONAT fallback.
     */
    public record LohnZeile(String name, double brutto, String monat, String betrieb) {}
    /**
     * mitarbeiter null means no match; hinweis is "ähnlich" for a fuzzy match, a note for a
     * remembered skip, otherwise "".
     */
    public record Treffer(String mitarbeiter, String hinweis) {}

    /** Alles, was aus den Dateien gelesen wurde. */
    public static final class Ergebnis {
        public final List<UberZeile> uber = new ArrayList<>();
        public final List<LohnZeile> lohn = new ArrayList<>();
        public final List<String> fehler = new ArrayList<>();
    }

    /**
     * Shared by gemerkte and merken to read and write the assignment file as a flat
     * string-to-string JSON object.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Three alternatives: ISO year-month-day (groups 1-3), German day.month.year (4-6), and eight
     * digits year-month-day not touching other digits (7-9); datum(Matcher) picks the branch by
     * which group is set.
     */
    private static final Pattern DATUM = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})|(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})|(?<!\\d)(\\d{4})(\\d{2})(\\d{2})(?!\\d)");
    /**
     * German-format money with optional thousands dots and exactly two decimals, such as
     * "1.234,56" or "-12,50".
     */
    private static final Pattern BETRAG = Pattern.compile("-?\\d{1,3}(?:\\.\\d{3})*,\\d{2}");
    /**
     * The lookbehind on digits and dots keeps the month/year tail of a full date such as
     * "15.03.2024" from matching, because "03.2024" is preceded by a dot.
     */
    private static final Pattern MONAT = Pattern.compile("(?<![\\d.])(0[1-9]|1[0-2])[./](\\d{4})(?!\\d)");

    private AbrechnungImport() {}

    /**
     * Files are handled in list order, and one failing file adds one fehler entry without stopping
     * the rest. Uber rows are de-duplicated across all CSVs by email, start and end, so the first
     * occurrence wins. Payroll rows are not de-duplicated.
     */
    public static Ergebnis einlesen(List<File> dateien) {
        Ergebnis erg = new Ergebnis();
        Set<String> gesehen = new LinkedHashSet<>();
        for (File f : dateien) {
            String name = f.getName();
            String klein = name.toLowerCase(Locale.ROOT);
            try {
                if (f.isDirectory()) {
                    erg.fehler.add(name + ": Ordner übersprungen");
                } else if (klein.endsWith(".csv")) {
                    for (UberZeile u : leseUber(f, erg.fehler)) {
                        if (gesehen.add(u.email() + "|" + u.von() + "|" + u.bis())) erg.uber.add(u);
                    }
                } else if (klein.endsWith(".pdf")) {
                    List<LohnZeile> lohn = leseLohn(f);
                    // A PDF counts as unrecognised when none of its Belege had a gross amount.
                    if (lohn.isEmpty()) erg.fehler.add(name + ": keine Lohnabrechnung erkannt");
                    erg.lohn.addAll(lohn);
                } else {
                    erg.fehler.add(name + ": keine CSV- oder PDF-Datei");
                }
            } catch (Exception e) {
                erg.fehler.add(name + ": " + e.getMessage());
            }
        }
        return erg;
    }

    /**
     * Key into the remembered-assignment file; it relies on email already being trimmed and
     * lowercased in UberZeile.
     */
    public static String uberSchluessel(UberZeile u) {
        return "uber:" + u.email();
    }

    public static String lohnSchluessel(LohnZeile l) {
        // Normalising makes "Müller, Hans" and "hans mueller" share the key "lohn:hans mueller".
        return "lohn:" + normalisiere(l.name());
    }

    /** Gemerkte Zuordnung, dann E-Mail, dann gleicher Name, dann ähnlicher Name. */
    public static Treffer zuordnen(String schluessel, String name, String uberEmail, List<Mitarbeiter> ma) {
        // The file is read on every call, so assignments saved by merken apply immediately.
        String gemerkt = gemerkte().get(schluessel);
        if ("-".equals(gemerkt)) return new Treffer(null, "gemerkt: nicht übernehmen");
        for (Mitarbeiter m : ma) {
            // A remembered name only counts if that exact name is still in ma; otherwise matching
            // falls through to email and name.
            if (gemerkt != null && gemerkt.equals(m.getName())) return new Treffer(m.getName(), "");
        }
        if (uberEmail != null && !uberEmail.isBlank()) {
            for (Mitarbeiter m : ma) {
                if (m.getName() != null && m.getEmail() != null
                        && m.getEmail().trim().equalsIgnoreCase(uberEmail.trim())) return new Treffer(m.getName(), "");
            }
        }
        String n = normalisiere(name);
        // Stops here so an employee whose name also normalises to "" is not matched exactly.
        if (n.isEmpty()) return new Treffer(null, "");
        for (Mitarbeiter m : ma) {
            if (m.getName() != null && normalisiere(m.getName()).equals(n)) return new Treffer(m.getName(), "");
        }
        for (Mitarbeiter m : ma) {
            // No ranking: the first employee in list order that passes aehnlich wins.
            if (m.getName() != null && aehnlich(normalisiere(m.getName()), n)) return new Treffer(m.getName(), "ähnlich");
        }
        return new Treffer(null, "");
    }

    /** Übernimmt die Zuordnungen (Schlüssel → Mitarbeitername, "-" = nicht übernehmen) in die Datei. */
    public static synchronized void merken(Map<String, String> zuordnungen) {
        // Read, merge and write: keys passed in overwrite old values, and all other keys stay.
        // Both methods are synchronized on the class, so a merge can't interleave with a read.
        // Write errors are only printed.
        Map<String, String> alle = gemerkte();
        alle.putAll(zuordnungen);
        try {
            Files.createDirectories(datei().getParent());
            Files.writeString(datei(), MAPPER.writeValueAsString(alle), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("Zuordnungen konnten nicht gespeichert werden: " + e.getMessage());
        }
    }

    /**
     * Returns a fresh mutable map; a missing file or unreadable JSON gives an empty map.
     */
    private static synchronized Map<String, String> gemerkte() {
        try {
            if (Files.exists(datei())) {
                return new HashMap<>(MAPPER.readValue(Files.readString(datei(), StandardCharsets.UTF_8),
                        new TypeReference<Map<String, String>>() {}));
            }
        } catch (Exception e) {
            System.err.println("Zuordnungen konnten nicht gelesen werden: " + e.getMessage());
        }
        return new HashMap<>();
    }

    /**
     * One file per company in the user's home folder. Characters outside A-Z, a-z, 0-9, "_" and
     * "-" become "_", so "Müller GmbH" gives "M_ller_GmbH"; a blank or null company gives
     * "standard".
     */
    private static Path datei() {
        String firma = SessionManager.getFirmenName();
        String teil = (firma == null || firma.isBlank())
                ? "standard" : firma.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        return Paths.get(System.getProperty("user.home"), ".mitarbeiterverwaltung",
                "abrechnung_zuordnung_" + teil + ".json");
    }

    // ===================== Uber-CSV =====================

    private static List<UberZeile> leseUber(File f, List<String> fehler) throws Exception {
        String text = Files.readString(f.toPath(), StandardCharsets.UTF_8);
        // Drops a UTF-8 byte order mark so the first header cell still matches its keyword.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String kopfZeile = text.lines().filter(l -> !l.isBlank()).findFirst().orElse("");
        char trenner = ';';
        long meiste = -1;
        // The delimiter with the most occurrences in the first non-blank line wins. A tie keeps
        // the earlier candidate, because the comparison is strict. With no candidate at all, the
        // result is ';'.
        for (char c : new char[]{';', ',', '\t'}) {
            long anzahl = kopfZeile.chars().filter(x -> x == c).count();
            if (anzahl > meiste) { meiste = anzahl; trenner = c; }
        }
        List<List<String>> zeilen = csv(text, trenner);
        // Blank rows are removed before the header is taken, so row numbers in messages count
        // non-blank rows with the header as row 1.
        zeilen.removeIf(z -> z.stream().allMatch(String::isBlank));
        List<UberZeile> liste = new ArrayList<>();
        if (zeilen.isEmpty()) {
            fehler.add(f.getName() + ": keine Uber-Spalten erkannt");
            return liste;
        }
        List<String> kopf = zeilen.get(0).stream().map(AbrechnungImport::falte).toList();
        int vorname = spalte(kopf, "vorname", "first name");
        int nachname = spalte(kopf, "nachname", "last name");
        // Separate first-name and last-name columns take precedence; a single name column is only
        // searched when one of them is missing.
        int name = vorname >= 0 && nachname >= 0 ? -1 : namensSpalte(kopf);
        int mail = spalte(kopf, "mail");
        int umsatz = spalte(kopf, "gesamtumsatz", "umsatz", "earnings", "einnahmen", "total");
        int bar = spalte(kopf, "bargeld", "cash", "bar");
        int von = wortSpalte(kopf, "von", "start", "beginn", "from");
        int bis = wortSpalte(kopf, "bis", "ende", "end", "to");
        // Only a driver name and revenue are required; dates may come from the file name, and cash
        // defaults to 0.
        if ((name < 0 && (vorname < 0 || nachname < 0)) || umsatz < 0) {
            fehler.add(f.getName() + ": keine Uber-Spalten erkannt");
            return liste;
        }
        // Up to the first two valid dates in the file name serve as start and end for every row
        // when the file has no von/bis columns.
        List<LocalDate> ausName = new ArrayList<>();
        Matcher m = DATUM.matcher(f.getName());
        while (m.find() && ausName.size() < 2) {
            LocalDate d = datum(m);
            if (d != null) ausName.add(d);
        }
        for (int i = 1; i < zeilen.size(); i++) {
            List<String> z = zeilen.get(i);
            String fahrer = name >= 0 ? zelle(z, name)
                    : (zelle(z, vorname) + " " + zelle(z, nachname)).trim();
            if (fahrer.isBlank()) continue;
            // If a von column exists but its cell holds no valid date, the file-name dates are not
            // used, and the row is reported without a period.
            LocalDate a = von >= 0 ? datum(zelle(z, von)) : ausName.size() == 2 ? ausName.get(0) : null;
            LocalDate b = bis >= 0 ? datum(zelle(z, bis)) : ausName.size() == 2 ? ausName.get(1) : null;
            if (a == null || b == null) {
                fehler.add(f.getName() + ": Zeile " + (i + 1) + " ohne Zeitraum");
                continue;
            }
            try {
                // Falling back to the driver name keeps the de-duplication key and uberSchluessel
                // apart for different drivers without email.
                String email = mail >= 0 && !zelle(z, mail).isBlank() ? zelle(z, mail) : fahrer;
                liste.add(new UberZeile(fahrer.trim(), email.trim().toLowerCase(Locale.ROOT), a, b,
                        betrag(zelle(z, umsatz)), bar >= 0 ? betrag(zelle(z, bar)) : 0));
            } catch (NumberFormatException e) {
                fehler.add(f.getName() + ": Zeile " + (i + 1) + " nicht lesbar");
            }
        }
        return liste;
    }

    /** Zerlegt CSV-Text; Felder dürfen in Anführungszeichen stehen ("" = Anführungszeichen). */
    private static List<List<String>> csv(String text, char trenner) {
        List<List<String>> zeilen = new ArrayList<>();
        List<String> zeile = new ArrayList<>();
        StringBuilder feld = new StringBuilder();
        boolean zitat = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (zitat) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') { feld.append('"'); i++; }
                else if (c == '"') zitat = false;
                else feld.append(c);
            } else if (c == '"') {
                zitat = true;
            } else if (c == trenner) {
                zeile.add(feld.toString()); feld.setLength(0);
            } else if (c == '\n') {
                zeile.add(feld.toString()); feld.setLength(0);
                zeilen.add(zeile); zeile = new ArrayList<>();
            } else if (c != '\r') {
                feld.append(c);
            }
        }
        zeile.add(feld.toString());
        zeilen.add(zeile);
        return zeilen;
    }

    private static String zelle(List<String> z, int i) {
        // Short rows give "" for missing trailing cells.
        return i < z.size() ? z.get(i).trim() : "";
    }

    /** Erste Spalte, deren Kopf ein Stichwort enthält (Stichwörter in Reihenfolge). */
    private static int spalte(List<String> kopf, String... stichwoerter) {
        for (String s : stichwoerter) {
            for (int i = 0; i < kopf.size(); i++) if (kopf.get(i).contains(s)) return i;
        }
        return -1;
    }

    /** Namensspalte; Kennungsspalten wie „Fahrer-UUID“ zählen nicht. */
    private static int namensSpalte(List<String> kopf) {
        // "fahrer" is tried before "driver" and "name"; a header containing "uuid" or the whole
        // word "id" is skipped, e.g. "fahrer id".
        for (String s : new String[]{"fahrer", "driver", "name"}) {
            for (int i = 0; i < kopf.size(); i++) {
                String k = kopf.get(i);
                if (k.contains(s) && !k.contains("uuid") && !woerter(k).contains("id")) return i;
            }
        }
        return -1;
    }

    /** Wie spalte, aber nur ganze Wörter („total“ ist nicht „to“). */
    private static int wortSpalte(List<String> kopf, String... stichwoerter) {
        for (String s : stichwoerter) {
            for (int i = 0; i < kopf.size(); i++) if (woerter(kopf.get(i)).contains(s)) return i;
        }
        return -1;
    }

    private static List<String> woerter(String s) {
        // Expects text already folded to lowercase; a leading separator yields an empty first
        // element.
        return Arrays.asList(s.split("[^a-z0-9]+"));
    }

    /** Kleinbuchstaben, Umlaute ausgeschrieben. */
    private static String falte(String s) {
        // Lowercasing uses German rules; umlauts become two letters, so "Straße" becomes
        // "strasse".
        return s.trim().toLowerCase(Locale.GERMAN)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
    }

    /** "1.234,56 €", "1,234.56", "12,5" → Zahl; leer = 0. */
    static double betrag(String s) {
        // The later of dot and comma is the decimal mark: "1.234,56 €" becomes "1234.56",
        // "1,234.56" becomes "1234.56", and "12,5" becomes "12.5". Non-numeric text throws
        // NumberFormatException.
        String t = s.replace("€", "").replace(" ", "").replace("\u00A0", "");
        if (t.isEmpty()) return 0;
        int punkt = t.lastIndexOf('.'), komma = t.lastIndexOf(',');
        if (punkt >= 0 && komma >= 0) {
            t = komma > punkt ? t.replace(".", "").replace(',', '.') : t.replace(",", "");
        } else if (komma >= 0) {
            t = t.replace(',', '.');
        }
        return Double.parseDouble(t);
    }

    private static LocalDate datum(String s) {
        Matcher m = DATUM.matcher(s);
        // Only the first date-like match is used; no match or an invalid date gives null.
        return m.find() ? datum(m) : null;
    }

    private static LocalDate datum(Matcher m) {
        // LocalDate.of throws for impossible values such as day 31 in February, and that becomes
        // null.
        try {
            if (m.group(1) != null) return LocalDate.of(zahl(m, 1), zahl(m, 2), zahl(m, 3));
            if (m.group(4) != null) return LocalDate.of(zahl(m, 6), zahl(m, 5), zahl(m, 4));
            return LocalDate.of(zahl(m, 7), zahl(m, 8), zahl(m, 9));
        } catch (Exception e) {
            return null;
        }
    }

    private static int zahl(Matcher m, int gruppe) {
        return Integer.parseInt(m.group(gruppe));
    }

    // ===================== DATEV-Lohnabrechnung =====================

    /** Eine Abrechnung; Folgeseiten ohne eigene Summe gehören dazu. */
    private static final class Beleg {
        String name, monat = "", betrieb = "";
        Double brutto;
    }

    /**
     * A page starts a new Beleg when it is the first page, when both pages carry different names,
     * or when both carry a gross amount. Otherwise it only fills gaps in the current one. For
     * example, page 1 "A" with gross, page 2 "A" without gross and page 3 "B" give two Belege.
     * Belege without a gross amount are dropped.
     */
    private static List<LohnZeile> leseLohn(File f) throws Exception {
        PdfReader reader = new PdfReader(f.getPath());
        List<Beleg> belege = new ArrayList<>();
        try {
            Beleg aktuell = null;
            for (int p = 1; p <= reader.getNumberOfPages(); p++) {
                Beleg seite = seite(PdfTextExtractor.getTextFromPage(reader, p));
                boolean neu = aktuell == null
                        || (seite.name != null && aktuell.name != null && !seite.name.equals(aktuell.name))
                        || (seite.brutto != null && aktuell.brutto != null);
                if (neu) {
                    aktuell = seite;
                    belege.add(aktuell);
                    continue;
                }
                if (aktuell.name == null) aktuell.name = seite.name;
                if (aktuell.brutto == null) aktuell.brutto = seite.brutto;
                if (aktuell.monat.isEmpty()) aktuell.monat = seite.monat;
                if (aktuell.betrieb.isEmpty()) aktuell.betrieb = seite.betrieb;
            }
        } finally {
            // Closing in finally releases the PDF even when text extraction throws.
            reader.close();
        }
        List<LohnZeile> liste = new ArrayList<>();
        for (Beleg b : belege) {
            if (b.brutto != null) liste.add(new LohnZeile(b.name == null ? "" : b.name, b.brutto, b.monat, b.betrieb));
        }
        return liste;
    }

    /**
     * Scans the trimmed lines once and keeps the first value found per field; "Name:" labels and
     * the MONAT pattern over the whole page are only fallbacks.
     */
    private static Beleg seite(String text) {
        Beleg b = new Beleg();
        List<String> zeilen = text.lines().map(String::trim).toList();
        for (int i = 0; i < zeilen.size(); i++) {
            String z = zeilen.get(i);
            String klein = z.toLowerCase(Locale.GERMAN);
            // The result is -1 when neither spelling is present.
            int k = Math.max(klein.indexOf("gesamt-brutto"), klein.indexOf("gesamtbrutto"));
            if (b.brutto == null && k >= 0) {
                String gefunden = ersterBetrag(z.substring(k));
                // With no amount after the label on its own line, the first amount on any later
                // line is taken, however far down.
                for (int j = i + 1; gefunden == null && j < zeilen.size(); j++) gefunden = ersterBetrag(zeilen.get(j));
                if (gefunden != null) b.brutto = betrag(gefunden);
            }
            // A salutation alone on a line means the name is on the next non-blank line; "Herr Max
            // Muster" on one line gives "Max Muster".
            if (b.name == null && z.matches("(?i)(herrn?|frau)")) {
                for (int j = i + 1; j < zeilen.size(); j++) {
                    if (!zeilen.get(j).isBlank()) { b.name = zeilen.get(j); break; }
                }
            } else if (b.name == null && z.matches("(?i)(herrn?|frau)\\s+\\S.*")) {
                b.name = z.replaceFirst("(?i)^(herrn?|frau)\\s+", "");
            }
            if (b.monat.isEmpty()) b.monat = nach(z, "Abrechnung für", "Abrechnungsmonat");
            if (b.betrieb.isEmpty()) b.betrieb = nach(z, "Betrieb", "Firma");
        }
        if (b.name == null) {
            for (String z : zeilen) {
                String n = nach(z, "Name:");
                if (!n.isEmpty()) { b.name = n; break; }
            }
        }
        if (b.monat.isEmpty()) {
            Matcher m = MONAT.matcher(text);
            if (m.find()) b.monat = m.group(1) + "/" + m.group(2);
        }
        return b;
    }

    private static String ersterBetrag(String s) {
        Matcher m = BETRAG.matcher(s);
        return m.find() ? m.group() : null;
    }

    /** Der Rest der Zeile hinter einem der Wörter, ohne führenden Doppelpunkt; sonst "". */
    private static String nach(String zeile, String... woerter) {
        for (String w : woerter) {
            int i = zeile.toLowerCase(Locale.GERMAN).indexOf(w.toLowerCase(Locale.GERMAN));
            if (i >= 0) {
                String rest = zeile.substring(i + w.length()).replaceFirst("^\\s*:?\\s*", "").trim();
                if (!rest.isEmpty()) return rest;
            }
        }
        return "";
    }

    // ===================== Namen =====================

    /** Klein, Umlaute ausgeschrieben, einfache Leerzeichen, „Nachname, Vorname“ umgedreht. */
    static String normalisiere(String name) {
        if (name == null) return "";
        String n = falte(name).replaceAll("\\s+", " ");
        int komma = n.indexOf(',');
        if (komma >= 0) n = (n.substring(komma + 1).trim() + " " + n.substring(0, komma).trim()).trim();
        return n;
    }

    /**
     * The names count as similar when they have the same words in any order, when one contains the
     * other, or when the edit distance is at most 2. Containment lets "hans" match "hans mueller".
     */
    private static boolean aehnlich(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        List<String> wa = new ArrayList<>(List.of(a.split(" "))), wb = new ArrayList<>(List.of(b.split(" ")));
        wa.sort(null);
        wb.sort(null);
        return wa.equals(wb) || a.contains(b) || b.contains(a) || abstand(a, b) <= 2;
    }

    /** Levenshtein-Abstand. */
    private static int abstand(String a, String b) {
        int[] vorher = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) vorher[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] jetzt = new int[b.length() + 1];
            jetzt[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int kosten = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                jetzt[j] = Math.min(Math.min(jetzt[j - 1] + 1, vorher[j] + 1), vorher[j - 1] + kosten);
            }
            vorher = jetzt;
        }
        return vorher[b.length()];
    }
}
