/*
 * Swing window for an admin session with two tabs. One lists pending company registrations, which
 * can be approved or rejected. The other lists every company, which can be activated, deactivated,
 * switched to another view mode, deleted, or checked for its recently active devices. Each server
 * call goes through AdminService with the admin token from SessionManager and runs in a
 * SwingWorker; its done() then updates tables, labels or dialogs on the event thread and reloads
 * the affected list after a successful change. An expired session leads to logoutAndReturnToLogin,
 * which clears the token, disposes this frame and opens LoginFrame. The action columns are painted
 * by renderer panels, so a click is matched to a button by laying out that same renderer at the
 * cell's size and hit-testing it.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.AdminService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Admin-Dashboard: zeigt alle offenen Registrierungen, bietet Genehmigen/Ablehnen
 * und verwaltet alle Firmen.
 */
public class AdminDashboardFrame extends JFrame {

    /**
     * Single service instance used by every worker in this frame; each call made here passes the
     * admin token as its first argument.
     */
    private final AdminService adminService = new AdminService();

    private JTable table;
    /**
     * Model of the pending-registrations table. Its column 4 holds the registration id, which the
     * button renderer paints over, so the id is stored but never shown.
     */
    private DefaultTableModel tableModel;
    /**
     * Exactly one of emptyPanel and tableWrapper is attached to the center panel at a time;
     * populateTable swaps them depending on whether any rows came back.
     */
    private JPanel emptyPanel;
    private JPanel tableWrapper;
    /**
     * Disabled while loadRegistrations has a worker running and re-enabled in its done().
     */
    private JButton refreshButton;
    private JButton logoutButton;
    private JLabel statusLabel;
    private List<AdminService.PendingRegistration> currentRows;
    private JTable firmenTable;
    /**
     * Holds nine columns, including the id at FIRMEN_SPALTE_ID and an empty placeholder for the
     * action column; the JTable shows only eight of them.
     */
    private DefaultTableModel firmenTableModel;
    private JButton firmenRefreshButton;
    private JLabel firmenStatusLabel;

