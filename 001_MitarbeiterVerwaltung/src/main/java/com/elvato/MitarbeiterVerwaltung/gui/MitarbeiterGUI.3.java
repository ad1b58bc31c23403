package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokumentStatus;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SchadenGesehen;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class MitarbeiterGUI extends JFrame {
    private DatabaseService dbService;

    /** Ein Hinweis für die Übersicht; art bestimmt die Art der Anzeige. */
    private record Hinweis(String art, String titel, List<String> kurz, List<String> details,
                           List<String[]> dateien, List<Map<String, Object>> meldungen) {
        /**
         * The shorter constructors fill dateien and meldungen with empty lists.
         */
        Hinweis(String art, String titel, List<String> kurz, List<String> details) {
            this(art, titel, kurz, details, List.of(), List.of());
        }
        Hinweis(String art, String titel, List<String> kurz, List<String> details, List<String[]> dateien) {
            this(art, titel, kurz, details, dateien, List.of());
        }
    }

    /** Stabiler Schlüssel einer Fahrer-Mitteilung für den „Gesehen"-Speicher. */
    private static String meldungKey(Map<String, Object> m) { return "meldung:" + m.get("id"); }

    private JPanel hinweisListe;
    private final Set<String> offeneHinweise = new HashSet<>();
    private static final DateTimeFormatter DATUM_DE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    // ── Fahrzeug-Status ─────────────────────────────────────────────────────

    /** Prüft alle Autos: fehlende Unterlagen + bald/ schon abgelaufene TÜV/Konzession. */
    private void ladeHinweise() {
        if (hinweisListe == null) return;
        new SwingWorker<List<Hinweis>, Void>() {
            @Override protected List<Hinweis> doInBackground() throws Exception {
                // This call is outside any try, so if it fails the whole worker fails and done()
                // shows the connection message instead of any hints.
                List<Auto> autos = dbService.ladeAlleAutos();

                Map<String, AutoDokumentStatus> status = new HashMap<>();
                // If the document status cannot be loaded, the map stays empty and every car is
                // then listed as missing all three documents.
                try {
                    List<String> kz = autos.stream().map(Auto::getKennzeichen).toList();
                    if (!kz.isEmpty())
                        for (AutoDokumentStatus s : dbService.ladeAutoDokumentStatus(new ArrayList<>(kz)))
                            status.put(s.getKennzeichen(), s);
                } catch (Exception ignore) {}

                LocalDate heute = LocalDate.now();
                // Each K list holds the short labels and the matching D list holds the detail
                // lines; both get one entry per hit.
                List<String> fehlK = new ArrayList<>(), fehlD = new ArrayList<>();
                List<String> abK = new ArrayList<>(), abD = new ArrayList<>();
                List<String> baldK = new ArrayList<>(), baldD = new ArrayList<>();

                for (Auto a : autos) {
                    String kz = a.getKennzeichen();
                    String ort = (a.getStandort() != null && !a.getStandort().isBlank())
                            ? " · " + a.getStandort() : "";

                    AutoDokumentStatus s = status.get(kz);
                    List<String> fehlt = new ArrayList<>();
                    // A car with no status row counts as missing Fahrzeugschein, Konzession and
                    // TÜV.
                    if (s == null || !s.isFahrzeugschein()) fehlt.add("Fahrzeugschein");
                    if (s == null || !s.isKonzession())     fehlt.add("Konzession");
                    if (s == null || !s.isTuev())           fehlt.add("TÜV");
                    if (!fehlt.isEmpty()) {
                        fehlK.add(kz);
                        fehlD.add(kz + "  —  fehlt: " + String.join(", ", fehlt) + ort);
                    }

                    pruefeDatum(kz, ort, "TÜV", a.getTuevEnddatum(), heute, abK, abD, baldK, baldD);
                    pruefeDatum(kz, ort, "Konzession", a.getKonzessionEnddatum(), heute, abK, abD, baldK, baldD);
                }

                // Wartung fällig/bald (KM-Stände nur laden, wenn ein Auto ein km-Intervall hat)
                List<String> wartK = new ArrayList<>(), wartD = new ArrayList<>();
                int wartFaellig = 0;
                try {
                    Map<String, Integer> km = Map.of();
                    // Mileages are only fetched when some car has a positive km interval;
                    // otherwise the map is empty and every lookup gives null.
                    if (autos.stream().anyMatch(a -> a.getWartungKm() != null && a.getWartungKm() > 0))
                        km = dbService.ladeKmStaende();
                    for (Auto a : autos) {
                        String kz = a.getKennzeichen();
                        if (kz == null) continue;
                        // The mileage map is keyed by the trimmed, upper-cased plate, so the
                        // lookup must normalise the same way.
                        Wartung.Ergebnis w = Wartung.pruefen(a, km.get(kz.trim().toUpperCase()), heute);
                        if (w.stand() != Wartung.Stand.FAELLIG && w.stand() != Wartung.Stand.BALD) continue;
                        // Only FAELLIG is counted here; BALD cars are still listed but do not make
                        // the hint "wartungfaellig".
                        if (w.stand() == Wartung.Stand.FAELLIG) wartFaellig++;
                        wartK.add(kz);
                        wartD.add(kz + "  —  " + (w.stand() == Wartung.Stand.FAELLIG
                                ? "Wartung fällig: " : "Wartung bald: ") + w.text());
                    }
                } catch (Exception ignore) { /* KM-Stand/Daten nicht erreichbar — still übergehen */ }

                List<Hinweis> ergebnis = new ArrayList<>();
                // Offene Krank-/Urlaubsmeldungen der Fahrer
                try {
                    List<Map<String, Object>> abw = dbService.ladeAbwesenheiten();
                    urlaubAktualisieren(abw);
                    List<Map<String, Object>> krank = new ArrayList<>(), urlaub = new ArrayList<>();
                    List<String> kK = new ArrayList<>(), uK = new ArrayList<>();
                    for (Map<String, Object> a : abw) {
                        if (!"OFFEN".equals(a.get("status"))) continue;
                        String name = String.valueOf(a.getOrDefault("fahrerName", "?"));
                        if ("KRANK".equals(a.get("typ"))) { krank.add(a); kK.add(name); }
                        else if ("URLAUB".equals(a.get("typ"))) { urlaub.add(a); uK.add(name); }
                    }
                    if (!krank.isEmpty())
                        ergebnis.add(new Hinweis("krank", krank.size()
                                + (krank.size() == 1 ? " neue Krankmeldung" : " neue Krankmeldungen"),
                                kK, kK, List.of(), krank));
                    if (!urlaub.isEmpty())
                        ergebnis.add(new Hinweis("urlaub", urlaub.size()
                                + (urlaub.size() == 1 ? " Urlaubsantrag" : " Urlaubsanträge") + " zu entscheiden",
                                uK, uK, List.of(), urlaub));
                } catch (Exception ignore) {}

                // Schäden/Mängel, die Fahrer in der App gemeldet haben. Merken, welche PDFs
                // dazugehören (Doppeleintrag vermeiden).
                Set<String> pdfMitMeldung = new HashSet<>();
                // This block must run before the PDF block, which reads pdfMitMeldung.
                try {
                    Set<String> gesehenM = SchadenGesehen.laden();
                    List<Map<String, Object>> offen = new ArrayList<>();
                    List<String> mK = new ArrayList<>(), mD = new ArrayList<>();
                    int neuM = 0, schaeden = 0, maengel = 0;
                    for (Map<String, Object> m : dbService.ladeMeldungen(30)) {
                        // The PDF is recorded before the ERLEDIGT check, so the PDF of a finished
                        // report is also kept out of the PDF hint below.
                        if (m.get("pdfDatei") != null)
                            pdfMitMeldung.add(ordnerName(String.valueOf(m.get("kennzeichen")))
                                    + "/" + m.get("pdfDatei"));
                        // Erledigte Meldungen nicht anzeigen
                        if ("ERLEDIGT".equals(m.get("status"))) continue;
                        offen.add(m);
                        // A report is new when its "meldung:<id>" key is not in the stored seen
                        // set.
                        if (!gesehenM.contains(meldungKey(m))) neuM++;
                        // Any type other than MANGEL, including a missing one, counts as a
                        // Schaden.
                        if ("MANGEL".equals(m.get("typ"))) maengel++; else schaeden++;
                        mK.add(String.valueOf(m.get("kennzeichen")));
                        mD.add(String.valueOf(m.get("kennzeichen")));
                    }
                    if (!offen.isEmpty()) {
                        List<String> teile = new ArrayList<>();
                        if (schaeden > 0) teile.add(schaeden + (schaeden == 1 ? " Schaden" : " Schäden"));
                        if (maengel > 0) teile.add(maengel + (maengel == 1 ? " Mangel" : " Mängel"));
                        String titel = String.join(" + ", teile) + " offen"
                                + (neuM > 0 ? " (" + neuM + " neu)" : "");
                        ergebnis.add(new Hinweis(neuM > 0 ? "meldung" : "meldungalt",
                                titel, mK, mD, List.of(), offen));
                    }
                } catch (Exception ignore) {}

                // Schadensmeldungen (PDFs) der letzten 30 Tage, ohne die schon als Meldung erfassten
                try {
                    Map<String, String> kzZuOrdner = new HashMap<>();
                    // This maps folder name to plate; if two plates give the same folder name, the
                    // later car wins.
                    for (Auto a : autos) kzZuOrdner.put(ordnerName(a.getKennzeichen()), a.getKennzeichen());
                    Set<String> gesehen = SchadenGesehen.laden();
                    List<String> sK = new ArrayList<>(), sD = new ArrayList<>();
                    List<String[]> sDateien = new ArrayList<>();
                    int neu = 0;
                    for (Map<String, Object> s : dbService.ladeSchadensmeldungen(30)) {
                        String ordner = String.valueOf(s.get("ordner"));
                        String datei = String.valueOf(s.get("dateiname"));
                        if (pdfMitMeldung.contains(ordner + "/" + datei)) continue;
                        // Without a matching car the folder name itself is shown, with underscores
                        // turned into spaces.
                        String kz = kzZuOrdner.getOrDefault(ordner, ordner.replace('_', ' '));
                        boolean istNeu = !gesehen.contains(SchadenGesehen.schluessel(ordner, datei));
                        if (istNeu) neu++;
                        String wann = schadenZeit(datei);
                        sK.add(kz);
                        sD.add(kz + "  —  gemeldet " + wann);
                        // Each entry is {folder, file, "neu" or ""}.
                        sDateien.add(new String[]{ordner, datei, istNeu ? "neu" : ""});
                    }
                    // With new PDFs the title counts only the new ones; otherwise it gives the
                    // total for the last 30 days.
                    if (!sD.isEmpty())
                        ergebnis.add(new Hinweis(neu > 0 ? "schaden" : "schadenalt",
                                neu > 0 ? neu + (neu == 1 ? " neue Schadensmeldung" : " neue Schadensmeldungen")
                                        : sD.size() + " Schadensmeldung" + (sD.size() == 1 ? "" : "en") + " (letzte 30 Tage)",
                                sK, sD, sDateien));
                } catch (Exception ignore) {}

                if (!wartK.isEmpty())
                    ergebnis.add(new Hinweis(wartFaellig > 0 ? "wartungfaellig" : "wartung",
                            wartK.size() + (wartK.size() == 1 ? " Auto" : " Autos")
                                    + " zur Wartung" + (wartFaellig > 0 ? " (" + wartFaellig + " fällig)" : ""),
                            wartK, wartD));
                if (!abK.isEmpty())
                    ergebnis.add(new Hinweis("danger", abK.size() + " abgelaufen", abK, abD));
                if (!baldK.isEmpty())
                    ergebnis.add(new Hinweis("warning", baldK.size() + " laufen in 30 Tagen ab", baldK, baldD));
                if (!fehlK.isEmpty())
                    ergebnis.add(new Hinweis("fehlt",
                            fehlK.size() + (fehlK.size() == 1 ? " Auto" : " Autos") + " mit fehlenden Unterlagen",
                            fehlK, fehlD));
                // "ok" is decided before the employee hints are added, so employee hints never
                // suppress it.
                if (ergebnis.isEmpty())
                    ergebnis.add(new Hinweis("ok", "Fahrzeuge in Ordnung",
                            List.of("Keine fehlenden Unterlagen, kein Ablauf in den nächsten 30 Tagen."), List.of()));

                // Neu eingestellte und gekündigte Mitarbeiter
                try {
                    LocalDate grenze = heute.minusDays(30);
                    List<String> neuK = new ArrayList<>(), neuD = new ArrayList<>();
                    List<String> wegK = new ArrayList<>(), wegD = new ArrayList<>();
                    List<Mitarbeiter> alleMa = dbService.ladeAlleMitarbeiter();

                    // Mitarbeiter-Unterlagen: Ablauf 30 Tage voraus bzw. schon abgelaufen
                    try {
                        // LinkedHashMap keeps the order of alleMa for the status query.
                        Map<Integer, Mitarbeiter> aktive = new LinkedHashMap<>();
                        for (Mitarbeiter m : alleMa) if (m.isAktiv()) aktive.put(m.getMitarbeiterNummer(), m);
                        List<String> mAbK = new ArrayList<>(), mAbD = new ArrayList<>();
                        List<String> mBaldK = new ArrayList<>(), mBaldD = new ArrayList<>();
                        if (!aktive.isEmpty()) {
                            for (Map<String, Object> st : dbService.ladeMitarbeiterUnterlagenStatus(
                                    new ArrayList<>(aktive.keySet()))) {
                                // Rows whose number is not an active employee are skipped.
                                Mitarbeiter m = aktive.get(((Number) st.get("nr")).intValue());
                                if (m == null) continue;
                                String name = m.getName() != null ? m.getName() : "Nr. " + m.getMitarbeiterNummer();
                                // TYPEN and NAMEN are parallel arrays; the status key is TYPEN[i]
                                // + "Ablauf".
                                for (int i = 0; i < MitarbeiterUnterlagenDialog.TYPEN.length; i++) {
                                    Object ab = st.get(MitarbeiterUnterlagenDialog.TYPEN[i] + "Ablauf");
                                    LocalDate d = ab == null ? null : parseDatumFlexibel(String.valueOf(ab));
                                    if (d == null) continue;
                                    String art = MitarbeiterUnterlagenDialog.NAMEN[i];
                                    // A negative count means expired; 0 to 30 inclusive means due
                                    // soon. With today 01.03. an end date of 31.03. gives 30 and
                                    // is still listed.
                                    long tage = ChronoUnit.DAYS.between(heute, d);
                                    if (tage < 0) {
                                        mAbK.add(name + " (" + art + ")");
                                        mAbD.add(name + "  —  " + art + " abgelaufen seit "
                                                + d.format(DATUM_DE) + " (vor " + (-tage)
                                                + (tage == -1 ? " Tag)" : " Tagen)"));
                                    } else if (tage <= 30) {
                                        mBaldK.add(name + " (" + art + " " + d.format(DATUM_DE) + ")");
                                        mBaldD.add(name + "  —  " + art + " bis " + d.format(DATUM_DE)
                                                + (tage == 0 ? " (heute)" : " (noch " + tage + (tage == 1 ? " Tag)" : " Tage)")));
                                    }
                                }
                            }
                        }
                        if (!mAbK.isEmpty())
                            ergebnis.add(new Hinweis("mdanger", mAbK.size()
                                    + " Mitarbeiter-Unterlagen abgelaufen", mAbK, mAbD));
                        if (!mBaldK.isEmpty())
                            ergebnis.add(new Hinweis("mwarn", mBaldK.size()
                                    + " Mitarbeiter-Unterlagen laufen in 30 Tagen ab", mBaldK, mBaldD));
                    } catch (Exception ignore) {}
                    for (Mitarbeiter m : alleMa) {
                        String name = m.getName() != null ? m.getName() : "Nr. " + m.getMitarbeiterNummer();
                        String ort = (m.getStandort() != null && !m.getStandort().isBlank()) ? " · " + m.getStandort() : "";

                        // Wurde in den letzten 30 Tagen eingestellt
                        LocalDate ein = parseDatumFlexibel(m.getEinstellungsDatum());
                        // Hires count from 30 days ago up to today inclusive; future hire dates
                        // are left out.
                        if (ein != null && !ein.isBefore(grenze) && !ein.isAfter(heute)) {
                            neuK.add(name + " (" + ein.format(DateTimeFormatter.ofPattern("dd.MM.")) + ")");
                            neuD.add(name + "  —  eingestellt am " + ein.format(DATUM_DE) + ort
                                    + (m.isAktiv() ? "" : " · inzwischen inaktiv"));
                        }
                        // Inaktive: Kündigung aus den letzten 30 bis zu den nächsten 30 Tagen
                        if (!m.isAktiv()) {
                            // Source order for the termination date: Kündigungsdatum, then letzter
                            // Arbeitstag, then the stamp in the notes.
                            LocalDate kue = parseDatumFlexibel(m.getKuendigungDatum());
                            if (kue == null) kue = parseDatumFlexibel(m.getLetzterArbeitstag());
                            if (kue == null) kue = kuendigungsDatumAusNotiz(m.getNotizen());
                            // The window runs from 30 days back to 30 days ahead, both ends
                            // inclusive.
                            if (kue != null && !kue.isBefore(grenze) && !kue.isAfter(heute.plusDays(30))) {
                                wegK.add(name + " (" + kue.format(DateTimeFormatter.ofPattern("dd.MM.")) + ")");
                                String letzter = (m.getLetzterArbeitstag() != null && !m.getLetzterArbeitstag().isBlank())
                                        ? m.getLetzterArbeitstag() : letzterTagAusNotiz(m.getNotizen());
                                wegD.add(name + "  —  gekündigt am " + kue.format(DATUM_DE)
                                        + (letzter != null ? " · letzter Arbeitstag " + letzter : "") + ort);
                            }
                        }
                    }
                    if (!neuK.isEmpty()) ergebnis.add(new Hinweis("neu", neuK.size() + " neu eingestellt", neuK, neuD));
                    if (!wegK.isEmpty()) ergebnis.add(new Hinweis("weg", wegK.size() + " gekündigt", wegK, wegD));
                } catch (Exception ignore) {}

                return ergebnis;
            }

            @Override protected void done() {
                // done() runs on the Swing event thread; old rows are removed first, so a failure
                // leaves only the message label.
                hinweisListe.removeAll();
                try {
                    for (Hinweis h : get()) hinweisListe.add(hinweisZeile(h));
                } catch (Exception e) {
                    JLabel l = new JLabel("Hinweise konnten nicht geladen werden (keine Verbindung).");
                    l.setFont(UIConstants.FONT_BODY);
                    l.setForeground(UIConstants.TEXT_HINT);
                    hinweisListe.add(l);
                }
                hinweisListe.revalidate();
                hinweisListe.repaint();
            }
        }.execute();
    }

    /**
     * d.isBefore(heute) means tage is negative; up to 30 days ahead inclusive counts as soon. The
     * raw text is shown, so "03.2025" stays as entered.
     */
    private static void pruefeDatum(String kz, String ort, String art, String wert, LocalDate heute,
                                    List<String> abK, List<String> abD, List<String> baldK, List<String> baldD) {
        LocalDate d = parseEnddatum(wert);
        if (d == null) return;
        long tage = ChronoUnit.DAYS.between(heute, d);
        if (d.isBefore(heute)) {
            abK.add(kz + " (" + art + ")");
            abD.add(kz + "  —  " + art + " abgelaufen seit " + wert.trim()
                    + " (vor " + (-tage) + (tage == -1 ? " Tag)" : " Tagen)") + ort);
        } else if (!d.isAfter(heute.plusDays(30))) {
            baldK.add(kz + " (" + art + " " + wert.trim() + ")");
            baldD.add(kz + "  —  " + art + " bis " + wert.trim()
                    + (tage == 0 ? " (heute)" : " (noch " + tage + (tage == 1 ? " Tag)" : " Tage)")) + ort);
        }
    }

    /**
     * The optional "am <date>" part is skipped; group 1 is always the "zum" date.
     */
    private static final java.util.regex.Pattern LETZTER_TAG =
            java.util.regex.Pattern.compile("Gekündigt (?:am \\d{2}\\.\\d{2}\\.\\d{4} )?zum (\\d{2}\\.\\d{2}\\.\\d{4})");

    /** Liest den letzten Arbeitstag aus „… Gekündigt am <Tag> zum <Datum> …" in den Notizen. */
    private static String letzterTagAusNotiz(String notizen) {
        if (notizen == null) return null;
        java.util.regex.Matcher m = LETZTER_TAG.matcher(notizen);
        String r = null;
        while (m.find()) r = m.group(1);
        return r;
    }

    /** Enddatum als "dd.MM.yyyy" oder "MM.yyyy" (dann Monatsende). */
    private static LocalDate parseEnddatum(String wert) {
        if (wert == null || wert.isBlank()) return null;
        String w = wert.trim();
        try { return LocalDate.parse(w, DateTimeFormatter.ofPattern("dd.MM.yyyy")); }
        catch (Exception e) {
            // "MM.yyyy" resolves to the month's last day, e.g. "02.2024" gives 29.02.2024.
            try { return YearMonth.parse(w, DateTimeFormatter.ofPattern("MM.yyyy")).atEndOfMonth(); }
            catch (Exception e2) { return null; }
        }
    }

    /** Datum flexibel: "dd.MM.yyyy" bevorzugt, sonst ISO "yyyy-MM-dd" bzw. führendes ISO-Datum. */
    private static LocalDate parseDatumFlexibel(String wert) {
        if (wert == null || wert.isBlank()) return null;
        String w = wert.trim();
        try { return LocalDate.parse(w, DateTimeFormatter.ofPattern("dd.MM.yyyy")); }
        catch (Exception e) {
            // Only the first ten characters are parsed as ISO, so "2024-03-05T10:00" gives
            // 2024-03-05.
            try { return LocalDate.parse(w.length() >= 10 ? w.substring(0, 10) : w); }
            catch (Exception e2) { return null; }
        }
    }

    /** Robuste Zahl aus DB-Wert (String/Number, €-Zeichen, dt./engl. Komma). */
    private static double alsZahl(Object o) {
        if (o == null) return 0;
        // Euro sign and spaces are stripped; with a comma present, dots are treated as thousands
        // separators, so "1.234,50 €" gives 1234.5. Null or unparseable input gives 0.
        String s = o.toString().trim().replace("€", "").replace(" ", "");
        if (s.contains(",")) s = s.replace(".", "").replace(",", ".");
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    /**
     * Kündigungsdatum aus dem Notiz-Stempel „… Gekündigt am …" / „… Gekündigt zum …".
     * Maßgeblich ist der LETZTE Stempel im Text.
     */
    private static final java.util.regex.Pattern KUENDIGUNG_AM =
            java.util.regex.Pattern.compile("Gekündigt am (\\d{2}\\.\\d{2}\\.\\d{4})");
    private static final java.util.regex.Pattern KUENDIGUNG_ZUM =
            java.util.regex.Pattern.compile("Gekündigt zum (\\d{2}\\.\\d{2}\\.\\d{4})");
    private static LocalDate kuendigungsDatumAusNotiz(String notizen) {
        if (notizen == null) return null;
        // Erst „am" suchen, „zum" nur, wenn dort nichts gefunden wurde.
        LocalDate ergebnis = null;
        // "am" is tried before "zum"; within one pattern the last match wins. "Gekündigt am
        // 01.02.2024 zum 31.03.2024" gives 01.02.2024.
        for (java.util.regex.Pattern p : new java.util.regex.Pattern[]{KUENDIGUNG_AM, KUENDIGUNG_ZUM}) {
            java.util.regex.Matcher m = p.matcher(notizen);
            while (m.find()) ergebnis = parseDatumFlexibel(m.group(1)); // letzter Treffer zählt
            if (ergebnis != null) return ergebnis;
        }
        return null;
    }

    private static List<String> kuerzen(List<String> l) {
        // Lists of up to six come back unchanged; nine entries give the first six plus "+3
        // weitere".
        if (l.size() <= 6) return l;
        List<String> k = new ArrayList<>(l.subList(0, 6));
        k.add("+" + (l.size() - 6) + " weitere");
        return k;
    }

    /** Ordnername zum Kennzeichen: unzulässige Zeichen werden zu "_". */
    private static String ordnerName(String kennzeichen) {
        // Null or blank gives "unbekannt"; "B-AB 123" gives "B-AB_123".
        return (kennzeichen == null || kennzeichen.isBlank()) ? "unbekannt"
                : kennzeichen.trim().replaceAll("[^a-zA-Z0-9äöüÄÖÜß_-]", "_");
    }

    private static String schadenZeit(String dateiname) {
        // "Schaden_2024-03-05_14-30" gives "05.03.2024, 14:30 Uhr"; other names are returned as
        // they are.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("Schaden_(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2})-(\\d{2})").matcher(dateiname);
        return m.find() ? m.group(3) + "." + m.group(2) + "." + m.group(1)
                + ", " + m.group(4) + ":" + m.group(5) + " Uhr" : dateiname;
    }
}
