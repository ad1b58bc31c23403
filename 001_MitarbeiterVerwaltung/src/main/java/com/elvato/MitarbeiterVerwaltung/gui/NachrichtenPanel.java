/*
 * A Swing panel that lets office staff write a message of up to 1000 characters and send it to all
 * active drivers, to chosen drivers, or to the drivers of chosen cars. It also lists the messages
 * already sent and lets staff withdraw one. aktualisieren starts two background SwingWorkers: one
 * loads the recipient entries and one loads the sent history. Their done methods copy the results
 * into alleFahrer/alleAutos and the table model on the event thread. Clicked keys are kept in one
 * set per mode. The radio buttons decide which set gewaehlt() returns, and filtern rebuilds the
 * visible list from the cached entries. senden and loeschen validate the input, ask for
 * confirmation, call the database service off the event thread, and then refresh.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Büro-Postfach an die Fahrer-App: schreiben, an alle / ausgewählte Fahrer / die Fahrer
 * ausgewählter Autos senden, Verlauf prüfen, Nachricht zurückziehen.
 */
public class NachrichtenPanel extends JPanel {

    /**
     * Parent window for every toast and confirmation dialog the panel shows.
     */
    private final JFrame fenster;
    private final DatabaseService db;

    /** Ein wählbarer Listeneintrag: Schlüssel (Nummer oder Kennzeichen) + Anzeige. */
    private record Eintrag(String schluessel, String titel, String zusatz) {
        /**
         * Expects suche to be trimmed and lowercased already, as filtern passes it. An empty
         * search matches every entry. Title and extra text are joined with a space before the
         * test, so a search for "fährt" finds every driver whose extra text mentions a car.
         */
        boolean passt(String suche) {
            return suche.isEmpty()
                    || (titel + " " + zusatz).toLowerCase().contains(suche);
        }
    }

    // --- Schreiben ---
    private final JRadioButton anAlle = new JRadioButton("An alle aktiven Fahrer", true);
    /**
     * All three radio buttons share one ButtonGroup, so exactly one mode is active. anAlle starts
     * selected.
     */
    private final JRadioButton anFahrer = new JRadioButton("An Fahrer");
    private final JRadioButton anAuto = new JRadioButton("An Auto");
    /** Suche für Fahrer ODER Autos – je nach Modus. */
    private final JTextField suche = UIConstants.createTextField("Suchen: Name, Kennzeichen, Standort …");
    /**
     * Holds only the entries of the current mode that pass the search. filtern clears and refills
     * it on every change.
     */
    private final DefaultListModel<Eintrag> listeModel = new DefaultListModel<>();
    private final JList<Eintrag> liste = new JList<>(listeModel);
    private final JLabel auswahlInfo = new JLabel(" ");
    private final JTextArea text = new JTextArea(5, 40);
    /**
     * Counts the raw text length, including surrounding whitespace. senden checks the limit on the
     * trimmed text, so the label can show more than 1000 while the send still succeeds.
     */
    private final JLabel zeichen = new JLabel("0 / 1000");

    /**
     * Both caches stay empty until ladeEmpfaenger finishes. The driver list holds only active
     * employees.
     */
    private final List<Eintrag> alleFahrer = new ArrayList<>();
    private final List<Eintrag> alleAutos = new ArrayList<>();
    /**
     * Insertion order is kept, so selected plates appear in click order in the info label and are
     * sent in that order. Neither set is cleared by filtering or by switching modes, so selections
     * survive a mode change until a send succeeds or the user clears them.
     */
    private final Set<String> gewaehltFahrer = new LinkedHashSet<>();
    private final Set<String> gewaehltAutos = new LinkedHashSet<>();

