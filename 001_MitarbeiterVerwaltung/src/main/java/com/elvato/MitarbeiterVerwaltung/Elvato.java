package com.elvato.MitarbeiterVerwaltung;

import com.elvato.MitarbeiterVerwaltung.gui.LoginFrame;
import com.elvato.MitarbeiterVerwaltung.gui.MitarbeiterGUI;
import com.elvato.MitarbeiterVerwaltung.gui.UIConstants;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Einstiegspunkt der Anwendung.
 */
public class Elvato {

    /**
     * If the custom theme fails to install, the system look and feel is used instead, so the
     * window still opens with a readable style.
     */
    public static void main(String[] args) {
        try {
            // Eigenes Theme aktivieren, sonst auf den System-Look-and-Feel zurückfallen.
            UIConstants.installTheme();
        } catch (Exception e) {
            e.printStackTrace();
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        // Beim Beenden das Admin-Token wieder löschen.
        Runtime.getRuntime().addShutdownHook(new Thread(SessionManager::clearAdminToken));

        // Nur weitermachen, wenn jemand angemeldet UND eine Firma gespeichert ist;
        // ohne Firma wird die Anmeldung verworfen.
        String startToken = SessionManager.loadPersistedToken();
        // A persisted token only counts when a company name is also stored. Otherwise the whole
        // session is cleared and the login window is shown.
        if (startToken != null) {
            SessionManager.loadPersistedFirmenInfo();
            if (SessionManager.getFirmenName() == null || SessionManager.getFirmenName().isBlank()) {
                SessionManager.clear();
                startToken = null;
            }
        }
        // The lambda needs an effectively final copy, because startToken may be reset to null
        // above.
        final String startTokenFinal = startToken;
        // Swing windows are created on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            if (startTokenFinal != null) {
                new MitarbeiterGUI().setVisible(true);
            } else {
                new LoginFrame().setVisible(true);
            }
        });
    }
}
