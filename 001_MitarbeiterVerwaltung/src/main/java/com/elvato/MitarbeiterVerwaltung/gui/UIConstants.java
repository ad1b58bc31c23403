/*
 * Builds the whole Swing theme from one boolean read when the class loads: HELL comes from a small
 * text file in the user's home directory, and farbe picks each palette color's dark or light RGB
 * from it. installTheme pushes those colors, the Inter fonts and the sizes into FlatLaf and
 * UIManager, so components created afterwards take them as defaults. The other static methods are
 * factories that load SVG icons and a cached logo and paint cards, buttons, headers, table chips
 * and an empty-table overlay from the same palette. designUmschalten stores the opposite choice
 * and relaunches the JAR, because every color is a final constant fixed for the life of the
 * process.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.fonts.inter.FlatInterFont;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.LayerUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import net.miginfocom.swing.MigLayout;

/**
 * Centralized theme constants for a dark or light UI.
 * All colors, fonts, dimensions, and reusable styled components live here.
 */
public final class UIConstants {

    /**
     * Holds only static members, so the private constructor keeps it from being instantiated.
     */
    private UIConstants() {}

    // ===================== Design (Dunkel/Hell) =====================

    /** true = helles Design. Einstellbar per design.txt. */
    public static final boolean HELL = leseDesign();

