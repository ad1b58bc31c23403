package com.elvato.MitarbeiterVerwaltung.gui;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.EmailSender;
import com.elvato.MitarbeiterVerwaltung.service.MailKonfig;
import com.elvato.MitarbeiterVerwaltung.service.PDFGenerator;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;
import com.elvato.MitarbeiterVerwaltung.service.UpdateService;
import com.elvato.MitarbeiterVerwaltung.service.WebSocketListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class MitarbeiterGUI extends JFrame {

    // Services
    private DatabaseService dbService;
    private PDFGenerator pdfGenerator;
    private EmailSender emailSender;
    private WebSocketListener wsListener;

    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // Haupt-Layout
    private JPanel sidebar;
    private JPanel contentPanel;
    private CardLayout cardLayout;
    private JLabel statusLabel;
    private List<JLabel> statValueLabels = new ArrayList<>();
    private List<JLabel> timeLabels = new ArrayList<>();
    private KpiKarte kpiMitarbeiter, kpiFahrzeuge, kpiOnline, kpiMeldungen;
    private JTable onlineFahrerTable;
    private DefaultTableModel onlineFahrerModel;
    private JTable recentSchichtenTable;
    private DefaultTableModel recentSchichtenModel;
    private JTextField archivKennzeichenFilter;
    private JTextField archivDatumFilter;
    private JLabel timeLabel;
    private static final DateTimeFormatter DT_FMT =
            DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");

    // Navigation-Buttons
    private JButton btnDashboard;
    private JButton btnEinstellen, btnKuendigen, btnGehalt, btnMitarbeiter, btnAutos;
    private ArrayList<JButton> menuButtons = new ArrayList<>();

    // Panels
    private JPanel pnlDashboard, pnlEinstellen, pnlKuendigen, pnlGehalt, pnlMitarbeiter;
    private Autoliste autolistePanel;
    private BenutzerPanel benutzerPanel;
    private NachrichtenPanel nachrichtenPanel;
    private KalenderPanel kalenderPanel;

    // Eingabefelder
    private JTextField nrField;
    private JTextField nameField;
    private JTextField adresseField;
    private JTextField geburtsdatumField;
    private JTextField geburtsortField;
    private JTextField ausweisField;
    private JTextField svNrField;
    private JTextField steuerIdField;
    private JTextField krankenkasseField;
    private JTextField telefonField;
    private JTextField emailField;
    private JTextField gehaltField;
    private JTextField datumField;
    private JComboBox<Integer> steuerklasseCombo;
    private JComboBox<Integer> kinderCombo;
    private JComboBox<String> standortCombo;  // Standort-Dropdown
    private JTextField stundenMonatlichField;  // Monatliche gearbeitete Stunden
    private JCheckBox zuschlaegeCheckbox;      // Zuschläge inkludiert?
    private JTextField einstellenVersandEmailField;  // optionale Versand-Adresse

    // Stundenliste-Felder
    private JTable stundenlisteTable;
    private JLabel stundenlisteSummeLabel;
    private DefaultTableModel stundenlisteTableModel;
    private JTextField stundenlisteEmailField;  // Optionale Versand-Adresse
    private JComboBox<String> mitarbeiterCombo;  // Dropdown für Mitarbeiter-Auswahl

    // Kündigen-Felder
    private JTextField kuendigenSuchField;
    private JTextField kuendigenEmailField;   // Optionale Versand-Adresse
    private JTextField kundigungsDatumField;
    private JTextField letzterTagField;

    // Abrechnungen-Tabelle
    private JTable abrechnungTable;
    private DefaultTableModel abrechnungTableModel;
    /**
     * Offers 0 to 25 inclusive, which is 26 entries.
     */
    private static final Integer[] STEUER_OPTIONEN = IntStream.rangeClosed(0, 25).boxed().toArray(Integer[]::new);

    // Tankausgaben-Tabelle
    private JTable tankausgabenTable;
    private DefaultTableModel tankausgabenTableModel;

    // Tabelle (Mitarbeiter-Liste)
    private JTable mitarbeiterTable;
    private JLabel mitarbeiterSummeLabel;
    private DefaultTableModel tableModel;
    private JTextField searchField;

    public MitarbeiterGUI() {
        dbService = new DatabaseService();
        pdfGenerator = new PDFGenerator();
        emailSender = new EmailSender();

        // Reduzierte Oberfläche, wenn nur der Stundenzettel freigeschaltet ist
        if (SessionManager.isNurStundenzettel()) {
            initNurStundenzettel();
            UpdateService.pruefeImHintergrund(this);
            return;
        }

        initUI();
        startClock();
        initWebSocket();

        // ladeDaten and setActiveButton(btnDashboard) need initUI to have built the panels and
        // buttons first.
        ladeDaten();
        // setActiveButton dereferences its argument, and btnDashboard exists only in the
        // non-reduced sidebar branch.
        setActiveButton(btnDashboard);
        showPanel("Dashboard");

        // Update-Check im Hintergrund
        UpdateService.pruefeImHintergrund(this);

        starteSchadenPruefung();
    }

    /**
     * Reduzierte Oberfläche: nur der Stundenzettel-Button.
     */
    private void initNurStundenzettel() {
        String firma = SessionManager.getFirmenName();
        // A null or blank company name falls back to "JE". Otherwise it is uppercased into the
        // title.
        setTitle((firma != null && !firma.isBlank() ? firma.toUpperCase() : "JE") + " - Stundenzettel");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // 1280x800 is the restored size when un-maximized. It is set before centring so
        // setLocationRelativeTo centres that size.
        setSize(1280, 800);
        setLocationRelativeTo(null);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        getContentPane().setBackground(UIConstants.BG_DARK);
        setLayout(new BorderLayout());
        UIConstants.applyWindowIcon(this);

        createSidebar();

        // The single centred column and row keep the card in the middle of the free area.
        JPanel inhalt = new JPanel(new MigLayout("fill, insets 40", "[center]", "[center]"));
        inhalt.setBackground(UIConstants.BG_DARK);

        JPanel karte = UIConstants.createCard();
        // A fixed 460 px column so the HTML text wraps at the same width regardless of window
        // size.
        karte.setLayout(new MigLayout("wrap 1, insets 40, gapy 14", "[center, 460!]"));

        JLabel symbol = new JLabel(UIConstants.iconColored("clock", 54, 54, UIConstants.ACCENT));
        karte.add(symbol);

        JLabel titel = new JLabel("Stundenzettel");
        titel.setFont(UIConstants.FONT_TITLE);
        titel.setForeground(UIConstants.TEXT_PRIMARY);
        karte.add(titel);

        JLabel text = new JLabel("<html><center>Monat, Stunden und ggf. Krankheitstage eingeben –"
                + "<br>der Stundenzettel wird als PDF erstellt und gespeichert.</center></html>");
        text.setFont(UIConstants.FONT_BODY);
        text.setForeground(UIConstants.TEXT_SECONDARY);
        karte.add(text);

        JButton erstellen = UIConstants.createButton("Stundenzettel erstellen", "clock",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        erstellen.addActionListener(e -> new StundenzettelDialog(this).setVisible(true));
        karte.add(erstellen, "gaptop 10, h 44!, w 260!");

        inhalt.add(karte);

        add(sidebar, BorderLayout.WEST);
        add(inhalt, BorderLayout.CENTER);
    }

    private void initUI() {
        String firma = SessionManager.getFirmenName();
        setTitle((firma != null && !firma.isBlank() ? firma.toUpperCase() : "JE") + " - Mitarbeiterverwaltung");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1280, 800);
        setLocationRelativeTo(null);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        getContentPane().setBackground(UIConstants.BG_DARK);
        setLayout(new BorderLayout());
        UIConstants.applyWindowIcon(this);

        createSidebar();
        createContentArea();
        createStatusBar();
        // Tooltips für alle Tabellen mit abgekürzten Spaltenüberschriften
        for (JTable t : new JTable[]{onlineFahrerTable, recentSchichtenTable, tankausgabenTable,
                abrechnungTable, stundenlisteTable, mitarbeiterTable}) {
            if (t != null) UIConstants.enableHeaderTooltips(t);
        }

        add(sidebar, BorderLayout.WEST);
        add(contentPanel, BorderLayout.CENTER);
    }

    private void createSidebar() {
        // Eltern-Panel mit rechtem Trennstrich
        JPanel sidebarRahmen = new JPanel(new BorderLayout());
        sidebarRahmen.setBackground(UIConstants.BG_SIDEBAR);
        // Only the width of 230 matters, because BorderLayout.WEST stretches the height.
        // getHeight() is whatever the frame has at this point.
        sidebarRahmen.setPreferredSize(new Dimension(230, getHeight()));
        sidebarRahmen.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIConstants.BORDER));

        // Inhaltsspalte auf volle Breite aufziehen
        sidebar = new JPanel(new MigLayout("wrap 1, insets 20 10 10 10, fillx", "[fill]"));
        sidebar.setBackground(UIConstants.BG_SIDEBAR);
        sidebarRahmen.add(sidebar, BorderLayout.NORTH);

        ImageIcon sidebarLogo = UIConstants.logoIcon(44);
        int logoChipWidth = 44;
        JLabel logoChip;
        if (sidebarLogo != null) {
            logoChip = new JLabel(sidebarLogo, SwingConstants.CENTER);
            // The chip is at least 44 px wide and grows to a wider logo. The "w N!" constraint
            // below pins that exact width.
            logoChipWidth = Math.max(44, sidebarLogo.getIconWidth());
        } else {
            // Fallback when no logo icon is available: an accent rounded rectangle with the text
            // "JE".
            logoChip = new JLabel("JE", SwingConstants.CENTER) {
                @Override protected void paintComponent(Graphics g) {
                    // Painting happens on a copy so the antialiasing hint does not leak. The fill
                    // is drawn before super.paintComponent so the text lands on top.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(UIConstants.ACCENT);
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
                    g2.dispose();
                    super.paintComponent(g);
                }
            };
            logoChip.setFont(new Font("Segoe UI", Font.BOLD, 16));
            logoChip.setForeground(Color.WHITE);
        }
        logoChip.setPreferredSize(new Dimension(logoChipWidth, 44));
        logoChip.setMaximumSize(new Dimension(logoChipWidth, 44));
        String firmaSidebar = SessionManager.getFirmenName();
        sidebar.add(logoChip, "align center, gaptop 10, gapbottom 18, w " + logoChipWidth + "!, h 44!");

        if (SessionManager.isNurStundenzettel()) {
            sidebar.add(createSectionLabel("NAVIGATION"), "gapbottom 5, gapleft 10");
            JButton nurSz = createMenuButton("Stundenzettel", "clock");
            // Same listener swap as in the full menu, but the button stays in menuButtons and is
            // highlighted once, because it is the only entry.
            for (ActionListener al : nurSz.getActionListeners()) nurSz.removeActionListener(al);
            nurSz.addActionListener(e -> new StundenzettelDialog(this).setVisible(true));
            setActiveButton(nurSz);
            sidebar.add(nurSz);
        } else {
            // Globale Suche über Fahrer und Autos
            sidebar.add(new GlobaleSuche(this, dbService,
                    () -> mitarbeiterListe,
                    this::sucheMitarbeiterOeffnen,
                    kz -> {
                        // Runs only when a result is picked, by which time autolistePanel must
                        // already be built.
                        setActiveButton(btnAutos);
                        showPanel("Autoliste");
                        autolistePanel.zeigeDetails(kz);
                    }), "gapbottom 14, h 34!");

            // Buttons erstellen
            btnDashboard = createMenuButton("Dashboard", "dashboard");
            btnEinstellen = createMenuButton("Einstellen", "person-add");
            btnKuendigen = createMenuButton("Kündigen", "person-remove");
            btnGehalt = createMenuButton("Gehalt", "calculator");
            btnMitarbeiter = createMenuButton("Mitarbeiterliste", "people");
            btnAutos = createMenuButton("Autoliste", "car");

            // Abschnitt: NAVIGATION
            sidebar.add(createSectionLabel("NAVIGATION"), "gapbottom 5, gapleft 10");
            sidebar.add(btnDashboard);
            sidebar.add(btnEinstellen);
            // Kündigen and Gehalt are always created and registered but are only placed in the
            // sidebar for the Chef role.
            if (SessionManager.isChef()) {
                sidebar.add(btnKuendigen);
            }
            if (SessionManager.isChef()) {
                sidebar.add(btnGehalt);
            }
            if (SessionManager.isStundenzettelAktiviert()) {
                JButton btnStundenzettel = createMenuButton("Stundenzettel", "clock");
                // This entry is dropped from menuButtons, so setActiveButton never restyles it and
                // it is never shown as the selected page. Its icon stays in menuButtonIcons, which
                // is harmless because only menuButtons is iterated.
                menuButtons.remove(btnStundenzettel);
                // Removes the listener from createMenuButton that would call setActiveButton and
                // showPanel("Stundenzettel"), so a click only opens the dialog.
                for (ActionListener al : btnStundenzettel.getActionListeners()) {
                    btnStundenzettel.removeActionListener(al);
                }
                btnStundenzettel.addActionListener(e -> new StundenzettelDialog(this).setVisible(true));
                sidebar.add(btnStundenzettel);
            }

            // Abschnitt: VERWALTUNG
            sidebar.add(createSectionLabel("VERWALTUNG"), "gaptop 15, gapbottom 5, gapleft 10");
            sidebar.add(btnMitarbeiter);
            sidebar.add(btnAutos);
            sidebar.add(createMenuButton("Kalender", "calendar"));
            sidebar.add(createMenuButton("Nachrichten", "message"));
            if (SessionManager.isChef()) {
                sidebar.add(createMenuButton("Benutzer", "settings"));
            }
        }

        // Eingeloggtes Profil unten + Abmelden
        String firmaName = (firmaSidebar != null && !firmaSidebar.isBlank()) ? firmaSidebar : "Firma";

        JPanel profil = new JPanel(new MigLayout("insets 14 14 14 10, fillx", "[]10[grow,fill][][][]"));
        profil.setBackground(UIConstants.BG_SIDEBAR);
        profil.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.BORDER));

        // Avatar-Platzhalter mit Initial
        String initialen = firmaName.trim().isEmpty() ? "?" : firmaName.trim().substring(0, 1).toUpperCase();
        JLabel avatar = new JLabel(initialen, SwingConstants.CENTER) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIConstants.mische(UIConstants.ACCENT, UIConstants.BG_SIDEBAR, 0.25f));
                // Width and height minus 1 keep the oval's edge inside the label bounds.
                g2.fillOval(0, 0, getWidth() - 1, getHeight() - 1);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        avatar.setFont(UIConstants.FONT_BUTTON);
        avatar.setForeground(UIConstants.ACCENT);
        profil.add(avatar, "w 34!, h 34!");

        // Name (voll, mit Tooltip) + Benutzer/Rolle darunter
        JPanel profilText = new JPanel(new MigLayout("wrap 1, insets 0, gap 0", "[grow,fill]"));
        profilText.setOpaque(false);
        JLabel profilName = new JLabel(firmaName);
        profilName.setFont(UIConstants.FONT_SIDEBAR_ACTIVE);
        profilName.setForeground(UIConstants.TEXT_PRIMARY);
        profilName.setToolTipText(firmaName);
        String benutzerAnzeige = SessionManager.getBenutzerName();
        JLabel profilRolle = new JLabel(
                (benutzerAnzeige != null && !benutzerAnzeige.equals("Chef") ? benutzerAnzeige + " · " : "")
                        + (SessionManager.isChef() ? "Chef" : "Büro"));
        profilRolle.setFont(UIConstants.FONT_SMALL);
        profilRolle.setForeground(UIConstants.TEXT_HINT);
        // "wmin 0" lets a long name shrink and clip instead of pushing the buttons out of the
        // sidebar. The tooltip still shows the full name.
        profilText.add(profilName, "wmin 0");
        profilText.add(profilRolle);
        profil.add(profilText, "wmin 0");

        // Design-Umschalter (Mond = zur dunklen Seite)
        JButton btnDesign = new JButton(UIConstants.iconColored(
                UIConstants.HELL ? "moon" : "sun", 18, 18, UIConstants.TEXT_SECONDARY));
        btnDesign.setToolTipText(UIConstants.HELL ? "Dunkles Design" : "Helles Design");
        btnDesign.setFocusable(false);
        btnDesign.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnDesign.putClientProperty("JButton.buttonType", "toolBarButton");
        btnDesign.addActionListener(e -> UIConstants.designUmschalten(this));
        profil.add(btnDesign, "w 30!, h 34!");

        // E-Mail-Einstellungen (Warnfarbe, wenn noch nicht eingerichtet)
        JButton btnMail = new JButton(UIConstants.iconColored("send", 17, 17,
                MailKonfig.eingerichtet() ? UIConstants.TEXT_SECONDARY : UIConstants.WARNING));
        btnMail.setToolTipText(MailKonfig.eingerichtet()
                ? "E-Mail-Versand: eingerichtet" : "E-Mail-Versand einrichten (noch nicht eingerichtet)");
        btnMail.setFocusable(false);
        btnMail.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnMail.putClientProperty("JButton.buttonType", "toolBarButton");
        btnMail.addActionListener(e -> {
            MailEinstellungDialog.zeigen(this);
            // The mail state is re-read after the dialog call so the icon and tooltip reflect any
            // change made there.
            boolean ok = MailKonfig.eingerichtet();
            btnMail.setIcon(UIConstants.iconColored("send", 17, 17,
                    ok ? UIConstants.TEXT_SECONDARY : UIConstants.WARNING));
            btnMail.setToolTipText(ok
                    ? "E-Mail-Versand: eingerichtet" : "E-Mail-Versand einrichten (noch nicht eingerichtet)");
        });
        profil.add(btnMail, "w 30!, h 34!");

        JButton btnAbmelden = new JButton(UIConstants.iconColored("logout", 18, 18, UIConstants.TEXT_SECONDARY));
        btnAbmelden.setToolTipText("Abmelden");
        btnAbmelden.setFocusable(false);
        btnAbmelden.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnAbmelden.putClientProperty("JButton.buttonType", "toolBarButton");
        btnAbmelden.addActionListener(e -> abmelden());
        profil.add(btnAbmelden, "w 34!, h 34!");

        sidebarRahmen.add(profil, BorderLayout.SOUTH);
        // From here on the field points to the outer frame with the divider and profile strip, not
        // to the inner column. Callers add this field to BorderLayout.WEST, so buttons must be
        // added before this reassignment.
        sidebar = sidebarRahmen;
    }

    /** Abmelden: Sitzung beenden, Fenster schließen und Anmeldefenster öffnen. */
    private void abmelden() {
        // The session is cleared before the login window opens, so the new frame does not start
        // with the old user's roles.
        SessionManager.clear();
        dispose();
        new LoginFrame().setVisible(true);
    }

    private JLabel createSectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(UIConstants.FONT_SMALL.deriveFont(Font.BOLD, 10f));
        l.setForeground(UIConstants.TEXT_HINT);
        return l;
    }

    /** Referenz auf die Icon-Namen, um beim Umschalten der Auswahl die Icons neu einzufärben. */
    private final Map<JButton, String> menuButtonIcons = new LinkedHashMap<>();

    private JButton createMenuButton(String text, String iconName) {
        JButton btn = new JButton(text);
        btn.setFont(UIConstants.FONT_SIDEBAR);
        btn.setForeground(UIConstants.TEXT_SECONDARY);
        btn.setBackground(UIConstants.BG_SIDEBAR);
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        btn.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 10));
        btn.setFocusPainted(false);
        btn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        if (iconName != null) {
            btn.setIcon(UIConstants.iconColored(iconName, 18, 18, UIConstants.TEXT_SECONDARY));
            btn.setIconTextGap(12);
            menuButtonIcons.put(btn, iconName);
        }
        // The button text doubles as the CardLayout card name, so renaming a menu label changes
        // which card showPanel looks for, for example "Autoliste".
        btn.addActionListener(e -> { setActiveButton(btn); showPanel(text); });
        menuButtons.add(btn);
        return btn;
    }

    private void setActiveButton(JButton activeBtn) {
        // Every registered button is reset first and only then is the active one styled, so
        // exactly one entry is highlighted. A button not in menuButtons is styled but never reset
        // again.
        for (JButton btn : menuButtons) {
            btn.setBackground(UIConstants.BG_SIDEBAR);
            btn.setForeground(UIConstants.TEXT_SECONDARY);
            btn.setFont(UIConstants.FONT_SIDEBAR);
            String iconName = menuButtonIcons.get(btn);
            if (iconName != null) btn.setIcon(UIConstants.iconColored(iconName, 18, 18, UIConstants.TEXT_SECONDARY));
            btn.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 10));
        }
        activeBtn.setBackground(UIConstants.mische(UIConstants.ACCENT, UIConstants.BG_SIDEBAR, 0.12f));
        activeBtn.setForeground(UIConstants.TEXT_PRIMARY);
        activeBtn.setFont(UIConstants.FONT_SIDEBAR_ACTIVE);
        String activeIconName = menuButtonIcons.get(activeBtn);
        if (activeIconName != null) activeBtn.setIcon(UIConstants.iconColored(activeIconName, 18, 18, UIConstants.ACCENT));
        // The 3 px accent stripe plus 12 px left padding adds up to the 15 px of the inactive
        // border, so the label text does not shift when selected.
        activeBtn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 3, 0, 0, UIConstants.ACCENT),
            BorderFactory.createEmptyBorder(10, 12, 10, 10)
        ));
    }

}
