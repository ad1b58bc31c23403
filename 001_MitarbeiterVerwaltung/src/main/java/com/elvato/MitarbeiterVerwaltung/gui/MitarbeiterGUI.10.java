package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

public class MitarbeiterGUI extends JFrame {
    private DatabaseService dbService;
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // Abrechnungs-Tab
    private JTable abrechnungTable;
    private DefaultTableModel abrechnungTableModel;
    private JLabel uberMeldungInfo;
    private List<Map<String, Object>> abrechnungTank = List.of();
    // Fahrername → Nummer der Meldung, die beim Zurücksetzen als erledigt gilt
    private final Map<String, Integer> uberGemeldet = new HashMap<>();

    // Legt für jeden aktiven Fahrer (kein Büro) ohne eigene Zeile eine Standardzeile an.
    private void populateAbrechnungAlleFahrer() {
        // Does nothing until the table model exists.
        if (abrechnungTableModel == null) return;
        Set<String> vorhanden = new HashSet<>();
        for (int i = 0; i < abrechnungTableModel.getRowCount(); i++)
            vorhanden.add(String.valueOf(abrechnungTableModel.getValueAt(i, 0)));
        abrechnungLaedt = true;
        mitarbeiterListe.stream()
            .filter(m -> m != null && m.isAktiv() && !m.isBuero())
            .map(Mitarbeiter::getName).sorted()
            .filter(name -> !vorhanden.contains(name))
            .forEach(name -> {
                // Defaults: Abzug "60" as a string and Steuer 19 as an Integer, the same shapes
                // that reset and load produce.
                abrechnungTableModel.addRow(new Object[]{ name, "", "0", "0", "0", "0", "0", "60", 19, "0,00 €", "Nicht bezahlt", "Senden" });
                berechneAbrechnungZeile(abrechnungTableModel.getRowCount() - 1);
            });
        abrechnungLaedt = false;
        // Called after the default rows exist, so stored values overwrite those defaults.
        ladeGespeicherteAbrechnung(); // serverseitig gespeicherte Daten je Fahrer laden
    }
    static final String[] ZAHL_STATUS = {"Nicht bezahlt", "Bezahlt", "Schulden"};
    private static final String[] ZAHL_STATUS_SERVER = {"OFFEN", "BEZAHLT", "SCHULDEN"};
    private boolean abrechnungLaedt;
    private final Map<String, Timer> abrechnungSpeicherTimer = new HashMap<>();

