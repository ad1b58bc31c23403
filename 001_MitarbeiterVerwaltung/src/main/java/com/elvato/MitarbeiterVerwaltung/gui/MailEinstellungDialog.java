/*
 * Shows a modal dialog where the current company's Gmail sender address and app password are
 * entered, then tested and saved. The constructor builds a vertically scrolling form, prefilled
 * from MailKonfig, with a button bar below it. The save button, Enter and Escape lead either to
 * testenUndSpeichern or to dispose. testenUndSpeichern validates the input on the event thread. A
 * SwingWorker then runs MailKonfig.testen followed by MailKonfig.speichern, and done reports the
 * outcome through the shared status label and button.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.MailKonfig;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Gmail-Versand f\u00fcr die aktuelle Firma einrichten: Absender-Adresse + App-Passwort.
 */
public final class MailEinstellungDialog extends JDialog {

    /**
     * These fields are shared between the constructor, which builds and prefills them, and
     * testenUndSpeichern and its worker, which read and update them after the dialog is open.
     */
    private final JTextField adresse = UIConstants.createTextField("name@gmail.com");
    private final JPasswordField passwort = new JPasswordField();
    private final JLabel status = new JLabel(" ");
    /**
     * Disabled while a test is running and re-enabled in the worker's done; it is also the root
     * pane's default button, so Enter triggers it.
     */
    private final JButton speichern = UIConstants.createButton("Testen & speichern", "save",
            UIConstants.ACCENT, UIConstants.ACCENT_HOVER);

    /**
     * Private, so the dialog is only created through zeigen; the true flag makes it modal.
     */
    private MailEinstellungDialog(JFrame fenster) {
        super(fenster, "E-Mail-Versand einrichten", true);
        setSize(520, 560);
        setMinimumSize(new Dimension(440, 420));
        setLocationRelativeTo(fenster);
        UIConstants.applyWindowIcon(this);

        // Inhalt folgt der Breite des Viewports und scrollt nur vertikal.
        class Inhalt extends JPanel implements Scrollable {
            Inhalt() { super(new MigLayout("wrap 1, insets 24 26 16 26, gapy 6, fillx", "[grow,fill]")); }
            @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
            @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
            /**
             * A page scroll keeps 40 pixels of overlap; with a 400-pixel-high viewport, one block
             * step moves 360 pixels.
             */
            @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return r.height - 40; }
            /**
             * Tracking the viewport width forces the panel to the visible width, so the HTML
             * labels wrap instead of needing a horizontal scroll bar; the wmin 0 constraints below
             * let them shrink for this.
             */
            @Override public boolean getScrollableTracksViewportWidth() { return true; }
            @Override public boolean getScrollableTracksViewportHeight() { return false; }
        }
        JPanel inhalt = new Inhalt();
        inhalt.setBackground(UIConstants.BG_DARK);

        // A null or blank company name falls back to the generic wording.
        String firma = SessionManager.getFirmenName();
        inhalt.add(UIConstants.seitenKopf("send", UIConstants.ACCENT, "E-Mail-Versand",
                "Absender für " + (firma != null && !firma.isBlank() ? firma : "diese Firma")
                + " – Verträge, Kündigungen, Stundenzettel"), "gapbottom 10");

        // May be null when nothing is stored yet; it is reused for the prefilled address field.
        String bisher = MailKonfig.benutzer();
        JLabel zustand;
        if (MailKonfig.eingerichtet()) {
            zustand = hinweisBox("Eingerichtet: E-Mails werden von " + bisher
                    + " verschickt. Zum Ändern neue Daten eintragen.", UIConstants.SUCCESS);
        } else {
            zustand = hinweisBox("Für diese Firma noch nicht eingerichtet – ohne diese Angaben "
                    + "werden keine E-Mails verschickt.", UIConstants.WARNING);
        }
        inhalt.add(zustand, "growx, wmin 0, gapbottom 8");

        inhalt.add(UIConstants.createFieldLabel("Gmail-Adresse der Firma (Absender)"));
        // Null becomes an empty field rather than the text "null".
        adresse.setText(bisher != null ? bisher : "");
        inhalt.add(adresse, "growx, h 36!");

        inhalt.add(UIConstants.createFieldLabel("Gmail-App-Passwort (16 Zeichen, nicht das normale Passwort)"), "gaptop 8");
        // When configured, the placeholder tells the user that a blank password keeps the stored
        // one; testenUndSpeichern implements that rule.
        passwort.putClientProperty("JTextField.placeholderText",
                MailKonfig.eingerichtet() ? "leer lassen = unverändert" : "xxxx xxxx xxxx xxxx");
        passwort.putClientProperty("JTextField.showRevealButton", true);
        passwort.setFont(UIConstants.FONT_BODY);
        inhalt.add(passwort, "growx, h 36!");