    /**
     * Yields true only when the file exists and its trimmed content is exactly "hell"; a missing
     * file, any other text such as "dunkel" or "Hell", or any read error gives false, so dark is
     * the default.
     */
    private static boolean leseDesign() {
        try {
            Path p = designDatei();
            return Files.exists(p) && "hell".equals(Files.readString(p).trim());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves design.txt inside a hidden .mitarbeiterverwaltung folder of user.home; both
     * leseDesign and designUmschalten call it, so reading and writing use the same path.
     */
    private static Path designDatei() {
        return Paths.get(System.getProperty("user.home"), ".mitarbeiterverwaltung", "design.txt");
    }

    /**
     * Reads HELL, so every constant built with farbe must be declared below HELL. Static fields
     * initialize in textual order, and a constant placed above HELL would see false and always get
     * the dark values.
     */
    private static Color farbe(int dr, int dg, int db, int hr, int hg, int hb) {
        // The dark RGB comes first, then the light RGB; for example, farbe(17,19,24, 245,246,248)
        // yields (245,246,248) when HELL is true and (17,19,24) otherwise.
        return HELL ? new Color(hr, hg, hb) : new Color(dr, dg, db);
    }

    // ===================== Colors =====================

    public static final Color BG_DARK        = farbe(17, 19, 24,    245, 246, 248);
    public static final Color BG_SIDEBAR     = farbe(11, 13, 17,    255, 255, 255);
    public static final Color BG_SURFACE     = farbe(28, 31, 39,    236, 238, 242);
    public static final Color BG_CARD        = farbe(22, 25, 32,    255, 255, 255);
    public static final Color BG_HOVER       = farbe(38, 42, 53,    226, 230, 236);
    public static final Color BG_INPUT       = farbe(27, 30, 38,    255, 255, 255);

    public static final Color ACCENT         = farbe(34, 184, 154,  24, 150, 124);
    public static final Color ACCENT_HOVER   = farbe(27, 158, 132,  18, 128, 105);
    /**
     * Uses the same RGB as ACCENT with a translucent alpha, 30 of 255 in light mode and 38 in dark
     * mode, so it only tints what lies beneath it; StandortChipRenderer uses it as the
     * selected-row background.
     */
    public static final Color ACCENT_SOFT    = new Color(ACCENT.getRed(), ACCENT.getGreen(), ACCENT.getBlue(), HELL ? 30 : 38);

    public static final Color SUCCESS        = farbe(52, 195, 143,  25, 150, 100);
    /**
     * Each *_BG variant reuses its base color's RGB at a fixed alpha of 25, so it follows the
     * design switch through that base color.
     */
    public static final Color SUCCESS_BG     = new Color(SUCCESS.getRed(), SUCCESS.getGreen(), SUCCESS.getBlue(), 25);
    public static final Color DANGER         = farbe(240, 97, 109,  210, 55, 70);
    public static final Color DANGER_BG      = new Color(DANGER.getRed(), DANGER.getGreen(), DANGER.getBlue(), 25);
    public static final Color DANGER_HOVER   = farbe(214, 76, 88,   180, 40, 55);
    public static final Color WARNING        = farbe(245, 165, 36,  190, 115, 0);
    public static final Color WARNING_BG     = new Color(WARNING.getRed(), WARNING.getGreen(), WARNING.getBlue(), 25);
    public static final Color WARNING_HOVER  = farbe(222, 146, 24,  165, 100, 0);
    public static final Color INFO           = farbe(91, 156, 246,  40, 105, 210);
    public static final Color INFO_BG        = new Color(INFO.getRed(), INFO.getGreen(), INFO.getBlue(), 25);

    public static final Color TEXT_PRIMARY   = farbe(230, 232, 236, 27, 31, 39);
    public static final Color TEXT_SECONDARY = farbe(154, 161, 174, 88, 97, 112);
    public static final Color TEXT_HINT      = farbe(107, 114, 128, 138, 146, 160);
    /** Schriftfarbe auf leuchtend-akzentfarbigem Grund (Primär-Buttons). */
    public static final Color TEXT_ON_ACCENT = Color.WHITE;

    /**
     * BORDER frames inputs and underlines the table header through installTheme, and BORDER_LIGHT
     * outlines the painted cards.
     */
    public static final Color BORDER         = farbe(42, 47, 58,  218, 222, 229);
    public static final Color BORDER_LIGHT   = farbe(34, 38, 49,  232, 235, 240);

    // ===================== Fonts =====================

    /** Schriftfamilien – Inter aus dem FlatLaf-Bundle. */
    private static final String SCHRIFT = "Inter";
    private static final String SCHRIFT_SEMI = "Inter SemiBold";

    static {
        // This block sits before the Font constants because static initializers run in textual
        // order, so Inter is registered before those fonts are built; any Throwable, including a
        // missing class, is swallowed and AWT substitutes another font.
        try {
            FlatInterFont.install();
        } catch (Throwable e) {
            // Inter nicht verfügbar – Java greift auf eine Ersatzschrift zurück
        }
    }

    /**
     * Fonts are looked up by family name, and the semibold weight comes from the separate "Inter
     * SemiBold" family with PLAIN style rather than from a style flag.
     */
    public static final Font FONT_TITLE        = new Font(SCHRIFT, Font.BOLD, 22);
    public static final Font FONT_SUBTITLE     = new Font(SCHRIFT_SEMI, Font.PLAIN, 16);
    public static final Font FONT_SECTION      = new Font(SCHRIFT_SEMI, Font.PLAIN, 13);
    public static final Font FONT_BODY         = new Font(SCHRIFT, Font.PLAIN, 13);
    public static final Font FONT_SMALL        = new Font(SCHRIFT, Font.PLAIN, 11);
    public static final Font FONT_BUTTON       = new Font(SCHRIFT_SEMI, Font.PLAIN, 13);
    public static final Font FONT_SIDEBAR      = new Font(SCHRIFT, Font.PLAIN, 13);
    public static final Font FONT_SIDEBAR_ACTIVE = new Font(SCHRIFT_SEMI, Font.PLAIN, 13);
    public static final Font FONT_STAT_NUM     = new Font(SCHRIFT, Font.BOLD, 34);
    public static final Font FONT_TABLE        = new Font(SCHRIFT, Font.PLAIN, 12);
    public static final Font FONT_TABLE_HEAD   = new Font(SCHRIFT_SEMI, Font.PLAIN, 12);

    // ===================== Dimensions =====================

    public static final int SIDEBAR_WIDTH    = 230;
    /**
     * Arc values are corner diameters, passed both to fillRoundRect/drawRoundRect and to FlatLaf's
     * arc keys.
     */
    public static final int CARD_ARC         = 14;
    public static final int BUTTON_ARC       = 10;
    public static final int INPUT_ARC        = 8;
    public static final int ROW_HEIGHT       = 44;

    // ===================== Design umschalten =====================

    /** Fragt nach, merkt die Wahl in design.txt und startet die App neu. */
    public static void designUmschalten(Component eltern) {
        // The dialog offers the opposite of the running design, and any answer other than OK,
        // including closing the dialog, returns without touching the file.
        int antwort = JOptionPane.showConfirmDialog(eltern,
                "Zu " + (HELL ? "dunklem" : "hellem") + " Design wechseln?\n"
              + "Die App wird dafür kurz neu gestartet.",
                "Design", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (antwort != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // Creates the folder first because writeString fails when the parent is missing; the
            // opposite value is written before any restart attempt, so the choice persists even if
            // the relaunch below does not happen.
            Files.createDirectories(designDatei().getParent());
            Files.writeString(designDatei(), HELL ? "dunkel" : "hell");
            // Locates where this class was loaded from; only a regular file, as with a JAR, passes
            // isFile, while a classes directory leads to the "next start" message instead of a
            // relaunch.
            File jar = new File(UIConstants.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            if (!jar.isFile()) {
                JOptionPane.showMessageDialog(eltern, "Gespeichert – wird beim nächsten Start übernommen.");
                return;
            }
            // Reuses the running JVM's executable when the platform reports it, else "java" from
            // the PATH; the child starts in the JAR's folder, and this process exits right away
            // without waiting for it.
            String javaCommand = ProcessHandle.current().info().command().orElse("java");
            new ProcessBuilder(javaCommand, "-jar", jar.getAbsolutePath())
                    .directory(jar.getParentFile()).start();
            System.exit(0);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(eltern, "Design konnte nicht gewechselt werden: " + e.getMessage());
        }
    }

    // ===================== Theme-Installation =====================

    private static String hex(Color c) {
        // Formats the color as #RRGGBB with uppercase hex and drops alpha; for example,
        // Color(17,19,24) becomes #111318.
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Setzt das gesamte Look and Feel: vollständig dunkel (FlatLaf Dark)
     * oder vollständig hell (FlatLaf Light) – samt aller Feinabstimmungen.
     */
    public static void installTheme() {
        // The @-variables are registered before setup so that FlatLaf derives its own colors from
        // this palette; the UIManager.put calls after setup then override single keys of the
        // installed look and feel.
        Map<String, String> vars = new HashMap<>();
        vars.put("@background", hex(BG_DARK));
        vars.put("@foreground", hex(TEXT_PRIMARY));
        vars.put("@accentColor", hex(ACCENT));
        // Auswahlhinterlegung etwas gedämpft, damit die Schrift immer lesbar bleibt
        vars.put("@selectionBackground", hex(mische(ACCENT, BG_DARK, HELL ? 0.22f : 0.45f)));
        // Only the light design forces selection text to the primary text color; the dark design
        // keeps the look and feel's own selection foreground.
        if (HELL) {
            vars.put("@selectionForeground", hex(TEXT_PRIMARY));
        }
        FlatLaf.setGlobalExtraDefaults(vars);
        if (HELL) {
            FlatLightLaf.setup();
        } else {
            FlatDarkLaf.setup();
        }
        // defaultFont is a FlatLaf key, so components that set no font of their own render in the
        // 13 pt body font.
        UIManager.put("defaultFont", FONT_BODY);

        // Abgerundete, moderne Bedienelemente
        UIManager.put("Button.arc", BUTTON_ARC);
        UIManager.put("Component.arc", BUTTON_ARC);
        UIManager.put("TextComponent.arc", BUTTON_ARC);
        // Dezenter Fokusrand
        UIManager.put("Component.focusWidth", 1);
        UIManager.put("Component.innerFocusWidth", 0);
        UIManager.put("Button.innerFocusWidth", 0);
        UIManager.put("Component.borderColor", BORDER);
        UIManager.put("Component.focusedBorderColor", ACCENT);
        UIManager.put("TextField.background", BG_INPUT);
        UIManager.put("PasswordField.background", BG_INPUT);
        UIManager.put("ComboBox.background", BG_INPUT);

        // Dezente, runde Scrollbalken
        UIManager.put("ScrollBar.width", 10);
        // An arc of 999 exceeds any thumb size, which rounds the thumbs fully into pills.
        UIManager.put("ScrollBar.thumbArc", 999);
        UIManager.put("ScrollBar.thumbInsets", new Insets(2, 2, 2, 2));
        UIManager.put("ScrollBar.track", BG_CARD);
        UIManager.put("ScrollBar.thumb", BG_HOVER);

        // Reiter: Farben aus der Palette
        UIManager.put("TabbedPane.showTabSeparators", false);
        UIManager.put("TabbedPane.selectedBackground", BG_DARK);
        UIManager.put("TabbedPane.underlineColor", ACCENT);
        UIManager.put("TabbedPane.tabHeight", 36);

        // Tabellen
        UIManager.put("Table.showHorizontalLines", true);
        UIManager.put("Table.showVerticalLines", false);
        // A vertical spacing of 1 leaves a one-pixel gap between rows, where the horizontal grid
        // lines show; there is no horizontal spacing because vertical lines are off.
        UIManager.put("Table.intercellSpacing", new Dimension(0, 1));
        UIManager.put("TableHeader.separatorColor", BG_CARD);
        UIManager.put("TableHeader.bottomSeparatorColor", BORDER);
        UIManager.put("TableHeader.height", 38);

        // Titelleiste auf die Palette abstimmen
        UIManager.put("TitlePane.background", BG_SIDEBAR);
        UIManager.put("TitlePane.unifiedBackground", false);

        // Dialoge im Palettenstil
        UIManager.put("OptionPane.background", BG_CARD);
        // This sets the default background of every plain JPanel; the factories below that paint
        // rounded shapes turn opacity off, so the parent shows through at the corners.
        UIManager.put("Panel.background", BG_DARK);

        // Tooltips
        UIManager.put("ToolTip.background", BG_HOVER);
    }

    // ===================== Icon Loading =====================

    /** Load an SVG icon from the icons/ resource folder at 20x20. */
    public static FlatSVGIcon icon(String name) {
        return icon(name, 20, 20);
    }

    /** Load an SVG icon from the icons/ resource folder at specified size. */
    public static FlatSVGIcon icon(String name, int w, int h) {
        try {
            // Any exception while constructing the icon returns null instead, so callers must
            // check the result, as createButton does.
            return new FlatSVGIcon("icons/" + name + ".svg", w, h);
        } catch (Exception e) {
            return null;
        }
    }

    /** Load an SVG icon and tint it with the given color. */
    public static FlatSVGIcon iconColored(String name, Color color) {
        return iconColored(name, 20, 20, color);
    }

    /** Load an SVG icon at specified size and tint it with the given color. */
    public static FlatSVGIcon iconColored(String name, int w, int h, Color color) {
        try {
            FlatSVGIcon ic = new FlatSVGIcon("icons/" + name + ".svg", w, h);
            FlatSVGIcon.ColorFilter cf = new FlatSVGIcon.ColorFilter();
            // The filter replaces pure black in the SVG with the given color, so only parts drawn
            // in black are tinted and other colors in the file stay as they are.
            cf.add(Color.BLACK, color);
            ic.setColorFilter(cf);
            return ic;
        } catch (Exception e) {
            return null;
        }
    }

    // ===================== Logo Loading =====================

    /** Logo-Zwischenspeicher (einmal geladen). */
    private static BufferedImage logoImageCache;

    /** Das Logo als Rohbild. */
    public static BufferedImage loadLogoImage() {
        // Loads the logo lazily on the first call and keeps it in a static field; if getResource
        // finds nothing, ImageIO.read throws, the field stays null, and a later call tries again.
        if (logoImageCache == null) {
            try {
                logoImageCache = ImageIO.read(
                        UIConstants.class.getResource("/logo/je_logo.png"));
            } catch (Exception e) {
                logoImageCache = null;
            }
        }
        return logoImageCache;
    }

    /** Das Logo skaliert auf die gegebene Höhe, Seitenverhältnis bleibt. */
    public static ImageIcon logoIcon(int height) {
        BufferedImage img = loadLogoImage();
        if (img == null) return null;
        // The width keeps the aspect ratio and is at least 1; for example, a 400×200 logo at
        // height 32 gives round(32·2.0) = 64.
        int width = Math.max(1, Math.round(height * ((float) img.getWidth() / img.getHeight())));
        Image scaled = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        return new ImageIcon(scaled);
    }

    /** Setzt das Logo als Fenstericon (Titelleiste, Taskleiste). */
    public static void applyWindowIcon(Window window) {
        BufferedImage img = loadLogoImage();
        // Without a logo, the window keeps its default icon.
        if (img != null) window.setIconImage(img);
    }

    // ===================== Styled Component Factories =====================

    /**
     * Creates a rounded card panel with a border.
     */
    public static JPanel createCard() {
        // Paints its own background and border instead of calling super, and is made non-opaque so
        // Swing paints the parent behind the transparent rounded corners.
        JPanel card = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BG_CARD);
                // Width and height minus 1 keep the one-pixel outline inside the component bounds
                // so it is not clipped on the right and bottom.
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CARD_ARC, CARD_ARC);
                g2.setColor(BORDER_LIGHT);
                g2.setStroke(new BasicStroke(1));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CARD_ARC, CARD_ARC);
                g2.dispose();
            }
        };
        card.setOpaque(false);
        return card;
    }