    // Lädt die serverseitig gespeicherte Abrechnung je Fahrer in die Tabelle.
    private void ladeGespeicherteAbrechnung() {
        new SwingWorker<List<Map<String, Object>>, Void>() {
            @Override protected List<Map<String, Object>> doInBackground() throws Exception {
                // Tank zuerst laden – separat abgesichert, damit ein Tank-Fehler
                // das Laden der Abrechnung nicht verhindert.
                try { abrechnungTank = dbService.ladeTankausgabenProMonat(); }
                catch (Exception ignored) { abrechnungTank = List.of(); }
                return dbService.ladeAbrechnung();
            }

            @Override protected void done() {
                try {
                    List<Map<String, Object>> liste = get();
                    // The flag stays set for the whole batch and is cleared in finally, so a
                    // failed load never leaves it set.
                    abrechnungLaedt = true;
                    for (Map<String, Object> z : liste) {
                        String name = String.valueOf(z.get("fahrerName"));
                        // Büro führt keine Abrechnung – alte gespeicherte Büro-Zeilen
                        // nicht mehr anzeigen
                        if (mitarbeiterListe.stream()
                                .anyMatch(m -> m != null && name.equals(m.getName()) && m.isBuero()))
                            continue;
                        // An existing row is reused; otherwise a default row is appended and then
                        // overwritten with the stored values.
                        int row = abrechnungZeileVon(name);
                        if (row < 0) {
                            abrechnungTableModel.addRow(new Object[]{ name, "", "0", "0", "0", "0", "0", "60", 19, "0,00 €", "Nicht bezahlt", "Senden" });
                            row = abrechnungTableModel.getRowCount() - 1;
                        }
                        // daten: Index 0–8 entsprechen den Tabellenspalten 0–8,
                        // Index 9 ist die Senden/Gesendet-Markierung.
                        // Tabellenspalten: 0 Name, 1 Zeitraum, 2 Umsatz,
                        // 3 Trinkgeld, 4 Bar, 5 Anmeldung, 6 Tankgeld,
                        // 7 Abzug-%, 8 Steuer-%, 9 Ergebnis,
                        // 10 Zahlstatus, 11 Senden/Gesendet, 12 Tank-Anteil.
                        if (z.get("daten") instanceof List<?> werte) {
                            // Starts at 1 because column 0 is the name from fahrerName. Stored
                            // lists shorter than 9 entries fill only the columns they have.
                            for (int c = 1; c <= 8 && c < werte.size(); c++) {
                                Object w = werte.get(c);
                                // Converting to int keeps the tax column an Integer like the
                                // default 19. A stored 19.0 would print as "19.0" and count as a
                                // custom value in abrechnungKomplettZuruecksetzen.
                                if (c == 8 && w instanceof Number n) w = n.intValue();
                                abrechnungTableModel.setValueAt(w == null ? "" : w, row, c);
                            }
                            if (werte.size() > 9 && "Gesendet".equals(werte.get(9)))
                                abrechnungTableModel.setValueAt("Gesendet", row, 11);
                        }
                        String st = String.valueOf(z.get("status"));
                        // An unknown server status leaves column 10 as it was.
                        for (int i = 0; i < ZAHL_STATUS_SERVER.length; i++)
                            if (ZAHL_STATUS_SERVER[i].equals(st))
                                abrechnungTableModel.setValueAt(ZAHL_STATUS[i], row, 10);
                        berechneAbrechnungZeile(row);
                    }
                    // Automatik über alle Zeilen, nachdem die gespeicherten Daten
                    // geladen sind
                    for (int r = 0; r < abrechnungTableModel.getRowCount(); r++) {
                        abrechnungAnmeldungAuto(r, true);
                        abrechnungTankAuto(r, true);
                        berechneAbrechnungZeile(r);
                    }
                } catch (Exception ignored) {
                    ToastNotification.error(MitarbeiterGUI.this, "Gespeicherte Abrechnung konnte nicht geladen werden.");
                } finally {
                    abrechnungLaedt = false;
                }
            }
        }.execute();
    }

    private int abrechnungZeileVon(String name) {
        for (int i = 0; i < abrechnungTableModel.getRowCount(); i++)
            if (name.equals(String.valueOf(abrechnungTableModel.getValueAt(i, 0)))) return i;
        return -1;
    }

