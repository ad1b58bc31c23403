/*
 * Attaches a calendar button to a date text field and opens a month grid as a popup below that
 * field. On opening, the field's text is read as a dd.MM.yyyy date; that date picks the first
 * month shown and is highlighted. Picking a day or "Heute" writes the date back into the field in
 * the same format, closes the popup and returns focus to the field. Month navigation rebuilds only
 * the grid inside the one open panel, which keeps the current month as its own mutable state.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Klein-Kalender als Popup neben einem Datumsfeld – schnell per Klick statt
 * eigenes Datum tippen zu muessen. Wird per {@link #anhaengen(JTextField)} an
 * ein bestehendes Datumsfeld geheftet (ueber dessen trailing component, identisch
 * zum E-Mail-Verlauf-Dropdown).
 */
public final class DatumsAuswahl {

    /**
     * The same pattern is used both to read the field when opening and to write the chosen date
     * back, so the two always round-trip.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Indexed by month value minus one, so month 1 maps to index 0.
     */
    private static final String[] MONATE = {"Januar", "Februar", "März", "April", "Mai", "Juni", "Juli",
            "August", "September", "Oktober", "November", "Dezember"};
    /**
     * Monday-first order, matching the ISO day-of-week values used for the first-day offset in the
     * grid.
     */
    private static final String[] WOCHENTAGE = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

    /**
     * Only static members are used, so no instance is ever created.
     */
    private DatumsAuswahl() {
    }

    /** Haengt einen Kalender-Knopf ans Feld, der das Datum beim Waehlen direkt einsetzt. */
    public static void anhaengen(JTextField feld) {
        JButton knopf = new JButton(UIConstants.iconColored("calendar", 16, 16, UIConstants.TEXT_SECONDARY));
        knopf.setToolTipText("Datum auswählen");
        knopf.setFocusable(false);
        knopf.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // This client-property key is read by the installed look-and-feel and gives the button a
        // flat toolbar style.
        knopf.putClientProperty("JButton.buttonType", "toolBarButton");
        knopf.addActionListener(e -> oeffnen(feld, knopf));
        // The look-and-feel reads this property and places the button inside the field's right
        // edge, so no extra layout is needed.
        feld.putClientProperty("JTextField.trailingComponent", knopf);
    }

