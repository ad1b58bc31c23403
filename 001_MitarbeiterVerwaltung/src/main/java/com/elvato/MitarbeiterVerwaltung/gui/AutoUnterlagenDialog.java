/*
 * A modal Swing dialog that manages the PDF documents stored for one licence plate string through
 * DatabaseService. The constructor builds the widgets and then loads the list. Each action does
 * the same thing: it reads the selected file name from table column 0 and disables its own button.
 * It then runs the service call in a SwingWorker off the event thread, and in done() re-enables
 * the button and reports through the status label and toasts. The file chooser and drag and drop
 * both feed hochladenDateien, and successful uploads or deletions reload the table through
 * ladeListe.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.AutoDokument;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog zum Hochladen, Anzeigen, Herunterladen und Löschen von
 * Fahrzeugunterlagen (PDF) zu einem Kennzeichen.
 * Unterstuetzt Mehrfach-Upload ueber den Dateiauswahl-Dialog sowie Drag & Drop.
 */
public class AutoUnterlagenDialog extends JDialog {
    
    /**
     * All data access goes through this service, and its methods are called only inside
     * doInBackground, never on the event thread.
     */
    private final DatabaseService dbService;
    /**
     * Key passed to every service call and shown in the title; it stays fixed for the dialog's
     * lifetime.
     */
    private final String kennzeichen;
    
    private JTable table;
    private DefaultTableModel tableModel;
    private JLabel statusLabel;
    /**
     * Buttons are fields so each worker can disable its button while it runs and re-enable it in
     * done().
     */
    private JButton uploadButton;
    private JButton viewButton;
    private JButton downloadButton;
    private JButton deleteButton;
    
    public AutoUnterlagenDialog(Frame owner, DatabaseService dbService, String kennzeichen) {
        super(owner, "Fahrzeugunterlagen - " + kennzeichen, true);
        this.dbService = dbService;
        this.kennzeichen = kennzeichen;
        
        // initUI must run first, because ladeListe writes to statusLabel and tableModel, which are
        // null until initUI creates them.
        initUI();
        ladeListe();
    }
    
