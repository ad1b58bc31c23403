/*
 * Builds and runs the main Swing window of an employee and vehicle administration client. A
 * sidebar switches between cards of a CardLayout: dashboard, hiring, termination, pay settlement,
 * employee and hours lists, cars, calendar, messages and users. Nearly every view reads one
 * in-memory employee list, mitarbeiterListe. ladeDaten, refreshTable, the dashboard timer and the
 * WebSocket callback replace that list with fresh data from DatabaseService. Slow calls run in
 * SwingWorkers whose done() touches components on the event thread, while Swing timers drive the
 * clock, a five-second dashboard refresh and a one-minute poll for new driver reports. A session
 * that unlocks only the time sheet gets a reduced window without timers or WebSocket, and an
 * expired session stops all background work and returns to the login window.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokumentStatus;
import com.elvato.MitarbeiterVerwaltung.model.DashboardStats;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.AbrechnungImport;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.EmailSender;
import com.elvato.MitarbeiterVerwaltung.service.MailKonfig;
import com.elvato.MitarbeiterVerwaltung.service.PDFGenerator;
import com.elvato.MitarbeiterVerwaltung.service.SchadenGesehen;
import com.elvato.MitarbeiterVerwaltung.service.ServerKonfig;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;
import com.elvato.MitarbeiterVerwaltung.service.UnauthorizedException;
import com.elvato.MitarbeiterVerwaltung.service.UpdateService;
import com.elvato.MitarbeiterVerwaltung.service.WebSocketListener;
import com.itextpdf.text.BaseColor;

import static com.elvato.MitarbeiterVerwaltung.gui.UIConstants.*;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.Scrollable;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Hauptfenster der Mitarbeiterverwaltung.
 */
public class MitarbeiterGUI extends JFrame {

    // Services
    private DatabaseService dbService;
    /**
     * The three services are created once in the constructor and live as long as the window. The
     * panels built in createContentArea receive this same dbService instance, so they share its
     * connection state with this class.
     */
    private PDFGenerator pdfGenerator;
    private EmailSender emailSender;
    /**
     * Stays null in the time-sheet-only window, because the constructor returns before
     * initWebSocket runs; hintergrundStoppen therefore checks it for null before disconnecting.
     */
    private WebSocketListener wsListener;

    /**
     * Shared employee cache. ladeDaten, refreshTable, stundenlisteAktualisieren, the dashboard
     * timer and the WebSocket callback replace it as a whole. The tables, combos, number
     * suggestion and settlement helpers read from it, and lookups such as findMitarbeiterByNr scan
     * it linearly. A stale list therefore shows stale rows until the next reload; it starts empty,
     * so anything built before the first load sees no employees.
     */
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // Haupt-Layout
    private JPanel sidebar;
    private JPanel contentPanel;
    private CardLayout cardLayout;
    private JLabel statusLabel;
    /**
     * Filled by createStatCardWithRef while holding the list's own lock; each entry is the value
     * label of one registered stat card.
     */
    private List<JLabel> statValueLabels = new ArrayList<>();
    /**
     * One clock label per card title bar, added by wrapInMain. The one-second clock timer writes
     * the same text into all of them, and both sides synchronize on this list.
     */
    private List<JLabel> timeLabels = new ArrayList<>();
    /**
     * The four dashboard KPI cards. updateDashboardStats sets employees, vehicles and drivers on
     * shift; ladeMeldungKennzahl fills the reports card from its own worker.
     */
    private KpiKarte kpiMitarbeiter, kpiFahrzeuge, kpiOnline, kpiMeldungen;
    private JTable onlineFahrerTable;
    private DefaultTableModel onlineFahrerModel;
    private JTable recentSchichtenTable;
    private DefaultTableModel recentSchichtenModel;
    /**
     * Both archive filter texts go unchanged to ladeSchichtArchiv every time updateDashboardStats
     * runs, so a filter stays in effect through the automatic five-second refreshes, not only
     * after pressing the button.
     */
    private JTextField archivKennzeichenFilter;
    private JTextField archivDatumFilter;
    /**
     * Clock label created in createContentArea; the clock timer writes to it only when it is not
     * null.
     */
    private JLabel timeLabel;
    /**
     * Short timestamp format used by formatIsoTime for both shift tables; 2025-05-02T14:30 becomes
     * 02.05.25 14:30.
     */
    private static final DateTimeFormatter DT_FMT =
            DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");

    // Navigation-Buttons
    private JButton btnDashboard;
    private JButton btnEinstellen, btnKuendigen, btnGehalt, btnMitarbeiter, btnAutos;
    /**
     * Every sidebar button that setActiveButton resets to the idle look. The time sheet button of
     * the full window is removed from this list again, so it is never highlighted.
     */
    private ArrayList<JButton> menuButtons = new ArrayList<>();

    // Panels
    private JPanel pnlDashboard, pnlEinstellen, pnlKuendigen, pnlGehalt, pnlMitarbeiter;
    /**
     * Panels built by other classes of this package. benutzerPanel is created only for the chef
     * role, which is why showPanel checks it for null before refreshing it.
     */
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
    /**
     * The combo is made editable in createEinstellenPanel so a new location can be typed.
     * nrVorschlagAktualisieren and feldText read the editor text rather than the selected item, so
     * a typed location counts before it is confirmed.
     */
    private JComboBox<String> standortCombo;  // Standort-Dropdown
    private JTextField stundenMonatlichField;  // Monatliche gearbeitete Stunden
    private JCheckBox zuschlaegeCheckbox;      // Zuschläge inkludiert?
    private JTextField einstellenVersandEmailField;  // optionale Versand-Adresse

    // Stundenliste-Felder
    private JTable stundenlisteTable;
    private JLabel stundenlisteSummeLabel;
    private DefaultTableModel stundenlisteTableModel;
    private JTextField stundenlisteEmailField;  // Optionale Versand-Adresse
    /**
     * Holds comboLabel strings, not Mitarbeiter objects. findMitarbeiterByComboLabel turns a
     * selection back into an employee by rebuilding the same label for every cached employee and
     * comparing.
     */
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
     * Tax percentages 0 to 25 inclusive, boxed as Integer. The combo editor of settlement column 8
     * offers them, and ladeGespeicherteAbrechnung converts loaded numbers to int so a stored value
     * equals one of these options.
     */
    private static final Integer[] STEUER_OPTIONEN = IntStream.rangeClosed(0, 25).boxed().toArray(Integer[]::new);

    // Tankausgaben-Tabelle
    private JTable tankausgabenTable;
    private DefaultTableModel tankausgabenTableModel;

    // Tabelle (Mitarbeiter-Liste)
    private JTable mitarbeiterTable;
    private JLabel mitarbeiterSummeLabel;
    /**
     * Model of the employee list. Column 0 holds the internal employee number as an Integer; every
     * action on a selected row converts the view row to the model row and reads this number back.
     */
    private DefaultTableModel tableModel;
    private JTextField searchField;

    /**
     * Order matters: initUI creates the cards and tables that ladeDaten fills, and showPanel needs
     * the card layout. showPanel("Dashboard") itself runs ladeDaten again and starts the hint
     * worker, so the dashboard is filled when it first appears.
     */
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

        // initUI builds every card and table first; the clock and the WebSocket start before the
        // first load, so live updates can already arrive while data is loading.
        initUI();
        startClock();
        initWebSocket();

        ladeDaten();
        // Highlights the dashboard button before showing the card, because showPanel switches
        // cards but never touches the sidebar styling.
        setActiveButton(btnDashboard);
        showPanel("Dashboard");

        // Update-Check im Hintergrund
        UpdateService.pruefeImHintergrund(this);

