package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SchadenGesehen;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public class MitarbeiterGUI extends JFrame {

    private DatabaseService dbService;
    private KpiKarte kpiMeldungen;
    private JButton btnMitarbeiter;
    private JButton btnAutos;

    private JPanel pnlDashboard;
    private JTable mitarbeiterTable;
    private JPanel hinweisListe;

    // ============ Hinweise (aufklappbar) ============

    /**
     * Ein Dashboard-Hinweis. {@code dateien} enthält für Schadensmeldungen je
     * Datei {ordner, dateiname, Markierung ("neu" für ungesehene Dateien)}; der
     * Ordner-String macht den Download im Detail-Panel möglich.
     */
    private record Hinweis(String art, String titel,
                           List<String> kurz, List<String> details,
                           List<String[]> dateien,
                           List<Map<String, Object>> meldungen) {
        /**
         * This constructor and the next one fill the missing lists with empty immutable lists, so
         * the index checks in hinweisZeile never see null.
         */
        Hinweis(String art, String titel, List<String> kurz, List<String> details) {
            this(art, titel, kurz, details, List.of(), List.of());
        }
        Hinweis(String art, String titel, List<String> kurz, List<String> details,
                List<String[]> dateien) {
            this(art, titel, kurz, details, dateien, List.of());
        }
    }

    /** Hinweise, die im Dashboard geöffnet sind (per "art"), bleiben nach Reloads offen. */
    private final Set<String> offeneHinweise = new HashSet<>();

    /** Deutsches Datumsformat für die Anzeige. */
    private static final DateTimeFormatter DATUM_DE =
            DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Öffnet eine Schadensmeldungs-Datei mit der Systemanwendung. */
    private void schadenOeffnen(String ordner, String datei) {
        new SwingWorker<File, Void>() {
            Exception fehler;
            @Override protected File doInBackground() {
                try {
                    // Only the local temporary file name uses spaces. The download uses the folder
                    // name unchanged.
                    File tmp = DateiOeffnen.zielDatei(ordner.replace('_', ' '), datei);
                    dbService.ladeAutoDokumentHerunter(ordner, datei, tmp);
                    return tmp;
                } catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                try {
                    // The background error is rethrown here so that download and open failures end
                    // in the same toast. get() is reached only when doInBackground returned a
                    // file.
                    if (fehler != null) throw fehler;
                    DateiOeffnen.oeffnen(get());
                    // The file is marked as seen only after it opened successfully.
                    SchadenGesehen.merken(SchadenGesehen.schluessel(ordner, datei));
                    ladeHinweise();   // NEU-Markierung verschwindet sofort
                } catch (Exception ex) {
                    ToastNotification.error(MitarbeiterGUI.this, "Öffnen fehlgeschlagen: " + ex.getMessage());
                }
            }
        }.execute();
    }

    /** Speichert eine Schadensmeldungs-Datei an einen vom Nutzer gewählten Ort. */
    private void schadenSpeichern(String ordner, String datei) {
        JFileChooser ch = new JFileChooser();
        ch.setDialogTitle("Schadensmeldung speichern");
        ch.setSelectedFile(new File(ordner + "_" + datei));
        // Cancelling the dialog downloads nothing and marks nothing as seen.
        if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File ziel = ch.getSelectedFile();
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                try { dbService.ladeAutoDokumentHerunter(ordner, datei, ziel); }
                catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) {
                    ToastNotification.error(MitarbeiterGUI.this, "Speichern fehlgeschlagen: " + fehler.getMessage());
                } else {
                    // The file is marked as seen only when saving succeeded.
                    SchadenGesehen.merken(SchadenGesehen.schluessel(ordner, datei));
                    ToastNotification.success(MitarbeiterGUI.this, "Gespeichert: " + ziel.getName());
                    ladeHinweise();   // NEU-Markierung verschwindet sofort
                }
            }
        }.execute();
    }

    private final Set<String> schadenBekannt = new HashSet<>();
    private boolean schadenErsterLauf = true;

    /** Prüft regelmäßig auf neue Schadensmeldungen und benachrichtigt das Büro. */
    private void starteSchadenPruefung() {
        // A Swing Timer fires on the event thread. The check itself runs in a SwingWorker, first
        // after 5 seconds and then every 60 seconds.
        Timer t = new Timer(60_000, e -> pruefeNeueSchaeden());
        t.setInitialDelay(5_000);
        t.start();
    }

    private void pruefeNeueSchaeden() {
        new SwingWorker<List<String[]>, Void>() {
            @Override protected List<String[]> doInBackground() throws Exception {
                Set<String> gesehen = SchadenGesehen.laden();
                List<String[]> neue = new ArrayList<>();
                // Meldungen mit PDF zählt die Meldungs-Quelle (wird mit Foto-Dateien gezeigt) –
                // sonst taucht derselbe Schaden doppelt auf.
                Set<String> pdfMitMeldung = new HashSet<>();
                // Neue/offene Mängel-Meldungen
                try {
                    for (Map<String, Object> m : dbService.ladeMeldungen(2)) {
                        if (m.get("pdfDatei") != null)
                            pdfMitMeldung.add(ordnerName(String.valueOf(m.get("kennzeichen")))
                                    + "/" + m.get("pdfDatei"));
                        if ("ERLEDIGT".equals(m.get("status"))) continue;
                        if (gesehen.contains(meldungKey(m))) continue;
                        // Veraltete offene Meldungen nicht als "neu" melden
                        LocalDateTime vor = null;
                        // If erstelltAm is missing or cannot be parsed, vor stays null and the
                        // report is kept as new rather than treated as outdated.
                        try { vor = LocalDateTime.parse(String.valueOf(m.get("erstelltAm"))); } catch (Exception ignored) {}
                        if (vor != null && vor.isBefore(LocalDateTime.now().minusDays(2))) continue;
                        neue.add(new String[]{meldungKey(m),
                                m.get("kennzeichen") + ("MANGEL".equals(m.get("typ")) ? " (Mangel)" : " (Schaden)")});
                    }
                } catch (Exception ignored) {}
                // Neue Abwesenheitsanträge
                try {
                    for (Map<String, Object> a : dbService.ladeAbwesenheiten()) {
                        if (!"OFFEN".equals(a.get("status"))) continue;
                        boolean k = "KRANK".equals(a.get("typ"));
                        // Absence keys are not checked against the seen set, so every open request
                        // gives one toast per session, through schadenBekannt.
                        neue.add(new String[]{"abw:" + a.get("id"),
                                a.get("fahrerName") + (k ? " (Krankmeldung)" : " (Urlaubsantrag)")});
                    }
                } catch (Exception ignored) {}
                // Foto-Schadensmeldungen aller Autos mit Schäden
                // – nur Dateien, zu denen KEINE PDF-Meldung existiert (sonst Doppelanzeige)
                for (Map<String, Object> s : dbService.ladeSchadensmeldungen(2)) {
                    // This loop has no try of its own. A failure here fails the whole background
                    // call, and done() then drops this round entirely.
                    String key = SchadenGesehen.schluessel(String.valueOf(s.get("ordner")),
                                                           String.valueOf(s.get("dateiname")));
                    if (pdfMitMeldung.contains(key) || gesehen.contains(key)) continue;
                    neue.add(new String[]{key, String.valueOf(s.get("ordner")).replace('_', ' ')});
                }
                return neue;
            }
            @Override protected void done() {
                try {
                    List<String[]> neue = get();
                    List<String> meldung = new ArrayList<>();
                    for (String[] n : neue) {
                        // The add runs before the flag check, so the first run still records every
                        // key but shows no toast. After that, a key toasts only once per session,
                        // even if it is never marked as seen.
                        if (schadenBekannt.add(n[0]) && !schadenErsterLauf)
                            meldung.add(n[1]);
                    }
                    // This is reached only after get() succeeds. If the background load fails, the
                    // next tick is still treated as the first run and again stays silent.
                    schadenErsterLauf = false;
                    if (!meldung.isEmpty()) {
                        ToastNotification.warning(MitarbeiterGUI.this,
                                "Neue Meldung aus der Fahrer-App: " + String.join(", ", meldung)
                                        + " – siehe Dashboard");
                        Toolkit.getDefaultToolkit().beep();
                        // Neuen Eintrag im Dashboard sofort sichtbar machen
                        ladeHinweise();
                    }
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    private JPanel hinweisZeile(Hinweis h) {
        // An art not listed here gets the warning color and the "alert" icon. For example, "krank"
        // gets the warning color.
        Color farbe = switch (h.art()) {
            case "danger", "weg", "mdanger", "schaden", "meldung", "wartungfaellig" -> UIConstants.DANGER;
            case "ok" -> UIConstants.SUCCESS;
            case "neu", "schadenalt", "urlaub" -> UIConstants.INFO;
            default -> UIConstants.WARNING;
        };
        String icon = switch (h.art()) {
            case "ok" -> "check-circle";
            case "urlaub" -> "calendar";
            case "wartung", "wartungfaellig" -> "car";
            case "neu" -> "person-add";
            case "weg" -> "person-remove";
            case "mdanger", "mwarn", "schadenalt" -> "document";
            default -> "alert";
        };
        // This decides whether the details link leads to the employee list or to the car list.
        boolean personal = h.art().equals("neu") || h.art().equals("weg")
                || h.art().equals("mdanger") || h.art().equals("mwarn")
                || h.art().equals("krank") || h.art().equals("urlaub");
        // Without details, a Hinweis has no body, so its dateien and meldungen are never shown.
        boolean aufklappbar = !h.details().isEmpty();

        JPanel box = new JPanel(new MigLayout("wrap 1, insets 0, gap 0, fillx, hidemode 3", "[grow,fill]"));
        box.setBackground(UIConstants.mische(farbe, UIConstants.BG_CARD, 0.08f));
        box.putClientProperty("FlatLaf.style", "arc: 10");

        // Kopfzeile: Icon | Titel | Kurzinfo | [Pfeil] ; klickbar, wenn aufklappbar
        JPanel kopf = new JPanel(new MigLayout("insets 10 12 10 12, fillx",
                "[]10[]12[grow,fill][]"));
        kopf.setOpaque(false);
        JLabel punkt = new JLabel(UIConstants.iconColored(icon, 16, 16, farbe));
        JLabel t = new JLabel(h.titel());
        t.setFont(UIConstants.FONT_SECTION);
        t.setForeground(farbe);
        JLabel kurz = new JLabel(String.join(" · ", kuerzen(h.kurz())));
        kurz.setFont(UIConstants.FONT_BODY);
        kurz.setForeground(UIConstants.TEXT_SECONDARY);
        kopf.add(punkt);
        kopf.add(t);
        // "wmin 0" lets the summary shrink below its preferred width, so the arrow stays visible.
        kopf.add(kurz, "wmin 0");
        box.add(kopf);

        if (aufklappbar) {
            JLabel pfeil = new JLabel(UIConstants.iconColored("chevron-down", 16, 16, UIConstants.TEXT_SECONDARY));
            kopf.add(pfeil);

            JPanel details = new JPanel(new MigLayout("wrap 1, insets 2 42 12 16, gapy 4, fillx",
                    "[grow,fill]"));
            details.setOpaque(false);
            for (int i = 0; i < h.details().size(); i++) {
                String zeileText = h.details().get(i);
                JLabel l = new JLabel("•  " + zeileText);
                l.setFont(UIConstants.FONT_BODY);
                l.setForeground(UIConstants.TEXT_PRIMARY);
                // Index i lines up details with meldungen, then with dateien. At the same index,
                // meldungen win over dateien, and the prepared label l is not used in those two
                // branches.
                if (i < h.meldungen().size()
                        && (h.art().equals("krank") || h.art().equals("urlaub"))) {
                    // Abwesenheitsantrag
                    details.add(abwesenheitZeile(h.meldungen().get(i)));
                } else if (i < h.meldungen().size()) {
                    // Mangel-/Schadensmeldung: PDF öffnen + Bearbeiten-Knopf
                    details.add(meldungZeile(h.meldungen().get(i)));
                } else if (i < h.dateien().size()) {
                    String[] d = h.dateien().get(i);
                    JPanel zeile = new JPanel(new MigLayout("insets 0, fillx", "[grow,fill][][]"));
                    zeile.setOpaque(false);
                    l.setText("<html>•  " + zeileText + "</html>");
                    if ("neu".equals(d[2])) {
                        l.setText("<html>•  " + zeileText
                                + "  <b><font color='"
                                + String.format("#%06X", UIConstants.DANGER.getRGB() & 0xFFFFFF)
                                + "'>NEU</font></b></html>");
                    }
                    zeile.add(l, "wmin 0");
                    JButton oeffnen = UIConstants.createButton("Öffnen", "document",
                            UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
                    oeffnen.setFont(UIConstants.FONT_SMALL);
                    oeffnen.addActionListener(e -> schadenOeffnen(d[0], d[1]));
                    JButton speichern = UIConstants.createButton("Speichern", "download",
                            UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
                    speichern.setFont(UIConstants.FONT_SMALL);
                    speichern.addActionListener(e -> schadenSpeichern(d[0], d[1]));
                    zeile.add(oeffnen);
                    zeile.add(speichern);
                    details.add(zeile);
                } else {
                    details.add(l, "wmin 0");
                }
            }
            JButton link = new JButton(personal ? "Zur Mitarbeiterliste  →" : "Zur Autoliste  →");
            link.setFont(UIConstants.FONT_SMALL);
            link.setForeground(UIConstants.ACCENT);
            link.setFocusable(false);
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            link.putClientProperty("JButton.buttonType", "toolBarButton");
            link.addActionListener(e -> {
                setActiveButton(personal ? btnMitarbeiter : btnAutos);
                showPanel(personal ? "Mitarbeiterliste" : "Autoliste");
            });
            JPanel linkZeile = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            linkZeile.setOpaque(false);
            linkZeile.add(link);
            details.add(linkZeile, "gaptop 6");
            box.add(details);

            // Vorher geöffnete Hinweise bleiben nach dem Neu-Aufbau offen
            boolean offen = offeneHinweise.contains(h.art());
            details.setVisible(offen);
            kurz.setVisible(!offen);
            pfeil.setIcon(UIConstants.iconColored(offen ? "chevron-up" : "chevron-down",
                    16, 16, UIConstants.TEXT_SECONDARY));

            kopf.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            kopf.setToolTipText("Klicken für Details");
            kopf.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // The click toggles based on the current visibility, so the saved state and
                    // the shown state stay in step.
                    boolean jetztOffen = !details.isVisible();
                    details.setVisible(jetztOffen);
                    kurz.setVisible(!jetztOffen);
                    pfeil.setIcon(UIConstants.iconColored(jetztOffen ? "chevron-up" : "chevron-down",
                            16, 16, UIConstants.TEXT_SECONDARY));
                    if (jetztOffen) offeneHinweise.add(h.art());
                    else offeneHinweise.remove(h.art());
                    // Hinweisliste und Dashboard neu layouten, damit die Höhe stimmt
                    hinweisListe.revalidate();
                    hinweisListe.repaint();
                    if (pnlDashboard != null) {
                        pnlDashboard.revalidate();
                    }
                }
            });
        }
        return box;
    }

    /**
     * Eine Schadens-/Mangelmeldung für die Hinweisliste: Beschreibung, Datum, Fahrer,
     * farbiger Status (Offen / Werkstatt / Erledigt), optional ein PDF-Knopf und ein
     * Bearbeiten-Knopf, über den das Büro Kosten und Notiz erfassen kann. Als NEU
     * markiert, bis sie per PDF oder "Bearbeiten" geöffnet wurde.
     */
    private JPanel meldungZeile(Map<String, Object> m) {
        // The NEU mark is fixed when the row is built. It changes only when ladeHinweise rebuilds
        // the list.
        boolean neu = !SchadenGesehen.laden().contains(meldungKey(m));
        JPanel zeile = new JPanel(new MigLayout("insets 0, fillx", "[grow,fill][][]"));
        zeile.setOpaque(false);
        String b = String.valueOf(m.getOrDefault("beschreibung", ""));
        // The text is cut before it is escaped, so an entity such as "&amp;" is never split. The
        // "&" is replaced first so the entities added next are not escaped twice.
        if (b.length() > 90) b = b.substring(0, 90) + "…";
        b = b.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String rot = String.format("#%06X", UIConstants.DANGER.getRGB() & 0xFFFFFF);
        String stFarbe = String.format("#%06X", MeldungBearbeiten.statusFarbe(m.get("status")).getRGB() & 0xFFFFFF);
        JLabel l = new JLabel("<html>•  <b>" + m.get("kennzeichen") + "</b> — "
                + MeldungBearbeiten.typText(m.get("typ")) + ": " + b
                + "<br>&nbsp;&nbsp;&nbsp;<font color='gray'>"
                + MeldungBearbeiten.datum(m.get("erstelltAm"))
                + (m.get("fahrerName") != null ? " · " + m.get("fahrerName") : "") + "</font>"
                + " · <font color='" + stFarbe + "'>" + MeldungBearbeiten.statusText(m.get("status")) + "</font>"
                + (neu ? "  <b><font color='" + rot + "'>NEU</font></b>" : "")
                + "</html>");
        l.setFont(UIConstants.FONT_BODY);
        l.setForeground(UIConstants.TEXT_PRIMARY);
        zeile.add(l, "wmin 0");
        if (m.get("pdfDatei") != null) {
            String ordner = ordnerName(String.valueOf(m.get("kennzeichen")));
            String datei = String.valueOf(m.get("pdfDatei"));
            JButton pdf = UIConstants.createButton("PDF", "document", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
            pdf.setFont(UIConstants.FONT_SMALL);
            pdf.setToolTipText("Schadensmeldung mit Fotos öffnen");
            // This records the report key. schadenOeffnen records the file key itself, but only
            // after the open succeeds.
            pdf.addActionListener(e -> { SchadenGesehen.merken(meldungKey(m)); schadenOeffnen(ordner, datei); });
            zeile.add(pdf);
        } else {
            // The zero-width placeholder keeps three cells per row, so "Bearbeiten" stays in the
            // last column when there is no PDF.
            zeile.add(new JLabel(), "w 0!");   // Platzhalter für die PDF-Spalte
        }
        JButton bearb = UIConstants.createButton("Bearbeiten", "edit", UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        bearb.setFont(UIConstants.FONT_SMALL);
        bearb.setToolTipText("Status (Offen / Werkstatt / Erledigt), Kosten und Notiz");
        bearb.addActionListener(e -> {
            SchadenGesehen.merken(meldungKey(m));      // wird ja bearbeitet → nicht mehr NEU
            // ladeHinweise runs after editing, so the new status and the cleared NEU mark appear.
            MeldungBearbeiten.zeigen(this, dbService, m, this::ladeHinweise);
        });
        zeile.add(bearb);
        return zeile;
    }

    /**
     * Endkilometerstand und gefahrene Strecke einer Schicht.
     * Rückgabe: {Endstand, Strecke}; ohne Endstand wird der Startstand gezeigt.
     */
    private static String[] kmEndeUndStrecke(Map<String, Object> s) {
        NumberFormat f = NumberFormat.getIntegerInstance(Locale.GERMANY);
        Object start = s.get("kmStand");
        Object ende  = s.get("kmEnde");
        // Example with kmStand 120000 and kmEnde 120350: {"120.350 km", "350 km"}. With an end
        // below the start, the distance reads "? (Ende < Start)". With only a start: {"120.000 km
        // (Start)", "-"}. With neither: {"-", "-"}.
        if (ende instanceof Number en) {
            String strecke = "-";
            if (start instanceof Number st) {
                long d = en.longValue() - st.longValue();
                strecke = d >= 0 ? f.format(d) + " km" : "? (Ende < Start)";
            }
            return new String[]{f.format(en.longValue()) + " km", strecke};
        }
        return new String[]{start instanceof Number st
                ? f.format(st.longValue()) + " km (Start)" : "-", "-"};
    }

    /** Offene Mängel- und Schadensmeldungen für die KPI-Karte "Meldungen" holen. */
    private void ladeMeldungKennzahl() {
        // Nothing is loaded while the KPI card does not exist.
        if (kpiMeldungen == null) return;
        new SwingWorker<int[], Void>() {
            @Override protected int[] doInBackground() throws Exception {
                int schaeden = 0, maengel = 0, werkstatt = 0;
                // WERKSTATT reports are also counted in schaeden or maengel, so they are part of
                // offen. Anything not typed MANGEL counts as a Schaden. Example: two Schäden (one
                // in WERKSTATT) and one Mangel show "3" and "2 Schäden · 1 Mangel · 1 in
                // Werkstatt".
                for (Map<String, Object> m : dbService.ladeMeldungen(30)) {
                    if ("ERLEDIGT".equals(m.get("status"))) continue;
                    if ("WERKSTATT".equals(m.get("status"))) werkstatt++;
                    if ("MANGEL".equals(m.get("typ"))) maengel++; else schaeden++;
                }
                return new int[]{schaeden, maengel, werkstatt};
            }
            @Override protected void done() {
                try {
                    int[] z = get();
                    int offen = z[0] + z[1];
                    kpiMeldungen.setWert(String.valueOf(offen));
                    kpiMeldungen.setUnter(offen == 0 ? "Alles erledigt"
                            : z[0] + (z[0] == 1 ? " Schaden" : " Schäden") + " · " + z[1]
                            + (z[1] == 1 ? " Mangel" : " Mängel")
                            + (z[2] > 0 ? " · " + z[2] + " in Werkstatt" : ""));
                } catch (Exception e) {
                    // Any load or count failure shows a placeholder instead of old figures.
                    kpiMeldungen.setWert("–");
                    kpiMeldungen.setUnter("Nicht verfügbar");
                }
            }
        }.execute();
    }

    /** Fahrernummern der Mitarbeiter, die heute genehmigten Urlaub haben. */
    private static volatile Set<Integer> imUrlaubHeute = Set.of();
    /** Fahrernr → Anzeigetext ("Krank bis …" / "Im Urlaub bis …"). */
    private static volatile Map<Integer, String> urlaubText   = Map.of();
    /** Fahrernummern der Mitarbeiter, die heute krankgemeldet sind. */
    private static volatile Set<Integer> krankHeute = Set.of();
    private JLabel nrHinweis;
    private JTextField urlaubstageField;

    /**
     * Only Integer keys match, so a fahrer number passed as a Long or a String is reported as not
     * absent.
     */
    static boolean imUrlaub(Object nr) { return nr instanceof Integer && imUrlaubHeute.contains((Integer) nr); }
    static boolean krank(Object nr)    { return nr instanceof Integer && krankHeute.contains((Integer) nr); }

    private void urlaubAktualisieren(List<Map<String, Object>> abw) {
        LocalDate heute = LocalDate.now();
        Set<Integer> s = new HashSet<>();
        Set<Integer> k = new HashSet<>();
        Map<Integer, String> t = new HashMap<>();
        for (Map<String, Object> a : abw) {
            // Sick notes count whatever their status, while vacation must be GENEHMIGT. Both
            // ranges include the von and bis days. The continue keeps KRANK entries out of the
            // vacation check.
            if ("KRANK".equals(a.get("typ")) && a.get("von") != null && a.get("bis") != null) {
                try {
                    LocalDate kv = LocalDate.parse(String.valueOf(a.get("von")));
                    LocalDate kb = LocalDate.parse(String.valueOf(a.get("bis")));
                    if (!heute.isBefore(kv) && !heute.isAfter(kb)) {
                        // A missing or non-numeric fahrerId throws here and only this entry is
                        // skipped. If one person has several matching entries, the later one's
                        // text wins.
                        int nr = ((Number) a.get("fahrerId")).intValue();
                        k.add(nr);
                        t.put(nr, "Krank bis " + kb.format(DATUM_DE));
                    }
                } catch (Exception ignored) {}
                continue;
            }
            if (!"URLAUB".equals(a.get("typ")) || !"GENEHMIGT".equals(a.get("status"))) continue;
            try {
                LocalDate von = LocalDate.parse(String.valueOf(a.get("von")));
                LocalDate bis = LocalDate.parse(String.valueOf(a.get("bis")));
                if (!heute.isBefore(von) && !heute.isAfter(bis)) {
                    int nr = ((Number) a.get("fahrerId")).intValue();
                    s.add(nr);
                    t.put(nr, "Im Urlaub bis " + bis.format(DATUM_DE));
                }
            } catch (Exception ignored) {}
        }
        imUrlaubHeute = s;
        krankHeute = k;
        urlaubText = t;
        // This runs on the "urlaub-laden" thread, so the repaint is posted to the event thread
        // after all three fields are replaced.
        SwingUtilities.invokeLater(() -> {
            if (mitarbeiterTable != null) mitarbeiterTable.repaint();
        });
    }

    /** Lädt die Abwesenheiten im Hintergrund und aktualisiert den Urlaubs-/Krankstatus. */
    private void urlaubImHintergrundLaden() {
        new Thread(() -> {
            // On failure the previous sets stay in place, with no message.
            try { urlaubAktualisieren(dbService.ladeAbwesenheiten()); } catch (Exception ignored) {}
        }, "urlaub-laden").start();
    }

    /** Zeigt ein ISO-Datum ("2026-06-04") deutsch ("04.06.2026"); Text bleibt sonst unverändert. */
    private static String datumDe(Object iso) {
        // A null value comes back as the text "null", because parsing "null" fails.
        try { return LocalDate.parse(String.valueOf(iso)).format(DATUM_DE); }
        catch (Exception e) { return String.valueOf(iso); }
    }

}
