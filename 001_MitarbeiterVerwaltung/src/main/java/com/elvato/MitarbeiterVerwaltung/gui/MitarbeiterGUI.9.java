package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.PDFGenerator;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingWorker;

public class MitarbeiterGUI extends JFrame {
    private DatabaseService dbService;
    private PDFGenerator pdfGenerator;
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();
    private javax.swing.JTable abrechnungTable;
    private javax.swing.table.DefaultTableModel abrechnungTableModel;
    private javax.swing.JLabel uberMeldungInfo;
    private javax.swing.JLabel abrechnungSummeLabel;
    private javax.swing.JTextField abrechnungSuche;

    /** Ein Monat als Auswahl in der Abrechnungs-Leiste (angezeigt wird "Monat Jahr", gespeichert "JJJJ-MM"). */
    private record MonatWert(String schluessel) implements Comparable<MonatWert> {
        /**
         * Keys are "YYYY-MM" with zero-padded months, so string order equals time order: month 09
         * sorts before 10 within the same year.
         */
        @Override public int compareTo(MonatWert o) { return schluessel.compareTo(o.schluessel); }
        @Override public String toString() {
            // Falls back to the raw key when it is not a valid "YYYY-MM".
            try { return java.time.YearMonth.parse(schluessel)
                    .format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY)); }
            catch (Exception e) { return schluessel; }
        }
    }

    /** Zahlungsstatus einer Lohnabrechnung-Zeile (Anzeige ↔ Serverwert). */
    static final String[] ZAHL_STATUS = {"Nicht bezahlt", "Bezahlt", "Schulden"};
    /**
     * Index-parallel to ZAHL_STATUS; both arrays must keep the same order and length.
     */
    private static final String[] ZAHL_STATUS_SERVER = {"OFFEN", "BEZAHLT", "SCHULDEN"};

    private void abrechnungImportUebernehmen(Map<String, AbrechnungImportDialog.Werte> werte) {
        int uber = 0, lohn = 0, abgemeldet = 0;
        // Monat automatisch aus den Uber-Zeiträumen – der Monat mit den meisten Tagen.
        java.util.Map<java.time.YearMonth, Integer> tage = new java.util.HashMap<>();
        // Days are counted from the earliest Uber start to the latest Uber end across all drivers,
        // gaps included. A range from the 28th of one month to the 10th of the next counts 4
        // against 10 days, so the later month wins. On a tie, the pick depends on HashMap
        // iteration order.
        java.time.LocalDate minV = null, maxB = null;
        for (AbrechnungImportDialog.Werte w : werte.values()) {
            if (!w.hatUber) continue;
            if (minV == null || w.von.isBefore(minV)) minV = w.von;
            if (maxB == null || w.bis.isAfter(maxB)) maxB = w.bis;
        }
        if (minV != null) {
            for (java.time.LocalDate d = minV; !d.isAfter(maxB); d = d.plusDays(1))
                tage.merge(java.time.YearMonth.from(d), 1, Integer::sum);
            java.time.YearMonth top = tage.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
            // Month is set before the row loop below, so abrechnungTankAuto already sums tank
            // entries for the newly chosen month. It is also saved to the settings file so it
            // survives a restart.
            if (!top.equals(abrechnungsmonat())) { einstellungSetzen("abrechnungMonat", top.toString()); abrechnungsmonatSetzen(top); }
        }
        for (Map.Entry<String, AbrechnungImportDialog.Werte> e : werte.entrySet()) {
            String name = e.getKey();
            AbrechnungImportDialog.Werte w = e.getValue();
            int row = abrechnungZeileVon(name);
            if (row < 0) {              // neue Zeile anlegen, der Rest folgt unten
                // Column layout: 0 name, 1 Zeitraum, 2 Umsatz, 3 Trinkgeld, 4 Bargeld, 5
                // Anmeldung, 6 Tankgeld, 7 Fahrer %, 8 Steuer % (an Integer), 9 Ergebnis text with
                // €, 10 Status, 11 send action. The same defaults are used in ladeVerdienste.
                abrechnungTableModel.addRow(new Object[]{name, "", "0", "0", "0", "0", "0", "60", 19, "0,00 €", "Nicht bezahlt", "Senden"});
                row = abrechnungTableModel.getRowCount() - 1;
                // Fills Anmeldung from the stored salary only when the cell is still zero. A
                // brutto value from the import overwrites it further down.
                if (!w.abgemeldet) abrechnungAnmeldungAuto(row, true);   // nur für angemeldete Fahrer
            }
            if (w.abgemeldet) { abrechnungTableModel.setValueAt("60", row, 7); abgemeldet++; }  // Fahrer-Anteil 60 %
            if (w.hatUber) {
                abrechnungTableModel.setValueAt((w.abgemeldet ? "ist abgemeldet · " : "")
                        + AbrechnungImportDialog.datum(w.von) + " – " + AbrechnungImportDialog.datum(w.bis), row, 1);
                abrechnungTableModel.setValueAt(betragText(w.umsatz), row, 2);
                abrechnungTableModel.setValueAt(betragText(w.bargeld), row, 4);
                // Overwrites any existing tank value, including with 0,00 when the driver has no
                // tank entries that month.
                abrechnungTankAuto(row, false);     // Tank aus den eigenen Tankungen
                uber++;
            }
            if (w.brutto != null) {              // Gehalt aus der Lohnabrechnung
                abrechnungTableModel.setValueAt(betragText(w.brutto), row, 5);
                lohn++;
            }
            // Recalculated once, after every input cell of the row has been set.
            berechneAbrechnungZeile(row);
        }
        abrechnungTable.repaint();
        ToastNotification.success(this, "Übernommen: " + uber + " Fahrer aus Uber, " + lohn
                + " Lohnabrechnungen. Trinkgeld bitte noch prüfen.");
        uberMeldungInfo.setText("Zuletzt eingelesen: " + java.time.LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"))
                + " · " + uber + " Fahrer, " + lohn + " Lohnabrechnungen"
                + (abgemeldet > 0 ? " · " + abgemeldet + " abgemeldet (unten)" : ""));
    }

    /** Schreibt die berechnete Zeile im Hintergrund in die Historie. */
    private void abrechnungArchivieren(int row) {
        double umsatz = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 2));
        double trinkgeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 3));
        double bargeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 4));
        // Fahrer ohne Tätigkeit (0 überall) landet nicht in der Historie.
        if (umsatz == 0 && trinkgeld == 0 && bargeld == 0) return;
        java.util.Map<String, Object> z = new java.util.HashMap<>();
        z.put("fahrerName", String.valueOf(abrechnungTableModel.getValueAt(row, 0)));
        z.put("zeitraum", String.valueOf(abrechnungTableModel.getValueAt(row, 1)));
        z.put("umsatz", umsatz);
        z.put("trinkgeld", trinkgeld);
        z.put("bargeld", bargeld);
        z.put("anmeldung", parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 5)));
        z.put("tankgeld", parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 6)));
        z.put("fahrerProzent", parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 7)));
        z.put("steuer", parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 8)));
        // Column 9 holds formatted text such as "12,50 €", so the euro sign is removed before
        // parsing.
        z.put("ergebnis", parseAbrechnungWert(String.valueOf(abrechnungTableModel.getValueAt(row, 9))
                .replace("€", "").trim()));
        // Zahlungsstatus in den Serverwert umsetzen (OFFEN/BEZAHLT/SCHULDEN), "Gesendet" ja/nein.
        String anzeige = String.valueOf(abrechnungTableModel.getValueAt(row, 10));
        String status = "OFFEN";
        // Display text that matches no entry stays OFFEN.
        for (int i = 0; i < ZAHL_STATUS.length; i++) if (ZAHL_STATUS[i].equals(anzeige)) status = ZAHL_STATUS_SERVER[i];
        z.put("status", status);
        z.put("gesendet", "Gesendet".equals(abrechnungTableModel.getValueAt(row, 11)));
        // The row is read into z on the event thread beforehand; only the database call runs in
        // the background and never touches the table model.
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.archiviereAbrechnung(z);
                return null;
            }
            @Override protected void done() {
                try { get(); } catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Verlauf: " + z.get("fahrerName")
                            + " konnte nicht gespeichert werden.");
                }
            }
        }.execute();
    }

    /** PDF: alle Fahrer mit Umsatz (oder Trinkgeld/Bargeld) – in der aktuellen Sicht-Sortierung. */
    private void abrechnungPdf() {
        String[] kopf = {"Fahrer", "Zeitraum", "Umsatz", "Trinkgeld", "Bargeld", "Anmeldung", "Tankgeld", "Tank %", "Fahrer %", "Steuer %", "Ergebnis", "Status"};
        java.util.List<String[]> zeilen = new java.util.ArrayList<>();
        java.util.List<com.itextpdf.text.BaseColor> farben = new java.util.ArrayList<>();
        double plus = 0, minus = 0;
        for (int v = 0; v < abrechnungTable.getRowCount(); v++) {
            // Works on view rows: only rows left by the current filter, in the current sort order,
            // reach the PDF.
            int m = abrechnungTable.convertRowIndexToModel(v);
            double umsatz = parseAbrechnungWert(abrechnungTableModel.getValueAt(m, 2));
            double erg = parseAbrechnungWert(String.valueOf(abrechnungTableModel.getValueAt(m, 9)).replace("€", "").trim());
            if (umsatz == 0 && parseAbrechnungWert(abrechnungTableModel.getValueAt(m, 3)) == 0
                    && parseAbrechnungWert(abrechnungTableModel.getValueAt(m, 4)) == 0) continue; // nur tätige Fahrer
            // Zero results add nothing to either sum but the row still appears in the PDF.
            if (erg > 0) plus += erg; else minus += -erg;
            String st = String.valueOf(abrechnungTableModel.getValueAt(m, 10));
            java.util.function.Function<Integer, String> eur = c -> String.format(Locale.GERMANY, "%,.2f €",
                    parseAbrechnungWert(abrechnungTableModel.getValueAt(m, c)));
            zeilen.add(new String[]{
                    String.valueOf(abrechnungTableModel.getValueAt(m, 0)),
                    String.valueOf(abrechnungTableModel.getValueAt(m, 1)),
                    eur.apply(2), eur.apply(3), eur.apply(4), eur.apply(5), eur.apply(6),
                    String.valueOf(abrechnungTableModel.getValueAt(m, 12)),          // Tank in %
                    fahrerAnteilText(abrechnungTableModel.getValueAt(m, 7)) + " %",  // Fahrer %
                    abrechnungTableModel.getValueAt(m, 8) + " %",
                    String.format(Locale.GERMANY, "%,.2f €", erg),
                    st});
            // One entry per PDF row, in step with zeilen. Null means no background colour.
            farben.add("Schulden".equals(st) ? new com.itextpdf.text.BaseColor(253, 236, 236)
                    : "Bezahlt".equals(st) ? new com.itextpdf.text.BaseColor(234, 247, 238) : null);
        }
        if (zeilen.isEmpty()) { ToastNotification.warning(this, "Keine Fahrer mit Umsatz für das PDF."); return; }
        String fuss = zeilen.size() + " Fahrer   ·   Auszuzahlen: "
                + String.format(Locale.GERMANY, "%,.2f €", plus) + "   ·   Zurückzubekommen: "
                + String.format(Locale.GERMANY, "%,.2f €", minus);
        try {
            File ziel = DateiOeffnen.zielDatei(null, "Uber_Abrechnung_" + LocalDate.now() + ".pdf");
            String pfad = pdfGenerator.erstelleUebersichtPDF("Uber-Abrechnung – Übersicht",
                    abrechnungSuche != null && !abrechnungSuche.getText().isBlank()
                            ? "Suche: " + abrechnungSuche.getText().trim() : "nur Fahrer mit Umsatz",
                    kopf, new float[]{1.6f, 1.8f, 1f, .9f, .9f, 1f, .9f, .7f, .7f, .7f, 1f, 1f}, zeilen,
                    java.util.Set.of(2, 3, 4, 5, 6, 7, 8, 9, 10), farben, fuss, ziel);
            // A null path counts as failure and reaches the error toast below.
            if (pfad == null) throw new Exception("PDF konnte nicht erstellt werden.");
            DateiOeffnen.oeffnen(ziel);
        } catch (Exception ex) {
            ToastNotification.error(this, ex.getMessage() != null ? ex.getMessage()
                    : "PDF konnte nicht erstellt werden.");
        }
    }

    private void abrechnungSummeAktualisieren() {
        if (abrechnungSummeLabel == null) return;
        double plus = 0, minus = 0;
        int nPlus = 0, nMinus = 0;
        for (int v = 0; v < abrechnungTable.getRowCount(); v++) {
            int m = abrechnungTable.convertRowIndexToModel(v);
            double e = parseAbrechnungWert(String.valueOf(abrechnungTableModel.getValueAt(m, 9))
                    .replace("€", "").trim());
            // Amounts within half a cent of zero count on neither side, so rounding residue does
            // not add a driver to either count.
            if (e > 0.004) { plus += e; nPlus++; }
            else if (e < -0.004) { minus += -e; nMinus++; }
        }
        // Masks off the alpha byte; 0xFF28A745 becomes "#28A745" for the HTML font colour.
        String gruen = String.format("#%06X", UIConstants.SUCCESS.getRGB() & 0xFFFFFF);
        String rot = String.format("#%06X", UIConstants.DANGER.getRGB() & 0xFFFFFF);
        abrechnungSummeLabel.setText("<html>Auszuzahlen: <b><font color='" + gruen + "'>"
                + String.format(Locale.GERMANY, "%,.2f €", plus) + "</font></b> (" + nPlus + " Fahrer)"
                + "&nbsp;&nbsp;&nbsp;·&nbsp;&nbsp;&nbsp;Zurückzubekommen: <b><font color='" + rot + "'>"
                + String.format(Locale.GERMANY, "%,.2f €", minus) + "</font></b> (" + nMinus + " Fahrer)</html>");
    }

    /** Tankungen aller Fahrer für die Tabelle (fahrer = Name, monat "YYYY-MM", summe in €). */
    private java.util.List<Map<String, Object>> abrechnungTank = java.util.List.of();
    private javax.swing.JComboBox<MonatWert> abrechnungMonatCombo;

    private static java.nio.file.Path einstellungsDatei() {
        return java.nio.file.Paths.get(System.getProperty("user.home"), ".mitarbeiterverwaltung", "einstellungen.properties");
    }
    private static java.util.Properties einstellungen() {
        java.util.Properties p = new java.util.Properties();
        // A missing or unreadable file yields empty settings; errors are ignored.
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(einstellungsDatei())) { p.load(in); } catch (Exception ignored) {}
        return p;
    }
    /**
     * Reads the whole file, changes one key and writes everything back, so other keys are kept.
     * Write errors are silently dropped.
     */
    private static void einstellungSetzen(String k, String v) {
        java.util.Properties p = einstellungen(); p.setProperty(k, v);
        try { java.nio.file.Files.createDirectories(einstellungsDatei().getParent());
            try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(einstellungsDatei())) { p.store(out, "Mitarbeiterverwaltung - lokale Einstellungen"); } }
        catch (Exception ignored) {}
    }
    private static java.time.YearMonth gespeicherterAbrechnungsmonat() {
        // A missing key or unparsable value falls back to the previous month.
        try { return java.time.YearMonth.parse(einstellungen().getProperty("abrechnungMonat")); }
        catch (Exception e) { return java.time.YearMonth.now().minusMonths(1); } // Standard: der Vormonat
    }

    /** Der in der Auswahl gewählte Abrechnungsmonat (für Tankgeld). */
    private java.time.YearMonth abrechnungsmonat() {
        // Before the combo box exists, or if its entry cannot be parsed, the saved month is used.
        if (abrechnungMonatCombo != null && abrechnungMonatCombo.getSelectedItem() instanceof MonatWert mw) {
            try { return java.time.YearMonth.parse(mw.schluessel()); } catch (Exception ignored) {}
        }
        return gespeicherterAbrechnungsmonat();
    }

    /** Setzt den Monat in der Auswahl (hinzufügen, falls nicht in der Liste). */
    private void abrechnungsmonatSetzen(java.time.YearMonth ym) {
        MonatWert mw = new MonatWert(ym.toString());
        boolean da = false;
        // Records compare by schluessel, so a month already listed is selected rather than added
        // twice.
        for (int i = 0; i < abrechnungMonatCombo.getItemCount(); i++)
            if (abrechnungMonatCombo.getItemAt(i).equals(mw)) da = true;
        if (!da) abrechnungMonatCombo.addItem(mw);
        abrechnungMonatCombo.setSelectedItem(mw);
    }

    /** Abrechnungsmonat einer Zeile (aus dem letzten Datum "TT.MM.JJJJ" im Zeitraum). */
    private static java.time.YearMonth abrechnungMonat(Object zeitraum) {
        // With several dates, the last one wins: a range "from – to" gives the month of the end
        // date.
        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("(\\d{2})\\.(\\d{2})\\.(\\d{4})").matcher(String.valueOf(zeitraum));
        java.time.YearMonth ym = null;
        while (mt.find()) ym = java.time.YearMonth.of(Integer.parseInt(mt.group(3)), Integer.parseInt(mt.group(2)));
        // Text without any TT.MM.JJJJ date yields the current month.
        return ym != null ? ym : java.time.YearMonth.now();
    }

    /** Trägt das Gehalt als Anmeldung aus den Mitarbeiterdaten ein. */
    private void abrechnungAnmeldungAuto(int row, boolean nurWennLeer) {
        if (nurWennLeer && parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 5)) != 0) return;
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0));
        // The first exact, case-sensitive name match is used. A salary of 0 or less leaves the
        // cell unchanged.
        Mitarbeiter m = mitarbeiterListe.stream().filter(x -> x != null && name.equals(x.getName())).findFirst().orElse(null);
        if (m != null && m.getGehalt() > 0) abrechnungTableModel.setValueAt(betragText(m.getGehalt()), row, 5);
    }

    /** Setzt das Tankgeld aus den eigenen Tankungen des Monats (ohne nurWennLeer auch über vorhandene Werte). */
    private void abrechnungTankAuto(int row, boolean nurWennLeer) {
        if (nurWennLeer && parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 6)) != 0) return;
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0)).trim();
        String monat = abrechnungsmonat().toString();
        double summe = 0;
        // Tank entries are matched by trimmed name, ignoring case, and by the exact "YYYY-MM" key.
        for (Map<String, Object> t : abrechnungTank)
            if (name.equalsIgnoreCase(String.valueOf(t.get("fahrer")).trim())
                    && monat.equals(String.valueOf(t.get("monat")))) summe += zahl(t.get("summe"));
        // With nurWennLeer, a zero sum is not written. Without it, 0,00 replaces an existing
        // value.
        if (summe > 0 || !nurWennLeer) abrechnungTableModel.setValueAt(betragText(summe), row, 6);
    }

    /** Fahrername → Fahrer-ID der zuletzt geladenen Verdienst-Meldungen. */
    private final java.util.Map<String, Integer> uberGemeldet = new java.util.HashMap<>();

    /** Lädt die aus der Fahrer-App gemeldeten Verdienste und trägt sie je Fahrer in die Tabelle ein. */
    private void ladeVerdienste(boolean mitMeldung) {
        if (abrechnungTableModel == null) return;
        new javax.swing.SwingWorker<java.util.List<Map<String, Object>>, Void>() {
            @Override protected java.util.List<Map<String, Object>> doInBackground() throws Exception {
                return dbService.ladeVerdienste();
            }
            @Override protected void done() {
                java.util.List<Map<String, Object>> liste;
                try { liste = get(); }
                catch (Exception e) {
                    if (mitMeldung) ToastNotification.error(MitarbeiterGUI.this, "Fahrer-Meldungen konnten nicht geladen werden.");
                    return;
                }
                // LinkedHashMap keeps the order of each driver's first report, so new rows are
                // appended in that order.
                java.util.Map<Integer, double[]> summen = new java.util.LinkedHashMap<>(); // fahrerId → [Umsatz, Trinkgeld, Bargeld]
                java.util.Map<Integer, java.util.List<String>> notizen = new java.util.HashMap<>();
                java.util.Map<Integer, String> namen = new java.util.HashMap<>();
                for (Map<String, Object> v : liste) {
                    // fahrerId must be a Number; reports from the same driver are summed.
                    int nr = ((Number) v.get("fahrerId")).intValue();
                    double[] s = summen.computeIfAbsent(nr, k -> new double[3]);
                    s[0] += zahl(v.get("umsatz"));
                    s[1] += zahl(v.get("trinkgeld"));
                    s[2] += zahl(v.get("bargeld"));
                    if (v.get("notiz") != null) notizen.computeIfAbsent(nr, k -> new java.util.ArrayList<>()).add(String.valueOf(v.get("notiz")));
                    Mitarbeiter m = findMitarbeiterByNr(nr);
                    // The employee name from the local list takes precedence over the name sent
                    // with the report.
                    namen.put(nr, m != null && m.getName() != null ? m.getName()
                            : String.valueOf(v.getOrDefault("fahrerName", "Nr. " + nr)));
                }
                // Cleared only after a successful load; a failed load keeps the previous mapping.
                uberGemeldet.clear();
                for (Map.Entry<Integer, double[]> e : summen.entrySet()) {
                    String name = namen.get(e.getKey());
                    int row = -1;
                    for (int i = 0; i < abrechnungTableModel.getRowCount(); i++)
                        if (name.equals(String.valueOf(abrechnungTableModel.getValueAt(i, 0)))) { row = i; break; }
                    if (row < 0) {  // nicht importierter Fahrer → ganz normale Zeile anlegen
                        abrechnungTableModel.addRow(new Object[]{name, "", "0", "0", "0", "0", "0", "60", 19, "0,00 €", "Nicht bezahlt", "Senden"});
                        row = abrechnungTableModel.getRowCount() - 1;
                    }
                    double[] s = e.getValue();
                    // Zeitraum-Spalte zeigt die Meldungsnotizen; Umsatz/Trinkgeld/Bargeld wie gemeldet
                    abrechnungTableModel.setValueAt(String.join(" | ", notizen.getOrDefault(e.getKey(), java.util.List.of())), row, 1);
                    abrechnungTableModel.setValueAt(betragText(s[0]), row, 2);
                    abrechnungTableModel.setValueAt(betragText(s[1]), row, 3);
                    abrechnungTableModel.setValueAt(betragText(s[2]), row, 4);
                    uberGemeldet.put(name, e.getKey());
                    // Salary only goes into an empty Anmeldung cell, but tank money is always
                    // recomputed.
                    abrechnungAnmeldungAuto(row, true);
                    abrechnungTankAuto(row, false);
                    berechneAbrechnungZeile(row);
                }
                abrechnungTable.repaint();
                uberMeldungInfo.setText(summen.isEmpty() ? "Keine neuen Meldungen aus der Fahrer-App."
                        : summen.size() + (summen.size() == 1 ? " Fahrer hat" : " Fahrer haben") + " Verdienst gemeldet.");
                if (mitMeldung) ToastNotification.success(MitarbeiterGUI.this, "Fahrer-Meldungen geladen.");
            }
        }.execute();
    }

    /**
     * Null and non-numeric values count as 0.
     */
    private static double zahl(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }
    /**
     * German decimal comma, no thousands separator: 1234.5 becomes "1234,50".
     */
    private static String betragText(double d) { return String.format(java.util.Locale.GERMANY, "%.2f", d); }

    private void verdiensteErledigt(Integer nr) {
        new javax.swing.SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.verdiensteErledigt(nr);
                return null;
            }
            @Override protected void done() {
                try { get(); }
                catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Meldung konnte nicht abgeschlossen werden: " + e.getMessage());
                }
            }
        }.execute();
    }
}
