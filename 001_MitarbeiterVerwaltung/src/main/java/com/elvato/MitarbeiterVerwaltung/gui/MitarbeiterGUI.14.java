package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;
import com.elvato.MitarbeiterVerwaltung.service.WebSocketListener;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class MitarbeiterGUI extends JFrame {
    private DatabaseService dbService;
    private WebSocketListener wsListener;
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // Statuszeile
    private JLabel statusLabel;

    private Autoliste autolistePanel;

    // Einstellen-Formular
    private JTextField nrField, nameField, adresseField, geburtsdatumField, geburtsortField,
                       ausweisField, svNrField, steuerIdField, krankenkasseField,
                       telefonField, emailField, gehaltField, datumField;
    private JComboBox<Integer> steuerklasseCombo, kinderCombo;
    private JComboBox<String> standortCombo;
    private JTextField stundenMonatlichField;
    private JCheckBox zuschlaegeCheckbox;
    private JTextField einstellenVersandEmailField;

    // Kündigen
    private JComboBox<String> mitarbeiterCombo;
    private JTextField kuendigenSuchField;

    // Tabellensuche
    private JTextField searchField;

    // Einstellen-Formular: Urlaubstage
    private JTextField urlaubstageField;

    // Nummernvergabe (Auto-Vorschlag)
    private String letzterNrVorschlag = "";

    /**
     * Fahrer in der Fahrer-App abmelden: Bestätigung, zeigt ob der Fahrer
     * gerade angemeldet ist (Auto), sperrt danach das Gerät im Hintergrund
     * und lädt die Daten neu.
     */
    private void fahrerAbmelden(int nr, String name) {
        Mitarbeiter m = findMitarbeiterByNr(nr);
        // The online state comes from the last loaded list and may be stale. m can only be null
        // when online is false, so the ternary below never dereferences null.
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
        // The device lock runs off the event thread. The success toast and reload happen in done()
        // only when get() did not throw.
        new javax.swing.SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                dbService.geraetSperren(nr); return null;
            }
            @Override protected void done() {
                try { get();
                    ToastNotification.success(MitarbeiterGUI.this, "'" + name + "' wurde in der App abgemeldet.");
                    ladeDaten(); refreshTable();
                } catch (Exception e) {
                    // get() wraps exceptions from doInBackground in an ExecutionException. The
                    // cause holds the real message.
                    Throwable t = e.getCause() != null ? e.getCause() : e;
                    ToastNotification.error(MitarbeiterGUI.this, "Abmelden fehlgeschlagen: " + t.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Rechtsklick wählt die Zeile aus und öffnet das Kontextmenü für diese Zeile.
     */
    private static void rechtsklickMenue(JTable t, java.util.function.IntFunction<JPopupMenu> menueFuerZeile) {
        t.addMouseListener(new java.awt.event.MouseAdapter() {
            private void pruefen(java.awt.event.MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int r = t.rowAtPoint(e.getPoint());
                // A click below the last row gives -1 and opens nothing.
                if (r < 0) return;
                // The clicked row is selected first, so actions that read the selection act on the
                // row that was right-clicked.
                t.setRowSelectionInterval(r, r);
                // The row is converted to the model index, so the menu builder gets the right
                // employee when the table is sorted or filtered. A null menu means no menu for
                // that row.
                JPopupMenu menu = menueFuerZeile.apply(t.convertRowIndexToModel(r));
                if (menu != null) menu.show(t, e.getX(), e.getY());
            }
            // Platforms raise the popup trigger on either press or release, so both events are
            // checked.
            @Override public void mousePressed(java.awt.event.MouseEvent e) { pruefen(e); }
            @Override public void mouseReleased(java.awt.event.MouseEvent e) { pruefen(e); }
        });
    }

    private static JMenuItem menuePunkt(String text, String icon, Runnable aktion) {
        JMenuItem i = new JMenuItem(text, UIConstants.iconColored(icon, 16, 16, UIConstants.TEXT_SECONDARY));
        i.setFont(UIConstants.FONT_BODY);
        i.addActionListener(e -> aktion.run());
        return i;
    }

    /**
     * Setzt das Einstellen-Formular zurück und erzeugt einen neuen Nummernvorschlag.
     */
    private void clearEinstellenForm() {
        nrField.setText(""); nameField.setText(""); adresseField.setText("");
        geburtsdatumField.setText(""); geburtsortField.setText(""); ausweisField.setText("");
        svNrField.setText(""); steuerIdField.setText(""); krankenkasseField.setText("");
        // Only the chef types a salary. For everyone else the field is preset to "0".
        telefonField.setText(""); emailField.setText(""); gehaltField.setText(SessionManager.isChef() ? "" : "0");
        datumField.setText(""); steuerklasseCombo.setSelectedIndex(0); kinderCombo.setSelectedIndex(0);
        standortCombo.setSelectedIndex(0); stundenMonatlichField.setText("0");
        zuschlaegeCheckbox.setSelected(false);
        urlaubstageField.setText("");
        einstellenVersandEmailField.setText("");
        // The old suggestion is cleared before a new one is requested, so the form is treated as
        // having no previous suggestion.
        letzterNrVorschlag = "";
        nrVorschlagAktualisieren(true);
    }

    private Mitarbeiter findMitarbeiterByNr(int nr) {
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
        // For example, "117 - Name" without a location. Identical labels resolve to the first
        // match in the list.
        return (standort.isEmpty() ? "" : standort + " ") + formatNr(m) + " - " + m.getName();
    }

    /** Findet den Mitarbeiter hinter einer Kombofeld-Auswahl. */
    private Mitarbeiter findMitarbeiterByComboLabel(String label) {
        return mitarbeiterListe.stream()
            .filter(java.util.Objects::nonNull)
            .filter(m -> comboLabel(m).equals(label))
            .findFirst().orElse(null);
    }

    /** Prüft, ob die Standort-Nummer an diesem Standort noch frei ist. */
    public boolean istStandortNrFrei(String standort, int standortNr, int mitarbeiterNummerAusgenommen) {
        // The excluded number lets an employee keep their own number while being edited. A null
        // location never conflicts.
        return mitarbeiterListe.stream()
            .filter(java.util.Objects::nonNull)
            .noneMatch(m -> m.getMitarbeiterNummer() != mitarbeiterNummerAusgenommen
                            && standort != null && standort.equals(m.getStandort())
                            && m.getStandortNr() != null && m.getStandortNr() == standortNr);
    }

    private void populateKuendigenCombo() {
        // The other lists are refreshed even when the dismissal combo is not built yet.
        populateAbrechnungAlleFahrer();
        populateStundenliste();
        if (mitarbeiterCombo == null) return;
        // The filter is a case-insensitive substring match on the combo label. An empty filter
        // lists every active employee.
        String filter = kuendigenSuchField != null ? kuendigenSuchField.getText().trim().toLowerCase() : "";
        Object selected = mitarbeiterCombo.getSelectedItem();
        mitarbeiterCombo.removeAllItems();
        for (Mitarbeiter m : mitarbeiterListe) {
            if (m == null || !m.isAktiv()) continue;
            String entry = comboLabel(m);
            if (!filter.isEmpty() && !entry.toLowerCase().contains(filter)) continue;
            mitarbeiterCombo.addItem(entry);
        }
        // The previous choice is restored only if it is still among the new items.
        if (selected != null) mitarbeiterCombo.setSelectedItem(selected);
    }

    private void updateStatus(String msg, Color color) {
        if (statusLabel != null) {
            statusLabel.setText("● " + msg);
            statusLabel.setForeground(color);
        }
    }

    private void initWebSocket() {
        // "AUTO" messages only refresh the car list. Every other message reloads all employees.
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
                updateStatus("Automatisch aktualisiert (" + java.time.LocalTime.now()
                        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")) + ")", UIConstants.SUCCESS);
            } catch (Exception e) {
                System.err.println("Fehler beim automatischen Laden: " + e.getMessage());
            }
        });
        wsListener.connect();

        // The listener is disconnected when the window closes, so the socket does not outlive the
        // frame.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                if (wsListener != null) wsListener.disconnect();
            }
        });
    }

    /** Kleiner farbiger Status-Punkt als Statussymbol. */
    static Icon statusPunkt(Color farbe) {
        return new Icon() {
            @Override public void paintIcon(Component cmp, Graphics g, int x, int y) {
                // Drawing happens on a copy of the graphics context, so the hint and colour
                // changes do not leak to the caller.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIConstants.mische(farbe, UIConstants.BG_CARD, 0.30f));
                // An 8px dot is centred in a 16px tinted halo, matching the 16px icon size below.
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

        @Override public Component getTableCellRendererComponent(JTable t, Object v, boolean s,
                                                                 boolean f, int r, int c) {
            // The same renderer component is reused for every cell. The icon and tooltip must be
            // cleared first, or the status dot would leak into other columns.
            super.getTableCellRendererComponent(t, v, s, f, r, c);
            setIcon(null);
            setToolTipText(null);
            // The column test uses the model index, so the status dot stays on the right column
            // after the user drags columns around. Any value other than the exact string "AKTIV",
            // including null, is shown as inactive.
            if (t.convertColumnIndexToModel(c) == 11) {
                boolean aktiv = "AKTIV".equals(v);
                setText("");
                setIcon(statusPunkt(aktiv ? UIConstants.SUCCESS : UIConstants.DANGER));
                setToolTipText(aktiv ? "Aktiv" : "Inaktiv (gekündigt)");
                // The zebra colour follows the view row, so stripes stay regular after sorting.
                // The selection colour overrides the stripe.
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

    /** Zeigt die Nr. in der Tabelle als Standort-Nummer an, falls vorhanden. */
    private class NrStandortRenderer extends DefaultTableCellRenderer {
        @Override public Component getTableCellRendererComponent(JTable t, Object v, boolean s,
                                                                 boolean f, int r, int c) {
            String angezeigt;
            if (v instanceof Integer) {
                // The lookup uses the global number in the cell against the cached list. Unknown
                // numbers are shown as they are.
                Mitarbeiter m = findMitarbeiterByNr((Integer) v);
                angezeigt = (m != null) ? formatNr(m) : String.valueOf(v);
            } else {
                angezeigt = String.valueOf(v);
            }
            super.getTableCellRendererComponent(t, angezeigt, s, f, r, c);
            setBackground(s ? UIConstants.ACCENT_SOFT : UIConstants.BG_CARD);
            setForeground(UIConstants.TEXT_PRIMARY);
            setFont(UIConstants.FONT_TABLE);
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            return this;
        }
    }

}