    // Zeile 0,7 s nach letzter Änderung auf dem Server speichern.
    private void abrechnungZeileSpeichernSpaeter(int row) {
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0));
        Timer t = abrechnungSpeicherTimer.get(name);
        if (t != null) t.stop();
        // The timer captures the name, not the row index. The row is looked up again when it
        // fires, so it still finds the right row after rows were added or rebuilt. A new edit
        // within 700 ms restarts the wait.
        t = new Timer(700, e -> abrechnungZeileSpeichern(name));
        t.setRepeats(false);
        abrechnungSpeicherTimer.put(name, t);
        t.start();
    }

    private void abrechnungZeileSpeichern(String name) {
        // The row may be gone by the time a delayed save runs; nothing is saved then.
        int row = abrechnungZeileVon(name);
        if (row < 0) return;
        List<Object> werte = new ArrayList<>();
        // The order must match the read in ladeGespeicherteAbrechnung: index c is column c and
        // index 9 is the send marker.
        for (int c = 0; c <= 8; c++) werte.add(abrechnungTableModel.getValueAt(row, c)); // inkl. Steuer (8)
        werte.add(abrechnungTableModel.getValueAt(row, 11)); // "Gesendet"-Markierung
        String ergebnis = String.valueOf(abrechnungTableModel.getValueAt(row, 9));
        String anzeige = String.valueOf(abrechnungTableModel.getValueAt(row, 10));
        String status = "OFFEN";
        // A display status not in ZAHL_STATUS is stored as OFFEN. Both arrays must stay
        // index-aligned.
        for (int i = 0; i < ZAHL_STATUS.length; i++) if (ZAHL_STATUS[i].equals(anzeige)) status = ZAHL_STATUS_SERVER[i];
        String st = status;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.speichereAbrechnungZeile(name, werte, ergebnis, st);
                return null;
            }
            @Override protected void done() {
                try { get(); } catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Abrechnung für " + name + " konnte nicht gespeichert werden.");
                }
            }
        }.execute();
    }

    // Schickt dem Fahrer eine Chat-Nachricht mit seinem Abrechnungs-Ergebnis.
    private void abrechnungErgebnisSenden(int row) {
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0));
        Mitarbeiter m = mitarbeiterListe.stream()
            .filter(x -> x != null && name.equals(x.getName())).findFirst().orElse(null);
        if (m == null) { ToastNotification.warning(this, "Fahrer " + name + " nicht gefunden."); return; }
        // A row can be sent once. Only a row reset puts "Senden" back.
        if ("Gesendet".equals(abrechnungTableModel.getValueAt(row, 11))) {
            ToastNotification.info(this, "Schon gesendet – erst nach „Zeile zurücksetzen“ wieder möglich.");
            return;
        }
        double ergebnis = parseAbrechnungWert(String.valueOf(abrechnungTableModel.getValueAt(row, 9))
            .replace("€", "").trim());
        // Example: −1234.5 gives "1.234,50 €".
        String betrag = String.format(Locale.GERMANY, "%,.2f €", Math.abs(ergebnis));
        String zeitraum = String.valueOf(abrechnungTableModel.getValueAt(row, 1)).trim();
        String kopf = "Abrechnung" + (zeitraum.isEmpty() ? "" : " (" + zeitraum + ")") + ": ";
        // The ±0.004 band treats amounts that round to 0,00 € as balanced. The sign goes into the
        // wording, so the amount is shown unsigned.
        String text = ergebnis > 0.004 ? kopf + "Sie kriegen " + betrag + " von uns."
            : ergebnis < -0.004 ? kopf + "Sie müssen uns " + betrag + " zurückgeben."
            : kopf + "Ihre Abrechnung ist ausgeglichen (0,00 €).";
        if (!SafeDialogs.confirm(this, "Nachricht an " + name + " senden?\n\n" + text, "Ergebnis senden")) return;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.sendeNachricht(text, List.of(m.getMitarbeiterNummer()), List.of());
                return null;
            }
            @Override protected void done() {
                try {
                    get();
                    ToastNotification.success(MitarbeiterGUI.this, "Nachricht an " + name + " gesendet.");
                    // The row is looked up again because the table may have changed while sending.
                    int r = abrechnungZeileVon(name);
                    if (r >= 0) abrechnungTableModel.setValueAt("Gesendet", r, 11);
                } catch (Exception ex) {
                    // get() wraps failures in ExecutionException; the cause carries the readable
                    // message.
                    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
                    ToastNotification.error(MitarbeiterGUI.this, "Senden fehlgeschlagen: " + t.getMessage());
                }
            }
        }.execute();
    }

    // Löscht die Abrechnung serverseitig (name=null → ALLE Zeilen) und führt
    // anschließend danach aus, auch wenn das Löschen fehlschlug.
    private void abrechnungServerZuruecksetzen(String name) { abrechnungServerZuruecksetzen(name, null); }

    private void abrechnungServerZuruecksetzen(String name, Runnable danach) {
        // Pending debounced saves are stopped first, so a timer cannot write a row back after the
        // server delete.
        if (name == null) { abrechnungSpeicherTimer.values().forEach(Timer::stop); abrechnungSpeicherTimer.clear(); }
        else { Timer t = abrechnungSpeicherTimer.remove(name); if (t != null) t.stop(); }
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.loescheAbrechnung(name);
                return null;
            }
            @Override protected void done() {
                try { get(); } catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Zurücksetzen auf dem Server fehlgeschlagen: " + e.getMessage());
                }
                // Runs on the event thread even when the delete failed.
                if (danach != null) danach.run();
            }
        }.execute();
    }

    // Setzt die ausgewählte Zeile zurück: archiviert sie, erledigt die Meldung
    // des Fahrers, leert Zeitraum, Umsatz, Trinkgeld und Bargeld und speichert
    // die Zeile sofort. Die %-Spalten bleiben.
    private void abrechnungZeileZuruecksetzen() {
        int viewRow = abrechnungTable.getSelectedRow();
        if (viewRow == -1) { ToastNotification.warning(this, "Bitte eine Zeile auswählen."); return; }
        int row = abrechnungTable.convertRowIndexToModel(viewRow);
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0));
        // Archiving must happen before the values below are overwritten.
        abrechnungArchivieren(row); // vorhandene Werte als Verlaufszeile sichern
        // Meldung des Fahrers als erledigt markieren
        Integer nr = uberGemeldet.remove(name);
        if (nr != null) verdiensteErledigt(nr);
        abrechnungLaedt = true;
        abrechnungTableModel.setValueAt("", row, 1);
        abrechnungTableModel.setValueAt("0", row, 2);
        abrechnungTableModel.setValueAt("0", row, 3);
        abrechnungTableModel.setValueAt("0", row, 4);
        abrechnungTableModel.setValueAt("Nicht bezahlt", row, 10);
        abrechnungTableModel.setValueAt("Senden", row, 11);
        berechneAbrechnungZeile(row); // Ergebnis und Tank-Anteil neu berechnen
        abrechnungLaedt = false;
        // The pending debounced save is dropped because the row is saved directly below.
        Timer t = abrechnungSpeicherTimer.remove(name);
        if (t != null) t.stop();
        abrechnungZeileSpeichern(name); // zurückgesetzte Zeile sofort speichern
    }

    // Setzt die ganze Abrechnung zurück: archiviert alle Zeilen, erledigt alle
    // Meldungen, baut die Tabelle neu auf und löscht die Daten auf dem Server.
    private void abrechnungKomplettZuruecksetzen() {
        if (!SafeDialogs.confirm(this,
            "Wirklich die komplette Uber-Abrechnung zurücksetzen?\n" +
            "Alle Zeilen mit Werten werden im Verlauf gespeichert,\n" +
            "die Tabelle wird geleert und die Meldungen der Fahrer gelten als abgerechnet.",
            "Komplett zurücksetzen")) return;
        // 1) offene Zeilen archivieren + Meldungen aller Fahrer erledigen
        for (int r = 0; r < abrechnungTableModel.getRowCount(); r++)
            abrechnungArchivieren(r);
        if (!uberGemeldet.isEmpty()) {
            for (Integer nr : uberGemeldet.values()) verdiensteErledigt(nr);
            uberGemeldet.clear();
        }
        // 2) Tabelle neu aufbauen – Abzug-%/Steuer bleiben je Fahrer erhalten
        Map<String, Object[]> prozente = new HashMap<>();
        // The percentages are read before setRowCount(0) discards all rows. If two rows share a
        // name, the last one wins.
        for (int r = 0; r < abrechnungTableModel.getRowCount(); r++)
            prozente.put(String.valueOf(abrechnungTableModel.getValueAt(r, 0)),
                new Object[]{ abrechnungTableModel.getValueAt(r, 7), abrechnungTableModel.getValueAt(r, 8) });
        abrechnungLaedt = true;
        abrechnungTableModel.setRowCount(0);
        List<String> eigene = new ArrayList<>();
        mitarbeiterListe.stream()
            .filter(m -> m != null && m.isAktiv() && !m.isBuero())
            .map(Mitarbeiter::getName).sorted()
            .forEach(name -> {
                // Drivers without a previous row get the defaults 60 and 19.
                Object[] p = prozente.getOrDefault(name, new Object[]{ "60", 19 });
                abrechnungTableModel.addRow(new Object[]{ name, "", "0", "0", "0", "0", "0", p[0], p[1], "0,00 €", "Nicht bezahlt", "Senden" });
                int r = abrechnungTableModel.getRowCount() - 1;
                abrechnungAnmeldungAuto(r, true);
                abrechnungTankAuto(r, true);
                berechneAbrechnungZeile(r);
                // nur von den Standardwerten abweichende Prozente zurückschreiben
                if (!"60".equals(String.valueOf(p[0]).trim()) || !"19".equals(String.valueOf(p[1]).trim()))
                    eigene.add(name);
            });
        abrechnungLaedt = false;
        uberMeldungInfo.setText(" ");
        // 3) Server: alle Zeilen löschen, danach die eigenen Prozent-Einstellungen
        // einzeln zurückschreiben
        abrechnungServerZuruecksetzen(null, () -> {
            for (String n : eigene) abrechnungZeileSpeichern(n);
        });
    }

    // Anteil des Fahrers = 100 % minus Abzug.
    private String fahrerAnteilText(Object abzug) {
        // Abzug 60 gives "40"; Abzug 12,5 gives "87,5".
        return prozentText(100.0 - parseAbrechnungWert(abzug));
    }

    private static String prozentText(double p) {
        // Whole numbers print without decimals, e.g. 40. Fractional ones print with one German
        // decimal, e.g. 87,5.
        return p == Math.rint(p) ? String.valueOf((long) p)
            : String.format(Locale.GERMANY, "%.1f", p);
    }

    private double parseAbrechnungWert(Object val) {
        if (val == null) return 0.0;
        String s = val.toString().trim().replace(",", ".");
        if (s.isEmpty()) return 0.0;
        // Null, blank or unparsable input counts as 0. Text with both separators, such as
        // 1.234,56, fails to parse and also yields 0.
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0.0; }
    }

    private void berechneAbrechnungZeile(int row) {
        double umsatz = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 2));
        double trinkgeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 3));
        double bargeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 4));
        double anmeldung = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 5));
        double tankgeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 6));
        double fahrerProzent = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 7));
        double steuer = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 8));

        // Reihenfolge: gesamt − Trinkgeld − Abzug% − Anmeldung − Steuer + Trinkgeld − Bargeld + Tankgeld.
        double betrag = umsatz - trinkgeld;
        // Abzug-% applies to turnover minus tip, and tax applies to what is left after the
        // registration fee. Example: Umsatz 1000, Trinkgeld 100, Abzug 60, Anmeldung 50, Steuer
        // 19, Bar 200, Tank 30 gives 900 − 540 = 360, − 50 = 310, − 58,90 = 251,10, + 100 + 30 −
        // 200 = 181,10 €.
        betrag -= betrag * (fahrerProzent / 100.0);
        betrag -= anmeldung;
        betrag -= betrag * (steuer / 100.0);
        betrag += trinkgeld;
        betrag -= bargeld;
        betrag += tankgeld;
        // The default locale is used without grouping, so parseAbrechnungWert can read it back
        // with either a comma or a period as the decimal mark.
        abrechnungTableModel.setValueAt(String.format("%.2f €", betrag), row, 9);
        // With no turnover the share would divide by zero, so a dash is shown instead.
        abrechnungTableModel.setValueAt(umsatz > 0 ? String.format(Locale.GERMANY,
            "%.1f %%", tankgeld / umsatz * 100) : "–", row, 12);
    }

    private JPanel createMitarbeiterTabbedPanel() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(UIConstants.BG_DARK);
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(UIConstants.BG_CARD);
        tabbedPane.setForeground(UIConstants.TEXT_PRIMARY);
        tabbedPane.setFont(UIConstants.FONT_BODY);
        tabbedPane.addTab("Mitarbeiterliste", createListePanel());
        tabbedPane.addTab("Stundenliste", createStundenlisteCard());
        JPanel kopf = UIConstants.seitenKopf("people", UIConstants.SUCCESS,
            "Mitarbeiter & Stunden",
            "Alle Mitarbeiter mit Standort und Status – Doppelklick zum Bearbeiten. In der Stundenliste Stunden und Zuschläge eintragen.");
        kopf.setBorder(BorderFactory.createEmptyBorder(10, 25, 12, 25));
        p.add(kopf, BorderLayout.NORTH);
        p.add(tabbedPane, BorderLayout.CENTER);
        return p;
    }
}
