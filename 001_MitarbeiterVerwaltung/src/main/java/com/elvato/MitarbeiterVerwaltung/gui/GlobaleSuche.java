/*
 * Turns a header text field into a search across employees and vehicles, with results in a popup
 * list below the field. Employees come fresh from the supplied list on every search. Vehicles come
 * from a cached list that a background worker reloads from the database at most once a minute,
 * triggered by focus. Each document change schedules a search. The search rebuilds the shared list
 * model, and the key handler, mouse handlers and Enter all read that model to pick an entry. A
 * picked entry clears the field and goes to the employee or vehicle callback, and Ctrl+K anywhere
 * in the window focuses the field.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Globale Suche für die Kopfleiste (Strg+K): durchsucht Mitarbeiter UND
 * den kompletten Fuhrpark und zeigt Treffer in einem schwebenden Ergebnis-Popup
 * direkt unter dem Suchfeld – unabhängig vom aktuell offenen Tab. Auswahl springt
 * zum Datensatz (Mitarbeiter- bzw. Fahrzeugdetails).
 */
public class GlobaleSuche extends JTextField {

    /**
     * Cap on entries put into the model; the visible popup height is further limited to 10 rows.
     */
    private static final int MAX = 12;
    /**
     * The auto flag says which of m or a is set. The "Keine Treffer" placeholder has both null,
     * and opening it does nothing.
     */
    private record Treffer(String titel, String zusatz, boolean auto,
                           Mitarbeiter m, Auto a) {}

    private final JPopupMenu popup = new JPopupMenu();
    private final DefaultListModel<Treffer> model = new DefaultListModel<>();
    private final JList<Treffer> liste = new JList<>(model);

    /**
     * Starts empty, so searches before the first load succeeds only find employees. The worker
     * replaces the whole list on the event thread.
     */
    private List<Auto> autos = new ArrayList<>();
    /**
     * Time in milliseconds when the last load started; 0 forces a reload on the next focus.
     */
    private long autosGeladen = 0;

