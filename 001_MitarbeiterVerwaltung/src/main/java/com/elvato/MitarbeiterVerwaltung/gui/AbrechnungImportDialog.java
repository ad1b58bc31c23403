/*
 * Modal dialog that turns already-parsed Uber week rows and payroll entries into one editable
 * table and returns per-employee values to a callback. The constructor first merges Uber rows per
 * driver email and adds one line per payroll entry, then asks AbrechnungImport.zuordnen for a
 * suggested employee per line. Office staff are forced to "ignore", and unmatched Uber drivers
 * default to the deregistered option. The user can change column 3 through a combo box. On OK the
 * chosen assignments are summed into a Werte map, assignments are stored via
 * AbrechnungImport.merken, the dialog is disposed and only then is the consumer called.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.AbrechnungImport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Fenster „Uber & Lohn einlesen": ordnet jedem erkannten Fahrer bzw. jeder
 * Lohnabrechnung einen Mitarbeiter zu. Uber-Zeilen werden je Fahrer über alle
 * Wochen zusammengefasst.
 */
public class AbrechnungImportDialog extends JDialog {

    /** Ergebnis pro Mitarbeiter – so kommen die Werte zurück in die Abrechnung. */
    public static final class Werte {
        /**
         * umsatz and bargeld are summed over every Uber line assigned to the same key, so an
         * employee with several driver lines gets their totals added together.
         */
        public double umsatz, bargeld;
        public boolean hatUber;
        public LocalDate von, bis;
        /**
         * Stays null unless at least one payroll line was assigned; it is the sum of brutto over
         * those lines.
         */
        public Double brutto;
        public boolean abgemeldet;
    }

    /** Anzeigezeile (eine pro Fahrer bzw. je Abrechnung). */
    private static final class Zeile {
        /**
         * schluessel is the key under which assignments are remembered; for Uber lines the code
         * treats everything after its first five characters as the driver email.
         */
        String art, schluessel, name, details;
        double umsatz, bargeld;
        LocalDate von, bis;
        Double brutto;
    }

    /**
     * Used only by datum.
     */
    private static final DateTimeFormatter DE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final String IGNORIEREN = "— nicht übernehmen —";
    static final String ABGEMELDET = "— abgemeldet: trotzdem abrechnen (40 %) —";
    private final List<Zeile> zeilen = new ArrayList<>();
    private final DefaultTableModel model = new DefaultTableModel(
            new Object[]{"Art", "Name in der Datei", "Werte", "Mitarbeiter", "Hinweis"}, 0) {
        // Only the employee column (index 3) can be edited; the other cells only display.
        @Override public boolean isCellEditable(int r, int c) { return c == 3; }
    };

