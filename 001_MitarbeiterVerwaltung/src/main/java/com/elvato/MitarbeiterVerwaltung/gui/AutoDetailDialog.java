/*
 * Shows a read-only modal summary of one vehicle and lets the user jump to its documents or its
 * edit form. The constructor fills the dialog straight away with what the Auto and
 * AutoDokumentStatus objects hold. Three SwingWorkers then load slower data from DatabaseService
 * in the background: the current mileage, the refuelling history and the damage reports. Each
 * worker first shows a loading label, then swaps in its result in done() on the event thread.
 * Damage reports can be edited from the list, and they reload through a callback that the list
 * passes back to itself.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokumentStatus;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Nur-lesen-Übersicht eines Fahrzeugs: Stammdaten, Fristen (ablaufende
 * TÜV/Konzession hervorgehoben), Wartung, Beleg-Status — mit Knopf „Unterlagen"
 * (Fahrzeugschein & Co. öffnen). Bearbeiten geht über den Knopf.
 */
public class AutoDetailDialog extends JDialog {

    /**
     * Builds the whole dialog at once. The "Unterlagen" and "Bearbeiten" callbacks run only after
     * the dialog has been disposed. The loaders started here need the DatabaseService only inside
     * their workers, so the constructor returns without waiting for them.
     */
    public AutoDetailDialog(Frame owner, DatabaseService db, Auto a, AutoDokumentStatus status,
                            Runnable beiUnterlagen, Runnable beiBearbeiten) {
        super(owner, "Fahrzeug " + a.getKennzeichen(), true);
        setSize(560, 640);
        setMinimumSize(new Dimension(480, 520));
        setLocationRelativeTo(owner);
        UIConstants.applyWindowIcon(this);

        // Two columns: a fixed 140-px label column and a value column that fills the rest. Because
        // of "wrap 2", each zeile/fristZeile/belegZeile call adds exactly one label and one value,
        // so rows stay aligned.
        JPanel root = new JPanel(new MigLayout("wrap 2, insets 24, gapy 8, fillx", "[140!][grow,fill]"));
        root.setBackground(UIConstants.BG_DARK);

        JLabel titel = new JLabel(a.getKennzeichen());
        titel.setFont(UIConstants.FONT_TITLE);
        titel.setForeground(UIConstants.TEXT_PRIMARY);
        root.add(titel, "span 2");
        // Null brand or model becomes an empty string through text(), so a missing value never
        // prints as "null". The location is appended only when it is not null.
        JLabel unter = new JLabel(text(a.getMarke()) + " " + text(a.getModell())
                + (a.getStandort() != null ? "  ·  " + a.getStandort() : ""));
        unter.setFont(UIConstants.FONT_BODY);
        unter.setForeground(UIConstants.TEXT_SECONDARY);
        root.add(unter, "span 2, gapbottom 10");

        root.add(UIConstants.createSectionHeader("Fahrzeug"), "span 2, growx, gaptop 4");
        zeile(root, "Marke", a.getMarke());
        zeile(root, "Modell", a.getModell());
        // A build year of 0 or less counts as unknown and is passed on as null, so zeile shows a
        // dash.
        zeile(root, "Baujahr", a.getBaujahr() > 0 ? String.valueOf(a.getBaujahr()) : null);
        zeile(root, "Fahrgestellnr.", a.getFahrgestellnummer());
        zeile(root, "Standort", a.getStandort());
        zeile(root, "Versicherung Nr.", a.getVersicherungKartenNr());

        root.add(UIConstants.createSectionHeader("Fristen"), "span 2, growx, gaptop 10");
        fristZeile(root, "TÜV", a.getTuevEnddatum());
        fristZeile(root, "Konzession", a.getKonzessionEnddatum());

        root.add(UIConstants.createSectionHeader("Wartung"), "span 2, growx, gaptop 10");
        root.add(UIConstants.createFieldLabel("km-Stand aktuell"));
        JLabel kmLabel = new JLabel("wird geladen …");
        kmLabel.setFont(UIConstants.FONT_BODY);
        kmLabel.setForeground(UIConstants.TEXT_HINT);
        root.add(kmLabel);
        root.add(UIConstants.createFieldLabel("Nächste Wartung"));
        // Shows a maintenance estimate at once, computed with no mileage. The worker below
        // recomputes it with the loaded mileage and colours it.
        JLabel wartungLabel = new JLabel(Wartung.pruefen(a, null, LocalDate.now()).text());
        wartungLabel.setFont(UIConstants.FONT_BODY);
        wartungLabel.setForeground(UIConstants.TEXT_PRIMARY);
        root.add(wartungLabel);
        new SwingWorker<Integer, Void>() {
            protected Integer doInBackground() throws Exception {
                // The mileage map is looked up with the number plate trimmed and upper-cased. A
                // plate stored with different spacing or case would otherwise miss its entry.
                return db.ladeKmStaende().get(a.getKennzeichen().trim().toUpperCase());
            }

            protected void done() {
                Integer km = null;
                try {
                    // Any failure in get(), such as a database error or an interruption, leaves km
                    // null. The label then reads "unbekannt" and the estimate is recomputed
                    // without mileage.
                    km = get();
                } catch (Exception ignored) {
                }
                kmLabel.setText(km == null ? "unbekannt"
                        : Wartung.fmt(km) + " km  (letzte Schicht/Tankung)");
                kmLabel.setForeground(km == null ? UIConstants.TEXT_HINT : UIConstants.TEXT_PRIMARY);
                Wartung.Ergebnis w = Wartung.pruefen(a, km, LocalDate.now());
                wartungLabel.setText(w.text());
                // Only FAELLIG, BALD and OK get signal colours. Any other stand value falls to the
                // default hint colour.
                wartungLabel.setForeground(switch (w.stand()) {
                    case FAELLIG -> UIConstants.DANGER;
                    case BALD -> UIConstants.WARNING;
                    case OK -> UIConstants.SUCCESS;
                    default -> UIConstants.TEXT_HINT;
                });
            }
        }.execute();

        root.add(UIConstants.createSectionHeader("Unterlagen"), "span 2, growx, gaptop 10");
        // With no status object, every document counts as missing and is shown in red as "fehlt".
        belegZeile(root, "Fahrzeugschein", status != null && status.isFahrzeugschein());
        belegZeile(root, "Konzession", status != null && status.isKonzession());
        belegZeile(root, "TÜV", status != null && status.isTuev());

        root.add(UIConstants.createSectionHeader("Tankungen"), "span 2, growx, gaptop 10");
        JPanel tanken = new JPanel(new MigLayout("wrap 1, insets 0, gapy 4, fillx", "[grow,fill]"));
        tanken.setOpaque(false);
        root.add(tanken, "span 2, growx");
        ladeTanken(db, a.getKennzeichen(), tanken);
        root.add(UIConstants.createSectionHeader("Schäden & Mängel"), "span 2, growx, gaptop 10");
        JPanel verlauf = new JPanel(new MigLayout("wrap 1, insets 0, gapy 4, fillx", "[grow,fill]"));
        verlauf.setOpaque(false);
        root.add(verlauf, "span 2, growx");
        // A one-element array lets the lambda refer to itself. ladeVerlauf receives the same
        // Runnable, hands it to each edit button, and so can rebuild the damage list after an
        // edit.
        Runnable[] neuLaden = new Runnable[1];
        neuLaden[0] = () -> ladeVerlauf(db, a.getKennzeichen(), verlauf, neuLaden[0]);
        neuLaden[0].run();

        JPanel knoepfe = new JPanel(new MigLayout("insets 0", "[]push[][]"));
        knoepfe.setOpaque(false);
        JButton schliessen = UIConstants.createButton("Schließen", null, UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        schliessen.addActionListener(e -> dispose());
        JButton unterlagen = UIConstants.createButton("Unterlagen", "document", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        unterlagen.addActionListener(e -> {
            dispose();
            beiUnterlagen.run();
        });
        JButton bearbeiten = UIConstants.createButton("Bearbeiten", "edit", UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        bearbeiten.addActionListener(e -> {
            dispose();
            beiBearbeiten.run();
        });
        knoepfe.add(schliessen);
        knoepfe.add(unterlagen);
        knoepfe.add(bearbeiten, "gapleft 8");
        // "gaptop push" takes up the spare vertical space, so the button row sits at the bottom
        // when the content is short.
        root.add(knoepfe, "span 2, growx, gaptop push");

        JScrollPane scroll = new JScrollPane(root);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UIConstants.BG_DARK);
        setContentPane(scroll);
        // Escape closes the dialog from any focused component inside the window.
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /** Tankverlauf des Autos: Datum · Betrag · Liter · km · Fahrer, dazu
     *  ein grober Verbrauchswert (l/100 km), wenn mindestens zwei Tankungen
     *  mit km-Stand und Litern vorliegen. */
    @SuppressWarnings("unchecked")
    private void ladeTanken(DatabaseService db, String kz, JPanel ziel) {
        // The loading label stays until done() clears the panel with removeAll, and the result
        // then replaces it.
        JLabel lade = new JLabel("Wird geladen …");
        lade.setFont(UIConstants.FONT_BODY);
        lade.setForeground(UIConstants.TEXT_HINT);
        ziel.add(lade);
        new SwingWorker<List<Map<String, Object>>, Void>() {
            protected List<Map<String, Object>> doInBackground() throws Exception {
                return db.ladeTankenFuerAuto(kz);
            }

            @SuppressWarnings("unchecked")
            protected void done() {
                // Clears the loading label before anything else, so the error path and the empty
                // path also leave no stale placeholder.
                ziel.removeAll();
                try {
                    List<Map<String, Object>> liste = get();
                    // An empty list shows only this hint. The summary line further down is skipped
                    // because it needs a non-empty list.
                    if (liste.isEmpty()) {
                        JLabel l = new JLabel("Noch keine Tankmeldungen.");
                        l.setFont(UIConstants.FONT_BODY);
                        l.setForeground(UIConstants.TEXT_HINT);
                        ziel.add(l);
                    }
                    double summe = 0, liter = 0;
                    Double kmMin = null, kmMax = null;
                    Locale de = Locale.GERMANY;
                    int zeigen = 0;
                    for (Map<String, Object> t : liste) {
                        if (t.get("betrag") instanceof Number n) summe += n.doubleValue();
                        // The total is added before the row check, so it covers every entry. Only
                        // list positions 0 to 9 get a row: with 12 entries, 10 rows appear and the
                        // summary says 12.
                        if (zeigen++ >= 10) continue; // nur 10 Zeilen anzeigen, Summe über alle
                        // Each row is a card: an HTML text label that may shrink ("wmin 0") plus
                        // an optional receipt button in the second column.
                        JPanel z = new JPanel(new MigLayout("insets 4 8 4 8, fillx", "[grow,fill][]"));
                        z.setBackground(UIConstants.BG_CARD);
                        z.putClientProperty("FlatLaf.style", "arc: 8");
                        List<String> teile = new ArrayList<>();
                        // Parts are joined with " · ". Amount, litres and mileage appear only when
                        // the map holds a Number under that key, so missing fields leave no empty
                        // separators.
                        teile.add("<b>" + MeldungBearbeiten.datum(t.get("datum")) + "</b>");
                        if (t.get("betrag") instanceof Number n)
                            teile.add(String.format(de, "%,.2f €", n.doubleValue()));
                        if (t.get("liter") instanceof Number n)
                            teile.add(String.format(de, "%.2f l", n.doubleValue()));
                        if (t.get("kmStand") instanceof Number n)
                            teile.add(String.format(de, "%,d km", n.longValue()));
                        if (t.get("fahrerName") != null)
                            teile.add("<font color='gray'>" + esc(String.valueOf(t.get("fahrerName")))
                                    + "</font>");
                        JLabel l = new JLabel("<html>" + String.join(" · ", teile) + "</html>");
                        l.setFont(UIConstants.FONT_BODY);
                        l.setForeground(UIConstants.TEXT_PRIMARY);
                        z.add(l, "wmin 0");
                        // The receipt button is added only when the entry names a PDF file. The
                        // file name is captured per row for the click handler.
                        if (t.get("pdfDatei") != null) {
                            String datei = String.valueOf(t.get("pdfDatei"));
                            JButton beleg = UIConstants.createButton("Beleg", "document",
                                    UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
                            beleg.setFont(UIConstants.FONT_SMALL);
                            beleg.addActionListener(e -> belegOeffnen(db, kz, datei));
                            z.add(beleg);
                        }
                        ziel.add(z);
                    }
                    // grober Verbrauch nur über Fenster mit mehr als 50 km
                    List<Map<String, Object>> mitKm = new ArrayList<>();
                    // Only entries with both a mileage and a litre figure count towards
                    // consumption.
                    for (Map<String, Object> t : liste)
                        if (t.get("kmStand") instanceof Number && t.get("liter") instanceof Number)
                            mitKm.add(t);
                    // With fewer than two such entries, kmMin stays null and no consumption value
                    // is shown.
                    if (mitKm.size() >= 2) {
                        // km-Delta zwischen kleinstem und größtem Stand;
                        // die Liter des letzten Eintrags der Liste zählen nicht mit.
                        for (int i = 0; i < mitKm.size(); i++) {
                            double km = ((Number) mitKm.get(i).get("kmStand")).doubleValue();
                            kmMin = kmMin == null ? km : Math.min(kmMin, km);
                            kmMax = kmMax == null ? km : Math.max(kmMax, km);
                            // The litres of the final mitKm entry are left out of the sum.
                            // Example: mileages 1000, 1500 and 2000 with 40, 35 and 30 litres give
                            // 75 litres over 1000 km, which is 7.5 l/100 km.
                            if (i < mitKm.size() - 1)
                                liter += ((Number) mitKm.get(i).get("liter")).doubleValue();
                        }
                    }
                    if (!liste.isEmpty()) {
                        // The consumption text appears only when the mileage span exceeds 50 km.
                        // Shorter spans, including a span of 0, show the total alone and so avoid
                        // a division by a tiny or zero distance.
                        String verbrauch = kmMin != null && kmMax - kmMin > 50
                                ? String.format(de, " · Ø Verbrauch: %.1f l/100 km",
                                liter / (kmMax - kmMin) * 100.0)
                                : "";
                        // The count and the euro total cover the whole list. The "10 shown" note
                        // is added only when the list has more than 10 entries.
                        JLabel s = new JLabel(liste.size() + " Tankungen · gesamt: "
                                + String.format(de, "%,.2f €", summe)
                                + verbrauch
                                + (liste.size() > 10 ? " (die letzten 10 angezeigt)" : ""));
                        s.setFont(UIConstants.FONT_SECTION);
                        s.setForeground(UIConstants.TEXT_SECONDARY);
                        ziel.add(s, "gaptop 4");
                    }
                } catch (Exception e) {
                    JLabel l = new JLabel("Konnte nicht geladen werden.");
                    l.setFont(UIConstants.FONT_BODY);
                    l.setForeground(UIConstants.TEXT_HINT);
                    ziel.add(l);
                }
                // revalidate and repaint are needed because the panel's children changed after the
                // dialog was already laid out.
                ziel.revalidate();
                ziel.repaint();
            }
        }.execute();
    }

    /** Lädt einen Tankbeleg herunter und öffnet ihn. */
    private void belegOeffnen(DatabaseService db, String kz, String datei) {
        // The storage folder name is the trimmed plate with every character outside letters,
        // digits, umlauts, ß, "_" and "-" replaced by "_". For example, "B AB 123" becomes
        // "B_AB_123". A null or blank plate uses "unbekannt".
        String ordner = (kz == null || kz.isBlank()) ? "unbekannt"
                : kz.trim().replaceAll("[^a-zA-Z0-9äöüÄÖÜß_-]", "_");
        new SwingWorker<File, Void>() {
            protected File doInBackground() throws Exception {
                // The local target file is chosen from the raw plate, while the download uses the
                // cleaned folder name.
                File t = DateiOeffnen.zielDatei(kz, datei);
                db.ladeAutoDokumentHerunter(ordner, datei, t);
                return t;
            }

            protected void done() {
                try {
                    // Opening happens in done() on the event thread. A failed download or open
                    // shows an error toast instead of throwing.
                    DateiOeffnen.oeffnen(get());
                } catch (Exception ex) {
                    ToastNotification.error(AutoDetailDialog.this, "Beleg konnte nicht geöffnet werden.");
                }
            }
        }.execute();
    }

    /** Listet die gemeldeten Schäden/Mängel dieses Autos mit Kostensumme. */
    @SuppressWarnings("unchecked")
    private void ladeVerlauf(DatabaseService db, String kz, JPanel ziel, Runnable neuLaden) {
        // Clears the panel first, because this method also runs again as the reload callback after
        // an edit. Without this, the old rows would stay above the new ones.
        ziel.removeAll();
        JLabel lade = new JLabel("Wird geladen …");
        lade.setFont(UIConstants.FONT_BODY);
        lade.setForeground(UIConstants.TEXT_HINT);
        ziel.add(lade);
        new SwingWorker<List<Map<String, Object>>, Void>() {
            protected List<Map<String, Object>> doInBackground() throws Exception {
                return db.ladeMeldungenFuerAuto(kz);
            }

            @SuppressWarnings("unchecked")
            protected void done() {
                // Removes the loading label added above before the results or the error text are
                // added.
                ziel.removeAll();
                try {
                    List<Map<String, Object>> liste = get();
                    if (liste.isEmpty()) {
                        JLabel l = new JLabel("Keine Schäden oder Mängel gemeldet.");
                        l.setFont(UIConstants.FONT_BODY);
                        l.setForeground(UIConstants.TEXT_HINT);
                        ziel.add(l);
                    }
                    double summe = 0;
                    int offen = 0;
                    for (Map<String, Object> m : liste) {
                        if (m.get("kosten") instanceof Number n) summe += n.doubleValue();
                        // Every report whose status is not exactly "ERLEDIGT" counts as open,
                        // including reports with no status.
                        if (!"ERLEDIGT".equals(m.get("status"))) offen++;
                        JPanel z = new JPanel(new MigLayout("insets 6 8 6 8, fillx", "[grow,fill][]"));
                        z.setBackground(UIConstants.BG_CARD);
                        z.putClientProperty("FlatLaf.style", "arc: 8");
                        String b = String.valueOf(m.getOrDefault("beschreibung", ""));
                        // Descriptions longer than 70 characters are cut to 70 and get an
                        // ellipsis, so one row cannot grow too tall.
                        if (b.length() > 70) b = b.substring(0, 70) + "…";
                        // The status colour becomes an HTML hex code. Masking with 0xFFFFFF drops
                        // the alpha byte, so pure red (255, 0, 0) becomes "#FF0000".
                        String farbe = String.format("#%06X", MeldungBearbeiten.statusFarbe(m.get("status")).getRGB() & 0xFFFFFF);
                        JLabel l = new JLabel("<html><b>" + MeldungBearbeiten.datum(m.get("erstelltAm"))
                                + "</b> · " + MeldungBearbeiten.typText(m.get("typ"))
                                + " · <font color='" + farbe + "'>" + MeldungBearbeiten.statusText(m.get("status")) + "</font>"
                                + (m.get("kosten") != null ? " · " + MeldungBearbeiten.kosten(m.get("kosten")) : "")
                                + "<br>" + esc(b)
                                + (m.get("fahrerName") != null ? " <font color='gray'>(" + esc(String.valueOf(m.get("fahrerName"))) + ")</font>" : "")
                                + "</html>");
                        l.setFont(UIConstants.FONT_BODY);
                        l.setForeground(UIConstants.TEXT_PRIMARY);
                        z.add(l, "wmin 0");
                        JButton bearb = UIConstants.createButton("Bearbeiten", "edit", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
                        bearb.setFont(UIConstants.FONT_SMALL);
                        // The edit dialog receives the report map and neuLaden, so it can rebuild
                        // this list after a change.
                        bearb.addActionListener(e -> MeldungBearbeiten.zeigen(AutoDetailDialog.this, db, m, neuLaden));
                        z.add(bearb);
                        ziel.add(z);
                    }
                    if (!liste.isEmpty()) {
                        // The summary counts all reports and the open ones, and sums the costs of
                        // the entries whose cost is a Number.
                        JLabel s = new JLabel(liste.size() + " gesamt · " + offen
                                + " offen · Kosten gesamt: " + String.format(Locale.GERMANY, "%,.2f €", summe));
                        s.setFont(UIConstants.FONT_SECTION);
                        s.setForeground(UIConstants.TEXT_SECONDARY);
                        ziel.add(s, "gaptop 4");
                    }
                } catch (Exception e) {
                    JLabel l = new JLabel("Konnte nicht geladen werden.");
                    l.setFont(UIConstants.FONT_BODY);
                    l.setForeground(UIConstants.TEXT_HINT);
                    ziel.add(l);
                }
                ziel.revalidate();
                ziel.repaint();
            }
        }.execute();
    }

    /**
     * Escapes text that goes into the HTML labels, such as descriptions and driver names, so it
     * shows as plain text.
     */
    private static String esc(String s) {
        // "&" must be replaced first. Otherwise the "&" of the later "&lt;" and "&gt;" would be
        // escaped a second time. For example, "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String text(String s) {
        // Maps null to an empty string for string concatenation. Other values pass through
        // unchanged.
        return s == null ? "" : s;
    }

    private static void zeile(JPanel p, String label, String wert) {
        p.add(UIConstants.createFieldLabel(label));
        // Null and blank values both show as a dash in the hint colour. Any other value shows in
        // the primary colour.
        JLabel w = new JLabel(wert != null && !wert.isBlank() ? wert : "–");
        w.setFont(UIConstants.FONT_BODY);
        w.setForeground(wert != null && !wert.isBlank() ? UIConstants.TEXT_PRIMARY : UIConstants.TEXT_HINT);
        p.add(w);
    }

    private static void fristZeile(JPanel p, String label, String wert) {
        p.add(UIConstants.createFieldLabel(label));
        // A value that cannot be parsed is not treated as an error. It is shown as typed, in the
        // hint colour, with no countdown.
        LocalDate d = parse(wert);
        JLabel w;
        if (d == null) {
            w = new JLabel(wert != null && !wert.isBlank() ? wert : "–");
            w.setForeground(UIConstants.TEXT_HINT);
        } else {
            // Days are counted from today to the deadline, so a past deadline gives a negative
            // number.
            long tage = ChronoUnit.DAYS.between(LocalDate.now(), d);
            String zusatz;
            Color farbe;
            // Past deadlines are red: one day overdue reads "abgelaufen seit 1 Tag". Deadlines
            // from today to 30 days ahead are amber, with today reading "noch 0 Tage". Anything
            // later is green "gültig".
            if (tage < 0) {
                zusatz = "abgelaufen seit " + (-tage) + (tage == -1 ? " Tag" : " Tagen");
                farbe = UIConstants.DANGER;
            } else if (tage <= 30) {
                zusatz = "noch " + tage + (tage == 1 ? " Tag" : " Tage");
                farbe = UIConstants.WARNING;
            } else {
                zusatz = "gültig";
                farbe = UIConstants.SUCCESS;
            }
            // wert cannot be null here, because parse returned a date only for a non-blank value.
            w = new JLabel(wert.trim() + "   (" + zusatz + ")");
            w.setForeground(farbe);
        }
        w.setFont(UIConstants.FONT_BODY);
        p.add(w);
    }

    private static void belegZeile(JPanel p, String label, boolean vorhanden) {
        p.add(UIConstants.createFieldLabel(label));
        // Only a yes/no flag is shown here, in green or red. The document itself is opened through
        // the "Unterlagen" button.
        JLabel w = new JLabel(vorhanden ? "vorhanden" : "fehlt");
        w.setFont(UIConstants.FONT_BODY);
        w.setForeground(vorhanden ? UIConstants.SUCCESS : UIConstants.DANGER);
        p.add(w);
    }

    /** Akzeptiert TÜV/Konzession als TT.MM.JJJJ oder MM.JJJJ (dann Monatsende). */
    private static LocalDate parse(String wert) {
        if (wert == null || wert.isBlank()) return null;
        String w = wert.trim();
        try {
            // The full day format is tried first. If it fails, the month format is tried, and that
            // resolves to the last day of the month, so a deadline given only as a month counts
            // until the month ends.
            return LocalDate.parse(w, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception ignored) {
        }
        try {
            return YearMonth.parse(w, DateTimeFormatter.ofPattern("MM.yyyy")).atEndOfMonth();
        } catch (Exception ignored) {
            // A text that matches neither format gives null, and the caller shows it unparsed.
            return null;
        }
    }
}