    // --- Verlauf ---
    private final DefaultTableModel verlaufModel = new DefaultTableModel(
            new Object[]{"Gesendet", "An", "Nachricht", "Gelesen", "id"}, 0) {
        // Makes the history read-only; a double click never starts an editor.
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable verlauf = new JTable(verlaufModel);
    private final JTextField verlaufSuche = UIConstants.createTextField("Suchen …");

    /**
     * Builds both cards but loads no data. The caller must invoke aktualisieren to fill the
     * recipient list and the history.
     */
    public NachrichtenPanel(JFrame fenster, DatabaseService db) {
        super(new MigLayout("wrap 1, insets 10 25 20 25, gapy 12, fill",
                "[grow,fill]", "[][grow,fill]"));
        this.fenster = fenster;
        this.db = db;
        setBackground(UIConstants.BG_DARK);
        add(schreibenKarte());
        add(verlaufKarte(), "grow, hmin 200");
    }

    /**
     * Both loads run on independent workers, and either may finish first.
     */
    public void aktualisieren() {
        ladeEmpfaenger();
        ladeVerlauf();
    }

    // ==================== Schreib-Karte ====================

    private JPanel schreibenKarte() {
        // Two columns: message text on the left, recipient search and list on the right, with the
        // counter and the send button on the row below.
        JPanel k = UIConstants.createCard();
        k.setLayout(new MigLayout("wrap 2, insets 16, gapy 8, fillx",
                "[grow 60,fill]16[grow 40,fill]", "[][][grow,fill][]"));

        JLabel t = new JLabel("Neue Nachricht");
        t.setFont(UIConstants.FONT_SECTION);
        t.setForeground(UIConstants.TEXT_PRIMARY);
        k.add(t, "span 2");

        // Empfänger-Modus
        ButtonGroup g = new ButtonGroup();
        JPanel wahl = new JPanel(new MigLayout("insets 0", "[][][]"));
        wahl.setOpaque(false);
        // Each mode button triggers modusGewechselt, which clears the search and rebuilds the list
        // for the new mode.
        for (JRadioButton r : new JRadioButton[]{anAlle, anFahrer, anAuto}) {
            g.add(r);
            r.setOpaque(false);
            r.setFont(UIConstants.FONT_BODY);
            r.setForeground(UIConstants.TEXT_PRIMARY);
            r.addActionListener(e -> modusGewechselt());
            wahl.add(r, "gapright 18");
        }
        k.add(wahl, "span 2");

        // Links: Nachrichttext
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(UIConstants.FONT_BODY);
        // Recomputes the counter on every insert, remove or attribute change of the text area.
        text.getDocument().addDocumentListener(aenderung(() ->
                zeichen.setText(text.getText().length() + " / 1000")));
        JScrollPane ts = new JScrollPane(text);
        ts.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        JPanel links = new JPanel(new MigLayout("wrap 1, insets 0, gapy 4, fill",
                "[grow,fill]", "[][grow,fill]"));
        links.setOpaque(false);
        JLabel tl = UIConstants.createFieldLabel("Nachricht");
        links.add(tl);
        links.add(ts, "grow, hmin 150");
        k.add(links, "grow");

        // Rechts: Suche + Mehrfachauswahl (Fahrer ODER Autos)
        liste.setFont(UIConstants.FONT_BODY);
        // The list's own selection is not used for choosing recipients. Check state lives in the
        // key sets and is toggled by the mouse listener below.
        liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Mehrfachauswahl mit Haken: jede Zeile wird als Haken-Kästchen gezeichnet.
        JCheckBox haken = new JCheckBox();
        haken.setFont(UIConstants.FONT_BODY);
        haken.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        haken.setBorderPainted(true);
        // A row counts as checked when its key is in the current mode's set. Because of this, the
        // list must be repainted after any change to that set.
        liste.setCellRenderer((l, v, i, s, f) -> {
            boolean an = gewaehlt().contains(v.schluessel());
            // Zusatz in grauer Schrift hinter dem fett gesetzten Titel
            String grau = String.format("#%06X", UIConstants.TEXT_HINT.getRGB() & 0xFFFFFF);
            haken.setSelected(an);
            // Titles and extra text are escaped because the label text is rendered as HTML.
            haken.setText("<html><b>" + esc(v.titel()) + "</b>"
                    + (v.zusatz().isEmpty() ? "" : " &nbsp;<font color='" + grau + "'>"
                        + esc(v.zusatz()) + "</font>") + "</html>");
            haken.setOpaque(true);
            haken.setBackground(an ? UIConstants.ACCENT_SOFT : UIConstants.BG_CARD);
            haken.setForeground(UIConstants.TEXT_PRIMARY);
            haken.setEnabled(l.isEnabled());
            return haken;
        });
        // Umschalten schon beim Drücken der Maus.
        liste.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // locationToIndex returns the nearest row even for a click below the last one, and
                // -1 for an empty list. The bounds check stops a click on empty space from
                // toggling the last entry.
                int i = liste.locationToIndex(e.getPoint());
                if (i >= 0 && liste.getCellBounds(i, i).contains(e.getPoint())) {
                    umschalten(listeModel.get(i));
                }
            }
        });
        // Filters on every keystroke. Clearing the field in modusGewechselt also fires this
        // listener.
        suche.getDocument().addDocumentListener(aenderung(this::filtern));
        // Enter schaltet den ersten Treffer um.
        suche.addActionListener(e -> { if (!listeModel.isEmpty()) umschalten(listeModel.get(0)); });
        JScrollPane ls = new JScrollPane(liste);
        ls.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        ls.getViewport().setBackground(UIConstants.BG_CARD);
        JButton keine = UIConstants.createButton("Auswahl leeren", null,
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        keine.setFont(UIConstants.FONT_SMALL);
        // Clears only the set of the current mode. filtern then refreshes the list rows and the
        // info label.
        keine.addActionListener(e -> { gewaehlt().clear(); filtern(); });
        auswahlInfo.setFont(UIConstants.FONT_SMALL);
        auswahlInfo.setForeground(UIConstants.TEXT_SECONDARY);
        JPanel rechts = new JPanel(new MigLayout("wrap 2, insets 0, gapy 4, fill",
                "[grow,fill][]", "[][grow,fill][]"));
        rechts.setOpaque(false);
        rechts.add(suche, "span 2, growx");
        rechts.add(ls, "span 2, grow, hmin 150, hmax 200");
        rechts.add(auswahlInfo, "wmin 0");
        rechts.add(keine);
        k.add(rechts, "grow");

        // Unten
        zeichen.setFont(UIConstants.FONT_SMALL);
        zeichen.setForeground(UIConstants.TEXT_HINT);
        k.add(zeichen);
        JButton senden = UIConstants.createButton("Senden", "send",
                UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
        senden.addActionListener(e -> senden());
        k.add(senden, "right, growx 0");

        // Applies the enabled states and placeholder for the initial "all drivers" mode.
        modusGewechselt();
        return k;
    }

    /** Die Auswahl des aktuellen Modus (Fahrer oder Autos). */
    private Set<String> gewaehlt() {
        // In "all drivers" mode this returns the driver set, but the list is empty there, so
        // nothing can toggle it.
        return anAuto.isSelected() ? gewaehltAutos : gewaehltFahrer;
    }

    private void umschalten(Eintrag e) {
        Set<String> s = gewaehlt();
        // remove returns false when the key was absent, and only then is it added. Each call
        // therefore flips the state of one key.
        if (!s.remove(e.schluessel())) s.add(e.schluessel());
        // Repaint is needed because the renderer reads the set directly and the model itself did
        // not change.
        liste.repaint();
        infoAktualisieren();
    }

    private void modusGewechselt() {
        // In "all drivers" mode the search and the list are disabled. Stored selections are kept
        // but ignored by senden.
        boolean auswahl = !anAlle.isSelected();
        suche.setEnabled(auswahl);
        liste.setEnabled(auswahl);
        suche.putClientProperty("JTextField.placeholderText", anAuto.isSelected()
                ? "Auto suchen: Kennzeichen, Marke, Standort, Fahrer …"
                : "Fahrer suchen: Name, Standort, Kennzeichen …");
        // setText("") fires the document listener only if the field had text. The explicit filtern
        // call covers an already-empty field.
        suche.setText("");
        filtern();
        if (auswahl) suche.requestFocusInWindow();
    }

    /** Zeigt je nach Modus alle Fahrer oder alle Autos, gefiltert nach der Suche. */
    private void filtern() {
        listeModel.clear();
        // Leaves the list empty in "all drivers" mode.
        if (!anAlle.isSelected()) {
            String s = suche.getText().trim().toLowerCase();
            for (Eintrag e : anAuto.isSelected() ? alleAutos : alleFahrer) {
                if (e.passt(s)) listeModel.addElement(e);
            }
        }
        infoAktualisieren();
    }

    private void infoAktualisieren() {
        if (anAlle.isSelected()) {
            // This count reflects the active drivers loaded by the last successful ladeEmpfaenger.
            auswahlInfo.setText(alleFahrer.size() + " aktive Fahrer");
        } else if (anAuto.isSelected()) {
            auswahlInfo.setText(gewaehltAutos.isEmpty()
                    ? "Auto(s) anklicken – geht an den aktuellen bzw. letzten Fahrer"
                    : gewaehltAutos.size() + " Auto(s) ausgewählt: "
                        + String.join(", ", gewaehltAutos));
        } else {
            // Names follow the alphabetical order of alleFahrer, not click order. Selected keys
            // that no longer match a loaded driver are left out of the text.
            List<String> namen = new ArrayList<>();
            for (Eintrag e : alleFahrer) {
                if (gewaehltFahrer.contains(e.schluessel())) namen.add(e.titel());
            }
            auswahlInfo.setText(namen.isEmpty() ? "Fahrer anklicken (mehrere möglich)"
                    : namen.size() + " ausgewählt: " + String.join(", ", namen));
        }
        auswahlInfo.setToolTipText(auswahlInfo.getText());
    }

    private void ladeEmpfaenger() {
        // Results are collected in the worker's own lists and swapped into the caches only in
        // done. The visible caches are therefore never half filled, and they stay unchanged if
        // loading fails.
        new SwingWorker<Void, Void>() {
            final List<Eintrag> f = new ArrayList<>();
            final List<Eintrag> a = new ArrayList<>();
            @Override protected Void doInBackground() throws Exception {
                // Inactive employees are skipped entirely. They neither appear as recipients nor
                // count as the current driver of a car.
                List<Mitarbeiter> ma = db.ladeAlleMitarbeiter();
                // Für die Auto-Liste: welches Auto fährt gerade welcher Fahrer?
                Map<String, String> faehrt = new HashMap<>();
                for (Mitarbeiter m : ma) {
                    if (!m.isAktiv()) continue;
                    String kz = m.getAktuellesFahrzeug();
                    if (kz != null && !kz.isBlank()) {
                        // Plates are normalised by trimming and uppercasing, so " ab 1" and "AB 1"
                        // refer to the same car. If two active drivers list the same plate, the
                        // one processed later wins.
                        faehrt.put(kz.trim().toUpperCase(), m.getName());
                    }
                    List<String> z = new ArrayList<>();
                    if (m.getStandort() != null && !m.getStandort().isBlank()) z.add(m.getStandort());
                    if (kz != null && !kz.isBlank()) z.add("fährt " + kz);
                    // The employee number becomes the key as a string, and senden parses it back
                    // with Integer.valueOf. String.valueOf turns a null name into the text "null"
                    // instead of failing.
                    f.add(new Eintrag(String.valueOf(m.getMitarbeiterNummer()), String.valueOf(m.getName()), String.join(" · ", z)));
                }
                // Sorted by lowercased title, so case does not affect the order.
                f.sort(Comparator.comparing(e -> e.titel().toLowerCase()));

                for (Auto au : db.ladeAlleAutos()) {
                    // Cars without a plate are skipped because the plate is their selection key.
                    String kz = au.getKennzeichen() == null ? "" : au.getKennzeichen().trim();
                    if (kz.isEmpty()) continue;
                    List<String> z = new ArrayList<>();
                    // Trimming removes the stray space when make or model is missing. A null make
                    // with model "X" yields " X", which becomes "X".
                    String mm = ((au.getMarke() == null ? "" : au.getMarke()) + " "
                            + (au.getModell() == null ? "" : au.getModell())).trim();
                    if (!mm.isEmpty()) z.add(mm);
                    if (au.getStandort() != null && !au.getStandort().isBlank()) z.add(au.getStandort());
                    // Wer fährt es gerade? Daran erkennt man, an wen die Nachricht dann geht.
                    String fahrer = faehrt.get(kz.toUpperCase());
                    if (fahrer != null) z.add("fährt: " + fahrer);
                    // Das Kennzeichen dient als Schlüssel.
                    a.add(new Eintrag(kz, kz, String.join(" · ", z)));
                }
                a.sort(Comparator.comparing(e -> e.titel().toLowerCase()));
                return null;
            }
            @Override protected void done() {
                try {
                    get();
                    alleFahrer.clear(); alleFahrer.addAll(f);
                    alleAutos.clear(); alleAutos.addAll(a);
                    // Rebuilds the visible list from the new caches. Stored selections whose keys
                    // vanished stay in the sets.
                    filtern(); // füllt die Liste je nach Modus
                } catch (Exception e) {
                    ToastNotification.error(fenster, "Fahrer und Autos konnten nicht geladen werden.");
                }
            }
        }.execute();
    }

    private void senden() {
        // Surrounding whitespace is dropped before both the empty check and the 1000-character
        // check.
        String t = text.getText().trim();
        if (t.isEmpty()) { ToastNotification.warning(fenster, "Bitte eine Nachricht eingeben."); return; }
        if (t.length() > 1000) { ToastNotification.warning(fenster, "Höchstens 1000 Zeichen."); return; }

        List<Integer> fahrer = null;
        List<String> autos = null;
        String anWen;
        if (anFahrer.isSelected()) {
            if (gewaehltFahrer.isEmpty()) {
                ToastNotification.warning(fenster, "Bitte mindestens einen Fahrer anklicken."); return;
            }
            fahrer = new ArrayList<>();
            // Keys came from getMitarbeiterNummer, so each one parses back as an integer.
            for (String s : gewaehltFahrer) fahrer.add(Integer.valueOf(s));
            // A single driver is named through titelVon; several are summarised by count, e.g.
            // three selections give "3 Fahrer".
            anWen = fahrer.size() == 1
                    ? titelVon(alleFahrer, gewaehltFahrer.iterator().next())
                    : fahrer.size() + " Fahrer";
        } else if (anAuto.isSelected()) {
            if (gewaehltAutos.isEmpty()) {
                ToastNotification.warning(fenster, "Bitte mindestens ein Auto anklicken."); return;
            }
            autos = new ArrayList<>(gewaehltAutos);
            anWen = "die Fahrer von " + String.join(", ", autos);
        } else {
            anWen = "alle aktiven Fahrer";
        }
        // Nothing is sent unless the user confirms. Cancelling keeps the text and the selections.
        if (!SafeDialogs.confirm(fenster, "Nachricht an " + anWen + " senden?", "Senden")) return;

        // Effectively final copies for the worker. In "all" mode both lists stay null; in driver
        // mode only the car list is null, and in car mode only the driver list.
        final List<Integer> zf = fahrer;
        final List<String> za = autos;
        new SwingWorker<Map<String, Object>, Void>() {
            Exception fehler;
            @Override protected Map<String, Object> doInBackground() {
                // Errors are stored instead of thrown so that done can show the service's own
                // message.
                try { return db.sendeNachricht(t, zf, za); }
                catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                // On failure the method returns early and keeps the text and selections, so the
                // user can retry without retyping.
                if (fehler != null) {
                    ToastNotification.error(fenster, fehler.getMessage()); return;
                }
                try {
                    Map<String, Object> r = get();
                    // Reads the keys "anzahl", "namen" and "ohneFahrer" from the service's result.
                    // Names are appended only for one to four recipients; five or more show just
                    // the count.
                    String meldung = "Gesendet an " + r.get("anzahl") + " Fahrer";
                    // The pattern match also rejects a missing key, because null never passes
                    // instanceof.
                    if (r.get("namen") instanceof List<?> n && !n.isEmpty() && n.size() <= 4) {
                        meldung += ": " + String.join(", ",
                                n.stream().map(String::valueOf).toList());
                    }
                    // Autos ohne bekannten Fahrer werden als Warnung gemeldet.
                    if (r.get("ohneFahrer") instanceof List<?> o && !o.isEmpty()) {
                        ToastNotification.warning(fenster, meldung + ". Kein Fahrer bekannt für: "
                                + String.join(", ", o.stream().map(String::valueOf).toList()));
                    } else {
                        ToastNotification.success(fenster, meldung + ".");
                    }
                } catch (Exception ignored) {}
                // Clears the text, both selection sets and the list marks, then reloads the
                // history so the new message shows up.
                text.setText("");
                gewaehltFahrer.clear();
                gewaehltAutos.clear();
                filtern();
                ladeVerlauf();
            }
        }.execute();
    }

    /**
     * Returns the key itself when no entry matches, e.g. a selected number whose driver is no
     * longer in the loaded list.
     */
    private static String titelVon(List<Eintrag> l, String schluessel) {
        for (Eintrag e : l) if (e.schluessel().equals(schluessel)) return e.titel();
        return schluessel;
    }

    // ==================== Verlauf-Karte ====================

    private JPanel verlaufKarte() {
        JPanel k = UIConstants.createCard();
        k.setLayout(new BorderLayout(0, 10));
        k.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        // Header layout: title, a growing spacer, a search field fixed at 260 pixels, then the two
        // buttons.
        JPanel kopf = new JPanel(new MigLayout("insets 0", "[][grow][260!][][]"));
        kopf.setOpaque(false);
        JLabel t = new JLabel("Gesendet (letzte 30 Tage)");
        t.setFont(UIConstants.FONT_SECTION);
        t.setForeground(UIConstants.TEXT_PRIMARY);
        kopf.add(t);
        // The empty label occupies the growing column and pushes the search and buttons to the
        // right.
        kopf.add(new JLabel());
        kopf.add(verlaufSuche, "growx");
        JButton loeschen = UIConstants.createButton("Zurückziehen", "delete",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
        loeschen.setToolTipText("Nachricht löschen – verschwindet auch in der Fahrer-App");
        loeschen.addActionListener(e -> loeschen());
        JButton neu = UIConstants.createIconButton("refresh", "Aktualisieren");
        neu.addActionListener(e -> ladeVerlauf());
        kopf.add(loeschen);
        kopf.add(neu);
        k.add(kopf, BorderLayout.NORTH);

        // loeschen also depends on this sorter, because it maps the selected view row back to the
        // model.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(verlaufModel);
        verlauf.setRowSorter(sorter);
        verlaufSuche.getDocument().addDocumentListener(aenderung(() -> {
            String s = verlaufSuche.getText().trim();
            // Pattern.quote makes the input literal and (?i) ignores case, so "a.b" matches only
            // the text "a.b". Only the four visible columns are searched, never the id.
            sorter.setRowFilter(s.isEmpty() ? null : RowFilter.regexFilter("(?i)" + Pattern.quote(s), 0, 1, 2, 3));
        }));

        verlauf.setRowHeight(UIConstants.ROW_HEIGHT);
        verlauf.setFont(UIConstants.FONT_TABLE);
        verlauf.getTableHeader().setFont(UIConstants.FONT_TABLE_HEAD);
        verlauf.setBackground(UIConstants.BG_CARD);
        verlauf.setForeground(UIConstants.TEXT_PRIMARY);
        verlauf.setGridColor(UIConstants.BORDER);
        verlauf.setSelectionBackground(UIConstants.ACCENT_SOFT);
        verlauf.setSelectionForeground(UIConstants.TEXT_PRIMARY);
        // Removes the id column from the view only. The id stays in model column 4, where loeschen
        // reads it.
        verlauf.removeColumn(verlauf.getColumnModel().getColumn(4));
        // After the removal, view indices 0 to 3 are the four visible columns.
        verlauf.getColumnModel().getColumn(0).setPreferredWidth(120);
        verlauf.getColumnModel().getColumn(1).setPreferredWidth(160);
        verlauf.getColumnModel().getColumn(2).setPreferredWidth(460);
        verlauf.getColumnModel().getColumn(3).setPreferredWidth(120);
        // "Gelesen" farbig: grün wenn gelesen, amber wenn noch nicht
        verlauf.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer() {
            @Override public Component getTableCellRendererComponent(JTable tb, Object v,
                    boolean s, boolean f, int r, int c) {
                super.getTableCellRendererComponent(tb, v, s, f, r, c);
                // Tests the displayed text, relying on ladeVerlauf writing "noch nicht" for unread
                // messages. Any other value counts as read.
                setForeground(String.valueOf(v).startsWith("noch nicht")
                        ? UIConstants.WARNING : UIConstants.SUCCESS);
                return this;
            }
        });
        UIConstants.enableHeaderTooltips(verlauf);
        JScrollPane s = new JScrollPane(verlauf);
        s.setBorder(BorderFactory.createLineBorder(UIConstants.BORDER));
        s.getViewport().setBackground(UIConstants.BG_CARD);
        // The empty-table hint depends on the search field, so an empty result from a search is
        // told apart from an empty history.
        k.add(UIConstants.mitLeerHinweis(s, verlauf, "message",
                () -> verlaufSuche.getText().isBlank()
                        ? "Noch keine Nachrichten gesendet."
                        : "Keine Nachricht passt zur Suche."), BorderLayout.CENTER);
        return k;
    }

    private void ladeVerlauf() {
        new SwingWorker<List<Map<String, Object>>, Void>() {
            Exception fehler;
            @Override protected List<Map<String, Object>> doInBackground() {
                try { return db.ladeNachrichten(); }
                catch (Exception e) { fehler = e; return null; }
            }
            @Override protected void done() {
                // On a load error the method returns before clearing, so the previous rows stay
                // visible.
                if (fehler != null) { ToastNotification.error(fenster, "Nachrichten: " + fehler.getMessage()); return; }
                try {
                    // The table is emptied before refilling, so repeated reloads do not duplicate
                    // rows.
                    verlaufModel.setRowCount(0);
                    for (Map<String, Object> n : get()) {
                        // A missing read time is shown as "noch nicht", which the column renderer
                        // colours as a warning. The id goes into the hidden fifth column.
                        Object gel = n.get("gelesenAm");
                        verlaufModel.addRow(new Object[]{
                            MeldungBearbeiten.datum(n.get("erstelltAm")),
                            n.get("empfaengerName"),
                            n.get("text"),
                            gel == null ? "noch nicht" : MeldungBearbeiten.datum(gel),
                            n.get("id")
                        });
                    }
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    private void loeschen() {
        // getSelectedRow gives a view index, or -1 when nothing is selected.
        int row = verlauf.getSelectedRow();
        if (row < 0) { ToastNotification.warning(fenster, "Bitte eine Nachricht auswählen."); return; }
        // Conversion is needed because sorting or filtering makes view and model rows differ.
        int m = verlauf.convertRowIndexToModel(row);
        // Casting to Number accepts either an Integer or a Long id from the service.
        long id = ((Number) verlaufModel.getValueAt(m, 4)).longValue();
        if (!SafeDialogs.confirm(fenster,
                "Nachricht an " + verlaufModel.getValueAt(m, 1) + " zurückziehen?", "Zurückziehen")) return;
        new SwingWorker<Void, Void>() {
            Exception fehler;
            @Override protected Void doInBackground() {
                // The failure is recorded, not thrown, so done can report it.
                try { db.loescheNachricht(id); } catch (Exception e) { fehler = e; }
                return null;
            }
            @Override protected void done() {
                if (fehler != null) ToastNotification.error(fenster, fehler.getMessage());
                // The history is reloaded even after a failure, so the table matches the stored
                // state.
                ladeVerlauf();
            }
        }.execute();
    }

    /** Ein DocumentListener, der bei jeder Änderung denselben Runnable ausführt. */
    private static DocumentListener aenderung(Runnable r) {
        // Every kind of document event, including attribute changes, runs the same action.
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { r.run(); }
            public void removeUpdate(DocumentEvent e) { r.run(); }
            public void changedUpdate(DocumentEvent e) { r.run(); }
        };
    }

    /**
     * Escapes the three characters that would otherwise be read as markup in the text of an HTML
     * label.
     */
    private static String esc(String s) {
        // The ampersand must be replaced first. Otherwise the "&lt;" produced for "<" would become
        // "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
