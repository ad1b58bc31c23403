package com.elvato.MitarbeiterVerwaltung.gui;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.EmailSender;
import com.elvato.MitarbeiterVerwaltung.service.PDFGenerator;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;
import com.elvato.MitarbeiterVerwaltung.service.UnauthorizedException;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Hauptfenster der Mitarbeiterverwaltung.
 */
public class MitarbeiterGUI extends JFrame {

    private DatabaseService dbService;
    private PDFGenerator pdfGenerator;
    private EmailSender emailSender;
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // Einstellen Felder
    private JTextField nrField, nameField, adresseField, geburtsdatumField, geburtsortField,
            ausweisField, svNrField, steuerIdField,
            krankenkasseField, telefonField, emailField, gehaltField, datumField;
    private JComboBox<Integer> steuerklasseCombo, kinderCombo;
    private JComboBox<String> standortCombo;
    private JTextField stundenMonatlichField;
    private JCheckBox zuschlaegeCheckbox;
    private JTextField einstellenVersandEmailField;

    // Kündigen Felder
    private JComboBox<String> mitarbeiterCombo;
    private JTextField kuendigenEmailField;
    private JTextField kundigungsDatumField;
    private JTextField letzterTagField;

    // Abrechnung
    private DefaultTableModel abrechnungTableModel;

    // Tabelle
    private JTable mitarbeiterTable;
    private DefaultTableModel tableModel;
    private JTextField searchField;
    // Felder
    private JTextField urlaubstageField;

