package com.elvato.MitarbeiterVerwaltung.gui;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BiFunction;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class MitarbeiterGUI extends JFrame {

    private DatabaseService dbService;
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();

    // ════════════════════════════════════════════════════════════════
    // Panel 1: Einstellen
    // ════════════════════════════════════════════════════════════════

    private JTextField nrField, nameField, adresseField, geburtsdatumField, geburtsortField;
    private JTextField ausweisField, svNrField, steuerIdField, krankenkasseField;
    private JTextField telefonField, emailField, gehaltField, datumField;
    private JComboBox<Integer> steuerklasseCombo, kinderCombo;
    private JComboBox<String> standortCombo;
    private JTextField stundenMonatlichField;
    private JCheckBox zuschlaegeCheckbox;
    private JTextField einstellenVersandEmailField;

    private JPanel createEinstellenPanel() {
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
        // For non-chef users the salary field is never added to the form, so its text is set to
        // "0" explicitly.
        if (!chef) gehaltField.setText("0");
        datumField = UIConstants.createTextField("TT.MM.JJJJ");
        standortCombo = UIConstants.createComboBox(SessionManager.getStandortListe());
        // Editable, so a site not yet in the list can be typed in.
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
        // Selection changes and typing in the editor both refresh the suggestion, with overwriting
        // allowed.
        standortCombo.addActionListener(e -> nrVorschlagAktualisieren(true));
        if (standortCombo.getEditor().getEditorComponent() instanceof JTextField ed) {
            ed.getDocument().addDocumentListener(new DocumentListener() {
                // Deferred so the suggestion is recomputed after the current document change has
                // finished. This runs on every keystroke in the site editor.
                void neu() { SwingUtilities.invokeLater(() -> nrVorschlagAktualisieren(true)); }
                @Override public void insertUpdate(DocumentEvent e) { neu(); }
                @Override public void removeUpdate(DocumentEvent e) { neu(); }
                // Attribute changes do not alter the text, so they need no new suggestion.
                @Override public void changedUpdate(DocumentEvent e) { }
            });
        }

        JPanel inhalt = new JPanel(new MigLayout("wrap 2, insets 0, gap 18",
                "[grow 60,fill][grow 40,fill]", "[]12[top][top]"));
        inhalt.setOpaque(false);

        // Kopfzeile mit Icon
        JPanel kopf = new JPanel(new MigLayout("insets 0", "[]12[grow]"));
        kopf.setOpaque(false);
        // Paints a rounded tinted background, then lets the label paint its icon on top. The copy
        // g2 keeps the hint and color out of super.paintComponent.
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
        // Fixed 44×44 and spanning the title and subtitle rows.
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
        // The negative top gap pulls the hint up to the number field above it.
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
        // With a salary field, sick-pay fund and salary share a row. Without one, the fund spans
        // both columns so no cell stays empty.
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
        // NORTH keeps the content at its preferred height at the top, instead of stretching it
        // inside the scroll area.
        rahmen.add(inhalt, BorderLayout.NORTH);
        p.add(scrollbarVertikal(rahmen), BorderLayout.CENTER);
        // Runs once all fields and the hint label exist, giving the first suggestion for the
        // preselected site.
        nrVorschlagAktualisieren(true);
        return p;
    }

    /** Letzter automatischer Vorschlag – damit Nutzereingaben nicht überschrieben werden. */
    private String letzterNrVorschlag = "";

    /** Liest den gewählten Standort und schlägt die nächste Nummer (höchste + 1) vor. */
    private void nrVorschlagAktualisieren(boolean ueberschreiben) {
        // Does nothing until both fields exist, because listeners may call this before the panel
        // is built.
        if (nrField == null || standortCombo == null) return;
        // While the combo is editable, the editor text is read, so a site name that is typed but
        // not yet committed already counts. The selected item only changes when the entry is
        // committed.
        Object sel = standortCombo.getEditor().getEditorComponent() instanceof JTextField ed
                ? ed.getText() : standortCombo.getSelectedItem();
        String ort = sel == null ? "" : sel.toString().trim();
        // A single space instead of "" keeps the hint label's line height, so the layout does not
        // jump.
        if (ort.isEmpty()) { if (nrHinweis != null) nrHinweis.setText(" "); return; }

        // The highest number counts all employees at the site, including inactive ones, so a
        // former employee's number is never suggested again. The count covers only active ones.
        // Entries without a number are skipped. Example: numbers 3 (active) and 7 (inactive) give
        // max 7, suggestion "8" and "1 aktiv".
        int max = 0, anzahl = 0;
        if (mitarbeiterListe != null) for (Mitarbeiter m : mitarbeiterListe) {
            if (m.getStandort() != null && m.getStandort().trim().equalsIgnoreCase(ort)) {
                if (m.isAktiv()) anzahl++;
                if (m.getStandortNr() != null) max = Math.max(max, m.getStandortNr());
            }
        }
        // With no matching numbered employee, max is 0 and the suggestion is "1".
        String vorschlag = String.valueOf(max + 1);
        String aktuell = nrField.getText().trim();
        // Nur setzen wenn leer ODER noch der alte Vorschlag drin steht (nicht von Hand geändert)
        if (ueberschreiben && (aktuell.isEmpty() || aktuell.equals(letzterNrVorschlag))) {
            nrField.setText(vorschlag);
            letzterNrVorschlag = vorschlag;
        }
        if (nrHinweis != null) {
            // The "first employee" wording also appears when all employees at the site have no
            // number.
            nrHinweis.setText(max == 0
                    ? "Vorschlag: " + vorschlag + " (erster Mitarbeiter in " + ort + ")"
                    : "Vorschlag: " + vorschlag + "  ·  höchste Nr. in " + ort + ": " + max + "  ·  " + anzahl + " aktiv");
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Panel 2: Kündigen
    // ════════════════════════════════════════════════════════════════

    private JComboBox<String> mitarbeiterCombo;
    private JTextField kuendigenSuchField;
    private JTextField kuendigenEmailField;
    private JTextField kundigungsDatumField, letzterTagField;
    private JLabel nrHinweis;
    private JTextField urlaubstageField;

    /** Karte mit Titel-Kopf für ein Formular (2 Spalten). */
    private JPanel formKarte(String titel, String icon) {
        JPanel k = UIConstants.createCard();
        // The size group "f" keeps both columns the same width.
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
        JPanel box = new JPanel(new MigLayout("wrap 1, insets 0, gap 4, fillx", "[grow,fill]"));
        box.setOpaque(false);
        box.add(UIConstants.createFieldLabel(label));
        // Fixed height, so text fields and combos line up across both columns.
        box.add(f, "growx, h 34!");
        // The comma is added only for a non-empty constraint, so "" yields "growx, wmin 0,
        // gapbottom 8". wmin 0 lets the box shrink below its preferred width.
        karte.add(box, (constraint.isEmpty() ? "" : constraint + ", ") + "growx, wmin 0, gapbottom 8");
    }

    private JLabel kuendigenInfo;

    private JPanel createKuendigenPanel() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(UIConstants.BG_DARK);
        p.setBorder(BorderFactory.createEmptyBorder(10, 25, 20, 25));

        kuendigenSuchField = UIConstants.createTextField("Name, Nr. oder Standort eintippen …");
        kuendigenSuchField.putClientProperty("JTextField.leadingIcon", UIConstants.iconColored("search", 16, 16, UIConstants.TEXT_HINT));
        // Every text change, including attribute changes, refills the employee list.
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

        // Choosing an employee overwrites the send-to address with the stored e-mail. No selection
        // clears both the address and the info box.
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
        if (kuendigenInfo == null) return;
        if (m == null) { kuendigenInfo.setText("<html><font color='gray'>Kein Mitarbeiter ausgewählt.</font></html>"); return; }
        // Builds one table row. The value is escaped and shown as "–" when null or blank, but the
        // label is inserted as is. Masking with 0xFFFFFF drops the alpha byte and %06X pads to six
        // digits. Example: ARGB 0xFF8A8F98 gives "#8A8F98".
        BiFunction<String, String, String> z = (l, w) ->
                "<tr><td style='padding-right:14px'><font color='" + String.format("#%06X", (0xFFFFFF & UIConstants.TEXT_HINT.getRGB())) + "'>" + l + "</font></td>"
                + "<td>" + (w == null || w.isBlank() ? "–" : esc(w)) + "</td></tr>";
        // A null site becomes "", so the row begins with a space before the number.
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
    // Panel 3: Gehalt & Abrechnung (Uber-Abrechnung + Tankausgaben)
    // ════════════════════════════════════════════════════════════════

    private JLabel uberMeldungInfo;
    /**
     * Static, so the last import folder is shared by every instance of this frame.
     */
    private static File letzterImportOrdner;
    private AbrechnungVerlaufPanel abrechnungVerlauf;
    private JLabel abrechnungSummeLabel;
    private JTextField abrechnungSuche;

    private JPanel createAbrechnungPanel() {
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

        // Receives the value dbService holds at this moment.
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
        @Override public int compareTo(MonatWert o) { return schluessel.compareTo(o.schluessel); }
        @Override public String toString() {
            try {
                return YearMonth.parse(schluessel)
                        .format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY));
            } catch (Exception e) { return schluessel; }
        }
    }
}
