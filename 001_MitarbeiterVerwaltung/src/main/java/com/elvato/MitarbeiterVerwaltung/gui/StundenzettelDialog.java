/*
 * Modal dialog that collects month, year and hour totals for one employee, turns them into a
 * timesheet and writes it as a PDF to a file the user picks. initUI builds the form, and the
 * create button calls erstellenUndHerunterladen. That method checks the fields in order and stops
 * at the first error with a message in statusLabel. It then builds a
 * TimesheetGenerator.TimesheetInput, runs the generator on the event thread and asks for the
 * target file. Only the PDF writing runs in a SwingWorker, and the button stays disabled until its
 * done step reports the path or an error.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.PDFGenerator;
import com.elvato.MitarbeiterVerwaltung.service.TimesheetGenerator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Stundenzettel erstellen: erzeugt das Stundenzettel-PDF anhand der Eingabedaten und laedt es
 * direkt herunter (es wird NICHT gespeichert).
 */
public class StundenzettelDialog extends JDialog {

    /**
     * One generator per dialog, called from the SwingWorker's background thread.
     */
    private final PDFGenerator pdfGenerator = new PDFGenerator();

    private JTextField nameField;
    private JComboBox<String> monatCombo;
    private JTextField jahrField;
    private JTextField gesamtStundenField;
    private JTextField nachtStundenField;
    private JTextField sonntagStundenField;
    private JTextField beginnAbField;
    private JTextField krankField;
    private JTextField endeAmField;
    private JLabel statusLabel;
    private JButton erstellenButton;

    /**
     * The order matters: combo index 0 is January, and erstellenUndHerunterladen turns the index
     * into the month number by adding one.
     */
    private static final String[] MONATE_DE = {
            "Januar", "Februar", "M\u00e4rz", "April", "Mai", "Juni",
            "Juli", "August", "September", "Oktober", "November", "Dezember"
    };

    public StundenzettelDialog(Frame owner) {
        super(owner, "Stundenzettel erstellen", true);
        initUI();
    }