    public GlobaleSuche(JFrame fenster, DatabaseService db,
                        Supplier<List<Mitarbeiter>> mitarbeiter,
                        Consumer<Mitarbeiter> mitarbeiterOeffnen,
                        Consumer<String> autoOeffnen) {
        // The final fields are declared after the constructor but assigned here before any
        // listener can use them.
        this.db = db;
        this.mitarbeiter = mitarbeiter;
        this.mitarbeiterOeffnen = mitarbeiterOeffnen;
        this.autoOeffnen = autoOeffnen;

        setFont(UIConstants.FONT_BODY);
        putClientProperty("JTextField.placeholderText", "Suchen …  (Strg+K)");
        putClientProperty("JTextField.leadingIcon",
                UIConstants.iconColored("search", 16, 16, UIConstants.TEXT_HINT));
        putClientProperty("JTextField.showClearButton", true);
        setToolTipText("Mitarbeiter oder Auto suchen: Name, Nr., PIN, Telefon, Kennzeichen …");

        // Ergebnisliste
        liste.setFont(UIConstants.FONT_BODY);
        liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        liste.setFocusable(false);
        liste.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                // Passes false for focus so that the renderer never draws a focus border around a
                // cell.
                super.getListCellRendererComponent(l, v, i, s, false);
                if (v instanceof Treffer t) {
                    // Drops the alpha byte to get a 6-digit HTML color; for example, an RGB of
                    // 0xFF999999 becomes "#999999".
                    String grau = String.format("#%06X", UIConstants.TEXT_HINT.getRGB() & 0xFFFFFF);
                    // Text is rendered as HTML, so titles and details are escaped first to keep
                    // characters like < from being read as markup.
                    setText("<html><b>" + esc(t.titel()) + "</b>&nbsp; <font color='" + grau + "'>"
                            + esc(t.zusatz()) + "</font></html>");
                    setIcon(UIConstants.iconColored(t.auto() ? "car" : "people", 16, 16,
                            s ? UIConstants.ACCENT : UIConstants.TEXT_SECONDARY));
                    setIconTextGap(10);
                }
                setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
                return this;
            }
        });
        // Selects on release; locationToIndex gives -1 only for an empty list.
        liste.addMouseListener(new MouseAdapter() {
            @Override public void mouseReleased(MouseEvent e) {
                int i = liste.locationToIndex(e.getPoint());
                if (i >= 0) oeffnen(model.get(i));
            }
        });
        // Hovering moves the selection, so Enter and the highlighted row stay in step with the
        // mouse.
        liste.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                int i = liste.locationToIndex(e.getPoint());
                if (i >= 0) liste.setSelectedIndex(i);
            }
        });
        JScrollPane sp = new JScrollPane(liste);
        sp.setBorder(BorderFactory.createEmptyBorder());
        popup.add(sp);
        // The popup must not take focus, or typing in the field would stop.
        popup.setFocusable(false);

        // Tippen → suchen
        getDocument().addDocumentListener(new DocumentListener() {
            // Deferred until the document change has finished; this also lets setText("") in
            // oeffnen trigger a later search that hides the popup.
            @Override public void insertUpdate(DocumentEvent e) { SwingUtilities.invokeLater(GlobaleSuche.this::suchen); }
            @Override public void removeUpdate(DocumentEvent e) { SwingUtilities.invokeLater(GlobaleSuche.this::suchen); }
            // Attribute changes do not alter the text, so they do not trigger a search.
            @Override public void changedUpdate(DocumentEvent e) {}
        });

        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { autosNachladen(); }
            @Override public void focusLost(FocusEvent e) { popup.setVisible(false); }
        });

        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (!popup.isVisible() || model.isEmpty()) return;
                int i = liste.getSelectedIndex();
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    // Clamped at the ends; for example, at the last of 12 rows, Down stays on
                    // index 11. Consuming the event stops the caret from moving.
                    liste.setSelectedIndex(Math.min(model.size() - 1, i + 1)); e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    liste.setSelectedIndex(Math.max(0, i - 1)); e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    popup.setVisible(false);
                }
            }
        });
        // Enter opens the highlighted entry, or the first one if nothing is selected.
        addActionListener(e -> { if (!model.isEmpty()) oeffnen(model.get(Math.max(0, liste.getSelectedIndex()))); });

        // Strg+K öffnet die Suche
        fenster.getRootPane().registerKeyboardAction(e -> { requestFocusInWindow(); selectAll(); },
                KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private final DatabaseService db;
    private final Supplier<List<Mitarbeiter>> mitarbeiter;
    private final Consumer<Mitarbeiter> mitarbeiterOeffnen;
    private final Consumer<String> autoOeffnen;

    /** Autos für die Suche nachladen (bei Bedarf, höchstens minütlich). */
    private void autosNachladen() {
        // Throttles reloads to one per 60,000 ms. The timestamp is set before loading, so repeated
        // focus events do not start a second worker.
        if (System.currentTimeMillis() - autosGeladen < 60_000) return;
        autosGeladen = System.currentTimeMillis();
        new SwingWorker<List<Auto>, Void>() {
            @Override protected List<Auto> doInBackground() throws Exception { return db.ladeAlleAutos(); }
            @Override protected void done() {
                try {
                    // get() runs on the event thread inside done(). A failure resets the
                    // timestamp, so the next focus retries.
                    autos = get();
                    // Runs the search again so that vehicle hits show up for text that was already
                    // typed.
                    suchen();
                } catch (Exception ignored) {
                    autosGeladen = 0; // nächster Fokus versucht es erneut
                }
            }
        }.execute();
    }

    private void suchen() {
        String s = getText().trim().toLowerCase();
        model.clear();
        // The model is cleared first, so a query shorter than 2 characters leaves an empty, hidden
        // popup.
        if (s.length() < 2) { popup.setVisible(false); return; }
        // Strips spaces and hyphens, so "b-ab 12" becomes "bab12" and matches a plate written "B
        // AB-12".
        String sKurz = s.replace(" ", "").replace("-", ""); // Kennzeichen ohne Trenner finden

        List<Treffer> t = new ArrayList<>();
        // Mitarbeiter
        List<Mitarbeiter> ma = mitarbeiter.get();
        if (ma != null) {
            for (Mitarbeiter m : ma) {
                // The shown number is the location number if it is set, otherwise the employee
                // number.
                String nr = String.valueOf(m.getStandortNr() != null ? m.getStandortNr().intValue() : m.getMitarbeiterNummer());
                String such = String.join(" ",
                        String.valueOf(m.getName()), nr, String.valueOf(m.getPassword()),
                        String.valueOf(m.getTelefon()), String.valueOf(m.getEmail()),
                        String.valueOf(m.getStandort())).toLowerCase();
                // A plain substring match on the lowercased fields joined by spaces.
                if (such.contains(s)) {
                    List<String> z = new ArrayList<>();
                    z.add("Nr. " + nr);
                    if (m.getStandort() != null && !m.getStandort().isBlank()) z.add(m.getStandort());
                    if (!m.isAktiv()) z.add("inaktiv");
                    // Details are joined with " · ", for example "Nr. 7 · Lager · inaktiv".
                    t.add(new Treffer(String.valueOf(m.getName()), String.join(" · ", z), false, m, null));
                }
            }
        }
        // Autos
        for (Auto a : autos) {
            String kz = a.getKennzeichen() == null ? "" : a.getKennzeichen();
            String such = String.join(" ", kz, String.valueOf(a.getMarke()),
                    String.valueOf(a.getModell()), String.valueOf(a.getStandort())).toLowerCase();
            // A vehicle matches on its full text or on its plate with separators removed.
            if (such.contains(s) || kz.toLowerCase().replace(" ", "").replace("-", "").contains(sKurz)) {
                String mm = ((a.getMarke() == null ? "" : a.getMarke()) + " "
                        + (a.getModell() == null ? "" : a.getModell())).trim();
                List<String> z = new ArrayList<>();
                if (!mm.isEmpty()) z.add(mm);
                if (a.getStandort() != null && !a.getStandort().isBlank()) z.add(a.getStandort());
                t.add(new Treffer(kz, String.join(" · ", z), true, null, a));
            }
        }

        // Treffer die mit dem Suchbegriff beginnen zuerst
        t.sort((x, y) -> Boolean.compare(!x.titel().toLowerCase().startsWith(s),
                !y.titel().toLowerCase().startsWith(s)));
        // The list is cut to MAX only after sorting, so prefix matches are not lost to the cap.
        for (int i = 0; i < Math.min(MAX, t.size()); i++) model.addElement(t.get(i));
        if (model.isEmpty()) model.addElement(new Treffer("Keine Treffer", "", false, null, null));
        // Preselects the first row so that Enter works without using the arrow keys.
        liste.setSelectedIndex(0);
        liste.setVisibleRowCount(Math.min(model.size(), 10));

        // The popup is at least 380 pixels wide, even when the field is narrower.
        int breite = Math.max(getWidth(), 380);
        // Each row gets 32 pixels plus 8 for padding; for example, 3 hits give a height of 104.
        popup.setPopupSize(breite, Math.min(model.size(), 10) * 32 + 8);
        // A search finished by the background worker can run while the field is not on screen, and
        // showing the popup then is skipped.
        if (isShowing()) {
            popup.show(this, 0, getHeight() + 2);
            requestFocusInWindow(); // Popup darf den Fokus nicht mitnehmen
        }
    }

    /**
     * Ignores the placeholder entry. Vehicles are passed on by their plate and employees by their
     * object.
     */
    private void oeffnen(Treffer t) {
        if (t.m() == null && t.a() == null) return;
        popup.setVisible(false);
        setText("");
        if (t.auto()) {
            autoOeffnen.accept(t.a().getKennzeichen());
        } else {
            mitarbeiterOeffnen.accept(t.m());
        }
    }

    private static String esc(String s) {
        // "&" is replaced first so the entities added for < and > are not escaped a second time.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
