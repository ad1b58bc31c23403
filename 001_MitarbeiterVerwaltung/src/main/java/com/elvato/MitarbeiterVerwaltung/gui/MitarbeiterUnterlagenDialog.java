/*
 * Shows one employee's documents in a modal dialog with three stacked sections: four fixed PDF
 * slots with optional expiry dates, a list of system-generated documents, and a per-year vacation
 * and sickness summary. laden fetches absences and document data on a SwingWorker, then aufbauen
 * clears the zeilen panel and rebuilds every row on the event thread. Each change (upload, drop,
 * delete, expiry save, data-sheet creation) goes through imHintergrund, which runs the database
 * call in the background, shows a toast and then calls laden again, so the rows always come from a
 * fresh load. letzteDaten, gewaehltesJahr, abwesenheiten, urlaubsanspruch and stammdatenErzeugen
 * survive between rebuilds and are only read inside aufbauen, so values set after the constructor
 * take effect at the next build.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.Feiertage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Unterlagen-Ordner eines Mitarbeiters: je ein Slot für
 * Führerschein, P-Schein, Arbeitsvertrag und Ausweis (jeweils eine
 * PDF). Datei per Drag & Drop oder per Knopf ablegen.
 */
public class MitarbeiterUnterlagenDialog extends JDialog {

    // Dateiname einer Unterlage beginnt mit "<typ>."
    static final String[] TYPEN = {"fuehrerschein", "pschein", "arbeitsvertrag", "ausweis"};
    /**
     * Display names, matched to TYPEN by index in aufbauen, so both arrays must keep the same
     * length and order.
     */
    static final String[] NAMEN = {"Führerschein", "P-Schein", "Arbeitsvertrag", "Ausweis"};

    /**
     * Used both to parse the typed expiry date and to format absence dates; "dd" and "MM" need
     * exactly two digits, so "1.5.2024" does not parse but "01.05.2024" does.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Used by every load, upload, download, delete and expiry call.
     */
    private final DatabaseService db;
    /**
     * Employee number passed to every database call; fixed for the dialog's lifetime.
     */
    private final int nr;
    /**
     * Single column that holds all rows of all three sections; aufbauen empties and refills it on
     * every rebuild.
     */
    private final JPanel zeilen = new JPanel(new MigLayout("wrap 1, insets 0, gapy 10, fillx", "[grow,fill]"));
    /**
     * A single space rather than an empty string keeps the label's height, so the footer does not
     * jump when a message appears.
     */
    private final JLabel status = new JLabel(" ");

    /** Erstellt das Stammdatenblatt neu (mit aktuellen Daten) und legt es ab. */
    @FunctionalInterface
    public interface StammdatenAktion { void ausfuehren() throws Exception; }
    /**
     * When null, aufbauen leaves out the "create data sheet now" button.
     */
    private StammdatenAktion stammdatenErzeugen;
    /** Abwesenheiten (separat geladen; schlägt das Laden fehl, entfällt der Abschnitt). */
    private volatile List<Map<String, Object>> abwesenheiten;
    /** Letzte geladene Rohdaten – für Neuaufbau beim Jahreswechsel. */
    private Map<String, Object> letzteDaten;
    /** Jährlicher Urlaubsanspruch des Mitarbeiters (für Rest-Anzeige). */
    private Integer urlaubsanspruch;

    /**
     * Only read during aufbauen, so setting it after the first build shows the button after the
     * next reload.
     */
    public void setStammdatenErzeugen(StammdatenAktion aktion) {
        this.stammdatenErzeugen = aktion;
    }

