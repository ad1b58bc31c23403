/*
 * A modal Swing form that validates car data and writes it through DatabaseService, either
 * inserting a new Auto or updating the one passed in, then uploads up to three PDF documents, one
 * per fixed type. initUI builds the form, fills it in edit mode and starts a background lookup
 * that marks types already stored. A file chosen by dialog or by drop lands in a per-type array,
 * which the background worker in speichereAuto reads when uploading. On success the Autoliste
 * table is refreshed and the dialog closes; on failure it stays open so saving can be retried.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.AutoDokument;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Formular zum Anlegen oder Bearbeiten eines Autos. Optional können gleich
 * die drei festen Unterlagen (Fahrzeugschein, Konzession, Tüv) hochgeladen
 * werden — einzeln per Klick-Dialog oder per Drag & Drop auf die jeweilige
 * Zeile. Pro Typ wird eine Datei ausgewählt.
 */
public class AutoHinzufuegenDialog extends JDialog {

    private JTextField kennzeichenField;
    private JTextField markeField;
    private JTextField modellField;
    private JTextField baujahrField;
    private JTextField fahrgestellnummerField;
    private JTextField tuevField;
    private JTextField konzessionField;
    private JTextField versicherungField;
    private JTextField wartungKmField;
    private JTextField wartungDatumField;
    private JTextField wartungNotizField;
    private JComboBox<String> standortCombo;

    // Typ-Schlüssel und Anzeigenamen der Unterlagen, jeweils in gleicher Reihenfolge
    private static final String[] UNTERLAGEN_TYPEN = {"fahrzeugschein", "konzession", "tuev"};
    private static final String[] UNTERLAGEN_LABELS = {"Fahrzeugschein", "Konzession", "Tüv"};
    /**
     * Slots run parallel to UNTERLAGEN_TYPEN and UNTERLAGEN_LABELS by index; a null slot means no
     * new file was picked for that type, and the save loop skips it.
     */
    private final File[] ausgewaehlteUnterlagen = new File[UNTERLAGEN_TYPEN.length];
    /**
     * One status label per type, written by the file chooser, by a drop and by the background
     * lookup of stored documents.
     */
    private final JLabel[] unterlagenLabels = new JLabel[UNTERLAGEN_TYPEN.length];

    private DatabaseService dbService;
    private Autoliste autoliste;
    /**
     * Null means create mode; this also picks the window title, whether the fields are prefilled
     * and which save branch runs.
     */
    private Auto autoToEdit;
    /** Set once a new car is stored, so that saving again after a failed upload only uploads. */
    private boolean neuGespeichert;

    /**
     * Kept as a field so the save worker can disable it while running and enable it again in
     * done().
     */
    private JButton saveBtn;

    public AutoHinzufuegenDialog(Frame owner, DatabaseService dbService,
                                 Autoliste autoliste, Auto autoToEdit) {
        // The true argument makes the dialog modal, so the owner window is blocked until it is
        // closed.
        super(owner, autoToEdit == null ? "Neues Auto" : "Auto bearbeiten", true);
        this.dbService = dbService;
        this.autoliste = autoliste;
        this.autoToEdit = autoToEdit;
        initUI();
    }