    private void initUI() {
        // Hoehe auf 800 bzw. die verfuegbare Bildschirmhoehe (mit etwas Reserve) begrenzen.
        int hoehe = Math.min(800, GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height - 20);
        // For example, a usable screen height of 700 gives 680, and one of 1050 is capped at 800;
        // the width starts at 540.
        setSize(540, hoehe);
        // Below this minimum the scroll pane takes over, so fields stay reachable.
        setMinimumSize(new Dimension(520, 480));
        setLocationRelativeTo(getOwner());
        getContentPane().setBackground(UIConstants.BG_DARK);
        setLayout(new BorderLayout());

        // Two columns with wrap 2. Labels are right-aligned on the left; fields sit on the right
        // with a minimum of 100, a preferred width of 300 and room to grow. Each label and field
        // added below form one row.
        JPanel form = new JPanel(new MigLayout("wrap 2, insets 20, gapy 10",
                "[right][grow,fill,100:300:]"));
        form.setOpaque(false);
        form.setBackground(UIConstants.BG_DARK);

        JLabel title = new JLabel("Stundenzettel erstellen");
        title.setFont(UIConstants.FONT_SUBTITLE);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        form.add(title, "span 2, align left, gapbottom 4");

        JLabel hint = new JLabel("<html>Erzeugt einen Stundenzettel als PDF anhand der eingegebenen Soll-Stunden "
                + "und l\u00e4dt ihn direkt herunter (wird nicht gespeichert).</html>");
        hint.setFont(UIConstants.FONT_SMALL);
        hint.setForeground(UIConstants.TEXT_SECONDARY);
        // wmin 0 with a width range up to 460 lets the HTML text wrap within the dialog width
        // instead of widening the form.
        form.add(hint, "span 2, growx, wmin 0, w 100:460, align left, gapbottom 10");

        LocalDate heute = LocalDate.now();

        form.add(UIConstants.createFieldLabel("Mitarbeitername"));
        nameField = UIConstants.createTextField("");
        form.add(nameField);

        form.add(UIConstants.createFieldLabel("Monat"));
        monatCombo = new JComboBox<>(MONATE_DE);
        // Preselects the current month; getMonthValue counts from 1, while the combo index counts
        // from 0.
        monatCombo.setSelectedIndex(heute.getMonthValue() - 1);
        styleCombo(monatCombo);
        form.add(monatCombo);

        form.add(UIConstants.createFieldLabel("Jahr"));
        jahrField = UIConstants.createTextField(String.valueOf(heute.getYear()));
        form.add(jahrField);

        form.add(UIConstants.createFieldLabel("Gesamtstunden"));
        gesamtStundenField = UIConstants.createTextField("");
        form.add(gesamtStundenField);

        form.add(UIConstants.createFieldLabel("Nachtstunden"));
        // Night and Sunday hours default to 0, and erstellenUndHerunterladen also treats an empty
        // field as 0.
        nachtStundenField = UIConstants.createTextField("0");
        form.add(nachtStundenField);

        form.add(UIConstants.createFieldLabel("Sonntagsstunden"));
        sonntagStundenField = UIConstants.createTextField("0");
        form.add(sonntagStundenField);

        form.add(UIConstants.createFieldLabel("Beginn ab (optional)"));
        beginnAbField = UIConstants.createTextField("TT.MM.JJJJ");
        form.add(beginnAbField);
        JLabel beginnHint = new JLabel("<html>Falls der Mitarbeiter erst mitten im Monat angefangen hat: "
                + "Datum eintragen, dann werden vor diesem Tag keine Stunden verteilt.</html>");
        beginnHint.setFont(UIConstants.FONT_SMALL);
        beginnHint.setForeground(UIConstants.TEXT_HINT);
        // The negative gaptop pulls the hint up under its field.
        form.add(beginnHint, "span 2, growx, wmin 0, w 100:460, gaptop -4, gapbottom 4");

        form.add(UIConstants.createFieldLabel("Ende am (optional)"));
        endeAmField = UIConstants.createTextField("TT.MM.JJJJ");
        form.add(endeAmField);
        JLabel endeHint = new JLabel("<html>Falls der Mitarbeiter z.B. zum 15. gek\u00fcndigt wurde: letzten Arbeitstag "
                + "eintragen, danach werden keine Stunden verteilt.</html>");
        endeHint.setFont(UIConstants.FONT_SMALL);
        endeHint.setForeground(UIConstants.TEXT_HINT);
        form.add(endeHint, "span 2, growx, wmin 0, w 100:460, gaptop -4, gapbottom 4");

        form.add(UIConstants.createFieldLabel("Krank (optional)"));
        krankField = UIConstants.createTextField("TT.MM.JJJJ-TT.MM.JJJJ");
        form.add(krankField);
        JLabel krankHint = new JLabel("<html>Z.B. 15.10.2026-21.10.2026 \u2013 an diesen Tagen wird nicht gearbeitet, "
                + "im PDF steht \u201eKrank\u201c. Mehrere Zeitr\u00e4ume mit Komma trennen, einzelne Tage ohne Bindestrich.</html>");
        krankHint.setFont(UIConstants.FONT_SMALL);
        krankHint.setForeground(UIConstants.TEXT_HINT);
        form.add(krankHint, "span 2, growx, wmin 0, w 100:460, gaptop -4, gapbottom 4");

        // A single space keeps the label's line height reserved before any message appears.
        statusLabel = new JLabel(" ");
        statusLabel.setFont(UIConstants.FONT_SMALL);
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        form.add(statusLabel, "span 2, growx, gaptop 6");

        // Scrollbarer Bereich fuer das Formular, damit alle Felder bedienbar bleiben.
        // Scrollable-Hack: Inhalt folgt der Dialogbreite (kein horizontaler Scrollbalken),
        // behaelt aber seine bevorzugte Hoehe -> vertikal wird gescrollt, nicht abgeschnitten.
        class Breitenfolger extends JPanel implements Scrollable {
            Breitenfolger() { super(new BorderLayout()); setBackground(UIConstants.BG_DARK); add(form, BorderLayout.CENTER); }
            @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
            @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
            /**
             * A page step leaves 40 pixels of the previous view visible.
             */
            @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return r.height - 40; }
            @Override public boolean getScrollableTracksViewportWidth() { return true; }
            @Override public boolean getScrollableTracksViewportHeight() { return false; }
        }
        JScrollPane formScroll = new JScrollPane(new Breitenfolger());
        formScroll.setBorder(BorderFactory.createEmptyBorder());
        formScroll.getViewport().setBackground(UIConstants.BG_DARK);
        // Mouse-wheel and arrow steps of 16 pixels for the vertical bar.
        formScroll.getVerticalScrollBar().setUnitIncrement(16);
        formScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(formScroll, BorderLayout.CENTER);

        // push before the two cells moves both buttons to the right edge.
        JPanel buttons = new JPanel(new MigLayout("insets 14 20 20 20", "push[][]"));
        buttons.setOpaque(false);
        buttons.setBackground(UIConstants.BG_DARK);