        JLabel anleitung = new JLabel("<html>So bekommst du ein App-Passwort:<br>"
                + "1. myaccount.google.com/apppasswords öffnen (Bestätigung in zwei Schritten "
                + "muss an sein)<br>2. Namen eingeben, z.B. „Mitarbeiterverwaltung“ → Erstellen"
                + "<br>3. Den 16-stelligen Code hier einfügen</html>");
        anleitung.setFont(UIConstants.FONT_SMALL);
        anleitung.setForeground(UIConstants.TEXT_HINT);
        inhalt.add(anleitung, "growx, wmin 0, gaptop 10");

        status.setFont(UIConstants.FONT_SMALL);
        inhalt.add(status, "growx, wmin 0, gaptop 6");

        JScrollPane scroll = new JScrollPane(inhalt);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(UIConstants.BG_DARK);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Matches getScrollableUnitIncrement, so wheel and arrow scrolling both move 16 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        JPanel knoepfe = new JPanel(new MigLayout("insets 12 26 16 26", "push[][]"));
        knoepfe.setBackground(UIConstants.BG_SURFACE);
        knoepfe.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.BORDER));
        JButton abbrechen = UIConstants.createButton("Abbrechen", null, UIConstants.BG_CARD, UIConstants.BG_HOVER);
        // Cancel and the Escape binding below both close the dialog without saving anything.
        abbrechen.addActionListener(e -> dispose());
        speichern.addActionListener(e -> testenUndSpeichern());
        knoepfe.add(abbrechen);
        knoepfe.add(speichern, "gapleft 8");

        JPanel rahmen = new JPanel(new BorderLayout());
        rahmen.add(scroll, BorderLayout.CENTER);
        rahmen.add(knoepfe, BorderLayout.SOUTH);
        setContentPane(rahmen);
        getRootPane().setDefaultButton(speichern);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Wrapping the text in html lets the label break across lines. The background is a tint from
     * UIConstants.mische, combining the message colour and the dark background with factor 0.12.
     */
    private static JLabel hinweisBox(String text, Color farbe) {
        JLabel l = new JLabel("<html>" + text + "</html>");
        l.setFont(UIConstants.FONT_SMALL);
        l.setForeground(farbe);
        l.setOpaque(true);
        l.setBackground(UIConstants.mische(farbe, UIConstants.BG_DARK, 0.12f));
        l.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        return l;
    }

    /**
     * Validates on the event thread and returns early with a red status message on bad input; only
     * valid input reaches the background test.
     */
    private void testenUndSpeichern() {
        String a = adresse.getText().trim();
        String pw = new String(passwort.getPassword()).trim();
        // Leeres Passwort bei vorhandener Konfig und gleicher Adresse = gespeichertes beibehalten.
        if (pw.isEmpty() && MailKonfig.eingerichtet() && a.equalsIgnoreCase(String.valueOf(MailKonfig.benutzer()))) {
            pw = MailKonfig.passwort();
        }
        // The only address check is that it contains an @ sign.
        if (!a.contains("@")) {
            zeige("Bitte eine gültige Gmail-Adresse eingeben.", UIConstants.DANGER);
            return;
        }
        // Spaces are removed before counting, so a pasted code in four groups of four (19
        // characters) counts as 16 and passes. Longer input is also accepted, and a null stored
        // password is rejected.
        if (pw == null || pw.replace(" ", "").length() < 16) {
            zeige("Bitte das 16-stellige App-Passwort eingeben.", UIConstants.DANGER);
            return;
        }
        // An effectively final copy is needed because the anonymous worker captures it.
        String pwFinal = pw;
        // Disabling the button prevents a second concurrent test from a double click or repeated
        // Enter.
        speichern.setEnabled(false);
        zeige("Verbindung zu Gmail wird getestet …", UIConstants.TEXT_SECONDARY);
        new SwingWorker<Void, Void>() {
            // Set in doInBackground and read in done; done runs on the event thread after the
            // background work ends.
            Exception fehler;
            @Override protected Void doInBackground() {
                try {
                    // The test runs first, so a configuration that fails the test throws before
                    // speichern and is never stored.
                    MailKonfig.testen(a, pwFinal);
                    MailKonfig.speichern(a, pwFinal);
                } catch (Exception e) {
                    fehler = e;
                }
                return null;
            }
            @Override protected void done() {
                speichern.setEnabled(true);
                if (fehler != null) {
                    // On failure the dialog stays open, so the user can correct the input.
                    zeige(fehler.getMessage(), UIConstants.DANGER);
                    return;
                }
                // The toast is attached to the owner window because this dialog is disposed on the
                // next line.
                ToastNotification.success(getOwner(), "E-Mail-Versand eingerichtet – Verbindung zu Gmail erfolgreich.");
                dispose();
            }
        }.execute();
    }

    /**
     * The text is wrapped in html so long error messages break inside the narrow label.
     */
    private void zeige(String text, Color farbe) {
        status.setText("<html>" + text + "</html>");
        status.setForeground(farbe);
    }

    /**
     * Because the dialog is modal, setVisible blocks until it is closed.
     */
    public static void zeigen(JFrame fenster) {
        new MailEinstellungDialog(fenster).setVisible(true);
    }
}
