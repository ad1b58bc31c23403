package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.EmailSender;
import com.elvato.MitarbeiterVerwaltung.service.PDFGenerator;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;
import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class MitarbeiterGUI extends JFrame {

    private DatabaseService dbService;
    private PDFGenerator pdfGenerator;
    private EmailSender emailSender;

    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // ── Tabelle / Statistik ──────────────────────────────────────────────
    private JTable stundenlisteTable;
    private JLabel stundenlisteSummeLabel;
    private DefaultTableModel stundenlisteTableModel;

    private JTextField stundenlisteEmailField;

    // ── Styled table cell renderer for Nr column ─────────────────────────
    private class NrStandortRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
            String angezeigt;
            if (v instanceof Integer) {
                Mitarbeiter m = findMitarbeiterByNr((Integer) v);
                // If no Mitarbeiter with this number is loaded, the raw number is shown instead of
                // the formatted one.
                angezeigt = (m != null) ? formatNr(m) : String.valueOf(v);
            } else {
                angezeigt = String.valueOf(v);
            }

            super.getTableCellRendererComponent(t, angezeigt, s, f, r, c);

            // For rows that are not selected, the table's prepareRenderer then replaces this
            // background with the stripe or red tint.
            setBackground(s ? UIConstants.ACCENT_SOFT : UIConstants.BG_CARD);
            setForeground(UIConstants.TEXT_PRIMARY);
            setFont(UIConstants.FONT_TABLE);
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            return this;
        }
    }

    // ── Stundenliste ─────────────────────────────────────────────────────
    private JPanel createStundenlisteCard() {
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
                // The Integer class matters: the renderer and the Nr. comparator cast this value
                // to Integer.
                if (col == 0) return Integer.class;
                // With a Boolean column class, JTable uses its built-in checkbox renderer and
                // editor.
                if (col == 4) return Boolean.class; // Zuschläge → Checkbox
                return String.class;
            }
        };

        stundenlisteTableModel.addTableModelListener(evt -> {
            if (evt.getType() != TableModelEvent.UPDATE) return;
            int row = evt.getFirstRow();
            int col = evt.getColumn();
            // Only genuine cell edits get through here: setRowCount and addRow fire DELETE and
            // INSERT events, and structure or whole-table changes report row or column -1, so
            // refilling the table never triggers a save.
            if (row < 0 || col < 3) return;
            // Model events carry model indices, so this row is already a model row and needs no
            // view conversion even while the table is sorted.
            stundenlisteZeileSpeichern(row);
        });

        stundenlisteTable = new JTable(stundenlisteTableModel) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                // Selected rows keep the selection colour. For other rows, a terminated employee
                // gets a red tint instead of the stripe.
                if (!isRowSelected(row)) {
                    // JTable.getValueAt takes a view row, so the lookup stays correct while
                    // sorted. The alternating stripes also follow view rows, so they stay regular
                    // after sorting.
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
        stundenlisteTable.setRowHeight(44);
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
                // Clicking Standort always sorts by Standort first and Nr. ascending second. It
                // switches to descending only when Standort is currently the primary key in
                // ascending order; otherwise it starts ascending again.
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
        // The Nr. column sorts by getStandortNr when it is set and by the Mitarbeiter number
        // otherwise. For example, number 17 with Standort number 3 sorts before number 5 that has
        // none.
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
        // The keys are set before the sorter is attached, so the first display is already ordered
        // by Standort and then Nr.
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

    private void stundenlisteAktualisieren() {
        try {
            // Only the employee list is replaced here; the hidden numbers stay in effect.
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
        // A number that is no longer in the loaded list is also refused, not just active
        // employees.
        if (m == null || m.isAktiv()) {
            ToastNotification.warning(this, "Nur gekündigte Mitarbeiter können hier entfernt werden.");
            return;
        }
        // Nur vormerken – die Zeile verschwindet sofort und wird ab jetzt nicht mehr
        // neu eingetragen.
        stundenlisteAusgeblendet.add(nr);
        populateStundenliste();
    }

    private void populateStundenliste() {
        // populateStundenliste can be called before the card exists; then there is nothing to
        // fill.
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
            // "7,5" is accepted and stored as 7.5.
            if (!stundenText.isEmpty()) {
                try {
                    m.setStundenlisteStunden(Double.parseDouble(stundenText));
                } catch (NumberFormatException ignored) {
                    // unlesbarer Wert – lieber nichts ändern als Käse zu speichern
                }
            }

            // Editing any of the three editable cells writes all three back. The hours are re-read
            // from the displayed one-decimal text, so editing only the note of an entry with 7.25
            // stored general hours stores 7.3 as list-specific hours, and a null general Zuschläge
            // becomes an explicit false.
            m.setStundenlisteZuschlaege(Boolean.TRUE.equals(stundenlisteTableModel.getValueAt(row, 4)));
            m.setStundenlisteNotiz(String.valueOf(stundenlisteTableModel.getValueAt(row, 5)));
            // The Mitarbeiter object has already been changed in memory at this point, so a
            // failing update leaves memory and database out of step until the next refresh.
            dbService.updateMitarbeiter(m);
        } catch (Exception e) {
            ToastNotification.error(this, "Fehler beim Speichern: " + e.getMessage());
        }
    }

    private void stundenlistePdfSenden() {
        String email = stundenlisteEmailField.getText().trim();
        // This is only a rough check; any non-empty text containing "@" is passed on to the
        // sender.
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

        // The subject date is the local date as day.month.year with leading zeros.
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

}
