/*
 * Formats the fields of a damage or defect report map for display and edits a report's status,
 * cost and note in a JOptionPane form. The static formatters turn raw map values into German text
 * and colours. zeigen also uses them to fill the form. After OK, zeigen collects the changes into
 * a new map. It sends that map to DatabaseService.aendereMeldung in a SwingWorker and runs the
 * callback only on success.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/** Dialog zum Bearbeiten von Schaden-/Mangel-Meldungen. */
public final class MeldungBearbeiten {

    /**
     * Parallel arrays: the same index holds a stored status code and its display text, and the
     * combo box index maps back through STATUS.
     */
    private static final String[] STATUS = {"OFFEN", "WERKSTATT", "ERLEDIGT"};
    private static final String[] STATUS_TEXT = {"Offen", "In Werkstatt", "Erledigt"};

    private MeldungBearbeiten() {}

    /**
     * Unknown codes are returned unchanged; null becomes an empty string.
     */
    public static String statusText(Object s) {
        for (int i = 0; i < STATUS.length; i++) if (STATUS[i].equals(s)) return STATUS_TEXT[i];
        return s == null ? "" : String.valueOf(s);
    }

    /**
     * Any value other than ERLEDIGT or WERKSTATT, including OFFEN, unknown codes and null, yields
     * the danger colour.
     */
    public static Color statusFarbe(Object s) {
        if ("ERLEDIGT".equals(s)) return UIConstants.SUCCESS;
        if ("WERKSTATT".equals(s)) return UIConstants.WARNING;
        return UIConstants.DANGER;
    }

    /**
     * Every value except MANGEL, including null, is shown as Schaden.
     */
    public static String typText(Object t) {
        return "MANGEL".equals(t) ? "Mangel (Checkliste)" : "Schaden";
    }

    /**
     * Expects an ISO local date-time such as yyyy-MM-ddTHH:mm and reformats it to day.month.year,
     * hour:minute. Unparsable input is returned as its raw string, and null as an empty string.
     */
    public static String datum(Object iso) {
        if (iso == null) return "";
        try {
            return LocalDateTime.parse(String.valueOf(iso))
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"));
        } catch (Exception e) { return String.valueOf(iso); }
    }

    /**
     * Only numbers are formatted, with German grouping and decimal comma, so 1234.5 becomes
     * 1.234,50 €; anything else, including null, gives an empty string.
     */
    public static String kosten(Object k) {
        if (k instanceof Number n)
            return String.format(Locale.GERMANY, "%,.2f \u20ac", n.doubleValue());
        return "";
    }

    /** Öffnet den Bearbeiten-Dialog; führt nach dem Speichern {@code danach} aus. */
    public static void zeigen(Component owner, DatabaseService db, Map<String, Object> m, Runnable danach) {
        // Two columns: right-aligned labels and fields fixed at 320 pixels.
        JPanel p = new JPanel(new MigLayout(
                "wrap 2, insets 6, gapy 8", "[right][320!]"));

        p.add(UIConstants.createFieldLabel("Auto"));
        p.add(new JLabel(m.get("kennzeichen") + "  \u00b7  " + typText(m.get("typ"))));
        p.add(UIConstants.createFieldLabel("Gemeldet"));
        p.add(new JLabel(datum(m.get("erstelltAm"))
                + (m.get("fahrerName") != null ? "  von " + m.get("fahrerName") : "")));
        p.add(UIConstants.createFieldLabel("Beschreibung"), "top");
        JTextArea beschr = new JTextArea(Objects.toString(m.get("beschreibung"), ""), 3, 28);
        beschr.setEditable(false);
        beschr.setLineWrap(true);
        beschr.setWrapStyleWord(true);
        beschr.setFont(UIConstants.FONT_BODY);
        p.add(new JScrollPane(beschr), "growx");

        JComboBox<String> status = new JComboBox<>(STATUS_TEXT);
        // If the stored status matches no code, the combo box keeps its first entry, Offen,
        // selected.
        for (int i = 0; i < STATUS.length; i++) if (STATUS[i].equals(m.get("status"))) status.setSelectedIndex(i);
        p.add(UIConstants.createFieldLabel("Status"));
        p.add(status, "growx");

        JTextField kosten = UIConstants.createTextField("z.B. 350,00");
        // Prefilled without grouping separators, so 1234.5 shows as 1234,50 and passes the
        // normalisation below unchanged.
        if (m.get("kosten") instanceof Number n)
            kosten.setText(String.format(Locale.GERMANY, "%.2f", n.doubleValue()));
        p.add(UIConstants.createFieldLabel("Kosten (\u20ac)"));
        p.add(kosten, "growx");

        JTextArea notiz = new JTextArea(
                m.get("notiz") == null ? "" : String.valueOf(m.get("notiz")), 3, 28);
        notiz.setLineWrap(true);
        notiz.setWrapStyleWord(true);
        notiz.setFont(UIConstants.FONT_BODY);
        p.add(UIConstants.createFieldLabel("Notiz"), "top");
        p.add(new JScrollPane(notiz), "growx");

        if (m.get("geaendertVon") != null) {
            JLabel l = new JLabel("Zuletzt ge\u00e4ndert " + datum(m.get("geaendertAm"))
                    + " von " + m.get("geaendertVon"));
            l.setFont(UIConstants.FONT_SMALL);
            l.setForeground(UIConstants.TEXT_HINT);
            p.add(l, "skip, growx");
        }

        // Cancel or closing the pane returns without touching the database or running danach.
        if (JOptionPane.showConfirmDialog(owner, p,
                "Schaden / Mangel bearbeiten", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;

        Map<String, Object> aenderung = new HashMap<>();
        aenderung.put("status", STATUS[status.getSelectedIndex()]);
        // Strips the euro sign and spaces. If a comma is present, dots are treated as thousands
        // separators, so 1.234,50 € becomes 1234,50. Without a comma, dots stay, so 350.5 is kept
        // as is. The value is passed on as a string, and empty input stays empty.
        String k = kosten.getText().replace("\u20ac", "").replace(" ", "").trim();
        if (k.contains(",")) k = k.replace(".", "");
        aenderung.put("kosten", k);
        aenderung.put("notiz", notiz.getText().trim());
        // The map must hold a numeric id; the cast fails for any other type.
        long id = ((Number) m.get("id")).longValue();
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                try { db.aendereMeldung(id, aenderung); } catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                // Toasts need a window, so the owner is used directly if it is one; otherwise its
                // enclosing window is looked up.
                Window w = owner instanceof Window win ? win
                        : SwingUtilities.getWindowAncestor(owner);
                if (fehler != null) { ToastNotification.error(w, fehler.getMessage()); return; }
                ToastNotification.success(w, "Gespeichert.");
                // The callback runs on the event thread and only after a successful save,
                // typically to reload the list.
                if (danach != null) danach.run();
            }
        }.execute();
    }
}
