/*
 * Checks the main window against a freshly seeded server after a chef login: dashboard figures,
 * opening the editor by double-click, logout, an expired session, first-start handling of damage
 * reports, and reported earnings in billing. It also provides the static helpers schliessen,
 * texte, finde and warte that the other GUI tests import. texte and finde walk the Swing component
 * tree depth-first. warte polls a condition on the event thread. A private method and private
 * fields of MitarbeiterGUI are reached through reflection.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.SchadenGesehen;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;
import com.elvato.MitarbeiterVerwaltung.service.WebSocketListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The main window against the stand-in, as the program opens it after login. */
class MitarbeiterGUITest {

    /**
     * Stays null in a test until oeffnen sets it; schliessen accepts null.
     */
    private MitarbeiterGUI gui;

    @BeforeEach
    void server() throws Exception {
        LaufenderServer.starten();
        LaufenderServer.anmelden();
    }

    @AfterEach
    void fensterSchliessen() throws Exception {
        schliessen(gui);
    }

    /** Stops the window's WebSocket and timers (as logging out does) and closes every window. */
    static void schliessen(MitarbeiterGUI fenster) throws Exception {
        // getDeclaredMethod also finds private methods, and setAccessible allows the call. The
        // lookup runs before any window work, so a renamed method fails the test at this point.
        Method stoppen = MitarbeiterGUI.class.getDeclaredMethod("hintergrundStoppen");
        stoppen.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                if (fenster != null) stoppen.invoke(fenster);
            } catch (ReflectiveOperationException e) {
                // The Runnable lambda cannot throw checked exceptions, so the reflective failure
                // is wrapped; invokeAndWait passes it on to the test thread inside an
                // InvocationTargetException.
                throw new IllegalStateException(e);
            }
            // Window.getWindows covers login frames and dialogs as well, so no window survives
            // into the next test.
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
        });
    }

    private void oeffnen() throws Exception {
        // invokeAndWait returns only after the constructor and setVisible have run, so gui is set
        // when oeffnen returns.
        SwingUtilities.invokeAndWait(() -> {
            gui = new MitarbeiterGUI();
            gui.setVisible(true);
        });
    }

    /** Texts of all labels and buttons below c. */
    static List<String> texte(Component c) {
        // Pre-order collection: the component's own text comes first, then its children in
        // container order. Null texts are skipped, and a null component yields an empty list.
        List<String> t = new ArrayList<>();
        if (c instanceof JLabel l && l.getText() != null) t.add(l.getText());
        if (c instanceof AbstractButton b && b.getText() != null) t.add(b.getText());
        if (c instanceof Container k) for (Component kind : k.getComponents()) t.addAll(texte(kind));
        return t;
    }

    /** The first component below c of the type that passes the test. */
    static <T> T finde(Component c, Class<T> typ, Predicate<T> test) {
        // c itself is tested before its children, so the first match in pre-order wins; null is
        // returned when nothing matches.
        if (typ.isInstance(c) && test.test(typ.cast(c))) return typ.cast(c);
        if (c instanceof Container k) {
            for (Component kind : k.getComponents()) {
                T t = finde(kind, typ, test);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Waits up to 15 s until the condition, checked on the EDT, holds. */
    static boolean warte(Supplier<Boolean> bedingung) throws Exception {
        // 150 rounds with 100 ms pauses give about 15 s plus the time spent on the event thread.
        // The result is false rather than an exception, so callers wrap it in assertTrue.
        for (int i = 0; i < 150; i++) {
            // The array lets the lambda on the event thread hand its result to the polling thread.
            boolean[] ok = new boolean[1];
            SwingUtilities.invokeAndWait(() -> ok[0] = bedingung.get());
            if (ok[0]) return true;
            Thread.sleep(100);
        }
        return false;
    }

    private List<String> karte(String titel) {
        // If no card has that title yet, finde returns null and the result is an empty list, so a
        // surrounding warte keeps polling.
        return texte(finde(gui, KpiKarte.class, k -> texte(k).contains(titel)));
    }

    private Object feld(String name) throws Exception {
        Field f = MitarbeiterGUI.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(gui);
    }

    private static long sichtbare(Class<?> typ) {
        // Only windows that are currently showing count, so disposed or hidden windows of the type
        // are ignored.
        return Arrays.stream(Window.getWindows()).filter(w -> typ.isInstance(w) && w.isShowing()).count();
    }

    @Test
    void dashboardZeigtDieDatenDesServers() throws Exception {
        oeffnen();
        assertTrue(warte(() -> karte("Aktive Mitarbeiter").contains("3")), () -> texte(gui).toString());
        assertTrue(warte(() -> karte("Fahrer in Schicht").contains("1")));
        assertTrue(warte(() -> texte(gui).stream().anyMatch(t -> t.contains("Krankmeldung"))), () -> texte(gui).toString());
        assertTrue(texte(gui).contains("v3.1 Modern"));
    }

    @Test
    void doppelklickInDerMitarbeiterlisteOeffnetBearbeiten() throws Exception {
        oeffnen();
        // The first view column must be "Nr." and the last model column must contain "Tätigkeit";
        // view and model names are read separately because view columns can be reordered.
        JTable tabelle = finde(gui, JTable.class, t -> t.getColumnCount() > 0 && "Nr.".equals(t.getColumnName(0))
                && t.getModel().getColumnName(t.getModel().getColumnCount() - 1).contains("Tätigkeit"));
        assertNotNull(tabelle);
        // invokeLater returns at once, so the test thread can poll while the click is handled.
        SwingUtilities.invokeLater(() -> {
            tabelle.setRowSelectionInterval(0, 0);
            Rectangle zelle = tabelle.getCellRect(0, 2, true);
            // Sends MOUSE_CLICKED with click count 2 at 2 px inside the cell at row 0, column 2,
            // which double-click listeners treat as a double click.
            tabelle.dispatchEvent(new MouseEvent(tabelle, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    zelle.x + 2, zelle.y + 2, 2, false, MouseEvent.BUTTON1));
        });
        assertTrue(warte(() -> sichtbare(MitarbeiterBearbeitenDialog.class) == 1));
    }

    @Test
    void abmeldenStopptWebSocketUndTimer() throws Exception {
        oeffnen();
        WebSocketListener ws = (WebSocketListener) feld("wsListener");
        // Waits for the connection before logging out, so the later disconnect is caused by the
        // logout.
        assertTrue(warte(ws::isConnected));
        AbstractButton abmelden = finde(gui, AbstractButton.class, b -> "Abmelden".equals(b.getToolTipText()));
        SwingUtilities.invokeAndWait(abmelden::doClick);
        assertTrue(warte(() -> !ws.isConnected()));
        // All three timers must be stopped; the timer's name is the failure message.
        for (String t : new String[]{"uhrTimer", "dashboardTimer", "schadenTimer"}) {
            assertFalse(((Timer) feld(t)).isRunning(), t);
        }
        assertNull(SessionManager.getToken());
        assertEquals(1, sichtbare(LoginFrame.class));
    }

    @Test
    void abgelaufeneSitzungOeffnetEinAnmeldefensterUndVergisstDieSitzung() throws Exception {
        // A token the server rejects is set before the window opens.
        SessionManager.setToken("abgelaufen.token.x");
        oeffnen();
        assertTrue(warte(() -> sichtbare(LoginFrame.class) == 1));
        // After the pause there must still be exactly one login window, so later failing requests
        // do not open more.
        Thread.sleep(1500);
        assertEquals(1, sichtbare(LoginFrame.class));
        assertNull(SessionManager.loadPersistedToken());
        assertNull(SessionManager.getFirmenName());
    }

    @Test
    void ersterStartMerktVorhandeneMeldungenStill() throws Exception {
        // Removes the per-company file of seen reports in the user's home directory, so the next
        // start counts as a first start.
        Files.deleteIfExists(Paths.get(System.getProperty("user.home"), ".mitarbeiterverwaltung",
                "schaden_gesehen_Test_Fahrdienst.txt"));
        assertTrue(SchadenGesehen.istErsterStart());
        oeffnen();
        // Opening the window must record the reports that already exist as seen, without marking
        // them.
        assertTrue(warte(() -> !SchadenGesehen.istErsterStart()));
        Set<String> gesehen = SchadenGesehen.laden();
        assertTrue(gesehen.contains("meldung:1"), gesehen.toString());
        assertTrue(gesehen.stream().anyMatch(k -> k.startsWith("F-AB_123/Schaden_")), gesehen.toString());
        // No label may carry the ">NEU<" marker, since the existing reports count as seen.
        assertTrue(warte(() -> texte(gui).stream().noneMatch(t -> t.contains(">NEU<"))), () -> texte(gui).toString());
    }

    @Test
    void gemeldeteVerdiensteStehenInDerAbrechnung() throws Exception {
        oeffnen();
        // The billing table is the one whose model column 2 is titled "Gesamtumsatz (€)".
        JTable abrechnung = finde(gui, JTable.class, t -> t.getModel().getColumnCount() > 2 && "Gesamtumsatz (€)".equals(t.getModel().getColumnName(2)));
        assertNotNull(abrechnung);
        // Returns false until Ali's row exists, then requires 500,00 in column 2 and 100,00 in
        // column 4.
        assertTrue(warte(() -> {
            for (int r = 0; r < abrechnung.getModel().getRowCount(); r++) {
                if ("Ali Fahrer".equals(abrechnung.getModel().getValueAt(r, 0))) {
                    return "500,00".equals(abrechnung.getModel().getValueAt(r, 2))
                            && "100,00".equals(abrechnung.getModel().getValueAt(r, 4));
                }
            }
            return false;
        }));
        // Showing the earnings in billing leaves them open: the server still reports one.
        assertEquals(1, new DatabaseService().ladeVerdienste().size());
    }
}
