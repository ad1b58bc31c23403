/*
 * Draws a rounded dashboard card by hand behind a header with a tinted icon and a title, a large
 * value, a subtitle and an optional bar along the bottom. Callers change the text through setWert
 * and setUnter and the bar through setAnteil, and each of these repaints the card. With a click
 * handler the card shows a hand cursor, tints on hover and runs the handler on click.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import static com.elvato.MitarbeiterVerwaltung.gui.UIConstants.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Kennzahl-Karte des Dashboards: Symbol, Titel, großer Wert, Untertitel und optional ein Anteilsbalken.
 */
public class KpiKarte extends JPanel {

    private final Color farbe;
    private final JLabel wertLabel = new JLabel("–");
    private final JLabel unterLabel = new JLabel();
    /**
     * Negative means no bar. setAnteil clamps to 0..1, so once it has been called the bar cannot
     * be hidden again.
     */
    private double anteil = -1;   // < 0: kein Balken
    /**
     * Only the mouse listener changes this flag, and that listener exists only when a click
     * handler was given, so cards without one never tint.
     */
    private boolean hover;

    public KpiKarte(String titel, String icon, Color farbe, String unter, Runnable beiKlick) {
        this.farbe = farbe;
        setOpaque(false);
        setLayout(new MigLayout("insets 16 18 16 18, wrap 1, gapy 6, fillx", "[grow,fill]"));

        // Paints a lightly tinted rounded square over the whole label first, then lets the label
        // draw the icon on top.
        JLabel iconLabel = new JLabel(iconColored(icon, 20, 20, farbe), SwingConstants.CENTER) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(mische(farbe, BG_CARD, .16f));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        iconLabel.setPreferredSize(new Dimension(34, 34));
        JLabel titelLabel = new JLabel(titel);
        titelLabel.setFont(FONT_SMALL);
        titelLabel.setForeground(TEXT_SECONDARY);
        JPanel kopf = new JPanel(new MigLayout("insets 0, gapx 10", "[][grow]"));
        kopf.setOpaque(false);
        kopf.add(iconLabel, "w 34!, h 34!");
        kopf.add(titelLabel, "wmin 0");
        add(kopf);

        wertLabel.setFont(FONT_TITLE);
        wertLabel.setForeground(TEXT_PRIMARY);
        add(wertLabel, "wmin 0");
        unterLabel.setFont(FONT_SMALL);
        unterLabel.setForeground(TEXT_SECONDARY);
        add(unterLabel, "wmin 0");
        // Goes through setUnter so that a null subtitle still gets a text line.
        setUnter(unter);

        if (beiKlick != null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
                @Override public void mouseClicked(MouseEvent e) { beiKlick.run(); }
            });
        }
    }

    public void setWert(String wert) {
        wertLabel.setText(wert);
        revalidate();
        repaint();
    }

    public void setUnter(String unter) {
        // A single space keeps the label one text line tall, so the layout does not shrink when
        // there is no subtitle.
        unterLabel.setText(unter == null ? " " : unter);
        revalidate();
        repaint();
    }

    /** Anteil 0..1; der Balken erscheint erst nach dem ersten Aufruf. */
    public void setAnteil(double anteil) {
        // For example, 1.4 becomes 1, and -0.2 becomes 0, which shows an empty bar.
        this.anteil = Math.max(0, Math.min(1, anteil));
        revalidate();
        repaint();
    }

    /**
     * The panel is not opaque, so this fill is the card's only background; the child labels are
     * painted on top of it afterwards.
     */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(hover ? mische(farbe, BG_CARD, .06f) : BG_CARD);
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CARD_ARC, CARD_ARC);
        g2.setColor(BORDER_LIGHT);
        g2.setStroke(new BasicStroke(1));
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CARD_ARC, CARD_ARC);
        if (anteil >= 0) {
            // The bar sits 18 px in from each side, which matches the layout insets, and 12 px
            // above the bottom. At a card width of 236, w is 200, and a share of 0.25 fills 50 px.
            int x = 18, w = getWidth() - 36, y = getHeight() - 12;
            g2.setColor(BORDER);
            g2.fillRoundRect(x, y, w, 4, 4, 4);
            g2.setColor(farbe);
            g2.fillRoundRect(x, y, (int) Math.round(w * anteil), 4, 4, 4);
        }
        g2.dispose();
    }
}