    private static void oeffnen(JTextField feld, Component anker) {
        LocalDate start;
        try {
            // Empty or malformed text throws, and the calendar then falls back to today.
            start = LocalDate.parse(feld.getText().trim(), FORMAT);
        } catch (DateTimeParseException ex) {
            start = LocalDate.now();
        }

        JPopupMenu popup = new JPopupMenu();
        popup.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));

        // The callback captures the popup so that choosing a date can close it; focus returns to
        // the field so typing can continue.
        KalenderPanel panel = new KalenderPanel(YearMonth.from(start), start, gewaehlt -> {
            feld.setText(gewaehlt.format(FORMAT));
            popup.setVisible(false);
            feld.requestFocusInWindow();
        });
        popup.add(panel);
        // The popup sits 2 pixels below the field's lower edge, aligned with its left side.
        popup.show(feld, 0, feld.getHeight() + 2);
    }

    /** Monatsraster mit vor/zurueck-Navigation. */
    private static class KalenderPanel extends JPanel {

        /**
         * Not final, because the back and forward buttons move it and then rebuild the grid.
         */
        private YearMonth monat;
        /**
         * Fixed for the popup's lifetime; it is highlighted only while its own month is displayed.
         */
        private final LocalDate markiert;
        private final Consumer<LocalDate> beiAuswahl;
        private final JLabel titel = new JLabel("", SwingConstants.CENTER);
        /**
         * Zero rows lets GridLayout add rows as needed for seven columns; the first row holds the
         * weekday labels.
         */
        private final JPanel raster = new JPanel(new GridLayout(0, 7, 2, 2));

        KalenderPanel(YearMonth monat, LocalDate markiert, Consumer<LocalDate> beiAuswahl) {
            super(new BorderLayout(0, 8));
            this.monat = monat;
            this.markiert = markiert;
            this.beiAuswahl = beiAuswahl;
            setBackground(UIConstants.BG_CARD);
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            JPanel kopf = new JPanel(new BorderLayout());
            kopf.setOpaque(false);
            JButton zurueck = navKnopf("‹", -1);
            JButton vor = navKnopf("›", 1);
            titel.setFont(UIConstants.FONT_SECTION);
            titel.setForeground(UIConstants.TEXT_PRIMARY);
            kopf.add(zurueck, BorderLayout.WEST);
            kopf.add(titel, BorderLayout.CENTER);
            kopf.add(vor, BorderLayout.EAST);
            add(kopf, BorderLayout.NORTH);

            raster.setOpaque(false);
            add(raster, BorderLayout.CENTER);

            JButton heute = new JButton("Heute");
            heute.setFont(UIConstants.FONT_SMALL);
            heute.putClientProperty("JButton.buttonType", "toolBarButton");
            heute.setForeground(UIConstants.ACCENT);
            // Skips the grid and hands today's date to the same callback as a day click.
            heute.addActionListener(e -> beiAuswahl.accept(LocalDate.now()));
            add(heute, BorderLayout.SOUTH);

            aufbauen();
        }

        private JButton navKnopf(String text, int richtung) {
            JButton b = new JButton(text);
            b.setFont(UIConstants.FONT_SUBTITLE);
            b.setForeground(UIConstants.TEXT_SECONDARY);
            b.setFocusable(false);
            b.putClientProperty("JButton.buttonType", "toolBarButton");
            b.addActionListener(e -> {
                // YearMonth handles year boundaries, so going back from January shows December of
                // the previous year.
                monat = monat.plusMonths(richtung);
                aufbauen();
            });
            return b;
        }

        private void aufbauen() {
            titel.setText(MONATE[monat.getMonthValue() - 1] + " " + monat.getYear());
            // The grid is rebuilt from scratch each time; without clearing it, cells from the
            // previous month would pile up.
            raster.removeAll();
            for (String w : WOCHENTAGE) {
                JLabel l = new JLabel(w, SwingConstants.CENTER);
                l.setFont(UIConstants.FONT_SMALL);
                l.setForeground(UIConstants.TEXT_HINT);
                raster.add(l);
            }
            // 1 = Montag … 7 = Sonntag → Spaltenversatz der Monatserster-Zelle
            int versatz = monat.atDay(1).getDayOfWeek().getValue() - 1;
            // The number of empty cells equals the first day's ISO value minus one. Example: a
            // month starting on a Wednesday (value 3) gets 2 blanks, so day 1 lands in the "Mi"
            // column.
            for (int i = 0; i < versatz; i++) raster.add(new JLabel());
            LocalDate heute = LocalDate.now();
            for (int tag = 1; tag <= monat.lengthOfMonth(); tag++) {
                LocalDate datum = monat.atDay(tag);
                JButton b = new JButton(String.valueOf(tag));
                b.setFont(UIConstants.FONT_SMALL);
                b.setFocusable(false);
                b.setPreferredSize(new Dimension(34, 30));
                b.setMargin(new Insets(0, 0, 0, 0));
                // The preselected date gets a solid accent background. Other days use the flat
                // style, and only today is marked with accent text.
                if (datum.equals(markiert)) {
                    b.setBackground(UIConstants.ACCENT);
                    b.setForeground(UIConstants.TEXT_ON_ACCENT);
                } else {
                    b.putClientProperty("JButton.buttonType", "toolBarButton");
                    b.setForeground(datum.equals(heute) ? UIConstants.ACCENT : UIConstants.TEXT_PRIMARY);
                }
                // Each lambda captures that iteration's own date, so every button reports its own
                // day.
                b.addActionListener(e -> beiAuswahl.accept(datum));
                raster.add(b);
            }
            // Children changed after the panel was shown, so layout and painting must be triggered
            // by hand.
            raster.revalidate();
            raster.repaint();
        }
    }
}