        JButton closeButton = UIConstants.createButton("Abbrechen", null,
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        closeButton.addActionListener(e -> dispose());
        buttons.add(closeButton);

        erstellenButton = UIConstants.createButton("PDF erstellen & herunterladen", null,
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        erstellenButton.addActionListener(e -> erstellenUndHerunterladen());
        buttons.add(erstellenButton, "gapleft 8");

        add(buttons, BorderLayout.SOUTH);
    }

    private void styleCombo(JComboBox<?> combo) {
        combo.setBackground(UIConstants.BG_SURFACE);
        combo.setForeground(UIConstants.TEXT_PRIMARY);
    }

    private void erstellenUndHerunterladen() {
        String name = nameField.getText() != null ? nameField.getText().trim() : "";
        // Combo index 0 to 11 becomes month 1 to 12.
        int monat = monatCombo.getSelectedIndex() + 1;

        int jahr;
        try {
            // Any integer text passes, for example "2026"; a non-number or an empty field shows
            // the year message.
            jahr = Integer.parseInt(jahrField.getText().trim());
        } catch (Exception e) {
            statusLabel.setText("Bitte ein g\u00fcltiges Jahr eingeben.");
            return;
        }

        double gesamt;
        try {
            // Accepts a decimal comma, so "162,5" becomes 162.5. An empty total is rejected,
            // unlike empty night or Sunday hours.
            gesamt = Double.parseDouble(gesamtStundenField.getText().trim().replace(",", "."));
        } catch (Exception e) {
            statusLabel.setText("Bitte g\u00fcltige Gesamtstunden eingeben.");
            return;
        }

        double nacht, sonntag;
        try {
            String nachtText = nachtStundenField.getText().trim();
            nacht = nachtText.isEmpty() ? 0.0 : Double.parseDouble(nachtText.replace(",", "."));
            String sonntagText = sonntagStundenField.getText().trim();
            sonntag = sonntagText.isEmpty() ? 0.0 : Double.parseDouble(sonntagText.replace(",", "."));
        } catch (Exception e) {
            statusLabel.setText("Bitte g\u00fcltige Nacht-/Sonntagsstunden eingeben.");
            return;
        }

        // The 0.001 slack absorbs floating-point rounding. With a total of 100 and night hours of
        // 60, Sunday hours of 40.0005 pass, but 40.01 do not.
        if (nacht + sonntag > gesamt + 0.001) {
            statusLabel.setText("Gesamtstunden m\u00fcssen \u2265 Nacht- + Sonntagsstunden sein.");
            return;
        }

        // Optional: Beginn- und Endtag im Monat; nur dieser Zeitraum wird verteilt.
        Integer startTag = null;
        Integer endTag = null;
        String beginnText = beginnAbField.getText() != null ? beginnAbField.getText().trim() : "";
        if (!beginnText.isEmpty()) {
            LocalDate beginnDatum;
            try {
                // dd.MM.yyyy needs a two-digit day and month, so "5.10.2026" fails and
                // "05.10.2026" parses.
                beginnDatum = LocalDate.parse(beginnText,
                        DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            } catch (DateTimeParseException ex) {
                statusLabel.setText("Bitte 'Beginn ab' im Format TT.MM.JJJJ eingeben (oder leer lassen).");
                return;
            }
            // Only the day number is passed on, so the date must fall in the chosen month and
            // year. For example, 15.10.2026 with Oktober 2026 gives startTag 15.
            if (beginnDatum.getMonthValue() != monat || beginnDatum.getYear() != jahr) {
                statusLabel.setText("'Beginn ab' muss im ausgew\u00e4hlten Monat/Jahr liegen.");
                return;
            }
            startTag = beginnDatum.getDayOfMonth();
        }
        String endeText = endeAmField.getText() != null ? endeAmField.getText().trim() : "";
        if (!endeText.isEmpty()) {
            LocalDate endeDatum;
            try {
                endeDatum = LocalDate.parse(endeText,
                        DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            } catch (DateTimeParseException ex) {
                statusLabel.setText("Bitte 'Ende am' im Format TT.MM.JJJJ eingeben (oder leer lassen).");
                return;
            }
            if (endeDatum.getMonthValue() != monat || endeDatum.getYear() != jahr) {
                statusLabel.setText("'Ende am' muss im ausgew\u00e4hlten Monat/Jahr liegen.");
                return;
            }
            endTag = endeDatum.getDayOfMonth();
            // Compared only when both dates are given, which is why the start date is parsed
            // first; equal days are allowed.
            if (startTag != null && endTag < startTag) {
                statusLabel.setText("'Ende am' liegt vor 'Beginn ab'.");
                return;
            }
        }

        // Optional: Krank-Zeitraeume (Komma-getrennt, einzelne Tage ohne Bindestrich), nur fuer den Monat.
        Set<Integer> krankTage = new TreeSet<>();
        String krankText = krankField.getText() != null ? krankField.getText().trim() : "";
        if (!krankText.isEmpty()) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            // Parts are separated by comma or semicolon. Each part is split at a hyphen or en dash
            // with optional spaces around it, and a part without one counts as a single day.
            for (String teil : krankText.split("[,;]")) {
                String t = teil.trim();
                if (t.isEmpty()) continue;
                String[] vb = t.split("\\s*[-\u2013]\\s*");
                LocalDate von, bis;
                try {
                    von = LocalDate.parse(vb[0].trim(), df);
                    bis = vb.length > 1 ? LocalDate.parse(vb[1].trim(), df) : von;
                } catch (DateTimeParseException ex) {
                    statusLabel.setText("Krank bitte als TT.MM.JJJJ-TT.MM.JJJJ eingeben (oder leer lassen).");
                    return;
                }
                // A reversed range stops the whole creation, even if earlier parts were valid.
                if (bis.isBefore(von)) {
                    statusLabel.setText("Krank: Bis-Datum liegt vor dem Von-Datum.");
                    return;
                }
                int vorher = krankTage.size();
                // Walks the range day by day and keeps only days in the chosen month. For example,
                // 28.09.2026-03.10.2026 with Oktober 2026 adds 1, 2 and 3. The TreeSet keeps days
                // sorted and merges repeats.
                for (LocalDate d = von; !d.isAfter(bis); d = d.plusDays(1)) {
                    if (d.getMonthValue() == monat && d.getYear() == jahr) krankTage.add(d.getDayOfMonth());
                }
                // A part that adds no new day stops with this message. That also happens when the
                // part only repeats days given by an earlier part.
                if (krankTage.size() == vorher) {
                    statusLabel.setText("Krank-Zeitraum " + t + " liegt nicht im ausgew\u00e4hlten Monat.");
                    return;
                }
            }
        }

        // An empty name becomes null. krankTage and endTag are set as fields after construction
        // rather than through the constructor.
        TimesheetGenerator.TimesheetInput input = new TimesheetGenerator.TimesheetInput(
                monat, jahr, gesamt, nacht, sonntag,
                name.isEmpty() ? null : name,
                null,
                startTag);
        input.krankTage = krankTage;
        input.endTag = endTag;

        TimesheetGenerator.TimesheetResult result;
        try {
            // Runs synchronously on the event thread before the file chooser opens, so generator
            // errors are shown without asking for a file.
            result = TimesheetGenerator.generate(input);
        } catch (Exception ex) {
            statusLabel.setText("Fehler: " + ex.getMessage());
            return;
        }

        // Speicherort waehlen, Dateiname aus Name, Monat und Jahr vorgeschlagen
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Stundenzettel speichern unter");
        String vorschlagName = "Stundenzettel_"
                + (name.isEmpty() ? "" : name.replaceAll("[^a-zA-Z0-9\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df_-]", "_") + "_")
                + monat + "_" + jahr + ".pdf";
        chooser.setSelectedFile(new File(vorschlagName));
        // Cancelling writes nothing and leaves the status text as it was.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File ziel = chooser.getSelectedFile();
        // The check ignores case, so x.PDF is kept, while x becomes x.pdf.
        if (!ziel.getName().toLowerCase().endsWith(".pdf")) {
            ziel = new File(ziel.getParentFile(), ziel.getName() + ".pdf");
        }

        // Disabled so that another click cannot start a second write before done enables it again.
        erstellenButton.setEnabled(false);
        statusLabel.setText("Erstelle PDF...");
        // An effectively final copy, because ziel may be reassigned above and the anonymous class
        // can only capture effectively final variables.
        File finalZiel = ziel;
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                // Returns the written path as a String; done treats a null result as failure.
                return pdfGenerator.erstelleStundenzettelPDF(result, finalZiel);
            }

            @Override
            protected void done() {
                // done runs on the event thread, so Swing components may be changed here.
                erstellenButton.setEnabled(true);
                String pfad;
                try {
                    // get rethrows any exception from doInBackground in wrapped form; it is
                    // handled the same way as a null path.
                    pfad = get();
                } catch (Exception ex) {
                    pfad = null;
                }
                if (pfad == null) {
                    statusLabel.setText("Fehler beim Erstellen des PDFs.");
                    ToastNotification.error(StundenzettelDialog.this, "PDF konnte nicht erstellt werden.");
                    return;
                }
                statusLabel.setText("Gespeichert unter " + pfad);
                ToastNotification.success(StundenzettelDialog.this, "Stundenzettel erstellt und heruntergeladen.");
            }
        }.execute();
    }

}