    /**
     * Builds the header and both tabs first, then starts both loads.
     */
    public AdminDashboardFrame() {
        setTitle("JE - Admin: Firmenverwaltung");
        // Closing is routed through the window listener below, so the window's close button logs
        // out and returns to the login screen instead of just hiding the frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // The 1240x600 size and the centering apply when the window leaves the maximized state set
        // a few lines below.
        setSize(1240, 600);
        setMinimumSize(new Dimension(1000, 460));
        setLocationRelativeTo(null);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        UIConstants.applyWindowIcon(this);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                logoutAndReturnToLogin();
            }
        });

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(UIConstants.BG_DARK);
        root.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        root.add(buildHeader(), BorderLayout.NORTH);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(UIConstants.FONT_BODY);
        tabs.setForeground(UIConstants.TEXT_PRIMARY);
        tabs.setBackground(UIConstants.BG_DARK);
        tabs.addTab("Offene Registrierungen", buildCenter());
        tabs.addTab("Alle Firmen", buildFirmenTab());
        root.add(tabs, BorderLayout.CENTER);

        setContentPane(root);
        // Both loads must run after buildCenter and buildFirmenTab, because they disable the
        // refresh buttons and write to the status labels those methods create; called earlier they
        // would fail on null fields.
        loadRegistrations();
        loadAlleFirmen();
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 16, 0));

        JLabel title = new JLabel("Firmenverwaltung");
        title.setFont(UIConstants.FONT_TITLE);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        header.add(title, BorderLayout.WEST);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);

        // Uses the same exit path as closing the window: the token is cleared before the login
        // frame appears.
        logoutButton = UIConstants.createButton("Abmelden", null, UIConstants.DANGER, UIConstants.DANGER_HOVER);
        logoutButton.addActionListener(e -> logoutAndReturnToLogin());
        buttons.add(logoutButton);

        header.add(buttons, BorderLayout.EAST);
        return header;
    }

    /**
     * Builds the company tab: a status line with the device and refresh buttons, the company table
     * with its hidden id column and painted action buttons, and a hint line below.
     */
    private JPanel buildFirmenTab() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));

        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setOpaque(false);

        // A single space instead of an empty string keeps the label's text height reserved before
        // the first status text arrives.
        firmenStatusLabel = new JLabel(" ");
        firmenStatusLabel.setFont(UIConstants.FONT_SMALL);
        firmenStatusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        topBar.add(firmenStatusLabel, BorderLayout.WEST);

        firmenRefreshButton = UIConstants.createButton("Aktualisieren", null, UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        firmenRefreshButton.addActionListener(e -> loadAlleFirmen());
        JPanel refreshWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        refreshWrap.setOpaque(false);
        // Zuletzt aktiv: welcher PC / welches Handy meldet welche App-Version an diesen Server.
        JButton geraeteButton = UIConstants.createButton("Geräte & Versionen", null, UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        // Unlike the row buttons, this button acts on the table's selected row, not on a clicked
        // cell.
        geraeteButton.setToolTipText("Zeigt für die ausgewählte Firma, welche PCs und Handys mit welcher App-Version zuletzt aktiv waren");
        geraeteButton.addActionListener(e -> geraeteZeigen());
        refreshWrap.add(geraeteButton);
        refreshWrap.add(Box.createHorizontalStrut(8));
        refreshWrap.add(firmenRefreshButton);
        topBar.add(refreshWrap, BorderLayout.EAST);
        panel.add(topBar, BorderLayout.NORTH);

        // The id at model index 7 stays in the model for the actions, and index 8 is the action
        // column. isCellEditable returns false so a click never starts an editor and only the
        // mouse listener below reacts.
        firmenTableModel = new DefaultTableModel(
                new Object[]{"Firmenname", "Login-E-Mail", "Firmen-PIN", "Status", "Autos", "Ansicht", "Freigegeben am", "id", ""}, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        firmenTable = new JTable(firmenTableModel);
        firmenTable.setFont(UIConstants.FONT_TABLE);
        firmenTable.setRowHeight(48);
        firmenTable.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);
        firmenTable.getTableHeader().setReorderingAllowed(false);
        firmenTable.setBackground(UIConstants.BG_CARD);
        firmenTable.setForeground(UIConstants.TEXT_PRIMARY);
        firmenTable.setGridColor(UIConstants.BORDER);
        firmenTable.setSelectionBackground(UIConstants.BG_HOVER);
        firmenTable.setSelectionForeground(UIConstants.TEXT_PRIMARY);

        // Die id-Spalte ausblenden (bleibt im Modell erhalten)
        firmenTable.removeColumn(firmenTable.getColumnModel().getColumn(FIRMEN_SPALTE_ID));
        // Once the id column is removed, the action column moves from model index 8 to view index
        // 7; it is computed from the column count rather than hard-coded.
        int aktionsSpalte = firmenTable.getColumnCount() - 1;

        FirmaActionCellRenderer firmaActionRenderer = new FirmaActionCellRenderer();
        TableColumnModel cm = firmenTable.getColumnModel();
        cm.getColumn(aktionsSpalte).setCellRenderer(firmaActionRenderer);
        // The three button slots end at x = 394 (6 + 112 + 6 + 176 + 6 + 88), so a minimum width
        // of 396 keeps every button inside the cell.
        cm.getColumn(aktionsSpalte).setPreferredWidth(396);
        cm.getColumn(aktionsSpalte).setMinWidth(396);
        // The FIRMEN_SPALTE constants are model indexes but are used here as view indexes. This
        // works for 0 to 6 only because the removed id column comes after them.
        cm.getColumn(FIRMEN_SPALTE_FIRMA).setPreferredWidth(150);
        cm.getColumn(FIRMEN_SPALTE_LOGIN_EMAIL).setPreferredWidth(180);
        cm.getColumn(FIRMEN_SPALTE_PIN).setPreferredWidth(80);
        cm.getColumn(FIRMEN_SPALTE_STATUS).setPreferredWidth(100);
        cm.getColumn(FIRMEN_SPALTE_AUTOS).setPreferredWidth(60);
        cm.getColumn(FIRMEN_SPALTE_SYSTEMMODUS).setPreferredWidth(110);
        cm.getColumn(FIRMEN_SPALTE_FREIGEGEBEN_AM).setPreferredWidth(130);

        // Zentrierter Zellenrenderer für PIN, Autos und Freigabe-Datum:
        // leere Werte werden als "-" angezeigt.
        DefaultTableCellRenderer zentriert = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                // Null or blank values are shown as "-". For example, an empty PIN or a date of "
                // " renders as a centered "-".
                Object anzeige = (value == null || String.valueOf(value).isBlank()) ? "-" : value;
                super.getTableCellRendererComponent(table, anzeige, isSelected, hasFocus, row, column);
                setHorizontalAlignment(SwingConstants.CENTER);
                return this;
            }
        };
        cm.getColumn(FIRMEN_SPALTE_PIN).setCellRenderer(zentriert);
        cm.getColumn(FIRMEN_SPALTE_AUTOS).setCellRenderer(zentriert);
        cm.getColumn(FIRMEN_SPALTE_FREIGEGEBEN_AM).setCellRenderer(zentriert);

        // Status and view mode get their own renderers with colors; the mouse listener reads the
        // raw model values, not these display texts.
        cm.getColumn(FIRMEN_SPALTE_STATUS).setCellRenderer(new StatusCellRenderer());
        cm.getColumn(FIRMEN_SPALTE_SYSTEMMODUS).setCellRenderer(new StundenzettelCellRenderer());

        // Klick auf einen Button der Aktionsspalte über den Renderer bestimmen.
        firmenTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The view row indexes the model directly, which holds only while no row sorter is
                // set on this table.
                int row = firmenTable.rowAtPoint(e.getPoint());
                int col = firmenTable.columnAtPoint(e.getPoint());
                // Clicks outside the action column, or below the last row (row -1), are ignored.
                if (row < 0 || col != firmenTable.getColumnCount() - 1) {
                    return;
                }
                Rectangle cellRect = firmenTable.getCellRect(row, col, false);
                // The status and mode are read from the model so the hit test configures the
                // renderer exactly as it was painted for this row.
                String status = String.valueOf(firmenTableModel.getValueAt(row, FIRMEN_SPALTE_STATUS));
                String modus = String.valueOf(firmenTableModel.getValueAt(row, FIRMEN_SPALTE_SYSTEMMODUS));
                // Any mode other than OHNE_STUNDENZETTEL, including null and KOMPLETT, counts as
                // active here.
                boolean szAktiv = !"OHNE_STUNDENZETTEL".equals(modus);
                // Renderer auf Zellgröße bringen, für diese Zeile konfigurieren und
                // das Layout berechnen, damit die Klickposition dem Button zugeordnet werden kann.
                firmaActionRenderer.setBounds(0, 0, cellRect.width, cellRect.height);
                // configureButtons is the same routine the renderer uses while painting, so
                // statusBtn is hidden for the same rows where it is invisible on screen.
                configureButtons(firmaActionRenderer, status, szAktiv);
                // A plain doLayout would size only the three slot panels. The recursive pass also
                // sizes the buttons inside them, which getDeepestComponentAt needs in order to
                // return a button.
                layoutRekursiv(firmaActionRenderer);
                // The click is translated into cell-local coordinates. For example, a cell at
                // x=900 in row 2 (y=96, height 48) clicked at (950, 110) gives (50, 14), which
                // lies inside the first slot (x 6 to 118, y 6 to 40) and so hits statusBtn.
                Component clicked = SwingUtilities.getDeepestComponentAt(firmaActionRenderer,
                        e.getX() - cellRect.x, e.getY() - cellRect.y);
                // The id comes from the hidden model column; String.valueOf turns a null id into
                // "null" rather than throwing.
                String id = String.valueOf(firmenTableModel.getValueAt(row, FIRMEN_SPALTE_ID));
                String firmenName = String.valueOf(firmenTableModel.getValueAt(row, FIRMEN_SPALTE_FIRMA));
                // The visibility check stops the hidden status button's empty slot from toggling
                // companies whose status is neither AKTIV nor DEAKTIVIERT.
                if (clicked == firmaActionRenderer.statusBtn && firmaActionRenderer.statusBtn.isVisible()) {
                    // An AKTIV status passes true and deactivates; DEAKTIVIERT passes false and
                    // reactivates.
                    toggleFirmaStatus(id, "AKTIV".equals(status));
                } else if (clicked == firmaActionRenderer.szBtn) {
                    // The popup opens at the click's x and just below the cell's bottom edge, in
                    // table coordinates.
                    ansichtMenue(id, modus, e.getX(), cellRect.y + cellRect.height);
                } else if (clicked == firmaActionRenderer.deleteBtn) {
                    // The display name is passed along so the delete dialog can require it to be
                    // typed back.
                    firmaLoeschen(id, firmenName);
                }
            }
        });

        JScrollPane scroll = new JScrollPane(firmenTable);
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER_LIGHT, 1));
        panel.add(scroll, BorderLayout.CENTER);

        // HTML lets the long hint wrap inside the BorderLayout south area instead of being cut
        // off.
        JLabel hint = new JLabel(
                "<html>Hinweis: Passwörter werden verschlüsselt gespeichert und können aus "
                        + "Sicherheitsgründen nicht angezeigt werden – nur die Login-E-Mail ist sichtbar. "
                        + "Änderungen der Ansicht wirken ab dem nächsten Login der Firma.</html>");
        hint.setFont(UIConstants.FONT_SMALL);
        hint.setForeground(UIConstants.TEXT_HINT);
        hint.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        panel.add(hint, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Loads all companies in the background and refills the company table. It also sums up the
     * cars shown in the status line.
     */
    private void loadAlleFirmen() {
        final String token = SessionManager.getAdminToken();
        // A missing or blank token ends the session before any request is made.
        if (token == null || token.isBlank()) {
            logoutAndReturnToLogin();
            return;
        }

        // The refresh button stays disabled while the worker runs, so repeated clicks cannot start
        // overlapping loads.
        firmenRefreshButton.setEnabled(false);
        firmenStatusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        firmenStatusLabel.setText("Lade...");

        new SwingWorker<List<AdminService.Firma>, Void>() {
            // Written in doInBackground and read in done(): expired marks an AuthExpiredException,
            // and error keeps any other failure, so done() can tell the two apart.
            Exception error;
            boolean expired;

            @Override
            protected List<AdminService.Firma> doInBackground() {
                try {
                    return adminService.listAlleFirmen(token);
                } catch (AdminService.AuthExpiredException e) {
                    expired = true;
                    return null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                // The button is re-enabled before any early return, so every outcome leaves it
                // usable again.
                firmenRefreshButton.setEnabled(true);
                if (expired) {
                    sessionExpired();
                    return;
                }
                if (error != null) {
                    firmenStatusLabel.setForeground(UIConstants.DANGER);
                    // Falls back to a generic connection message when the exception has no
                    // message.
                    firmenStatusLabel.setText(error.getMessage() != null ? error.getMessage()
                            : "Verbindung zum Server fehlgeschlagen.");
                    return;
                }
                List<AdminService.Firma> list;
                try {
                    // When doInBackground returned normally, get() yields its list. An exception
                    // here ends the load with the generic "unknown error" text.
                    list = get();
                } catch (Exception e) {
                    firmenStatusLabel.setForeground(UIConstants.DANGER);
                    firmenStatusLabel.setText("Unbekannter Fehler beim Laden.");
                    return;
                }
                // Clearing the rows first makes a reload replace the table rather than append to
                // it.
                firmenTableModel.setRowCount(0);
                long autosGesamt = 0;
                for (AdminService.Firma f : list) {
                    // For example, three companies with 2, 0 and 5 cars give autosGesamt = 7.
                    autosGesamt += f.autoAnzahl;
                    // Values follow the header order. A null or blank approval date becomes "-",
                    // the id lands in hidden column 7, and "" fills the action column that the
                    // renderer paints over.
                    firmenTableModel.addRow(new Object[]{
                            f.firmenName, f.loginEmail, f.firmenPin, f.status,
                            f.autoAnzahl, f.systemModus, (f.freigegebenAm != null && !f.freigegebenAm.isBlank()) ? f.freigegebenAm : "-",
                            f.id, ""
                    });
                }
                firmenStatusLabel.setForeground(UIConstants.TEXT_SECONDARY);
                // One company reads "1 Firma  ·  …"; any other count, including 0, uses "Firmen",
                // for example "3 Firmen  ·  7 Autos gesamt".
                firmenStatusLabel.setText(list.size() + (list.size() == 1 ? " Firma" : " Firmen")
                        + "  ·  " + autosGesamt + " Autos gesamt");
            }
        }.execute();
    }

    /**
     * Builds the pending-registrations tab. The table sits inside tableWrapper, and emptyPanel is
     * prepared but only attached when a load returns no rows.
     */
    private JPanel buildCenter() {
        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);

        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setOpaque(false);

        statusLabel = new JLabel(" ");
        statusLabel.setFont(UIConstants.FONT_SMALL);
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        topBar.add(statusLabel, BorderLayout.WEST);

        refreshButton = UIConstants.createButton("Aktualisieren", null, UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        refreshButton.addActionListener(e -> loadRegistrations());
        JPanel refreshWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        refreshWrap.setOpaque(false);
        refreshWrap.add(refreshButton);
        topBar.add(refreshWrap, BorderLayout.EAST);
        center.add(topBar, BorderLayout.NORTH);

        tableWrapper = new JPanel(new BorderLayout());
        tableWrapper.setOpaque(false);
        // The fifth column has an empty header and holds the registration id; cells are
        // non-editable so clicks reach only the mouse listener.
        tableModel = new DefaultTableModel(
                new Object[]{"Firmenname", "Kontakt-E-Mail", "Login-E-Mail", "Registriert am", ""}, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.setFont(UIConstants.FONT_TABLE);
        table.setRowHeight(UIConstants.ROW_HEIGHT);
        table.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);
        table.setBackground(UIConstants.BG_CARD);
        table.setForeground(UIConstants.TEXT_PRIMARY);
        table.setGridColor(UIConstants.BORDER);
        table.setSelectionBackground(UIConstants.BG_HOVER);
        table.setSelectionForeground(UIConstants.TEXT_PRIMARY);

        ActionCellRenderer actionRenderer = new ActionCellRenderer();
        // ActionCellRenderer ignores the cell value, so every row paints the same two buttons over
        // its id.
        table.getColumnModel().getColumn(4).setCellRenderer(actionRenderer);
        table.getColumnModel().getColumn(4).setPreferredWidth(220);

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                // Only column 4 carries buttons; this table keeps all five columns in the view, so
                // the index is the same in view and model.
                if (row < 0 || col != 4) {
                    return;
                }
                Rectangle cellRect = table.getCellRect(row, col, false);
                actionRenderer.setBounds(0, 0, cellRect.width, cellRect.height);
                // A single doLayout is enough here, because both buttons are direct children of
                // the renderer panel.
                actionRenderer.doLayout();
                Component clicked = SwingUtilities.getDeepestComponentAt(actionRenderer,
                        e.getX() - cellRect.x, e.getY() - cellRect.y);
                // Reads the id from the same column the buttons cover, using the clicked view row
                // as the model row.
                String id = String.valueOf(tableModel.getValueAt(row, 4));
                if (clicked == actionRenderer.approveBtn) {
                    approve(id);
                } else if (clicked == actionRenderer.rejectBtn) {
                    reject(id);
                }
            }
        });

        JScrollPane scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER_LIGHT, 1));
        tableWrapper.add(scroll, BorderLayout.CENTER);

        // Not added to the center panel here; populateTable attaches it when the list is empty.
        emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setOpaque(false);
        JLabel emptyLabel = new JLabel("Keine offenen Registrierungen");
        emptyLabel.setFont(UIConstants.FONT_SUBTITLE);
        emptyLabel.setForeground(UIConstants.TEXT_SECONDARY);
        emptyPanel.add(emptyLabel);

        // The table is shown initially, until the first load decides between the table and the
        // empty hint.
        center.add(tableWrapper, BorderLayout.CENTER);
        return center;
    }

    /**
     * Loads pending registrations in the background using the same flag pattern as loadAlleFirmen,
     * then hands the list to populateTable.
     */
    private void loadRegistrations() {
        final String token = SessionManager.getAdminToken();
        if (token == null || token.isBlank()) {
            logoutAndReturnToLogin();
            return;
        }

        refreshButton.setEnabled(false);
        statusLabel.setText("Lade...");

        new SwingWorker<List<AdminService.PendingRegistration>, Void>() {
            Exception error;
            boolean expired;

            @Override
            protected List<AdminService.PendingRegistration> doInBackground() {
                try {
                    return adminService.listPendingRegistrations(token);
                } catch (AdminService.AuthExpiredException e) {
                    expired = true;
                    return null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                refreshButton.setEnabled(true);
                if (expired) {
                    sessionExpired();
                    return;
                }
                if (error != null) {
                    statusLabel.setText(error.getMessage() != null ? error.getMessage()
                            : "Verbindung zum Server fehlgeschlagen.");
                    return;
                }
                List<AdminService.PendingRegistration> list;
                try {
                    list = get();
                } catch (Exception e) {
                    statusLabel.setText("Unbekannter Fehler beim Laden.");
                    return;
                }
                // After a successful load the status text is reset to a single space, which clears
                // any earlier error.
                currentRows = list;
                populateTable(list);
                statusLabel.setText(" ");
            }
        }.execute();
    }

    /**
     * Refills the model, then shows either the table or the "no open registrations" hint in the
     * center panel.
     */
    private void populateTable(List<AdminService.PendingRegistration> rows) {
        tableModel.setRowCount(0);
        for (AdminService.PendingRegistration r : rows) {
            tableModel.addRow(new Object[]{r.firmenName, r.kontaktEmail, r.loginEmail, r.registriertAm, r.id});
        }

        // Center-Panel neu bauen (Tabelle oder Leerhinweis); angezeigt ist gerade eines von beiden
        Container center = tableWrapper.getParent() != null ? tableWrapper.getParent() : emptyPanel.getParent();
        // Both are removed, because Container.remove leaves components of other parents untouched,
        // and the chosen one is added back.
        center.remove(tableWrapper);
        center.remove(emptyPanel);
        if (rows.isEmpty()) {
            center.add(emptyPanel, BorderLayout.CENTER);
        } else {
            center.add(tableWrapper, BorderLayout.CENTER);
        }
        // After a child is swapped, revalidate and repaint are needed or the old panel would stay
        // on screen.
        center.revalidate();
        center.repaint();
    }

    /**
     * Approves a registration without a confirmation dialog; on success it shows the new PIN and
     * database name returned by the server.
     */
    private void approve(final String id) {
        final String token = SessionManager.getAdminToken();
        // Only null is checked here, unlike the load methods, which also treat a blank token as
        // missing.
        if (token == null) {
            logoutAndReturnToLogin();
            return;
        }

        new SwingWorker<AdminService.ApproveResult, Void>() {
            Exception error;
            boolean expired;

            @Override
            protected AdminService.ApproveResult doInBackground() {
                try {
                    return adminService.approveRegistration(token, id);
                } catch (AdminService.AuthExpiredException e) {
                    expired = true;
                    return null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                if (expired) {
                    sessionExpired();
                    return;
                }
                if (error != null) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            error.getMessage() != null ? error.getMessage()
                                    : "Verbindung zum Server fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminService.ApproveResult result;
                try {
                    result = get();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this, "Unbekannter Fehler.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // A successful approval shows the PIN for the admin to pass on, then reloads the
                // pending list.
                if (result != null && result.success) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            "Firma genehmigt.\n\nPIN: " + result.firmenPin
                                    + "\nDatenbank: " + result.dbName
                                    + "\n\nBitte die PIN an die Firma weitergeben.",
                            "Registrierung genehmigt", JOptionPane.INFORMATION_MESSAGE);
                    loadRegistrations();
                } else {
                    // Uses the server's message when one came back, otherwise a fixed failure
                    // text.
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            result != null && result.message != null ? result.message
                                    : "Genehmigung fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Rejects a registration after a yes/no confirmation and reloads the pending list on success.
     */
    private void reject(final String id) {
        int confirm = JOptionPane.showConfirmDialog(this,
                "Diese Registrierung wirklich ablehnen? Dies kann nicht rueckgaengig gemacht werden.",
                "Registrierung ablehnen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Cancelling or closing the dialog returns before the token is read, so nothing is sent.
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        final String token = SessionManager.getAdminToken();
        if (token == null) {
            logoutAndReturnToLogin();
            return;
        }

        new SwingWorker<AdminService.SimpleResult, Void>() {
            Exception error;
            boolean expired;

            @Override
            protected AdminService.SimpleResult doInBackground() {
                try {
                    return adminService.rejectRegistration(token, id);
                } catch (AdminService.AuthExpiredException e) {
                    expired = true;
                    return null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                if (expired) {
                    sessionExpired();
                    return;
                }
                if (error != null) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            error.getMessage() != null ? error.getMessage()
                                    : "Verbindung zum Server fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminService.SimpleResult result;
                try {
                    result = get();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this, "Unbekannter Fehler.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // A success shows no dialog; the reload alone reflects the change.
                if (result != null && result.success) {
                    loadRegistrations();
                } else {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            result != null && result.message != null ? result.message
                                    : "Ablehnung fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * The modal message blocks until it is dismissed, and only then does the logout run.
     */
    private void sessionExpired() {
        JOptionPane.showMessageDialog(this, "Sitzung abgelaufen, bitte erneut anmelden.",
                "Sitzung abgelaufen", JOptionPane.WARNING_MESSAGE);
        logoutAndReturnToLogin();
    }

    /**
     * Clears the token first, so nothing left in this frame can reuse it, then disposes the frame.
     * invokeLater creates LoginFrame after the current event, for example a worker's done(), has
     * finished.
     */
    private void logoutAndReturnToLogin() {
        SessionManager.clearAdminToken();
        dispose();
        SwingUtilities.invokeLater(() -> new LoginFrame().setVisible(true));
    }

    /**
     * Deactivates or reactivates a company. Only deactivation asks for confirmation, because it
     * locks the company out at once; reactivation is sent directly.
     */
    private void toggleFirmaStatus(final String id, final boolean deaktivieren) {
        if (deaktivieren) {
            int confirm = JOptionPane.showConfirmDialog(this,
                    "Diese Firma wirklich deaktivieren? Sie kann sich danach sofort nicht mehr anmelden.",
                    "Firma deaktivieren", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
        }
        String token = SessionManager.getAdminToken();
        if (token == null) {
            logoutAndReturnToLogin();
            return;
        }
        new SwingWorker<AdminService.SimpleResult, Void>() {
            Exception error;
            boolean expired;

            @Override
            protected AdminService.SimpleResult doInBackground() {
                try {
                    // The flag picks between the two server calls; both return a SimpleResult
                    // handled the same way.
                    return deaktivieren
                            ? adminService.deactivateFirma(token, id)
                            : adminService.reactivateFirma(token, id);
                } catch (AdminService.AuthExpiredException e) {
                    expired = true;
                    return null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                if (expired) {
                    sessionExpired();
                    return;
                }
                if (error != null) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            error.getMessage() != null ? error.getMessage()
                                    : "Verbindung zum Server fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminService.SimpleResult result;
                try {
                    result = get();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this, "Unbekannter Fehler.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (result != null && result.success) {
                    // Reloads the company list so the status cell and the button label (Aktivieren
                    // or Deaktivieren) follow the server state.
                    loadAlleFirmen();
                } else {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            result != null && result.message != null ? result.message : "Aktion fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    // Verfügbare Ansichten: Systemmodus und Beschreibung.
    private static final String[][] ANSICHTEN = {
            {"KOMPLETT", "Komplettes System mit Stundenzettel"},
            {"OHNE_STUNDENZETTEL", "System ohne Stundenzettel"},
            {"NUR_STUNDENZETTEL", "Nur Stundenzettel"}
    };

    /**
     * Returns the description for a mode key. An unknown key, or null, falls back to the first
     * entry; for example, ansichtText("X") gives "Komplettes System mit Stundenzettel".
     */
    static String ansichtText(String modus) {
        for (String[] eintrag : ANSICHTEN) {
            if (eintrag[0].equals(modus)) {
                return eintrag[1];
            }
        }
        return ANSICHTEN[0][1];
    }

    /**
     * Builds a popup with one entry per ANSICHTEN row, in array order. The current mode is marked
     * with a check and the others are padded with spaces so the labels line up.
     */
    private void ansichtMenue(final String id, String aktuell, int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        for (String[] eintrag : ANSICHTEN) {
            JMenuItem item = new JMenuItem((eintrag[0].equals(aktuell) ? "✓  " : "     ") + eintrag[1]);
            item.setFont(UIConstants.FONT_BODY);
            // Each listener captures its own row's key, so choosing an entry sends that mode for
            // this company id.
            item.addActionListener(ev -> ansichtSetzen(id, eintrag[0]));
            menu.add(item);
        }
        // x and y are in firmenTable coordinates, matching the point computed in the mouse
        // listener.
        menu.show(firmenTable, x, y);
    }

    /**
     * Sends the chosen view mode to the server and reloads the company list on success.
     */
    private void ansichtSetzen(final String id, final String modus) {
        final String token = SessionManager.getAdminToken();
        if (token == null) {
            logoutAndReturnToLogin();
            return;
        }
        new SwingWorker<AdminService.SimpleResult, Void>() {
            Exception error;
            boolean expired;

            @Override
            protected AdminService.SimpleResult doInBackground() {
                try {
                    return adminService.setSystemModus(token, id, modus);
                } catch (AdminService.AuthExpiredException e) {
                    expired = true;
                    return null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                if (expired) {
                    sessionExpired();
                    return;
                }
                // A failure from get() is swallowed, which leaves r as null so the check below
                // falls through to the error dialog.
                AdminService.SimpleResult r = null; try { r = get(); } catch (Exception ignored) {}
                if (error == null && r != null && r.success) {
                    loadAlleFirmen();
                } else {
                    // The background exception's message takes precedence, then the server's
                    // message, then a fixed text.
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this, error != null ? error.getMessage() : (r != null && r.message != null ? r.message : "Aktion fehlgeschlagen."), "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void toggleStundenzettel(final String id, final boolean aktuellAktiv) {
        final String token = SessionManager.getAdminToken();
        if (token == null) {
            logoutAndReturnToLogin();
            return;
        }
        new SwingWorker<AdminService.SimpleResult, Void>() {
            Exception error;
            boolean expired;

            @Override
            protected AdminService.SimpleResult doInBackground() {
                try {
                    return adminService.setStundenzettelAktiviert(token, id, !aktuellAktiv);
                } catch (AdminService.AuthExpiredException e) {
                    expired = true;
                    return null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                if (expired) {
                    sessionExpired();
                    return;
                }
                if (error != null) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            error.getMessage() != null ? error.getMessage()
                                    : "Verbindung zum Server fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminService.SimpleResult result;
                try {
                    result = get();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this, "Unbekannter Fehler.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (result != null && result.success) {
                    loadAlleFirmen();
                } else {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            result != null && result.message != null ? result.message : "Aktion fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Deletes a company and all of its data, but only after the exact company name has been typed
     * back.
     */
    private void firmaLoeschen(final String id, final String firmenName) {
        String eingabe = JOptionPane.showInputDialog(this,
                "Diese Firma inkl. ALLER Daten (Mitarbeiter, Autos, Unterlagen, Schichten, ...) "
                        + "wird UNWIDERRUFLICH gelöscht.\n\nZum Bestätigen bitte den Firmennamen exakt eingeben:\n\""
                        + firmenName + "\"",
                "Firma endgültig löschen", JOptionPane.WARNING_MESSAGE);
        // Null means the dialog was cancelled or closed.
        if (eingabe == null) {
            return;
        }
        // Surrounding spaces are trimmed, but the comparison is case-sensitive. With the name
        // "Firma A", input " Firma A " passes, while "firma a" cancels.
        if (!eingabe.trim().equals(firmenName)) {
            JOptionPane.showMessageDialog(this,
                    "Eingabe stimmt nicht mit dem Firmennamen überein. Löschen abgebrochen.",
                    "Abgebrochen", JOptionPane.WARNING_MESSAGE);
            return;
        }
        final String token = SessionManager.getAdminToken();
        if (token == null) {
            logoutAndReturnToLogin();
            return;
        }
        new SwingWorker<AdminService.SimpleResult, Void>() {
            Exception error;
            boolean expired;

            @Override
            protected AdminService.SimpleResult doInBackground() {
                try {
                    return adminService.deleteFirma(token, id);
                } catch (AdminService.AuthExpiredException e) {
                    expired = true;
                    return null;
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                if (expired) {
                    sessionExpired();
                    return;
                }
                if (error != null) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            error.getMessage() != null ? error.getMessage()
                                    : "Verbindung zum Server fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminService.SimpleResult result;
                try {
                    result = get();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this, "Unbekannter Fehler.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // A success confirms with a dialog and reloads the list.
                if (result != null && result.success) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this, "Firma gelöscht.",
                            "Gelöscht", JOptionPane.INFORMATION_MESSAGE);
                    loadAlleFirmen();
                } else {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            result != null && result.message != null ? result.message : "Löschen fehlgeschlagen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /** Zeigt für die ausgewählte Firma die zuletzt aktiven Geräte und ihre App-Version. */
    @SuppressWarnings("unchecked")
    private void geraeteZeigen() {
        // Uses the selected view row, which is -1 when nothing is selected.
        int view = firmenTable.getSelectedRow();
        if (view < 0) {
            JOptionPane.showMessageDialog(this, "Bitte zuerst eine Firma in der Liste auswählen.",
                    "Geräte & Versionen", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Converts the view row to a model row before the two literal indexes below, which match
        // FIRMEN_SPALTE_ID (7) and FIRMEN_SPALTE_FIRMA (0).
        int row = firmenTable.convertRowIndexToModel(view);
        String id = String.valueOf(firmenTableModel.getValueAt(row, 7));
        String name = String.valueOf(firmenTableModel.getValueAt(row, 0));
        String token = SessionManager.getAdminToken();
        // This worker has no flag fields, because doInBackground lets exceptions through and get()
        // in done() rethrows them, so any failure lands in the catch below.
        new SwingWorker<List<Map<String, Object>>, Void>() {
            @Override
            protected List<Map<String, Object>> doInBackground() throws Exception {
                return adminService.ladeGeraete(token, id);
            }

            @Override
            protected void done() {
                List<Map<String, Object>> liste;
                try {
                    liste = get();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(AdminDashboardFrame.this,
                            "Konnte nicht geladen werden: " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()),
                            "Geräte & Versionen", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // A fresh read-only model is built for each call, and the dialog shows a snapshot
                // that is not refreshed afterwards.
                DefaultTableModel m = new DefaultTableModel(
                        new Object[]{"Art", "Benutzer / Fahrer", "Version", "Zuletzt aktiv"}, 0) {
                    @Override
                    public boolean isCellEditable(int r, int c) { return false; }
                };
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
                for (Map<String, Object> g : liste) {
                    String zuletzt = String.valueOf(g.get("zuletzt"));
                    try {
                        // Values longer than 19 characters are cut to the date-time part before
                        // parsing. Zero days gives "(heute)", one gives "(gestern)", and three
                        // gives "(vor 3 Tagen)"; if parsing fails, the raw string is kept.
                        LocalDateTime t = LocalDateTime.parse(zuletzt.length() > 19 ? zuletzt.substring(0, 19) : zuletzt);
                        long tage = ChronoUnit.DAYS.between(t.toLocalDate(), LocalDate.now());
                        zuletzt = t.format(fmt) + (tage == 0 ? "  (heute)" : (tage == 1 ? "  (gestern)" : "  (vor " + tage + " Tagen)"));
                    } catch (Exception ignore) {}
                    // Only art "DESKTOP" is shown as PC; any other value, including a missing one,
                    // becomes Handy.
                    m.addRow(new Object[]{"DESKTOP".equals(g.get("art")) ? "PC" : "Handy", g.get("kennung"),
                            g.get("version"), zuletzt});
                }
                JTable t = new JTable(m);
                t.setFont(UIConstants.FONT_TABLE);
                t.setRowHeight(30);
                t.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);
                t.getColumnModel().getColumn(0).setPreferredWidth(60);
                t.getColumnModel().getColumn(1).setPreferredWidth(260);
                t.getColumnModel().getColumn(2).setPreferredWidth(140);
                t.getColumnModel().getColumn(3).setPreferredWidth(220);
                // Lets the admin sort the devices by clicking a column header.
                t.setAutoCreateRowSorter(true);
                JScrollPane sp = new JScrollPane(t);
                sp.setPreferredSize(new Dimension(720, 380));
                JPanel p = new JPanel(new BorderLayout(0, 10));
                // An empty list gets an explanatory sentence instead of a count.
                JLabel info = new JLabel(liste.isEmpty()
                        ? "Noch keine Aktivität erfasst (wird ab jetzt bei jeder Nutzung gespeichert)."
                        : liste.size() + " Einträge · „ältere Version“ = App vor dem Update, das die Version mitschickt");
                info.setFont(UIConstants.FONT_SMALL);
                p.add(info, BorderLayout.NORTH);
                p.add(sp, BorderLayout.CENTER);
                JOptionPane.showMessageDialog(AdminDashboardFrame.this, p,
                        "Geräte & Versionen – " + name, JOptionPane.PLAIN_MESSAGE);
            }
        }.execute();
    }

    /* Aktionsspalte der Firmenliste: Firma aktivieren/deaktivieren,
     * Ansicht wählen, Löschen. */
    private class FirmaActionCellRenderer extends JPanel implements TableCellRenderer {
        /**
         * One renderer instance serves every row, so these three buttons are reconfigured for each
         * painted row and for each click test.
         */
        final JButton statusBtn = new JButton();
        final JButton szBtn = new JButton();
        final JButton deleteBtn = new JButton("Löschen");

        /**
         * Puts each button into a fixed-width slot laid out left to right with 6-pixel gaps.
         */
        FirmaActionCellRenderer() {
            // Jeder Button sitzt in einem Slot fester Breite.
            setLayout(new FlowLayout(FlowLayout.LEFT, 6, 6));
            setOpaque(false);
            // Shared font and focus settings. Colors and visibility are set per row in
            // configureButtons.
            for (JButton b : new JButton[]{statusBtn, szBtn, deleteBtn}) {
                b.setFont(UIConstants.FONT_SMALL);
                b.setFocusPainted(false);
                b.setForeground(UIConstants.TEXT_ON_ACCENT);
            }
            deleteBtn.setBackground(UIConstants.DANGER);
            // The slots start at x = 6, 124 and 306 inside the cell; the mouse listener relies on
            // this layout when it hit-tests.
            add(slot(statusBtn, 112));
            add(slot(szBtn, 176));
            add(slot(deleteBtn, 88));
        }

        /**
         * The button fills its slot through BorderLayout.CENTER, so the clickable area equals the
         * fixed slot size of breite x 34.
         */
        private JPanel slot(JButton b, int breite) {
            JPanel p = new JPanel(new BorderLayout());
            p.setOpaque(false);
            p.setPreferredSize(new Dimension(breite, 34));
            p.add(b, BorderLayout.CENTER);
            return p;
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Reads status from the model using the view row passed in, the same value the mouse
            // listener reads.
            String status = String.valueOf(t.getModel().getValueAt(row, FIRMEN_SPALTE_STATUS));
            boolean szAktiv = Boolean.TRUE.equals(t.getModel().getValueAt(row, FIRMEN_SPALTE_SYSTEMMODUS));
            // Uses the same configuration routine as the click test, so painting and hit-testing
            // agree on which buttons are visible.
            configureButtons(this, status, szAktiv);
            // The panel is opaque only for selected rows, so the selection color fills behind the
            // buttons; otherwise it stays transparent.
            setBackground(isSelected ? t.getSelectionBackground() : t.getBackground());
            setOpaque(isSelected);
            return this;
        }
    }

    // Berechnet das Layout des Containers samt aller enthaltenen Container.
    private static void layoutRekursiv(Container c) {
        // The parent is laid out before its children, so each child already has its bounds when
        // its own layout runs.
        c.doLayout();
        for (Component k : c.getComponents()) {
            if (k instanceof Container kc) {
                layoutRekursiv(kc);
            }
        }
    }

    // Farbige Anzeige des Firmenstatus.
    private static class StatusCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Maps each known status to a colored label with a bullet. Any other value, including
            // "null", is shown as raw text in the primary color.
            String status = String.valueOf(value);
            String text;
            Color farbe;
            switch (status) {
                case "AKTIV" -> { text = "● Aktiv"; farbe = UIConstants.SUCCESS; }
                case "DEAKTIVIERT" -> { text = "● Deaktiviert"; farbe = UIConstants.DANGER; }
                case "WARTET" -> { text = "● Wartet"; farbe = UIConstants.WARNING; }
                case "ABGELEHNT" -> { text = "● Abgelehnt"; farbe = UIConstants.TEXT_HINT; }
                default -> { text = status; farbe = UIConstants.TEXT_PRIMARY; }
            }
            super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            setForeground(farbe);
            setHorizontalAlignment(SwingConstants.CENTER);
            return this;
        }
    }

    // Zeigt die Ansicht der Firma; der Tooltip erklärt, was sie bedeutet.
    private static class StundenzettelCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // KOMPLETT and any unknown value both display "Komplett".
            String modus = String.valueOf(value);
            String text = switch (modus) {
                case "OHNE_STUNDENZETTEL" -> "Ohne Stundenzettel";
                case "NUR_STUNDENZETTEL" -> "Nur Stundenzettel";
                default -> "Komplett";
            };
            super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            // The tooltip uses ansichtText, which has the same fallback to the first description
            // for unknown modes.
            setToolTipText(ansichtText(modus));
            // NUR_STUNDENZETTEL uses INFO, OHNE_STUNDENZETTEL uses TEXT_HINT, and everything else
            // uses SUCCESS.
            setForeground("NUR_STUNDENZETTEL".equals(modus) ? UIConstants.INFO
                    : "OHNE_STUNDENZETTEL".equals(modus) ? UIConstants.TEXT_HINT : UIConstants.SUCCESS);
            setHorizontalAlignment(SwingConstants.CENTER);
            return this;
        }
    }

    /**
     * Sets text, colors and visibility of the action buttons for one row. It is called both while
     * painting and in the click handler, so both see the same button state.
     */
    private static void configureButtons(FirmaActionCellRenderer r, String status, boolean szAktiv) {
        // A muted red from UIConstants.mische of DANGER and BG_DARK with factor 0.18f, shared by
        // the deactivate and delete buttons.
        Color weichRot = UIConstants.mische(UIConstants.DANGER, UIConstants.BG_DARK, 0.18f);
        // Status-Button nur für aktive oder deaktivierte Firmen
        if ("AKTIV".equals(status)) {
            r.statusBtn.setText("Deaktivieren");
            r.statusBtn.setForeground(UIConstants.DANGER);
            r.statusBtn.setBackground(weichRot);
            r.statusBtn.setVisible(true);
        } else if ("DEAKTIVIERT".equals(status)) {
            r.statusBtn.setText("Aktivieren");
            r.statusBtn.setForeground(UIConstants.TEXT_ON_ACCENT);
            r.statusBtn.setBackground(UIConstants.ACCENT);
            r.statusBtn.setVisible(true);
        } else {
            // For any other status, for example WARTET or ABGELEHNT, the status button is hidden
            // and its slot stays empty.
            r.statusBtn.setVisible(false);
        }
        // The view button is always shown and labeled the same; the current mode is marked in the
        // popup instead.
        r.szBtn.setText("Ansicht ändern ▾");
        r.szBtn.setForeground(UIConstants.TEXT_PRIMARY);
        r.szBtn.setBackground(UIConstants.BG_HOVER);
        r.szBtn.setVisible(true);
        r.deleteBtn.setForeground(UIConstants.DANGER);
        r.deleteBtn.setBackground(weichRot);
    }

    private class ActionCellRenderer extends JPanel implements TableCellRenderer {
        /**
         * Both buttons are created once and, through the renderer, stamped into every row of the
         * registrations table.
         */
        final JButton approveBtn = UIConstants.createButton("Genehmigen", null, UIConstants.SUCCESS, UIConstants.SUCCESS);
        final JButton rejectBtn = UIConstants.createButton("Ablehnen", null, UIConstants.DANGER, UIConstants.DANGER_HOVER);

        ActionCellRenderer() {
            // Buttons are direct children with FlowLayout, so one doLayout in the click handler
            // places them.
            setLayout(new FlowLayout(FlowLayout.LEFT, 6, 4));
            setOpaque(false);
            approveBtn.setFont(UIConstants.FONT_SMALL);
            rejectBtn.setFont(UIConstants.FONT_SMALL);
            add(approveBtn);
            add(rejectBtn);
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Returns the same panel for every row and ignores the value, which is why the id
            // stored in that column stays hidden.
            return this;
        }
    }

    // Spaltenindizes im Modell der Firmentabelle
    private static final int FIRMEN_SPALTE_FIRMA = 0;
    /**
     * Model column indexes of the company table. ID (7) comes after FREIGEGEBEN_AM (6), which is
     * what lets indexes 0 to 6 also address the view columns after the id column is removed.
     */
    private static final int FIRMEN_SPALTE_LOGIN_EMAIL = 1;
    private static final int FIRMEN_SPALTE_PIN = 2;
    private static final int FIRMEN_SPALTE_STATUS = 3;
    private static final int FIRMEN_SPALTE_AUTOS = 4;
    private static final int FIRMEN_SPALTE_SYSTEMMODUS = 5;
    private static final int FIRMEN_SPALTE_ID = 7;
    private static final int FIRMEN_SPALTE_FREIGEGEBEN_AM = 6;
}