        // Started last, after the first data load; its first poll comes five seconds later and
        // only fills the known-report memory.
        starteSchadenPruefung();
    }

    /**
     * Reduzierte Oberfläche: nur der Stundenzettel-Button.
     */
    private void initNurStundenzettel() {
        // Window setup mirrors initUI, but the centre holds a single card whose button opens
        // StundenzettelDialog. A missing or blank company name falls back to "JE" in the title.
        String firma = SessionManager.getFirmenName();
        setTitle((firma != null && !firma.isBlank() ? firma.toUpperCase() : "JE") + " - Stundenzettel");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1280, 800);
        setLocationRelativeTo(null);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        getContentPane().setBackground(UIConstants.BG_DARK);
        setLayout(new BorderLayout());
        UIConstants.applyWindowIcon(this);

        // createSidebar tests the same session flag and builds only the time sheet entry plus the
        // profile footer in this mode.
        createSidebar();

        JPanel inhalt = new JPanel(new MigLayout("fill, insets 40", "[center]", "[center]"));
        inhalt.setBackground(UIConstants.BG_DARK);

        JPanel karte = UIConstants.createCard();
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
        // Each click creates a new dialog owned by this window; nothing from an earlier dialog is
        // kept here.
        erstellen.addActionListener(e -> new StundenzettelDialog(this).setVisible(true));
        karte.add(erstellen, "gaptop 10, h 44!, w 260!");

        inhalt.add(karte);

        add(sidebar, BorderLayout.WEST);
        add(inhalt, BorderLayout.CENTER);
    }

    /**
     * Builds the full window: sidebar first, then all content cards, then the status bar.
     * createStatusBar adds its panel to the frame's south edge itself, so only sidebar and content
     * are added at the end.
     */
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

        // createSidebar replaces the sidebar field with its outer frame panel, so the add below
        // places the whole frame, profile footer included, on the west edge.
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

    /**
     * Builds the sidebar column and its profile footer. The button column sits north in a
     * BorderLayout frame so the buttons stay at the top and the footer at the bottom. At the end
     * the sidebar field is replaced by that frame, which the callers then add to the window.
     */
    private void createSidebar() {
        // Eltern-Panel mit rechtem Trennstrich
        JPanel sidebarRahmen = new JPanel(new BorderLayout());
        sidebarRahmen.setBackground(UIConstants.BG_SIDEBAR);
        // Only the width matters, because BorderLayout.WEST stretches the height.
        // getHeight() is whatever the frame has at this point.
        sidebarRahmen.setPreferredSize(new Dimension(UIConstants.SIDEBAR_WIDTH, getHeight()));
        sidebarRahmen.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIConstants.BORDER));

        // Inhaltsspalte auf volle Breite aufziehen
        sidebar = new JPanel(new MigLayout("wrap 1, insets 20 10 10 10, fillx", "[fill]"));
        sidebar.setBackground(UIConstants.BG_SIDEBAR);
        sidebarRahmen.add(sidebar, BorderLayout.NORTH);

        // Uses the logo when UIConstants supplies one and widens the chip to the icon width, at
        // least 44 px; without a logo a rounded accent chip with the letters "JE" is painted
        // instead.
        ImageIcon sidebarLogo = UIConstants.logoIcon(44);
        int logoChipWidth = 44;
        JLabel logoChip;
        if (sidebarLogo != null) {
            logoChip = new JLabel(sidebarLogo, SwingConstants.CENTER);
            logoChipWidth = Math.max(44, sidebarLogo.getIconWidth());
        } else {
            logoChip = new JLabel("JE", SwingConstants.CENTER) {
                @Override protected void paintComponent(Graphics g) {
                    // The rounded background is drawn on a copy of the Graphics before super
                    // paints the text, so the text lands on top and the antialiasing hint does not
                    // leak into the caller's Graphics.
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
        // The company name is read once here and reused for the footer name and the avatar letter
        // below.
        String firmaSidebar = SessionManager.getFirmenName();
        sidebar.add(logoChip, "align center, gaptop 10, gapbottom 18, w " + logoChipWidth + "!, h 44!");

        // createMenuButton wires every button to showPanel, but this mode never builds the card
        // layout, so all its listeners are removed and replaced by one that opens the dialog. The
        // button stays in menuButtons and is styled as active.
        if (SessionManager.isNurStundenzettel()) {
            sidebar.add(createSectionLabel("NAVIGATION"), "gapbottom 5, gapleft 10");
            JButton nurSz = createMenuButton("Stundenzettel", "clock");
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
            // Kündigen and Gehalt buttons are created for every role but placed only for the chef;
            // their cards are still added to the card layout for every role.
            if (SessionManager.isChef()) {
                sidebar.add(btnKuendigen);
            }
            if (SessionManager.isChef()) {
                sidebar.add(btnGehalt);
            }
            if (SessionManager.isStundenzettelAktiviert()) {
                // Removed from menuButtons so setActiveButton never highlights it, and its
                // showPanel listener is replaced because no card named "Stundenzettel" exists; the
                // button only opens the dialog.
                JButton btnStundenzettel = createMenuButton("Stundenzettel", "clock");
                menuButtons.remove(btnStundenzettel);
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
            // Kalender, Nachrichten and Benutzer are anonymous buttons whose texts match their
            // card names; the Benutzer button and its card exist only in chef sessions.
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
        // The second line shows the user name followed by " · " unless the name is null or is
        // exactly "Chef", then the role: "Chef" in a chef session, "Büro" otherwise. A non-chef
        // user "X" reads "X · Büro".
        JLabel profilRolle = new JLabel(
                (benutzerAnzeige != null && !benutzerAnzeige.equals("Chef") ? benutzerAnzeige + " · " : "")
                        + (SessionManager.isChef() ? "Chef" : "Büro"));
        profilRolle.setFont(UIConstants.FONT_SMALL);
        profilRolle.setForeground(UIConstants.TEXT_HINT);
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
        // Logs out through abmelden, the same path an expired session takes after its delay.
        btnAbmelden.addActionListener(e -> abmelden());
        profil.add(btnAbmelden, "w 34!, h 34!");

        sidebarRahmen.add(profil, BorderLayout.SOUTH);
        sidebar = sidebarRahmen;
    }

    /** Abmelden: Sitzung beenden, Fenster schließen und Anmeldefenster öffnen. */
    private void abmelden() {
        // Clears the session, stops WebSocket and timers while the window still exists, disposes
        // the window and opens a new login window. handleIfUnauthorized also ends here after its
        // 1.2 s delay.
        SessionManager.clear();
        hintergrundStoppen();
        dispose();
        new LoginFrame().setVisible(true);
    }

    /** Stoppt WebSocket und Timer dieses Fensters (wie beim Schließen des Fensters). */
    private void hintergrundStoppen() {
        // Each field can be null, because the reduced window never creates them.
        // handleIfUnauthorized runs this method and later abmelden runs it once more.
        if (wsListener != null) wsListener.disconnect();
        for (Timer t : new Timer[]{uhrTimer, dashboardTimer, schadenTimer}) if (t != null) t.stop();
    }

    private JLabel createSectionLabel(String text) {
        // Section headings of the sidebar: small bold 10 pt text in the hint colour.
        JLabel l = new JLabel(text);
        l.setFont(UIConstants.FONT_SMALL.deriveFont(Font.BOLD, 10f));
        l.setForeground(UIConstants.TEXT_HINT);
        return l;
    }

    /** Referenz auf die Icon-Namen, um beim Umschalten der Auswahl die Icons neu einzufärben. */
    private final Map<JButton, String> menuButtonIcons = new LinkedHashMap<>();

    /**
     * The idle style set here matches the reset in setActiveButton. The icon name is kept in
     * menuButtonIcons so setActiveButton can ask UIConstants for the same icon in another colour.
     */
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
        // The listener uses the button text as card name, so it only works for buttons whose text
        // matches a card; the time sheet buttons have this listener removed.
        btn.addActionListener(e -> { setActiveButton(btn); showPanel(text); });
        menuButtons.add(btn);
        return btn;
    }

    /**
     * Resets every registered button to the idle look, then styles the given one: a 12 % accent
     * tint, primary text, bold font, accent icon and a 3 px accent bar on the left. The left
     * padding drops from 15 to 12 px, so 3 + 12 keeps the text where it was. A button outside
     * menuButtons can still be styled active but is never reset later.
     */
    private void setActiveButton(JButton activeBtn) {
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
        activeBtn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 3, 0, 0, UIConstants.ACCENT),
            BorderFactory.createEmptyBorder(10, 12, 10, 10)
        ));
    }

    /**
     * Hint kinds (Hinweis.art) the user has expanded. ladeHinweise rebuilds every row, and
     * hinweisZeile reads this set so those rows stay open; the report KPI card adds both report
     * kinds to open them from outside.
     */
    private final Set<String> offeneHinweise = new HashSet<>();

    // ============================================================
    // UI BUILD
    // ============================================================

    private void createContentArea() {
        // Builds every card and registers it under the name that showPanel and the sidebar use.
        // Each card gets its own title bar from wrapInMain. Only the dashboard is wrapped in
        // scrollbarVertikal here; the hire and termination forms wrap their own content.
        cardLayout = new CardLayout();
        contentPanel = new JPanel(cardLayout);
        contentPanel.setBackground(BG_DARK);

        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(BorderFactory.createEmptyBorder(15, 25, 15, 25));
        JLabel contentTitle = new JLabel("Mitarbeiterverwaltung");
        contentTitle.setFont(new Font("Segoe UI", Font.BOLD, 18));
        contentTitle.setForeground(TEXT_PRIMARY);
        timeLabel = new JLabel("");
        timeLabel.setFont(FONT_BODY);
        timeLabel.setForeground(TEXT_SECONDARY);
        topBar.add(contentTitle, BorderLayout.WEST);
        topBar.add(timeLabel, BorderLayout.EAST);

        // The create methods also assign the table and field members of this class, so they must
        // run before initUI enables header tooltips and before ladeDaten fills anything.
        pnlDashboard = createDashboardPanel();
        pnlEinstellen = createEinstellenPanel();
        pnlKuendigen = createKuendigenPanel();
        pnlGehalt = createAbrechnungPanel();
        pnlMitarbeiter = createMitarbeiterTabbedPanel();

        autolistePanel = new Autoliste(this, dbService);
        JPanel wrapperDashboard = wrapInMain(topBar, contentTitle, "Dashboard", scrollbarVertikal(pnlDashboard));
        JPanel wrapperEinstellen = wrapInMain(topBar, contentTitle, "Mitarbeiter einstellen", pnlEinstellen);
        JPanel wrapperKuendigen = wrapInMain(topBar, contentTitle, "Mitarbeiter kündigen", pnlKuendigen);
        JPanel wrapperGehalt = wrapInMain(topBar, contentTitle, "Gehaltsabrechnung", pnlGehalt);
        JPanel wrapperMitarbeiter = wrapInMain(topBar, contentTitle, "Mitarbeiterliste", pnlMitarbeiter);
        JPanel wrapperAutos = wrapInMain(topBar, contentTitle, "Autoliste", autolistePanel);

        contentPanel.add(wrapperDashboard, "Dashboard");
        contentPanel.add(wrapperEinstellen, "Einstellen");
        contentPanel.add(wrapperKuendigen, "Kündigen");
        contentPanel.add(wrapperGehalt, "Gehalt");
        contentPanel.add(wrapperMitarbeiter, "Mitarbeiterliste");
        contentPanel.add(wrapperAutos, "Autoliste");

        // Calendar, messages and, for the chef, users are created after the main cards; their card
        // names match the sidebar button texts.
        kalenderPanel = new KalenderPanel(this, dbService);
        contentPanel.add(wrapInMain(topBar, contentTitle, "Abwesenheits-Kalender", kalenderPanel), "Kalender");

        nachrichtenPanel = new NachrichtenPanel(this, dbService);
        contentPanel.add(wrapInMain(topBar, contentTitle, "Nachrichten an Fahrer", nachrichtenPanel), "Nachrichten");

        if (SessionManager.isChef()) {
            benutzerPanel = new BenutzerPanel(this, dbService);
            contentPanel.add(wrapInMain(topBar, contentTitle, "Benutzer & Protokoll", benutzerPanel), "Benutzer");
        }
    }

    /**
     * Vertikale Bildlaufleiste für ein Inhaltspanel.
     */
    private JPanel scrollbarVertikal(JPanel inhalt) {
        // Rahmen mit Viewport-Breite: es gibt keinen horizontalen Bildlauf.
        @SuppressWarnings("serial")
        class Rahmen extends JPanel implements Scrollable {
            /**
             * Wraps the content in a Scrollable panel. Tracking the viewport width makes the
             * content exactly as wide as the visible area, so it reflows instead of scrolling
             * sideways.
             */
            Rahmen() {
                super(new BorderLayout());
                setBackground(BG_DARK);
                add(inhalt, BorderLayout.CENTER);
            }
            @Override
            public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
            @Override
            public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
            @Override
            public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return r.height - 40; }
            @Override
            public boolean getScrollableTracksViewportWidth() { return true; }
            @Override
            public boolean getScrollableTracksViewportHeight() {
                // Ist der Inhalt kürzer als die Fläche, füllt er die volle Höhe aus.
                return getParent() instanceof JViewport vp
                        && vp.getHeight() > getPreferredSize().height;
            }
        }
        JScrollPane scroll = new JScrollPane(new Rahmen());
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(BG_DARK);
        // Width tracking already rules out horizontal scrolling; the policy also hides the bar
        // itself.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel aussen = new JPanel(new BorderLayout());
        aussen.setBackground(BG_DARK);
        aussen.add(scroll, BorderLayout.CENTER);
        return aussen;
    }

    private JPanel wrapInMain(JPanel topBar, JLabel titleLabel, String title, JPanel content) {
        // Builds one card: a title bar with the given title and a new clock label, and the content
        // in the centre. The label is registered in timeLabels, so the one-second timer keeps
        // every card's clock current, including cards not on screen.
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(BG_DARK);
        JPanel tb = new JPanel(new BorderLayout());
        tb.setBackground(BG_DARK);
        tb.setBorder(BorderFactory.createEmptyBorder(15, 25, 15, 25));
        JLabel t = new JLabel(title);
        t.setFont(new Font("Segoe UI", Font.BOLD, 18));
        t.setForeground(TEXT_PRIMARY);
        // Dashboard hat das Label schon, hier ein neues
        JLabel timeLbl = new JLabel("");
        timeLbl.setFont(FONT_BODY);
        timeLbl.setForeground(TEXT_SECONDARY);
        // Locked on the same list the clock timer locks while iterating, so adding a label never
        // overlaps an update pass.
        synchronized (timeLabels) { timeLabels.add(timeLbl); }
        tb.add(t, BorderLayout.WEST);
        tb.add(timeLbl, BorderLayout.EAST);
        p.add(tb, BorderLayout.NORTH);
        p.add(content, BorderLayout.CENTER);
        return p;
    }

    private void showPanel(String name) {
        // Switches the card, then refreshes only what that card shows: employee list, car list,
        // users, messages or calendar, a fresh number suggestion for the hire form, or a full
        // reload plus hints for the dashboard. A name without a card leaves the current card
        // shown, and the refresh checks below still run by name.
        cardLayout.show(contentPanel, name);
        if (name.equals("Mitarbeiterliste"))
            refreshTable();
        if (name.equals("Autoliste"))
            autolistePanel.refreshTable();
        if (name.equals("Benutzer") && benutzerPanel != null)
            benutzerPanel.aktualisieren();
        if (name.equals("Nachrichten") && nachrichtenPanel != null)
            nachrichtenPanel.aktualisieren();
        if (name.equals("Kalender") && kalenderPanel != null)
            kalenderPanel.aktualisieren();
        if (name.equals("Einstellen"))
            nrVorschlagAktualisieren(true);
        if (name.equals("Dashboard")) { ladeDaten(); ladeHinweise(); }
    }

    /** Uhr, Dashboard-Aktualisierung und Schadens-Prüfung; null im Modus NUR_STUNDENZETTEL. */
    private Timer uhrTimer, dashboardTimer, schadenTimer;

    private void startClock() {
        // Both are Swing timers, so their callbacks run on the event thread. The clock ticks every
        // second and writes the same text into every registered clock label.
        uhrTimer = new Timer(1000, e -> {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
            if (timeLabel != null) timeLabel.setText(now);
            synchronized (timeLabels) {
                timeLabels.forEach(l -> l.setText(now));
            }
        });
        uhrTimer.start();

        // Auto-Refresh des Dashboards alle 5 Sekunden
        dashboardTimer = new Timer(5000, e -> {
            if (pnlDashboard != null && pnlDashboard.isShowing()) {
                try {
                    mitarbeiterListe = dbService.ladeAlleMitarbeiter();
                    updateDashboardStats();
                } catch (Exception ex) {
                    // Ignoriere Fehler beim automatischen Refresh
                }
            }
        });
        dashboardTimer.start();
    }

    private void createStatusBar() {
        // Adds itself to the frame's south edge. updateStatus rewrites the left label; the right
        // one shows the version constant from ServerKonfig.
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setBackground(BG_SIDEBAR);
        statusBar.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
        statusLabel = new JLabel("● Verbunden");
        statusLabel.setFont(FONT_SMALL);
        statusLabel.setForeground(SUCCESS);
        statusBar.add(statusLabel, BorderLayout.WEST);
        JLabel version = new JLabel("v" + ServerKonfig.APP_VERSION + " Modern");
        version.setFont(FONT_SMALL);
        version.setForeground(TEXT_HINT);
        statusBar.add(version, BorderLayout.EAST);
        add(statusBar, BorderLayout.SOUTH);
    }

    // ============================================================
    // PANELS / TABLES
    // ============================================================

    // ===== Online-Anzeige (wer fährt gerade) =====
    private final Map<String, Integer> onlineFahrerNr = new HashMap<>();
    /** Hinweise-Bereich. */
    private JPanel hinweisListe;
    /**
     * Window in days used throughout: reports and photo reports from the last 30 days, hires and
     * terminations within 30 days, and expiry warnings up to 30 days ahead.
     */
    private static final int HINWEIS_TAGE = 30;

    /**
     * Three columns: a KPI row, the hint card, and a tab pane with the live shift table and the
     * shift archive, each spanning all three. The tables stay empty here; updateDashboardStats
     * fills them and ladeHinweise fills the hint list.
     */
    private JPanel createDashboardPanel() {
        // Raster mit drei gleich wachsenden Spalten.
        JPanel p = new JPanel(new MigLayout("wrap 3, insets 25, gap 20",
                "[grow,fill][grow,fill][grow,fill]"));
        p.setBackground(BG_DARK);

        // Mitarbeiter and Fahrzeuge jump to their lists; Schäden & Mängel opens both report hint
        // kinds on the dashboard itself; the shift card has no click action.
        kpiMitarbeiter = new KpiKarte("Aktive Mitarbeiter", "people", SUCCESS,
                null, () -> { setActiveButton(btnMitarbeiter); showPanel("Mitarbeiterliste"); });
        kpiFahrzeuge   = new KpiKarte("Fahrzeuge", "car", INFO,
                null, () -> { setActiveButton(btnAutos); showPanel("Autoliste"); });
        kpiOnline      = new KpiKarte("Fahrer in Schicht", "clock", WARNING, null, null);
        kpiMeldungen   = new KpiKarte("Schäden & Mängel", "alert", DANGER, null,
                () -> { offeneHinweise.add("meldung"); offeneHinweise.add("meldungalt"); ladeHinweise(); });

        // Die vier KPI-Karten teilen sich die volle Breite zu gleichen Teilen.
        JPanel kpis = new JPanel(new MigLayout("insets 0, gap 20, fillx",
                "[0:0:,grow,fill,sg k][0:0:,grow,fill,sg k][0:0:,grow,fill,sg k][0:0:,grow,fill,sg k]"));
        kpis.setOpaque(false);
        // "!" erzwingt eine feste Höhe, damit alle KPI-Karten gleich hoch sind.
        for (KpiKarte k : new KpiKarte[]{kpiMitarbeiter, kpiFahrzeuge, kpiOnline, kpiMeldungen}) {
            kpis.add(k, "h 128!, wmin 0");
        }
        // growx + wmin 0: volle Breite, darf aber auch schmaler werden.
        p.add(kpis, "span 3, growx, wmin 0");

        // ===== Hinweise =====
        JPanel hinweisCard = createCard();
        hinweisCard.setLayout(new MigLayout("wrap 1, insets 18 22 18 22, fillx", "[grow,fill]"));
        JLabel hTitel = new JLabel("Hinweise");
        hTitel.setFont(FONT_SUBTITLE);
        hTitel.setForeground(TEXT_PRIMARY);
        hinweisCard.add(hTitel, "gapbottom 6");
        // Shows "Wird geprüft …" until the first ladeHinweise worker replaces the contents.
        hinweisListe = new JPanel(new MigLayout("wrap 1, insets 0, gapy 6, fillx", "[grow,fill]"));
        hinweisListe.setOpaque(false);
        JLabel laedt = new JLabel("Wird geprüft …");
        laedt.setFont(FONT_BODY);
        laedt.setForeground(TEXT_HINT);
        hinweisListe.add(laedt);
        hinweisCard.add(hinweisListe);
        p.add(hinweisCard, "span 3, growx, gaptop 20");

        // ===== Tabelle Online Fahrer =====
        JPanel tableCard = createCard();
        tableCard.setLayout(new BorderLayout(0, 10));
        tableCard.setBorder(BorderFactory.createEmptyBorder(15, 20, 20, 20));
        JLabel tableTitle = new JLabel("Fahrer Aktivitäten (Online + 24h)");
        tableTitle.setFont(FONT_SUBTITLE);
        tableTitle.setForeground(TEXT_PRIMARY);
        tableCard.add(tableTitle, BorderLayout.NORTH);

        // Column 0 holds the text "ONLINE" or "BEENDET"; both renderers and the context menu test
        // that text.
        String[] cols = {"Status", "Name", "Fahrzeug", "Start", "Ende", "Dauer", "KM-Stand (Ende)", "Strecke"};
        onlineFahrerModel = new DefaultTableModel(cols, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        onlineFahrerTable = new JTable(onlineFahrerModel);
        onlineFahrerTable.setRowSorter(new TableRowSorter<>(onlineFahrerModel));
        // A menu is offered only on running shifts whose driver name is in onlineFahrerNr;
        // returning null shows no menu. rechtsklickMenue passes the model row, so the sort order
        // does not affect which driver is chosen.
        rechtsklickMenue(onlineFahrerTable, r -> {
            if (!"ONLINE".equals(String.valueOf(onlineFahrerModel.getValueAt(r, 0)))) return null;
            String name = String.valueOf(onlineFahrerModel.getValueAt(r, 1));
            Integer nr = onlineFahrerNr.get(name);
            if (nr == null) return null;                  // keine Nummer zu diesem Namen bekannt
            JPopupMenu menu = new JPopupMenu();
            menu.add(menuePunkt("Vom Handy abmelden", "logout", () -> fahrerAbmelden(nr, name)));
            return menu;
        });
        onlineFahrerTable.setBackground(BG_CARD);
        onlineFahrerTable.setForeground(TEXT_PRIMARY);
        onlineFahrerTable.setGridColor(BORDER);
        onlineFahrerTable.setRowHeight(ROW_HEIGHT);
        onlineFahrerTable.setFont(FONT_TABLE);
        onlineFahrerTable.setSelectionBackground(ACCENT_SOFT);
        onlineFahrerTable.setSelectionForeground(TEXT_PRIMARY);
        onlineFahrerTable.getTableHeader().setBackground(BG_SURFACE);
        onlineFahrerTable.getTableHeader().setForeground(TEXT_PRIMARY);
        onlineFahrerTable.getTableHeader().setFont(FONT_TABLE_HEAD);
        
        // Shared by the online table and the archive. Selected rows take the soft accent;
        // otherwise the background is the card colour and only column 0 of the online table gets a
        // status colour.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, v, s, f, r, c);
                if (!s) {
                    setBackground(BG_CARD);
                    if (t == onlineFahrerTable && c == 0) {
                        String status = v != null ? v.toString() : "";
                        setForeground(status.contains("ONLINE") ? SUCCESS : 
                                     (status.contains("BEENDET") ? DANGER : TEXT_PRIMARY));
                    } else {
                        setForeground(TEXT_PRIMARY);
                    }
                } else {
                    setBackground(ACCENT_SOFT);
                    setForeground(TEXT_PRIMARY);
                }
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                return this;
            }
        };
        onlineFahrerTable.setDefaultRenderer(Object.class, renderer);

        // Status nur als farbiger Punkt
        onlineFahrerTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, "", s, f, r, c);
                String status = v != null ? v.toString() : "";
                boolean online = status.contains("ONLINE");
                Color farbe = online ? SUCCESS : status.contains("BEENDET") ? DANGER : TEXT_HINT;
                setIcon(statusPunkt(farbe));
                setHorizontalAlignment(CENTER);
                setToolTipText(online ? "Aktiv (gerade in Schicht)" : "Beendet");
                setBackground(s ? ACCENT_SOFT : BG_CARD);
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                return this;
            }
        });

        JScrollPane scroll = new JScrollPane(onlineFahrerTable);
        scroll.setBorder(BorderFactory.createLineBorder(BORDER));
        scroll.getViewport().setBackground(BG_CARD);
        // Leer-Hinweis über der Tabelle
        tableCard.add(mitLeerHinweis(scroll, onlineFahrerTable, "clock",
                () -> "Gerade niemand in Schicht und keine Schichten in den letzten 24 Stunden."), BorderLayout.CENTER);

        // ===== Schicht-Archiv =====
        JPanel recentCard = createCard();
        recentCard.setLayout(new BorderLayout(0, 10));
        recentCard.setBorder(BorderFactory.createEmptyBorder(15, 20, 20, 20));
        
        // Header & Filter Area
        JPanel headerPanel = new JPanel(new MigLayout("insets 0", "[][grow][][][grow][]", ""));
        headerPanel.setOpaque(false);
        
        JLabel recentTitle = new JLabel("Schicht-Archiv (Permanent)");
        recentTitle.setFont(FONT_SUBTITLE);
        recentTitle.setForeground(TEXT_PRIMARY);
        headerPanel.add(recentTitle, "span 6, wrap");

        // Filter UI
        JLabel lblKennzeichen = new JLabel("Kennzeichen:");
        lblKennzeichen.setForeground(TEXT_SECONDARY);
        lblKennzeichen.setFont(FONT_SMALL);
        archivKennzeichenFilter = new JTextField(10);
        archivKennzeichenFilter.setBackground(BG_SURFACE);
        archivKennzeichenFilter.setForeground(TEXT_PRIMARY);
        archivKennzeichenFilter.setCaretColor(TEXT_PRIMARY);
        archivKennzeichenFilter.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)
        ));
        
        JLabel lblDatum = new JLabel("Datum (TT.MM.JJJJ):");
        lblDatum.setForeground(TEXT_SECONDARY);
        lblDatum.setFont(FONT_SMALL);
        archivDatumFilter = new JTextField(10);
        archivDatumFilter.setBackground(BG_SURFACE);
        archivDatumFilter.setForeground(TEXT_PRIMARY);
        archivDatumFilter.setCaretColor(TEXT_PRIMARY);
        archivDatumFilter.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)
        ));
        
        JButton btnFilter = createButton("Filtern", "search", ACCENT, ACCENT_HOVER);
        // Filtering reruns the whole dashboard update, which reloads the archive with the current
        // texts of both filter fields.
        btnFilter.addActionListener(e -> updateDashboardStats());

        headerPanel.add(lblKennzeichen, "gaptop 10");
        headerPanel.add(archivKennzeichenFilter, "gaptop 10");
        headerPanel.add(lblDatum, "gaptop 10, gapleft 15");
        headerPanel.add(archivDatumFilter, "gaptop 10");
        headerPanel.add(btnFilter, "gaptop 10, gapleft 10");

        recentCard.add(headerPanel, BorderLayout.NORTH);

        // Die Spalte "Check beim Start" wird nur im Modell geführt,
        // die Tabelle zeigt sie nicht.
        String[] rCols = {"Name", "Fahrzeug", "Start", "Ende", "Dauer", "KM-Stand (Ende)", "Strecke", "Check beim Start"};
        recentSchichtenModel = new DefaultTableModel(rCols, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };

        recentSchichtenTable = new JTable(recentSchichtenModel);
        recentSchichtenTable.setRowSorter(new TableRowSorter<>(recentSchichtenModel));
        recentSchichtenTable.setBackground(BG_CARD);
        recentSchichtenTable.setForeground(TEXT_PRIMARY);
        recentSchichtenTable.setGridColor(BORDER);
        recentSchichtenTable.setRowHeight(ROW_HEIGHT);
        recentSchichtenTable.setFont(FONT_TABLE);
        recentSchichtenTable.setSelectionBackground(ACCENT_SOFT);
        recentSchichtenTable.setSelectionForeground(TEXT_PRIMARY);
        recentSchichtenTable.getTableHeader().setBackground(BG_SURFACE);
        recentSchichtenTable.getTableHeader().setForeground(TEXT_PRIMARY);
        recentSchichtenTable.getTableHeader().setFont(FONT_TABLE_HEAD);
        recentSchichtenTable.setDefaultRenderer(Object.class, renderer);
        recentSchichtenTable.removeColumn(recentSchichtenTable.getColumnModel().getColumn(7));
        
        JScrollPane rScroll = new JScrollPane(recentSchichtenTable);
        rScroll.setBorder(BorderFactory.createLineBorder(BORDER));
        rScroll.getViewport().setBackground(BG_CARD);
        
        // Leer-Hinweis über der Tabelle
        recentCard.add(mitLeerHinweis(rScroll, recentSchichtenTable, "clock",
                () -> "Keine Schichten für diesen Filter gefunden."), BorderLayout.CENTER);

        // ===== Tabbed Pane =====
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(BG_CARD);
        tabbedPane.setForeground(TEXT_PRIMARY);
        tabbedPane.setFont(FONT_BODY);
        
        tabbedPane.addTab("Dashboard", tableCard);
        tabbedPane.addTab("Schicht-Archiv", recentCard);

        // "grow, pushy" gives the tab pane all remaining height below the hints.
        p.add(tabbedPane, "span 3, grow, pushy, gaptop 20");

        return p;
    }

    /** Ein Hinweis für die Übersicht; art bestimmt die Art der Anzeige. */
    private record Hinweis(String art, String titel, List<String> kurz, List<String> details,
                           List<String[]> dateien, List<Map<String, Object>> meldungen) {
        /**
         * The short constructors fill missing lists with empty ones. Detail line i pairs with
         * meldungen i when that list is long enough, otherwise with dateien i. hinweisZeile relies
         * on this pairing, so the lists must be built in the same order as the details.
         */
        Hinweis(String art, String titel, List<String> kurz, List<String> details) {
            this(art, titel, kurz, details, List.of(), List.of());
        }
        Hinweis(String art, String titel, List<String> kurz, List<String> details, List<String[]> dateien) {
            this(art, titel, kurz, details, dateien, List.of());
        }
    }

    /** Stabiler Schlüssel einer Fahrer-Mitteilung für den „Gesehen"-Speicher. */
    private static String meldungKey(Map<String, Object> m) { return "meldung:" + m.get("id"); }
    /**
     * Date format of all user-facing hint texts, e.g. 01.03.2025.
     */
    private static final DateTimeFormatter DATUM_DE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    // ── Fahrzeug-Status ─────────────────────────────────────────────────────

    /** Prüft alle Autos: fehlende Unterlagen + bald/ schon abgelaufene TÜV/Konzession. */
    private void ladeHinweise() {
        // Collects every dashboard hint in a SwingWorker and rebuilds the list in done(). The car
        // list and document status are loaded without a try, so a failure there ends the worker
        // and done() shows the no-connection text. Every later source (maintenance, absences,
        // reports, photo reports, employees) has its own try and is skipped silently when it
        // fails.
        if (hinweisListe == null) return;
        new SwingWorker<List<Hinweis>, Void>() {
            @Override protected List<Hinweis> doInBackground() throws Exception {
                List<Auto> autos = dbService.ladeAlleAutos();

                Map<String, AutoDokumentStatus> status = new HashMap<>();
                // Like the cars, a failed document status fails the whole worker, so no car is
                // listed as missing documents it has.
                List<String> kzListe = autos.stream().map(Auto::getKennzeichen).toList();
                // No request is made for an empty car list; each returned status is indexed by its
                // plate.
                if (!kzListe.isEmpty())
                    for (AutoDokumentStatus s : dbService.ladeAutoDokumentStatus(new ArrayList<>(kzListe)))
                        status.put(s.getKennzeichen(), s);

                LocalDate heute = LocalDate.now();
                List<String> fehlK = new ArrayList<>(), fehlD = new ArrayList<>();
                List<String> abK = new ArrayList<>(), abD = new ArrayList<>();
                List<String> baldK = new ArrayList<>(), baldD = new ArrayList<>();

                for (Auto a : autos) {
                    String kz = a.getKennzeichen();
                    String ort = (a.getStandort() != null && !a.getStandort().isBlank())
                            ? " · " + a.getStandort() : "";

                    AutoDokumentStatus s = status.get(kz);
                    // A car without a status record counts as missing all three documents.
                    List<String> fehlt = new ArrayList<>();
                    if (s == null || !s.isFahrzeugschein()) fehlt.add("Fahrzeugschein");
                    if (s == null || !s.isKonzession())     fehlt.add("Konzession");
                    if (s == null || !s.isTuev())           fehlt.add("TÜV");
                    if (!fehlt.isEmpty()) {
                        fehlK.add(kz);
                        fehlD.add(kz + "  —  fehlt: " + String.join(", ", fehlt) + ort);
                    }

                    // Both expiry dates go through pruefeDatum, which sorts them into the expired
                    // and soon lists.
                    pruefeDatum(kz, ort, "TÜV", a.getTuevEnddatum(), heute, abK, abD, baldK, baldD);
                    pruefeDatum(kz, ort, "Konzession", a.getKonzessionEnddatum(), heute, abK, abD, baldK, baldD);
                }

                // Wartung fällig/bald (KM-Stände nur laden, wenn ein Auto ein km-Intervall hat)
                List<String> wartK = new ArrayList<>(), wartD = new ArrayList<>();
                int wartFaellig = 0;
                try {
                    // Kilometre readings are fetched only when some car has a positive km
                    // interval; otherwise Wartung.pruefen gets no reading. The lookup key is the
                    // trimmed, upper-cased plate.
                    Map<String, Integer> km = Map.of();
                    if (autos.stream().anyMatch(a -> a.getWartungKm() != null && a.getWartungKm() > 0))
                        km = dbService.ladeKmStaende();
                    for (Auto a : autos) {
                        String kz = a.getKennzeichen();
                        if (kz == null) continue;
                        Wartung.Ergebnis w = Wartung.pruefen(a, km.get(kz.trim().toUpperCase()), heute);
                        // Only FAELLIG and BALD produce an entry; wartFaellig counts the due ones
                        // and decides the hint kind below.
                        if (w.stand() != Wartung.Stand.FAELLIG && w.stand() != Wartung.Stand.BALD) continue;
                        if (w.stand() == Wartung.Stand.FAELLIG) wartFaellig++;
                        wartK.add(kz);
                        wartD.add(kz + "  —  " + (w.stand() == Wartung.Stand.FAELLIG
                                ? "Wartung fällig: " : "Wartung bald: ") + w.text());
                    }
                } catch (Exception ignore) { /* KM-Stand/Daten nicht erreichbar — still übergehen */ }

                List<Hinweis> ergebnis = new ArrayList<>();
                // Offene Krank-/Urlaubsmeldungen der Fahrer
                try {
                    List<Map<String, Object>> abw = dbService.ladeAbwesenheiten();
                    // Also rebuilds today's sick and holiday sets for the employee table from the
                    // same list, so every hint reload keeps those colours current.
                    urlaubAktualisieren(abw);
                    List<Map<String, Object>> krank = new ArrayList<>(), urlaub = new ArrayList<>();
                    List<String> kK = new ArrayList<>(), uK = new ArrayList<>();
                    for (Map<String, Object> a : abw) {
                        // Only OPEN requests count; a missing driver name shows as "?".
                        if (!"OFFEN".equals(a.get("status"))) continue;
                        String name = String.valueOf(a.getOrDefault("fahrerName", "?"));
                        if ("KRANK".equals(a.get("typ"))) { krank.add(a); kK.add(name); }
                        else if ("URLAUB".equals(a.get("typ"))) { urlaub.add(a); uK.add(name); }
                    }
                    // Both hints carry the raw absence maps in meldungen and use the names as
                    // short and detail texts, so detail i is the absence of name i. One sick note
                    // gives "1 neue Krankmeldung", three give "3 neue Krankmeldungen".
                    if (!krank.isEmpty())
                        ergebnis.add(new Hinweis("krank", krank.size()
                                + (krank.size() == 1 ? " neue Krankmeldung" : " neue Krankmeldungen"),
                                kK, kK, List.of(), krank));
                    if (!urlaub.isEmpty())
                        ergebnis.add(new Hinweis("urlaub", urlaub.size()
                                + (urlaub.size() == 1 ? " Urlaubsantrag" : " Urlaubsanträge") + " zu entscheiden",
                                uK, uK, List.of(), urlaub));
                } catch (Exception ignore) {}

                // Schäden/Mängel, die Fahrer in der App gemeldet haben. Merken, welche PDFs
                // dazugehören (Doppeleintrag vermeiden).
                Set<String> pdfMitMeldung = new HashSet<>();
                try {
                    // A report counts as new while its meldungKey is absent from the store that
                    // SchadenGesehen loads.
                    Set<String> gesehenM = SchadenGesehen.laden();
                    List<Map<String, Object>> offen = new ArrayList<>();
                    List<String> mK = new ArrayList<>(), mD = new ArrayList<>();
                    int neuM = 0, schaeden = 0, maengel = 0;
                    for (Map<String, Object> m : dbService.ladeMeldungen(HINWEIS_TAGE)) {
                        // Records the report's PDF as folder/file, with the folder taken from
                        // ordnerName of the plate. This runs before the done check, so even
                        // finished reports keep their PDF out of the photo-report hint below.
                        if (m.get("pdfDatei") != null)
                            pdfMitMeldung.add(ordnerName(String.valueOf(m.get("kennzeichen")))
                                    + "/" + m.get("pdfDatei"));
                        // Erledigte Meldungen nicht anzeigen
                        if ("ERLEDIGT".equals(m.get("status"))) continue;
                        offen.add(m);
                        if (!gesehenM.contains(meldungKey(m))) neuM++;
                        // Any type other than MANGEL counts as damage.
                        if ("MANGEL".equals(m.get("typ"))) maengel++; else schaeden++;
                        mK.add(String.valueOf(m.get("kennzeichen")));
                        mD.add(String.valueOf(m.get("kennzeichen")));
                    }
                    if (!offen.isEmpty()) {
                        List<String> teile = new ArrayList<>();
                        if (schaeden > 0) teile.add(schaeden + (schaeden == 1 ? " Schaden" : " Schäden"));
                        if (maengel > 0) teile.add(maengel + (maengel == 1 ? " Mangel" : " Mängel"));
                        // Two damages, one defect and one unseen give "2 Schäden + 1 Mangel offen
                        // (1 neu)". The kind is "meldung" while anything is unseen, else
                        // "meldungalt".
                        String titel = String.join(" + ", teile) + " offen"
                                + (neuM > 0 ? " (" + neuM + " neu)" : "");
                        ergebnis.add(new Hinweis(neuM > 0 ? "meldung" : "meldungalt",
                                titel, mK, mD, List.of(), offen));
                    }
                } catch (Exception ignore) {}

                // Schadensmeldungen (PDFs) der letzten 30 Tage, ohne die schon als Meldung erfassten
                try {
                    Map<String, String> kzZuOrdner = new HashMap<>();
                    // Maps folder names back to the real plate; a folder without a matching car is
                    // shown with its underscores turned into spaces.
                    for (Auto a : autos) kzZuOrdner.put(ordnerName(a.getKennzeichen()), a.getKennzeichen());
                    Set<String> gesehen = SchadenGesehen.laden();
                    List<String> sK = new ArrayList<>(), sD = new ArrayList<>();
                    List<String[]> sDateien = new ArrayList<>();
                    int neu = 0;
                    for (Map<String, Object> s : dbService.ladeSchadensmeldungen(HINWEIS_TAGE)) {
                        String ordner = String.valueOf(s.get("ordner"));
                        String datei = String.valueOf(s.get("dateiname"));
                        if (pdfMitMeldung.contains(ordner + "/" + datei)) continue;
                        String kz = kzZuOrdner.getOrDefault(ordner, ordner.replace('_', ' '));
                        // The third array element "neu" makes hinweisZeile add the NEU marker to
                        // that file row.
                        boolean istNeu = !gesehen.contains(SchadenGesehen.schluessel(ordner, datei));
                        if (istNeu) neu++;
                        String wann = schadenZeit(datei);
                        sK.add(kz);
                        sD.add(kz + "  —  gemeldet " + wann);
                        sDateien.add(new String[]{ordner, datei, istNeu ? "neu" : ""});
                    }
                    if (!sD.isEmpty())
                        ergebnis.add(new Hinweis(neu > 0 ? "schaden" : "schadenalt",
                                neu > 0 ? neu + (neu == 1 ? " neue Schadensmeldung" : " neue Schadensmeldungen")
                                        : sD.size() + " Schadensmeldung" + (sD.size() == 1 ? "" : "en") + " (letzte 30 Tage)",
                                sK, sD, sDateien));
                } catch (Exception ignore) {}

                // Hints appear in insertion order: absences, reports, photo reports, maintenance,
                // expired, soon expiring, missing documents, then the employee hints.
                if (!wartK.isEmpty())
                    ergebnis.add(new Hinweis(wartFaellig > 0 ? "wartungfaellig" : "wartung",
                            wartK.size() + (wartK.size() == 1 ? " Auto" : " Autos")
                                    + " zur Wartung" + (wartFaellig > 0 ? " (" + wartFaellig + " fällig)" : ""),
                            wartK, wartD));
                if (!abK.isEmpty())
                    ergebnis.add(new Hinweis("danger", abK.size() + " abgelaufen", abK, abD));
                if (!baldK.isEmpty())
                    ergebnis.add(new Hinweis("warning", baldK.size() + " laufen in 30 Tagen ab", baldK, baldD));
                if (!fehlK.isEmpty())
                    ergebnis.add(new Hinweis("fehlt",
                            fehlK.size() + (fehlK.size() == 1 ? " Auto" : " Autos") + " mit fehlenden Unterlagen",
                            fehlK, fehlD));
                // The ok hint appears when none of the hints above were found; the employee hints
                // are added afterwards and can appear next to it.
                if (ergebnis.isEmpty())
                    ergebnis.add(new Hinweis("ok", "Fahrzeuge in Ordnung",
                            List.of("Keine fehlenden Unterlagen, kein Ablauf in den nächsten 30 Tagen."), List.of()));

                // Neu eingestellte und gekündigte Mitarbeiter
                try {
                    // Hires count from 30 days ago up to today; terminations from 30 days ago up
                    // to 30 days ahead.
                    LocalDate grenze = heute.minusDays(HINWEIS_TAGE);
                    List<String> neuK = new ArrayList<>(), neuD = new ArrayList<>();
                    List<String> wegK = new ArrayList<>(), wegD = new ArrayList<>();
                    List<Mitarbeiter> alleMa = dbService.ladeAlleMitarbeiter();

                    // Mitarbeiter-Unterlagen: Ablauf 30 Tage voraus bzw. schon abgelaufen
                    try {
                        // Own try: a failure in the document status drops only these two hints,
                        // and hires and terminations still follow.
                        Map<Integer, Mitarbeiter> aktive = new LinkedHashMap<>();
                        for (Mitarbeiter m : alleMa) if (m.isAktiv()) aktive.put(m.getMitarbeiterNummer(), m);
                        List<String> mAbK = new ArrayList<>(), mAbD = new ArrayList<>();
                        List<String> mBaldK = new ArrayList<>(), mBaldD = new ArrayList<>();
                        if (!aktive.isEmpty()) {
                            for (Map<String, Object> st : dbService.ladeMitarbeiterUnterlagenStatus(
                                    new ArrayList<>(aktive.keySet()))) {
                                // Status rows carry the employee number under "nr"; rows for
                                // numbers missing from the active map are ignored.
                                Mitarbeiter m = aktive.get(((Number) st.get("nr")).intValue());
                                if (m == null) continue;
                                String name = m.getName() != null ? m.getName() : "Nr. " + m.getMitarbeiterNummer();
                                // TYPEN and NAMEN are parallel arrays: TYPEN[i] + "Ablauf" is the
                                // status key, NAMEN[i] the label shown.
                                for (int i = 0; i < MitarbeiterUnterlagenDialog.TYPEN.length; i++) {
                                    Object ab = st.get(MitarbeiterUnterlagenDialog.TYPEN[i] + "Ablauf");
                                    LocalDate d = ab == null ? null : parseDatumFlexibel(String.valueOf(ab));
                                    if (d == null) continue;
                                    String art = MitarbeiterUnterlagenDialog.NAMEN[i];
                                    // With today 10.03.2025, a date 08.03.2025 gives tage = -2 and
                                    // "abgelaufen seit 08.03.2025 (vor 2 Tagen)". 10.03.2025 gives
                                    // 0 and "(heute)", and 11.03.2025 gives "(noch 1 Tag)".
                                    long tage = ChronoUnit.DAYS.between(heute, d);
                                    if (tage < 0) {
                                        mAbK.add(name + " (" + art + ")");
                                        mAbD.add(name + "  —  " + art + " abgelaufen seit "
                                                + d.format(DATUM_DE) + " (vor " + (-tage)
                                                + (tage == -1 ? " Tag)" : " Tagen)"));
                                    } else if (tage <= HINWEIS_TAGE) {
                                        mBaldK.add(name + " (" + art + " " + d.format(DATUM_DE) + ")");
                                        mBaldD.add(name + "  —  " + art + " bis " + d.format(DATUM_DE)
                                                + (tage == 0 ? " (heute)" : " (noch " + tage + (tage == 1 ? " Tag)" : " Tage)")));
                                    }
                                }
                            }
                        }
                        if (!mAbK.isEmpty())
                            ergebnis.add(new Hinweis("mdanger", mAbK.size()
                                    + " Mitarbeiter-Unterlagen abgelaufen", mAbK, mAbD));
                        if (!mBaldK.isEmpty())
                            ergebnis.add(new Hinweis("mwarn", mBaldK.size()
                                    + " Mitarbeiter-Unterlagen laufen in 30 Tagen ab", mBaldK, mBaldD));
                    } catch (Exception ignore) {}
                    for (Mitarbeiter m : alleMa) {
                        String name = m.getName() != null ? m.getName() : "Nr. " + m.getMitarbeiterNummer();
                        String ort = (m.getStandort() != null && !m.getStandort().isBlank()) ? " · " + m.getStandort() : "";

                        // Wurde in den letzten 30 Tagen eingestellt
                        LocalDate ein = parseDatumFlexibel(m.getEinstellungsDatum());
                        // Both ends are inclusive: a hire exactly 30 days ago or today counts, a
                        // future hire does not.
                        if (ein != null && !ein.isBefore(grenze) && !ein.isAfter(heute)) {
                            neuK.add(name + " (" + ein.format(DateTimeFormatter.ofPattern("dd.MM.")) + ")");
                            neuD.add(name + "  —  eingestellt am " + ein.format(DATUM_DE) + ort
                                    + (m.isAktiv() ? "" : " · inzwischen inaktiv"));
                        }
                        // Inaktive: Kündigung aus den letzten 30 bis zu den nächsten 30 Tagen
                        if (!m.isAktiv()) {
                            // The termination date comes from the dedicated field, then the last
                            // working day, then the stamp in the notes; the first readable one
                            // wins.
                            LocalDate kue = parseDatumFlexibel(m.getKuendigungDatum());
                            if (kue == null) kue = parseDatumFlexibel(m.getLetzterArbeitstag());
                            if (kue == null) kue = kuendigungsDatumAusNotiz(m.getNotizen());
                            if (kue != null && !kue.isBefore(grenze) && !kue.isAfter(heute.plusDays(HINWEIS_TAGE))) {
                                wegK.add(name + " (" + kue.format(DateTimeFormatter.ofPattern("dd.MM.")) + ")");
                                String letzter = (m.getLetzterArbeitstag() != null && !m.getLetzterArbeitstag().isBlank())
                                        ? m.getLetzterArbeitstag() : letzterTagAusNotiz(m.getNotizen());
                                wegD.add(name + "  —  gekündigt am " + kue.format(DATUM_DE)
                                        + (letzter != null ? " · letzter Arbeitstag " + letzter : "") + ort);
                            }
                        }
                    }
                    if (!neuK.isEmpty()) ergebnis.add(new Hinweis("neu", neuK.size() + " neu eingestellt", neuK, neuD));
                    if (!wegK.isEmpty()) ergebnis.add(new Hinweis("weg", wegK.size() + " gekündigt", wegK, wegD));
                } catch (Exception ignore) {}

                return ergebnis;
            }

            @Override protected void done() {
                // Runs on the event thread: clears the list and adds one row per hint. get()
                // rethrows a failure of the car part, which then shows the no-connection text
                // instead.
                hinweisListe.removeAll();
                try {
                    for (Hinweis h : get()) hinweisListe.add(hinweisZeile(h));
                } catch (Exception e) {
                    JLabel l = new JLabel("Hinweise konnten nicht geladen werden (keine Verbindung).");
                    l.setFont(UIConstants.FONT_BODY);
                    l.setForeground(UIConstants.TEXT_HINT);
                    hinweisListe.add(l);
                }
                hinweisListe.revalidate();
                hinweisListe.repaint();
            }
        }.execute();
    }

    /**
     * Sorts one expiry date into the expired or soon lists. Values are read by parseEnddatum, so
     * "06.2025" means 30.06.2025; an empty or unreadable value adds nothing. Expired means before
     * today; soon means today up to 30 days ahead, inclusive. Today 20.06.2025 and "30.06.2025"
     * give tage = 10 and "bis 30.06.2025 (noch 10 Tage)".
     */
    private static void pruefeDatum(String kz, String ort, String art, String wert, LocalDate heute,
                                    List<String> abK, List<String> abD, List<String> baldK, List<String> baldD) {
        LocalDate d = parseEnddatum(wert);
        if (d == null) return;
        long tage = ChronoUnit.DAYS.between(heute, d);
        if (d.isBefore(heute)) {
            abK.add(kz + " (" + art + ")");
            abD.add(kz + "  —  " + art + " abgelaufen seit " + wert.trim()
                    + " (vor " + (-tage) + (tage == -1 ? " Tag)" : " Tagen)") + ort);
        } else if (!d.isAfter(heute.plusDays(HINWEIS_TAGE))) {
            baldK.add(kz + " (" + art + " " + wert.trim() + ")");
            baldD.add(kz + "  —  " + art + " bis " + wert.trim()
                    + (tage == 0 ? " (heute)" : " (noch " + tage + (tage == 1 ? " Tag)" : " Tage)")) + ort);
        }
    }

    /**
     * Matches "Gekündigt zum <date>" and "Gekündigt am <date> zum <date>"; group 1 is always the
     * zum date. mitarbeiterKundigen writes exactly this stamp into the notes.
     */
    private static final Pattern LETZTER_TAG =
            Pattern.compile("Gekündigt (?:am \\d{2}\\.\\d{2}\\.\\d{4} )?zum (\\d{2}\\.\\d{2}\\.\\d{4})");

    /** Liest den letzten Arbeitstag aus „… Gekündigt am <Tag> zum <Datum> …" in den Notizen. */
    private static String letzterTagAusNotiz(String notizen) {
        // The loop keeps the last match, so with several stamps the last one in the text wins.
        // Null notes or no match give null.
        if (notizen == null) return null;
        Matcher m = LETZTER_TAG.matcher(notizen);
        String r = null;
        while (m.find()) r = m.group(1);
        return r;
    }

    /** Enddatum als "dd.MM.yyyy" oder "MM.yyyy" (dann Monatsende). */
    private static LocalDate parseEnddatum(String wert) {
        // Tries the full date first, then month and year as that month's last day: "02.2024"
        // becomes 29.02.2024. The full pattern needs two-digit day and month, so "1.2.2025"
        // matches neither and gives null.
        if (wert == null || wert.isBlank()) return null;
        String w = wert.trim();
        try { return LocalDate.parse(w, DateTimeFormatter.ofPattern("dd.MM.yyyy")); }
        catch (Exception e) {
            try { return YearMonth.parse(w, DateTimeFormatter.ofPattern("MM.yyyy")).atEndOfMonth(); }
            catch (Exception e2) { return null; }
        }
    }

    /** Datum flexibel: "dd.MM.yyyy" bevorzugt, sonst ISO "yyyy-MM-dd" bzw. führendes ISO-Datum. */
    private static LocalDate parseDatumFlexibel(String wert) {
        // German date first; otherwise the first ten characters are read as an ISO date, so
        // "2025-03-01T08:00:00" gives 01.03.2025. Anything else, and null or blank input, gives
        // null.
        if (wert == null || wert.isBlank()) return null;
        String w = wert.trim();
        try { return LocalDate.parse(w, DateTimeFormatter.ofPattern("dd.MM.yyyy")); }
        catch (Exception e) {
            try { return LocalDate.parse(w.length() >= 10 ? w.substring(0, 10) : w); }
            catch (Exception e2) { return null; }
        }
    }

    /** Robuste Zahl aus DB-Wert (String/Number, €-Zeichen, dt./engl. Komma). */
    private static double alsZahl(Object o) {
        // Strips euro sign and spaces. With a comma present, dots count as thousands separators
        // and the comma as decimal point: "1.234,56 €" gives 1234.56. Without a comma the text is
        // parsed as is, so "1234.56" stays 1234.56. Null or unreadable text gives 0.
        if (o == null) return 0;
        String s = o.toString().trim().replace("€", "").replace(" ", "");
        if (s.contains(",")) s = s.replace(".", "").replace(",", ".");
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    /**
     * Kündigungsdatum aus dem Notiz-Stempel „… Gekündigt am …" / „… Gekündigt zum …".
     * Maßgeblich ist der LETZTE Stempel im Text.
     */
    private static final Pattern KUENDIGUNG_AM =
            Pattern.compile("Gekündigt am (\\d{2}\\.\\d{2}\\.\\d{4})");
    private static final Pattern KUENDIGUNG_ZUM =
            Pattern.compile("Gekündigt zum (\\d{2}\\.\\d{2}\\.\\d{4})");
    /**
     * The "am" pattern wins whenever its last match parses; the "zum" pattern is searched only
     * otherwise. "Gekündigt am 01.03.2025 zum 31.03.2025" gives 01.03.2025.
     */
    private static LocalDate kuendigungsDatumAusNotiz(String notizen) {
        if (notizen == null) return null;
        // Erst „am" suchen, „zum" nur, wenn dort nichts gefunden wurde.
        LocalDate ergebnis = null;
        for (Pattern p : new Pattern[]{KUENDIGUNG_AM, KUENDIGUNG_ZUM}) {
            Matcher m = p.matcher(notizen);
            while (m.find()) ergebnis = parseDatumFlexibel(m.group(1)); // letzter Treffer zählt
            if (ergebnis != null) return ergebnis;
        }
        return null;
    }

    /**
     * At most six items: a longer list keeps the first six and adds a counter, so nine items end
     * in "+3 weitere". Lists of six or fewer are returned as they are.
     */
    private static List<String> kuerzen(List<String> l) {
        if (l.size() <= 6) return l;
        List<String> k = new ArrayList<>(l.subList(0, 6));
        k.add("+" + (l.size() - 6) + " weitere");
        return k;
    }

    /** Ordnername zum Kennzeichen: unzulässige Zeichen werden zu "_". */
    private static String ordnerName(String kennzeichen) {
        // Null or blank plates map to "unbekannt". Anything but ASCII letters, digits, German
        // umlauts, ß, underscore and hyphen becomes "_", so "B AB 123" becomes "B_AB_123".
        // ladeHinweise and pruefeNeueSchaeden key report PDFs with this same mapping.
        return (kennzeichen == null || kennzeichen.isBlank()) ? "unbekannt"
                : kennzeichen.trim().replaceAll("[^a-zA-Z0-9äöüÄÖÜß_-]", "_");
    }

    /**
     * Reads the timestamp from a name such as "Schaden_2025-04-03_14-05.pdf" and returns
     * "03.04.2025, 14:05 Uhr"; a name without that part is returned unchanged.
     */
    private static String schadenZeit(String dateiname) {
        Matcher m = Pattern
                .compile("Schaden_(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2})-(\\d{2})").matcher(dateiname);
        return m.find() ? m.group(3) + "." + m.group(2) + "." + m.group(1)
                + ", " + m.group(4) + ":" + m.group(5) + " Uhr" : dateiname;
    }

    /** Öffnet eine Schadensmeldungs-Datei mit der Systemanwendung. */
    private void schadenOeffnen(String ordner, String datei) {
        // Downloads the file into a local target from DateiOeffnen, using the folder name with
        // underscores turned back into spaces, and opens it. The exception is kept in a field
        // because doInBackground declares none; done() rethrows it to use one error path. The file
        // is marked seen only after opening worked, and the hint reload removes its NEU marker.
        new SwingWorker<File, Void>() {
            Exception fehler;
            @Override protected File doInBackground() {
                try {
                    File tmp = DateiOeffnen.zielDatei(ordner.replace('_', ' '), datei);
                    dbService.ladeAutoDokumentHerunter(ordner, datei, tmp);
                    return tmp;
                } catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                try {
                    if (fehler != null) throw fehler;
                    DateiOeffnen.oeffnen(get());
                    SchadenGesehen.merken(SchadenGesehen.schluessel(ordner, datei));
                    ladeHinweise();   // NEU-Markierung verschwindet sofort
                } catch (Exception ex) {
                    ToastNotification.error(MitarbeiterGUI.this, "Öffnen fehlgeschlagen: " + ex.getMessage());
                }
            }
        }.execute();
    }

    /** Speichert eine Schadensmeldungs-Datei an einen vom Nutzer gewählten Ort. */
    private void schadenSpeichern(String ordner, String datei) {
        // The suggested file name is folder and file joined by "_". Cancelling the dialog does
        // nothing; the file is marked seen only after a successful download.
        JFileChooser ch = new JFileChooser();
        ch.setDialogTitle("Schadensmeldung speichern");
        ch.setSelectedFile(new File(ordner + "_" + datei));
        if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File ziel = ch.getSelectedFile();
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                try { dbService.ladeAutoDokumentHerunter(ordner, datei, ziel); }
                catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) {
                    ToastNotification.error(MitarbeiterGUI.this, "Speichern fehlgeschlagen: " + fehler.getMessage());
                } else {
                    SchadenGesehen.merken(SchadenGesehen.schluessel(ordner, datei));
                    ToastNotification.success(MitarbeiterGUI.this, "Gespeichert: " + ziel.getName());
                    ladeHinweise();   // NEU-Markierung verschwindet sofort
                }
            }
        }.execute();
    }

    /**
     * Keys already handled by pruefeNeueSchaeden in this window; a key is announced only the first
     * time it is added.
     */
    private final Set<String> schadenBekannt = new HashSet<>();
    /**
     * True until one polling round has finished; that first round fills schadenBekannt without
     * announcing anything.
     */
    private boolean schadenErsterLauf = true;
    /** Erste Prüfung auf diesem PC: die vorhandenen Meldungen wurden still als gesehen gemerkt. */
    private volatile boolean schadenAlleGemerkt;

    /** Prüft regelmäßig auf neue Schadensmeldungen und benachrichtigt das Büro. */
    private void starteSchadenPruefung() {
        // Polls every 60 s; the first run comes 5 s after start.
        schadenTimer = new Timer(60_000, e -> pruefeNeueSchaeden());
        schadenTimer.setInitialDelay(5_000);
        schadenTimer.start();
    }

    private void pruefeNeueSchaeden() {
        // Collects unseen driver reports, open absence requests and photo reports of the last two
        // days in a worker; done() announces keys this window has not handled before. The first
        // round finds A and B and stays silent; the next finds A, B and C and announces only C. A
        // failed round ends in done()'s catch and leaves schadenErsterLauf true.
        new SwingWorker<List<String[]>, Void>() {
            @Override protected List<String[]> doInBackground() throws Exception {
                // On the very first start on this computer, everything from the last 30 days is
                // stored as seen, so an empty store does not flag old reports as new; the flag
                // makes done() reload the hints.
                if (SchadenGesehen.istErsterStart()) {
                    Set<String> keys = new HashSet<>();
                    for (Map<String, Object> m : dbService.ladeMeldungen(HINWEIS_TAGE)) keys.add(meldungKey(m));
                    for (Map<String, Object> f : dbService.ladeSchadensmeldungen(HINWEIS_TAGE))
                        keys.add(SchadenGesehen.schluessel(String.valueOf(f.get("ordner")), String.valueOf(f.get("dateiname"))));
                    SchadenGesehen.alleMerken(keys);
                    // Volatile because it is set on the worker thread and read and cleared in
                    // done() on the event thread.
                    schadenAlleGemerkt = true;
                }
                Set<String> gesehen = SchadenGesehen.laden();
                List<String[]> neue = new ArrayList<>();
                // Meldungen mit PDF zählt die Meldungs-Quelle (wird mit Foto-Dateien gezeigt) –
                // sonst taucht derselbe Schaden doppelt auf.
                Set<String> pdfMitMeldung = new HashSet<>();
                // Neue/offene Mängel-Meldungen. A failure fails the whole round, like the photo
                // reports below, because without pdfMitMeldung their PDFs would count twice.
                for (Map<String, Object> m : dbService.ladeMeldungen(2)) {
                    if (m.get("pdfDatei") != null)
                        pdfMitMeldung.add(ordnerName(String.valueOf(m.get("kennzeichen")))
                                + "/" + m.get("pdfDatei"));
                    // Finished and seen reports are skipped, and so is an open report created more
                    // than two days ago. An unreadable creation time leaves vor null, and such a
                    // report is still counted as new.
                    if ("ERLEDIGT".equals(m.get("status"))) continue;
                    if (gesehen.contains(meldungKey(m))) continue;
                    // Veraltete offene Meldungen nicht als "neu" melden
                    LocalDateTime vor = null;
                    try { vor = LocalDateTime.parse(String.valueOf(m.get("erstelltAm"))); } catch (Exception ignored) {}
                    if (vor != null && vor.isBefore(LocalDateTime.now().minusDays(2))) continue;
                    neue.add(new String[]{meldungKey(m),
                            m.get("kennzeichen") + ("MANGEL".equals(m.get("typ")) ? " (Mangel)" : " (Schaden)")});
                }
                // Neue Abwesenheitsanträge
                try {
                    // Open requests are keyed "abw:" plus id and are not checked against the seen
                    // store, so they return every round; schadenBekannt keeps them from being
                    // announced twice. A failure here drops only the absences.
                    for (Map<String, Object> a : dbService.ladeAbwesenheiten()) {
                        if (!"OFFEN".equals(a.get("status"))) continue;
                        boolean k = "KRANK".equals(a.get("typ"));
                        neue.add(new String[]{"abw:" + a.get("id"),
                                a.get("fahrerName") + (k ? " (Krankmeldung)" : " (Urlaubsantrag)")});
                    }
                } catch (Exception ignored) {}
                // Foto-Schadensmeldungen aller Autos mit Schäden
                // – nur Dateien, zu denen KEINE PDF-Meldung existiert (sonst Doppelanzeige)
                for (Map<String, Object> s : dbService.ladeSchadensmeldungen(2)) {
                    String key = SchadenGesehen.schluessel(String.valueOf(s.get("ordner")),
                                                           String.valueOf(s.get("dateiname")));
                    // A photo report is skipped when its key is in the set of report PDFs or
                    // already seen.
                    if (pdfMitMeldung.contains(key) || gesehen.contains(key)) continue;
                    neue.add(new String[]{key, String.valueOf(s.get("ordner")).replace('_', ' ')});
                }
                return neue;
            }
            @Override protected void done() {
                try {
                    List<String[]> neue = get();
                    List<String> meldung = new ArrayList<>();
                    for (String[] n : neue) {
                        // add returns false for a known key, so only keys new to this window are
                        // announced, and none in the first round.
                        if (schadenBekannt.add(n[0]) && !schadenErsterLauf)
                            meldung.add(n[1]);
                    }
                    schadenErsterLauf = false;
                    if (schadenAlleGemerkt) {
                        schadenAlleGemerkt = false;
                        ladeHinweise();
                    }
                    // Any new key gives one toast naming all of them, a beep and a hint reload so
                    // the entry shows on the dashboard at once.
                    if (!meldung.isEmpty()) {
                        ToastNotification.warning(MitarbeiterGUI.this,
                                "Neue Meldung aus der Fahrer-App: " + String.join(", ", meldung)
                                        + " – siehe Dashboard");
                        Toolkit.getDefaultToolkit().beep();
                        // Neuen Eintrag im Dashboard sofort sichtbar machen
                        ladeHinweise();
                    }
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    /**
     * Builds one hint row: a clickable header and, when details exist, a collapsible detail panel.
     * The kind decides colour, icon and whether the link at the bottom leads to the employee list
     * (absences and employee hints) or to the car list.
     */
    private JPanel hinweisZeile(Hinweis h) {
        // Kinds not listed, such as krank, warning, fehlt, mwarn, wartung and meldungalt, take the
        // warning colour.
        Color farbe = switch (h.art()) {
            case "danger", "weg", "mdanger", "schaden", "meldung", "wartungfaellig" -> UIConstants.DANGER;
            case "ok" -> UIConstants.SUCCESS;
            case "neu", "schadenalt", "urlaub" -> UIConstants.INFO;
            default -> UIConstants.WARNING;
        };
        String icon = switch (h.art()) {
            case "ok" -> "check-circle";
            case "urlaub" -> "calendar";
            case "wartung", "wartungfaellig" -> "car";
            case "neu" -> "person-add";
            case "weg" -> "person-remove";
            case "mdanger", "mwarn", "schadenalt" -> "document";
            default -> "alert";
        };
        boolean personal = h.art().equals("neu") || h.art().equals("weg")
                || h.art().equals("mdanger") || h.art().equals("mwarn")
                || h.art().equals("krank") || h.art().equals("urlaub");
        boolean aufklappbar = !h.details().isEmpty();

        // hidemode 3 lets a hidden detail panel or short text take no space, so toggling really
        // changes the row height.
        JPanel box = new JPanel(new MigLayout("wrap 1, insets 0, gap 0, fillx, hidemode 3", "[grow,fill]"));
        box.setBackground(UIConstants.mische(farbe, UIConstants.BG_CARD, 0.08f));
        box.putClientProperty("FlatLaf.style", "arc: 10");

        // Kopfzeile: Icon | Titel | Kurzinfo | [Pfeil] ; klickbar, wenn aufklappbar
        JPanel kopf = new JPanel(new MigLayout("insets 10 12 10 12, fillx",
                "[]10[]12[grow,fill][]"));
        kopf.setOpaque(false);
        JLabel punkt = new JLabel(UIConstants.iconColored(icon, 16, 16, farbe));
        JLabel t = new JLabel(h.titel());
        t.setFont(UIConstants.FONT_SECTION);
        t.setForeground(farbe);
        // The header shows at most six short items through kuerzen, joined by " · ".
        JLabel kurz = new JLabel(String.join(" · ", kuerzen(h.kurz())));
        kurz.setFont(UIConstants.FONT_BODY);
        kurz.setForeground(UIConstants.TEXT_SECONDARY);
        kopf.add(punkt);
        kopf.add(t);
        kopf.add(kurz, "wmin 0");
        box.add(kopf);

        if (aufklappbar) {
            JLabel pfeil = new JLabel(UIConstants.iconColored("chevron-down", 16, 16, UIConstants.TEXT_SECONDARY));
            kopf.add(pfeil);

            JPanel details = new JPanel(new MigLayout("wrap 1, insets 2 42 12 16, gapy 4, fillx",
                    "[grow,fill]"));
            details.setOpaque(false);
            for (int i = 0; i < h.details().size(); i++) {
                String zeileText = h.details().get(i);
                JLabel l = new JLabel("•  " + zeileText);
                l.setFont(UIConstants.FONT_BODY);
                l.setForeground(UIConstants.TEXT_PRIMARY);
                // Absence kinds pair detail i with absence i; other kinds with meldungen pair it
                // with a report row; otherwise a file entry gives a row with open and save
                // buttons; anything else becomes a plain bullet.
                if (i < h.meldungen().size()
                        && (h.art().equals("krank") || h.art().equals("urlaub"))) {
                    // Abwesenheitsantrag
                    details.add(abwesenheitZeile(h.meldungen().get(i)));
                } else if (i < h.meldungen().size()) {
                    // Mangel-/Schadensmeldung: PDF öffnen + Bearbeiten-Knopf
                    details.add(meldungZeile(h.meldungen().get(i)));
                } else if (i < h.dateien().size()) {
                    String[] d = h.dateien().get(i);
                    JPanel zeile = new JPanel(new MigLayout("insets 0, fillx", "[grow,fill][][]"));
                    zeile.setOpaque(false);
                    // Switched to HTML so the NEU marker can be coloured. "#%06X" of the RGB
                    // without alpha gives a hex colour: red 255, green 0, blue 0 becomes
                    // "#FF0000".
                    l.setText("<html>•  " + zeileText + "</html>");
                    if ("neu".equals(d[2])) {
                        l.setText("<html>•  " + zeileText
                                + "  <b><font color='"
                                + String.format("#%06X", UIConstants.DANGER.getRGB() & 0xFFFFFF)
                                + "'>NEU</font></b></html>");
                    }
                    zeile.add(l, "wmin 0");
                    JButton oeffnen = UIConstants.createButton("Öffnen", "document",
                            UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
                    oeffnen.setFont(UIConstants.FONT_SMALL);
                    oeffnen.addActionListener(e -> schadenOeffnen(d[0], d[1]));
                    JButton speichern = UIConstants.createButton("Speichern", "download",
                            UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
                    speichern.setFont(UIConstants.FONT_SMALL);
                    speichern.addActionListener(e -> schadenSpeichern(d[0], d[1]));
                    zeile.add(oeffnen);
                    zeile.add(speichern);
                    details.add(zeile);
                } else {
                    details.add(l, "wmin 0");
                }
            }
            // Absences and employee hints link to the employee list, everything else to the car
            // list.
            JButton link = new JButton(personal ? "Zur Mitarbeiterliste  →" : "Zur Autoliste  →");
            link.setFont(UIConstants.FONT_SMALL);
            link.setForeground(UIConstants.ACCENT);
            link.setFocusable(false);
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            link.putClientProperty("JButton.buttonType", "toolBarButton");
            link.addActionListener(e -> {
                setActiveButton(personal ? btnMitarbeiter : btnAutos);
                showPanel(personal ? "Mitarbeiterliste" : "Autoliste");
            });
            JPanel linkZeile = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            linkZeile.setOpaque(false);
            linkZeile.add(link);
            details.add(linkZeile, "gaptop 6");
            box.add(details);

            // Vorher geöffnete Hinweise bleiben nach dem Neu-Aufbau offen
            boolean offen = offeneHinweise.contains(h.art());
            details.setVisible(offen);
            kurz.setVisible(!offen);
            pfeil.setIcon(UIConstants.iconColored(offen ? "chevron-up" : "chevron-down",
                    16, 16, UIConstants.TEXT_SECONDARY));

            // A click toggles the details, swaps the short text and arrow, and stores the kind in
            // offeneHinweise so a rebuild keeps the state.
            kopf.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            kopf.setToolTipText("Klicken für Details");
            kopf.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    boolean jetztOffen = !details.isVisible();
                    details.setVisible(jetztOffen);
                    kurz.setVisible(!jetztOffen);
                    pfeil.setIcon(UIConstants.iconColored(jetztOffen ? "chevron-up" : "chevron-down",
                            16, 16, UIConstants.TEXT_SECONDARY));
                    if (jetztOffen) offeneHinweise.add(h.art());
                    else offeneHinweise.remove(h.art());
                    // Hinweisliste und Dashboard neu layouten, damit die Höhe stimmt
                    hinweisListe.revalidate();
                    hinweisListe.repaint();
                    // The dashboard sits in a scroll frame, so its preferred height must be
                    // recomputed for the scroll range to follow the new row height.
                    if (pnlDashboard != null) {
                        pnlDashboard.revalidate();
                    }
                }
            });
        }
        return box;
    }

    /**
     * Eine Schadens-/Mangelmeldung für die Hinweisliste: Beschreibung, Datum, Fahrer,
     * farbiger Status (Offen / Werkstatt / Erledigt), optional ein PDF-Knopf und ein
     * Bearbeiten-Knopf, über den das Büro Kosten und Notiz erfassen kann. Als NEU
     * markiert, bis sie per PDF oder "Bearbeiten" geöffnet wurde.
     */
    private JPanel meldungZeile(Map<String, Object> m) {
        // The seen store is read for each row; a row stays NEU until the PDF or Bearbeiten button
        // stores its meldungKey. The row has three columns: text, PDF button and edit button.
        boolean neu = !SchadenGesehen.laden().contains(meldungKey(m));
        JPanel zeile = new JPanel(new MigLayout("insets 0, fillx", "[grow,fill][][]"));
        zeile.setOpaque(false);
        String b = String.valueOf(m.getOrDefault("beschreibung", ""));
        // The text is cut before it is escaped, so an entity such as "&amp;" is never split. The
        // "&" is replaced first so the entities added next are not escaped twice.
        if (b.length() > 90) b = b.substring(0, 90) + "…";
        b = b.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Both colours are converted to "#RRGGBB" for the HTML font tags, as in hinweisZeile.
        String rot = String.format("#%06X", UIConstants.DANGER.getRGB() & 0xFFFFFF);
        String stFarbe = String.format("#%06X", MeldungBearbeiten.statusFarbe(m.get("status")).getRGB() & 0xFFFFFF);
        // First line: plate in bold, type and escaped description; second line: date, driver when
        // known, coloured status and the NEU marker.
        JLabel l = new JLabel("<html>•  <b>" + m.get("kennzeichen") + "</b> — "
                + MeldungBearbeiten.typText(m.get("typ")) + ": " + b
                + "<br>&nbsp;&nbsp;&nbsp;<font color='gray'>"
                + MeldungBearbeiten.datum(m.get("erstelltAm"))
                + (m.get("fahrerName") != null ? " · " + m.get("fahrerName") : "") + "</font>"
                + " · <font color='" + stFarbe + "'>" + MeldungBearbeiten.statusText(m.get("status")) + "</font>"
                + (neu ? "  <b><font color='" + rot + "'>NEU</font></b>" : "")
                + "</html>");
        l.setFont(UIConstants.FONT_BODY);
        l.setForeground(UIConstants.TEXT_PRIMARY);
        zeile.add(l, "wmin 0");
        if (m.get("pdfDatei") != null) {
            String ordner = ordnerName(String.valueOf(m.get("kennzeichen")));
            String datei = String.valueOf(m.get("pdfDatei"));
            JButton pdf = UIConstants.createButton("PDF", "document", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
            pdf.setFont(UIConstants.FONT_SMALL);
            pdf.setToolTipText("Schadensmeldung mit Fotos öffnen");
            // The report is marked seen before the download starts, so even a failed download
            // drops the NEU marker at the next hint reload.
            pdf.addActionListener(e -> { SchadenGesehen.merken(meldungKey(m)); schadenOeffnen(ordner, datei); });
            zeile.add(pdf);
        } else {
            zeile.add(new JLabel(), "w 0!");   // Platzhalter für die PDF-Spalte
        }
        JButton bearb = UIConstants.createButton("Bearbeiten", "edit", UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        bearb.setFont(UIConstants.FONT_SMALL);
        bearb.setToolTipText("Status (Offen / Werkstatt / Erledigt), Kosten und Notiz");
        bearb.addActionListener(e -> {
            SchadenGesehen.merken(meldungKey(m));      // wird ja bearbeitet → nicht mehr NEU
            // MeldungBearbeiten gets ladeHinweise as callback so the list is rebuilt after
            // editing.
            MeldungBearbeiten.zeigen(this, dbService, m, this::ladeHinweise);
        });
        zeile.add(bearb);
        return zeile;
    }

    /**
     * Endkilometerstand und gefahrene Strecke einer Schicht.
     * Rückgabe: {Endstand, Strecke}; ohne Endstand wird der Startstand gezeigt.
     */
    private static String[] kmEndeUndStrecke(Map<String, Object> s) {
        // Start 120000 and end 120350 give {"120.350 km", "350 km"}. An end below the start gives
        // "? (Ende < Start)" as distance; no end but a start gives {"120.000 km (Start)", "-"};
        // neither gives {"-", "-"}. Non-numeric values count as missing.
        NumberFormat f = NumberFormat.getIntegerInstance(Locale.GERMANY);
        Object start = s.get("kmStand");
        Object ende  = s.get("kmEnde");
        if (ende instanceof Number en) {
            String strecke = "-";
            if (start instanceof Number st) {
                long d = en.longValue() - st.longValue();
                strecke = d >= 0 ? f.format(d) + " km" : "? (Ende < Start)";
            }
            return new String[]{f.format(en.longValue()) + " km", strecke};
        }
        return new String[]{start instanceof Number st
                ? f.format(st.longValue()) + " km (Start)" : "-", "-"};
    }

    /** Offene Mängel- und Schadensmeldungen für die KPI-Karte "Meldungen" holen. */
    private void ladeMeldungKennzahl() {
        // Counts open reports of the last 30 days in a worker. Two damages and one defect, one of
        // them in the workshop, show "3" and "2 Schäden · 1 Mangel · 1 in Werkstatt"; zero open
        // shows "Alles erledigt". A load failure shows a dash and "Nicht verfügbar".
        if (kpiMeldungen == null) return;
        new SwingWorker<int[], Void>() {
            @Override protected int[] doInBackground() throws Exception {
                int schaeden = 0, maengel = 0, werkstatt = 0;
                for (Map<String, Object> m : dbService.ladeMeldungen(HINWEIS_TAGE)) {
                    if ("ERLEDIGT".equals(m.get("status"))) continue;
                    if ("WERKSTATT".equals(m.get("status"))) werkstatt++;
                    if ("MANGEL".equals(m.get("typ"))) maengel++; else schaeden++;
                }
                return new int[]{schaeden, maengel, werkstatt};
            }
            @Override protected void done() {
                try {
                    int[] z = get();
                    int offen = z[0] + z[1];
                    kpiMeldungen.setWert(String.valueOf(offen));
                    kpiMeldungen.setUnter(offen == 0 ? "Alles erledigt"
                            : z[0] + (z[0] == 1 ? " Schaden" : " Schäden") + " · " + z[1]
                            + (z[1] == 1 ? " Mangel" : " Mängel")
                            + (z[2] > 0 ? " · " + z[2] + " in Werkstatt" : ""));
                } catch (Exception e) {
                    kpiMeldungen.setWert("–");
                    kpiMeldungen.setUnter("Nicht verfügbar");
                }
            }
        }.execute();
    }

    /** Fahrernummern der Mitarbeiter, die heute genehmigten Urlaub haben. */
    private static volatile Set<Integer> imUrlaubHeute = Set.of();
    /** Fahrernr → Anzeigetext ("Krank bis …" / "Im Urlaub bis …"). */
    private static volatile Map<Integer, String> urlaubText   = Map.of();
    /** Fahrernummern der Mitarbeiter, die heute krankgemeldet sind. */
    private static volatile Set<Integer> krankHeute = Set.of();
    /**
     * Hint under the number field, written by nrVorschlagAktualisieren; a single space keeps the
     * row height while empty.
     */
    private JLabel nrHinweis;
    /**
     * Optional yearly holiday entitlement; mitarbeiterEinstellen stores it only when it holds one
     * to three digits.
     */
    private JTextField urlaubstageField;

    /**
     * Package-visible lookups for renderers. A value that is not an Integer, such as a missing
     * cell, counts as not absent. They read the static sets that urlaubAktualisieren replaces as a
     * whole, so a reader sees either the old or the new set.
     */
    static boolean imUrlaub(Object nr) { return nr instanceof Integer && imUrlaubHeute.contains(nr); }
    static boolean krank(Object nr)    { return nr instanceof Integer && krankHeute.contains(nr); }

    /**
     * Rebuilds today's sick and holiday sets from all absences. Sick notes count from von to bis
     * inclusive, whatever their status; holidays only once approved. Von 2025-07-01 and bis
     * 2025-07-14 count on each day from the 1st through the 14th. Entries with unreadable dates or
     * no driver id are skipped.
     */
    private void urlaubAktualisieren(List<Map<String, Object>> abw) {
        LocalDate heute = LocalDate.now();
        Set<Integer> s = new HashSet<>();
        Set<Integer> k = new HashSet<>();
        Map<Integer, String> t = new HashMap<>();
        for (Map<String, Object> a : abw) {
            if ("KRANK".equals(a.get("typ")) && a.get("von") != null && a.get("bis") != null) {
                try {
                    LocalDate kv = LocalDate.parse(String.valueOf(a.get("von")));
                    LocalDate kb = LocalDate.parse(String.valueOf(a.get("bis")));
                    if (!heute.isBefore(kv) && !heute.isAfter(kb)) {
                        int nr = ((Number) a.get("fahrerId")).intValue();
                        k.add(nr);
                        // A driver both sick and on holiday keeps whichever text was written last;
                        // the employee table still colours the sick state first.
                        t.put(nr, "Krank bis " + kb.format(DATUM_DE));
                    }
                } catch (Exception ignored) {}
                continue;
            }
            if (!"URLAUB".equals(a.get("typ")) || !"GENEHMIGT".equals(a.get("status"))) continue;
            try {
                LocalDate von = LocalDate.parse(String.valueOf(a.get("von")));
                LocalDate bis = LocalDate.parse(String.valueOf(a.get("bis")));
                if (!heute.isBefore(von) && !heute.isAfter(bis)) {
                    int nr = ((Number) a.get("fahrerId")).intValue();
                    s.add(nr);
                    t.put(nr, "Im Urlaub bis " + bis.format(DATUM_DE));
                }
            } catch (Exception ignored) {}
        }
        // The three fields are replaced by new collections, never changed in place. The repaint is
        // queued on the event thread because callers run on worker threads.
        imUrlaubHeute = s;
        krankHeute = k;
        urlaubText = t;
        SwingUtilities.invokeLater(() -> {
            if (mitarbeiterTable != null) mitarbeiterTable.repaint();
        });
    }

    /** Lädt die Abwesenheiten im Hintergrund und aktualisiert den Urlaubs-/Krankstatus. */
    private void urlaubImHintergrundLaden() {
        // A plain thread rather than a SwingWorker: nothing needs to run afterwards on the event
        // thread except the repaint urlaubAktualisieren queues itself.
        new Thread(() -> {
            try { urlaubAktualisieren(dbService.ladeAbwesenheiten()); } catch (Exception ignored) {}
        }, "urlaub-laden").start();
    }

    /** Zeigt ein ISO-Datum ("2026-06-04") deutsch ("04.06.2026"); Text bleibt sonst unverändert. */
    private static String datumDe(Object iso) {
        // Null or non-ISO input is returned as its string form, so "null" can appear for a missing
        // value.
        try { return LocalDate.parse(String.valueOf(iso)).format(DATUM_DE); }
        catch (Exception e) { return String.valueOf(iso); }
    }

    /** Eine Zeile der Hinweise-Liste: Krankmeldung (mit Datei + Aktionen) oder Urlaubsantrag. */
    private JPanel abwesenheitZeile(Map<String, Object> a) {
        // Four columns: text plus up to three buttons; holiday rows add a zero-width filler so
        // their buttons line up with sick-note rows. The remark is quoted with only "<" escaped.
        boolean krank = "KRANK".equals(a.get("typ"));
        long id = ((Number) a.get("id")).longValue();
        String name = String.valueOf(a.getOrDefault("fahrerName", "?"));

        JPanel zeile = new JPanel(new MigLayout(
            "insets 0, fillx", "[grow,fill][][][]"));
        zeile.setOpaque(false);
        String grau = String.format("#%06X", UIConstants.TEXT_HINT.getRGB() & 0xFFFFFF);
        String bem = a.get("bemerkung") == null ? "" : " · „" + String.valueOf(a.get("bemerkung")).replace("<","&lt;") + "“";
        String text;
        if (krank) {
            String zeitraum = a.get("bis") != null
                ? "krank " + datumDe(a.get("von")) + " – " + datumDe(a.get("bis"))
                : "krankgemeldet";
            text = "<html>•  <b>" + name + "</b> — " + zeitraum
                + "<font color='" + grau + "'> · eingereicht "
                + datumDe(String.valueOf(a.get("erstelltAm")).substring(0, 10)) + bem + "</font></html>";
        } else {
            // Days count both ends: von 2025-07-01 to bis 2025-07-14 is 13 days apart plus one, so
            // 14 days; unreadable dates leave 0.
            long tage = 0;
            try {
                tage = ChronoUnit.DAYS.between(
                    LocalDate.parse(String.valueOf(a.get("von"))),
                    LocalDate.parse(String.valueOf(a.get("bis")))) + 1;
            } catch (Exception ignored) {}
            text = "<html>•  <b>" + name + "</b> — Urlaub " + datumDe(a.get("von"))
                + " – " + datumDe(a.get("bis"))
                + " <font color='" + grau + "'>(" + tage + (tage == 1 ? " Tag" : " Tage") + ")"
                + bem + "</font></html>";
        }
        JLabel l = new JLabel(text);
        l.setFont(UIConstants.FONT_BODY);
        l.setForeground(UIConstants.TEXT_PRIMARY);
        zeile.add(l, "wmin 0");
        if (krank) {
            int nr = ((Number) a.get("fahrerId")).intValue();
            String datei = a.get("pdfDatei") == null ? null : String.valueOf(a.get("pdfDatei"));
            JButton ansehen = UIConstants.createButton("Ansehen", "document",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
            ansehen.setFont(UIConstants.FONT_SMALL);
            // Viewing and forwarding need an attached file, so both buttons are disabled without
            // one.
            ansehen.setEnabled(datei != null);
            ansehen.addActionListener(e -> krankmeldungLaden(nr, datei, f -> {
                try { DateiOeffnen.oeffnen(f); }
                catch (Exception ex) {
                    ToastNotification.error(this, "Öffnen fehlgeschlagen: " + ex.getMessage());
                }
            }));
            JButton weiter = UIConstants.createButton("Weiterleiten", "send",
                    UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
            weiter.setFont(UIConstants.FONT_SMALL);
            weiter.setEnabled(datei != null);
            weiter.addActionListener(e -> krankmeldungWeiterleiten(id, nr, name, datei));
            JButton erledigt = UIConstants.createButton("Erledigt", "check-circle",
                    UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
            erledigt.setFont(UIConstants.FONT_SMALL);
            erledigt.setToolTipText("Ohne Weiterleiten als erledigt markieren");
            // Closes the sick note without mailing it; the hint disappears with the next reload.
            erledigt.addActionListener(e -> abwesenheitSetzen(id, "ERLEDIGT", null,
                "Als erledigt markiert."));
            zeile.add(ansehen);
            zeile.add(weiter);
            zeile.add(erledigt);
        } else {
            JButton ja = UIConstants.createButton("Genehmigen", "check-circle",
                    UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
            ja.setFont(UIConstants.FONT_SMALL);
            ja.addActionListener(e -> abwesenheitSetzen(id, "GENEHMIGT", null,
                "Urlaub von " + name + " genehmigt."));
            JButton nein = UIConstants.createButton("Ablehnen", "error",
                    UIConstants.DANGER, UIConstants.DANGER_HOVER);
            nein.setFont(UIConstants.FONT_SMALL);
            // Rejecting asks for confirmation first; approving does not.
            nein.addActionListener(e -> {
                if (SafeDialogs.confirm(this, "Urlaubsantrag von " + name + " ablehnen?", "Ablehnen"))
                    abwesenheitSetzen(id, "ABGELEHNT", null, "Urlaubsantrag abgelehnt.");
            });
            zeile.add(ja);
            zeile.add(nein);
            zeile.add(new JLabel(), "w 0!"); // Füller: gleiches Raster wie bei Krankmeldungen
        }
        return zeile;
    }

    /**
     * Sends the new status, and for forwarding the recipient, in a worker. Success shows the given
     * text and reloads the hints, where a request no longer OPEN drops out; failure shows the
     * server message.
     */
    private void abwesenheitSetzen(long id, String status, String an, String erfolg) {
        new SwingWorker<Void, Void>() {
            Exception fehler;
            protected Void doInBackground() {
                try { dbService.aendereAbwesenheit(id, status, an); }
                catch (Exception e) { fehler = e; }
                return null;
            }
            protected void done() {
                if (fehler != null) { ToastNotification.error(MitarbeiterGUI.this, fehler.getMessage()); return; }
                ToastNotification.success(MitarbeiterGUI.this, erfolg);
                ladeHinweise();
            }
        }.execute();
    }

    /** Lädt die Krankmeldung eines Mitarbeiters herunter, danach {@code danach}. */
    private void krankmeldungLaden(int nr, String datei, Consumer<File> danach) {
        // Downloads the employee document into a local target file and hands the file to danach on
        // the event thread. A download failure shows a toast and skips danach; an exception thrown
        // by danach itself is swallowed.
        new SwingWorker<File, Void>() {
            Exception fehler;
            protected File doInBackground() {
                try {
                    File f = DateiOeffnen.zielDatei(null, datei);
                    dbService.ladeMitarbeiterUnterlageHerunter(nr, datei, f);
                    return f;
                } catch (Exception e) { fehler = e; return null; }
            }
            protected void done() {
                if (fehler != null) {
                    ToastNotification.error(MitarbeiterGUI.this, "Krankmeldung konnte nicht geladen werden: " + fehler.getMessage());
                    return;
                }
                try { danach.accept(get()); } catch (Exception ignored) {}
            }
        }.execute();
    }

    /** Formular: Krankmeldung per E-Mail an z.B. die Lohnbuchhaltung weiterleiten. */
    private void krankmeldungWeiterleiten(long id, int nr, String name, String datei) {
        // Asks for recipient, subject and text in a confirm dialog. The recipient only has to
        // contain "@" and is passed on as typed, commas included. Sending needs a finished mail
        // setup; then the file is downloaded, mailed in a second worker, and only a successful
        // send marks the request WEITERGELEITET with the recipient.
        JTextField an = UIConstants.createTextField("z.B. lohnbuero@firma.example (mehrere mit Komma)");
        EmailAuswahl.anhaengen(an);
        JTextField betreff = UIConstants.createTextField("");
        betreff.setText("Krankmeldung – " + name);
        String firma = SessionManager.getFirmenName();
        JTextArea text = new JTextArea(
            "Sehr geehrte Damen und Herren,\n\nhiermit senden wir Ihnen die Krankmeldung von "
            + name + ".\nDie Krankmeldung finden Sie im Anhang dieser E-Mail.\n\n"
            + "Mit freundlichen Grüßen\n" + (firma != null ? firma : ""), 9, 46);
        text.setLineWrap(true); text.setWrapStyleWord(true);
        text.setFont(UIConstants.FONT_BODY);

        JPanel p = new JPanel(new MigLayout("wrap 1, insets 6, gapy 6", "[460!]"));
        p.add(UIConstants.createFieldLabel("An")); p.add(an, "growx, h 34!");
        p.add(UIConstants.createFieldLabel("Betreff")); p.add(betreff, "growx, h 34!");
        p.add(UIConstants.createFieldLabel("Text (die Krankmeldung wird als PDF angehängt)"));
        JScrollPane sp = new JScrollPane(text); p.add(sp, "growx, h 190!");
        if (JOptionPane.showConfirmDialog(this, p,
                "Krankmeldung weiterleiten – " + name, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) return;
        String empfaenger = an.getText().trim();
        if (!empfaenger.contains("@")) {
            ToastNotification.warning(this, "Bitte eine E-Mail-Adresse eingeben."); return;
        }
        if (!MailKonfig.eingerichtet()) {
            ToastNotification.warning(this, "E-Mail-Versand ist noch nicht eingerichtet – unten links auf das Papierflieger-Symbol klicken."); return;
        }
        krankmeldungLaden(nr, datei, f -> new SwingWorker<Boolean, Void>() {
            String fehler;
            protected Boolean doInBackground() {
                boolean ok = emailSender.sendePDF(empfaenger, betreff.getText().trim(),
                    text.getText(), f.getAbsolutePath());
                if (!ok) fehler = emailSender.getLastError();
                return ok;
            }
            @Override protected void done() {
                try {
                    if (get()) {
                        abwesenheitSetzen(id, "WEITERGELEITET", empfaenger, "Krankmeldung an " + empfaenger + " gesendet.");
                    } else {
                        ToastNotification.error(MitarbeiterGUI.this, "Senden fehlgeschlagen: " + (fehler != null ? fehler : "unbekannter Fehler"));
                    }
                } catch (Exception ignored) {}
            }
        }.execute());
    }

    /**
     * Reloads the dashboard tables and KPIs on the calling thread, usually the event thread.
     * getDashboardStats is read first; if it fails, nothing else changes. The online table is
     * cleared before its two loads, so a failure leaves it partly filled, while the archive is
     * cleared only after its load succeeded.
     */
    private void updateDashboardStats() {
        if (pnlDashboard == null) return;
        try {
            DashboardStats stats = dbService.getDashboardStats();
            Set<String> autosImEinsatz = new HashSet<>();
            int schichten24h = 0;
            long streckeGesamt24h = 0;

            // Online-Mitarbeiter (laufende Schichten) + 24h beendete Schichten laden
            if (onlineFahrerModel != null) {
                onlineFahrerModel.setRowCount(0);

                // 1. Laufende Schichten (ONLINE)
                try {
                    ArrayList<Mitarbeiter> onlineMA = dbService.ladeOnlineMitarbeiter();

                    // Rebuilt on each update for the context menu; two online drivers with the
                    // same name keep the number of the later one.
                    onlineFahrerNr.clear();
                    for (Mitarbeiter m : onlineMA) {
                        if (m.getName() != null) onlineFahrerNr.put(m.getName(), m.getMitarbeiterNummer());
                        String status = "ONLINE";
                        String name = m.getName() != null ? m.getName() : "-";
                        String plate = m.getAktuellesFahrzeug() != null ? m.getAktuellesFahrzeug() : "-";
                        // Plates are trimmed and upper-cased into a set, so two shifts on one car
                        // count as one car in use.
                        if (m.getAktuellesFahrzeug() != null && !m.getAktuellesFahrzeug().isBlank()) {
                            autosImEinsatz.add(m.getAktuellesFahrzeug().trim().toUpperCase());
                        }
                        String start = (m.getArbeitsbeginn() != null) ? formatIsoTime(m.getArbeitsbeginn()) : "-";
                        String end = "-";
                        String dauer = "-";
                        String km = "-";
                        onlineFahrerModel.addRow(new Object[]{ status, name, plate, start, end, dauer, km, "-" });
                    }
                } catch (Exception ex) {
                    System.err.println("Online-Fahrer konnten nicht geladen werden: " + ex.getMessage());
                }

                // 2. Beendete Schichten der letzten 24h
                try {
                    List<Map<String, Object>> work24h = dbService.ladeRecentSchichten();
                    for (Map<String, Object> s : work24h) {
                        String status = "BEENDET";
                        String name = (String) s.getOrDefault("driverName", "-");
                        String plate = (String) s.getOrDefault("licensePlate", "-");
                        String start = formatIsoTime((String) s.get("startTime"));
                        String end = formatIsoTime((String) s.get("endTime"));
                        long durMin = (s.get("durationMinutes") instanceof Number)
                                ? ((Number) s.get("durationMinutes")).longValue() : 0;
                        // 135 minutes become "2h 15min"; zero, negative or missing durations show
                        // "-".
                        String dauer = durMin > 0 ? (durMin / 60) + "h " + (durMin % 60) + "min" : "-";
                        String[] km = kmEndeUndStrecke(s);
                        onlineFahrerModel.addRow(new Object[]{ status, name, plate, start, end, dauer, km[0], km[1] });
                        schichten24h++;
                        // Only shifts with both readings and an end not below the start add to the
                        // 24-hour distance.
                        if (s.get("kmEnde") instanceof Number e && s.get("kmStand") instanceof Number st
                                && e.longValue() >= st.longValue()) {
                            streckeGesamt24h += e.longValue() - st.longValue();
                        }
                    }
                } catch (Exception ex) {
                    System.err.println("24h Aktivitäten konnten nicht geladen werden: " + ex.getMessage());
                }
            }


            // Archiv beendeter Schichten aktualisieren
            if (recentSchichtenModel != null) {
                try {
                    String kennzeichenFilter = archivKennzeichenFilter != null ? archivKennzeichenFilter.getText() : null;
                    String datumFilter = archivDatumFilter != null ? archivDatumFilter.getText() : null;
                    List<Map<String, Object>> archiv = dbService.ladeSchichtArchiv(kennzeichenFilter, datumFilter);
                    recentSchichtenModel.setRowCount(0);
                    for (Map<String, Object> s : archiv) {
                        String name = (String) s.getOrDefault("driverName", "-");
                        String plate = (String) s.getOrDefault("licensePlate", "-");
                        String start = formatIsoTime((String) s.get("startTime"));
                        String end = formatIsoTime((String) s.get("endTime"));
                        long durMin = (s.get("durationMinutes") instanceof Number)
                                ? ((Number) s.get("durationMinutes")).longValue() : 0;
                        String dauer = durMin > 0 ? (durMin / 60) + "h " + (durMin % 60) + "min" : "-";
                        String[] km = kmEndeUndStrecke(s);
                        Object chk = s.get("checkliste");
                        String check = chk == null ? "–" : String.valueOf(chk);
                        recentSchichtenModel.addRow(new Object[]{ name, plate, start, end, dauer, km[0], km[1], check });
                    }
                } catch (Exception ex) {
                    System.err.println("Schicht-Archiv konnte nicht geladen werden: " + ex.getMessage());
                }
            }

            if (kpiMitarbeiter != null) {
                NumberFormat zahl = NumberFormat.getIntegerInstance(Locale.GERMANY);
                int aktive = stats.getActiveMitarbeiter();
                int autos = stats.getTotalAutos();
                int online = stats.getOnlineDrivers();
                String grau = String.format("#%06X", UIConstants.TEXT_HINT.getRGB() & 0xFFFFFF);

                // Mitarbeiter: aktive Mitarbeiter + Zuwachs der letzten 30 Tage + Standort-Aufschlüsselung.
                kpiMitarbeiter.setWert(zahl.format(aktive));
                // A TreeMap sorts locations alphabetically; active employees without a location
                // are grouped as "Ohne Standort".
                Map<String, Integer> proOrt = new TreeMap<>();
                int neu30 = 0;
                LocalDate grenze = LocalDate.now().minusDays(30);
                if (mitarbeiterListe != null) {
                    for (Mitarbeiter m : mitarbeiterListe) {
                        if (!m.isAktiv()) continue;
                        String ort = (m.getStandort() == null || m.getStandort().isBlank())
                            ? "Ohne Standort" : m.getStandort();
                        proOrt.merge(ort, 1, Integer::sum);
                        LocalDate ein = parseDatumFlexibel(m.getEinstellungsDatum());
                        // Counts active employees hired on or after the day 30 days ago; a later
                        // date, even a future one, counts too.
                        if (ein != null && !ein.isBefore(grenze)) neu30++;
                    }
                }
                List<String> orte = new ArrayList<>();
                proOrt.forEach((o, n) -> orte.add(o + " " + n));
                String gruen = String.format("#%06X", UIConstants.SUCCESS.getRGB() & 0xFFFFFF);
                kpiMitarbeiter.setUnter("<html><nobr>"
                    + (neu30 > 0 ? "<font color='" + gruen + "'>+" + neu30 + " neu (30 Tage)</font> · " : "")
                    + "<font color='" + grau + "'>" + String.join(" · ", orte) + "</font></nobr></html>");

                // Fahrzeuge: Belegung (im Einsatz / frei).
                int einsatz = Math.min(autosImEinsatz.size(), autos);
                kpiFahrzeuge.setWert(zahl.format(autos));
                kpiFahrzeuge.setUnter(einsatz + " im Einsatz · " + Math.max(0, autos - einsatz) + " frei");
                kpiFahrzeuge.setAnteil(autos > 0 ? (double) einsatz / autos : 0);

                // Online: Anteil der aktiven Fahrer live im Dienst + beendete Schichten 24 h.
                kpiOnline.setWert(zahl.format(online));
                kpiOnline.setUnter("von " + aktive + " aktiven · " + schichten24h + " beendet (24 h)"
                    + (streckeGesamt24h > 0 ? " · " + zahl.format(streckeGesamt24h) + " km" : ""));
                // Share of active employees currently on shift; 0 when there are no active
                // employees.
                kpiOnline.setAnteil(aktive > 0 ? (double) online / aktive : 0);

                // The report KPI is filled asynchronously by its own worker.
                ladeMeldungKennzahl();
            }

            pnlDashboard.revalidate();
            pnlDashboard.repaint();
        } catch (Exception e) {
            System.err.println("Dashboard-Update fehlgeschlagen: " + e.getMessage());
        }
    }

    /** Formatiert einen ISO-Zeitstempel als "dd.MM.yy HH:mm"; bei Fehlern gekürzter Rohwert, "-" wenn leer. */
    private String formatIsoTime(String iso) {
        // Cuts fractions and zone after 19 characters: "2025-05-02T14:30:00.123Z" becomes
        // "02.05.25 14:30". A value that still does not parse is shown as its first 16 characters.
        if (iso == null || iso.isBlank()) return "-";
        try {
            String clean = iso.length() > 19 ? iso.substring(0, 19) : iso;
            LocalDateTime ldt = LocalDateTime.parse(clean);
            return ldt.format(DT_FMT);
        } catch (Exception e) {
            return iso.length() > 16 ? iso.substring(0, 16) : iso;
        }
    }

    /** Hilfsmethode: Erzeuge Stat-Card und speichere Referenz zum value label in statValueLabels */
    private JPanel createStatCardWithRef(String title, String val, Color color) {
        // Relies on the value label being child 1 of the card UIConstants builds. If the cast or
        // index fails, the card is returned without a registered label and the error is logged.
        JPanel card = UIConstants.createStatCard(title, val, color);
        try {
            JLabel valueLabel = (JLabel) card.getComponent(1); // second component is value label
            synchronized (statValueLabels) {
                statValueLabels.add(valueLabel);
            }
        } catch (Exception e) {
            System.err.println("Fehler beim Registrieren des Stat-Labels: " + e.getMessage());
        }
        return card;
    }

    private JPanel createEinstellenPanel() {
        // Builds the hire form: four cards in a two-column grid (personal data, employment, tax,
        // PDF dispatch) inside a vertical scroll frame. The fields are class members so
        // mitarbeiterEinstellen and clearEinstellenForm can read and reset them.
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(UIConstants.BG_DARK);
        p.setBorder(BorderFactory.createEmptyBorder(10, 25, 20, 25));

        boolean chef = SessionManager.isChef();

        nrField = UIConstants.createTextField("z.B. 11");
        nameField = UIConstants.createTextField("Max Mustermann");
        geburtsdatumField = UIConstants.createTextField("TT.MM.JJJJ");
        geburtsortField = UIConstants.createTextField("");
        adresseField = UIConstants.createTextField("Musterstraße 1, 12345 Stadt");
        ausweisField = UIConstants.createTextField("");
        emailField = UIConstants.createTextField("email@beispiel.de");
        telefonField = UIConstants.createTextField("");
        svNrField = UIConstants.createTextField("");
        steuerIdField = UIConstants.createTextField("");
        steuerklasseCombo = UIConstants.createComboBox(new Integer[]{1, 2, 3, 4, 5, 6});
        krankenkasseField = UIConstants.createTextField("");
        kinderCombo = UIConstants.createComboBox(new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        gehaltField = UIConstants.createTextField("0.00");
        // For non-chef sessions the salary field is never placed on the form and holds "0", so
        // mitarbeiterEinstellen parses 0 for it.
        if (!chef) gehaltField.setText("0");
        datumField = UIConstants.createTextField("TT.MM.JJJJ");
        standortCombo = UIConstants.createComboBox(SessionManager.getStandortListe());
        standortCombo.setEditable(true);
        stundenMonatlichField = UIConstants.createTextField("0");
        urlaubstageField = UIConstants.createTextField("z.B. 26");
        urlaubstageField.setToolTipText("Urlaubsanspruch im Jahr – z.B. Minijob 12, Vollzeit 26 (leer = nicht hinterlegt)");
        zuschlaegeCheckbox = UIConstants.createCheckBox("Zuschläge zahlen");
        einstellenVersandEmailField = UIConstants.createTextField("email@beispiel.de");
        EmailAuswahl.anhaengen(einstellenVersandEmailField);

        // Automatischer Nr.-Vorschlag je nach gewähltem Standort (höchste + 1)
        nrHinweis = new JLabel(" ");
        nrHinweis.setFont(UIConstants.FONT_SMALL);
        nrHinweis.setForeground(UIConstants.TEXT_HINT);
        // The suggestion follows both a picked location and typed text.
        standortCombo.addActionListener(e -> nrVorschlagAktualisieren(true));
        if (standortCombo.getEditor().getEditorComponent() instanceof JTextField ed) {
            ed.getDocument().addDocumentListener(new DocumentListener() {
                // Deferred with invokeLater so the suggestion runs after the current edit has been
                // applied to the editor document.
                void neu() { SwingUtilities.invokeLater(() -> nrVorschlagAktualisieren(true)); }
                @Override public void insertUpdate(DocumentEvent e) { neu(); }
                @Override public void removeUpdate(DocumentEvent e) { neu(); }
                @Override public void changedUpdate(DocumentEvent e) { }
            });
        }

        JPanel inhalt = new JPanel(new MigLayout("wrap 2, insets 0, gap 18",
                "[grow 60,fill][grow 40,fill]", "[]12[top][top]"));
        inhalt.setOpaque(false);

        // Kopfzeile mit Icon
        JPanel kopf = new JPanel(new MigLayout("insets 0", "[]12[grow]"));
        kopf.setOpaque(false);
        JLabel kIcon = new JLabel(UIConstants.iconColored("person-add", 22, 22, UIConstants.ACCENT)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIConstants.mische(UIConstants.ACCENT, UIConstants.BG_DARK, 0.16f));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        kIcon.setHorizontalAlignment(SwingConstants.CENTER);
        kopf.add(kIcon, "w 44!, h 44!, spany 2");
        JLabel kTitel = new JLabel("Neuen Mitarbeiter einstellen");
        kTitel.setFont(UIConstants.FONT_SUBTITLE);
        kTitel.setForeground(UIConstants.TEXT_PRIMARY);
        kopf.add(kTitel, "wrap");
        JLabel kUnter = new JLabel("Pflichtfelder sind mit * markiert. Nach dem Speichern wird der Arbeitsvertrag als PDF verschickt.");
        kUnter.setFont(UIConstants.FONT_SMALL);
        kUnter.setForeground(UIConstants.TEXT_SECONDARY);
        kopf.add(kUnter);
        inhalt.add(kopf, "span 2, growx");

        // Karte 1 – Persönliche Daten
        JPanel pers = formKarte("Persönliche Daten", "people");
        feld(pers, "Vollständiger Name *", nameField, "span 2");
        feld(pers, "Geburtsdatum *", geburtsdatumField, "");
        feld(pers, "Geburtsort *", geburtsortField, "");
        feld(pers, "Adresse *", adresseField, "span 2");
        feld(pers, "Ausweisnummer *", ausweisField, "");
        feld(pers, "Telefon", telefonField, "");
        feld(pers, "E-Mail", emailField, "span 2");
        inhalt.add(pers, "grow");

        // Karte 2 – Beschäftigung
        JPanel besch = formKarte("Beschäftigung", "car");
        feld(besch, "Standort *", standortCombo, "");
        feld(besch, "Nr. am Standort *", nrField, "");
        besch.add(nrHinweis, "span 2, growx, wmin 0, gaptop -6, gapbottom 8");
        feld(besch, "Eintrittsdatum *", datumField, "");
        feld(besch, "Stunden (monatlich)", stundenMonatlichField, "");
        feld(besch, "Urlaubstage pro Jahr", urlaubstageField, "");
        besch.add(UIConstants.createFieldLabel("Zuschläge"), "span 2, gaptop 4");
        besch.add(zuschlaegeCheckbox, "span 2");
        inhalt.add(besch, "grow");

        // Karte 3 – Steuer & Soziales
        JPanel steuer = formKarte("Steuer & Soziales", "calculator");
        feld(steuer, "SV-Nummer *", svNrField, "");
        feld(steuer, "Steuer-ID *", steuerIdField, "");
        feld(steuer, "Steuerklasse *", steuerklasseCombo, "");
        feld(steuer, "Kinder", kinderCombo, "");
        // Without the salary field the health insurance field spans both columns so the card has
        // no empty cell.
        feld(steuer, "Krankenkasse *", krankenkasseField, chef ? "" : "span 2");
        if (chef) feld(steuer, "Gehalt (€) *", gehaltField, "");
        inhalt.add(steuer, "grow");

        // Karte 4 – PDF-Versand
        JPanel versand = formKarte("PDF-Versand", "send");
        feld(versand, "PDF senden an *", einstellenVersandEmailField, "span 2");
        JLabel vHinweis = new JLabel("<html>Mehrere Adressen mit Komma trennen – jede bekommt eine eigene E-Mail.</html>");
        vHinweis.setFont(UIConstants.FONT_SMALL);
        vHinweis.setForeground(UIConstants.TEXT_HINT);
        versand.add(vHinweis, "span 2, growx, wmin 0");

        JButton clearBtn = UIConstants.createButton("Leeren", "delete", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        clearBtn.addActionListener(e -> clearEinstellenForm());
        JButton saveBtn = UIConstants.createButton("Mitarbeiter speichern", "save",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        saveBtn.addActionListener(e -> mitarbeiterEinstellen());
        JPanel knoepfe = new JPanel(new MigLayout("insets 0", "push[][]"));
        knoepfe.setOpaque(false);
        knoepfe.add(clearBtn);
        knoepfe.add(saveBtn, "gapleft 8");
        versand.add(knoepfe, "span 2, growx, gaptop 16");
        inhalt.add(versand, "grow");

        JPanel rahmen = new JPanel(new BorderLayout());
        rahmen.setOpaque(false);
        rahmen.add(inhalt, BorderLayout.NORTH);
        p.add(scrollbarVertikal(rahmen), BorderLayout.CENTER);
        // The employee list is still empty at build time, so a selected location gets "1"; as that
        // becomes letzterNrVorschlag, showing the card later replaces it with the real suggestion.
        nrVorschlagAktualisieren(true);
        return p;
    }

    /** Letzter automatischer Vorschlag – damit Nutzereingaben nicht überschrieben werden. */
    private String letzterNrVorschlag = "";

    /** Liest den gewählten Standort und schlägt die nächste Nummer (höchste + 1) vor. */
    private void nrVorschlagAktualisieren(boolean ueberschreiben) {
        // The location comes from the editor text. The suggestion is the highest Standort-Nr at
        // that location plus one, inactive employees included, so their numbers are not handed out
        // again. Numbers 3 and 7 at "Nord", 7 inactive, give 8 and "höchste Nr. in Nord: 7 · 1
        // aktiv". An empty location clears the hint; with ueberschreiben false only the hint
        // changes.
        if (nrField == null || standortCombo == null) return;
        Object sel = standortCombo.getEditor().getEditorComponent() instanceof JTextField ed
                ? ed.getText() : standortCombo.getSelectedItem();
        String ort = sel == null ? "" : sel.toString().trim();
        if (ort.isEmpty()) { if (nrHinweis != null) nrHinweis.setText(" "); return; }

        int max = 0, anzahl = 0;
        if (mitarbeiterListe != null) for (Mitarbeiter m : mitarbeiterListe) {
            if (m.getStandort() != null && m.getStandort().trim().equalsIgnoreCase(ort)) {
                if (m.isAktiv()) anzahl++;
                if (m.getStandortNr() != null) max = Math.max(max, m.getStandortNr());
            }
        }
        String vorschlag = String.valueOf(max + 1);
        String aktuell = nrField.getText().trim();
        // Nur setzen wenn leer ODER noch der alte Vorschlag drin steht (nicht von Hand geändert)
        if (ueberschreiben && (aktuell.isEmpty() || aktuell.equals(letzterNrVorschlag))) {
            nrField.setText(vorschlag);
            letzterNrVorschlag = vorschlag;
        }
        if (nrHinweis != null) {
            nrHinweis.setText(max == 0
                    ? "Vorschlag: " + vorschlag + " (erster Mitarbeiter in " + ort + ")"
                    : "Vorschlag: " + vorschlag + "  ·  höchste Nr. in " + ort + ": " + max + "  ·  " + anzahl + " aktiv");
        }
    }

    /** Karte mit Titel-Kopf für ein Formular (2 Spalten). */
    private JPanel formKarte(String titel, String icon) {
        // Two columns in the same size group "sg f", so both halves of every card are equally
        // wide; the icon header spans both.
        JPanel k = UIConstants.createCard();
        k.setLayout(new MigLayout("wrap 2, insets 18 20 20 20, gapx 16, gapy 4, fillx",
                "[grow,fill,sg f][grow,fill,sg f]"));
        JPanel kopf = new JPanel(new MigLayout("insets 0", "[]10[grow]"));
        kopf.setOpaque(false);
        kopf.add(new JLabel(UIConstants.iconColored(icon, 18, 18, UIConstants.ACCENT)));
        JLabel t = new JLabel(titel);
        t.setFont(UIConstants.FONT_SECTION);
        t.setForeground(UIConstants.TEXT_PRIMARY);
        kopf.add(t);
        k.add(kopf, "span 2, growx, gapbottom 10");
        return k;
    }

    /**
     * Führt Label + Eingabefeld in einer Spalte zusammen und fügt sie der Karte hinzu.
     *
     * @param constraint Cell-Constraints für die Karte, z.B. "span 2" oder "" für eine Spalte.
     */
    private void feld(JPanel karte, String label, JComponent f, String constraint) {
        // Stacks label over field with a fixed 34 px field height. "span 2" becomes "span 2,
        // growx, wmin 0, gapbottom 8", and "" becomes "growx, wmin 0, gapbottom 8".
        JPanel box = new JPanel(new MigLayout("wrap 1, insets 0, gap 4, fillx", "[grow,fill]"));
        box.setOpaque(false);
        box.add(UIConstants.createFieldLabel(label));
        box.add(f, "growx, h 34!");
        karte.add(box, (constraint.isEmpty() ? "" : constraint + ", ") + "growx, wmin 0, gapbottom 8");
    }

    private JLabel kuendigenInfo;

    private JPanel createKuendigenPanel() {
        // Two cards: choosing the employee with a live info box, and the termination details with
        // the action button.
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(UIConstants.BG_DARK);
        p.setBorder(BorderFactory.createEmptyBorder(10, 25, 20, 25));

        kuendigenSuchField = UIConstants.createTextField("Name, Nr. oder Standort eintippen …");
        kuendigenSuchField.putClientProperty("JTextField.leadingIcon", UIConstants.iconColored("search", 16, 16, UIConstants.TEXT_HINT));
        // Every change refilters the combo through populateKuendigenCombo, which also rebuilds the
        // hours table and adds missing settlement rows.
        kuendigenSuchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { populateKuendigenCombo(); }
            @Override public void removeUpdate(DocumentEvent e) { populateKuendigenCombo(); }
            @Override public void changedUpdate(DocumentEvent e) { populateKuendigenCombo(); }
        });

        mitarbeiterCombo = UIConstants.createComboBox(new String[0]);
        kuendigenEmailField = UIConstants.createTextField("email@beispiel.de");
        EmailAuswahl.anhaengen(kuendigenEmailField);
        kundigungsDatumField = UIConstants.createTextField("TT.MM.JJJJ");
        letzterTagField = UIConstants.createTextField("TT.MM.JJJJ");
        kuendigenInfo = new JLabel(" ");
        kuendigenInfo.setFont(UIConstants.FONT_BODY);
        kuendigenInfo.setForeground(UIConstants.TEXT_SECONDARY);
        kuendigenInfo.setVerticalAlignment(SwingConstants.TOP);

        // The selection prefills the mail field with the employee's address, or empties it, and
        // refreshes the info box; a null selection shows "Kein Mitarbeiter ausgewählt".
        mitarbeiterCombo.addActionListener(e -> {
            Mitarbeiter m = mitarbeiterCombo.getSelectedItem() == null ? null
                    : findMitarbeiterByComboLabel(mitarbeiterCombo.getSelectedItem().toString());
            kuendigenEmailField.setText(m != null && m.getEmail() != null ? m.getEmail() : "");
            kuendigenInfoAktualisieren(m);
        });

        JPanel inhalt = new JPanel(new MigLayout("wrap 2, insets 0, gap 18",
                "[grow 50,fill][grow 50,fill]", "[]12[top]"));
        inhalt.setOpaque(false);
        inhalt.add(UIConstants.seitenKopf("person-remove", UIConstants.DANGER,
                "Mitarbeiter kündigen", "Mitarbeiter suchen, Angaben prüfen und Kündigung abschließen. "
                + "Das Kündigungsschreiben wird als PDF erstellt."), "span 2, growx");

        // Karte 1 – Mitarbeiter wählen + Detailinfo
        JPanel wahl = formKarte("Mitarbeiter", "people");
        feld(wahl, "Suche", kuendigenSuchField, "span 2");
        feld(wahl, "Mitarbeiter *", mitarbeiterCombo, "span 2");
        JPanel infoBox = new JPanel(new BorderLayout());
        infoBox.setBackground(UIConstants.BG_SURFACE);
        infoBox.putClientProperty("FlatLaf.style", "arc: 10");
        infoBox.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        infoBox.add(kuendigenInfo, BorderLayout.CENTER);
        wahl.add(infoBox, "span 2, growx, wmin 0, hmin 92");
        inhalt.add(wahl, "grow");

        // Karte 2 – Kündigungsdetails
        JPanel details = formKarte("Kündigungsdetails", "calendar");
        feld(details, "Kündigungsdatum *", kundigungsDatumField, "");
        feld(details, "Letzter Arbeitstag", letzterTagField, "");
        feld(details, "PDF senden an (E-Mail)", kuendigenEmailField, "span 2");
        JLabel hinweis = new JLabel("<html>Der Mitarbeiter wird danach als inaktiv geführt "
                + "und kann sich nicht mehr in der Fahrer-App anmelden.</html>");
        hinweis.setFont(UIConstants.FONT_SMALL);
        hinweis.setForeground(UIConstants.TEXT_HINT);
        details.add(hinweis, "span 2, growx, wmin 0");
        JButton btn = UIConstants.createButton("Kündigung durchführen", "person-remove",
                UIConstants.DANGER, UIConstants.DANGER_HOVER);
        btn.addActionListener(e -> mitarbeiterKundigen());
        details.add(btn, "span 2, align right, gaptop 16, h 40!");
        inhalt.add(details, "grow");

        JPanel rahmen = new JPanel(new BorderLayout());
        rahmen.setOpaque(false);
        rahmen.add(inhalt, BorderLayout.NORTH);
        p.add(scrollbarVertikal(rahmen), BorderLayout.CENTER);
        return p;
    }

    /** Zeigt im Kündigen-Tab die Kerndaten des gewählten Mitarbeiters auf einen Blick in 2 Spalten. */
    private void kuendigenInfoAktualisieren(Mitarbeiter m) {
        // Values go through esc before entering the HTML; empty values show "–". The first row
        // combines location and displayed number.
        if (kuendigenInfo == null) return;
        if (m == null) { kuendigenInfo.setText("<html><font color='gray'>Kein Mitarbeiter ausgewählt.</font></html>"); return; }
        BiFunction<String, String, String> z = (l, w) ->
                "<tr><td style='padding-right:14px'><font color='" + String.format("#%06X", (0xFFFFFF & UIConstants.TEXT_HINT.getRGB())) + "'>" + l + "</font></td>"
                + "<td>" + (w == null || w.isBlank() ? "–" : esc(w)) + "</td></tr>";
        kuendigenInfo.setText("<html><b>" + esc(m.getName()) + "</b><table cellpadding='1' cellspacing='0'>"
                + z.apply("Standort / Nr.", (m.getStandort() == null ? "" : m.getStandort()) + " " + formatNr(m))
                + z.apply("Eingestellt am", m.getEinstellungsDatum())
                + z.apply("Telefon", m.getTelefon())
                + z.apply("E-Mail", m.getEmail())
                + "</table></html>");
    }

    /**
     * "&" must be replaced first, or the entities added by the later replacements would be escaped
     * again. Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null becomes "".
     */
    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ════════════════════════════════════════════════════════════════
    // Gehalt & Abrechnung (Uber-Abrechnung + Tankausgaben)
    // ════════════════════════════════════════════════════════════════

    private JLabel uberMeldungInfo;
    /**
     * Static, so the last import folder is remembered for every window of this run, for example
     * after a logout and a new login.
     */
    private static File letzterImportOrdner;
    private AbrechnungVerlaufPanel abrechnungVerlauf;
    private JLabel abrechnungSummeLabel;
    private JTextField abrechnungSuche;

    private JPanel createAbrechnungPanel() {
        // One page with three tabs: the settlement table, its history and fuel expenses per month.
        JPanel p = new JPanel(new MigLayout(
                "fill, insets 10 25 20 25, wrap 1", "[grow,fill]", "[]14[grow,fill]"));
        p.setBackground(UIConstants.BG_DARK);

        p.add(UIConstants.seitenKopf("calculator", UIConstants.INFO, "Gehalt & Abrechnung",
                "Uber-Umsätze pro Fahrer abrechnen und die Tankausgaben pro Monat im Blick behalten."), "growx");

        JPanel uberTab = new JPanel(new MigLayout("fill, insets 0"));
        uberTab.setBackground(UIConstants.BG_DARK);
        uberTab.add(createUberAbrechnungCard(), "grow, push");

        JPanel tankTab = new JPanel(new MigLayout("fill, insets 0"));
        tankTab.setBackground(UIConstants.BG_DARK);
        tankTab.add(createTankausgabenCard(), "grow, push");

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(UIConstants.BG_CARD);
        tabbedPane.setForeground(UIConstants.TEXT_PRIMARY);
        tabbedPane.setFont(UIConstants.FONT_BODY);

        abrechnungVerlauf = new AbrechnungVerlaufPanel(this, dbService);
        JPanel verlaufTab = new JPanel(new MigLayout("fill, insets 0"));
        verlaufTab.setBackground(UIConstants.BG_DARK);
        JPanel verlaufKarte = UIConstants.createCard();
        verlaufKarte.setLayout(new BorderLayout());
        verlaufKarte.add(abrechnungVerlauf, BorderLayout.CENTER);
        verlaufTab.add(verlaufKarte, "grow, push");

        tabbedPane.addTab("Uber-Abrechnung", uberTab);
        tabbedPane.addTab("Verlauf", verlaufTab);
        tabbedPane.addTab("Tankausgaben pro Monat", tankTab);
        // Verlauf beim Öffnen des Tabs neu laden
        tabbedPane.addChangeListener(e -> {
            // The history reloads each time its tab is selected, so entries archived by a reset
            // show up.
            if (tabbedPane.getSelectedComponent() == verlaufTab) abrechnungVerlauf.aktualisieren();
        });

        p.add(tabbedPane, "grow, push");
        return p;
    }

    private JTextField tankFahrerFilter;
    private JComboBox<Object> tankMonatFilter;
    private JLabel tankSummeLabel;

    // Monatsschlüssel (yyyy-MM), angezeigt z.B. als "Mai 2026"
    private record MonatWert(String schluessel) implements Comparable<MonatWert> {
        /**
         * Keys "yyyy-MM" compare as text, which orders them by time while years have four digits:
         * "2025-12" sorts before "2026-01". Records are equal by key, which the month filter and
         * combo selection rely on.
         */
        @Override public int compareTo(MonatWert o) { return schluessel.compareTo(o.schluessel); }
        @Override public String toString() {
            // German month name: "2026-05" becomes "Mai 2026"; an unreadable key is shown raw.
            try {
                return YearMonth.parse(schluessel)
                        .format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY));
            } catch (Exception e) { return schluessel; }
        }
    }

    // ── Tankausgaben ─────────────────────────────────────────────────────────

    /**
     * Karte „Tankausgaben". Zeigt pro Fahrer und Monat die gemeldeten
     * Tankungen, deren Summe und wie viele Quittungen vorliegen. Doppelklick
     * oeffnet alle Quittungen des Monats als ein PDF.
     *
     * @return Die fertige Karte.
     */
    private JPanel createTankausgabenCard() {
        // Filters and the sum line work on the sorter's view. The name filter matches column 0
        // case-insensitively as literal text, the month filter compares MonatWert keys, and each
        // filter change recomputes the sum from the visible rows. The first load starts at the end
        // of the build.
        JPanel card = UIConstants.createCard();
        card.setLayout(new MigLayout("insets 20, wrap 1",
                "[grow,fill]", "[][][grow,fill][]"));

        JPanel headerBar = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        headerBar.setOpaque(false);
        JLabel title = new JLabel("Tankausgaben pro Monat");
        title.setFont(UIConstants.FONT_SUBTITLE);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        headerBar.add(title);
        JLabel tipp = new JLabel("Doppelklick öffnet alle Quittungen des Monats als eine PDF");
        tipp.setFont(UIConstants.FONT_SMALL);
        tipp.setForeground(UIConstants.TEXT_HINT);
        headerBar.add(tipp, "gapleft 14");
        JButton refreshBtn = UIConstants.createIconButton("refresh", "Aktualisieren");
        refreshBtn.addActionListener(e -> ladeTankausgaben());
        headerBar.add(refreshBtn, "align right");
        card.add(headerBar, "growx");

        // Filterleiste: Fahrer-Suche, Monatsfilter, PDF-Aktionen, Zeile loeschen.
        JPanel leiste = new JPanel(new MigLayout("insets 0", "[260!][200!]push[][][]"));
        leiste.setOpaque(false);
        tankFahrerFilter = UIConstants.createTextField("Fahrer suchen …");
        tankFahrerFilter.putClientProperty("JTextField.leadingIcon",
                UIConstants.iconColored("search", 16, 16, UIConstants.TEXT_HINT));
        tankMonatFilter = new JComboBox<>(new Object[]{"Alle Monate"});
        tankMonatFilter.setFont(UIConstants.FONT_BODY);
        JButton oeffnen = UIConstants.createButton("PDF öffnen", "document", UIConstants.ACCENT,
                UIConstants.ACCENT_HOVER);
        oeffnen.addActionListener(e -> tankPdf(false));
        JButton speichern = UIConstants.createButton("PDF speichern", "download",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        speichern.addActionListener(e -> tankPdf(true));
        JButton loeschen = UIConstants.createButton("Zeile löschen", "delete", UIConstants.DANGER,
                UIConstants.DANGER_HOVER);
        loeschen.addActionListener(e -> tankZeileLoeschen());
        leiste.add(tankFahrerFilter, "w 260!, h 34!");
        leiste.add(tankMonatFilter, "w 200!, h 34!, gapleft 8");
        leiste.add(oeffnen);
        leiste.add(speichern);
        leiste.add(loeschen);
        card.add(leiste, "growx, gaptop 10");

        // Tabelle: die Spalte "Belege" zeigt der Renderer als „Belege / Tankungen".
        String[] cols = {"Fahrer", "Monat", "Tankungen", "Summe Tankgeld", "Belege"};
        tankausgabenTableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
            // Typed columns let the sorter compare months, counts and sums as values instead of
            // text.
            @Override public Class<?> getColumnClass(int c) {
                return switch (c) {
                    case 1 -> MonatWert.class; case 2, 4 -> Integer.class; case 3 -> Double.class;
                    default -> String.class;
                };
            }
        };
        tankausgabenTable = new JTable(tankausgabenTableModel);
        tankausgabenTable.setBackground(UIConstants.BG_CARD);
        tankausgabenTable.setForeground(UIConstants.TEXT_PRIMARY);
        tankausgabenTable.setGridColor(UIConstants.BORDER);
        tankausgabenTable.setRowHeight(UIConstants.ROW_HEIGHT);
        tankausgabenTable.setFont(UIConstants.FONT_TABLE);
        tankausgabenTable.setSelectionBackground(UIConstants.ACCENT_SOFT);
        tankausgabenTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        tankausgabenTable.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        tankausgabenTable.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        tankausgabenTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        DefaultTableCellRenderer zeile = new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                // Doubles are formatted with German grouping: 1234.5 becomes "1.234,50 €".
                Object anzeige = v instanceof Double d ? String.format(Locale.GERMANY, "%,.2f €", d) : v;
                super.getTableCellRendererComponent(t, anzeige, s, f, r, c);
                int m = t.convertColumnIndexToModel(c);
                setHorizontalAlignment(m >= 2 ? RIGHT : LEFT);
                setFont(m == 3 ? UIConstants.FONT_TABLE.deriveFont(Font.BOLD) : UIConstants.FONT_TABLE);
                setForeground(UIConstants.TEXT_PRIMARY);
                // Receipt cells show receipts over fuellings: 3 of 5 show "3 / 5" in the warning
                // colour, with a tooltip giving the 2 missing; equal or more is green.
                if (m == 4 && v instanceof Integer b) {
                    int anzahl = (Integer) t.getModel().getValueAt(t.convertRowIndexToModel(r), 2);
                    setText(b + " / " + anzahl);
                    setForeground(b >= anzahl ? UIConstants.SUCCESS : UIConstants.WARNING);
                    setToolTipText(b >= anzahl ? "Alle Quittungen vorhanden"
                            : (anzahl - b) + " ältere Quittung(en) nur in Google Drive");
                } else {
                    setToolTipText(null);
                }
                setBackground(s ? UIConstants.ACCENT_SOFT : (r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE));
                setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
                return this;
            }
        };
        // JTable picks its default renderer by column class, so the one renderer is registered for
        // every class the model reports.
        for (Class<?> k : new Class<?>[]{Object.class, String.class, Integer.class, Double.class, MonatWert.class}) {
            tankausgabenTable.setDefaultRenderer(k, zeile);
        }

        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(tankausgabenTableModel);
        tankausgabenTable.setRowSorter(sorter);
        // Newest month first, then driver name A to Z within a month.
        sorter.setSortKeys(List.of(new RowSorter.SortKey(1, SortOrder.DESCENDING),
                new RowSorter.SortKey(0, SortOrder.ASCENDING)));

        Runnable filtern = () -> {
            String n = tankFahrerFilter.getText().trim();
            Object mo = tankMonatFilter.getSelectedItem();
            List<RowFilter<Object, Object>> fl = new ArrayList<>();
            // Pattern.quote makes the input literal, so "a.b" only matches a dot; "(?i)" ignores
            // case.
            if (!n.isEmpty()) fl.add(RowFilter.regexFilter("(?i)" + Pattern.quote(n), 0));
            if (mo instanceof MonatWert mw) fl.add(new RowFilter<>() {
                @Override public boolean include(Entry<?, ?> e) { return mw.equals(e.getValue(1)); }
            });
            sorter.setRowFilter(fl.isEmpty() ? null : RowFilter.andFilter(fl));
            tankSummeAktualisieren();
        };
        tankFahrerFilter.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filtern.run(); }
            @Override public void removeUpdate(DocumentEvent e) { filtern.run(); }
            @Override public void changedUpdate(DocumentEvent e) { }
        });
        tankMonatFilter.addActionListener(e -> filtern.run());

        tankausgabenTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // The first click of a double-click selects the row, so the PDF is built for the
                // row under the mouse.
                if (e.getClickCount() == 2) tankPdf(false);
            }
        });

        JScrollPane scroll = new JScrollPane(tankausgabenTable);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        card.add(UIConstants.mitLeerHinweis(scroll, tankausgabenTable, "calculator",
                () -> tankausgabenTableModel.getRowCount() == 0
                        ? "Noch keine Tankausgaben gemeldet."
                        : "Keine Zeile passt zum Filter."), "grow, push, gaptop 10");

        tankSummeLabel = new JLabel(" ");
        tankSummeLabel.setFont(UIConstants.FONT_SMALL);
        tankSummeLabel.setForeground(UIConstants.TEXT_SECONDARY);
        card.add(tankSummeLabel, "growx, gaptop 8");

        ladeTankausgaben();
        return card;
    }

    /** Aktualisiert die Summenzeile fuer die sichtbaren (gefilterten) Zeilen. */
    private void tankSummeAktualisieren() {
        // Sums only rows the filter leaves visible, mapping each view row to its model row. The
        // casts rely on column 3 holding Double and column 2 Integer, as ladeTankausgaben writes
        // them.
        if (tankSummeLabel == null) return;
        double summe = 0;
        int tankungen = 0;
        for (int v = 0; v < tankausgabenTable.getRowCount(); v++) {
            int m = tankausgabenTable.convertRowIndexToModel(v);
            summe += (Double) tankausgabenTableModel.getValueAt(m, 3);
            tankungen += (Integer) tankausgabenTableModel.getValueAt(m, 2);
        }
        String gruen = String.format("#%06X", UIConstants.ACCENT.getRGB() & 0xffffff);
        tankSummeLabel.setText("<html>" + tankausgabenTable.getRowCount() + " Zeilen · "
                + tankungen + " Tankungen · <b><font color='" + gruen + "'>Summe: "
                + String.format(Locale.GERMANY, "%,.2f €", summe) + "</font></b></html>");
    }

    /** Laedt die Tankausgaben pro Monat im Hintergrund neu. */
    private void ladeTankausgaben() {
        // Rebuilds rows and month list after a background load. The chosen month stays selected if
        // it still exists, else the first item "Alle Monate" is selected; months are listed newest
        // first. Rebuilding the combo fires its action listener, which reruns the filter.
        if (tankausgabenTableModel == null) return;
        new SwingWorker<List<Map<String, Object>>, Void>() {
            Exception fehler;
            @Override protected List<Map<String, Object>> doInBackground() {
                try { return dbService.ladeTankausgabenProMonat(); }
                catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                if (fehler != null) {
                    ToastNotification.error(MitarbeiterGUI.this,
                            "Tankausgaben konnten nicht geladen werden: " + fehler.getMessage());
                    return;
                }
                try {
                    Object gewaehlt = tankMonatFilter.getSelectedItem();
                    tankausgabenTableModel.setRowCount(0);
                    TreeSet<MonatWert> monate = new TreeSet<>(Comparator.reverseOrder());
                    for (Map<String, Object> z : get()) {
                        MonatWert mw = new MonatWert(String.valueOf(z.get("monat")));
                        monate.add(mw);
                        tankausgabenTableModel.addRow(new Object[]{
                                z.get("fahrer"), mw,
                                ((Number) z.get("anzahl")).intValue(),
                                ((Number) z.get("summe")).doubleValue(),
                                ((Number) z.get("belege")).intValue()});
                    }
                    tankMonatFilter.removeAllItems();
                    tankMonatFilter.addItem("Alle Monate");
                    for (MonatWert mw : monate) tankMonatFilter.addItem(mw);
                    if (gewaehlt instanceof MonatWert mw && monate.contains(mw)) {
                        tankMonatFilter.setSelectedItem(mw);
                    }
                    tankSummeAktualisieren();
                } catch (Exception ignored) { }
            }
        }.execute();
    }

    /**
     * Liefert die gewaehlte Tabellenzeile als Fahrer, Monats-Schluessel und
     * Monats-Label oder meldet dem Benutzer, dass keine Zeile ausgewaehlt wurde.
     *
     * @return {fahrer, monatSchluessel, monatLabel} oder null ohne Auswahl.
     */
    private String[] tankAuswahl() {
        // Returns {driver, month key, month label}; without a selected row it warns and returns
        // null.
        int v = tankausgabenTable.getSelectedRow();
        if (v < 0) {
            ToastNotification.warning(this, "Bitte eine Zeile auswählen.");
            return null;
        }
        int m = tankausgabenTable.convertRowIndexToModel(v);
        MonatWert mw = (MonatWert) tankausgabenTableModel.getValueAt(m, 1);
        return new String[]{String.valueOf(tankausgabenTableModel.getValueAt(m, 0)),
                mw.schluessel(), mw.toString()};
    }

    /**
     * Erzeugt das Monats-PDF der ausgewaehlten Zeile und oeffnet bzw. speichert
     * es je nach Aufruf.
     *
     * @param speichern Speichert das PDF ueber einen Dateidialog statt es zu oeffnen.
     */
    private void tankPdf(boolean speichern) {
        // The file name replaces anything outside letters, digits, umlauts, ß, "_" and "-": driver
        // "A B" and month 2025-04 give "Tankquittungen_A_B_2025-04.pdf". Saving asks for a target;
        // opening uses a local target from DateiOeffnen.
        String[] a = tankAuswahl();
        if (a == null) return;
        String name = ("Tankquittungen_" + a[0] + "_" + a[1])
                .replaceAll("[^A-Za-z0-9äöüÄÖÜß_-]", "_") + ".pdf";
        File ziel;
        if (speichern) {
            JFileChooser ch = new JFileChooser();
            ch.setDialogTitle("Tankquittungen speichern");
            ch.setSelectedFile(new File(name));
            if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
            ziel = ch.getSelectedFile();
        } else {
            try { ziel = DateiOeffnen.zielDatei(null, name); }
            catch (Exception e) { ToastNotification.error(this, e.getMessage()); return; }
        }
        File datei = ziel;
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                try { dbService.ladeTankquittungenPdf(a[0], a[1], datei); }
                catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) { ToastNotification.error(MitarbeiterGUI.this, fehler.getMessage()); return; }
                if (speichern) {
                    ToastNotification.success(MitarbeiterGUI.this, "Gespeichert: " + datei.getName());
                } else {
                    try { DateiOeffnen.oeffnen(datei); }
                    catch (Exception e) { ToastNotification.error(MitarbeiterGUI.this, "PDF konnte nicht geöffnet werden."); }
                }
            }
        }.execute();
    }

    /**
     * Blendet die ausgewaehlte Tankausgabenzeile aus der Liste aus; die
     * Quittungen bleiben beim Auto und in Google Drive erhalten.
     */
    private void tankZeileLoeschen() {
        // Hides the row on the server after confirmation, then reloads the whole list.
        String[] a = tankAuswahl();
        if (a == null) return;
        if (!SafeDialogs.confirm(this,
                "Zeile " + a[0] + " – " + a[2] + " aus der Liste löschen?\n\n"
                        + "Die Quittungen selbst bleiben erhalten (beim Auto und in Google Drive).",
                "Zeile löschen")) return;
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                try { dbService.blendeTankausgabenAus(a[0], a[1]); }
                catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) { ToastNotification.error(MitarbeiterGUI.this, fehler.getMessage()); return; }
                ToastNotification.success(MitarbeiterGUI.this, "Zeile gelöscht.");
                ladeTankausgaben();
            }
        }.execute();
    }
    /**
     * Chosen settlement month; it decides which month's fuel entries abrechnungTankAuto sums.
     */
    private JComboBox<MonatWert> abrechnungMonatCombo;
    /** Schon gemeldete Fahrer je Name. */
    private final Map<String, Integer> uberGemeldet = new HashMap<>();

    /**
     * Display texts in the same order as ZAHL_STATUS_SERVER: index i maps "Bezahlt" to "BEZAHLT",
     * and so on. Unknown texts map to OFFEN.
     */
    static final String[] ZAHL_STATUS = {"Nicht bezahlt", "Bezahlt", "Schulden"};
    /** Solange gesetzt, werden Änderungen an der Tabelle nicht gesichert. */
    private boolean abrechnungLaedt;

    /**
     * Settlement table, one row per driver: 0 name, 1 period or note, 2 turnover, 3 tips, 4 cash,
     * 5 registration, 6 fuel money, 7 deduction %, 8 tax %, 9 result, 10 payment status, 11 send
     * marker, 12 fuel share. One model listener schedules a debounced save, the other recomputes
     * the row; berechneAbrechnungZeile writes only columns 9 and 12, which the second ignores, so
     * recalculation does not loop.
     */
    private JPanel createUberAbrechnungCard() {
        JPanel card = UIConstants.createCard();
        card.setLayout(new MigLayout("insets 30, wrap 1", "[grow,fill]", "[][][grow,fill][]"));

        JLabel title = new JLabel("Uber-Abrechnung");
        title.setFont(UIConstants.FONT_SUBTITLE);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        card.add(title, "gapbottom 15");

        JPanel topBar = new JPanel(new MigLayout("insets 0", "[][][][grow][][][]"));
        topBar.setOpaque(false);

        abrechnungSuche = UIConstants.createTextField("Fahrer suchen …");
        abrechnungSuche.putClientProperty("JTextField.leadingIcon",
                UIConstants.iconColored("search", 16, 16, UIConstants.TEXT_HINT));
        topBar.add(abrechnungSuche, "w 170!, h 34!, gapright 8");

        // Abrechnungsmonat
        abrechnungMonatCombo = new JComboBox<>();
        YearMonth jetzt = YearMonth.now();
        // Offers next month down to twelve months back, 14 entries: in May 2025 that is June 2025
        // to May 2024.
        for (int i = -1; i <= 12; i++) {
            abrechnungMonatCombo.addItem(new MonatWert(jetzt.minusMonths(i).toString()));
        }
        abrechnungMonatCombo.setSelectedItem(new MonatWert(gespeicherterAbrechnungsmonat().toString()));
        abrechnungMonatCombo.setFont(UIConstants.FONT_BODY);
        abrechnungMonatCombo.setToolTipText("Abrechnungsmonat – das Tankgeld wird nur aus diesem Monat genommen");
        // A month change is saved locally, then fuel money is recomputed for every row,
        // overwriting manual values, and each result follows.
        abrechnungMonatCombo.addActionListener(e -> {
            Object sel = abrechnungMonatCombo.getSelectedItem();
            if (!(sel instanceof MonatWert mw)) return;
            einstellungSetzen("abrechnungMonat", mw.schluessel());
            for (int r = 0; r < abrechnungTableModel.getRowCount(); r++) {
                abrechnungTankAuto(r, false);
                berechneAbrechnungZeile(r);
            }
        });
        JLabel monatLabel = UIConstants.createFieldLabel("Monat");
        JPanel monatBox = new JPanel(new MigLayout("insets 0, gap 6", "[][]"));
        monatBox.setOpaque(false);
        monatBox.add(monatLabel);
        monatBox.add(abrechnungMonatCombo, "w 140!, h 34!");
        topBar.add(monatBox, "gapright 8");

        // Import: Uber-CSVs und Lohn-PDFs auf einmal
        JButton einlesenBtn = UIConstants.createButton("Dateien einlesen", "upload",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        einlesenBtn.setToolTipText("Uber-Wochen-CSVs und DATEV-Lohn-PDFs auswählen – Umsatz, Bargeld, Zeitraum und Anmeldung werden automatisch eingetragen (Dateien können auch auf die Tabelle gezogen werden)");
        einlesenBtn.addActionListener(e -> abrechnungDateienWaehlen());
        topBar.add(einlesenBtn, "gapright 8");

        uberMeldungInfo = new JLabel(" ");
        uberMeldungInfo.setFont(UIConstants.FONT_SMALL);
        uberMeldungInfo.setForeground(UIConstants.TEXT_SECONDARY);
        topBar.add(uberMeldungInfo, "gapleft 12, growx, wmin 0");

        JButton pdfBtn = UIConstants.createButton("Als PDF", "document", UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        pdfBtn.setToolTipText("Übersicht aller Fahrer mit Umsatz als PDF");
        pdfBtn.addActionListener(e -> abrechnungPdf());
        topBar.add(pdfBtn, "align right");

        // Nur diese Zeile abschließen: kommt in den Verlauf und wird geleert
        JButton resetRowBtn = UIConstants.createButton("Zeile zurücksetzen", "refresh",
                UIConstants.WARNING, UIConstants.WARNING_HOVER);
        resetRowBtn.setToolTipText("Zeile abschließen: wird im Verlauf gespeichert und hier geleert");
        resetRowBtn.addActionListener(e -> abrechnungZeileZuruecksetzen());
        topBar.add(resetRowBtn);

        // Alle Zeilen zurücksetzen: gefüllte Zeilen kommen in den Verlauf, Tabelle wird geleert
        JButton resetAllBtn = UIConstants.createButton("Alle zurücksetzen", "refresh",
                UIConstants.DANGER, UIConstants.DANGER_HOVER);
        resetAllBtn.setToolTipText("Komplette Abrechnung zurücksetzen (Zeilen mit Werten kommen in den Verlauf)");
        resetAllBtn.addActionListener(e -> abrechnungKomplettZuruecksetzen());
        topBar.add(resetAllBtn);
        card.add(topBar, "growx");

        String[] cols = {"Fahrername", "Notiz (Zeitraum)", "Gesamtumsatz (€)", "Trinkgeld (€)", "Bargeldeinnahme (€)", "Anmeldung (€)",
                "Tankgeld (€)", "Fahrer %", "Steuer (%)", "Ergebnis (€)", "Status", "", "Tank %"};

        abrechnungTableModel = new DefaultTableModel(cols, 0) {
            public boolean isCellEditable(int row, int col) {
                // Nur Fahrername, Ergebnis, Senden und "Tank %" (rein informativ, wird aus
                // Tankgeld/Umsatz berechnet) sind nicht editierbar.
                return col != 0 && col != 9 && col != 11 && col != 12;
            }
        };

        // Jede geänderte Zeile zum Sichern vormerken (nicht während des Ladens)
        abrechnungTableModel.addTableModelListener(e -> {
            // Every update outside a bulk load schedules a save of that row, including the result
            // cells that recalculation writes.
            if (e.getType() == TableModelEvent.UPDATE && !abrechnungLaedt) {
                int row = e.getFirstRow();
                if (row >= 0 && row < abrechnungTableModel.getRowCount()) abrechnungZeileSpeichernSpaeter(row);
            }
        });

        abrechnungTableModel.addTableModelListener(e -> {
            if (e.getType() != TableModelEvent.UPDATE) return;
            // Ergebnis, Notiz, Status, "Tank %" und Änderungen ganzer Zeilen lösen keine
            // Neuberechnung aus (sonst Rückkopplung).
            int col = e.getColumn();
            if (col == 9 || col == 1 || col == 10 || col == 12 || col == TableModelEvent.ALL_COLUMNS) return;
            int row = e.getFirstRow();
            if (row >= 0 && row < abrechnungTableModel.getRowCount()) berechneAbrechnungZeile(row);
        });

        abrechnungTable = new JTable(abrechnungTableModel);
        abrechnungTable.setBackground(UIConstants.BG_CARD);
        abrechnungTable.setForeground(UIConstants.TEXT_PRIMARY);
        abrechnungTable.setGridColor(UIConstants.BORDER);
        abrechnungTable.setRowHeight(UIConstants.ROW_HEIGHT);
        abrechnungTable.setFont(UIConstants.FONT_TABLE);
        abrechnungTable.setSelectionBackground(UIConstants.ACCENT_SOFT);
        abrechnungTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        abrechnungTable.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        abrechnungTable.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        abrechnungTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        TableRowSorter<DefaultTableModel> abrechnungSorter =
                new TableRowSorter<>(abrechnungTableModel);
        abrechnungTable.setRowSorter(abrechnungSorter);
        // Only the name column can be sorted by a header click.
        for (int i = 1; i < cols.length; i++) abrechnungSorter.setSortable(i, false);
        abrechnungSuche.getDocument().addDocumentListener(new DocumentListener() {
            void filtern() {
                String t = abrechnungSuche.getText().trim();
                // The search matches name and note columns, case-insensitively and literally.
                abrechnungSorter.setRowFilter(t.isEmpty() ? null
                        : RowFilter.regexFilter("(?i)" + Pattern.quote(t), 0, 1));
            }
            public void insertUpdate(DocumentEvent e) { filtern(); }
            public void removeUpdate(DocumentEvent e) { filtern(); }
            public void changedUpdate(DocumentEvent e) { }
        });

        abrechnungTable.getColumnModel().getColumn(8).setCellEditor(
                new DefaultCellEditor(UIConstants.createComboBox(STEUER_OPTIONEN)));

        // "Fahrer %": Editor zeigt/erwartet die Fahrer-Seite; intern landet der Abzug (100−x)
        // in der Spalte.
        abrechnungTable.getColumnModel().getColumn(7).setCellEditor(
                new DefaultCellEditor(new JTextField()) {
            @Override
            public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) {
                // The editor shows the driver's share, not the stored deduction: a stored "30"
                // opens as 70.
                return super.getTableCellEditorComponent(t, fahrerAnteilText(v), s, r, c);
            }
            @Override
            public Object getCellEditorValue() {
                String roh = String.valueOf(super.getCellEditorValue()).replace("%", "").trim();
                double eingabe = parseAbrechnungWert(roh);
                // Typing 75 stores "25", the deduction; prozentText keeps whole numbers without
                // decimals.
                return prozentText(100.0 - eingabe);
            }
        });

        abrechnungTable.getColumnModel().getColumn(10).setCellEditor(
                new DefaultCellEditor(UIConstants.createComboBox(ZAHL_STATUS)));

        int[] breiten = {130, 150, 100, 80, 110, 90, 80, 70, 70, 100, 120, 95, 70};
        for (int i = 0; i < breiten.length; i++) {
            abrechnungTable.getColumnModel().getColumn(i).setPreferredWidth(breiten[i]);
        }

        abrechnungTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int ansicht) {
                super.getTableCellRendererComponent(t, v, s, f, r, ansicht);
                int c = t.convertColumnIndexToModel(ansicht);
                String name = String.valueOf(t.getModel().getValueAt(t.convertRowIndexToModel(r), 0));
                // Drivers who reported earnings in the app get a green tint and a green note.
                boolean gemeldet = uberGemeldet.containsKey(name);
                setBackground(s ? UIConstants.ACCENT_SOFT
                        : gemeldet ? UIConstants.mische(UIConstants.SUCCESS, UIConstants.BG_CARD, .10f)
                        : (r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE));
                setForeground(c == 1 && gemeldet ? UIConstants.SUCCESS : UIConstants.TEXT_PRIMARY);
                // A note starting with "ist abgemeldet" turns note and name into the warning
                // colour.
                if (c == 1 && String.valueOf(v).startsWith("ist abgemeldet"))
                    setForeground(UIConstants.WARNING);
                // Abgemeldet (Notiz beginnt mit "ist abgemeldet"): Namen (Spalte 0) in Warnfarbe
                if (c == 0 && String.valueOf(t.getModel().getValueAt(t.convertRowIndexToModel(r), 1))
                        .startsWith("ist abgemeldet"))
                    setForeground(UIConstants.WARNING);
                setFont(c == 9 || c == 10 ? UIConstants.FONT_TABLE.deriveFont(Font.BOLD) : UIConstants.FONT_TABLE);
                // The send column looks like a button: "Senden" in accent colour or "Gesendet" in
                // green; the mouse listener handles the click.
                if (c == 11) {
                    boolean gesendet = "Gesendet".equals(v);
                    setText(gesendet ? "Gesendet" : "Senden");
                    setIcon(UIConstants.iconColored(gesendet ? "check-circle" : "send", 14, 14,
                            gesendet ? UIConstants.SUCCESS : UIConstants.ACCENT));
                    setHorizontalAlignment(CENTER);
                    setForeground(gesendet ? UIConstants.SUCCESS : UIConstants.ACCENT);
                    setToolTipText(gesendet ? "Schon gesendet – nach dem Zurücksetzen der Zeile wieder möglich"
                            : "Ergebnis als Nachricht an den Fahrer senden");
                    return this;
                }
                setHorizontalAlignment(LEFT);
                setIcon(null);
                // Payment status shows as a coloured dot with a matching tint: green paid, red
                // debt, warning colour otherwise.
                if (c == 10) {
                    String st = String.valueOf(v);
                    Color farbe = "Bezahlt".equals(st) ? UIConstants.SUCCESS
                            : "Schulden".equals(st) ? UIConstants.DANGER : UIConstants.WARNING;
                    setForeground(farbe);
                    setText("● " + st);
                    if (!s) setBackground(UIConstants.mische(farbe, UIConstants.BG_CARD, .12f));
                }
                if (c == 7) {
                    setText(fahrerAnteilText(v));
                    setToolTipText("Anteil des Fahrers (intern wird " + v + " % abgezogen)");
                    return this;
                }
                if (c == 12) {
                    setHorizontalAlignment(SwingConstants.RIGHT);
                    setForeground(UIConstants.TEXT_SECONDARY);
                    setToolTipText("Tankgeld im Verhältnis zum Umsatz");
                    return this;
                }
                setToolTipText(c == 1 && v != null && !String.valueOf(v).isEmpty() ? String.valueOf(v) : null);
                return this;
            }
        });

        // "Tank %" direkt neben "Tankgeld (€)" platzieren (sie wird berechnet, nicht eingetragen)
        abrechnungTable.moveColumn(12, 7);

        // Senden-Spalte: Klick auf die Buttonzelle überträgt das Ergebnis als Nachricht
        abrechnungTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int r = abrechnungTable.rowAtPoint(e.getPoint());
                int col = abrechnungTable.columnAtPoint(e.getPoint());
                // Only a click in model column 11 sends; the view column is converted because
                // column 12 was moved.
                if (r < 0 || abrechnungTable.convertColumnIndexToModel(col) != 11) return;
                abrechnungErgebnisSenden(abrechnungTable.convertRowIndexToModel(r));
            }
        });

        JScrollPane scroll = new JScrollPane(abrechnungTable);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        card.add(scroll, "grow, push, gaptop 15");

        // Dateien per Ziehen auf die Tabelle ablegen
        TransferHandler dateiAblage = new TransferHandler() {
            // Accepts only file lists; the handler sits on both the table and its scroll pane, so
            // drops on empty space below the rows work too.
            public boolean canImport(TransferSupport ts) {
                return ts.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport ts) {
                try {
                    List<File> liste = (List<File>)
                            ts.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    abrechnungDateienEinlesen(liste);
                    return true;
                } catch (Exception ex) { return false; }
            }
        };
        scroll.setTransferHandler(dateiAblage);
        abrechnungTable.setTransferHandler(dateiAblage);

        abrechnungSummeLabel = new JLabel(" ");
        abrechnungSummeLabel.setFont(UIConstants.FONT_BODY);
        abrechnungSummeLabel.setForeground(UIConstants.TEXT_PRIMARY);
        card.add(abrechnungSummeLabel, "gaptop 10");
        // Model changes update the sum later via invokeLater, once the recalculation has finished;
        // filter and sort changes update it at once.
        abrechnungTableModel.addTableModelListener(e -> SwingUtilities.invokeLater(this::abrechnungSummeAktualisieren));
        abrechnungSorter.addRowSorterListener(e -> abrechnungSummeAktualisieren());

        JLabel tipp = new JLabel("Werte über „Dateien einlesen“ (Uber-CSV + Lohn-PDF) – erneutes Einlesen rechnet neu. Alles wird automatisch gespeichert, bis die Zeile zurückgesetzt wird. Status per Klick: Nicht bezahlt / Bezahlt / Schulden.");
        tipp.setFont(UIConstants.FONT_SMALL);
        tipp.setForeground(UIConstants.TEXT_HINT);
        card.add(tipp, "gaptop 8, wmin 0, growx");

        return card;
    }

    /** Dateiauswahl für den Import; merkt sich den zuletzt benutzten Ordner. */
    private void abrechnungDateienWaehlen() {
        // Multi-selection limited to CSV and PDF; the chosen folder is remembered for the next
        // dialog.
        JFileChooser ch = new JFileChooser(letzterImportOrdner);
        ch.setDialogTitle("Uber-CSVs und DATEV-Lohn-PDFs auswählen");
        ch.setMultiSelectionEnabled(true);
        ch.setFileFilter(new FileNameExtensionFilter(
                "Uber-CSV und Lohn-PDF (*.csv, *.pdf)", "csv", "pdf"));
        if (ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        letzterImportOrdner = ch.getCurrentDirectory();
        abrechnungDateienEinlesen(Arrays.asList(ch.getSelectedFiles()));
    }

    /** Liest die Dateien im Hintergrund ein und öffnet den Dialog zum Übernehmen. */
    private void abrechnungDateienEinlesen(List<File> dateien) {
        // Directories are expanded one level: their direct entries are added, subfolders
        // themselves are passed on as files. AbrechnungImport.einlesen runs in a worker; nothing
        // usable shows its error list, otherwise the import dialog gets the result and the active
        // named employees and calls abrechnungImportUebernehmen.
        if (dateien == null || dateien.isEmpty()) return;
        // Ordner erlauben: enthaltene Dateien aufsammeln
        List<File> alle = new ArrayList<>();
        for (File d : dateien) {
            if (d.isDirectory()) {
                File[] inhalt = d.listFiles();
                if (inhalt != null) alle.addAll(Arrays.asList(inhalt));
            } else {
                alle.add(d);
            }
        }
        updateStatus("Dateien werden gelesen …", UIConstants.TEXT_SECONDARY);
        new SwingWorker<AbrechnungImport.Ergebnis, Void>() {
            protected AbrechnungImport.Ergebnis doInBackground() {
                return AbrechnungImport.einlesen(alle);
            }
            protected void done() {
                AbrechnungImport.Ergebnis erg;
                try { erg = get(); }
                catch (Exception e) {
                    updateStatus(" ", UIConstants.TEXT_SECONDARY);
                    ToastNotification.error(MitarbeiterGUI.this, "Einlesen fehlgeschlagen: " + e.getMessage());
                    return;
                }
                updateStatus(" ", UIConstants.TEXT_SECONDARY);
                if (erg.uber.isEmpty() && erg.lohn.isEmpty()) {
                    JOptionPane.showMessageDialog(MitarbeiterGUI.this,
                            "In den Dateien wurde nichts Passendes gefunden.\n\n"
                                    + String.join("\n", erg.fehler),
                            "Dateien einlesen", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                List<Mitarbeiter> aktive = mitarbeiterListe.stream()
                        .filter(m -> m != null && m.isAktiv() && m.getName() != null).toList();
                new AbrechnungImportDialog(MitarbeiterGUI.this, erg, aktive,
                        MitarbeiterGUI.this::abrechnungImportUebernehmen).setVisible(true);
            }
        }.execute();
    }
    /**
     * Server status codes matching ZAHL_STATUS by index.
     */
    private static final String[] ZAHL_STATUS_SERVER = {"OFFEN", "BEZAHLT", "SCHULDEN"};

    /**
     * The settlement month becomes the month with most days between the earliest start and the
     * latest end of all imported periods: 28.04. to 11.05. gives April 3 days and May 11, so May.
     */
    private void abrechnungImportUebernehmen(Map<String, AbrechnungImportDialog.Werte> werte) {
        int uber = 0, lohn = 0, abgemeldet = 0;
        // Monat automatisch aus den Uber-Zeiträumen – der Monat mit den meisten Tagen.
        Map<YearMonth, Integer> tage = new HashMap<>();
        LocalDate minV = null, maxB = null;
        for (AbrechnungImportDialog.Werte w : werte.values()) {
            if (!w.hatUber) continue;
            if (minV == null || w.von.isBefore(minV)) minV = w.von;
            if (maxB == null || w.bis.isAfter(maxB)) maxB = w.bis;
        }
        if (minV != null) {
            for (LocalDate d = minV; !d.isAfter(maxB); d = d.plusDays(1))
                tage.merge(YearMonth.from(d), 1, Integer::sum);
            // get() cannot fail here: minV is set, so at least one day was counted.
            YearMonth top = tage.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
            // Selecting a new month fires the combo listener, which recomputes fuel money and
            // results for every row.
            if (!top.equals(abrechnungsmonat())) { einstellungSetzen("abrechnungMonat", top.toString()); abrechnungsmonatSetzen(top); }
        }
        for (Map.Entry<String, AbrechnungImportDialog.Werte> e : werte.entrySet()) {
            String name = e.getKey();
            AbrechnungImportDialog.Werte w = e.getValue();
            int row = abrechnungZeileVon(name);
            // New rows use the defaults shared by every row builder here: zero amounts, deduction
            // "60", tax 19, status unpaid, send marker "Senden".
            if (row < 0) {              // neue Zeile anlegen, der Rest folgt unten
                abrechnungTableModel.addRow(new Object[]{name, "", "0", "0", "0", "0", "0", "60", 19, "0,00 €", "Nicht bezahlt", "Senden"});
                row = abrechnungTableModel.getRowCount() - 1;
                if (!w.abgemeldet) abrechnungAnmeldungAuto(row, true);   // nur für angemeldete Fahrer
            }
            // Deregistered drivers get deduction "60", whatever the row held before.
            if (w.abgemeldet) { abrechnungTableModel.setValueAt("60", row, 7); abgemeldet++; }  // Fahrer-Anteil 60 %
            if (w.hatUber) {
                abrechnungTableModel.setValueAt((w.abgemeldet ? "ist abgemeldet · " : "")
                        + AbrechnungImportDialog.datum(w.von) + " – " + AbrechnungImportDialog.datum(w.bis), row, 1);
                abrechnungTableModel.setValueAt(betragText(w.umsatz), row, 2);
                abrechnungTableModel.setValueAt(betragText(w.bargeld), row, 4);
                // Fuel money is recomputed from the driver's own fuel entries, overwriting any
                // manual value.
                abrechnungTankAuto(row, false);     // Tank aus den eigenen Tankungen
                uber++;
            }
            if (w.brutto != null) {              // Gehalt aus der Lohnabrechnung
                abrechnungTableModel.setValueAt(betragText(w.brutto), row, 5);
                lohn++;
            }
            berechneAbrechnungZeile(row);
        }
        abrechnungTable.repaint();
        ToastNotification.success(this, "Übernommen: " + uber + " Fahrer aus Uber, " + lohn
                + " Lohnabrechnungen. Trinkgeld bitte noch prüfen.");
        uberMeldungInfo.setText("Zuletzt eingelesen: " + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"))
                + " · " + uber + " Fahrer, " + lohn + " Lohnabrechnungen"
                + (abgemeldet > 0 ? " · " + abgemeldet + " abgemeldet (unten)" : ""));
    }

    /** Schreibt die berechnete Zeile im Hintergrund in die Historie. */
    private void abrechnungArchivieren(int row) {
        // Amounts are read with parseAbrechnungWert; the result cell has its euro sign stripped
        // first. A row with zero turnover, tips and cash is not archived. The archive call runs in
        // a worker and only failures are reported.
        double umsatz = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 2));
        double trinkgeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 3));
        double bargeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 4));
        // Fahrer ohne Tätigkeit (0 überall) landet nicht in der Historie.
        if (umsatz == 0 && trinkgeld == 0 && bargeld == 0) return;
        Map<String, Object> z = new HashMap<>();
        z.put("fahrerName", String.valueOf(abrechnungTableModel.getValueAt(row, 0)));
        z.put("zeitraum", String.valueOf(abrechnungTableModel.getValueAt(row, 1)));
        z.put("umsatz", umsatz);
        z.put("trinkgeld", trinkgeld);
        z.put("bargeld", bargeld);
        z.put("anmeldung", parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 5)));
        z.put("tankgeld", parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 6)));
        z.put("fahrerProzent", parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 7)));
        z.put("steuer", parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 8)));
        z.put("ergebnis", parseAbrechnungWert(String.valueOf(abrechnungTableModel.getValueAt(row, 9))
                .replace("€", "").trim()));
        // Zahlungsstatus in den Serverwert umsetzen (OFFEN/BEZAHLT/SCHULDEN), "Gesendet" ja/nein.
        String anzeige = String.valueOf(abrechnungTableModel.getValueAt(row, 10));
        String status = "OFFEN";
        for (int i = 0; i < ZAHL_STATUS.length; i++) if (ZAHL_STATUS[i].equals(anzeige)) status = ZAHL_STATUS_SERVER[i];
        z.put("status", status);
        z.put("gesendet", "Gesendet".equals(abrechnungTableModel.getValueAt(row, 11)));
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.archiviereAbrechnung(z);
                return null;
            }
            @Override protected void done() {
                try { get(); } catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Verlauf: " + z.get("fahrerName")
                            + " konnte nicht gespeichert werden.");
                }
            }
        }.execute();
    }

    /** PDF: alle Fahrer mit Umsatz (oder Trinkgeld/Bargeld) – in der aktuellen Sicht-Sortierung. */
    private void abrechnungPdf() {
        // Uses the current view order and filter and skips rows with no turnover, tips or cash.
        // Positive results add to the payout total, others to the amount to get back: results 120
        // and -30 give "Auszuzahlen: 120,00 €" and "Zurückzubekommen: 30,00 €".
        String[] kopf = {"Fahrer", "Zeitraum", "Umsatz", "Trinkgeld", "Bargeld", "Anmeldung", "Tankgeld", "Tank %", "Fahrer %", "Steuer %", "Ergebnis", "Status"};
        List<String[]> zeilen = new ArrayList<>();
        List<BaseColor> farben = new ArrayList<>();
        double plus = 0, minus = 0;
        for (int v = 0; v < abrechnungTable.getRowCount(); v++) {
            int m = abrechnungTable.convertRowIndexToModel(v);
            double umsatz = parseAbrechnungWert(abrechnungTableModel.getValueAt(m, 2));
            double erg = parseAbrechnungWert(String.valueOf(abrechnungTableModel.getValueAt(m, 9)).replace("€", "").trim());
            if (umsatz == 0 && parseAbrechnungWert(abrechnungTableModel.getValueAt(m, 3)) == 0
                    && parseAbrechnungWert(abrechnungTableModel.getValueAt(m, 4)) == 0) continue; // nur tätige Fahrer
            if (erg > 0) plus += erg; else minus += -erg;
            String st = String.valueOf(abrechnungTableModel.getValueAt(m, 10));
            Function<Integer, String> eur = c -> String.format(Locale.GERMANY, "%,.2f €",
                    parseAbrechnungWert(abrechnungTableModel.getValueAt(m, c)));
            zeilen.add(new String[]{
                    String.valueOf(abrechnungTableModel.getValueAt(m, 0)),
                    String.valueOf(abrechnungTableModel.getValueAt(m, 1)),
                    eur.apply(2), eur.apply(3), eur.apply(4), eur.apply(5), eur.apply(6),
                    String.valueOf(abrechnungTableModel.getValueAt(m, 12)),          // Tank in %
                    fahrerAnteilText(abrechnungTableModel.getValueAt(m, 7)) + " %",  // Fahrer %
                    abrechnungTableModel.getValueAt(m, 8) + " %",
                    String.format(Locale.GERMANY, "%,.2f €", erg),
                    st});
            // Rows marked Schulden or Bezahlt get a background colour; null leaves other rows
            // plain.
            farben.add("Schulden".equals(st) ? new BaseColor(253, 236, 236)
                    : "Bezahlt".equals(st) ? new BaseColor(234, 247, 238) : null);
        }
        if (zeilen.isEmpty()) { ToastNotification.warning(this, "Keine Fahrer mit Umsatz für das PDF."); return; }
        String fuss = zeilen.size() + " Fahrer   ·   Auszuzahlen: "
                + String.format(Locale.GERMANY, "%,.2f €", plus) + "   ·   Zurückzubekommen: "
                + String.format(Locale.GERMANY, "%,.2f €", minus);
        try {
            File ziel = DateiOeffnen.zielDatei(null, "Uber_Abrechnung_" + LocalDate.now() + ".pdf");
            String pfad = pdfGenerator.erstelleUebersichtPDF("Uber-Abrechnung – Übersicht",
                    abrechnungSuche != null && !abrechnungSuche.getText().isBlank()
                            ? "Suche: " + abrechnungSuche.getText().trim() : "nur Fahrer mit Umsatz",
                    kopf, new float[]{1.6f, 1.8f, 1f, .9f, .9f, 1f, .9f, .7f, .7f, .7f, 1f, 1f}, zeilen,
                    Set.of(2, 3, 4, 5, 6, 7, 8, 9, 10), farben, fuss, ziel);
            // A null path from the generator is turned into an exception so the single catch
            // reports it.
            if (pfad == null) throw new Exception("PDF konnte nicht erstellt werden.");
            DateiOeffnen.oeffnen(ziel);
        } catch (Exception ex) {
            ToastNotification.error(this, ex.getMessage() != null ? ex.getMessage()
                    : "PDF konnte nicht erstellt werden.");
        }
    }

    /**
     * Only visible rows count, and results within half a cent of zero count in neither total:
     * -0.003 is ignored.
     */
    private void abrechnungSummeAktualisieren() {
        if (abrechnungSummeLabel == null) return;
        double plus = 0, minus = 0;
        int nPlus = 0, nMinus = 0;
        for (int v = 0; v < abrechnungTable.getRowCount(); v++) {
            int m = abrechnungTable.convertRowIndexToModel(v);
            double e = parseAbrechnungWert(String.valueOf(abrechnungTableModel.getValueAt(m, 9))
                    .replace("€", "").trim());
            if (e > 0.004) { plus += e; nPlus++; }
            else if (e < -0.004) { minus += -e; nMinus++; }
        }
        String gruen = String.format("#%06X", UIConstants.SUCCESS.getRGB() & 0xFFFFFF);
        String rot = String.format("#%06X", UIConstants.DANGER.getRGB() & 0xFFFFFF);
        abrechnungSummeLabel.setText("<html>Auszuzahlen: <b><font color='" + gruen + "'>"
                + String.format(Locale.GERMANY, "%,.2f €", plus) + "</font></b> (" + nPlus + " Fahrer)"
                + "&nbsp;&nbsp;&nbsp;·&nbsp;&nbsp;&nbsp;Zurückzubekommen: <b><font color='" + rot + "'>"
                + String.format(Locale.GERMANY, "%,.2f €", minus) + "</font></b> (" + nMinus + " Fahrer)</html>");
    }

    /** Tankungen aller Fahrer für die Tabelle (fahrer = Name, monat "YYYY-MM", summe in €). */
    private List<Map<String, Object>> abrechnungTank = List.of();

    /**
     * Local settings live in the user's home folder under
     * .mitarbeiterverwaltung/einstellungen.properties.
     */
    private static Path einstellungsDatei() {
        return Paths.get(System.getProperty("user.home"), ".mitarbeiterverwaltung", "einstellungen.properties");
    }
    /**
     * A missing or unreadable file yields empty settings.
     */
    private static Properties einstellungen() {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(einstellungsDatei())) { p.load(in); } catch (Exception ignored) {}
        return p;
    }
    /**
     * Reads, changes and writes the whole file; any failure leaves the setting unsaved without
     * notice.
     */
    private static void einstellungSetzen(String k, String v) {
        Properties p = einstellungen(); p.setProperty(k, v);
        try { Files.createDirectories(einstellungsDatei().getParent());
            try (OutputStream out = Files.newOutputStream(einstellungsDatei())) { p.store(out, "Mitarbeiterverwaltung - lokale Einstellungen"); } }
        catch (Exception ignored) {}
    }
    /**
     * Without a readable saved month the default is the previous month: in March 2025 that is
     * 2025-02.
     */
    private static YearMonth gespeicherterAbrechnungsmonat() {
        try { return YearMonth.parse(einstellungen().getProperty("abrechnungMonat")); }
        catch (Exception e) { return YearMonth.now().minusMonths(1); } // Standard: der Vormonat
    }

    /** Der in der Auswahl gewählte Abrechnungsmonat (für Tankgeld). */
    private YearMonth abrechnungsmonat() {
        // The combo selection wins; before the combo exists the saved month is used.
        if (abrechnungMonatCombo != null && abrechnungMonatCombo.getSelectedItem() instanceof MonatWert mw) {
            try { return YearMonth.parse(mw.schluessel()); } catch (Exception ignored) {}
        }
        return gespeicherterAbrechnungsmonat();
    }

    /** Setzt den Monat in der Auswahl (hinzufügen, falls nicht in der Liste). */
    private void abrechnungsmonatSetzen(YearMonth ym) {
        // Adds the month when missing, then selects it, which fires the combo listener and
        // recomputes all rows.
        MonatWert mw = new MonatWert(ym.toString());
        boolean da = false;
        for (int i = 0; i < abrechnungMonatCombo.getItemCount(); i++)
            if (abrechnungMonatCombo.getItemAt(i).equals(mw)) da = true;
        if (!da) abrechnungMonatCombo.addItem(mw);
        abrechnungMonatCombo.setSelectedItem(mw);
    }

    /** Abrechnungsmonat einer Zeile (aus dem letzten Datum "TT.MM.JJJJ" im Zeitraum). */
    private static YearMonth abrechnungMonat(Object zeitraum) {
        // Takes the month of the last date in the text: "28.04.2025 – 11.05.2025" gives 2025-05;
        // text without a date gives the current month.
        Matcher mt = Pattern.compile("(\\d{2})\\.(\\d{2})\\.(\\d{4})").matcher(String.valueOf(zeitraum));
        YearMonth ym = null;
        while (mt.find()) ym = YearMonth.of(Integer.parseInt(mt.group(3)), Integer.parseInt(mt.group(2)));
        return ym != null ? ym : YearMonth.now();
    }

    /** Trägt das Gehalt als Anmeldung aus den Mitarbeiterdaten ein. */
    private void abrechnungAnmeldungAuto(int row, boolean nurWennLeer) {
        // Fills registration with the salary of the first cached employee with exactly this name;
        // with nurWennLeer a non-zero value is kept, and a zero salary writes nothing.
        if (nurWennLeer && parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 5)) != 0) return;
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0));
        Mitarbeiter m = mitarbeiterListe.stream().filter(x -> x != null && name.equals(x.getName())).findFirst().orElse(null);
        if (m != null && m.getGehalt() > 0) abrechnungTableModel.setValueAt(betragText(m.getGehalt()), row, 5);
    }

    /** Setzt das Tankgeld aus den eigenen Tankungen des Monats (ohne nurWennLeer auch über vorhandene Werte). */
    private void abrechnungTankAuto(int row, boolean nurWennLeer) {
        // Sums the driver's fuel entries of the settlement month, matching names trimmed and
        // case-insensitively: 40.50 and 35.00 in April give "75,50". With nurWennLeer, a non-zero
        // cell is kept and a zero sum writes nothing; without it, even 0 is written.
        if (nurWennLeer && parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 6)) != 0) return;
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0)).trim();
        String monat = abrechnungsmonat().toString();
        double summe = 0;
        for (Map<String, Object> t : abrechnungTank)
            if (name.equalsIgnoreCase(String.valueOf(t.get("fahrer")).trim())
                    && monat.equals(String.valueOf(t.get("monat")))) summe += zahl(t.get("summe"));
        if (summe > 0 || !nurWennLeer) abrechnungTableModel.setValueAt(betragText(summe), row, 6);
    }

    /** Lädt die aus der Fahrer-App gemeldeten Verdienste und trägt sie je Fahrer in die Tabelle ein. */
    private void ladeVerdienste(boolean mitMeldung) {
        // Sums all app-reported earnings per driver in done(); the name comes from the cache, else
        // from the report. Reported drivers overwrite note, turnover, tips and cash, get
        // registration if empty, fuel money recomputed and their result updated. uberGemeldet is
        // rebuilt only after a successful load.
        if (abrechnungTableModel == null) return;
        new SwingWorker<List<Map<String, Object>>, Void>() {
            @Override protected List<Map<String, Object>> doInBackground() throws Exception {
                return dbService.ladeVerdienste();
            }
            @Override protected void done() {
                List<Map<String, Object>> liste;
                try { liste = get(); }
                catch (Exception e) {
                    if (mitMeldung) ToastNotification.error(MitarbeiterGUI.this, "Fahrer-Meldungen konnten nicht geladen werden.");
                    return;
                }
                Map<Integer, double[]> summen = new LinkedHashMap<>(); // fahrerId → [Umsatz, Trinkgeld, Bargeld]
                Map<Integer, List<String>> notizen = new HashMap<>();
                Map<Integer, String> namen = new HashMap<>();
                for (Map<String, Object> v : liste) {
                    int nr = ((Number) v.get("fahrerId")).intValue();
                    double[] s = summen.computeIfAbsent(nr, k -> new double[3]);
                    s[0] += zahl(v.get("umsatz"));
                    s[1] += zahl(v.get("trinkgeld"));
                    s[2] += zahl(v.get("bargeld"));
                    if (v.get("notiz") != null) notizen.computeIfAbsent(nr, k -> new ArrayList<>()).add(String.valueOf(v.get("notiz")));
                    Mitarbeiter m = findMitarbeiterByNr(nr);
                    namen.put(nr, m != null && m.getName() != null ? m.getName()
                            : String.valueOf(v.getOrDefault("fahrerName", "Nr. " + nr)));
                }
                uberGemeldet.clear();
                for (Map.Entry<Integer, double[]> e : summen.entrySet()) {
                    String name = namen.get(e.getKey());
                    int row = -1;
                    for (int i = 0; i < abrechnungTableModel.getRowCount(); i++)
                        if (name.equals(String.valueOf(abrechnungTableModel.getValueAt(i, 0)))) { row = i; break; }
                    if (row < 0) {  // nicht importierter Fahrer → ganz normale Zeile anlegen
                        abrechnungTableModel.addRow(new Object[]{name, "", "0", "0", "0", "0", "0", "60", 19, "0,00 €", "Nicht bezahlt", "Senden"});
                        row = abrechnungTableModel.getRowCount() - 1;
                    }
                    double[] s = e.getValue();
                    // Zeitraum-Spalte zeigt die Meldungsnotizen; Umsatz/Trinkgeld/Bargeld wie gemeldet
                    abrechnungTableModel.setValueAt(String.join(" | ", notizen.getOrDefault(e.getKey(), List.of())), row, 1);
                    abrechnungTableModel.setValueAt(betragText(s[0]), row, 2);
                    abrechnungTableModel.setValueAt(betragText(s[1]), row, 3);
                    abrechnungTableModel.setValueAt(betragText(s[2]), row, 4);
                    uberGemeldet.put(name, e.getKey());
                    abrechnungAnmeldungAuto(row, true);
                    abrechnungTankAuto(row, false);
                    berechneAbrechnungZeile(row);
                }
                abrechnungTable.repaint();
                uberMeldungInfo.setText(summen.isEmpty() ? "Keine neuen Meldungen aus der Fahrer-App."
                        : summen.size() + (summen.size() == 1 ? " Fahrer hat" : " Fahrer haben") + " Verdienst gemeldet.");
                if (mitMeldung) ToastNotification.success(MitarbeiterGUI.this, "Fahrer-Meldungen geladen.");
            }
        }.execute();
    }

    /**
     * Non-numbers count as 0.
     */
    private static double zahl(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }
    /**
     * Two decimals with a German comma: 12.5 becomes "12,50"; parseAbrechnungWert reads it back.
     */
    private static String betragText(double d) { return String.format(Locale.GERMANY, "%.2f", d); }

    /**
     * Marks a driver's app reports as settled in the background; only failures are shown.
     */
    private void verdiensteErledigt(Integer nr) {
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.verdiensteErledigt(nr);
                return null;
            }
            @Override protected void done() {
                try { get(); }
                catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Meldung konnte nicht abgeschlossen werden: " + e.getMessage());
                }
            }
        }.execute();
    }

    // Legt für jeden aktiven Fahrer (kein Büro) ohne eigene Zeile eine Standardzeile an.
    private void populateAbrechnungAlleFahrer() {
        // Adds a default row, in name order, for every active non-office employee without one; the
        // loading flag keeps these additions from being saved. The server data load follows at the
        // end.
        if (abrechnungTableModel == null) return;
        Set<String> vorhanden = new HashSet<>();
        for (int i = 0; i < abrechnungTableModel.getRowCount(); i++)
            vorhanden.add(String.valueOf(abrechnungTableModel.getValueAt(i, 0)));
        abrechnungLaedt = true;
        mitarbeiterListe.stream()
            .filter(m -> m != null && m.isAktiv() && !m.isBuero())
            .map(Mitarbeiter::getName).sorted()
            .filter(name -> !vorhanden.contains(name))
            .forEach(name -> {
                abrechnungTableModel.addRow(new Object[]{ name, "", "0", "0", "0", "0", "0", "60", 19, "0,00 €", "Nicht bezahlt", "Senden" });
                berechneAbrechnungZeile(abrechnungTableModel.getRowCount() - 1);
            });
        abrechnungLaedt = false;
        ladeGespeicherteAbrechnung(); // serverseitig gespeicherte Daten je Fahrer laden
    }
    /**
     * One pending save timer per driver name; keying by name keeps sorting and removed rows from
     * redirecting a save.
     */
    private final Map<String, Timer> abrechnungSpeicherTimer = new HashMap<>();

    // Lädt die serverseitig gespeicherte Abrechnung je Fahrer in die Tabelle.
    private void ladeGespeicherteAbrechnung() {
        // Fuel entries load first with their own fallback, so a fuel failure cannot stop the
        // settlement load. Saved rows then overwrite table values under the loading flag, office
        // employees are skipped, and automatic fills run over all rows. App earnings load last,
        // after the flag is cleared, so their changes are saved.
        new SwingWorker<List<Map<String, Object>>, Void>() {
            @Override protected List<Map<String, Object>> doInBackground() throws Exception {
                // Tank zuerst laden – separat abgesichert, damit ein Tank-Fehler
                // das Laden der Abrechnung nicht verhindert.
                try { abrechnungTank = dbService.ladeTankausgabenProMonat(); }
                catch (Exception ignored) { abrechnungTank = List.of(); }
                return dbService.ladeAbrechnung();
            }

            @Override protected void done() {
                try {
                    List<Map<String, Object>> liste = get();
                    abrechnungLaedt = true;
                    for (Map<String, Object> z : liste) {
                        String name = String.valueOf(z.get("fahrerName"));
                        // Büro führt keine Abrechnung – alte gespeicherte Büro-Zeilen
                        // nicht mehr anzeigen
                        if (mitarbeiterListe.stream()
                                .anyMatch(m -> m != null && name.equals(m.getName()) && m.isBuero()))
                            continue;
                        int row = abrechnungZeileVon(name);
                        if (row < 0) {
                            abrechnungTableModel.addRow(new Object[]{ name, "", "0", "0", "0", "0", "0", "60", 19, "0,00 €", "Nicht bezahlt", "Senden" });
                            row = abrechnungTableModel.getRowCount() - 1;
                        }
                        // daten: Index 0–8 entsprechen den Tabellenspalten 0–8,
                        // Index 9 ist die Senden/Gesendet-Markierung.
                        // Tabellenspalten: 0 Name, 1 Zeitraum, 2 Umsatz,
                        // 3 Trinkgeld, 4 Bar, 5 Anmeldung, 6 Tankgeld,
                        // 7 Abzug-%, 8 Steuer-%, 9 Ergebnis,
                        // 10 Zahlstatus, 11 Senden/Gesendet, 12 Tank-Anteil.
                        if (z.get("daten") instanceof List<?> werte) {
                            for (int c = 1; c <= 8 && c < werte.size(); c++) {
                                Object w = werte.get(c);
                                // Tax stored as a number such as 19.0 becomes the Integer 19,
                                // matching the options of the tax combo editor.
                                if (c == 8 && w instanceof Number n) w = n.intValue();
                                abrechnungTableModel.setValueAt(w == null ? "" : w, row, c);
                            }
                            if (werte.size() > 9 && "Gesendet".equals(werte.get(9)))
                                abrechnungTableModel.setValueAt("Gesendet", row, 11);
                        }
                        String st = String.valueOf(z.get("status"));
                        for (int i = 0; i < ZAHL_STATUS_SERVER.length; i++)
                            if (ZAHL_STATUS_SERVER[i].equals(st))
                                abrechnungTableModel.setValueAt(ZAHL_STATUS[i], row, 10);
                        berechneAbrechnungZeile(row);
                    }
                    // Automatik über alle Zeilen, nachdem die gespeicherten Daten
                    // geladen sind
                    for (int r = 0; r < abrechnungTableModel.getRowCount(); r++) {
                        abrechnungAnmeldungAuto(r, true);
                        abrechnungTankAuto(r, true);
                        berechneAbrechnungZeile(r);
                    }
                } catch (Exception ignored) {
                    ToastNotification.error(MitarbeiterGUI.this, "Gespeicherte Abrechnung konnte nicht geladen werden.");
                } finally {
                    abrechnungLaedt = false;
                }
                ladeVerdienste(false);
            }
        }.execute();
    }

    /**
     * First row whose name matches exactly; -1 when none.
     */
    private int abrechnungZeileVon(String name) {
        for (int i = 0; i < abrechnungTableModel.getRowCount(); i++)
            if (name.equals(String.valueOf(abrechnungTableModel.getValueAt(i, 0)))) return i;
        return -1;
    }

    // Zeile 0,7 s nach letzter Änderung auf dem Server speichern.
    private void abrechnungZeileSpeichernSpaeter(int row) {
        // Restarts a 700 ms timer on every change: edits at 0, 300 and 600 ms give one save at
        // 1300 ms. The row is looked up by name again when the timer fires.
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0));
        Timer t = abrechnungSpeicherTimer.get(name);
        if (t != null) t.stop();
        t = new Timer(700, e -> abrechnungZeileSpeichern(name));
        t.setRepeats(false);
        abrechnungSpeicherTimer.put(name, t);
        t.start();
    }

    /**
     * Sends columns 0 to 8 plus the send marker as the value list, the result text and the status
     * mapped to its server code.
     */
    private void abrechnungZeileSpeichern(String name) {
        int row = abrechnungZeileVon(name);
        if (row < 0) return;
        List<Object> werte = new ArrayList<>();
        for (int c = 0; c <= 8; c++) werte.add(abrechnungTableModel.getValueAt(row, c)); // inkl. Steuer (8)
        werte.add(abrechnungTableModel.getValueAt(row, 11)); // "Gesendet"-Markierung
        String ergebnis = String.valueOf(abrechnungTableModel.getValueAt(row, 9));
        String anzeige = String.valueOf(abrechnungTableModel.getValueAt(row, 10));
        String status = "OFFEN";
        for (int i = 0; i < ZAHL_STATUS.length; i++) if (ZAHL_STATUS[i].equals(anzeige)) status = ZAHL_STATUS_SERVER[i];
        String st = status;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.speichereAbrechnungZeile(name, werte, ergebnis, st);
                return null;
            }
            @Override protected void done() {
                try { get(); } catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Abrechnung für " + name + " konnte nicht gespeichert werden.");
                }
            }
        }.execute();
    }

    // Schickt dem Fahrer eine Chat-Nachricht mit seinem Abrechnungs-Ergebnis.
    private void abrechnungErgebnisSenden(int row) {
        // Sends the row's result as a chat message to the cached employee of that name, once per
        // row until the row is reset.
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0));
        Mitarbeiter m = mitarbeiterListe.stream()
            .filter(x -> x != null && name.equals(x.getName())).findFirst().orElse(null);
        if (m == null) { ToastNotification.warning(this, "Fahrer " + name + " nicht gefunden."); return; }
        if ("Gesendet".equals(abrechnungTableModel.getValueAt(row, 11))) {
            ToastNotification.info(this, "Schon gesendet – erst nach „Zeile zurücksetzen“ wieder möglich.");
            return;
        }
        double ergebnis = parseAbrechnungWert(String.valueOf(abrechnungTableModel.getValueAt(row, 9))
            .replace("€", "").trim());
        String betrag = String.format(Locale.GERMANY, "%,.2f €", Math.abs(ergebnis));
        String zeitraum = String.valueOf(abrechnungTableModel.getValueAt(row, 1)).trim();
        String kopf = "Abrechnung" + (zeitraum.isEmpty() ? "" : " (" + zeitraum + ")") + ": ";
        // The text follows the sign: positive means the driver receives the amount, negative means
        // he pays it back; within half a cent it is balanced.
        String text = ergebnis > 0.004 ? kopf + "Sie kriegen " + betrag + " von uns."
            : ergebnis < -0.004 ? kopf + "Sie müssen uns " + betrag + " zurückgeben."
            : kopf + "Ihre Abrechnung ist ausgeglichen (0,00 €).";
        if (!SafeDialogs.confirm(this, "Nachricht an " + name + " senden?\n\n" + text, "Ergebnis senden")) return;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.sendeNachricht(text, List.of(m.getMitarbeiterNummer()), List.of());
                return null;
            }
            @Override protected void done() {
                try {
                    get();
                    ToastNotification.success(MitarbeiterGUI.this, "Nachricht an " + name + " gesendet.");
                    int r = abrechnungZeileVon(name);
                    // Setting "Gesendet" is a model update outside loading, so it is saved through
                    // the normal debounced path.
                    if (r >= 0) abrechnungTableModel.setValueAt("Gesendet", r, 11);
                } catch (Exception ex) {
                    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
                    ToastNotification.error(MitarbeiterGUI.this, "Senden fehlgeschlagen: " + t.getMessage());
                }
            }
        }.execute();
    }

    // Löscht die Abrechnung serverseitig (name=null → ALLE Zeilen) und führt
    // anschließend danach aus, auch wenn das Löschen fehlschlug.
    private void abrechnungServerZuruecksetzen(String name) { abrechnungServerZuruecksetzen(name, null); }

    /**
     * Pending saves for the affected names are stopped first so a late save cannot rewrite a row
     * that is being deleted. danach runs even when the delete failed.
     */
    private void abrechnungServerZuruecksetzen(String name, Runnable danach) {
        if (name == null) { abrechnungSpeicherTimer.values().forEach(Timer::stop); abrechnungSpeicherTimer.clear(); }
        else { Timer t = abrechnungSpeicherTimer.remove(name); if (t != null) t.stop(); }
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.loescheAbrechnung(name);
                return null;
            }
            @Override protected void done() {
                try { get(); } catch (Exception e) {
                    ToastNotification.error(MitarbeiterGUI.this, "Zurücksetzen auf dem Server fehlgeschlagen: " + e.getMessage());
                }
                if (danach != null) danach.run();
            }
        }.execute();
    }

    // Setzt die ausgewählte Zeile zurück: archiviert sie, erledigt die Meldung
    // des Fahrers, leert Zeitraum, Umsatz, Trinkgeld und Bargeld und speichert
    // die Zeile sofort. Die %-Spalten bleiben.
    private void abrechnungZeileZuruecksetzen() {
        // Archives the current values first, then marks the driver's app reports settled. Note,
        // turnover, tips, cash, status and send marker are cleared under the loading flag;
        // registration, fuel money and percentages stay. The pending timer is cancelled and the
        // row saved at once.
        int viewRow = abrechnungTable.getSelectedRow();
        if (viewRow == -1) { ToastNotification.warning(this, "Bitte eine Zeile auswählen."); return; }
        int row = abrechnungTable.convertRowIndexToModel(viewRow);
        String name = String.valueOf(abrechnungTableModel.getValueAt(row, 0));
        abrechnungArchivieren(row); // vorhandene Werte als Verlaufszeile sichern
        // Meldung des Fahrers als erledigt markieren
        Integer nr = uberGemeldet.remove(name);
        if (nr != null) verdiensteErledigt(nr);
        abrechnungLaedt = true;
        abrechnungTableModel.setValueAt("", row, 1);
        abrechnungTableModel.setValueAt("0", row, 2);
        abrechnungTableModel.setValueAt("0", row, 3);
        abrechnungTableModel.setValueAt("0", row, 4);
        abrechnungTableModel.setValueAt("Nicht bezahlt", row, 10);
        abrechnungTableModel.setValueAt("Senden", row, 11);
        berechneAbrechnungZeile(row); // Ergebnis und Tank-Anteil neu berechnen
        abrechnungLaedt = false;
        Timer t = abrechnungSpeicherTimer.remove(name);
        if (t != null) t.stop();
        abrechnungZeileSpeichern(name); // zurückgesetzte Zeile sofort speichern
    }

    // Setzt die ganze Abrechnung zurück: archiviert alle Zeilen, erledigt alle
    // Meldungen, baut die Tabelle neu auf und löscht die Daten auf dem Server.
    private void abrechnungKomplettZuruecksetzen() {
        // Archives every row and settles all app reports, then rebuilds the table for active
        // non-office employees, keeping each name's deduction and tax. After the server delete,
        // only names whose percentages differ from 60 and 19 are saved again: "45" with 19 is
        // written, "60" with 19 is not.
        if (!SafeDialogs.confirm(this,
            "Wirklich die komplette Uber-Abrechnung zurücksetzen?\n" +
            "Alle Zeilen mit Werten werden im Verlauf gespeichert,\n" +
            "die Tabelle wird geleert und die Meldungen der Fahrer gelten als abgerechnet.",
            "Komplett zurücksetzen")) return;
        // 1) offene Zeilen archivieren + Meldungen aller Fahrer erledigen
        for (int r = 0; r < abrechnungTableModel.getRowCount(); r++)
            abrechnungArchivieren(r);
        if (!uberGemeldet.isEmpty()) {
            for (Integer nr : uberGemeldet.values()) verdiensteErledigt(nr);
            uberGemeldet.clear();
        }
        // 2) Tabelle neu aufbauen – Abzug-%/Steuer bleiben je Fahrer erhalten
        Map<String, Object[]> prozente = new HashMap<>();
        for (int r = 0; r < abrechnungTableModel.getRowCount(); r++)
            prozente.put(String.valueOf(abrechnungTableModel.getValueAt(r, 0)),
                new Object[]{ abrechnungTableModel.getValueAt(r, 7), abrechnungTableModel.getValueAt(r, 8) });
        abrechnungLaedt = true;
        abrechnungTableModel.setRowCount(0);
        List<String> eigene = new ArrayList<>();
        mitarbeiterListe.stream()
            .filter(m -> m != null && m.isAktiv() && !m.isBuero())
            .map(Mitarbeiter::getName).sorted()
            .forEach(name -> {
                Object[] p = prozente.getOrDefault(name, new Object[]{ "60", 19 });
                abrechnungTableModel.addRow(new Object[]{ name, "", "0", "0", "0", "0", "0", p[0], p[1], "0,00 €", "Nicht bezahlt", "Senden" });
                int r = abrechnungTableModel.getRowCount() - 1;
                abrechnungAnmeldungAuto(r, true);
                abrechnungTankAuto(r, true);
                berechneAbrechnungZeile(r);
                // nur von den Standardwerten abweichende Prozente zurückschreiben
                if (!"60".equals(String.valueOf(p[0]).trim()) || !"19".equals(String.valueOf(p[1]).trim()))
                    eigene.add(name);
            });
        abrechnungLaedt = false;
        uberMeldungInfo.setText(" ");
        // 3) Server: alle Zeilen löschen, danach die eigenen Prozent-Einstellungen
        // einzeln zurückschreiben
        abrechnungServerZuruecksetzen(null, () -> {
            for (String n : eigene) abrechnungZeileSpeichern(n);
        });
    }

    // Anteil des Fahrers = 100 % minus Abzug.
    private String fahrerAnteilText(Object abzug) {
        // Driver share is 100 minus the stored deduction: "30" gives "70".
        return prozentText(100.0 - parseAbrechnungWert(abzug));
    }

    /**
     * Whole numbers drop decimals, others keep one German decimal: 37.5 gives "37,5".
     */
    private static String prozentText(double p) {
        return p == Math.rint(p) ? String.valueOf((long) p)
            : String.format(Locale.GERMANY, "%.1f", p);
    }

    /**
     * Only swaps comma for dot, so "12,50" and "12.50" give 12.5, but "1.234,50" is unreadable and
     * gives 0, as do null, blank and other text.
     */
    private double parseAbrechnungWert(Object val) {
        if (val == null) return 0.0;
        String s = val.toString().trim().replace(",", ".");
        if (s.isEmpty()) return 0.0;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0.0; }
    }

    /**
     * Turnover 1000, tips 50, deduction 60, registration 100, tax 19, cash 200, fuel 80: 950 minus
     * 60 % gives 380, minus 100 gives 280, minus 19 % gives 226.80, plus 50 gives 276.80, minus
     * 200 gives 76.80, plus 80 gives 156.80. Fuel share is 80 / 1000 = 8,0 %, or "–" without
     * turnover.
     */
    private void berechneAbrechnungZeile(int row) {
        double umsatz = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 2));
        double trinkgeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 3));
        double bargeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 4));
        double anmeldung = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 5));
        double tankgeld = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 6));
        double abzugProzent = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 7));
        double steuer = parseAbrechnungWert(abrechnungTableModel.getValueAt(row, 8));

        // Reihenfolge: gesamt − Trinkgeld − Abzug% − Anmeldung − Steuer + Trinkgeld − Bargeld + Tankgeld.
        double betrag = umsatz - trinkgeld;
        betrag -= betrag * (abzugProzent / 100.0);
        betrag -= anmeldung;
        betrag -= betrag * (steuer / 100.0);
        betrag += trinkgeld;
        betrag -= bargeld;
        betrag += tankgeld;
        // Formatted with the default locale, which parseAbrechnungWert reads back either way.
        abrechnungTableModel.setValueAt(String.format("%.2f €", betrag), row, 9);
        abrechnungTableModel.setValueAt(umsatz > 0 ? String.format(Locale.GERMANY,
            "%.1f %%", tankgeld / umsatz * 100) : "–", row, 12);
    }

    private JPanel createMitarbeiterTabbedPanel() {
        // Employee list and hours list share one page with a common header.
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(UIConstants.BG_DARK);
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(UIConstants.BG_CARD);
        tabbedPane.setForeground(UIConstants.TEXT_PRIMARY);
        tabbedPane.setFont(UIConstants.FONT_BODY);
        tabbedPane.addTab("Mitarbeiterliste", createListePanel());
        tabbedPane.addTab("Stundenliste", createStundenlisteCard());
        JPanel kopf = UIConstants.seitenKopf("people", UIConstants.SUCCESS,
            "Mitarbeiter & Stunden",
            "Alle Mitarbeiter mit Standort und Status – Doppelklick zum Bearbeiten. In der Stundenliste Stunden und Zuschläge eintragen.");
        kopf.setBorder(BorderFactory.createEmptyBorder(10, 25, 12, 25));
        p.add(kopf, BorderLayout.NORTH);
        p.add(tabbedPane, BorderLayout.CENTER);
        return p;
    }

    // ── Styled table cell renderer for Nr column ─────────────────────────
    private class NrStandortRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
            // Shows the location number of the cached employee when one is set, else the internal
            // number.
            String angezeigt;
            if (v instanceof Integer) {
                Mitarbeiter m = findMitarbeiterByNr((Integer) v);
                angezeigt = (m != null) ? formatNr(m) : String.valueOf(v);
            } else {
                angezeigt = String.valueOf(v);
            }

            super.getTableCellRendererComponent(t, angezeigt, s, f, r, c);
            // The table sets the absence text on absent rows only; other rows must not keep it.
            setToolTipText(null);

            setBackground(s ? UIConstants.ACCENT_SOFT : UIConstants.BG_CARD);
            setForeground(UIConstants.TEXT_PRIMARY);
            setFont(UIConstants.FONT_TABLE);
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            return this;
        }
    }

    // ── Stundenliste ─────────────────────────────────────────────────────
    private JPanel createStundenlisteCard() {
        // Hours per employee with a summary per location. Only hours, surcharges and note are
        // editable; each change is saved at once through stundenlisteZeileSpeichern. Inactive
        // employees are tinted until hidden with the delete button.
        JPanel card = UIConstants.createCard();
        card.setLayout(new MigLayout("insets 20, wrap 1", "[grow,fill]", "[][][grow,fill][]"));

        // Top: controls row
        JPanel controlsBar = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        controlsBar.setOpaque(false);

        JButton refreshBtn = UIConstants.createButton("Aktualisieren", "refresh", UIConstants.BG_SURFACE,
                UIConstants.BG_HOVER);
        refreshBtn.addActionListener(e -> stundenlisteAktualisieren());
        controlsBar.add(refreshBtn);

        // Zeile löschen – entfernt einen (gekündigten) Mitarbeiter nur aus der Stundenliste.
        JButton removeBtn = UIConstants.createButton("Zeile löschen (gekündigt)", "delete",
                UIConstants.DANGER, UIConstants.DANGER_HOVER);
        removeBtn.addActionListener(e -> stundenlisteZeileLoeschen());
        controlsBar.add(removeBtn, "pushx, align right");

        card.add(controlsBar, "growx, gapbottom 12");

        JPanel emailBar = new JPanel(new MigLayout("insets 0", "[][grow,fill][]"));
        emailBar.setOpaque(false);
        emailBar.add(UIConstants.createFieldLabel("PDF an E-Mail senden"));
        stundenlisteEmailField = UIConstants.createTextField("email@beispiel.de");
        EmailAuswahl.anhaengen(stundenlisteEmailField);
        emailBar.add(stundenlisteEmailField, "growx, gapleft 10");
        JButton sendBtn = UIConstants.createButton("Als PDF senden", "send", UIConstants.ACCENT,
                UIConstants.ACCENT_HOVER);
        sendBtn.addActionListener(e -> stundenlistePdfSenden());
        emailBar.add(sendBtn, "gapleft 10");
        card.add(emailBar, "growx, gapbottom 15");

        // Table
        // Spalte "Zuschläge" ist ein Checkbox-Feld (Boolean) zum schnellen
        // An-/Abhaken; ab Spalte "Stunden" sind die Zellen editierbar.
        String[] cols = {"Nr.", "Name", "Standort", "Stunden", "Zuschläge", "Notizen"};
        stundenlisteTableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int row, int col) { return col >= 3; }
            @Override public Class<?> getColumnClass(int col) {
                if (col == 0) return Integer.class;
                if (col == 4) return Boolean.class; // Zuschläge → Checkbox
                return String.class;
            }
        };

        // Only updates in editable columns save; populateStundenliste adds rows through insert
        // events, so rebuilding saves nothing.
        stundenlisteTableModel.addTableModelListener(evt -> {
            if (evt.getType() != TableModelEvent.UPDATE) return;
            int row = evt.getFirstRow();
            int col = evt.getColumn();
            if (row < 0 || col < 3) return;
            stundenlisteZeileSpeichern(row);
        });

        stundenlisteTable = new JTable(stundenlisteTableModel) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                // Uses the view row, as prepareRenderer and getValueAt both work on view indices
                // here.
                Component c = super.prepareRenderer(renderer, row, column);
                if (!isRowSelected(row)) {
                    Object nrVal = getValueAt(row, 0);
                    Mitarbeiter m = nrVal instanceof Integer
                            ? findMitarbeiterByNr((Integer) nrVal) : null;
                    boolean gekuendigt = m != null && !m.isAktiv();
                    c.setBackground(gekuendigt
                            ? UIConstants.mische(UIConstants.DANGER, UIConstants.BG_CARD, 0.16f)
                            : (row % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE));
                }
                return c;
            }
        };

        stundenlisteTable.setBackground(UIConstants.BG_CARD);
        stundenlisteTable.setForeground(UIConstants.TEXT_PRIMARY);
        stundenlisteTable.setGridColor(UIConstants.BORDER);
        stundenlisteTable.setRowHeight(UIConstants.ROW_HEIGHT);
        stundenlisteTable.setFont(UIConstants.FONT_TABLE);
        stundenlisteTable.setSelectionBackground(UIConstants.ACCENT_SOFT);
        stundenlisteTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        stundenlisteTable.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        stundenlisteTable.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        stundenlisteTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        stundenlisteTable.getColumnModel().getColumn(0).setPreferredWidth(60);
        stundenlisteTable.getColumnModel().getColumn(0).setMaxWidth(80);
        stundenlisteTable.getColumnModel().getColumn(0).setCellRenderer(new NrStandortRenderer());
        stundenlisteTable.getColumnModel().getColumn(2).setCellRenderer(new UIConstants.StandortChipRenderer());
        stundenlisteTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        stundenlisteTable.getColumnModel().getColumn(4).setPreferredWidth(80);

        TableRowSorter<DefaultTableModel> stundenlisteSorter =
                new TableRowSorter<DefaultTableModel>(stundenlisteTableModel) {
            @Override
            public void toggleSortOrder(int column) {
                if (column == 2) {
                    List<? extends RowSorter.SortKey> aktuell = getSortKeys();
                    SortOrder neueRichtung = SortOrder.ASCENDING;
                    if (!aktuell.isEmpty() && aktuell.get(0).getColumn() == 2
                            && aktuell.get(0).getSortOrder() == SortOrder.ASCENDING) {
                        neueRichtung = SortOrder.DESCENDING;
                    }
                    List<RowSorter.SortKey> neu = new ArrayList<>();
                    neu.add(new RowSorter.SortKey(2, neueRichtung));
                    neu.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
                    setSortKeys(neu);
                } else {
                    super.toggleSortOrder(column);
                }
            }
        };
        // Sorts by displayed number: location number when set, else the internal number.
        stundenlisteSorter.setComparator(0, (a, b) -> {
            int nrA = (Integer) a, nrB = (Integer) b;
            Mitarbeiter mA = findMitarbeiterByNr(nrA), mB = findMitarbeiterByNr(nrB);
            int anzeigeA = (mA != null && mA.getStandortNr() != null) ? mA.getStandortNr() : nrA;
            int anzeigeB = (mB != null && mB.getStandortNr() != null) ? mB.getStandortNr() : nrB;
            return Integer.compare(anzeigeA, anzeigeB);
        });
        // Standardsortierung beim Start: Ort alphabetisch, innerhalb dann Nr. aufsteigend.
        List<RowSorter.SortKey> startSort = new ArrayList<>();
        startSort.add(new RowSorter.SortKey(2, SortOrder.ASCENDING));
        startSort.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        stundenlisteSorter.setSortKeys(startSort);
        stundenlisteTable.setRowSorter(stundenlisteSorter);

        JScrollPane scroll = new JScrollPane(stundenlisteTable);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        card.add(UIConstants.mitLeerHinweis(scroll, stundenlisteTable, "clock",
                () -> "Keine Einträge in der Stundenliste."), "grow, push");

        // Summary label below table
        stundenlisteSummeLabel = new JLabel(" ");
        stundenlisteSummeLabel.setFont(UIConstants.FONT_SMALL);
        stundenlisteSummeLabel.setForeground(UIConstants.TEXT_SECONDARY);
        stundenlisteSummeLabel.setBorder(BorderFactory.createEmptyBorder(10, 2, 0, 0));
        card.add(stundenlisteSummeLabel, "growx");

        populateStundenliste();
        return card;
    }

    /** Mitarbeiternummern, die in der Stundenliste ausgeblendet wurden ("Zeile löschen"). */
    private final Set<Integer> stundenlisteAusgeblendet = new HashSet<>();

    /**
     * Loads on the event thread, then rebuilds the table; failures show a toast.
     */
    private void stundenlisteAktualisieren() {
        try {
            mitarbeiterListe = dbService.ladeAlleMitarbeiter();
            populateStundenliste();
            ToastNotification.success(this, "Stundenliste aktualisiert.");
        } catch (Exception e) {
            ToastNotification.error(this, "Aktualisieren fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Entfernt den ausgewählten (bereits gekündigten) Mitarbeiter-Eintrag aus der
     * Stundenliste. Aktive Mitarbeiter werden bewusst geschützt, damit man nicht
     * versehentlich einen laufenden Eintrag entfernt.
     */
    private void stundenlisteZeileLoeschen() {
        // Only inactive employees can be hidden; active ones are refused with a warning.
        int viewRow = stundenlisteTable.getSelectedRow();
        if (viewRow == -1) {
            ToastNotification.warning(this, "Bitte eine Zeile auswählen.");
            return;
        }
        // Beim Sortieren der Tabelle entspricht die sichtbare Zeile nicht der
        // Modelzeile – darum in den Modellindex umrechnen.
        int row = stundenlisteTable.convertRowIndexToModel(viewRow);
        int nr = (Integer) stundenlisteTableModel.getValueAt(row, 0);
        Mitarbeiter m = findMitarbeiterByNr(nr);
        if (m == null || m.isAktiv()) {
            ToastNotification.warning(this, "Nur gekündigte Mitarbeiter können hier entfernt werden.");
            return;
        }
        // Nur vormerken – die Zeile verschwindet sofort und wird ab jetzt nicht mehr
        // neu eingetragen.
        stundenlisteAusgeblendet.add(nr);
        populateStundenliste();
    }

    /**
     * Active employees always appear; inactive ones unless hidden. Rows sort by location, then
     * internal number, and the summary counts exactly these rows.
     */
    private void populateStundenliste() {
        if (stundenlisteTableModel == null) return;
        stundenlisteTableModel.setRowCount(0);

        // Aktive bleiben immer sichtbar; gekündigte nur, solange sie nicht
        // ausgeblendet wurden.
        List<Mitarbeiter> angezeigt = mitarbeiterListe.stream()
                .filter(m -> m != null && (m.isAktiv()
                        || !stundenlisteAusgeblendet.contains(m.getMitarbeiterNummer())))
                .sorted(Comparator.comparing((Mitarbeiter m) -> m.getStandort() != null ? m.getStandort() : "")
                        .thenComparing(Mitarbeiter::getMitarbeiterNummer))
                .collect(Collectors.toList());

        angezeigt.forEach(m -> {
            // Stundenliste-spezifische Werte haben Vorrang vor den allgemeinen Feldern.
            Double anzeigeStunden = m.getStundenlisteStunden() != null
                    ? m.getStundenlisteStunden() : m.getStunden();
            Boolean anzeigeZuschlaege = m.getStundenlisteZuschlaege() != null
                    ? m.getStundenlisteZuschlaege() : m.getZuschlaege();
            stundenlisteTableModel.addRow(new Object[]{
                    m.getMitarbeiterNummer(),
                    m.getName(),
                    m.getStandort(),
                    anzeigeStunden != null ? String.format(Locale.US, "%.1f", anzeigeStunden) : "0",
                    Boolean.TRUE.equals(anzeigeZuschlaege),
                    m.getStundenlisteNotiz() != null ? m.getStundenlisteNotiz() : ""
            });
        });
        // Summary per Standort
        if (stundenlisteSummeLabel != null) {
            stundenlisteSummeLabel.setText(standortZusammenfassung(angezeigt));
        }
    }

    /**
     * Writes the row's list-specific hours, surcharge flag and note into the cached employee and
     * saves it synchronously. The cached object is changed before saving, so after a failed save
     * it holds the new values until the next reload.
     */
    private void stundenlisteZeileSpeichern(int row) {
        try {
            int nr = (int) stundenlisteTableModel.getValueAt(row, 0);
            Mitarbeiter m = findMitarbeiterByNr(nr);
            if (m == null) return;
            // Was in der Stundenliste geändert wird, gehört ausschließlich zur
            // Stundenliste.
            String stundenText = String.valueOf(stundenlisteTableModel.getValueAt(row, 3)).trim()
                    .replace(",", ".");
            // An empty cell keeps the previous list-specific hours, as does unparseable text;
            // "7,5" is accepted and stored as 7.5. Unchanged display text keeps the exact value:
            // 7.25 is shown as "7.3" and stays 7.25 when only the note is edited.
            Double bisher = m.getStundenlisteStunden() != null ? m.getStundenlisteStunden() : m.getStunden();
            String bisherText = bisher != null ? String.format(Locale.US, "%.1f", bisher) : "0";
            if (!stundenText.isEmpty()) {
                try {
                    m.setStundenlisteStunden(stundenText.equals(bisherText) && bisher != null
                            ? bisher : Double.parseDouble(stundenText));
                } catch (NumberFormatException ignored) {
                    // unlesbarer Wert – lieber nichts ändern als Käse zu speichern
                }
            }

            // Editing any of the three editable cells writes all three back. A null general
            // Zuschläge becomes an explicit false.
            m.setStundenlisteZuschlaege(Boolean.TRUE.equals(stundenlisteTableModel.getValueAt(row, 4)));
            m.setStundenlisteNotiz(String.valueOf(stundenlisteTableModel.getValueAt(row, 5)));
            dbService.updateMitarbeiter(m);
        } catch (Exception e) {
            ToastNotification.error(this, "Fehler beim Speichern: " + e.getMessage());
        }
    }

    /**
     * Builds the PDF from the same filtered, sorted list as the table and mails it synchronously;
     * the address only has to contain "@".
     */
    private void stundenlistePdfSenden() {
        String email = stundenlisteEmailField.getText().trim();
        if (email.isEmpty() || !email.contains("@")) {
            ToastNotification.warning(this, "Bitte eine gültige E-Mail-Adresse eingeben.");
            return;
        }
        // Gleiche sortierte, gefilterte Liste wie die Tabelle (ausgeblendete
        // Gekündigte bleiben draußen).
        List<Mitarbeiter> sortiert = mitarbeiterListe.stream()
                .filter(m -> m != null && (m.isAktiv()
                        || !stundenlisteAusgeblendet.contains(m.getMitarbeiterNummer())))
                .sorted(Comparator.comparing((Mitarbeiter m) -> m.getStandort() != null ? m.getStandort() : "")
                        .thenComparing(Mitarbeiter::getMitarbeiterNummer))
                .collect(Collectors.toList());
        String pdfPath = pdfGenerator.erstelleStundenlistePDF(sortiert);
        if (pdfPath == null) { ToastNotification.error(this, "PDF konnte nicht erstellt werden."); return; }

        String heute = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        String eigeneFirma = SessionManager.getFirmenName();
        boolean erfolg = emailSender.sendePDF(
                email,
                "Stundenliste vom " + heute,
                "Anbei die aktuelle Stundenliste.\n\nMit freundlichen Grüßen\n"
                + (eigeneFirma != null ? eigeneFirma : "Musterfirma"),
                pdfPath
        );
        if (erfolg) {
            ToastNotification.success(this, "Stundenliste an " + email + " gesendet.");
        } else {
            String error = emailSender.getLastError();
            ToastNotification.error(this, "Senden fehlgeschlagen: "
                    + (error != null ? error : "unbekannter Fehler"));
        }
    }

    // Modern Card Style Panel Creator
    private JPanel createListePanel() {
        // Search, buttons and a table of all cached employees with a location and salary summary.
        // Actions read the selected row's internal number, and the search rebuilds the model
        // rather than filtering the view.
        JPanel p = new JPanel(new BorderLayout(0, 15));
        p.setBackground(UIConstants.BG_DARK);
        p.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));

        // Top Bar: Search & Actions
        JPanel topBar = new JPanel(new MigLayout("insets 0, hidemode 3", "[][grow][][][]"));
        topBar.setOpaque(false);

        searchField = UIConstants.createTextField("Suchen...");
        searchField.setPreferredSize(new Dimension(250, 35));
        topBar.add(searchField, "w 250!");

        JButton refBtn = UIConstants.createIconButton("refresh", "Aktualisieren");
        refBtn.addActionListener(e -> refreshTable());
        topBar.add(refBtn, "gapleft 10");

        JButton editBtn = UIConstants.createButton("Bearbeiten", "edit", UIConstants.WARNING, UIConstants.WARNING_HOVER);
        editBtn.addActionListener(e -> oeffneBearbeitenDialog());
        topBar.add(editBtn, "pushx, align right");

        JButton delBtn = UIConstants.createButton("Löschen", "delete", UIConstants.DANGER, UIConstants.DANGER_HOVER);
        delBtn.addActionListener(e -> loescheSelektiertenMitarbeiter());
        delBtn.setVisible(SessionManager.isChef());
        topBar.add(delBtn);

        // Fahrer in der App abmelden
        JButton sperrenBtn = UIConstants.createButton("Vom Handy abmelden", "logout",
                UIConstants.WARNING, UIConstants.WARNING_HOVER);
        sperrenBtn.setToolTipText("Fahrer in der App abmelden (z.B. bei \"bereits auf einem anderen Gerät angemeldet\" oder verlorenem Handy)");
        sperrenBtn.addActionListener(e -> geraetSperren());
        topBar.add(sperrenBtn);

        JButton unterlagenBtn = UIConstants.createButton("Unterlagen", "document",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        unterlagenBtn.setToolTipText("Führerschein, P-Schein, Arbeitsvertrag, Ausweis (mit Ablaufdatum)");
        unterlagenBtn.addActionListener(e -> oeffneMitarbeiterUnterlagen());
        topBar.add(unterlagenBtn);

        p.add(topBar, BorderLayout.NORTH);

        // Table — "Gehalt" nur für Chef sichtbar
        String[] cols = { "Nr.", "PIN", "Name", "Adresse", "Ausweis-Nr.", "Geburtsdatum", "Telefon",
                          "E-Mail", "Gehalt", "Standort", "Eintritt", "Status", "Tätigkeit" };
        // Nicht editierbar + "Nr." richtig sortieren (Zahl statt Text)
        tableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
            @Override public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 0 ? Integer.class : String.class;   // "Nr." numerisch sortieren
            }
        };
        // Abwesende Fahrer farbig markieren (wer fehlt, ist sofort erkennbar):
        // KRANK hat Vorrang vor URLAUB.
        // Tooltip aus urlaubText.
        mitarbeiterTable = new JTable(tableModel) {
            @Override public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                // Sick colouring wins over holiday; a selected row keeps its selection colour but
                // still gets the tooltip.
                Component c = super.prepareRenderer(renderer, row, column);
                Object nr = getModel().getValueAt(convertRowIndexToModel(row), 0);
                if (krank(nr)) {
                    if (!isRowSelected(row))
                        c.setBackground(UIConstants.mische(UIConstants.DANGER, UIConstants.BG_CARD, 0.22f));
                    if (c instanceof JComponent jc) jc.setToolTipText(urlaubText.get(nr));
                } else if (imUrlaub(nr)) {
                    if (!isRowSelected(row))
                        c.setBackground(UIConstants.mische(UIConstants.WARNING, UIConstants.BG_CARD, 0.28f));
                    if (c instanceof JComponent jc) jc.setToolTipText(urlaubText.get(nr));
                }
                return c;
            }
        };
        // Menu actions work on the selection, which rechtsklickMenue sets to the clicked row
        // first.
        rechtsklickMenue(mitarbeiterTable, r -> {
            JPopupMenu menu = new JPopupMenu();
            menu.add(menuePunkt("Bearbeiten", "edit", this::oeffneBearbeitenDialog));
            menu.add(menuePunkt("Unterlagen", "document", this::oeffneMitarbeiterUnterlagen));
            // Tätigkeit umstellen → Büro-Mitarbeiter erscheinen dann nicht mehr in der Uber-Abrechnung
            Mitarbeiter mr = findMitarbeiterByNr((int) tableModel.getValueAt(r, 0));
            if (mr != null) {
                menu.add(menuePunkt(mr.isBuero() ? "Als Fahrer einstufen" : "Als Büro einstufen",
                        mr.isBuero() ? "car" : "people",
                        () -> taetigkeitSetzen(mr, mr.isBuero() ? "FAHRER" : "BUERO")));
            }
            menu.addSeparator();
            menu.add(menuePunkt("Vom Handy abmelden", "logout", this::geraetSperren));
            return menu;
        });
        // Tätigkeit farblich hervorheben: Fahrer = ACCENT, Büro = INFO
        int taetigkeitSpalte = tableModel.getColumnCount() - 1;
        mitarbeiterTable.getColumnModel().getColumn(taetigkeitSpalte).setCellRenderer(new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, "● " + v, s, f, r, c);
                boolean buero = "Büro".equals(v);
                setForeground(buero ? UIConstants.INFO : UIConstants.ACCENT);
                setFont(UIConstants.FONT_TABLE.deriveFont(Font.BOLD));
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                setToolTipText("Klicken zum Ändern (Büro erscheint nicht in der Uber-Abrechnung)");
                if (!s) setBackground(r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE);
                return this;
            }
        });
        mitarbeiterTable.getColumnModel().getColumn(taetigkeitSpalte).setPreferredWidth(95);
        // Klick auf den Tätigkeit-Chip öffnet ein Auswahl-Menü (Fahrer / Büro), Doppelklick sonst den Bearbeiten-Dialog
        mitarbeiterTable.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A double-click outside the activity column opens the edit dialog; a single click
                // in that column opens the Fahrer/Büro menu below the cell.
                if (e.getButton() != MouseEvent.BUTTON1) return;
                int r = mitarbeiterTable.rowAtPoint(e.getPoint());
                int col = mitarbeiterTable.columnAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && r >= 0 && col >= 0 && mitarbeiterTable.convertColumnIndexToModel(col) != taetigkeitSpalte) { oeffneBearbeitenDialog(); return; }
                if (r < 0 || col < 0 || mitarbeiterTable.convertColumnIndexToModel(col) != taetigkeitSpalte) return;
                Mitarbeiter m = findMitarbeiterByNr((int) tableModel.getValueAt(
                        mitarbeiterTable.convertRowIndexToModel(r), 0));
                if (m == null) return;
                Rectangle zelle = mitarbeiterTable.getCellRect(r, col, true);
                JPopupMenu menu = new JPopupMenu();
                for (String[] o : new String[][] { { "FAHRER", "Fahrer" }, { "BUERO", "Büro" } }) {
                    JMenuItem it = new JMenuItem("● " + o[1]);
                    it.setForeground("BUERO".equals(o[0]) ? UIConstants.INFO : UIConstants.ACCENT);
                    it.setFont(UIConstants.FONT_TABLE.deriveFont(Font.BOLD));
                    it.setPreferredSize(new Dimension(Math.max(zelle.width, 110), 32));
                    if (o[0].equals(m.isBuero() ? "BUERO" : "FAHRER"))
                        it.setBackground(UIConstants.ACCENT_SOFT);
                    it.addActionListener(ev -> taetigkeitSetzen(m, o[0]));
                    menu.add(it);
                }
                menu.show(mitarbeiterTable, zelle.x, zelle.y + zelle.height);
            }
        });
        mitarbeiterTable.getColumnModel().getColumn(0).setPreferredWidth(65);
        mitarbeiterTable.getColumnModel().getColumn(0).setMaxWidth(75);
        mitarbeiterTable.getColumnModel().getColumn(1).setPreferredWidth(60);
        mitarbeiterTable.getColumnModel().getColumn(1).setMaxWidth(70);

        // Sortierung: Spalte Standort → nach Standort, innerhalb eines Standorts nach Nr.
        // Spalte "Nr." sortiert NUMERISCH statt als Text ("16" < "2").
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(tableModel) {
            /** Erst-Klick auf Standort = aufsteigend; erneuter Klick kehrt die Reihenfolge um. */
            @Override public void toggleSortOrder(int column) {
                if (column == 9) {   // Standort
                    List<? extends RowSorter.SortKey> aktuell = getSortKeys();
                    SortOrder neueRichtung = SortOrder.ASCENDING;
                    if (!aktuell.isEmpty() && aktuell.get(0).getColumn() == 9
                            && aktuell.get(0).getSortOrder() == SortOrder.ASCENDING)
                        neueRichtung = SortOrder.DESCENDING;
                    List<RowSorter.SortKey> neu = new ArrayList<>();
                    neu.add(new RowSorter.SortKey(9, neueRichtung));     // primaer nach Standort…
                    neu.add(new RowSorter.SortKey(0, SortOrder.ASCENDING)); // …sekundaer nach Nr.
                    setSortKeys(neu);
                } else {
                    super.toggleSortOrder(column);
                }
            }
        };
        // Datumsspalten (Geburtsdatum/Eintritt) NACH DATUM sortieren statt als Text:
        // sonst steht "02.10.1997" zwischen "29.09.1980" und "30.09.1980". Ungueltige/leere
        // Werte ans Ende.
        Comparator<Object> nachDatum = (a, b) -> {
            LocalDate dA = parseDatumFlexibel(a == null ? null : a.toString());
            LocalDate dB = parseDatumFlexibel(b == null ? null : b.toString());
            if (dA == null && dB == null) return 0;
            if (dA == null) return 1;
            if (dB == null) return -1;
            return dA.compareTo(dB);
        };
        sorter.setComparator(5, nachDatum);    // Geburtsdatum
        sorter.setComparator(10, nachDatum);   // Eintritt
        // Gehalt numerisch statt alphabetisch sortieren
        sorter.setComparator(8, (a, b) -> Double.compare(alsZahl(a), alsZahl(b)));
        sorter.setComparator(0, (a, b) -> {
            // Nach Standort-Nr. sortieren, ohne Standort-Nr. nach der eigenen Nummer
            int nrA = (int) a, nrB = (int) b;
            Mitarbeiter mA = findMitarbeiterByNr(nrA), mB = findMitarbeiterByNr(nrB);
            int anzeigeA = (mA != null && mA.getStandortNr() != null) ? mA.getStandortNr() : nrA;
            int anzeigeB = (mB != null && mB.getStandortNr() != null) ? mB.getStandortNr() : nrB;
            return Integer.compare(anzeigeA, anzeigeB);
        });
        mitarbeiterTable.setRowSorter(sorter);

        // Gehalt-Spalte nur für Chef sichtbar.
        // Die Modell-Spalte bleibt erhalten, nur die Ansicht blendet sie aus.
        if (!SessionManager.isChef()) {
            // Removes view column 8 only; sorter and renderers keep working with model index 8.
            mitarbeiterTable.removeColumn(mitarbeiterTable.getColumnModel().getColumn(8));
        }

        // Spaltenauswahl und Export in der oberen Leiste
        SpaltenAuswahl mitarbeiterSpalten = new SpaltenAuswahl(mitarbeiterTable, "mitarbeiterliste");
        // Column chooser and export share grid cell 1 0 beside the search field.
        topBar.add(mitarbeiterSpalten.button(), "gapleft 8, cell 1 0");
        JButton mExportBtn = UIConstants.createIconButton("download", "Export als Excel/CSV");
        mExportBtn.addActionListener(e -> TabellenExport.exportieren(this, mitarbeiterTable, "Mitarbeiterliste"));
        topBar.add(mExportBtn, "cell 1 0");

        // Modern Table Styling
        mitarbeiterTable.setBackground(UIConstants.BG_CARD);
        mitarbeiterTable.setForeground(UIConstants.TEXT_PRIMARY);
        mitarbeiterTable.setGridColor(UIConstants.BORDER);
        mitarbeiterTable.setRowHeight(UIConstants.ROW_HEIGHT);
        mitarbeiterTable.setFont(UIConstants.FONT_TABLE);
        mitarbeiterTable.setSelectionBackground(UIConstants.ACCENT_SOFT);
        mitarbeiterTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        mitarbeiterTable.getTableHeader().setBackground(UIConstants.BG_SURFACE);
        mitarbeiterTable.getTableHeader().setForeground(UIConstants.TEXT_PRIMARY);
        mitarbeiterTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);

        mitarbeiterTable.setDefaultRenderer(Object.class, new ModernStatusRenderer());
        // Nr-Spalte ueber formatNr anzeigen. Nur Anzeige; Sortier-Comparator arbeitet auf den Rohwerten.
        mitarbeiterTable.getColumnModel().getColumn(0).setCellRenderer(new NrStandortRenderer());
        // Standort als farbiger Chip statt Klartext
        for (int i = 0; i < mitarbeiterTable.getColumnModel().getColumnCount(); i++) {
            TableColumn col = mitarbeiterTable.getColumnModel().getColumn(i);
            if (col.getModelIndex() == 9) col.setCellRenderer(new UIConstants.StandortChipRenderer());
        }

        JScrollPane scroll = new JScrollPane(mitarbeiterTable);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        // Leerer Bestand: Hinweis statt leerem Tabellenkopf
        p.add(UIConstants.mitLeerHinweis(scroll, mitarbeiterTable, "people",
                () -> searchField != null && !searchField.getText().isBlank()
                ? "Kein Mitarbeiter passt zur Suche."
                : "Noch keine Mitarbeiter – über „Einstellen“ anlegen."), BorderLayout.CENTER);

        mitarbeiterSummeLabel = new JLabel(" ");
        mitarbeiterSummeLabel.setFont(UIConstants.FONT_SMALL);
        mitarbeiterSummeLabel.setForeground(UIConstants.TEXT_SECONDARY);
        mitarbeiterSummeLabel.setBorder(BorderFactory.createEmptyBorder(10, 2, 0, 0));
        p.add(mitarbeiterSummeLabel, BorderLayout.SOUTH);

        // Events
        searchField.addKeyListener(new KeyAdapter() {
            // The search text is lowercased here because filterTable compares lowercased name and
            // address.
            public void keyReleased(KeyEvent e) { String s = searchField.getText().toLowerCase(); filterTable(s); }
        });

        return p;
    }

    /**
     * Mitarbeiterliste oeffnen, nach dem Namen filtern und die Person markieren.
     */
    private void sucheMitarbeiterOeffnen(Mitarbeiter m) {
        // Switches the card directly instead of through showPanel, so no reload runs and the
        // filtered view stays. The employee's row is selected and scrolled into view when the
        // filter kept it.
        setActiveButton(btnMitarbeiter);
        cardLayout.show(contentPanel, "Mitarbeiterliste");
        String name = m.getName() == null ? "" : m.getName();
        if (searchField != null) searchField.setText(name);
        filterTable(name.toLowerCase());
        // Person in der (gefilterten) Tabelle markieren, damit sie sofort ins Auge springt
        for (int r = 0; r < tableModel.getRowCount(); r++) {
            if (Integer.valueOf(m.getMitarbeiterNummer()).equals(tableModel.getValueAt(r, 0))) {
                int v = mitarbeiterTable.convertRowIndexToView(r);
                if (v >= 0) {
                    mitarbeiterTable.setRowSelectionInterval(v, v);
                    mitarbeiterTable.scrollRectToVisible(mitarbeiterTable.getCellRect(v, 0, true));
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the model from the cache, keeping employees whose name or address contains the
     * lowercased search text; an empty text keeps all. The summary covers exactly these rows, with
     * salary totals for the chef.
     */
    private void filterTable(String search) {
        tableModel.setRowCount(0);
        // Nur die tatsaechlich gelisteten Mitarbeiter gehen in die Zusammenfassung ein,
        // damit sie zur Ansicht passt.
        List<Mitarbeiter> angezeigt = new ArrayList<>();
        for (Mitarbeiter m : mitarbeiterListe) {
            String name = m.getName() != null ? m.getName().toLowerCase() : "";
            String adresse = m.getAdresse() != null ? m.getAdresse().toLowerCase() : "";
            if (!name.contains(search) && !adresse.contains(search)) {
                continue;
            }
            String pin = (m.getPassword() != null) ? m.getPassword() : "-----";
            tableModel.addRow(new Object[] {
                m.getMitarbeiterNummer(),   // Integer → Spalte 0 richtig numerisch (siehe getColumnClass)
                pin,
                m.getName(),
                m.getAdresse(),
                m.getAusweisNummer(),
                m.getGeburtsdatum(),
                m.getTelefon(),
                m.getEmail(),
                String.format("%.2f", m.getGehalt()),
                m.getStandort(),
                m.getEinstellungsDatum(),
                m.isAktiv() ? "AKTIV" : "INAKTIV",
                m.isBuero() ? "Büro" : "Fahrer"
            });
            angezeigt.add(m);
        }
        if (mitarbeiterSummeLabel != null) {
            String text = standortZusammenfassung(angezeigt);
            // Lohnsumme nur fuer den Chef: gruen die Summe der AKTIVEN Mitarbeiter,
            // grau zusaetzlich die Summe inkl. Inaktiver, falls abweichend.
            if (SessionManager.isChef()) {
                double aktiv = 0, alle = 0;
                for (Mitarbeiter m : angezeigt) {
                    alle += m.getGehalt();
                    if (m.isAktiv()) aktiv += m.getGehalt();
                }
                NumberFormat f = NumberFormat.getCurrencyInstance(Locale.GERMANY);
                String gruen = String.format("#%06X", UIConstants.ACCENT.getRGB() & 0xFFFFFF);
                text = "<html>" + text + "   •   <b><font color='" + gruen + "'>Löhne gesamt (aktive): "
                        + f.format(aktiv) + "</font></b>"
                        + (alle != aktiv ? "   <font color='gray'>(inkl. Inaktive: " + f.format(alle) + ")</font>" : "")
                        + "</html>";
            }
            mitarbeiterSummeLabel.setText(text);
        }
        nrVorschlagAktualisieren(true);
    }

    /** Anzahl je Standort → "Standort 13: 4   •   Standort 14: 3   •   Gesamt: 7". */
    private String standortZusammenfassung(List<Mitarbeiter> liste) {
        // Employees at "13" (4) and "14" (3) give "13: 4 • 14: 3 • Gesamt: 7"; entries are sorted
        // by location name.
        Map<String, Long> proStandort = liste.stream()
            .collect(Collectors.groupingBy(
                m -> (m.getStandort() == null || m.getStandort().isBlank()) ? "Ohne Standort" : m.getStandort(),
                LinkedHashMap::new, Collectors.counting()));
        StringBuilder sb = new StringBuilder();
        proStandort.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            if (sb.length() > 0) sb.append("   •   ");
            sb.append(e.getKey()).append(": ").append(e.getValue());
        });
        if (sb.length() > 0) sb.append("   •   ");
        sb.append("Gesamt: ").append(liste.size());
        return sb.toString();
    }

    /**
     * Loads the cache and gives every employee without a PIN a fresh one, saved one by one.
     * Combos, tables and dashboard are refreshed afterwards; an expired session is handed to
     * handleIfUnauthorized instead of an error toast.
     */
    public void ladeDaten() {
        try {
            mitarbeiterListe = dbService.ladeAlleMitarbeiter();

            // WICHTIG: Prüfe auf leere PINs und generiere neue
            boolean pinsGeneriert = false;
            for (Mitarbeiter m : mitarbeiterListe) {
                if (m.getPassword() == null || m.getPassword().trim().isEmpty()) {
                    String pin = generiereZufaelligePin();
                    m.setPassword(pin);
                    try {
                        dbService.updateMitarbeiter(m);
                        pinsGeneriert = true;
                        System.out.println("PIN generiert für " + m.getName());
                    } catch (Exception e) {
                        // The table must not show a PIN the server does not have.
                        m.setPassword(null);
                        System.err.println("Fehler beim Speichern der PIN für " + m.getName());
                    }
                }
            }

            // The list is reloaded only if at least one save succeeded. A PIN whose save failed
            // shows empty.
            if (pinsGeneriert) {
                mitarbeiterListe = dbService.ladeAlleMitarbeiter();
            }

            populateKuendigenCombo();
            filterTable(searchField != null ? searchField.getText().toLowerCase() : "");

            updateDashboardStats();
            updateStatus("Verbunden", UIConstants.SUCCESS);
            ToastNotification.info(this, "Daten erfolgreich geladen.");
        } catch (Exception e) {
            if (handleIfUnauthorized(e)) return;
            updateStatus("Fehler: " + e.getMessage(), UIConstants.DANGER);
            ToastNotification.error(this, "Fehler beim Laden der Daten!");
        }
    }

    public void refreshTable() {
        // Absences load in the background while the employee list loads synchronously on this
        // thread.
        urlaubImHintergrundLaden();
        try {
            ArrayList<Mitarbeiter> geladen = dbService.ladeAlleMitarbeiter();
            // A null result skips every update, so list, table and combo keep their old contents.
            if (geladen != null) {
                mitarbeiterListe = geladen;
                if (mitarbeiterCombo != null) {
                    mitarbeiterCombo.removeAllItems();
                    // The termination combo is refilled with active employees without the search
                    // filter.
                    for (Mitarbeiter m : mitarbeiterListe) {
                        if (m != null && m.isAktiv()) {
                            mitarbeiterCombo.addItem(comboLabel(m));
                        }
                    }
                }
                filterTable(searchField != null ? searchField.getText().toLowerCase() : "");
                updateDashboardStats();
                populateAbrechnungAlleFahrer();
                populateStundenliste();
            }
        } catch (Exception e) {
            if (handleIfUnauthorized(e)) return;
            ToastNotification.error(this, "Fehler beim Aktualisieren.");
        }
    }

    // ========== Session-Ablauf ==========

    /** Gesetzt, sobald eine abgelaufene Sitzung das Fenster schließt: nur ein Anmeldefenster. */
    private boolean sitzungBeendet;

    /**
     * Prüft, ob die Exception eine abgelaufene Sitzung meldet. In dem Fall wird ein Hinweis
     * gezeigt und nach kurzem Delay das Fenster geschlossen und die LoginFrame neu geöffnet.
     *
     * @param e beliebige Exception
     * @return {@code true} wenn die Exception eine Unauthorized war (Logout eingeleitet),
     *         {@code false} sonst
     */
    private boolean handleIfUnauthorized(Exception e) {
        if (e instanceof UnauthorizedException) {
            // A second unauthorized error during the delay returns true without another toast or
            // logout.
            if (sitzungBeendet) return true;
            sitzungBeendet = true;
            SessionManager.clear();
            hintergrundStoppen();
            // Toast zeigen, dann Fenster schliessen + LoginFrame neu oeffnen.
            ToastNotification.error(this, "Sitzung abgelaufen, bitte erneut anmelden.");
            // The timer is single-shot and fires on the Swing event thread after 1200 ms, so the
            // toast stays visible before the window is disposed. Without setRepeats(false) a new
            // LoginFrame would open every 1.2 seconds. abmelden() also stops the timers the
            // constructor started after the first stop.
            Timer t = new Timer(1200, ev -> abmelden());
            t.setRepeats(false);
            t.start();
            return true;
        }
        return false;
    }

    /**
     * Liest den aktuellen Text eines Formularfelds — egal ob Textfeld oder Combo.
     *
     * @param c das Quellfeld
     * @return getrimmter Feldinhalt
     */
    private static String feldText(JComponent c) {
        // Text fields and editable combos give their trimmed text; non-editable combos give the
        // selected item; other components give "".
        if (c instanceof JTextComponent t) {
            return t.getText().trim();
        }
        if (c instanceof JComboBox<?> cb) {
            Object v = (cb.isEditable() && cb.getEditor().getEditorComponent() instanceof JTextField ed)
                    ? ed.getText() : cb.getSelectedItem();
            return v == null ? "" : v.toString().trim();
        }
        return "";
    }

    /**
     * Rahmt ein Pflichtfeld rot ein (insb. bei fehlenden Eingaben). Der rote Rahmen verschwindet, 
     * sobald der Benutzer das Feld ändert.
     *
     * @param c das zu markierende Feld
     * @param fehler {@code true} = Feld als fehlerhaft anzeigen
     */
    private static void markiereFehler(JComponent c, boolean fehler) {
        // The listeners are attached only once per component, marked by the client property; any
        // edit or combo action removes the red outline again.
        c.putClientProperty("JComponent.outline", fehler ? "error" : null);
        if (!fehler || Boolean.TRUE.equals(c.getClientProperty("fehlerZuruecksetzen"))) {
            return;
        }
        c.putClientProperty("fehlerZuruecksetzen", true);
        Runnable weg = () -> c.putClientProperty("JComponent.outline", null);
        JTextComponent tc = (c instanceof JTextComponent t) ? t
                : (c instanceof JComboBox<?> cb && cb.getEditor().getEditorComponent() instanceof JTextField ed) ? ed : null;
        if (tc != null) {
            tc.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    weg.run();
                }
                @Override
                public void removeUpdate(DocumentEvent e) {
                    weg.run();
                }
                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        if (c instanceof JComboBox<?> cb) {
            cb.addActionListener(e -> weg.run());
        }
    }

    /**
     * Legt ein frisch erzeugtes PDF im Hintergrund bei den digitalen Unterlagen ab. Schlägt die
     * Ablage fehl, erfährt der Benutzer es nur per Hinweis.
     *
     * @param nr Mitarbeiternummer
     * @param art Dokumentart ({@code stammdatenblatt}, {@code kuendigung} …)
     * @param pdfPath Pfad zum frisch erzeugten PDF
     */
    private void dokumentAblegen(int nr, String art, String pdfPath) {
        // Stores the PDF in a background thread; a failure only shows a warning, and a null path
        // does nothing.
        if (pdfPath == null) {
            return;
        }
        new Thread(() -> {
            try {
                dbService.legeErstelltesDokumentAb(nr, art, new File(pdfPath));
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> ToastNotification.warning(this,
                        "PDF erstellt, konnte aber nicht bei den Unterlagen abgelegt werden: "
                        + e.getMessage()));
            }
        }, "dokument-ablegen").start();
    }

    /**
     * Checks required fields in form order, marking each failing one; the first failing field gets
     * focus.
     */
    private void mitarbeiterEinstellen() {
        // Pflichtfelder prüfen, Formate markieren und fehlende Eingaben gesammelt melden.
        List<String> fehlt = new ArrayList<>();
        LinkedHashMap<String, JComponent> pflicht = new LinkedHashMap<>();
        pflicht.put("Name", nameField);
        pflicht.put("Geburtsdatum", geburtsdatumField);
        pflicht.put("Geburtsort", geburtsortField);
        pflicht.put("Adresse", adresseField);
        pflicht.put("Ausweisnummer", ausweisField);
        pflicht.put("Standort", standortCombo);
        pflicht.put("Nr. am Standort", nrField);
        pflicht.put("Eintrittsdatum", datumField);
        pflicht.put("SV-Nummer", svNrField);
        pflicht.put("Steuer-ID", steuerIdField);
        pflicht.put("Krankenkasse", krankenkasseField);
        // Das Gehalt ist nur für den Chef ein Pflichtfeld.
        if (SessionManager.isChef()) {
            pflicht.put("Gehalt", gehaltField);
        }
        pflicht.put("PDF senden an", einstellenVersandEmailField);
        for (Map.Entry<String, JComponent> e : pflicht.entrySet()) {
            String wert = feldText(e.getValue());
            boolean ok = !wert.isEmpty();
            if (ok && e.getValue() == nrField) {
                // Number 1 to 6 digits; dates through parseEnddatum, so "03.2025" also passes;
                // salary "1200,5" passes but "1.200,00" fails; the mail address needs "@".
                ok = wert.matches("\\d{1,6}");
            }
            if (ok && (e.getValue() == geburtsdatumField || e.getValue() == datumField)) {
                ok = parseEnddatum(wert) != null;
            }
            if (ok && e.getValue() == gehaltField) {
                ok = wert.replace(",", ".").matches("\\d+(\\.\\d{1,2})?");
            }
            if (ok && e.getValue() == einstellenVersandEmailField) {
                ok = wert.contains("@");
            }
            markiereFehler(e.getValue(), !ok);
            if (!ok) {
                fehlt.add(e.getKey());
            }
        }
        if (!fehlt.isEmpty()) {
            ToastNotification.warning(this, "Bitte prüfen: " + String.join(", ", fehlt));
            JComponent erstes = pflicht.get(fehlt.get(0));
            if (erstes != null) {
                erstes.requestFocusInWindow();
            }
            return;
        }
        String versandEmail = einstellenVersandEmailField.getText().trim();

        try {
            // Prüfen ob Standort + Nr bereits existiert
            int standortNr = Integer.parseInt(nrField.getText().trim());
            String standort = (String) standortCombo.getSelectedItem();

            boolean belegt = mitarbeiterListe.stream()
                    .anyMatch(m -> m != null && standort != null && standort.equals(m.getStandort())
                    && m.getStandortNr() != null && m.getStandortNr() == standortNr);
            if (belegt) {
                ToastNotification.error(this, "Nr. " + standortNr + " ist am Standort "
                        + standort + " bereits vergeben!");
                return;
            }

            // Interne Nummer generieren und als mitarbeiter_nr verwenden
            int internNr = mitarbeiterListe.stream()
                    .mapToInt(Mitarbeiter::getMitarbeiterNummer)
                    .max().orElse(0) + 1;
            double gehalt = Double.parseDouble(
                    gehaltField.getText().trim().replace(",", "."));

            // PIN generieren (5-stellig, numerisch)
            String pin = generiereZufaelligePin();

            Mitarbeiter m = new Mitarbeiter(
                    internNr,
                    nameField.getText().trim(),
                    adresseField.getText().trim(),
                    geburtsdatumField.getText().trim(),
                    geburtsortField.getText().trim(),
                    ausweisField.getText().trim(),
                    svNrField.getText().trim(),
                    steuerIdField.getText().trim(),
                    (int) steuerklasseCombo.getSelectedItem(),
                    false, false,
                    krankenkasseField.getText().trim(),
                    (int) kinderCombo.getSelectedItem(),
                    false,
                    telefonField.getText().trim(),
                    emailField.getText().trim(),
                    gehalt,
                    standort,
                    datumField.getText().trim()
            );
            m.setPassword(pin);
            m.setStandortNr(standortNr);

            // Individueller Urlaubsanspruch (nur übernommen, wenn eine Zahl eingegeben wurde)
            String utText = urlaubstageField.getText().trim();
            // Holiday entitlement is stored only for one to three digits; other text is ignored.
            if (utText.matches("\\d{1,3}")) {
                m.setUrlaubstageJahr(Integer.parseInt(utText));
            }
            String stundenText = stundenMonatlichField.getText().trim().replace(",", ".");
            if (!stundenText.isEmpty()) {
                try {
                    m.setStunden(Double.parseDouble(stundenText));
                } catch (NumberFormatException ignored) {
                }
            }
            m.setZuschlaege(zuschlaegeCheckbox.isSelected());
            // Hinweis: Stunden für den Eintrittsmonat anteilig berechnen.
            String aktMonat = new SimpleDateFormat("MMMM yyyy", Locale.GERMAN).format(new Date());
            m.setNotizen("Stunden für " + aktMonat + " anteilig berechnen (Eintritt unterjährig)");

            // Order: save, PDF, store PDF, mail, show PIN, clear form, reload. Mail and PDF
            // failures only warn, because the employee is already saved.
            dbService.speichereMitarbeiter(m);
            String pdfPath = pdfGenerator.erstelleEinstellungsPDF(m);
            dokumentAblegen(m.getMitarbeiterNummer(), "stammdatenblatt", pdfPath);
            if (pdfPath != null) {
                // Stammdaten-PDF an die eingegebene Adresse schicken.
                String firmaEinstellen = pdfGenerator.firmenName(m.getStandort());
                String subject = "Neueinstellung: " + m.getName() + " – " + firmaEinstellen;
                String eintritt = m.getEinstellungsDatum() != null && !m.getEinstellungsDatum().isBlank()
                        ? " zum " + m.getEinstellungsDatum() : "";
                String body = "Sehr geehrte Damen und Herren,\n\n"
                        + "wir haben " + m.getName() + eintritt + " neu eingestellt.\n"
                        + "Im Anhang finden Sie das Einstellungsdokument mit allen Daten.\n"
                        + "Wir bitten Sie, die Anmeldung vorzunehmen.\n\n"
                        + "Mit freundlichen Grüßen\n" + firmaEinstellen;
                boolean emailErfolg = emailSender.sendePDF(versandEmail, subject, body, pdfPath);
                if (!emailErfolg) {
                    String error = emailSender.getLastError();
                    if (error == null || error.isEmpty()) {
                        error = "E-Mail konnte nicht gesendet werden.";
                    }
                    ToastNotification.warning(this, "Mitarbeiter gespeichert, aber E-Mail konnte nicht gesendet werden: " + error);
                }
            } else {
                ToastNotification.warning(this, "Mitarbeiter gespeichert, aber PDF konnte nicht erstellt werden.");
            }
            // PIN anzeigen
            zeigePinDialog(m.getName(), pin);

            clearEinstellenForm();
            ladeDaten();
        } catch (NumberFormatException ex) {
            ToastNotification.error(this, "Gültige Zahlen eingeben (Gehalt/Nr)!");
        } catch (Exception ex) {
            ToastNotification.error(this, "Datenbankfehler: " + ex.getMessage());
        }
    }

    /**
     * Generiert eine zufällige 5-stellige PIN.
     */
    private String generiereZufaelligePin() {
        // 10000 plus a value below 90000 gives 10000 to 99999, always five digits.
        int pin = 10000 + new SecureRandom().nextInt(90000);
        return String.format("%05d", pin);
    }

    /**
     * Zeigt einen Dialog mit der generierten PIN.
     */
    private void zeigePinDialog(String name, String pin) {
        // Modal: returns only after OK, so the form is cleared afterwards.
        JDialog dialog = new JDialog(this, "PIN erstellt", true);
        dialog.setLayout(new BorderLayout(20, 20));
        dialog.setBackground(UIConstants.BG_DARK);

        JPanel content = new JPanel(new MigLayout("wrap 1, insets 40, gap 20", "[center]"));
        content.setBackground(UIConstants.BG_DARK);

        // Erfolg
        JLabel titleLabel = new JLabel("✓ Mitarbeiter erfolgreich angelegt");
        titleLabel.setFont(UIConstants.FONT_SUBTITLE);
        titleLabel.setForeground(UIConstants.ACCENT);
        content.add(titleLabel);

        // Name
        JLabel nameLabel = new JLabel("Mitarbeiter: " + name);
        nameLabel.setFont(UIConstants.FONT_BODY);
        nameLabel.setForeground(UIConstants.TEXT_PRIMARY);
        content.add(nameLabel, "gaptop 10");

        // PIN
        JLabel pinLabel = new JLabel("Login-PIN: " + pin);
        pinLabel.setFont(new Font("Segoe UI", Font.BOLD, 24));
        pinLabel.setForeground(UIConstants.ACCENT);
        content.add(pinLabel, "gaptop 20");

        // Info
        JLabel infoLabel = new JLabel("<html><center>Diese PIN wird für die Anmeldung<br>in der Handy-App benötigt.</center></html>");
        infoLabel.setFont(UIConstants.FONT_SMALL);
        infoLabel.setForeground(UIConstants.TEXT_SECONDARY);
        content.add(infoLabel, "gaptop 10");

        // OK Button
        JButton okBtn = UIConstants.createButton("OK", null, UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        okBtn.addActionListener(e -> dialog.dispose());
        content.add(okBtn, "gaptop 30, w 150!");

        dialog.add(content);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    // =====================================================================
    // MITARBEITER KÜNDIGEN
    // =====================================================================
    private void mitarbeiterKundigen() {
        // Pflichtfelder und Datumsformate prüfen und fehlende Eingaben gesammelt melden.
        boolean ohneMa = mitarbeiterCombo.getSelectedItem() == null;
        // Termination date required and readable; last day and mail optional but checked when
        // filled; all problems are listed together.
        String kd = kundigungsDatumField.getText().trim();
        String lt = letzterTagField.getText().trim();
        boolean kdFalsch = kd.isEmpty() || parseEnddatum(kd) == null;
        boolean ltFalsch = !lt.isEmpty() && parseEnddatum(lt) == null;
        String em = kuendigenEmailField.getText().trim();
        boolean emFalsch = !em.isEmpty() && !em.contains("@");
        markiereFehler(mitarbeiterCombo, ohneMa);
        markiereFehler(kundigungsDatumField, kdFalsch);
        markiereFehler(letzterTagField, ltFalsch);
        markiereFehler(kuendigenEmailField, emFalsch);
        if (ohneMa || kdFalsch || ltFalsch || emFalsch) {
            List<String> f = new ArrayList<>();
            if (ohneMa) f.add("Mitarbeiter");
            if (kdFalsch) f.add("Kündigungsdatum (TT.MM.JJJJ)");
            if (ltFalsch) f.add("Letzter Arbeitstag (TT.MM.JJJJ)");
            if (emFalsch) f.add("E-Mail");
            ToastNotification.warning(this, "Bitte prüfen: " + String.join(", ", f));
            return;
        }
        String zielEmail = kuendigenEmailField.getText().trim();

        String selected = mitarbeiterCombo.getSelectedItem().toString();
        Mitarbeiter m = findMitarbeiterByComboLabel(selected);
        if (m == null) {
            return;
        }
        int nr = m.getMitarbeiterNummer();
        boolean confirm = SafeDialogs.confirm(this, "Wirklich kündigen?", "Kündigung");

        if (confirm) {
            try {
                // Datum ermitteln: verwende das eingegebene Kündigungsdatum oder das heutige Datum als Fallback
                String letzterTag = letzterTagField.getText().trim();
                String kuendigungAm = kundigungsDatumField.getText().trim();
                if (parseEnddatum(kuendigungAm) == null) {
                    kuendigungAm = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                }

                // The stamp matches LETZTER_TAG and KUENDIGUNG_AM, from which the dashboard reads
                // the dates.
                String notiz = "Gekündigt am " + kuendigungAm + (letzterTag.isEmpty() ? "" : " zum " + letzterTag);
                dbService.setMitarbeiterGekuendigt(nr, notiz, kuendigungAm, letzterTag);

                // PDF Dokument für Kündigung generieren
                String pdfPath = pdfGenerator.erstelleKundigungPDF(
                        m.getMitarbeiterNummer(),
                        m.getName(),
                        zielEmail,
                        kundigungsDatumField.getText().trim(),
                        letzterTagField.getText().trim(),
                        m.getStandort());
                dokumentAblegen(m.getMitarbeiterNummer(), "kuendigung", pdfPath);

                // E-Mail nur versuchen, wenn ein PDF vorliegt und eine Adresse eingegeben wurde.
                boolean emailVersuchen = pdfPath != null && !zielEmail.isEmpty() && zielEmail.contains("@");
                boolean emailErfolg = false;
                if (emailVersuchen) {
                    String subject = "Kündigung Ihres Arbeitsverhältnisses";
                    String body = "Sehr geehrte/r " + m.getName() + ",\n\n"
                            + "anbei erhalten Sie Ihr Kündigungsschreiben.\n\n"
                            + "Mit freundlichen Grüßen\n"
                            + pdfGenerator.firmenName(m.getStandort());
                    emailErfolg = emailSender.sendePDF(zielEmail, subject, body, pdfPath);
                }
                if (emailErfolg) {
                    ToastNotification.success(this, "Mitarbeiter inaktiv gesetzt und E-Mail versendet.");
                } else if (!emailVersuchen) {
                    ToastNotification.success(this, "Mitarbeiter inaktiv gesetzt.");
                    if (pdfPath == null) {
                        ToastNotification.warning(this, "Kündigung gespeichert, aber PDF konnte nicht erstellt werden.");
                    }
                } else {
                    ToastNotification.success(this, "Mitarbeiter inaktiv gesetzt.");
                    String error = emailSender.getLastError();
                    if (error == null || error.isEmpty()) {
                        error = "E-Mail konnte nicht gesendet werden.";
                    }
                    ToastNotification.warning(this, "Kündigung gespeichert, aber E-Mail konnte nicht gesendet werden: " + error);
                }
                ladeDaten();
                kundigungsDatumField.setText("");
                letzterTagField.setText("");
                kuendigenEmailField.setText("");
            } catch (Throwable ex) {
                ex.printStackTrace();
                ToastNotification.error(this, "Fehler: " + ex.getMessage());
            }
        }
    }

    private void oeffneMitarbeiterUnterlagen() {
        // Opens the documents dialog for the selected employee; hints reload once setVisible
        // returns.
        int row = mitarbeiterTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte einen Mitarbeiter auswählen.");
            return;
        }
        int nr = (int) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 0);
        Mitarbeiter m = findMitarbeiterByNr(nr);
        if (m != null) {
            MitarbeiterUnterlagenDialog dlg = new MitarbeiterUnterlagenDialog(
                    this, dbService, nr, m.getName() != null ? m.getName() : "Nr. " + nr);
            // Individueller Urlaubsanspruch des Mitarbeiters
            dlg.setUrlaubsanspruch(m.getUrlaubstageJahr());
            // Stammdatenblatt neu erzeugen und bei den Unterlagen ablegen
            dlg.setStammdatenErzeugen(() -> {
                String pdf = pdfGenerator.erstelleEinstellungsPDF(m);
                if (pdf == null) {
                    throw new Exception("PDF konnte nicht erstellt werden.");
                }
                dbService.legeErstelltesDokumentAb(nr, "stammdatenblatt", new File(pdf));
            });
            dlg.setVisible(true);
            ladeHinweise(); // Hinweise nach Schließen des Dialogs neu laden
        }
    }

    // =====================================================================
    // BEARBEITEN-DIALOG
    // =====================================================================
    private void oeffneBearbeitenDialog() {
        // Opens the edit dialog for the selected employee; this window is passed twice, as owner
        // and as callback.
        int row = mitarbeiterTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte einen Mitarbeiter auswählen.");
            return;
        }
        int nr = (int) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 0);
        Mitarbeiter m = findMitarbeiterByNr(nr);
        if (m != null) {
            new MitarbeiterBearbeitenDialog(this, dbService, this, m).setVisible(true);
        }
    }

    // =====================================================================
    // MITARBEITER LÖSCHEN
    // =====================================================================
    private void loescheSelektiertenMitarbeiter() {
        // Deletes after confirmation and reloads all data.
        int row = mitarbeiterTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte einen Mitarbeiter auswählen.");
            return;
        }
        int nr = (int) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 0);
        String name = (String) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 2);
        if (SafeDialogs.confirm(this,
                "Mitarbeiter '" + name + "' wirklich löschen?", "Löschen")) {
            try {
                dbService.loescheMitarbeiter(nr);
                ToastNotification.success(this, "Mitarbeiter gelöscht.");
                ladeDaten();
            } catch (Throwable e) {
                e.printStackTrace();
                ToastNotification.error(this, "Fehler beim Löschen: " + e.getMessage());
            }
        }
    }

    /**
     * Setzt die Tätigkeit ("Fahrer"/"Büro") direkt aus der Mitarbeiterliste und speichert sie im
     * Hintergrund. Schlägt das Speichern fehl, wird die alte Tätigkeit wiederhergestellt.
     */
    private void taetigkeitSetzen(Mitarbeiter m, String code) {
        // Changes the cached employee first and saves in a worker; on failure the old activity is
        // restored. Office employees lose their settlement row on screen and on the server;
        // drivers get one added.
        if (code.equals(m.isBuero() ? "BUERO" : "FAHRER")) {
            return;
        }
        String alt = m.getTaetigkeit();
        m.setTaetigkeit(code);
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.updateMitarbeiter(m);
                return null;
            }
            @Override protected void done() {
                try {
                    get();
                    ToastNotification.success(MitarbeiterGUI.this,
                            m.getName() + ": " + ("BUERO".equals(code) ? "Büro" : "Fahrer"));
                    if ("BUERO".equals(code) && abrechnungTableModel != null) {
                        // Aus der Abrechnungsliste entfernen.
                        int row = abrechnungZeileVon(m.getName());
                        if (row >= 0) {
                            abrechnungServerZuruecksetzen(m.getName());
                            abrechnungTableModel.removeRow(row);
                        }
                    } else if (abrechnungTableModel != null) {
                        // Als Fahrer markiert -> taucht in der Abrechnungsliste auf.
                        populateAbrechnungAlleFahrer();
                    }
                } catch (Exception ex) {
                    m.setTaetigkeit(alt); // Zurücksetzen, damit UI mit DB konsistent bleibt
                    ToastNotification.error(MitarbeiterGUI.this, "Konnte nicht gespeichert werden.");
                }
                filterTable(searchField != null ? searchField.getText().toLowerCase() : "");
            }
        }.execute();
    }

    /**
     * Meldet das Gerät des in der Tabelle ausgewählten Mitarbeiters ab.
     */
    private void geraetSperren() {
        // Takes number and name of the selected row and continues with fahrerAbmelden.
        int row = mitarbeiterTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte einen Mitarbeiter auswählen.");
            return;
        }
        int nr = (int) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 0);
        String name = (String) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 2);
        fahrerAbmelden(nr, name);
    }

    /**
     * Fahrer in der Fahrer-App abmelden: Bestätigung, zeigt ob der Fahrer
     * gerade angemeldet ist (Auto), sperrt danach das Gerät im Hintergrund
     * und lädt die Daten neu.
     */
    private void fahrerAbmelden(int nr, String name) {
        // The online hint comes from the cached employee, not from a fresh query. Success reloads
        // the data twice: ladeDaten, then refreshTable.
        Mitarbeiter m = findMitarbeiterByNr(nr);
        boolean online = m != null && m.isOnlineApp();
        String info = online
                ? "'" + name + "' ist gerade angemeldet"
                        + (m.getAktuellesFahrzeug() != null ? " (Auto " + m.getAktuellesFahrzeug() + ")" : "") + ".\n\n"
                : "";
        if (!SafeDialogs.confirm(this,
                info + "'" + name + "' jetzt in der Fahrer-App abmelden?\n\n"
                        + "• Eine laufende Schicht wird beendet und gespeichert.\n"
                        + "• Das Handy kommt beim nächsten Öffnen wieder zur Anmeldung.\n"
                        + "• Danach kann sich der Fahrer auf jedem Handy neu anmelden.",
                "Vom Handy abmelden")) return;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.geraetSperren(nr); return null;
            }
            @Override protected void done() {
                try { get();
                    ToastNotification.success(MitarbeiterGUI.this, "'" + name + "' wurde in der App abgemeldet.");
                    ladeDaten(); refreshTable();
                } catch (Exception e) {
                    Throwable t = e.getCause() != null ? e.getCause() : e;
                    ToastNotification.error(MitarbeiterGUI.this, "Abmelden fehlgeschlagen: " + t.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Rechtsklick wählt die Zeile aus und öffnet das Kontextmenü für diese Zeile.
     */
    private static void rechtsklickMenue(JTable t, IntFunction<JPopupMenu> menueFuerZeile) {
        // Checked on press and release, as platforms trigger popups on different events; the row
        // is selected first and passed as model index.
        t.addMouseListener(new MouseAdapter() {
            private void pruefen(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int r = t.rowAtPoint(e.getPoint());
                if (r < 0) return;
                t.setRowSelectionInterval(r, r);
                JPopupMenu menu = menueFuerZeile.apply(t.convertRowIndexToModel(r));
                if (menu != null) menu.show(t, e.getX(), e.getY());
            }
            @Override public void mousePressed(MouseEvent e) { pruefen(e); }
            @Override public void mouseReleased(MouseEvent e) { pruefen(e); }
        });
    }

    private static JMenuItem menuePunkt(String text, String icon, Runnable aktion) {
        // Menu entry with a 16 px icon in the secondary text colour.
        JMenuItem i = new JMenuItem(text, UIConstants.iconColored(icon, 16, 16, UIConstants.TEXT_SECONDARY));
        i.setFont(UIConstants.FONT_BODY);
        i.addActionListener(e -> aktion.run());
        return i;
    }

    /**
     * Setzt das Einstellen-Formular zurück und erzeugt einen neuen Nummernvorschlag.
     */
    private void clearEinstellenForm() {
        // Resets all hire fields to their start values; clearing letzterNrVorschlag lets the new
        // suggestion be written again.
        nrField.setText(""); nameField.setText(""); adresseField.setText("");
        geburtsdatumField.setText(""); geburtsortField.setText(""); ausweisField.setText("");
        svNrField.setText(""); steuerIdField.setText(""); krankenkasseField.setText("");
        telefonField.setText(""); emailField.setText(""); gehaltField.setText(SessionManager.isChef() ? "" : "0");
        datumField.setText(""); steuerklasseCombo.setSelectedIndex(0); kinderCombo.setSelectedIndex(0);
        standortCombo.setSelectedIndex(0); stundenMonatlichField.setText("0");
        zuschlaegeCheckbox.setSelected(false);
        urlaubstageField.setText("");
        einstellenVersandEmailField.setText("");
        letzterNrVorschlag = "";
        nrVorschlagAktualisieren(true);
    }

    private Mitarbeiter findMitarbeiterByNr(int nr) {
        // Matches the internal employee number, not the location number; null when not cached.
        return mitarbeiterListe.stream()
            .filter(m -> m.getMitarbeiterNummer() == nr)
            .findFirst()
            .orElse(null);
    }

    private String formatNr(Mitarbeiter m) {
        // Standort-Nummer anzeigen, fallback auf globale Nummer
        int anzeigeNr = m.getStandortNr() != null ? m.getStandortNr() : m.getMitarbeiterNummer();
        return String.valueOf(anzeigeNr);
    }

    /** Einheitliche Auswahl-Beschriftung: Standort, Nr, Name. */
    private String comboLabel(Mitarbeiter m) {
        String standort = m.getStandort() != null ? m.getStandort() : "";
        // Location, number and name: "Nord 7 - X"; without location only "7 - X".
        return (standort.isEmpty() ? "" : standort + " ") + formatNr(m) + " - " + m.getName();
    }

    /** Findet den Mitarbeiter hinter einer Kombofeld-Auswahl. */
    private Mitarbeiter findMitarbeiterByComboLabel(String label) {
        // Returns the first match, so two employees with identical labels resolve to the first
        // one.
        return mitarbeiterListe.stream()
            .filter(Objects::nonNull)
            .filter(m -> comboLabel(m).equals(label))
            .findFirst().orElse(null);
    }

    /** Prüft, ob die Standort-Nummer an diesem Standort noch frei ist. */
    public boolean istStandortNrFrei(String standort, int standortNr, int mitarbeiterNummerAusgenommen) {
        // The given employee is excluded, so editing an employee does not flag his own number as
        // taken.
        return mitarbeiterListe.stream()
            .filter(Objects::nonNull)
            .noneMatch(m -> m.getMitarbeiterNummer() != mitarbeiterNummerAusgenommen
                            && standort != null && standort.equals(m.getStandort())
                            && m.getStandortNr() != null && m.getStandortNr() == standortNr);
    }

    private void populateKuendigenCombo() {
        // Also refreshes the settlement and hours tables; every caller of this method refreshes
        // all three views.
        populateAbrechnungAlleFahrer();
        populateStundenliste();
        if (mitarbeiterCombo == null) return;
        String filter = kuendigenSuchField != null ? kuendigenSuchField.getText().trim().toLowerCase() : "";
        Object selected = mitarbeiterCombo.getSelectedItem();
        mitarbeiterCombo.removeAllItems();
        for (Mitarbeiter m : mitarbeiterListe) {
            if (m == null || !m.isAktiv()) continue;
            String entry = comboLabel(m);
            if (!filter.isEmpty() && !entry.toLowerCase().contains(filter)) continue;
            mitarbeiterCombo.addItem(entry);
        }
        if (selected != null) mitarbeiterCombo.setSelectedItem(selected);
    }

    private void updateStatus(String msg, Color color) {
        // No effect in the time sheet window, which has no status bar.
        if (statusLabel != null) {
            statusLabel.setText("● " + msg);
            statusLabel.setForeground(color);
        }
    }

    private void initWebSocket() {
        // "AUTO" messages refresh only the car list; any other message refreshes dashboard,
        // employee cache and table.
        wsListener = new WebSocketListener(message -> {
            if ("AUTO".equals(message)) {
                if (autolistePanel != null) autolistePanel.refreshTable();
                return;
            }
            System.out.println("✓ Real-Time Update empfangen - Aktualisiere Daten...");
            updateDashboardStats();
            try {
                mitarbeiterListe = dbService.ladeAlleMitarbeiter();
                filterTable(searchField != null ? searchField.getText().toLowerCase() : "");
                updateStatus("Automatisch aktualisiert (" + LocalTime.now()
                        .format(DateTimeFormatter.ofPattern("HH:mm:ss")) + ")", UIConstants.SUCCESS);
            } catch (Exception e) {
                System.err.println("Fehler beim automatischen Laden: " + e.getMessage());
            }
        });
        wsListener.connect();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (wsListener != null) wsListener.disconnect();
            }
        });
    }

    /** Kleiner farbiger Status-Punkt als Statussymbol. */
    static Icon statusPunkt(Color farbe) {
        // A 16 px ring in a 30 % tint with an 8 px dot in the full colour, offset by 4 px to
        // centre it.
        return new Icon() {
            @Override public void paintIcon(Component cmp, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIConstants.mische(farbe, UIConstants.BG_CARD, 0.30f));
                g2.fillOval(x, y, 16, 16);
                g2.setColor(farbe);
                g2.fillOval(x + 4, y + 4, 8, 8);
                g2.dispose();
            }
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
        };
    }

    /** Zebra-Zeilen + Status-Punkt für die Mitarbeiter-Tabelle. */
    private static class ModernStatusRenderer extends DefaultTableCellRenderer {

        /**
         * Zebra rows for every column; model column 11 swaps its AKTIV/INAKTIV text for a coloured
         * dot with a tooltip.
         */
        @Override public Component getTableCellRendererComponent(JTable t, Object v, boolean s,
                                                                 boolean f, int r, int c) {
            super.getTableCellRendererComponent(t, v, s, f, r, c);
            setIcon(null);
            setToolTipText(null);
            if (t.convertColumnIndexToModel(c) == 11) {
                boolean aktiv = "AKTIV".equals(v);
                setText("");
                setIcon(statusPunkt(aktiv ? UIConstants.SUCCESS : UIConstants.DANGER));
                setToolTipText(aktiv ? "Aktiv" : "Inaktiv (gekündigt)");
                Color rowBg = r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE;
                setBackground(s ? UIConstants.ACCENT_SOFT : rowBg);
                setHorizontalAlignment(SwingConstants.CENTER);
            } else {
                Color rowBg = r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE;
                setBackground(s ? UIConstants.ACCENT_SOFT : rowBg);
                setForeground(UIConstants.TEXT_PRIMARY);
                setFont(UIConstants.FONT_TABLE);
                setHorizontalAlignment(SwingConstants.LEFT);
            }
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            return this;
        }
    }
}
