/*
 * Shows one month as a seven-column grid that starts on Monday, with the public holidays of the
 * chosen state and the loaded absences in each day cell. The constructor builds the header, the
 * weekday row and the grid, then draws the current month with no absences. Absences appear only
 * after aktualisieren has loaded them in the background, converted them with umwandeln and stored
 * them in eintraege. Each change of month or state, and each reload, rebuilds the whole grid
 * through aufbauen, which calls zelle for every day.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.Feiertage;

import static com.elvato.MitarbeiterVerwaltung.gui.UIConstants.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Abwesenheits-Kalender: Monatsraster mit Urlaub, beantragtem Urlaub, Krankmeldungen und den
 * Feiertagen des gewählten Bundeslands. Nur zur Ansicht.
 */
public class KalenderPanel extends JPanel {

    private static final String[] MONATE = {"Januar", "Februar", "März", "April", "Mai", "Juni", "Juli",
            "August", "September", "Oktober", "November", "Dezember"};
    private static final String[] WOCHENTAGE = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
    /**
     * Most absence lines a day cell draws; any further ones are only counted in a "+n weitere"
     * line and listed in the tooltip.
     */
    private static final int ZEILEN_PRO_TAG = 3;

    /** Ein abwesender Mitarbeiter über einen Zeitraum, in der Farbe seiner Art. */
    private record Eintrag(String name, LocalDate von, LocalDate bis, Color farbe) {}

    private final JFrame fenster;
    private final DatabaseService db;
    private final JLabel titel = new JLabel("", SwingConstants.CENTER);
    /**
     * Zero rows with seven columns lets the grid take as many rows as aufbauen adds cells, so 35
     * cells become five weeks.
     */
    private final JPanel raster = new JPanel(new GridLayout(0, 7, 4, 4));
    /**
     * Replaced as a whole after each successful load and never edited; it stays empty until the
     * first load.
     */
    private List<Eintrag> eintraege = new ArrayList<>();
    private YearMonth monat = YearMonth.now();

    public KalenderPanel(JFrame fenster, DatabaseService db) {
        super(new BorderLayout(0, 12));
        this.fenster = fenster;
        this.db = db;
        setOpaque(false);

        // The fixed 160 px title column keeps the arrow buttons in place when month names differ
        // in length, and push moves the state label and box to the right edge.
        JPanel kopf = new JPanel(new MigLayout("insets 0, gapx 8", "[][160!][][]push[][]"));
        kopf.setOpaque(false);
        JButton zurueck = createButton("‹", null, BG_SURFACE, BG_HOVER);
        zurueck.addActionListener(e -> zeige(monat.minusMonths(1)));
        JButton vor = createButton("›", null, BG_SURFACE, BG_HOVER);
        vor.addActionListener(e -> zeige(monat.plusMonths(1)));
        JButton heute = createButton("Heute", null, BG_SURFACE, BG_HOVER);
        heute.addActionListener(e -> zeige(YearMonth.now()));
        titel.setFont(FONT_SUBTITLE);
        titel.setForeground(TEXT_PRIMARY);

        // Each BUNDESLAENDER row holds a code at index 0 and a display name at index 1. The box
        // shows the names, and the listener maps the selected index back to the code. If no code
        // matches the current state, index 0 stays selected.
        String[] namen = new String[Feiertage.BUNDESLAENDER.length];
        int gewaehlt = 0;
        for (int i = 0; i < namen.length; i++) {
            namen[i] = Feiertage.BUNDESLAENDER[i][1];
            if (Feiertage.BUNDESLAENDER[i][0].equals(Feiertage.bundesland())) gewaehlt = i;
        }
        JComboBox<String> land = createComboBox(namen);
        // The selection is made before the listener is attached, so this first choice does not
        // write the state back or rebuild the grid.
        land.setSelectedIndex(gewaehlt);
        land.addActionListener(e -> {
            // Stores the chosen code, then redraws so zelle asks Feiertage again for each day;
            // absences are not reloaded.
            Feiertage.setBundesland(Feiertage.BUNDESLAENDER[land.getSelectedIndex()][0]);
            aufbauen();
        });

        kopf.add(zurueck);
        kopf.add(titel);
        kopf.add(vor);
        kopf.add(heute);
        kopf.add(createFieldLabel("Bundesland"));
        kopf.add(land);
        kopf.add(legende(), "newline, span, gaptop 4");
        add(kopf, BorderLayout.NORTH);

        JPanel wochentage = new JPanel(new GridLayout(1, 7, 4, 4));
        wochentage.setOpaque(false);
        for (String w : WOCHENTAGE) {
            JLabel l = new JLabel(w, SwingConstants.CENTER);
            l.setFont(FONT_TABLE_HEAD);
            l.setForeground(TEXT_SECONDARY);
            wochentage.add(l);
        }
        JPanel monatsblatt = new JPanel(new BorderLayout(0, 6));
        monatsblatt.setOpaque(false);
        monatsblatt.add(wochentage, BorderLayout.NORTH);
        raster.setOpaque(false);
        monatsblatt.add(raster, BorderLayout.CENTER);
        add(monatsblatt, BorderLayout.CENTER);
        aufbauen();
    }