    /**
     * Builds the fixed frame (header, scrolling row area, footer) and then starts the first
     * asynchronous load; the row area stays empty until that load finishes.
     */
    public MitarbeiterUnterlagenDialog(Frame owner, DatabaseService db, int mitarbeiterNr, String mitarbeiterName) {
        super(owner, "Unterlagen – " + mitarbeiterName, true);
        this.db = db;
        this.nr = mitarbeiterNr;
        setSize(840, 780);
        setMinimumSize(new Dimension(800, 460));
        setLocationRelativeTo(owner);
        UIConstants.applyWindowIcon(this);

        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(UIConstants.BG_DARK);
        root.setBorder(BorderFactory.createEmptyBorder(20, 22, 18, 22));

        JPanel kopf = new JPanel(new MigLayout("wrap 1, insets 0", "[grow,fill]"));
        kopf.setOpaque(false);
        JLabel titel = new JLabel("Unterlagen – " + mitarbeiterName);
        titel.setFont(UIConstants.FONT_SUBTITLE);
        titel.setForeground(UIConstants.TEXT_PRIMARY);
        kopf.add(titel);
        JLabel hinweis = new JLabel("Nur PDF · Datei auch per Drag & Drop auf die Zeile ziehen · Ablaufdatum optional (erscheint im Dashboard)");
        hinweis.setFont(UIConstants.FONT_SMALL);
        hinweis.setForeground(UIConstants.TEXT_SECONDARY);
        kopf.add(hinweis);
        root.add(kopf, BorderLayout.NORTH);

        zeilen.setOpaque(false);
        // With no horizontal scrollbar, rows are forced to the viewport width, and the "wmin 0"
        // labels can shrink instead of overflowing.
        JScrollPane scroll = new JScrollPane(zeilen,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UIConstants.BG_DARK);
        root.add(scroll, BorderLayout.CENTER);

        JPanel fuss = new JPanel(new BorderLayout());
        fuss.setOpaque(false);
        status.setFont(UIConstants.FONT_SMALL);
        status.setForeground(UIConstants.TEXT_SECONDARY);
        fuss.add(status, BorderLayout.WEST);
        JButton schliessen = UIConstants.createButton("Schließen", null, UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        // The close button and Escape both only dispose the dialog; pending SwingWorkers are not
        // cancelled.
        schliessen.addActionListener(e -> dispose());
        fuss.add(schliessen, BorderLayout.EAST);
        root.add(fuss, BorderLayout.SOUTH);

        setContentPane(root);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Asynchronous; the constructor returns before any data is shown.
        laden();
    }

    /**
     * Shows "Lade …", then loads in the background and rebuilds on the event thread in done().
     */
    private void laden() {
        status.setText("Lade …");
        new SwingWorker<Map<String, Object>, Void>() {
            Exception fehler;
            @Override protected Map<String, Object> doInBackground() {
                try {
                    // Absences get their own catch, so a failure here only hides the absence
                    // section (null) and never blocks the document list.
                    try { abwesenheiten = db.ladeAbwesenheitenVon(nr); } catch (Exception e) { abwesenheiten = null; }
                    // Any exception from this call is stored in fehler and handled in done(), not
                    // thrown on the worker thread.
                    return db.ladeMitarbeiterUnterlagen(nr);
                } catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                // On failure, zeilen is not cleared, so rows from an earlier successful load stay
                // visible under the error message.
                if (fehler != null) {
                    status.setText("Unterlagen konnten nicht geladen werden (keine Verbindung?).");
                    return;
                }
                try {
                    // The result is cached in letzteDaten so that a change in the year combo can
                    // rebuild without another database round trip.
                    letzteDaten = get();
                    aufbauen(letzteDaten);
                    status.setText(" ");
                } catch (Exception e) { status.setText("Fehler: " + e.getMessage()); }
            }
        }.execute();
    }

    /**
     * Expects "dateien" as a list of maps carrying "dateiname", and "fristen" as a map from slot
     * type to an expiry string; a missing key falls back to an empty list or map. Generated
     * documents are matched by case-sensitive prefixes and sorted after the leading
     * letters-and-underscore prefix is stripped, so all three kinds share one descending order,
     * e.g. "Kuendigung_2024-05-01.pdf" is compared as "2024-05-01.pdf".
     */
    @SuppressWarnings("unchecked")
    private void aufbauen(Map<String, Object> daten) {
        // Needed because every reload and every year change calls this method again on the same
        // panel.
        zeilen.removeAll();
        List<Map<String, Object>> dateien =
                (List<Map<String, Object>>) daten.getOrDefault("dateien", List.of());
        Map<String, String> fristen = (Map<String, String>) daten.getOrDefault("fristen", Map.of());
        for (int i = 0; i < TYPEN.length; i++) {
            String typ = TYPEN[i];
            // Case-insensitive prefix match including the dot, so "Ausweis.pdf" fills the
            // "ausweis" slot but "ausweis_alt.pdf" does not; if several names match, the first in
            // list order wins. A null name becomes the string "null" and matches nothing.
            String datei = dateien.stream().map(d -> String.valueOf(d.get("dateiname")))
                    .filter(n -> n.toLowerCase().startsWith(typ + ".")).findFirst().orElse(null);
            // A slot with no entry in fristen gets null and shows an empty date field and no
            // remaining-days text.
            zeilen.add(zeile(typ, NAMEN[i], datei, fristen.get(typ)));
        }
        // Vom System erstellte Dokumente – eigener Abschnitt mit allen Versionen.
        List<String> erstellt = dateien.stream().map(d -> String.valueOf(d.get("dateiname")))
                .filter(n -> n.startsWith("Stammdatenblatt_") || n.startsWith("Kuendigung_")
                        || n.startsWith("Krankmeldung_"))
                // Neueste Version nach dem Datum im Dateinamen zuerst.
                .sorted(Comparator.comparing((String n) -> n.replaceAll("^[A-Za-z]+_", "")).reversed())
                .toList();
        JPanel ueberZeile = new JPanel(new MigLayout("insets 0, fillx", "[grow][]"));
        ueberZeile.setOpaque(false);
        JLabel ueber = new JLabel("Erstellte Dokumente");
        ueber.setFont(UIConstants.FONT_SECTION);
        ueber.setForeground(UIConstants.TEXT_PRIMARY);
        ueberZeile.add(ueber);
        // The button runs the callback through imHintergrund, so success or failure is toasted and
        // the list reloads to show the new file.
        if (stammdatenErzeugen != null) {
            JButton neu = UIConstants.createButton("Stammdatenblatt jetzt erstellen", "document", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
            neu.setFont(UIConstants.FONT_SMALL);
            neu.setToolTipText("Erstellt das Stammdatenblatt mit den aktuellen Daten und legt es hier ab");
            neu.addActionListener(e -> imHintergrund(stammdatenErzeugen::ausfuehren, "Stammdatenblatt erstellt und abgelegt."));
            ueberZeile.add(neu);
        }
        zeilen.add(ueberZeile, "growx, gaptop 10");
        // This hint is shown only when no name carries one of the three generated-document
        // prefixes.
        if (erstellt.isEmpty()) {
            JLabel leer = new JLabel("Noch keine – neue Stammdatenblätter und Kündigungen werden automatisch hier abgelegt.");
            leer.setFont(UIConstants.FONT_SMALL);
            leer.setForeground(UIConstants.TEXT_HINT);
            zeilen.add(leer);
        }
        for (String datei : erstellt) zeilen.add(erstelltZeile(datei));
        // Appends the absence section below the documents; it returns early without adding
        // anything when absences failed to load.
        abwesenheitBereich();
        // Required after removeAll and add so the layout and scroll extent are recomputed.
        zeilen.revalidate();
        zeilen.repaint();
    }

    /** Zeile für ein vom System erstelltes Dokument (Stammdatenblatt/Kündigung/Krankmeldung). */
    private JPanel erstelltZeile(String datei) {
        // Row for one generated document; the kind is taken from the file-name prefix, and any
        // name that is neither a sick note nor a notice is labelled as a data sheet.
        JPanel z = new JPanel(new MigLayout("insets 10 14 10 10, fillx", "[]10[grow,fill][]"));
        z.setBackground(UIConstants.BG_CARD);
        z.putClientProperty("FlatLaf.style", "arc: 10");
        boolean kuendigung = datei.startsWith("Kuendigung_");
        boolean krank = datei.startsWith("Krankmeldung_");
        z.add(new JLabel(UIConstants.iconColored(krank ? "alert" : kuendigung ? "person-remove" : "person-add", 18, 18,
                krank ? UIConstants.WARNING : kuendigung ? UIConstants.DANGER : UIConstants.SUCCESS)));
        // Takes the first yyyy-MM-dd sequence in the name and reorders it, e.g.
        // "Kuendigung_2024-05-01.pdf" gives "01.05.2024"; without a match the date part is left
        // out.
        Matcher m = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})").matcher(datei);
        String datum = m.find() ? m.group(3) + "." + m.group(2) + "." + m.group(1) : "";
        JLabel l = new JLabel("<html><b>" + (krank ? "Krankmeldung" : kuendigung ? "Kündigungsschreiben" : "Stammdatenblatt (Einstellung)") + "</b>"
                + (datum.isEmpty() ? "" : "&nbsp;&nbsp;<font color='gray'>" + (krank ? "eingereicht am " : "erstellt am ") + datum + "</font>") + "</html>");
        l.setFont(UIConstants.FONT_BODY);
        l.setForeground(UIConstants.TEXT_PRIMARY);
        // "wmin 0" lets the label shrink below its preferred width so the buttons on the right
        // stay visible.
        z.add(l, "wmin 0");
        JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        knoepfe.setOpaque(false);
        JButton zeigen = UIConstants.createButton("Anzeigen", "document", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        zeigen.setFont(UIConstants.FONT_SMALL);
        zeigen.addActionListener(e -> anzeigen(datei));
        JButton drucken = UIConstants.createButton("Drucken", "print", UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        drucken.setFont(UIConstants.FONT_SMALL);
        drucken.setToolTipText("An den Standarddrucker senden");
        drucken.addActionListener(e -> drucken(datei));
        JButton weg = UIConstants.createIconButton("delete", "Löschen");
        weg.setIcon(UIConstants.iconColored("delete", 16, 16, UIConstants.DANGER));
        // The confirm text and success toast use the generic kind name, while the delete call uses
        // the exact file name.
        weg.addActionListener(e -> loeschen(krank ? "Krankmeldung" : kuendigung ? "Kündigungsschreiben" : "Stammdatenblatt", datei));
        knoepfe.add(zeigen); knoepfe.add(drucken); knoepfe.add(weg);
        z.add(knoepfe);
        return z;
    }

    /** Jährlichen Urlaubsanspruch setzen → Rest-Urlaub-Block wird angezeigt. */
    public void setUrlaubsanspruch(Integer tage) {
        // Zero, negative or null all become null, which hides the remaining-vacation tile and adds
        // the hint to fill in the yearly days.
        this.urlaubsanspruch = tage != null && tage > 0 ? tage : null;
    }

    /** Jahr, dessen Übersicht gerade angezeigt wird (Jahresauswahl). */
    private int gewaehltesJahr = LocalDate.now().getYear();

    /** Kalendertage und Arbeitstage (Mo–Sa, keine Feiertage) einer Abwesenheit im Jahr. */
    private static int[] tageImJahr(LocalDate von, LocalDate bis, int jahr) {
        // Clamps the range to 1 Jan to 31 Dec of jahr and counts both ends inclusively, e.g.
        // 28.12.2023–03.01.2024 for 2024 counts 3 calendar days. Work days are the days that are
        // not Sunday and for which Feiertage.ist is false. If von is after bis, or the range lies
        // outside the year, both counts are 0.
        LocalDate a = von.isBefore(LocalDate.of(jahr, 1, 1)) ? LocalDate.of(jahr, 1, 1) : von;
        LocalDate b = bis.isAfter(LocalDate.of(jahr, 12, 31)) ? LocalDate.of(jahr, 12, 31) : bis;
        int kal = 0, arb = 0;
        for (LocalDate d = a; !d.isAfter(b); d = d.plusDays(1)) {
            kal++;
            DayOfWeek w = d.getDayOfWeek();
            if (w != DayOfWeek.SUNDAY && !Feiertage.ist(d)) arb++;
        }
        return new int[]{kal, arb};
    }

    /** Urlaub-&-Krankheit-Abschnitt: Jahresauswahl, Rest-Urlaub-Block, Einträge des Jahres. */
    private void abwesenheitBereich() {
        // Null means the absence load failed, and the whole section is skipped.
        if (abwesenheiten == null) return; // Laden fehlgeschlagen → Abschnitt entfällt
        // Alle Jahre, die in den Daten vorkommen (+ aktuelles) für die Jahresauswahl.
        TreeSet<Integer> jahre = new TreeSet<>(Comparator.reverseOrder());
        // The current year is always offered, so the combo is never empty, even with no absences.
        jahre.add(LocalDate.now().getYear());
        // Adds only the start and end years of each entry; entries whose dates do not parse are
        // ignored here and skipped again in the summary loop.
        for (Map<String, Object> a : abwesenheiten) {
            try {
                jahre.add(LocalDate.parse(String.valueOf(a.get("von"))).getYear());
                if (a.get("bis") != null) jahre.add(LocalDate.parse(String.valueOf(a.get("bis"))).getYear());
            } catch (Exception ignored) {}
        }

        JPanel kopf = new JPanel(new MigLayout("insets 0, fillx", "[grow][]"));
        kopf.setOpaque(false);
        JLabel ueber = new JLabel("Urlaub & Krankheit");
        ueber.setFont(UIConstants.FONT_SECTION);
        ueber.setForeground(UIConstants.TEXT_PRIMARY);
        kopf.add(ueber);
        JComboBox<Integer> jahrWahl = new JComboBox<>(jahre.toArray(new Integer[0]));
        // Keeps the chosen year across reloads; if that year no longer occurs, it falls back to
        // the current year.
        jahrWahl.setSelectedItem(jahre.contains(gewaehltesJahr) ? gewaehltesJahr : LocalDate.now().getYear());
        jahrWahl.setFont(UIConstants.FONT_BODY);
        // Added after setSelectedItem, so the initial selection does not trigger a rebuild from
        // inside aufbauen. A user change rebuilds everything from letzteDaten without reloading
        // absences.
        jahrWahl.addActionListener(e -> {
            gewaehltesJahr = (Integer) jahrWahl.getSelectedItem();
            if (letzteDaten != null) aufbauen(letzteDaten);
        });
        kopf.add(jahrWahl, "w 100!, h 30!");
        zeilen.add(kopf, "growx, gaptop 14");

        // Zusammenfassung für das gewählte Jahr
        int urlaubKal = 0, urlaubArb = 0, offenArb = 0, krankKal = 0, krankArb = 0;
        // Rows are collected first because the summary box, whose totals need the whole loop, is
        // added to zeilen before them.
        List<JPanel> eintraege = new ArrayList<>();
        for (Map<String, Object> a : abwesenheiten) {
            LocalDate von, bis;
            try {
                von = LocalDate.parse(String.valueOf(a.get("von")));
                // A missing "bis" makes the absence a single day.
                bis = a.get("bis") != null ? LocalDate.parse(String.valueOf(a.get("bis"))) : von;
            } catch (Exception e) { continue; }
            // Keeps every entry that overlaps the chosen year, even partly; tageImJahr then counts
            // only the days inside it.
            if (bis.getYear() < gewaehltesJahr || von.getYear() > gewaehltesJahr) continue; // anderes Jahr
            // Any typ other than "URLAUB" is treated as sickness.
            boolean urlaub = "URLAUB".equals(a.get("typ"));
            String st = String.valueOf(a.get("status"));
            int[] t = tageImJahr(von, bis, gewaehltesJahr);
            // Only approved vacation counts as taken and only "OFFEN" vacation as requested;
            // vacation with any other status is listed but not summed. Non-vacation entries are
            // summed whatever their status.
            if (urlaub && "GENEHMIGT".equals(st)) { urlaubKal += t[0]; urlaubArb += t[1]; }
            else if (urlaub && "OFFEN".equals(st)) { offenArb += t[1]; }
            else if (!urlaub) { krankKal += t[0]; krankArb += t[1]; }
            // Each overlapping entry is listed, in the order the absences were loaded, past and
            // future alike.
            eintraege.add(abwesenheitZeile(urlaub, von, bis, st, t, a.get("bemerkung")));
        }

        JPanel summe = new JPanel(new MigLayout("insets 12 14 12 14, fillx", "[grow][grow][grow]"));
        summe.setBackground(UIConstants.mische(UIConstants.ACCENT, UIConstants.BG_DARK, 0.10f));
        summe.putClientProperty("FlatLaf.style", "arc: 10");
        // Replaces the layout set just above so the column count matches the number of tiles: four
        // with the remaining-vacation tile, three without it.
        summe.setLayout(new MigLayout("insets 12 14 12 14, fillx", // reset für variable Spaltenzahl
                urlaubsanspruch != null ? "[grow][grow][grow][grow]" : "[grow][grow][grow]"));
        if (urlaubsanspruch != null) {
            // Remaining days are the yearly allowance minus approved work days in this year, e.g.
            // 30 − 12 = 18; with 5 open days the extra line reads "nach Genehmigung offener: 13".
            // A negative remainder is shown in the danger colour.
            int rest = urlaubsanspruch - urlaubArb;
            summe.add(kennzahl("Rest-Urlaub " + gewaehltesJahr, rest + " von " + urlaubsanspruch + " Tagen",
                    offenArb > 0 ? "nach Genehmigung offener: " + (rest - offenArb) : "",
                    rest < 0 ? UIConstants.DANGER : UIConstants.ACCENT));
        }
        summe.add(kennzahl("Urlaub genommen " + gewaehltesJahr, urlaubArb + " Arbeitstage", "(" + urlaubKal + " Kalendertage)", UIConstants.SUCCESS));
        summe.add(kennzahl("Urlaub beantragt (offen)", offenArb + " Arbeitstage", "", UIConstants.WARNING));
        summe.add(kennzahl("Krank " + gewaehltesJahr, krankArb + " Arbeitstage", "(" + krankKal + " Kalendertage)", UIConstants.DANGER));
        zeilen.add(summe, "growx");

        // Counts listed rows, so the "none" hint appears only when no entry overlaps the chosen
        // year.
        if (eintraege.isEmpty()) {
            JLabel leer = new JLabel("Keine Urlaube oder Krankmeldungen in " + gewaehltesJahr + ".");
            leer.setFont(UIConstants.FONT_SMALL);
            leer.setForeground(UIConstants.TEXT_HINT);
            zeilen.add(leer);
        }
        for (JPanel p : eintraege) zeilen.add(p);
        JLabel hinweis = new JLabel("Arbeitstage = Montag bis Samstag (ohne Feiertage). Abgelehnte Anträge zählen nicht."
                + (urlaubsanspruch == null ? " Für Rest-Urlaub beim Mitarbeiter „Urlaubstage pro Jahr“ eintragen (Bearbeiten)." : ""));
        hinweis.setFont(UIConstants.FONT_SMALL);
        hinweis.setForeground(UIConstants.TEXT_HINT);
        zeilen.add(hinweis, "gaptop 2");
    }

    /** Kennzahl-Kachel für die Summenbox (Titel klein, Wert groß, optionaler Zusatz). */
    private static JPanel kennzahl(String titel, String wert, String zusatz, Color farbe) {
        // zusatz must not be null because isEmpty is called on it; callers pass "" when there is
        // no third line.
        JPanel p = new JPanel(new MigLayout("wrap 1, insets 0, gap 0", "[]"));
        p.setOpaque(false);
        JLabel t = new JLabel(titel); t.setFont(UIConstants.FONT_SMALL); t.setForeground(UIConstants.TEXT_SECONDARY);
        JLabel w = new JLabel(wert); w.setFont(UIConstants.FONT_SECTION); w.setForeground(farbe);
        p.add(t); p.add(w);
        if (!zusatz.isEmpty()) {
            JLabel z = new JLabel(zusatz); z.setFont(UIConstants.FONT_SMALL); z.setForeground(UIConstants.TEXT_HINT);
            p.add(z);
        }
        return p;
    }

    /** Eine Zeile: Urlaub/Krank, Zeitraum, Arbeitstage, Status – mit vergangenen UND kommenden Einträgen. */
    private JPanel abwesenheitZeile(boolean urlaub, LocalDate von, LocalDate bis,
                                     String status, int[] tage, Object bemerkung) {
        // Row for one absence. It shows the work-day count from tageImJahr, so a range crossing
        // the year boundary shows only the days inside the chosen year.
        JPanel z = new JPanel(new MigLayout("insets 8 14 8 14, fillx", "[]10[grow,fill][]"));
        z.setBackground(UIConstants.BG_CARD);
        z.putClientProperty("FlatLaf.style", "arc: 10");
        z.add(new JLabel(UIConstants.iconColored(urlaub ? "calendar" : "alert", 16, 16,
                urlaub ? UIConstants.SUCCESS : UIConstants.DANGER)));
        // getRGB() enthält alpha → im HTML nur die drei Farbbytes verwenden (#RRGGBB)
        String grau = String.format("#%06X", UIConstants.TEXT_HINT.getRGB() & 0xFFFFFF);
        // A single-day absence shows one date only; "1 Arbeitstag" uses the singular. Only "<" in
        // the remark is escaped, which stops it from opening HTML tags in the label.
        JLabel l = new JLabel("<html><b>" + (urlaub ? "Urlaub" : "Krank") + "</b>&nbsp; "
                + von.format(FMT) + (bis.equals(von) ? "" : " – " + bis.format(FMT))
                + "&nbsp; <font color='" + grau + "'>" + tage[1] + (tage[1] == 1 ? " Arbeitstag" : " Arbeitstage")
                + (bemerkung != null ? " · " + String.valueOf(bemerkung).replace("<", "&lt;") : "") + "</font></html>");
        l.setFont(UIConstants.FONT_BODY);
        l.setForeground(UIConstants.TEXT_PRIMARY);
        z.add(l, "wmin 0");
        String text;
        Color farbe;
        // status comes from String.valueOf, so it is never null and the switch cannot throw; a
        // missing status ("null") or any unknown value falls to "erledigt" in green.
        switch (status) {
            case "GENEHMIGT": text = "genehmigt"; farbe = UIConstants.SUCCESS; break;
            case "ABGELEHNT": text = "abgelehnt"; farbe = UIConstants.DANGER; break;
            // The same "OFFEN" status reads "offen" for vacation and "eingereicht" for sickness.
            case "OFFEN":     text = urlaub ? "offen" : "eingereicht"; farbe = UIConstants.WARNING; break;
            case "WEITERGELEITET": text = "weitergeleitet"; farbe = UIConstants.SUCCESS; break;
            default:          text = "erledigt"; farbe = UIConstants.SUCCESS; break;
        }
        JLabel chip = new JLabel(text);
        chip.setFont(UIConstants.FONT_SMALL.deriveFont(Font.BOLD));
        chip.setForeground(farbe);
        z.add(chip);
        return z;
    }

    /** Lädt die Datei herunter und schickt sie an den Standard-Drucker. */
    private void drucken(String datei) {
        // Downloads the file in the background and prints it on the event thread; an error from
        // either step ends in the same toast.
        status.setText("Wird zum Drucker geschickt …");
        new SwingWorker<File, Void>() {
            Exception fehler;
            @Override protected File doInBackground() {
                try {
                    File t = DateiOeffnen.zielDatei(null, datei);
                    db.ladeMitarbeiterUnterlageHerunter(nr, datei, t);
                    return t;
                } catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                try {
                    // Rethrowing the stored background error lets one catch block handle both
                    // download and print failures.
                    if (fehler != null) throw fehler;
                    DateiOeffnen.drucken(get());
                    status.setText("An den Drucker gesendet.");
                } catch (Exception e) {
                    status.setText(" ");
                    ToastNotification.error(MitarbeiterUnterlagenDialog.this,
                            "Drucken fehlgeschlagen: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Row for one fixed slot. Components are added in the column order of the constraints: name,
     * status, date field, save button, remaining-days text, a growing filler and the button group.
     */
    private JPanel zeile(String typ, String name, String datei, String ablauf) {
        JPanel z = new JPanel(new MigLayout("insets 10 14 10 10, fillx", "[120!][80!][150!]6[]10[110!][grow][]"));
        z.setBackground(UIConstants.BG_CARD);
        z.putClientProperty("FlatLaf.style", "arc: 10");

        JLabel l = new JLabel(name);
        l.setFont(UIConstants.FONT_SECTION);
        l.setForeground(UIConstants.TEXT_PRIMARY);
        z.add(l);

        JLabel st = new JLabel(datei != null ? "vorhanden" : "fehlt");
        st.setFont(UIConstants.FONT_BODY);
        st.setForeground(datei != null ? UIConstants.SUCCESS : UIConstants.DANGER);
        z.add(st);

        JTextField feld = UIConstants.createTextField("TT.MM.JJJJ");
        feld.setToolTipText("Ablaufdatum (optional) – Enter oder Diskette zum Speichern");
        if (ablauf != null) feld.setText(ablauf);
        JButton speichern = UIConstants.createIconButton("save", "Ablaufdatum speichern");
        // Reflects the stored expiry, not the typed text; it changes only after a save triggers a
        // reload.
        JLabel rest = new JLabel(restText(ablauf));
        rest.setFont(UIConstants.FONT_SMALL);
        rest.setForeground(restFarbe(ablauf));
        // The save button and Enter in the field both pass the trimmed text, so whitespace-only
        // input counts as empty and removes the date.
        speichern.addActionListener(e -> fristSpeichern(typ, feld.getText().trim()));
        feld.addActionListener(e -> fristSpeichern(typ, feld.getText().trim()));
        z.add(feld, "growx");
        z.add(speichern);
        z.add(rest);
        z.add(new JLabel(), "growx"); // Puffer

        JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        knoepfe.setOpaque(false);
        // Upload is always offered; show and delete appear only when the slot already has a file.
        JButton hoch = UIConstants.createIconButton("upload", datei != null ? "Neue PDF hochladen (ersetzt die alte)" : "PDF hochladen");
        hoch.addActionListener(e -> waehlenUndHochladen(typ));
        knoepfe.add(hoch);
        if (datei != null) {
            JButton zeigen = UIConstants.createIconButton("document", "Anzeigen");
            zeigen.addActionListener(e -> anzeigen(datei));
            JButton weg = UIConstants.createIconButton("delete", "Löschen");
            weg.setIcon(UIConstants.iconColored("delete", 16, 16, UIConstants.DANGER));
            weg.addActionListener(e -> loeschen(name, datei));
            knoepfe.add(zeigen); knoepfe.add(weg);
        }
        z.add(knoepfe);

        // The whole card becomes a drop target for this slot's type.
        aktiviereDrop(z, typ);
        return z;
    }

    /**
     * Returns null for null, blank or unparseable input, so callers treat "no date" and "bad date"
     * the same.
     */
    private static LocalDate parse(String s) {
        try { return s == null || s.isBlank() ? null : LocalDate.parse(s.trim(), FMT); }
        catch (Exception e) { return null; }
    }

    /** Klartext zum Ablaufdatum. */
    static String restText(String ablauf) {
        // Day difference from today, e.g. today 01.05.2024 and ablauf "03.05.2024" gives 2 and
        // "noch 2 Tage"; 0 means today, and a negative value means expired. Missing or unparseable
        // input gives an empty string.
        LocalDate d = parse(ablauf);
        if (d == null) return "";
        long t = ChronoUnit.DAYS.between(LocalDate.now(), d);
        if (t < 0) return "abgelaufen";
        if (t == 0) return "läuft heute ab";
        return "noch " + t + (t == 1 ? " Tag" : " Tage");
    }

    /**
     * Same day difference as restText: negative gives danger, 0 to 30 gives warning and more than
     * 30 gives success, so 30 days shows warning and 31 shows success. No valid date gives the
     * hint colour.
     */
    static Color restFarbe(String ablauf) {
        LocalDate d = parse(ablauf);
        if (d == null) return UIConstants.TEXT_HINT;
        long t = ChronoUnit.DAYS.between(LocalDate.now(), d);
        return t < 0 ? UIConstants.DANGER : t <= 30 ? UIConstants.WARNING : UIConstants.SUCCESS;
    }

    /**
     * Empty input is allowed and removes the date; non-empty input must parse before anything is
     * sent, and the trimmed text is passed on as typed.
     */
    private void fristSpeichern(String typ, String wert) {
        if (!wert.isEmpty() && parse(wert) == null) {
            ToastNotification.warning(this, "Datum bitte als TT.MM.JJJJ eingeben (oder leer lassen).");
            return;
        }
        imHintergrund(() -> db.setzeMitarbeiterUnterlageFrist(nr, typ, wert),
                wert.isEmpty() ? "Ablaufdatum entfernt." : "Ablaufdatum gespeichert.");
    }

    /**
     * The chooser shows only .pdf files because the accept-all filter is turned off; hochladen
     * checks again because drops bypass the chooser.
     */
    private void waehlenUndHochladen(String typ) {
        JFileChooser ch = new JFileChooser();
        ch.setDialogTitle("PDF auswählen");
        ch.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));
        ch.setAcceptAllFileFilterUsed(false);
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) hochladen(typ, ch.getSelectedFile());
    }

    private void hochladen(String typ, File f) {
        // Rejects null, directories and missing files, and checks the extension
        // case-insensitively, so "SCAN.PDF" is accepted.
        if (f == null || !f.isFile() || !f.getName().toLowerCase().endsWith(".pdf")) {
            ToastNotification.warning(this, "Bitte nur PDF-Dateien verwenden.");
            return;
        }
        imHintergrund(() -> db.ladeMitarbeiterUnterlageHoch(nr, typ, f), "PDF hochgeladen.");
    }

    /**
     * Same download as drucken, but the file is opened instead of printed, and the status line is
     * not changed.
     */
    private void anzeigen(String datei) {
        new SwingWorker<File, Void>() {
            Exception fehler;
            @Override protected File doInBackground() {
                try {
                    File t = DateiOeffnen.zielDatei(null, datei);
                    db.ladeMitarbeiterUnterlageHerunter(nr, datei, t);
                    return t;
                } catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                try {
                    if (fehler != null) throw fehler;
                    DateiOeffnen.oeffnen(get());
                } catch (Exception e) {
                    ToastNotification.error(MitarbeiterUnterlagenDialog.this, "Anzeigen fehlgeschlagen: " + e.getMessage());
                }
            }
        }.execute();
    }

    private void loeschen(String name, String datei) {
        // Cancelling the confirmation does nothing; no database call and no reload.
        if (!SafeDialogs.confirm(this, name + " wirklich löschen?", "Löschen")) return;
        imHintergrund(() -> db.loescheMitarbeiterUnterlage(nr, datei), name + " gelöscht.");
    }

    /**
     * Unlike Runnable, this lets lambdas throw checked exceptions from the database calls.
     */
    @FunctionalInterface private interface Aktion { void run() throws Exception; }

    /**
     * Runs one database action off the event thread, then reports the result by toast. It reloads
     * in both cases, so the rows always match the stored state after any attempt.
     */
    private void imHintergrund(Aktion aktion, String erfolg) {
        status.setText("Bitte warten …");
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                try { aktion.run(); } catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) {
                    status.setText(" ");
                    ToastNotification.error(MitarbeiterUnterlagenDialog.this, "Fehlgeschlagen: " + fehler.getMessage());
                } else {
                    ToastNotification.success(MitarbeiterUnterlagenDialog.this, erfolg);
                }
                // laden overwrites the status with "Lade …", so the success or failure message is
                // only visible as a toast.
                laden();
            }
        }.execute();
    }

    // ── Drag & Drop ──────────────────────────────────────────────────────────

    private void aktiviereDrop(Component c, String typ) {
        // Accepts the drop as a copy and uploads only the first file of the list; further files
        // are ignored. Any failure while reading the transfer data ends the drop unsuccessfully
        // without a message, and a non-PDF file is rejected by hochladen with a warning.
        new DropTarget(c, new DropTargetAdapter() {
            @Override @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent ev) {
                try {
                    ev.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> dateien = (List<File>)
                            ev.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (!dateien.isEmpty()) hochladen(typ, dateien.get(0));
                    ev.dropComplete(true);
                } catch (Exception e) {
                    ev.dropComplete(false);
                }
            }
        });
    }
}