    private void initUI() {
        setSize(620, 460);
        setMinimumSize(new Dimension(500, 360));
        setLocationRelativeTo(getOwner());
        getContentPane().setBackground(UIConstants.BG_DARK);
        setLayout(new BorderLayout());
        
        JPanel root = new JPanel(new BorderLayout());
        root.setOpaque(false);
        root.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // Kopfbereich
        JPanel titleBox = new JPanel(new BorderLayout());
        titleBox.setOpaque(false);
        JLabel title = new JLabel("Unterlagen für " + kennzeichen);
        title.setFont(UIConstants.FONT_SUBTITLE);
        title.setForeground(UIConstants.TEXT_PRIMARY);
        titleBox.add(title, BorderLayout.NORTH);
        JLabel hint = new JLabel("Tipp: PDF-Dateien können auch per Drag & Drop direkt hierher gezogen werden.");
        hint.setFont(UIConstants.FONT_SMALL);
        hint.setForeground(UIConstants.TEXT_SECONDARY);
        titleBox.add(hint, BorderLayout.SOUTH);
        root.add(titleBox, BorderLayout.NORTH);
        
        // Tabelle im Mittelbereich
        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.setOpaque(false);
        center.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        
        // The model starts with zero rows and refuses all edits, so a double-click does not start
        // a cell editor and reaches the mouse listener below instead.
        tableModel = new DefaultTableModel(
                new Object[]{"Dateiname", "Größe", "Hochgeladen am"}, 0) {
            @Override
            public boolean isCellEditable(int r, int c) { return false; }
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
        
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint returns -1 below the last row, so such clicks are ignored. The
                // clicked row is selected explicitly because anzeigen reads getSelectedRow rather
                // than the click position.
                if (e.getClickCount() == 2) {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        table.setRowSelectionInterval(row, row);
                        anzeigen();
                    }
                }
            }
        });
        
        JScrollPane scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(UIConstants.BG_CARD);
        scroll.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER_LIGHT, 1));
        center.add(scroll, BorderLayout.CENTER);
        
        // Drag & Drop: auf Scrollpane und Tabelle
        aktiviereDragAndDrop(scroll);
        aktiviereDragAndDrop(table);
        
        // A single space rather than an empty string gives the label a text height, so the layout
        // keeps room for status messages.
        statusLabel = new JLabel(" ");
        statusLabel.setFont(UIConstants.FONT_SMALL);
        statusLabel.setForeground(UIConstants.TEXT_SECONDARY);
        center.add(statusLabel, BorderLayout.SOUTH);
        
        root.add(center, BorderLayout.CENTER);
        
        // Button-Leiste
        JPanel buttons = new JPanel(new MigLayout("insets 14 0 0 0", "[][][]push[]"));
        buttons.setOpaque(false);
        
        uploadButton = UIConstants.createButton("Hochladen", null,
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        uploadButton.addActionListener(e -> hochladen());
        buttons.add(uploadButton);
        
        viewButton = UIConstants.createButton("Anzeigen", null,
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        viewButton.addActionListener(e -> anzeigen());
        buttons.add(viewButton, "gapleft 8");
        
        downloadButton = UIConstants.createButton("Herunterladen", null,
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        downloadButton.addActionListener(e -> herunterladen());
        buttons.add(downloadButton, "gapleft 8");
        
        deleteButton = UIConstants.createButton("Löschen", null,
                UIConstants.DANGER, UIConstants.DANGER_HOVER);
        deleteButton.addActionListener(e -> loeschen());
        buttons.add(deleteButton, "gapleft 8");
        
        JButton closeButton = UIConstants.createButton("Schließen", null,
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        // Closing only disposes the dialog; workers that are already running still finish and call
        // done().
        closeButton.addActionListener(e -> dispose());
        buttons.add(closeButton);
        
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
    }
    
    private void ladeListe() {
        statusLabel.setText("Lade...");
        
        new SwingWorker<List<AutoDokument>, Void>() {
            // doInBackground catches everything itself, so the exception is handed to done()
            // through this field instead of surfacing from get().
            Exception error;
            
            @Override
            protected List<AutoDokument> doInBackground() {
                try {
                    return dbService.ladeAutoDokumente(kennzeichen);
                } catch (Exception ex) {
                    error = ex;
                    return null;
                }
            }
            
            @Override
            protected void done() {
                // On error doInBackground returned null, so the method has to stop here before
                // iterating the list.
                if (error != null) {
                    statusLabel.setText("Fehler beim Laden: " + error.getMessage());
                    return;
                }
                final List<AutoDokument> liste;
                try {
                    // get() normally just returns the finished result; any exception still thrown
                    // here, for example after cancellation, shows a generic message.
                    liste = get();
                } catch (Exception e) {
                    statusLabel.setText("Unbekannter Fehler beim Laden.");
                    return;
                }
                // Clearing the rows first keeps repeated reloads after upload or delete from
                // duplicating entries.
                tableModel.setRowCount(0);
                for (AutoDokument d : liste) {
                    tableModel.addRow(new Object[]{
                            d.getDateiname(),
                            formatGroesse(d.getGroesse()),
                            formatZeit(d.getHochgeladenAm())
                    });
                }
                // A list of three documents shows "3 Datei(en).", and an empty list shows the
                // "none available" text.
                statusLabel.setText(liste.isEmpty() ? "Keine Unterlagen vorhanden."
                        : liste.size() + " Datei(en).");
            }
        }.execute();
    }
    
    /** Aktiviert Drag & Drop fuer das angegebene Element; die abgelegten Dateien werden hochgeladen. */
    private void aktiviereDragAndDrop(Component target) {
        // The DropTarget constructor attaches the handler to the component, so the new object
        // needs no reference.
        new DropTarget(target, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent event) {
                try {
                    // The drop has to be accepted before getTransferData may be called;
                    // ACTION_COPY leaves the source files in place.
                    event.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> dateien = (List<File>) event.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    // hochladenDateien only starts a worker and returns, so the drop is reported
                    // complete before the upload has actually run.
                    hochladenDateien(dateien);
                    event.dropComplete(true);
                } catch (Exception ex) {
                    event.dropComplete(false);
                }
            }
        });
    }
    
    private void hochladen() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("PDF-Datei auswählen");
        chooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));
        // With the all-files filter removed, the chooser offers only PDFs, but hochladenDateien
        // checks the extension again anyway because drag and drop bypasses this filter.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(true);
        
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        
        hochladenDateien(List.of(chooser.getSelectedFiles()));
    }
    
    /** Laedt eine oder mehrere PDF-Dateien hoch; andere Formate werden uebersprungen. */
    private void hochladenDateien(List<File> dateien) {
        // Directories and non-existent paths fail isFile(). Lowercasing with Locale.ROOT makes
        // "SCAN.PDF" match as well, independent of locale-specific case rules.
        final List<File> pdfs = dateien.stream()
                .filter(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".pdf"))
                .collect(Collectors.toList());
        
        // If nothing is left after filtering, only a warning appears and no worker or status
        // change happens.
        if (pdfs.isEmpty()) {
            ToastNotification.warning(this, "Bitte nur PDF-Dateien ablegen.");
            return;
        }
        
        // The upload button stays disabled until done(); drag and drop calls this method directly
        // and is not affected by the button.
        uploadButton.setEnabled(false);
        statusLabel.setText("Lade hoch...");
        
        new SwingWorker<Void, Void>() {
            Exception error;
            
            @Override
            protected Void doInBackground() {
                // Each file is tried even after an earlier failure, and error keeps only the last
                // exception. For example, with three files where the second fails, the first and
                // third are stored and the toast shows the second file's message.
                for (File datei : pdfs) {
                    try {
                        dbService.ladeAutoDokumentHoch(kennzeichen, datei);
                    } catch (Exception ex) {
                        error = ex;
                    }
                }
                return null;
            }
            
            @Override
            protected void done() {
                uploadButton.setEnabled(true);
                // On error the method returns before ladeListe, so files that did upload in the
                // same batch appear only after the next reload.
                if (error != null) {
                    ToastNotification.error(AutoUnterlagenDialog.this,
                            "Upload fehlgeschlagen: " + error.getMessage());
                    statusLabel.setText(" ");
                    return;
                }
                // The count comes from the filtered list, so one PDF reads "Datei hochgeladen."
                // and two read "2 Dateien hochgeladen.".
                ToastNotification.success(AutoUnterlagenDialog.this,
                        pdfs.size() == 1 ? "Datei hochgeladen."
                                : pdfs.size() + " Dateien hochgeladen.");
                ladeListe();
            }
        }.execute();
    }
    
    private void herunterladen() {
        int row = table.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte eine Datei auswählen.");
            return;
        }
        // Column 0 holds the file name, which together with kennzeichen identifies the document
        // for the service. The view row equals the model row because no row sorter is installed.
        String dateiname = (String) tableModel.getValueAt(row, 0);
        
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Speichern unter");
        // The stored file name is preselected so the save dialog proposes it in the current
        // directory.
        chooser.setSelectedFile(new File(dateiname));
        
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File ziel = chooser.getSelectedFile();
        
        downloadButton.setEnabled(false);
        statusLabel.setText("Lade herunter...");
        
        new SwingWorker<Void, Void>() {
            Exception error;
            
            @Override
            protected Void doInBackground() {
                try {
                    // The service writes the document directly into the file the user chose.
                    dbService.ladeAutoDokumentHerunter(kennzeichen, dateiname, ziel);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }
            
            @Override
            protected void done() {
                downloadButton.setEnabled(true);
                // The status is cleared before the error check, so both outcomes end with an empty
                // status line.
                statusLabel.setText(" ");
                if (error != null) {
                    ToastNotification.error(AutoUnterlagenDialog.this,
                            "Download fehlgeschlagen: " + error.getMessage());
                    return;
                }
                ToastNotification.success(AutoUnterlagenDialog.this,
                        "Gespeichert unter " + ziel.getAbsolutePath());
            }
        }.execute();
    }
    
    /** Laedt die Datei herunter und oeffnet sie mit dem Systemstandard. */
    private void anzeigen() {
        int row = table.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte eine Datei auswählen.");
            return;
        }
        final String dateiname = (String) tableModel.getValueAt(row, 0);
        
        // Support for the OPEN action is checked before anything is fetched, so nothing is
        // downloaded on systems where the file could not be opened.
        if (!Desktop.isDesktopSupported() ||
                !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            ToastNotification.warning(this,
                    "Anzeigen wird auf diesem System nicht unterstützt - bitte herunterladen.");
            return;
        }
        
        viewButton.setEnabled(false);
        statusLabel.setText("Öffne...");
        
        new SwingWorker<File, Void>() {
            Exception error;
            
            @Override
            protected File doInBackground() {
                try {
                    // DateiOeffnen supplies the local file for this plate and name, the service
                    // fills it, and the file is returned to done() through get().
                    File temp = DateiOeffnen.zielDatei(kennzeichen, dateiname);
                    dbService.ladeAutoDokumentHerunter(kennzeichen, dateiname, temp);
                    return temp;
                } catch (Exception ex) {
                    error = ex;
                    return null;
                }
            }
            
            @Override
            protected void done() {
                viewButton.setEnabled(true);
                statusLabel.setText(" ");
                if (error != null) {
                    ToastNotification.error(AutoUnterlagenDialog.this,
                            "Anzeigen fehlgeschlagen: " + error.getMessage());
                    return;
                }
                try {
                    // Opening happens in done() on the event thread, after the download has
                    // succeeded; failures while opening get their own message.
                    DateiOeffnen.oeffnen(get());
                } catch (Exception ex) {
                    ToastNotification.error(AutoUnterlagenDialog.this,
                            "Datei konnte nicht geöffnet werden: " + ex.getMessage());
                }
            }
        }.execute();
    }
    
    private void loeschen() {
        int row = table.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte eine Datei auswählen.");
            return;
        }
        final String dateiname = (String) tableModel.getValueAt(row, 0);
        
        // If the user declines the confirmation, the method returns before any button or service
        // state changes.
        if (!SafeDialogs.confirm(this,
                "Datei '" + dateiname + "' wirklich löschen?", "Löschen")) {
            return;
        }
        
        // Deletion sets no status text and only locks its button while the worker runs.
        deleteButton.setEnabled(false);
        
        new SwingWorker<Void, Void>() {
            Exception error;
            
            @Override
            protected Void doInBackground() {
                try {
                    dbService.loescheAutoDokument(kennzeichen, dateiname);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }
            
            @Override
            protected void done() {
                deleteButton.setEnabled(true);
                if (error != null) {
                    ToastNotification.error(AutoUnterlagenDialog.this,
                            "Löschen fehlgeschlagen: " + error.getMessage());
                    return;
                }
                ToastNotification.success(AutoUnterlagenDialog.this, "Datei gelöscht.");
                // The list is reloaded after success so the deleted row disappears; on failure the
                // table stays unchanged.
                ladeListe();
            }
        }.execute();
    }
    
    /**
     * Binary units are used: 1023 gives "1023 B", 1536 gives 1.5 KB and 5242880 gives 5.0 MB.
     * String.format uses the default locale, so a German system shows "1,5 KB". A negative size
     * shows "-".
     */
    private String formatGroesse(long bytes) {
        if (bytes < 0) return "-";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
    
    /**
     * Instant.parse expects an ISO-8601 instant in UTC such as the form with a trailing Z; it is
     * shown as day.month.year hours:minutes in the system time zone. Null or blank input gives
     * "-", and text that does not parse is shown unchanged.
     */
    private String formatZeit(String isoZeit) {
        if (isoZeit == null || isoZeit.isBlank()) return "-";
        try {
            Instant instant = Instant.parse(isoZeit);
            DateTimeFormatter fmt =
                    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
            return fmt.format(instant.atZone(ZoneId.systemDefault()));
        } catch (Exception e) {
            return isoZeit;
        }
    }
}