    private void initUI() {
        setSize(520, 760);
        setMinimumSize(new Dimension(480, 640));
        setLocationRelativeTo(getOwner());
        getContentPane().setBackground(UIConstants.BG_DARK);
        setLayout(new BorderLayout());

        JPanel formPanel = UIConstants.createCard();
        // Two columns with right-aligned labels and stretching inputs; because of wrap 2, each
        // label/input pair must be added in order or the rows shift.
        formPanel.setLayout(new MigLayout("wrap 2, insets 30, gapx 20, gapy 15", "[right][grow,fill]"));

        formPanel.add(UIConstants.createSectionHeader("Fahrzeugdaten"), "span 2, growx, gapbottom 10");
        formPanel.add(UIConstants.createFieldLabel("Kennzeichen *"));
        kennzeichenField = UIConstants.createTextField("");
        formPanel.add(kennzeichenField);
        formPanel.add(UIConstants.createFieldLabel("Marke *"));
        markeField = UIConstants.createTextField("");
        formPanel.add(markeField);
        formPanel.add(UIConstants.createFieldLabel("Modell *"));
        modellField = UIConstants.createTextField("");
        formPanel.add(modellField);
        formPanel.add(UIConstants.createFieldLabel("Baujahr *"));
        baujahrField = UIConstants.createTextField("");
        formPanel.add(baujahrField);
        formPanel.add(UIConstants.createFieldLabel("Fahrgestellnr. *"));
        fahrgestellnummerField = UIConstants.createTextField("");
        formPanel.add(fahrgestellnummerField);

        formPanel.add(UIConstants.createSectionHeader("Zulassung & Versicherung"), "span 2, growx, gaptop 15, gapbottom 10");
        formPanel.add(UIConstants.createFieldLabel("TÜV Enddatum"));
        tuevField = UIConstants.createTextField("TT.MM.JJJJ");
        formPanel.add(tuevField);
        formPanel.add(UIConstants.createFieldLabel("Konzession Enddatum"));
        konzessionField = UIConstants.createTextField("TT.MM.JJJJ");
        formPanel.add(konzessionField);
        formPanel.add(UIConstants.createFieldLabel("Versicherung Nr."));
        versicherungField = UIConstants.createTextField("");
        formPanel.add(versicherungField);
        formPanel.add(UIConstants.createFieldLabel("Standort *"));
        // The combo is editable, so a location that is not in the session's list can also be typed
        // in.
        standortCombo = UIConstants.createComboBox(SessionManager.getStandortListe());
        standortCombo.setEditable(true);
        formPanel.add(standortCombo);

        // Wartung: nächste Fälligkeit nach km und/oder Datum
        formPanel.add(UIConstants.createSectionHeader("Wartung (Ölwechsel / Inspektion)"),
                "span 2, growx, gaptop 15, gapbottom 10");
        formPanel.add(UIConstants.createFieldLabel("Nächste bei km"));
        wartungKmField = UIConstants.createTextField("z.B. 150000");
        formPanel.add(wartungKmField);
        formPanel.add(UIConstants.createFieldLabel("oder am"));
        wartungDatumField = UIConstants.createTextField("TT.MM.JJJJ");
        formPanel.add(wartungDatumField);
        formPanel.add(UIConstants.createFieldLabel("Notiz"));
        wartungNotizField = UIConstants.createTextField("z.B. Ölwechsel + Bremsen");
        formPanel.add(wartungNotizField);

        JLabel dndHinweis = new JLabel("Tipp: PDF-Dateien können auch per Drag & Drop auf die jeweilige Zeile gezogen werden.");
        dndHinweis.setFont(UIConstants.FONT_SMALL);
        dndHinweis.setForeground(UIConstants.TEXT_SECONDARY);
        formPanel.add(UIConstants.createSectionHeader("Unterlagen"), "span 2, growx, gaptop 15, gapbottom 2");
        formPanel.add(dndHinweis, "span 2, growx, gapbottom 8");

        for (int i = 0; i < UNTERLAGEN_TYPEN.length; i++) {
            // A final copy of the loop index for the lambda and the drop handler, so each row
            // keeps writing to its own slot.
            final int idx = i;
            formPanel.add(UIConstants.createFieldLabel(UNTERLAGEN_LABELS[i]));
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setOpaque(false);
            JButton waehlenBtn = UIConstants.createButton("Datei wählen", null,
                    UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
            waehlenBtn.addActionListener(e -> unterlageWaehlen(idx));
            row.add(waehlenBtn, BorderLayout.WEST);
            unterlagenLabels[i] = new JLabel("Keine Datei ausgewählt");
            unterlagenLabels[i].setFont(UIConstants.FONT_SMALL);
            unterlagenLabels[i].setForeground(UIConstants.TEXT_SECONDARY);
            row.add(unterlagenLabels[i], BorderLayout.CENTER);
            // The drop target covers the whole row, both the button and the status label.
            aktiviereDragAndDrop(row, idx);
            formPanel.add(row, "growx");
        }

        if (autoToEdit != null) {
            kennzeichenField.setText(autoToEdit.getKennzeichen());
            markeField.setText(autoToEdit.getMarke());
            modellField.setText(autoToEdit.getModell());
            baujahrField.setText(String.valueOf(autoToEdit.getBaujahr()));
            fahrgestellnummerField.setText(autoToEdit.getFahrgestellnummer());
            tuevField.setText(autoToEdit.getTuevEnddatum());
            konzessionField.setText(autoToEdit.getKonzessionEnddatum());
            versicherungField.setText(autoToEdit.getVersicherungKartenNr());
            // A missing or non-positive km value is shown as an empty field, which matches saving,
            // where an empty field becomes 0.
            wartungKmField.setText(autoToEdit.getWartungKm() != null && autoToEdit.getWartungKm() > 0
                    ? String.valueOf(autoToEdit.getWartungKm()) : "");
            wartungDatumField.setText(autoToEdit.getWartungDatum() != null ? autoToEdit.getWartungDatum() : "");
            wartungNotizField.setText(autoToEdit.getWartungNotiz() != null ? autoToEdit.getWartungNotiz() : "");
            standortCombo.setSelectedItem(autoToEdit.getStandort());
        }

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        // Placed at NORTH so the form keeps its preferred height and the scroll pane scrolls
        // instead of stretching the rows.
        wrapper.add(formPanel, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(wrapper);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(scroll, BorderLayout.CENTER);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
        btnPanel.setOpaque(false);
        btnPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 20));
        JButton cancelBtn = UIConstants.createButton("Abbrechen", null,
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        cancelBtn.addActionListener(e -> dispose());
        saveBtn = UIConstants.createButton("Speichern", "save",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        saveBtn.addActionListener(e -> speichereAuto());
        btnPanel.add(cancelBtn);
        btnPanel.add(saveBtn);
        add(btnPanel, BorderLayout.SOUTH);

        if (autoToEdit != null) {
            // Started only after the labels exist, because its done() writes into
            // unterlagenLabels.
            ladeVorhandeneUnterlagen();
        }
    }

    /** Markiert Unterlagen-Typen, zu denen schon ein Dokument gespeichert ist, sofern noch keine neue Datei gewählt wurde. */
    private void ladeVorhandeneUnterlagen() {
        // Uses the plate as it was when the dialog opened; a plate edited later in the form does
        // not affect this lookup.
        String kennzeichen = autoToEdit.getKennzeichen();
        new SwingWorker<List<AutoDokument>, Void>() {
            @Override
            protected List<AutoDokument> doInBackground() {
                try {
                    return dbService.ladeAutoDokumente(kennzeichen);
                } catch (Exception e) {
                    // A failed lookup is treated like an empty result, so the labels keep their
                    // default text and no error is shown.
                    return List.of();
                }
            }
            @Override
            protected void done() {
                List<AutoDokument> liste;
                try {
                    liste = get();
                } catch (Exception ignored) {
                    return;
                }
                for (int i = 0; i < UNTERLAGEN_TYPEN.length; i++) {
                    // The worker runs asynchronously; if the user picked or dropped a file before
                    // it finished, that label is left alone.
                    if (ausgewaehlteUnterlagen[i] != null) continue;
                    String typ = UNTERLAGEN_TYPEN[i];
                    // A stored document counts for a type when its lower-cased file name starts
                    // with the type key plus a dot, e.g. "Tuev.pdf" becomes "tuev.pdf", which
                    // starts with "tuev.".
                    boolean vorhanden = liste.stream().anyMatch(d ->
                            d.getDateiname() != null && d.getDateiname().toLowerCase().startsWith(typ + "."));
                    if (vorhanden) {
                        unterlagenLabels[i].setText("Bereits vorhanden (zum Ersetzen neue Datei wählen)");
                    }
                }
            }
        }.execute();
    }

    private void aktiviereDragAndDrop(Component target, final int idx) {
        new DropTarget(target, new DropTargetAdapter() {
            @Override
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent event) {
                try {
                    // The drop is accepted before the data is read; if the data is not a file
                    // list, the cast or getTransferData throws and the catch reports the drop as
                    // failed.
                    event.acceptDrop(DnDConstants.ACTION_COPY);
                    Object transferData = event.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    List<File> dateien = (List<File>) transferData;
                    // Only the first regular file with a .pdf ending is used, case-insensitively;
                    // dropping "a.txt" and "b.PDF" picks b.PDF, and any further PDFs are ignored.
                    File pdf = dateien.stream()
                            .filter(f -> f.isFile()
                                    && f.getName().toLowerCase(Locale.ROOT).endsWith(".pdf"))
                            .findFirst().orElse(null);
                    if (pdf == null) {
                        ToastNotification.warning(AutoHinzufuegenDialog.this, "Bitte eine PDF-Datei ablegen.");
                        event.dropComplete(false);
                        return;
                    }
                    // A later drop or selection simply replaces the file stored for this type.
                    ausgewaehlteUnterlagen[idx] = pdf;
                    unterlagenLabels[idx].setText(pdf.getName());
                    event.dropComplete(true);
                } catch (Exception ex) {
                    event.dropComplete(false);
                }
            }
        });
    }

    private void unterlageWaehlen(int idx) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(UNTERLAGEN_LABELS[idx] + " auswählen (nur PDF)");
        chooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));
        // Removing the "all files" filter leaves PDF as the only filter offered in the dialog.
        chooser.setAcceptAllFileFilterUsed(false);
        // Cancelling leaves any file chosen earlier for this type unchanged.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        ausgewaehlteUnterlagen[idx] = chooser.getSelectedFile();
        unterlagenLabels[idx].setText(chooser.getSelectedFile().getName());
    }

    /** Speichert/aktualisiert das Auto und lädt alle ausgewählten Unterlagen in einem Rutsch hoch. */
    private void speichereAuto() {
        // All five starred fields are checked after trimming, so input made only of spaces counts
        // as empty.
        if (kennzeichenField.getText().trim().isEmpty() ||
            markeField.getText().trim().isEmpty() ||
            modellField.getText().trim().isEmpty() ||
            baujahrField.getText().trim().isEmpty() ||
            fahrgestellnummerField.getText().trim().isEmpty()) {
            ToastNotification.warning(this, "Bitte alle Pflichtfelder (*) ausfüllen!");
            return;
        }
        int baujahr;
        try {
            // Only the integer format is checked; no range is enforced, so "1850" or "-3" is
            // accepted.
            baujahr = Integer.parseInt(baujahrField.getText().trim());
        } catch (NumberFormatException ex) {
            ToastNotification.error(this, "Gültiges Baujahr eingeben!");
            return;
        }
        // Punkte und Leerzeichen (Tausendertrenner) werden ignoriert, leer bedeutet 0
        int wartungKm;
        try {
            // For example, "150.000" and "150 000" both become 150000; "1,5" or a value above
            // Integer.MAX_VALUE throws and shows the error dialog.
            String wartungText = wartungKmField.getText().replace(".", "").replace(" ", "").trim();
            wartungKm = wartungText.isEmpty() ? 0 : Integer.parseInt(wartungText);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this,
                    "Wartung bei km: bitte nur eine Zahl eingeben.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String wartungDatum = wartungDatumField.getText().trim();
        // A null result from Wartung.datum counts as an invalid date; an empty field skips the
        // check and is saved as empty.
        if (!wartungDatum.isEmpty() && Wartung.datum(wartungDatum) == null) {
            JOptionPane.showMessageDialog(this,
                    "Wartungsdatum bitte als TT.MM.JJJJ eingeben.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The plate from the form is used both for the record and as the upload key, so in edit
        // mode a changed plate uploads under the new value.
        String kennzeichen = kennzeichenField.getText().trim();
        // Prevents a second click from starting a parallel save while this worker is still
        // running.
        saveBtn.setEnabled(false);

        new SwingWorker<Void, Void>() {
            // Holds the first failure from the insert, the update or any upload; done() checks it
            // instead of calling get().
            Exception error;
            @Override
            protected Void doInBackground() {
                try {
                    // Once neuGespeichert is set, both branches are skipped on a retry, so only
                    // the upload loop runs again.
                    if (autoToEdit == null && !neuGespeichert) {
                        // The id 0 is passed for a record that does not exist yet.
                        Auto auto = new Auto(0, kennzeichen,
                                markeField.getText().trim(), modellField.getText().trim(),
                                baujahr, fahrgestellnummerField.getText().trim(),
                                tuevField.getText().trim(), konzessionField.getText().trim(),
                                versicherungField.getText().trim(), (String) standortCombo.getSelectedItem());
                        auto.setWartungKm(wartungKm);
                        auto.setWartungDatum(wartungDatum);
                        auto.setWartungNotiz(wartungNotizField.getText().trim());
                        dbService.speichereAuto(auto);
                        // Set only after speichereAuto returns, so a failed insert is attempted
                        // again on the next click.
                        neuGespeichert = true;
                    } else if (autoToEdit != null) {
                        autoToEdit.setKennzeichen(kennzeichen);
                        autoToEdit.setMarke(markeField.getText().trim());
                        autoToEdit.setModell(modellField.getText().trim());
                        autoToEdit.setBaujahr(baujahr);
                        autoToEdit.setFahrgestellnummer(fahrgestellnummerField.getText().trim());
                        autoToEdit.setTuevEnddatum(tuevField.getText().trim());
                        autoToEdit.setKonzessionEnddatum(konzessionField.getText().trim());
                        autoToEdit.setVersicherungKartenNr(versicherungField.getText().trim());
                        autoToEdit.setStandort((String) standortCombo.getSelectedItem());
                        autoToEdit.setWartungKm(wartungKm);
                        autoToEdit.setWartungDatum(wartungDatum);
                        autoToEdit.setWartungNotiz(wartungNotizField.getText().trim());
                        dbService.updateAuto(autoToEdit);
                    }
                    // Ausgewählte Unterlagen je Typ hochladen
                    for (int i = 0; i < UNTERLAGEN_TYPEN.length; i++) {
                        if (ausgewaehlteUnterlagen[i] != null) {
                            dbService.ladeAutoDokumentTypHoch(kennzeichen, UNTERLAGEN_TYPEN[i],
                                    ausgewaehlteUnterlagen[i]);
                        }
                    }
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }
            @Override
            protected void done() {
                // Re-enabled on both outcomes, so after an error the user can correct the input
                // and save again.
                saveBtn.setEnabled(true);
                if (error != null) {
                    ToastNotification.error(AutoHinzufuegenDialog.this, "Fehler: " + error.getMessage());
                } else {
                    // The success toast goes to the owner because this dialog is disposed right
                    // afterwards.
                    ToastNotification.success(getOwner(),
                            autoToEdit == null ? "Auto gespeichert." : "Auto aktualisiert.");
                    // Refreshes the list before closing, so the new or changed car appears in the
                    // table.
                    autoliste.refreshTable();
                    dispose();
                }
            }
        }.execute();
    }
}