    /**
     * Creates a styled button with hover effects.
     * @param bg       background; ACCENT, SUCCESS and DANGER get their own look, all others are neutral
     * @param hoverBg  not used; the hover color follows from bg
     */
    public static JButton createButton(String text, String iconName, Color bg, Color hoverBg) {
        // Akzent/Erfolg: volle Farbe mit weißer Schrift;
        // Gefahr: gedämpfte Grundfarbe mit farbiger Schrift.
        Color normal, hover, textFarbe;
        // Colors are compared with equals on their RGB and alpha, so any color other than these
        // three palette values, such as Color(0,0,255), gets the neutral surface style.
        if (bg.equals(ACCENT) || bg.equals(SUCCESS)) {
            normal = bg;
            // SUCCESS has no hover constant, so hover darkens it to 88 % SUCCESS and 12 % black;
            // for the dark red channel, 52·0.88 = 45.76 rounds to 46.
            hover = bg.equals(ACCENT) ? ACCENT_HOVER : mische(SUCCESS, Color.BLACK, 0.88f);
            textFarbe = TEXT_ON_ACCENT;
        } else if (bg.equals(DANGER)) {
            // A danger button is only a 16 % tint of DANGER over the page background, 28 % on
            // hover, with DANGER itself as the text and icon color.
            normal = mische(DANGER, BG_DARK, 0.16f);
            hover = mische(DANGER, BG_DARK, 0.28f);
            textFarbe = DANGER;
        } else {
            // Sekundär/neutral bleiben neutral
            normal = BG_SURFACE;
            hover = BG_HOVER;
            textFarbe = TEXT_PRIMARY;
        }

        JButton btn = new JButton(text);
        btn.setBackground(normal);
        btn.setForeground(textFarbe);
        btn.setFont(FONT_BUTTON);
        btn.setFocusPainted(false);
        // Turning border painting off and adding an empty border gives the button padding without
        // a visible outline.
        btn.setBorderPainted(false);
        btn.setBorder(BorderFactory.createEmptyBorder(9, 16, 9, 16));
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        if (iconName != null) {
            // Tints the icon in the text color so icon and label match; if the icon cannot be
            // loaded, the button simply stays text-only.
            FlatSVGIcon ic = iconColored(iconName, 16, 16, textFarbe);
            if (ic != null) {
                btn.setIcon(ic);
                btn.setIconTextGap(8);
            }
        }

        btn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Hover applies only while the button is enabled, but exit always restores the
                // normal color, so a button disabled while hovered still returns to its base
                // color.
                if (btn.isEnabled()) {
                    btn.setBackground(hover);
                }
            }
            @Override
            public void mouseExited(MouseEvent e) {
                btn.setBackground(normal);
            }
        });

        return btn;
    }

    /** Einheitlicher Icon-Button für Werkzeug-Leisten. */
    public static JButton createIconButton(String iconName, String tooltip) {
        // Passing BG_SURFACE selects the neutral style; the narrower horizontal padding (11
        // instead of 16) and the zero gap keep the icon-only button compact.
        JButton b = createButton("", iconName, BG_SURFACE, BG_HOVER);
        b.setToolTipText(tooltip);
        b.setIconTextGap(0);
        b.setBorder(BorderFactory.createEmptyBorder(9, 11, 9, 11));
        return b;
    }

    /** [anteil] von [a], der Rest von [b] – einheitlich für alle Mischfarben. */
    public static Color mische(Color a, Color b, float anteil) {
        // Blends each channel linearly and ignores alpha, so the result is opaque; anteil 1 gives
        // a and 0 gives b. For example, mische((34,184,154),(17,19,24),0.16f) has red = round(5.44
        // + 14.28) = 20. anteil must stay between 0 and 1, or a channel can leave 0..255 and the
        // Color constructor throws.
        return new Color(
                Math.round(a.getRed() * anteil + b.getRed() * (1 - anteil)),
                Math.round(a.getGreen() * anteil + b.getGreen() * (1 - anteil)),
                Math.round(a.getBlue() * anteil + b.getBlue() * (1 - anteil)));
    }

    /** Zeigt die vollständige Spaltenbeschriftung als Tooltip (Kopf wird oft abgeschnitten). */
    public static void enableHeaderTooltips(JTable table) {
        JTableHeader header = table.getTableHeader();
        header.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // columnAtPoint returns -1 outside any column, which clears the tooltip; otherwise
                // the column's full header value is shown.
                int col = header.columnAtPoint(e.getPoint());
                header.setToolTipText(col >= 0
                        ? String.valueOf(table.getColumnModel().getColumn(col).getHeaderValue()) : null);
            }
        });
    }

    /**
     * Liegt über einer Tabelle und zeigt in deren Mitte einen Hinweis,
     * solange keine Zeile sichtbar ist (leer oder ausgefiltert).
     */
    public static JComponent mitLeerHinweis(
            JScrollPane scroll, JTable table, String icon, Supplier<String> text) {

        // Paints the wrapped scroll pane normally and then, only when the table reports zero rows,
        // draws an icon disc and a text at the viewport's center; getRowCount counts rows after
        // the sorter's filter, so a table filtered to nothing shows the hint too.
        LayerUI<JComponent> ui = new LayerUI<JComponent>() {
            @Override
            public void paint(Graphics g, JComponent c) {
                super.paint(g, c);
                if (table.getRowCount() > 0) return;
                // The viewport bounds are relative to the scroll pane, so they are converted into
                // the layer's coordinates; viewports lower than 60 px get no hint at all.
                Rectangle vp = SwingUtilities.convertRectangle(
                        scroll, scroll.getViewport().getBounds(), c);
                if (vp.height < 60) return;
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                int cx = vp.x + vp.width / 2;
                // The vertical center is capped at 140 px below the viewport top; a 500 px
                // viewport puts cy at vp.y+140, while a 200 px one puts it at vp.y+100.
                int cy = vp.y + Math.min(vp.height / 2, 140);
                // dezente Icon-Kachel
                g2.setColor(mische(TEXT_HINT, BG_CARD, 0.12f));
                // The 52 px disc spans cy-46 to cy+6, the 26 px icon at (cx-13, cy-33) shares its
                // center at cy-20, and the text baseline sits 20 px below the disc.
                g2.fillOval(cx - 26, cy - 46, 52, 52);
                Icon ic = iconColored(icon, 26, 26, TEXT_HINT);
                ic.paintIcon(c, g2, cx - 13, cy - 33);
                // Reads the supplier on every paint, so the text can change with the table's state
                // without rebuilding the layer.
                String t = text.get();
                g2.setFont(FONT_BODY);
                g2.setColor(TEXT_SECONDARY);
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(t, cx - fm.stringWidth(t) / 2, cy + 26);
                g2.dispose();
            }
        };
        JLayer<JComponent> layer = new JLayer<>(scroll, ui);
        // LayerUI.paint only runs on a repaint, so every event that can change the row count must
        // trigger one: model changes, a replaced model, and sorter changes.
        Runnable neu = layer::repaint;
        table.getModel().addTableModelListener(e -> neu.run());
        table.addPropertyChangeListener("model", e -> {
            // When setModel installs a new model, a listener is attached to it and the layer
            // repaints at once.
            table.getModel().addTableModelListener(x -> neu.run());
            neu.run();
        });
        if (table.getRowSorter() != null) {
            // Attaches a listener to the current sorter, and the rowSorter property listener below
            // does the same for any sorter set later.
            table.getRowSorter().addRowSorterListener(e -> neu.run());
        }
        table.addPropertyChangeListener("rowSorter", e -> {
            if (table.getRowSorter() != null) {
                table.getRowSorter().addRowSorterListener(x -> neu.run());
            }
        });
        return layer;
    }

    /**
     * Kopfzeile sämtlicher Reiter – "nicht zu bunt": dezente Icon-Kachel in der
     * Reiterfarbe, Titel und darunter ein ruhiger, linksbündiger Untertitel.
     */
    public static JPanel seitenKopf(String icon, Color farbe, String titel, String untertitel) {
        // Uses two columns with a 12 px gap; the icon tile spans both rows, the title ends the
        // first row, and the subtitle fills the second row's grow column.
        JPanel kopf = new JPanel(new MigLayout(
                "insets 0", "[]12[grow]"));
        kopf.setOpaque(false);

        JLabel kIcon = new JLabel(iconColored(icon, 22, 22, farbe)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // The tile is a 16 % tint of farbe over the page background, drawn before
                // super.paintComponent so the label's icon paints on top of it.
                g2.setColor(mische(farbe, BG_DARK, 0.16f));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        kIcon.setHorizontalAlignment(SwingConstants.CENTER);
        // Kachelgröße fix → ändert sich nie mit dem Text
        kopf.add(kIcon, "w 44!, h 44!, spany 2");

        JLabel t = new JLabel(titel);
        t.setFont(FONT_SUBTITLE);
        t.setForeground(TEXT_PRIMARY);
        kopf.add(t, "wrap");

        JLabel u = new JLabel(untertitel);
        u.setFont(FONT_SMALL);
        u.setForeground(TEXT_SECONDARY);
        // wmin 0 lets the subtitle shrink below its preferred width, so a long subtitle is clipped
        // instead of widening the header.
        kopf.add(u, "wmin 0");
        return kopf;
    }

    /** Stabile Farbe für einen Standort (aus dem Namen abgeleitet); leer → Hinweisfarbe. */
    public static Color standortFarbe(String standort) {
        // Three of the seven entries are fixed RGB values that stay the same in both designs; the
        // others follow HELL.
        Color[] palette = {
            INFO, SUCCESS, WARNING, new Color(167, 139, 250),
            new Color(244, 114, 182), new Color(34, 211, 238), DANGER
        };
        if (standort == null || standort.isBlank()) return TEXT_HINT;
        // Hashes the trimmed, lowercased name, so " Lager" and "lager" get the same color, and
        // String.hashCode is defined by the language, so a name keeps its color across runs;
        // different names can still share a color.
        int h = Math.abs(standort.trim().toLowerCase().hashCode());
        // Picks the index as the hash modulo 7; for example, a hash of 23 picks palette[2],
        // WARNING.
        return palette[h % palette.length];
    }

    public static class StandortChipRenderer extends DefaultTableCellRenderer {
        /**
         * Set in getTableCellRendererComponent and read by paintComponent when the same cell is
         * painted; null means a blank cell and no chip.
         */
        private Color chip;
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v,
                boolean s, boolean f, int r, int c) {
            super.getTableCellRendererComponent(t, v, s, f, r, c);
            String text = v == null ? "" : v.toString();
            chip = text.isBlank() ? null : standortFarbe(text);
            setForeground(chip == null ? TEXT_HINT : chip);
            // Uses bold at half a point below the table font, 11.5 instead of 12.
            setFont(FONT_TABLE.deriveFont(Font.BOLD, FONT_TABLE.getSize2D() - 0.5f));
            // Selected rows get the translucent accent; the others alternate card and surface
            // colors by view row index, starting with even rows.
            setBackground(s ? ACCENT_SOFT : (r % 2 == 0 ? BG_CARD : BG_SURFACE));
            // großzügiger linker Rand für ruhigen Start der Spalte
            setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 10));
            // volle Beschriftung bei enger Spalte als Tooltip (nichts geht verloren)
            setToolTipText(text.isBlank() ? null : text);
            return this;
        }
        @Override
        protected void paintComponent(Graphics g) {
            // neutraler Grund + sanft getönter Chip hinter dem Text
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (chip != null) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Chip nur so breit wie der Text (nicht ganze Spalte)
                int tw = getFontMetrics(getFont()).stringWidth(getText());
                // The chip is the text width plus 18 px, but never wider than the cell minus 12;
                // it starts at x=9 inside the 18 px left border, so the text sits 9 px inside the
                // chip, and height 22 with arc 22 gives fully round ends centered vertically.
                int w = Math.min(getWidth() - 12, tw + 18);
                int h = 22;
                // "nicht zu bunt": sanfte Pastelltönung statt leuchtender Vollfläche
                g2.setColor(mische(chip, BG_CARD, 0.18f));
                g2.fillRoundRect(9, (getHeight() - h) / 2, w, h, h, h);
                g2.dispose();
            }
            // While opaque, super.paintComponent would fill the whole cell with the background and
            // erase the chip, so opacity is off only while the text is painted and is restored
            // right after.
            setOpaque(false);
            super.paintComponent(g);
            setOpaque(true);
        }
    }

    /**
     * Creates a styled text field.
     */
    public static JTextField createTextField(String placeholder) {
        JTextField field = new JTextField();
        field.setBackground(BG_INPUT);
        field.setForeground(TEXT_PRIMARY);
        field.setCaretColor(ACCENT);
        field.setFont(FONT_BODY);
        // FlatLaf.style sets this field's inner margins (top, left, bottom, right) and a corner
        // arc of 10 for this field alone.
        field.putClientProperty("FlatLaf.style",
                "margin: 7,12,7,12; arc: 10");
        // A null or empty placeholder sets no hint text.
        if (placeholder != null && !placeholder.isEmpty()) {
            field.putClientProperty("JTextField.placeholderText", placeholder);
        }
        // Alle TT.MM.JJJJ-Felder bekommen automatisch einen Kalender
        if ("TT.MM.JJJJ".equals(placeholder)) DatumsAuswahl.anhaengen(field);
        return field;
    }

    /**
     * Creates a styled combo box.
     */
    public static <T> JComboBox<T> createComboBox(T[] items) {
        // The items keep their array order in the combo box.
        JComboBox<T> combo = new JComboBox<>(items);
        combo.setBackground(BG_INPUT);
        combo.setForeground(TEXT_PRIMARY);
        combo.setFont(FONT_BODY);
        return combo;
    }

    /**
     * Creates a styled checkbox.
     */
    public static JCheckBox createCheckBox(String text) {
        JCheckBox cb = new JCheckBox(text);
        cb.setForeground(TEXT_PRIMARY);
        cb.setFont(FONT_BODY);
        // Being non-opaque, the checkbox shows the background of the card or panel it sits on.
        cb.setOpaque(false);
        cb.setFocusPainted(false);
        return cb;
    }

    /**
     * Creates a styled section header panel: accent-colored title followed by a separator line.
     */
    public static JPanel createSectionHeader(String title) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        JLabel label = new JLabel(title);
        label.setFont(FONT_SECTION);
        label.setForeground(ACCENT);
        panel.add(label, BorderLayout.WEST);
        JSeparator sep = new JSeparator();
        sep.setForeground(BORDER);
        JPanel sepWrapper = new JPanel(new BorderLayout());
        sepWrapper.setOpaque(false);
        // The top inset of 8 moves the line down from the top edge and the left inset of 12 keeps
        // a gap after the title; the CENTER slot stretches the line over the remaining width.
        sepWrapper.setBorder(BorderFactory.createEmptyBorder(8, 12, 0, 0));
        sepWrapper.add(sep, BorderLayout.CENTER);
        panel.add(sepWrapper, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Creates a styled label for form fields.
     */
    public static JLabel createFieldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(FONT_BODY);
        label.setForeground(TEXT_SECONDARY);
        return label;
    }

    /**
     * Creates a statistics card with a colored title badge and a big number.
     */
    public static JPanel createStatCard(String title, String value, Color accentColor) {
        // Paints the same rounded background and border as createCard.
        JPanel card = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BG_CARD);
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CARD_ARC, CARD_ARC);
                g2.setColor(BORDER_LIGHT);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CARD_ARC, CARD_ARC);
                g2.dispose();
            }
        };
        card.setOpaque(false);

        card.setLayout(new BorderLayout(0, 14));
        card.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));

        // Title as a tinted pill badge
        JLabel badge = new JLabel(title) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Fills the badge with accentColor at alpha 34 and makes it a pill through arc
                // 999, drawn before super so the text paints above it; the empty border below
                // gives the pill its padding.
                g2.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), 34));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 999, 999);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        badge.setFont(FONT_SMALL);
        badge.setForeground(accentColor);
        badge.setBorder(BorderFactory.createEmptyBorder(5, 12, 5, 12));

        // The FlowLayout wrapper keeps the badge at its preferred width; placed directly in NORTH
        // of the BorderLayout, it would stretch across the whole card.
        JPanel badgeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        badgeRow.setOpaque(false);
        badgeRow.add(badge);
        card.add(badgeRow, BorderLayout.NORTH);

        // Big number
        JLabel valueLabel = new JLabel(value);
        valueLabel.setFont(FONT_STAT_NUM);
        valueLabel.setForeground(TEXT_PRIMARY);
        // Placed in CENTER, the number takes the space left below the badge, separated from it by
        // the layout's 14 px vertical gap.
        card.add(valueLabel, BorderLayout.CENTER);

        return card;
    }
}