    public AbrechnungImportDialog(Frame owner, AbrechnungImport.Ergebnis erg,
                                  List<Mitarbeiter> mitarbeiter, Consumer<Map<String, Werte>> uebernehmen) {
        super(owner, "Dateien einlesen – Uber & Lohn", true);
        UIConstants.applyWindowIcon(this);
        getContentPane().setBackground(UIConstants.BG_DARK);
        setLayout(new BorderLayout());

        // Uber-Zeilen je Fahrer zusammenfassen (Zeitraum über alle Wochen = die Spanne)
        Map<String, Zeile> uberJe = new LinkedHashMap<>();
        Map<String, Set<LocalDate>> wochen = new HashMap<>();
        for (var u : erg.uber) {
            // Lines are grouped by email; art, key and displayed name come from the first row seen
            // for that email.
            Zeile z = uberJe.computeIfAbsent(u.email(), k -> {
                Zeile n = new Zeile(); n.art = "Uber"; n.schluessel = AbrechnungImport.uberSchluessel(u);
                n.name = u.fahrer(); return n; });
            z.umsatz += u.umsatz(); z.bargeld += u.bargeld();
            // Keeps the earliest von and the latest bis, e.g. weeks 01.01–07.01 and 08.01–14.01
            // give 01.01–14.01.
            z.von = z.von == null || u.von().isBefore(z.von) ? u.von() : z.von;
            z.bis = z.bis == null || u.bis().isAfter(z.bis) ? u.bis() : z.bis;
            // Weeks are counted by distinct start dates, so a week that appears twice for the same
            // email counts once.
            wochen.computeIfAbsent(u.email(), k -> new HashSet<>()).add(u.von());
        }
        for (var e : uberJe.entrySet()) {
            Zeile z = e.getValue();
            // Never null, because wochen gets an entry for every email that uberJe does.
            int anzahlWochen = wochen.get(e.getKey()).size();
            z.details = anzahlWochen + (anzahlWochen == 1 ? " Woche" : " Wochen")
                    + "  ·  Umsatz " + euro(z.umsatz) + "  ·  Bar " + euro(z.bargeld);
            zeilen.add(z);
        }
        for (var l : erg.lohn) {
            Zeile z = new Zeile(); z.art = "Lohn"; z.schluessel = AbrechnungImport.lohnSchluessel(l);
            z.name = l.name(); z.brutto = l.brutto();
            z.details = "Brutto " + euro(l.brutto())
                    + (l.monat().isBlank() ? "" : "  ·  " + l.monat())
                    + (l.betrieb().isBlank() ? "" : "  ·  " + l.betrieb());
            zeilen.add(z);
        }

        // Alle Mitarbeiter für die Auswahl – Bürokräfte werden bei der Abrechnung ignoriert.
        List<String> namen = new ArrayList<>();
        Set<String> bueroNamen = new HashSet<>();
        for (var m : mitarbeiter) {
            // Employees without a name appear neither in the combo box nor in the office set.
            if (m.getName() == null) continue;
            if (m.isBuero()) bueroNamen.add(m.getName());
            else namen.add(m.getName());
        }
        Collections.sort(namen, String.CASE_INSENSITIVE_ORDER);

        // Holds the suggested assignment per key so the OK handler can tell which ones the user
        // changed.
        Map<String, String> alteZuordnung = new HashMap<>();
        int abgemeldet = 0;
        int buero = 0;
        for (Zeile z : zeilen) {
            String uberEmail = z.art.equals("Uber") ? z.schluessel.substring(5) : null;
            var t = AbrechnungImport.zuordnen(z.schluessel, z.name, uberEmail, mitarbeiter);
            String ma;
            String hinweis = t.hinweis();
            // An office match wins over everything else and sets the line to "ignore", even when
            // the name was found.
            if (t.mitarbeiter() != null && bueroNamen.contains(t.mitarbeiter())) {
                // Bürokräfte werden nicht abgerechnet
                ma = IGNORIEREN;
                hinweis = "Büro – wird ignoriert";
                buero++;
            } else if (t.mitarbeiter() != null) {
                ma = t.mitarbeiter();
                // zuordnen returning a match together with a non-empty hint is shown as a fuzzy
                // match.
                if (!hinweis.isEmpty()) hinweis = "ähnlicher Name → an Programm angepasst";
            } else if (z.art.equals("Uber") && !hinweis.contains("gemerkt")) {
                ma = ABGEMELDET;   // abgemeldeter Fahrer → 40 % wird unten gezeigt
                hinweis = "nicht im Programm → abgemeldet, wird unten angehängt";
                abgemeldet++;
            } else {
                ma = IGNORIEREN;
                if (!hinweis.contains("gemerkt")) hinweis = "nicht im Programm – Lohn wird nicht übernommen";
            }
            // Rows with the same key overwrite each other here, and the last one wins.
            alteZuordnung.put(z.schluessel, ma);
            model.addRow(new Object[]{z.art, z.name, z.details, ma, hinweis});
        }

        JPanel inhalt = new JPanel(new MigLayout("wrap 1, insets 20, fill",
                "[grow,fill]", "[][grow,fill][]"));
        inhalt.setOpaque(false);

        // Counts merged drivers, whereas erg.uber.size() in the header is the raw number of week
        // rows.
        long uberFahrer = zeilen.stream().filter(z -> z.art.equals("Uber")).count();
        long lohnSeiten = zeilen.stream().filter(z -> z.art.equals("Lohn")).count();
        JLabel kopf = new JLabel("<html><b>" + uberFahrer + " Fahrer aus Uber</b> ("
                + erg.uber.size() + " Wochenzeilen) und <b>" + lohnSeiten
                + " Lohnabrechnungen</b> gelesen."
                + (abgemeldet > 0 ? "  <font color='#" + hex(UIConstants.WARNING) + "'>"
                + abgemeldet + " Fahrer nicht im Programm – werden als „abgemeldet“ mit 40 % unten angehängt.</font>" : "")
                + (buero > 0 ? "  " + buero + " Büro-Mitarbeiter ignoriert." : "") + "</html>");
        kopf.setFont(UIConstants.FONT_BODY); kopf.setForeground(UIConstants.TEXT_PRIMARY);
        inhalt.add(kopf);

        JTable t = new JTable(model);
        t.setRowHeight(32);
        t.setFont(UIConstants.FONT_TABLE);
        t.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);
        t.setBackground(UIConstants.BG_CARD); t.setForeground(UIConstants.TEXT_PRIMARY);
        t.setGridColor(UIConstants.BORDER);
        // Both special options come first, followed by the sorted employee names without office
        // staff.
        List<String> auswahl = new ArrayList<>();
        auswahl.add(IGNORIEREN);
        auswahl.add(ABGEMELDET);   // abgemeldete Fahrer wirklich noch abrechnen (Uber 40 %)
        auswahl.addAll(namen);
        JComboBox<String> combo = new JComboBox<>(auswahl.toArray(new String[0]));
        t.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(combo));
        int[] breiten = {55, 210, 360, 220, 200};
        for (int i = 0; i < breiten.length; i++) t.getColumnModel().getColumn(i).setPreferredWidth(breiten[i]);
        t.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable tb, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(tb, v, s, f, r, c);
                // Reads the model with the view row index; no row sorter is installed, so both
                // indices match.
                boolean ignoriert = "— nicht übernehmen —".equals(tb.getModel().getValueAt(r, 3));
                String h = String.valueOf(tb.getModel().getValueAt(r, 4));
                // Only the hint column gets warning or danger colours. "nicht im Programm →
                // abgemeldet" contains "abgemeldet", so it is tested first and shows as a warning.
                setForeground(c == 4 && (h.contains("abgemeldet") || h.contains("angepasst")) ? UIConstants.WARNING
                        : c == 4 && h.contains("nicht im Programm") ? UIConstants.DANGER
                        : ignoriert ? UIConstants.TEXT_HINT : UIConstants.TEXT_PRIMARY);
                if (c == 3) setToolTipText("Klicken zum Ändern der Zuordnung");
                setBackground(s ? UIConstants.ACCENT_SOFT : (r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE));
                setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8)); return this;
            }
        });
        JScrollPane sp = new JScrollPane(t);
        sp.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        sp.getViewport().setBackground(UIConstants.BG_CARD);
        inhalt.add(sp, "grow, push");

        if (!erg.fehler.isEmpty()) {
            JLabel f = new JLabel("<html>Hinweise: " + String.join("<br>", erg.fehler) + "</html>");
            f.setFont(UIConstants.FONT_SMALL); f.setForeground(UIConstants.WARNING);
            inhalt.add(f);
        }
        JLabel tipp = new JLabel("Übernommen werden: Uber → Zeitraum, Umsatz und Bargeld · Lohn → Anmeldung"
                + " (Gesamt-Brutto). Trinkgeld bleibt wie es ist. Abgemeldete: unten, 40 % / 19 %. Zuordnungen werden gemerkt.");
        tipp.setFont(UIConstants.FONT_SMALL); tipp.setForeground(UIConstants.TEXT_HINT);
        inhalt.add(tipp);
        add(inhalt, BorderLayout.CENTER);

        JPanel knoepfe = new JPanel(new MigLayout("insets 0 20 18 20", "push[][]"));
        knoepfe.setOpaque(false);
        JButton abbrechen = UIConstants.createButton("Abbrechen", null, UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        abbrechen.addActionListener(e -> dispose());
        JButton ok = UIConstants.createButton("In die Abrechnung übernehmen", "save", UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        ok.addActionListener(e -> {
            // Commits a combo choice that is still open, otherwise the last edit would not be in
            // the model yet.
            if (t.isEditing()) t.getCellEditor().stopCellEditing();
            // Werte zusammenbauen + geänderte Zuordnungen merken
            Map<String, Werte> proMa = new LinkedHashMap<>();
            Map<String, String> merken = new HashMap<>();
            // Table row r matches zeilen r, because rows were added to the model in the same order
            // as zeilen.
            for (int r = 0; r < zeilen.size(); r++) {
                Zeile z = zeilen.get(r);
                String ma = String.valueOf(model.getValueAt(r, 3));
                boolean abg = ABGEMELDET.equals(ma);
                // The deregistered choice is never remembered.
                if (!abg) {
                    // A changed choice is stored, with "ignore" stored as "-". An unchanged
                    // employee assignment is stored again, and an unchanged "ignore" is not stored
                    // at all.
                    if (!ma.equals(alteZuordnung.get(z.schluessel))) {
                        merken.put(z.schluessel, IGNORIEREN.equals(ma) ? "-" : ma);
                    } else if (!IGNORIEREN.equals(ma)) {
                        merken.put(z.schluessel, ma);
                    }
                }
                // Besides ignored lines, the deregistered option is dropped for payroll lines,
                // since only Uber lines can be billed that way.
                if (IGNORIEREN.equals(ma) || (abg && !z.art.equals("Uber"))) continue;
                // abgemeldete Fahrer bekommen einen eigenen Block (werden unten angehängt / 40 %)
                Werte w = proMa.computeIfAbsent(abg ? z.name : ma, k -> new Werte());
                // Set on every line, so the last line for a key decides the flag.
                w.abgemeldet = abg;
                if (z.art.equals("Uber")) {
                    w.hatUber = true;
                    w.umsatz += z.umsatz; w.bargeld += z.bargeld;
                    w.von = w.von == null || z.von.isBefore(w.von) ? z.von : w.von;
                    w.bis = w.bis == null || z.bis.isAfter(w.bis) ? z.bis : w.bis;
                } else {
                    w.brutto = (w.brutto == null ? 0 : w.brutto) + z.brutto;
                }
            }
            // Assignments are stored even when the consumer later does nothing. The dialog is
            // closed before the callback runs.
            AbrechnungImport.merken(merken);
            dispose();
            uebernehmen.accept(proMa);
        });
        knoepfe.add(abbrechen); knoepfe.add(ok, "gapleft 8");
        add(knoepfe, BorderLayout.SOUTH);

        Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Capped at 1150×720 but kept 40 pixels smaller than the usable screen in each direction.
        setSize(Math.min(1150, b.width - 40), Math.min(720, b.height - 40));
        setLocationRelativeTo(owner);
    }

    static String datum(LocalDate d) { return d == null ? "" : d.format(DE); }
    /**
     * German grouping and decimal comma, e.g. 1234.5 becomes "1.234,50 €".
     */
    private static String euro(double d) { return String.format(Locale.GERMANY, "%,.2f €", d); }
    private static String hex(Color c) {
        // Lower-case six-digit RGB without '#', e.g. red 255, green 165, blue 0 gives "ffa500";
        // used inside the HTML font tag of the header.
        return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }
}
