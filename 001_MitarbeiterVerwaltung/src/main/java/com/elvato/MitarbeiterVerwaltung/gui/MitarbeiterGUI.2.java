package com.elvato.MitarbeiterVerwaltung.gui;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import static com.elvato.MitarbeiterVerwaltung.gui.UIConstants.*;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class MitarbeiterGUI extends JFrame {

    // ===== Datenmodell =====
    private DatabaseService dbService;
    /**
     * Replaced as a whole by the auto-refresh timer every five seconds.
     */
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // ===== Content =====
    private JPanel contentPanel;
    private CardLayout cardLayout;
    private JLabel statusLabel;
    private List<JLabel> timeLabels = new ArrayList<>();

    // ===== Dashboard Komponenten =====
    private KpiKarte kpiMitarbeiter, kpiFahrzeuge;
    private KpiKarte kpiOnline, kpiMeldungen;
    private JTable onlineFahrerTable;
    private DefaultTableModel onlineFahrerModel;
    private JTable recentSchichtenTable;
    private DefaultTableModel recentSchichtenModel;
    
    private JTextField archivKennzeichenFilter;
    private JTextField archivDatumFilter;

    private JLabel timeLabel;
    private JButton btnMitarbeiter, btnAutos;

    // ===== Panels =====
    private JPanel pnlDashboard, pnlEinstellen, pnlKuendigen;
    private JPanel pnlGehalt, pnlMitarbeiter;
    private Autoliste autolistePanel;
    private BenutzerPanel benutzerPanel;
    private NachrichtenPanel nachrichtenPanel;
    private KalenderPanel kalenderPanel;

    // ===== Neue Features =====
    private final Set<String> offeneHinweise = new HashSet<>();

    // ============================================================
    // UI BUILD
    // ============================================================

    private void createContentArea() {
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

        // createDashboardPanel fills the KPI and table fields that updateDashboardStats and the
        // timers use later.
        pnlDashboard = createDashboardPanel();
        pnlEinstellen = createEinstellenPanel();
        pnlKuendigen = createKuendigenPanel();
        pnlGehalt = createAbrechnungPanel();
        pnlMitarbeiter = createMitarbeiterTabbedPanel();

        // autolistePanel must exist before any showPanel("Autoliste"), which calls it without a
        // null check.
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

        kalenderPanel = new KalenderPanel(this, dbService);
        contentPanel.add(wrapInMain(topBar, contentTitle, "Abwesenheits-Kalender", kalenderPanel), "Kalender");

        nachrichtenPanel = new NachrichtenPanel(this, dbService);
        contentPanel.add(wrapInMain(topBar, contentTitle, "Nachrichten an Fahrer", nachrichtenPanel), "Nachrichten");

        // Only the chef role gets the user and log card. For anyone else, "Benutzer" is not a card
        // name.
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
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The scroll pane is wrapped in a JPanel because wrapInMain and the card setup expect a
        // JPanel.
        JPanel aussen = new JPanel(new BorderLayout());
        aussen.setBackground(BG_DARK);
        aussen.add(scroll, BorderLayout.CENTER);
        return aussen;
    }

    /**
     * A Swing component can only have one parent. So every card gets its own header with its own
     * title and its own clock label rather than sharing one. Each call adds one more label to
     * timeLabels.
     */
    private JPanel wrapInMain(JPanel topBar, JLabel titleLabel, String title, JPanel content) {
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
        // The list is locked here and in the clock timer while it is changed or walked through.
        synchronized (timeLabels) { timeLabels.add(timeLbl); }
        tb.add(t, BorderLayout.WEST);
        tb.add(timeLbl, BorderLayout.EAST);
        p.add(tb, BorderLayout.NORTH);
        p.add(content, BorderLayout.CENTER);
        return p;
    }

    /**
     * The name must match a card name added in createContentArea. CardLayout.show does nothing for
     * an unknown name. Each card reloads its data when it is shown.
     */
    private void showPanel(String name) {
        cardLayout.show(contentPanel, name);
        if (name.equals("Mitarbeiterliste"))
            refreshTable();
        if (name.equals("Autoliste"))
            autolistePanel.refreshTable();
        // benutzerPanel exists only for the chef role, so its card and refresh are skipped
        // otherwise.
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

    private void startClock() {
        // javax.swing.Timer fires on the event dispatch thread, so the labels are updated there
        // every second.
        Timer timer = new Timer(1000, e -> {
            // Day.month.year with a 24-hour clock and seconds.
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
            if (timeLabel != null) timeLabel.setText(now);
            synchronized (timeLabels) {
                timeLabels.forEach(l -> l.setText(now));
            }
        });
        timer.start();

        // Auto-Refresh des Dashboards alle 5 Sekunden
        Timer autoRefresh = new Timer(5000, e -> {
            // The refresh only runs while the dashboard card is actually visible. isShowing is
            // false while another card is shown.
            if (pnlDashboard != null && pnlDashboard.isShowing()) {
                try {
                    // The whole list is replaced. If loading throws, the previous list and stats
                    // stay as they were.
                    mitarbeiterListe = dbService.ladeAlleMitarbeiter();
                    updateDashboardStats();
                } catch (Exception ex) {
                    // Ignoriere Fehler beim automatischen Refresh
                }
            }
        });
        autoRefresh.start();
    }

    private void createStatusBar() {
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setBackground(BG_SIDEBAR);
        statusBar.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
        statusLabel = new JLabel("● Verbunden");
        statusLabel.setFont(FONT_SMALL);
        statusLabel.setForeground(SUCCESS);
        statusBar.add(statusLabel, BorderLayout.WEST);
        JLabel version = new JLabel("v3.0 Modern");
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
    private static final int HINWEIS_TAGE = 30;

    private JPanel createDashboardPanel() {
        // Raster mit drei gleich wachsenden Spalten.
        JPanel p = new JPanel(new MigLayout("wrap 3, insets 25, gap 20",
                "[grow,fill][grow,fill][grow,fill]"));
        p.setBackground(BG_DARK);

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
            // wmin 0 lets a card get narrower than its preferred width instead of forcing the row
            // wider.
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
        hinweisListe = new JPanel(new MigLayout("wrap 1, insets 0, gapy 6, fillx", "[grow,fill]"));
        hinweisListe.setOpaque(false);
        // Placeholder shown in the hint list before its content is first loaded.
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

        // Column 0 holds a status text containing ONLINE or BEENDET, and column 1 holds the name
        // used for logout.
        String[] cols = {"Status", "Name", "Fahrzeug", "Start", "Ende", "Dauer", "KM-Stand (Ende)", "Strecke"};
        onlineFahrerModel = new DefaultTableModel(cols, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        onlineFahrerTable = new JTable(onlineFahrerModel);
        // The sorter lets users sort by header click. After sorting, view row order no longer
        // matches model row order.
        onlineFahrerTable.setRowSorter(new TableRowSorter<>(onlineFahrerModel));
        rechtsklickMenue(onlineFahrerTable, r -> {
            // The menu is offered only for rows whose status reads exactly ONLINE. Returning null
            // means no popup is shown.
            if (!"ONLINE".equals(String.valueOf(onlineFahrerModel.getValueAt(r, 0)))) return null;
            String name = String.valueOf(onlineFahrerModel.getValueAt(r, 1));
            // The logout number is looked up by the name shown in column 1. The map is keyed by
            // that display text.
            Integer nr = onlineFahrerNr.get(name);
            if (nr == null) return null;                  // keine Nummer zu diesem Namen bekannt
            JPopupMenu menu = new JPopupMenu();
            menu.add(menuePunkt("Vom Handy abmelden", "logout", () -> fahrerAbmelden(nr, name)));
            return menu;
        });
        onlineFahrerTable.setBackground(BG_CARD);
        onlineFahrerTable.setForeground(TEXT_PRIMARY);
        onlineFahrerTable.setGridColor(BORDER);
        onlineFahrerTable.setRowHeight(44);
        onlineFahrerTable.setFont(FONT_TABLE);
        onlineFahrerTable.setSelectionBackground(ACCENT_SOFT);
        onlineFahrerTable.setSelectionForeground(TEXT_PRIMARY);
        onlineFahrerTable.getTableHeader().setBackground(BG_SURFACE);
        onlineFahrerTable.getTableHeader().setForeground(TEXT_PRIMARY);
        onlineFahrerTable.getTableHeader().setFont(FONT_TABLE_HEAD);
        
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, v, s, f, r, c);
                if (!s) {
                    setBackground(BG_CARD);
                    // This renderer is shared with recentSchichtenTable. Status colouring applies
                    // only to view column 0 of the online table. Every other cell gets the primary
                    // text colour.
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
                // Every cell gets 10 px of padding left and right.
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                return this;
            }
        };
        onlineFahrerTable.setDefaultRenderer(Object.class, renderer);

        // Status nur als farbiger Punkt
        onlineFahrerTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                // An empty string is passed instead of the value, so the cell shows only the
                // coloured dot and no status text.
                super.getTableCellRendererComponent(t, "", s, f, r, c);
                String status = v != null ? v.toString() : "";
                boolean online = status.contains("ONLINE");
                Color farbe = online ? SUCCESS : status.contains("BEENDET") ? DANGER : TEXT_HINT;
                setIcon(statusPunkt(farbe));
                setHorizontalAlignment(CENTER);
                // Any status that does not contain ONLINE, including unknown ones drawn in
                // TEXT_HINT, gets the "Beendet" tooltip.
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
        // The title spans all six columns and wraps, so the filter controls start on a second row.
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
        // The filter button reloads the dashboard data rather than filtering rows already in the
        // table.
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
        recentSchichtenTable.setRowHeight(44);
        recentSchichtenTable.setFont(FONT_TABLE);
        recentSchichtenTable.setSelectionBackground(ACCENT_SOFT);
        recentSchichtenTable.setSelectionForeground(TEXT_PRIMARY);
        recentSchichtenTable.getTableHeader().setBackground(BG_SURFACE);
        recentSchichtenTable.getTableHeader().setForeground(TEXT_PRIMARY);
        recentSchichtenTable.getTableHeader().setFont(FONT_TABLE_HEAD);
        recentSchichtenTable.setDefaultRenderer(Object.class, renderer);
        // removeColumn only takes the column out of the view's column model. The table model still
        // holds all eight columns, so model index 7 stays readable for each row. Because it is the
        // last column, the view indices 0 to 6 keep matching the model.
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

        // pushy lets the tabbed pane take all remaining vertical space of the dashboard.
        p.add(tabbedPane, "span 3, grow, pushy, gaptop 20");

        return p;
    }

}
