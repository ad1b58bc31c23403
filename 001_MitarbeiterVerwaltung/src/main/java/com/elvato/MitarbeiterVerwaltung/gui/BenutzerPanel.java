/*
 * Builds a two-tab Swing panel for managing extra logins and viewing the change log, both backed
 * by DatabaseService. ladeBenutzer and ladeProtokoll fetch lists of maps on a SwingWorker
 * background thread, then refill the table models in done() on the event thread. The buttons and
 * the double click collect input in dialogs and hand one database call to aktion, which runs it in
 * the background, shows a toast and then calls aktualisieren to reload both tables. The user model
 * keeps hidden id and main-login columns that ausgewaehlt reads to resolve the selection. The log
 * tab also reloads whenever it is selected.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Benutzer verwalten + Änderungsprotokoll ansehen.
 */
public class BenutzerPanel extends JPanel {

    /**
     * Parent window for every toast, dialog and export started from this panel.
     */
    private final JFrame fenster;
    private final DatabaseService db;
    /**
     * Six model columns. The last two (id, main-login flag) are removed from the view in
     * benutzerSeite but stay in the model, where ausgewaehlt reads them by model indexes 4 and 5.
     */
    private final DefaultTableModel benutzerModel = new DefaultTableModel(
            new Object[]{"Name", "E-Mail", "Rolle", "Status", "id", "haupt"}, 0) {
        // Read-only cells, so a double click does not start in-place editing and only opens the
        // edit dialog.
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final DefaultTableModel protokollModel = new DefaultTableModel(
            new Object[]{"Zeit", "Benutzer", "Aktion", "Was"}, 0) {
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    /**
     * Assigned while the constructor builds the tabs. Every action method relies on it being set.
     */
    private JTable benutzerTabelle;
    private JTable protokollTabelle;

    /**
     * The constructor only builds the components and loads nothing, so the user table stays empty
     * until aktualisieren is called.
     */
    public BenutzerPanel(JFrame fenster, DatabaseService db) {
        super(new BorderLayout());
        this.fenster = fenster;
        this.db = db;
        setBackground(UIConstants.BG_DARK);
        setBorder(BorderFactory.createEmptyBorder(10, 25, 20, 25));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Benutzer", benutzerSeite());
        tabs.addTab("Änderungsprotokoll", protokollSeite());
        // Index 1 is the log tab because it was added second. Reordering the addTab calls would
        // make this listener reload on the wrong tab.
        tabs.addChangeListener(e -> {
            if (tabs.getSelectedIndex() == 1) ladeProtokoll();
        });

        JPanel kopf = UIConstants.seitenKopf("settings", UIConstants.WARNING,
                "Benutzer & Protokoll",
                "Weitere Logins für Chef oder Büro verwalten und nachsehen, wer wann was geändert hat.");
        kopf.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        add(kopf, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Starts two independent workers, so the two tables may finish refreshing in either order.
     */
    public void aktualisieren() { ladeBenutzer(); ladeProtokoll(); }

    // ==================== BENUTZER-SEITE ====================

    private JPanel benutzerSeite() {
        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));

        // One growing column for the info text, followed by fixed columns for the buttons.
        JPanel leiste = new JPanel(new MigLayout("insets 0", "[grow][][][][]"));
        leiste.setOpaque(false);

        JLabel info = new JLabel("<html>Chef: darf alles · Büro: kein Kündigen, kein Löschen, keine Gehälter, keine Benutzerverwaltung</html>");
        info.setFont(UIConstants.FONT_SMALL);
        info.setForeground(UIConstants.TEXT_SECONDARY);
        // wmin 0 lets the label shrink below its preferred width, so the buttons keep their space
        // in a narrow window.
        leiste.add(info, "growx, wmin 0");

        JButton neu = UIConstants.createButton("Benutzer anlegen", "person-add",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        neu.addActionListener(e -> anlegen());
        JButton bearbeiten = UIConstants.createButton("Bearbeiten", "edit",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        bearbeiten.addActionListener(e -> bearbeiten());
        JButton sperren = UIConstants.createButton("Sperren / Freigeben", null,
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        sperren.addActionListener(e -> aktivUmschalten());
        JButton loeschen = UIConstants.createButton("Löschen", "delete",
                UIConstants.DANGER, UIConstants.DANGER_HOVER);
        loeschen.addActionListener(e -> loeschen());

        leiste.add(neu); leiste.add(bearbeiten); leiste.add(sperren); leiste.add(loeschen);
        p.add(leiste, BorderLayout.NORTH);

        benutzerTabelle = tabelle(benutzerModel);
        // Hilfsspalten (id, haupt) bleiben im Modell, werden aber nicht angezeigt
        benutzerTabelle.removeColumn(benutzerTabelle.getColumnModel().getColumn(5));
        benutzerTabelle.removeColumn(benutzerTabelle.getColumnModel().getColumn(4));
        // Status als farbiger Punkt
        benutzerTabelle.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable t, Object v,
                    boolean s, boolean f, int r, int c) {
                // Passing an empty string instead of v keeps the words aktiv and gesperrt from
                // being drawn next to the dot.
                super.getTableCellRendererComponent(t, "", s, f, r, c);
                // Only the exact text aktiv gets the success colour. Any other value, including
                // null, is shown as locked.
                boolean aktiv = "aktiv".equals(v);
                setIcon(MitarbeiterGUI.statusPunkt(aktiv ? UIConstants.SUCCESS : UIConstants.DANGER));
                setHorizontalAlignment(SwingConstants.CENTER);
                setToolTipText(aktiv ? "Aktiv" : "Gesperrt");
                setBackground(s ? UIConstants.ACCENT_SOFT
                        : r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE);
                return this;
            }
        });
        // Rolle als Chip
        benutzerTabelle.getColumnModel().getColumn(2)
                .setCellRenderer(new UIConstants.StandortChipRenderer());
        // Doppelklick = bearbeiten
        benutzerTabelle.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Goes through the same selection and main-login checks as the Bearbeiten button.
                if (e.getClickCount() == 2) bearbeiten();
            }
        });
        p.add(UIConstants.mitLeerHinweis(scroll(benutzerTabelle), benutzerTabelle,
                "people", () -> "Noch keine Benutzer."), BorderLayout.CENTER);
        return p;
    }

    private void ladeBenutzer() {
        // The database call runs off the event thread. An exception is stored in the field and
        // null is returned, so done() checks fehler before calling get().
        new SwingWorker<List<Map<String, Object>>, Void>() {
            Exception fehler;
            @Override protected List<Map<String, Object>> doInBackground() {
                try { return db.ladeBenutzer(); } catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                if (fehler != null) {
                    // On failure the table keeps its previous rows, because setRowCount is never
                    // reached.
                    ToastNotification.error(fenster, "Benutzer: " + fehler.getMessage());
                    return;
                }
                try {
                    // Clears the model first so that a reload replaces the rows instead of
                    // appending to them.
                    benutzerModel.setRowCount(0);
                    for (Map<String, Object> b : get()) {
                        // Only the role CHEF is shown as Chef; any other value, including a
                        // missing one, becomes Büro. Likewise only Boolean.TRUE counts as aktiv or
                        // as main login.
                        benutzerModel.addRow(new Object[]{
                                b.get("name"), b.get("email"),
                                "CHEF".equals(b.get("rolle")) ? "Chef" : "Büro",
                                Boolean.TRUE.equals(b.get("aktiv")) ? "aktiv" : "gesperrt",
                                b.get("id"), Boolean.TRUE.equals(b.get("hauptLogin"))
                        });
                    }
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    /**
     * Returns the database id of the selected user, or null after showing a warning when there is
     * no selection or the main login is selected.
     */
    private Long ausgewaehlt() {
        int row = benutzerTabelle.getSelectedRow();
        if (row < 0) {
            ToastNotification.warning(fenster, "Bitte einen Benutzer auswählen.");
            return null;
        }
        // The table has an auto row sorter, so the view row must be mapped to the model row. For
        // example, view row 0 of a list sorted by name may be model row 3.
        int m = benutzerTabelle.convertRowIndexToModel(row);
        // This check lets edit, lock and delete all refuse the company's main login.
        if (Boolean.TRUE.equals(benutzerModel.getValueAt(m, 5))) {
            ToastNotification.warning(fenster, "Der Haupt-Login der Firma kann hier nicht geändert werden.");
            return null;
        }
        // Read as Number so that either an Integer or a Long id from the result map converts to
        // long.
        return ((Number) benutzerModel.getValueAt(m, 4)).longValue();
    }

    private void anlegen() {
        JTextField name = UIConstants.createTextField("Vor- und Nachname");
        JTextField email = UIConstants.createTextField("name@firma.de");
        JPasswordField pw = new JPasswordField();
        pw.putClientProperty("JTextField.placeholderText", "mind. 8 Zeichen");
        JComboBox<String> rolle = new JComboBox<>(new String[]{"Büro", "Chef"});

        JPanel form = formular(new String[]{"Name", "E-Mail", "Passwort", "Rolle"},
                name, email, pw, rolle);
        // Cancel or closing the dialog returns before anything is sent to the database.
        if (JOptionPane.showConfirmDialog(fenster, form, "Benutzer anlegen",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;

        // Index 1 is Chef because of the combo's item order. Swapping the items would store the
        // opposite role.
        String r = rolle.getSelectedIndex() == 1 ? "CHEF" : "BUERO";
        // Name and e-mail are trimmed and the password is passed exactly as typed. This method
        // applies no length rule of its own.
        aktion(() -> db.legeBenutzerAn(email.getText().trim(), name.getText().trim(),
                new String(pw.getPassword()), r), "Benutzer angelegt.");
    }

    private void bearbeiten() {
        Long id = ausgewaehlt();
        if (id == null) return;
        // ausgewaehlt has already validated the selection, so the row is converted again only to
        // read the name, role and e-mail.
        int m = benutzerTabelle.convertRowIndexToModel(benutzerTabelle.getSelectedRow());
        JTextField name = UIConstants.createTextField("");
        name.setText(String.valueOf(benutzerModel.getValueAt(m, 0)));
        JComboBox<String> rolle = new JComboBox<>(new String[]{"Büro", "Chef"});
        // Preselects the combo by comparing with the displayed text Chef rather than the stored
        // role value.
        rolle.setSelectedIndex("Chef".equals(benutzerModel.getValueAt(m, 2)) ? 1 : 0);
        JPasswordField pw = new JPasswordField();
        pw.putClientProperty("JTextField.placeholderText", "leer lassen = unverändert");

        JPanel form = formular(new String[]{"Name", "Rolle", "Neues Passwort"},
                name, rolle, pw);
        if (JOptionPane.showConfirmDialog(fenster, form,
                "Benutzer bearbeiten – " + benutzerModel.getValueAt(m, 1),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;

        Map<String, Object> aenderung = new HashMap<>();
        aenderung.put("name", name.getText().trim());
        aenderung.put("rolle", rolle.getSelectedIndex() == 1 ? "CHEF" : "BUERO");
        // The passwort key is added only when the field is non-empty, so leaving it blank keeps
        // the old password.
        if (pw.getPassword().length > 0) aenderung.put("passwort", new String(pw.getPassword()));
        aktion(() -> db.aendereBenutzer(id, aenderung), "Gespeichert.");
    }

    private void aktivUmschalten() {
        Long id = ausgewaehlt();
        if (id == null) return;
        int m = benutzerTabelle.convertRowIndexToModel(benutzerTabelle.getSelectedRow());
        // The new state is the negation of the displayed status. For example, a row showing aktiv
        // sends aktiv=false and the toast reports the user as locked.
        boolean aktiv = "aktiv".equals(benutzerModel.getValueAt(m, 3));
        aktion(() -> db.aendereBenutzer(id, Map.of("aktiv", !aktiv)),
                aktiv ? "Benutzer gesperrt – Anmeldung sofort nicht mehr möglich."
                        : "Benutzer freigegeben.");
    }

    private void loeschen() {
        Long id = ausgewaehlt();
        if (id == null) return;
        int m = benutzerTabelle.convertRowIndexToModel(benutzerTabelle.getSelectedRow());
        // The confirmation names the user by e-mail address (model column 1). Declining returns
        // without a database call.
        if (!SafeDialogs.confirm(fenster,
                "Benutzer '" + benutzerModel.getValueAt(m, 1) + "' wirklich löschen?", "Löschen")) return;
        aktion(() -> db.loescheBenutzer(id), "Benutzer gelöscht.");
    }

    // ==================== PROTOKOLL-SEITE ====================

    private JPanel protokollSeite() {
        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));

        JPanel leiste = new JPanel(new MigLayout("insets 0", "[grow][][]"));
        leiste.setOpaque(false);
        JLabel info = new JLabel("Die letzten 500 Änderungen aus der Desktop-App (neueste zuerst)");
        info.setFont(UIConstants.FONT_SMALL);
        info.setForeground(UIConstants.TEXT_SECONDARY);
        leiste.add(info, "growx");
        protokollTabelle = tabelle(protokollModel);
        JButton export = UIConstants.createIconButton("download", "Export als Excel/CSV");
        // Exports the log table component, so the export works from what the table holds at that
        // moment.
        export.addActionListener(e -> TabellenExport.exportieren(fenster, protokollTabelle, "Aenderungsprotokoll"));
        JButton neu = UIConstants.createIconButton("refresh", "Aktualisieren");
        neu.addActionListener(e -> ladeProtokoll());
        leiste.add(export);
        leiste.add(neu);
        p.add(leiste, BorderLayout.NORTH);

        // Was-Spalte bekommt den Großteil der Breite; Zeit/Benutzer/Aktion kurz
        protokollTabelle.getColumnModel().getColumn(0).setPreferredWidth(130);
        protokollTabelle.getColumnModel().getColumn(1).setPreferredWidth(150);
        protokollTabelle.getColumnModel().getColumn(2).setPreferredWidth(130);
        protokollTabelle.getColumnModel().getColumn(3).setPreferredWidth(480);

        // Aktion farbcodiert: Löschen/Kündigung = Gefahr, Anlegen = Erfolg, sonst Info
        protokollTabelle.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable t, Object v,
                    boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(t, v, s, f, r, c);
                // A null action becomes an empty string and therefore gets the info colour.
                String text = v == null ? "" : v.toString().toLowerCase();
                setForeground(text.contains("lösch") || text.contains("losch") || text.contains("kündig") || text.contains("delete") ? UIConstants.DANGER
                        : text.contains("angelegt") || text.contains("anleg") || text.contains("neu")
                        || text.contains("hochgeladen") ? UIConstants.SUCCESS : UIConstants.INFO);
                setFont(UIConstants.FONT_TABLE.deriveFont(Font.BOLD));
                setBackground(s ? UIConstants.ACCENT_SOFT
                        : r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE);
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                return this;
            }
        });
        p.add(UIConstants.mitLeerHinweis(scroll(protokollTabelle), protokollTabelle,
                "document", () -> "Noch keine Änderungen protokolliert."), BorderLayout.CENTER);
        return p;
    }

    private void ladeProtokoll() {
        new SwingWorker<List<Map<String, Object>>, Void>() {
            Exception fehler;
            @Override protected List<Map<String, Object>> doInBackground() {
                try { return db.ladeProtokoll(); } catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                // Errors in the log load show no message, and the table keeps its previous rows.
                if (fehler != null) return; // leises Fehlschlagen
                try {
                    protokollModel.setRowCount(0);
                    DateTimeFormatter f =
                            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
                    for (Map<String, Object> e : get()) {
                        // String.valueOf turns a missing time into the text null. Only ISO local
                        // date-time text is reformatted to dd.MM.yyyy HH:mm; anything that fails
                        // to parse is shown unchanged.
                        String zeit = String.valueOf(e.get("zeit"));
                        try {
                            zeit = LocalDateTime.parse(zeit).format(f);
                        } catch (Exception ignore) {}
                        // Only the role BUERO gets the suffix, so Chef entries show the bare user
                        // name.
                        String wer = e.get("benutzer")
                                + ("BUERO".equals(e.get("rolle")) ? " (Büro)" : "");
                        protokollModel.addRow(new Object[]{zeit, wer, e.get("aktion"), e.get("beschreibung")});
                    }
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    // ==================== Helfer ====================

    private interface Aktion { void run() throws Exception; }

    /**
     * Runs one database change in the background and reports the outcome as a toast. It reloads
     * both tables whether the change succeeded or failed, so the view always reflects the database
     * afterwards.
     */
    private void aktion(Aktion vorgang, String erfolg) {
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                try { vorgang.run(); } catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) ToastNotification.error(fenster, fehler.getMessage());
                else ToastNotification.success(fenster, erfolg);
                aktualisieren();
            }
        }.execute();
    }

    /**
     * Pairs labels and fields by index, so felder must have at least as many entries as labels.
     * With wrap 2, each pair fills one row: the label is right-aligned and the field is fixed at
     * 260 pixels.
     */
    private static JPanel formular(String[] labels, JComponent... felder) {
        JPanel p = new JPanel(new MigLayout("wrap 2, insets 6, gapy 8", "[right][260!]"));
        for (int i = 0; i < labels.length; i++) {
            p.add(UIConstants.createFieldLabel(labels[i]));
            p.add(felder[i], "growx");
        }
        return p;
    }

    private static JTable tabelle(DefaultTableModel m) {
        JTable t = new JTable(m);
        // The auto row sorter is the reason every selection lookup calls convertRowIndexToModel.
        t.setAutoCreateRowSorter(true);
        t.setRowHeight(UIConstants.ROW_HEIGHT);
        t.setFont(UIConstants.FONT_TABLE);
        t.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);
        t.setBackground(UIConstants.BG_CARD);
        t.setForeground(UIConstants.TEXT_PRIMARY);
        t.setGridColor(UIConstants.BORDER);
        t.setSelectionBackground(UIConstants.ACCENT_SOFT);
        t.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        // großzügiges Innen-Padding + Zebra
        t.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable tb, Object v,
                    boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(tb, v, s, f, r, c);
                setBackground(s ? UIConstants.ACCENT_SOFT
                        : r % 2 == 0 ? UIConstants.BG_CARD : UIConstants.BG_SURFACE);
                setForeground(UIConstants.TEXT_PRIMARY);
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
                return this;
            }
        });
        UIConstants.enableHeaderTooltips(t);
        return t;
    }

    private static JScrollPane scroll(JTable t) {
        JScrollPane s = new JScrollPane(t);
        s.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        // Colours the viewport so that the empty area below the last row matches the card
        // background.
        s.getViewport().setBackground(UIConstants.BG_CARD);
        return s;
    }
}
