/*
 * Shows a short colored message in a small borderless window near the bottom right of the owner
 * window, or of the screen, above any messages that are still open. Each message closes through a
 * one-shot Swing timer or on click, and stays listed in OFFEN until then.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import static com.elvato.MitarbeiterVerwaltung.gui.UIConstants.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Kurze Meldung unten rechts im Fenster, die sich selbst schließt und keinen Fokus nimmt.
 */
public final class ToastNotification {

    /** Sichtbare Meldungen, damit neue darüber gestapelt werden. */
    private static final List<JWindow> OFFEN = new ArrayList<>();
    /**
     * Gap in pixels between stacked messages; three times this value is the margin to the edge.
     */
    private static final int ABSTAND = 10;

    private ToastNotification() {}

    /**
     * Success and info messages stay 3 s; error and warning messages stay 5 s.
     */
    public static void success(Window owner, String text) { zeige(owner, text, SUCCESS, "check-circle", 3000); }
    public static void error(Window owner, String text)   { zeige(owner, text, DANGER, "error", 5000); }
    public static void warning(Window owner, String text) { zeige(owner, text, WARNING, "alert", 5000); }
    public static void info(Window owner, String text)    { zeige(owner, text, INFO, "message", 3000); }

    private static void zeige(Window owner, String text, Color farbe, String icon, int dauerMs) {
        // Without a display no window can be created, so the call does nothing.
        if (GraphicsEnvironment.isHeadless()) return;
        JWindow w = new JWindow(owner);
        // Keeps keyboard focus in the owner while the message is shown.
        w.setFocusableWindowState(false);

        JLabel label = new JLabel("<html><div style='width:360px'>" + escape(text) + "</div></html>");
        label.setFont(FONT_BODY);
        label.setForeground(farbe);
        label.setIcon(iconColored(icon, 18, 18, farbe));
        label.setIconTextGap(10);

        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(mische(farbe, BG_CARD, .15f));
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 4, 0, 0, farbe),
                BorderFactory.createEmptyBorder(12, 14, 12, 16)));
        p.add(label, BorderLayout.CENTER);
        w.setContentPane(p);
        w.pack();

        // Example: an owner at y 0 with height 800 and one open message 50 px tall gives y = 770 −
        // 60 = 710, and the new window's top is 710 minus its own height. Messages that are
        // already open keep their place.
        Rectangle bereich = owner != null && owner.isShowing()
                ? owner.getBounds()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int y = bereich.y + bereich.height - ABSTAND * 3;
        for (JWindow offen : OFFEN) y -= offen.getHeight() + ABSTAND;
        w.setLocation(bereich.x + bereich.width - w.getWidth() - ABSTAND * 3, y - w.getHeight());
        OFFEN.add(w);

        Timer timer = new Timer(dauerMs, e -> schliesse(w));
        timer.setRepeats(false);
        p.addMouseListener(new MouseAdapter() {
            // Stops the timer so it does not run schliesse again after the click.
            @Override public void mouseClicked(MouseEvent e) { timer.stop(); schliesse(w); }
        });
        w.setVisible(true);
        timer.start();
    }

    private static void schliesse(JWindow w) {
        OFFEN.remove(w);
        w.dispose();
    }

    private static String escape(String text) {
        // Ampersands are replaced first so the entities made by the later replacements stay
        // intact; null becomes the text "null".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }
}