    /** Lädt die Abwesenheiten neu und baut den Monat danach auf. */
    public void aktualisieren() {
        // The database call runs on a worker thread, while done runs on the event thread, so
        // eintraege and the grid are only changed there.
        new SwingWorker<List<Map<String, Object>>, Void>() {
            @Override protected List<Map<String, Object>> doInBackground() throws Exception {
                return db.ladeAbwesenheiten();
            }
            @Override protected void done() {
                try {
                    eintraege = umwandeln(get());
                    aufbauen();
                } catch (Exception e) {
                    // get wraps a failure from doInBackground in an ExecutionException, so the
                    // cause holds the useful message; other exceptions are shown as they are.
                    Throwable ursache = e.getCause() != null ? e.getCause() : e;
                    ToastNotification.error(fenster, "Abwesenheiten konnten nicht geladen werden: " + ursache.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Only moves the view and reuses the loaded eintraege, so switching months loads nothing.
     */
    void zeige(YearMonth neu) {
        monat = neu;
        aufbauen();
    }

    /** Krank zählt in jedem Status, Urlaub nur genehmigt oder beantragt. */
    private static List<Eintrag> umwandeln(List<Map<String, Object>> daten) {
        // Values go through String.valueOf, so a missing typ or status becomes the text "null" and
        // matches no case. Such rows are skipped, and so is vacation in any status other than
        // GENEHMIGT or OFFEN.
        List<Eintrag> liste = new ArrayList<>();
        for (Map<String, Object> a : daten) {
            String typ = String.valueOf(a.get("typ"));
            String status = String.valueOf(a.get("status"));
            Color farbe;
            if ("KRANK".equals(typ)) farbe = DANGER;
            else if ("URLAUB".equals(typ) && "GENEHMIGT".equals(status)) farbe = SUCCESS;
            else if ("URLAUB".equals(typ) && "OFFEN".equals(status)) farbe = WARNING;
            else continue;
            try {
                // Dates are parsed in ISO form, yyyy-MM-dd. A missing bis makes a one-day entry,
                // and a parse failure drops only this row.
                LocalDate von = LocalDate.parse(String.valueOf(a.get("von")));
                LocalDate bis = a.get("bis") == null ? von : LocalDate.parse(String.valueOf(a.get("bis")));
                liste.add(new Eintrag(String.valueOf(a.get("fahrerName")), von, bis, farbe));
            } catch (Exception ignored) {
                // Datum nicht lesbar: Eintrag auslassen
            }
        }
        return liste;
    }

    private void aufbauen() {
        titel.setText(MONATE[monat.getMonthValue() - 1] + " " + monat.getYear());
        raster.removeAll();
        // Monday has the value 1, so a month that starts on Monday needs no leading blanks, and
        // one that starts on Wednesday (value 3) gets two.
        int versatz = monat.atDay(1).getDayOfWeek().getValue() - 1;
        for (int i = 0; i < versatz; i++) raster.add(leer());
        // Blank cells then fill the last week: two blanks plus 31 days give 33 cells, which are
        // padded to 35. This count depends on removeAll having emptied the grid first.
        for (int tag = 1; tag <= monat.lengthOfMonth(); tag++) raster.add(zelle(monat.atDay(tag)));
        while (raster.getComponentCount() % 7 != 0) raster.add(leer());
        raster.revalidate();
        raster.repaint();
    }

    private JPanel zelle(LocalDate d) {
        String feiertag = Feiertage.name(d);
        JPanel p = new JPanel(new MigLayout("insets 6, wrap 1, gapy 1", "[grow,fill]"));
        p.setName("tag-" + d);
        // Holidays and Sundays get the surface color; Saturdays look like weekdays.
        p.setBackground(feiertag != null || d.getDayOfWeek() == DayOfWeek.SUNDAY ? BG_SURFACE : BG_CARD);
        // Today is checked against the system date when the cell is built, so the accent border
        // moves only when the grid is rebuilt.
        p.setBorder(d.equals(LocalDate.now())
                ? BorderFactory.createLineBorder(ACCENT, 2)
                : BorderFactory.createLineBorder(BORDER_LIGHT));

        JLabel nr = new JLabel(String.valueOf(d.getDayOfMonth()));
        nr.setFont(FONT_SECTION);
        nr.setForeground(TEXT_PRIMARY);
        p.add(nr);
        StringBuilder tip = new StringBuilder("<html><b>" + d.getDayOfMonth() + ". " + MONATE[d.getMonthValue() - 1] + "</b>");
        if (feiertag != null) {
            p.add(klein(feiertag, INFO));
            tip.append("<br>").append(feiertag);
        }
        int gezeigt = 0, weitere = 0;
        for (Eintrag e : eintraege) {
            // Both ends count, so a day equal to von or to bis is shown.
            if (d.isBefore(e.von()) || d.isAfter(e.bis())) continue;
            tip.append("<br>● ").append(e.name());
            // With five matching entries, three lines are drawn and weitere ends at 2, giving "+2
            // weitere"; the tooltip still lists all five.
            if (gezeigt < ZEILEN_PRO_TAG) { p.add(klein("● " + e.name(), e.farbe())); gezeigt++; }
            else weitere++;
        }
        if (weitere > 0) p.add(klein("+" + weitere + " weitere", TEXT_SECONDARY));
        p.setToolTipText(tip.append("</html>").toString());
        return p;
    }

    private static JLabel klein(String text, Color farbe) {
        JLabel l = new JLabel(text);
        l.setFont(FONT_SMALL);
        l.setForeground(farbe);
        return l;
    }

    private static JPanel leer() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        return p;
    }

    private static JPanel legende() {
        JPanel p = new JPanel(new MigLayout("insets 0, gapx 16"));
        p.setOpaque(false);
        p.add(klein("● Urlaub", SUCCESS));
        p.add(klein("● Urlaub beantragt", WARNING));
        p.add(klein("● Krank", DANGER));
        p.add(klein("● Feiertag", INFO));
        return p;
    }
}