    // ========== Session-Ablauf ==========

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
            // Toast zeigen, dann Fenster schliessen + LoginFrame neu oeffnen.
            ToastNotification.error(this, "Sitzung abgelaufen, bitte erneut anmelden.");
            // The timer is single-shot and fires on the Swing event thread after 1200 ms, so the
            // toast stays visible before the window is disposed. Without setRepeats(false) a new
            // LoginFrame would open every 1.2 seconds.
            Timer t = new Timer(1200, ev -> {
                dispose();
                new LoginFrame().setVisible(true);
            });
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
        if (c instanceof JTextComponent t) {
            return t.getText().trim();
        }
        if (c instanceof JComboBox<?> cb) {
            // For an editable combo the editor text is read first, because typed text that has not
            // been committed yet is not returned by getSelectedItem().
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
        c.putClientProperty("JComponent.outline", fehler ? "error" : null);
        // The client property marks components that already have the reset listeners, so repeated
        // validation runs never attach a second set. Passing false only clears the outline.
        if (!fehler || Boolean.TRUE.equals(c.getClientProperty("fehlerZuruecksetzen"))) {
            return;
        }
        c.putClientProperty("fehlerZuruecksetzen", true);
        Runnable weg = () -> c.putClientProperty("JComponent.outline", null);
        // Only text fields and combos with a JTextField editor get a document listener. Any other
        // component keeps the red outline until the next validation call.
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
        if (pdfPath == null) {
            return;
        }
        // Filing runs off the event thread so a slow upload does not freeze the window. The
        // warning is posted back with invokeLater because Swing components must only be touched on
        // the event thread.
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

    private void mitarbeiterEinstellen() {
        // Pflichtfelder prüfen, Formate markieren und fehlende Eingaben gesammelt melden.
        List<String> fehlt = new ArrayList<>();
        // Insertion order decides the order of the warning text and which field gets focus first.
        // Keys are unique, so get(fehlt.get(0)) finds the component for the first failed label.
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
                // One to six digits, so the later Integer.parseInt cannot overflow.
                ok = wert.matches("\\d{1,6}");
            }
            if (ok && (e.getValue() == geburtsdatumField || e.getValue() == datumField)) {
                // Both dates are accepted only if parseEnddatum returns a non-null value.
                ok = parseEnddatum(wert) != null;
            }
            if (ok && e.getValue() == gehaltField) {
                // A comma is accepted as the decimal separator with at most two decimals. For
                // example "2500,5" becomes "2500.5" and passes, while "2.500,50" becomes
                // "2.500.50" and fails.
                ok = wert.replace(",", ".").matches("\\d+(\\.\\d{1,2})?");
            }
            if (ok && e.getValue() == einstellenVersandEmailField) {
                // The only address check is that the text contains "@".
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
            // A NumberFormatException from this parse, or from the one above, is reported by the
            // NumberFormatException handler below. Nothing has been saved at that point.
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
            // Only one to three digits are taken. Any other input leaves the vacation entitlement
            // untouched here.
            if (utText.matches("\\d{1,3}")) {
                m.setUrlaubstageJahr(Integer.parseInt(utText));
            }
            String stundenText = stundenMonatlichField.getText().trim().replace(",", ".");
            if (!stundenText.isEmpty()) {
                try {
                    // A number that cannot be parsed is dropped silently, and the employee is
                    // still saved without hours.
                    m.setStunden(Double.parseDouble(stundenText));
                } catch (NumberFormatException ignored) {
                }
            }
            m.setZuschlaege(zuschlaegeCheckbox.isSelected());
            // Hinweis: Stunden für den Eintrittsmonat anteilig berechnen.
            String aktMonat = new SimpleDateFormat("MMMM yyyy", Locale.GERMAN).format(new Date());
            m.setNotizen("Stunden für " + aktMonat + " anteilig berechnen (Eintritt unterjährig)");

            // The record is saved before any PDF or mail step. Later failures therefore only
            // produce warnings, and the employee stays stored.
            dbService.speichereMitarbeiter(m);
            String pdfPath = pdfGenerator.erstelleEinstellungsPDF(m);
            // This is called before the null check because dokumentAblegen returns on its own when
            // no PDF exists.
            dokumentAblegen(m.getMitarbeiterNummer(), "stammdatenblatt", pdfPath);
            if (pdfPath != null) {
                // Stammdaten-PDF an die eingegebene Adresse schicken.
                String firmaEinstellen = pdfGenerator.firmenName(m.getStandort());
                String subject = "Neueinstellung: " + m.getName() + " – " + firmaEinstellen;
                // The " zum <Datum>" part is left out when the entry date is null or blank.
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
        // nextInt(90000) yields 0 to 89999, so the PIN lies between 10000 and 99999 and always has
        // exactly five digits.
        int pin = 10000 + new SecureRandom().nextInt(90000);
        return String.format("%05d", pin);
    }

    /**
     * Zeigt einen Dialog mit der generierten PIN.
     */
    private void zeigePinDialog(String name, String pin) {
        // A modal dialog owned by the main window blocks input to it until OK is pressed.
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
        String kd = kundigungsDatumField.getText().trim();
        String lt = letzterTagField.getText().trim();
        // The termination date is required. The last working day and the e-mail address are
        // optional, but each must be valid if filled in.
        boolean kdFalsch = kd.isEmpty() || parseEnddatum(kd) == null;
        boolean ltFalsch = !lt.isEmpty() && parseEnddatum(lt) == null;
        String em = kuendigenEmailField.getText().trim();
        boolean emFalsch = !em.isEmpty() && !em.contains("@");
        // Every field is marked or cleared on each run, so outlines from an earlier failed attempt
        // disappear once a field is correct.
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
        // If no employee matches the combo label, the method returns without any message.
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

                String notiz = "Gekündigt am " + kuendigungAm + (letzterTag.isEmpty() ? "" : " zum " + letzterTag);
                // The status is written before the PDF is built, so a PDF or mail failure leaves
                // the employee terminated.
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
                // There are three outcomes: mail sent, no attempt (no PDF or no address), or
                // attempt failed. In every case the termination itself has already been saved.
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
                // The fields are cleared only on success. After an exception they keep their input
                // for a retry.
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
        int row = mitarbeiterTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte einen Mitarbeiter auswählen.");
            return;
        }
        // The view row is converted to a model row because the table can be sorted or filtered.
        // Column 0 holds the employee number.
        int nr = (int) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 0);
        Mitarbeiter m = findMitarbeiterByNr(nr);
        if (m != null) {
            MitarbeiterUnterlagenDialog dlg = new MitarbeiterUnterlagenDialog(
                    this, dbService, nr, m.getName() != null ? m.getName() : "Nr. " + nr);
            // Individueller Urlaubsanspruch des Mitarbeiters
            dlg.setUrlaubsanspruch(m.getUrlaubstageJahr());
            // Stammdatenblatt neu erzeugen und bei den Unterlagen ablegen
            dlg.setStammdatenErzeugen(() -> {
                // A missing PDF is turned into an exception, so the caller in the dialog sees this
                // as a failure rather than a silent no-op.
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
        int row = mitarbeiterTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte einen Mitarbeiter auswählen.");
            return;
        }
        int nr = (int) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 0);
        // Column 2 holds the name, which is used only in the confirmation text.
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
        // The current activity is compared through isBuero(), so any code other than "BUERO" is
        // checked against "FAHRER". If nothing changes, nothing is saved.
        if (code.equals(m.isBuero() ? "BUERO" : "FAHRER")) {
            return;
        }
        String alt = m.getTaetigkeit();
        // The new value is set before saving so the list shows it immediately. The done() handler
        // restores it if the save fails.
        m.setTaetigkeit(code);
        // The database update runs off the event thread. done() runs on the event thread, so it
        // can update the tables directly.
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
                // The filter is re-applied whether the save succeeded or failed, so the displayed
                // activity matches the model again.
                filterTable(searchField != null ? searchField.getText().toLowerCase() : "");
            }
        }.execute();
    }

    /**
     * Meldet das Gerät des in der Tabelle ausgewählten Mitarbeiters ab.
     */
    private void geraetSperren() {
        int row = mitarbeiterTable.getSelectedRow();
        if (row == -1) {
            ToastNotification.warning(this, "Bitte einen Mitarbeiter auswählen.");
            return;
        }
        int nr = (int) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 0);
        String name = (String) tableModel.getValueAt(mitarbeiterTable.convertRowIndexToModel(row), 2);
        // Uses the same selection and column layout as the other table actions: number in column
        // 0, name in column 2.
        fahrerAbmelden(nr, name);
    }

}
