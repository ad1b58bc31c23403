/*
 * Shows a modal Swing form for editing an existing employee record. The form is built first, then
 * filled from the record. On saving, the input is checked, written back into the same record
 * object and persisted through the database service, and the parent GUI table is refreshed. Salary
 * is shown and written only for sessions where SessionManager.isChef() is true. For other users
 * the field is hidden but still kept non-empty so the shared required-field check passes.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MitarbeiterBearbeitenDialog extends JDialog {

    private JTextField nrField;
    private JTextField nameField, adresseField, geburtsdatumField, geburtsortField;
    private JTextField ausweisField, svNrField, steuerIdField, krankenkasseField;
    private JTextField telefonField, emailField, gehaltField, datumField;
    /**
     * Kept as a field, unlike the other labels, so fillFields can hide it together with the salary
     * field for users who are not chef.
     */
    private JLabel gehaltLabel;
    /**
     * Fixed option lists: tax classes 1–6 and 0–10 children; save casts the selected item straight
     * to Integer.
     */
    private JComboBox<Integer> steuerklasseCombo, kinderCombo;
    private JComboBox<String> standortCombo;
    private JCheckBox fuehrerscheinCheck, pbScheinCheck, jobcenterCheck, aktivCheck, onlineAppCheck;
    private JTextField stundenMonatlichField, urlaubstageField;
    private JCheckBox zuschlaegeCheckbox;
    
    private DatabaseService dbService;
    private MitarbeiterGUI gui;
    /**
     * The record being edited; save mutates this same instance before persisting it, so the
     * caller's object reflects edits even if the database update then fails.
     */
    private Mitarbeiter mitarbeiter;

    public MitarbeiterBearbeitenDialog(JFrame parent, DatabaseService dbService, MitarbeiterGUI gui, Mitarbeiter mitarbeiter) {
        // The third argument makes the dialog modal. initUI must run before fillFields, because
        // fillFields writes into the components that initUI creates.
        super(parent, "Mitarbeiter bearbeiten", true);
        this.dbService = dbService;
        this.gui = gui;
        this.mitarbeiter = mitarbeiter;
        initUI();
        fillFields();
    }

    private void initUI() {
        setSize(900, 750);
        setLocationRelativeTo(getOwner());
        getContentPane().setBackground(UIConstants.BG_DARK);
        setLayout(new BorderLayout());

        JPanel p = UIConstants.createCard();
        // Four columns form two label/field pairs per row, and "wrap 4" starts a new row after
        // every fourth component. Section headers and the checkbox row use "span 4" to take a full
        // row and restart the pairing.
        p.setLayout(new MigLayout("wrap 4, insets 30, gapx 20, gapy 15", "[right][grow,fill][right][grow,fill]"));

        // --- Nr. am Standort (editierbar) ---
        p.add(UIConstants.createSectionHeader("Persönliche Daten"), "span 4, growx, gapbottom 10");
        p.add(UIConstants.createFieldLabel("Nr. am Standort *"));
        nrField = UIConstants.createTextField("z.B. 41");
        p.add(nrField);
        p.add(UIConstants.createFieldLabel("Geburtsdatum"));
        geburtsdatumField = UIConstants.createTextField(""); p.add(geburtsdatumField);

        p.add(UIConstants.createFieldLabel("Name *"));
        nameField = UIConstants.createTextField(""); p.add(nameField);
        p.add(UIConstants.createFieldLabel("Geburtsort"));
        geburtsortField = UIConstants.createTextField(""); p.add(geburtsortField);

        p.add(UIConstants.createFieldLabel("Adresse"));
        adresseField = UIConstants.createTextField(""); p.add(adresseField);
        p.add(UIConstants.createFieldLabel("Ausweisnummer"));
        ausweisField = UIConstants.createTextField(""); p.add(ausweisField);

        p.add(UIConstants.createFieldLabel("E-Mail *"));
        emailField = UIConstants.createTextField(""); p.add(emailField);
        p.add(UIConstants.createFieldLabel("Telefon"));
        telefonField = UIConstants.createTextField(""); p.add(telefonField);

        p.add(UIConstants.createSectionHeader("Steuer & Soziales"), "span 4, growx, gaptop 20, gapbottom 10");
        p.add(UIConstants.createFieldLabel("SV-Nummer"));
        svNrField = UIConstants.createTextField(""); p.add(svNrField);
        p.add(UIConstants.createFieldLabel("Steuer-ID"));
        steuerIdField = UIConstants.createTextField(""); p.add(steuerIdField);

        p.add(UIConstants.createFieldLabel("Steuerklasse"));
        steuerklasseCombo = UIConstants.createComboBox(new Integer[]{1,2,3,4,5,6});
        p.add(steuerklasseCombo);
        p.add(UIConstants.createFieldLabel("Krankenkasse"));
        krankenkasseField = UIConstants.createTextField(""); p.add(krankenkasseField);

        p.add(UIConstants.createFieldLabel("Kinder"));
        kinderCombo = UIConstants.createComboBox(new Integer[]{0,1,2,3,4,5,6,7,8,9,10});
        p.add(kinderCombo);

        gehaltLabel = UIConstants.createFieldLabel("Gehalt (€) *");
        p.add(gehaltLabel);
        gehaltField = UIConstants.createTextField("");
        p.add(gehaltField);

        p.add(UIConstants.createSectionHeader("Beschäftigung"), "span 4, growx, gaptop 20, gapbottom 10");
        p.add(UIConstants.createFieldLabel("Eintrittsdatum"));
        datumField = UIConstants.createTextField(""); p.add(datumField);
        p.add(UIConstants.createFieldLabel("Standort *"));
        // The combo is editable, so a location not in the session list can be typed in, or
        // selected programmatically from the record, and is returned as a String.
        standortCombo = UIConstants.createComboBox(SessionManager.getStandortListe());
        standortCombo.setEditable(true);
        p.add(standortCombo);

        p.add(UIConstants.createFieldLabel("Stunden (monatlich)"));
        stundenMonatlichField = UIConstants.createTextField(""); p.add(stundenMonatlichField);
        p.add(UIConstants.createFieldLabel("Zuschläge"));
        zuschlaegeCheckbox = UIConstants.createCheckBox("Ja"); p.add(zuschlaegeCheckbox);

        p.add(UIConstants.createFieldLabel("Urlaubstage pro Jahr"));
        urlaubstageField = UIConstants.createTextField("z.B. 26 (leer = nicht hinterlegt)");
        urlaubstageField.setToolTipText("Urlaubsanspruch im Jahr – z.B. Minijob 12, Vollzeit 26");
        p.add(urlaubstageField);

        JPanel checks = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0));
        checks.setOpaque(false);
        fuehrerscheinCheck = UIConstants.createCheckBox("Führerschein");
        pbScheinCheck = UIConstants.createCheckBox("P-Schein");
        jobcenterCheck = UIConstants.createCheckBox("Jobcenter");
        aktivCheck = UIConstants.createCheckBox("AKTIV");
        onlineAppCheck = UIConstants.createCheckBox("Online in App");
        checks.add(fuehrerscheinCheck); checks.add(pbScheinCheck);
        checks.add(jobcenterCheck); checks.add(aktivCheck); checks.add(onlineAppCheck);
        p.add(checks, "span 4, gaptop 10");

        JScrollPane scroll = new JScrollPane(p);
        scroll.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        scroll.setOpaque(false); scroll.getViewport().setOpaque(false);
        add(scroll, BorderLayout.CENTER);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
        btnPanel.setOpaque(false);
        btnPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 20));

        JButton cancelBtn = UIConstants.createButton("Abbrechen", null,
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        // Cancel only disposes the dialog; the record is untouched because fields are copied into
        // it only in save.
        cancelBtn.addActionListener(e -> dispose());

        JButton saveBtn = UIConstants.createButton("Speichern", "save",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        // Both buttons go into a right-aligned flow panel, so Speichern appears rightmost.
        saveBtn.addActionListener(e -> save());

        btnPanel.add(cancelBtn); btnPanel.add(saveBtn);
        add(btnPanel, BorderLayout.SOUTH);
    }

    private void fillFields() {
        // Nr. am Standort anzeigen – standortNr wenn vorhanden, sonst globale Nr.
        int aktuelleNr = mitarbeiter.getStandortNr() != null
                ? mitarbeiter.getStandortNr()
                : mitarbeiter.getMitarbeiterNummer();
        nrField.setText(String.valueOf(aktuelleNr));

        nameField.setText(mitarbeiter.getName());
        adresseField.setText(mitarbeiter.getAdresse());
        geburtsdatumField.setText(mitarbeiter.getGeburtsdatum());
        geburtsortField.setText(mitarbeiter.getGeburtsort());
        ausweisField.setText(mitarbeiter.getAusweisNummer());
        svNrField.setText(mitarbeiter.getSozialversicherungsNr());
        steuerIdField.setText(mitarbeiter.getSteuerId());
        steuerklasseCombo.setSelectedItem(mitarbeiter.getSteuerklasse());
        fuehrerscheinCheck.setSelected(mitarbeiter.isFuehrerschein());
        pbScheinCheck.setSelected(mitarbeiter.isPersonenbefoerderungsschein());
        krankenkasseField.setText(mitarbeiter.getKrankenkasse());
        kinderCombo.setSelectedItem(mitarbeiter.getKinder());
        jobcenterCheck.setSelected(mitarbeiter.isLeistungenJobcenter());
        telefonField.setText(mitarbeiter.getTelefon());
        emailField.setText(mitarbeiter.getEmail());
        // Locale.US forces a dot separator regardless of system locale, e.g. 2500.5 is shown as
        // "2500.50". Save replaces commas with dots, so "2500,50" typed by the user also parses.
        gehaltField.setText(String.format(Locale.US, "%.2f", mitarbeiter.getGehalt()));
        // For users who are not chef, the real salary is replaced by "0". The value is never
        // written back, because save calls setGehalt only for chef, but it keeps the
        // required-field and parse checks from failing on a hidden field.
        if (!SessionManager.isChef()) {
            gehaltLabel.setVisible(false);
            gehaltField.setVisible(false);
            gehaltField.setText("0");
        }
        standortCombo.setSelectedItem(mitarbeiter.getStandort());
        datumField.setText(mitarbeiter.getEinstellungsDatum());
        aktivCheck.setSelected(mitarbeiter.isAktiv());
        onlineAppCheck.setSelected(mitarbeiter.isOnlineApp());

        // A null value shows as empty text. Otherwise one decimal is shown, e.g. 86.67 becomes
        // "86.7".
        stundenMonatlichField.setText(mitarbeiter.getStunden() != null
                ? String.format(Locale.US, "%.1f", mitarbeiter.getStunden()) : "");
        // Compares against Boolean.TRUE so that a null flag shows as unchecked instead of failing
        // on unboxing.
        zuschlaegeCheckbox.setSelected(Boolean.TRUE.equals(mitarbeiter.getZuschlaege()));
        // Both null and zero show as an empty field; save maps an empty field back to 0, so the
        // two cases round-trip to 0.
        urlaubstageField.setText(mitarbeiter.getUrlaubstageJahr() != null
                && mitarbeiter.getUrlaubstageJahr() > 0
                ? String.valueOf(mitarbeiter.getUrlaubstageJahr()) : "");
    }

    /**
     * Checks run in a fixed order and each failure shows a toast and returns with the dialog still
     * open: required fields, vacation-day format, numeric location number, location-number
     * uniqueness, then salary parsing. Only after all pass are the fields copied into the record
     * and persisted.
     */
    private void save() {
        if (nameField.getText().trim().isEmpty()
                || emailField.getText().trim().isEmpty()
                || gehaltField.getText().trim().isEmpty()
                || standortCombo.getSelectedItem() == null
                || nrField.getText().trim().isEmpty()) {
            ToastNotification.warning(this, "Pflichtfelder (*) ausfüllen!");
            return;
        }

        // Validate Urlaubstage (leer erlaubt)
        String ut = urlaubstageField.getText().trim();
        // One to three digits only, so values up to 999 pass. A negative sign or decimal such as
        // "26.5" is rejected here, which is why the later Integer.parseInt on this text cannot
        // throw.
        if (!ut.isEmpty() && !ut.matches("\\d{1,3}")) {
            ToastNotification.error(this, "Urlaubstage pro Jahr bitte als ganze Zahl (z.B. 26) eingeben.");
            return;
        }

        try {
            // Nr. am Standort validieren
            int neueStandortNr;
            try {
                // This inner catch returns before the outer handler, so the outer
                // NumberFormatException message about salary only comes from the salary parse
                // below.
                neueStandortNr = Integer.parseInt(nrField.getText().trim());
            } catch (NumberFormatException e) {
                ToastNotification.error(this, "'Nr. am Standort' muss eine Zahl sein!");
                return;
            }

            // Prüfen ob Nr. am Standort bereits vergeben (Selbst-Ausnahme: eigene Nr. erlaubt)
            String neuerStandort = (String) standortCombo.getSelectedItem();
            // The record's global employee number is passed as the third argument, so the
            // employee's own current number at this location does not count as a conflict.
            if (!gui.istStandortNrFrei(neuerStandort, neueStandortNr, mitarbeiter.getMitarbeiterNummer())) {
                ToastNotification.error(this,
                        "Nr. " + neueStandortNr + " ist am Standort " + neuerStandort + " bereits vergeben!");
                return;
            }

            // Only commas are converted, so a thousands separator breaks parsing: "2.500,50"
            // becomes "2.500.50" and ends in the "Ungültiges Gehalt!" toast. Parsing happens
            // before any setter runs, so a bad salary leaves the record unchanged.
            double gehalt = Double.parseDouble(gehaltField.getText().trim().replace(",", "."));

            // Alle Felder setzen
            mitarbeiter.setStandortNr(neueStandortNr);
            mitarbeiter.setName(nameField.getText().trim());
            mitarbeiter.setAdresse(adresseField.getText().trim());
            mitarbeiter.setGeburtsdatum(geburtsdatumField.getText().trim());
            mitarbeiter.setGeburtsort(geburtsortField.getText().trim());
            mitarbeiter.setAusweisNummer(ausweisField.getText().trim());
            mitarbeiter.setSozialversicherungsNr(svNrField.getText().trim());
            mitarbeiter.setSteuerId(steuerIdField.getText().trim());
            mitarbeiter.setSteuerklasse((Integer) steuerklasseCombo.getSelectedItem());
            mitarbeiter.setFuehrerschein(fuehrerscheinCheck.isSelected());
            mitarbeiter.setPersonenbefoerderungsschein(pbScheinCheck.isSelected());
            mitarbeiter.setKrankenkasse(krankenkasseField.getText().trim());
            mitarbeiter.setKinder((Integer) kinderCombo.getSelectedItem());
            mitarbeiter.setLeistungenJobcenter(jobcenterCheck.isSelected());
            mitarbeiter.setTelefon(telefonField.getText().trim());
            mitarbeiter.setEmail(emailField.getText().trim());
            if (SessionManager.isChef()) mitarbeiter.setGehalt(gehalt);
            if (standortCombo.getSelectedItem() != null)
                mitarbeiter.setStandort((String) standortCombo.getSelectedItem());
            mitarbeiter.setEinstellungsDatum(datumField.getText().trim());
            mitarbeiter.setAktiv(aktivCheck.isSelected());
            mitarbeiter.setOnlineApp(onlineAppCheck.isSelected());

            String stundenText = stundenMonatlichField.getText().trim().replace(",", ".");
            // An empty field or unparsable text leaves the previously stored hours as they are;
            // hours are never cleared through this dialog.
            if (!stundenText.isEmpty()) {
                try { mitarbeiter.setStunden(Double.parseDouble(stundenText)); }
                catch (NumberFormatException ignored) {}
            }
            mitarbeiter.setZuschlaege(zuschlaegeCheckbox.isSelected());
            // The empty case stores 0, matching how fillFields displays 0 and null as an empty
            // field.
            mitarbeiter.setUrlaubstageJahr(ut.isEmpty() ? 0 : Integer.parseInt(ut));

            // Persistence happens after all setters. If the update throws, the generic handler
            // shows the exception message, and the dialog stays open with the in-memory record
            // already changed.
            dbService.updateMitarbeiter(mitarbeiter);
            // The success toast is attached to the owner window, not this dialog, because the
            // dialog is disposed right after.
            ToastNotification.success(getOwner(), "Mitarbeiter aktualisiert.");
            gui.refreshTable();
            dispose();

        } catch (NumberFormatException e) {
            ToastNotification.error(this, "Ungültiges Gehalt!");
        } catch (Exception e) {
            ToastNotification.error(this, "Fehler: " + e.getMessage());
        }
    }
}
