/*
 * Runs the sign-in window for three flows: employee login, admin login and company registration.
 * Employee and admin login are two cards that share the first tab, and registration fills the
 * second tab. Each flow checks its fields on the Swing event thread, disables its button, and
 * calls AuthService or AdminService inside a SwingWorker's doInBackground. In done(), back on the
 * event thread, it turns the button back on and either writes an error into that flow's label or
 * copies the result into SessionManager's static state. On a successful login it then disposes
 * this frame and opens the next window. An employee login can return a zweiFaktor result, which
 * leads to a modal prompt for the emailed code and a second login call that includes that code.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.service.AdminService;
import com.elvato.MitarbeiterVerwaltung.service.AuthService;
import com.elvato.MitarbeiterVerwaltung.service.SessionManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import static com.elvato.MitarbeiterVerwaltung.gui.UIConstants.*;

/**
 * Anmelde- und Registrierungsfenster.
 * Bei erfolgreicher Anmeldung wird das Token in {@link SessionManager} gespeichert
 * und MitarbeiterGUI geöffnet; eine Admin-Anmeldung öffnet AdminDashboardFrame.
 */
public class LoginFrame extends JFrame {

    /**
     * One service instance per frame, shared by every worker this frame starts; the calls run on
     * worker threads, not the event thread.
     */
    private final AuthService authService = new AuthService();
    private final AdminService adminService = new AdminService();

    // ── Layout ───────────────────────────────────────────────────────────────

    private JTabbedPane tabs;

    // ── Login-Tab ────────────────────────────────────────────────────────────

    private JTextField loginEmailField;
    private JPasswordField loginPasswordField;
    /**
     * Holds a single space rather than an empty string when there is no error, so the label keeps
     * its line height and the form does not jump when a message appears.
     */
    private JLabel loginErrorLabel;
    private JButton loginButton;

    // ── Registrieren-Tab ─────────────────────────────────────────

    private JTextField regFirmenNameField;
    private JTextField regKontaktEmailField;
    private JTextField regStandortField;
    private JTextField regLoginEmailField;
    private JPasswordField regPasswordField;
    private JPasswordField regPasswordRepeatField;
    private JLabel regErrorLabel;
    private JButton regButton;

    /**
     * Builds the whole component tree eagerly, so every field and label referenced by the handlers
     * exists before the frame can receive input.
     */
    public LoginFrame() {
        setTitle("JE - Anmeldung");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(460, 560);
        setMinimumSize(new Dimension(420, 520));
        // Passing null centres the window on screen; it comes after setSize so the centring uses
        // the final size.
        setLocationRelativeTo(null);
        UIConstants.applyWindowIcon(this);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG_DARK);
        root.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));

        // Titel
        ImageIcon logo = logoIcon(64);
        JLabel title;
        // Falls back to a styled text title when logoIcon yields null, so the header row is never
        // empty.
        if (logo != null) {
            title = new JLabel(logo, SwingConstants.CENTER);
        } else {
            title = new JLabel("JE", SwingConstants.CENTER);
            title.setFont(FONT_TITLE);
            title.setForeground(TEXT_PRIMARY);
        }
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
        root.add(title, BorderLayout.NORTH);

        tabs = new JTabbedPane();
        tabs.setFont(FONT_BUTTON);
        // Tab index 0 is the login tab; doRegister relies on this index to switch back after a
        // successful registration.
        tabs.addTab("Anmelden", buildLoginPanel());
        tabs.addTab("Registrieren", buildRegisterPanel());
        root.add(tabs, BorderLayout.CENTER);

        setContentPane(root);
    }

    // ── Login-Panel ──────────────────────────────────────────────────────────

    private CardLayout loginCardLayout;
    private JPanel loginCardHolder;

    /**
     * These keys must match between the add calls in buildLoginPanel and the show calls in
     * showAdminCard and showNormalCard.
     */
    private static final String CARD_NORMAL = "normal";
    private static final String CARD_ADMIN = "admin";

    /**
     * Stacks the employee and admin login cards in one CardLayout so the first tab can swap
     * between them without a new window.
     */
    private JPanel buildLoginPanel() {
        loginCardLayout = new CardLayout();
        loginCardHolder = new JPanel(loginCardLayout);
        loginCardHolder.setOpaque(false);

        // CardLayout initially shows the first component added, so the employee card is visible at
        // start and the admin card only after the link is clicked.
        loginCardHolder.add(buildNormalLoginCard(), CARD_NORMAL);
        loginCardHolder.add(buildAdminLoginCard(), CARD_ADMIN);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        // Placing the holder in NORTH keeps the cards at their preferred height instead of
        // stretching them to the tab's full height.
        wrapper.add(loginCardHolder, BorderLayout.NORTH);
        return wrapper;
    }

    // ── Normale Mitarbeiter-Login-Karte ─────────────────────────────────────

    private JPanel buildNormalLoginCard() {
        JPanel card = createCard();
        // "wrap 1" puts each added component on its own row, and the single growing, filling
        // column gives every row the card's full width.
        card.setLayout(new MigLayout("wrap 1, insets 24, gapy 10", "[grow,fill]"));

        card.add(createFieldLabel("E-Mail"));
        loginEmailField = createTextField("firma@beispiel.de");
        card.add(loginEmailField, "growx");

        card.add(createFieldLabel("Passwort"), "gaptop 8");
        loginPasswordField = new JPasswordField();
        styleAsTextField(loginPasswordField);
        card.add(loginPasswordField, "growx");

        loginErrorLabel = new JLabel(" ");
        loginErrorLabel.setFont(FONT_SMALL);
        loginErrorLabel.setForeground(DANGER);
        card.add(loginErrorLabel, "gaptop 6");

        loginButton = createButton("Anmelden", null, ACCENT, ACCENT_HOVER);
        loginButton.addActionListener(e -> doLogin());
        // "h 40!" fixes the button height at 40 so it does not shrink or grow with the window.
        card.add(loginButton, "gaptop 14, growx, h 40!");

        // One listener instance is shared by both fields, so Enter in either one runs the same
        // doLogin as a button click.
        KeyAdapter enterKey = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    doLogin();
            }
        };
        loginEmailField.addKeyListener(enterKey);
        loginPasswordField.addKeyListener(enterKey);

        // "Admin-Zugang"-Link
        JLabel adminLink = new JLabel("Admin-Zugang", SwingConstants.CENTER);
        adminLink.setFont(FONT_SMALL);
        adminLink.setForeground(TEXT_HINT);
        adminLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The hover handlers switch between the hint and secondary text colours to imitate a link,
        // since a JLabel has no built-in hover state.
        adminLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                showAdminCard();
            }

            public void mouseEntered(MouseEvent e) {
                adminLink.setForeground(TEXT_SECONDARY);
            }

            public void mouseExited(MouseEvent e) {
                adminLink.setForeground(TEXT_HINT);
            }
        });
        card.add(adminLink, "gaptop 16, growx");

        return card;
    }

    /**
     * Clears any earlier admin error before showing the card; adminErrorLabel is set by
     * buildAdminLoginCard, which buildLoginPanel calls before any click can reach here.
     */
    private void showAdminCard() {
        adminErrorLabel.setText(" ");
        loginCardLayout.show(loginCardHolder, CARD_ADMIN);
    }

    private void showNormalCard() {
        // The employee error is reset the same way, so a message from an earlier attempt does not
        // reappear after switching back.
        loginErrorLabel.setText(" ");
        loginCardLayout.show(loginCardHolder, CARD_NORMAL);
    }

    // ── Admin-Login-Karte ───────────────────────────────────────────────────────────

    private JTextField adminEmailField;
    private JPasswordField adminPasswordField;
    private JLabel adminErrorLabel;
    private JButton adminLoginButton;

    /**
     * Builds the admin card with the same layout constraints as the employee card so that both
     * look alike when the CardLayout swaps them.
     */
    private JPanel buildAdminLoginCard() {
        JPanel card = createCard();
        card.setLayout(new MigLayout("wrap 1, insets 24, gapy 10", "[grow,fill]"));

        JLabel heading = new JLabel("Admin-Anmeldung");
        heading.setFont(FONT_SUBTITLE);
        heading.setForeground(TEXT_PRIMARY);
        card.add(heading, "gapbottom 6");

        card.add(createFieldLabel("Admin-E-Mail"));
        adminEmailField = createTextField("admin@beispiel.de");
        card.add(adminEmailField, "growx");

        card.add(createFieldLabel("Admin-Passwort"), "gaptop 8");
        adminPasswordField = new JPasswordField();
        styleAsTextField(adminPasswordField);
        card.add(adminPasswordField, "growx");

        adminErrorLabel = new JLabel(" ");
        adminErrorLabel.setFont(FONT_SMALL);
        adminErrorLabel.setForeground(DANGER);
        card.add(adminErrorLabel, "gaptop 6");

        adminLoginButton = createButton("Anmelden als Admin", null, ACCENT, ACCENT_HOVER);
        adminLoginButton.addActionListener(e -> doAdminLogin());
        card.add(adminLoginButton, "gaptop 14, growx, h 40!");

        KeyAdapter enterKey = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    doAdminLogin();
            }
        };
        adminEmailField.addKeyListener(enterKey);
        adminPasswordField.addKeyListener(enterKey);

        JLabel backLink = new JLabel("Zurueck", SwingConstants.CENTER);
        backLink.setFont(FONT_SMALL);
        backLink.setForeground(TEXT_HINT);
        backLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        backLink.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Admin credentials are wiped when leaving the card, so they are gone when the
                // user opens the admin card again.
                adminEmailField.setText("");
                adminPasswordField.setText("");
                showNormalCard();
            }

            public void mouseEntered(MouseEvent e) {
                backLink.setForeground(TEXT_SECONDARY);
            }

            public void mouseExited(MouseEvent e) {
                backLink.setForeground(TEXT_HINT);
            }
        });
        card.add(backLink, "gaptop 12, growx");

        return card;
    }

    /**
     * Checks the admin fields, then runs AdminService.login on a worker and either stores the
     * admin token and opens the dashboard or shows the reason in adminErrorLabel.
     */
    private void doAdminLogin() {
        // The email is trimmed but the password is taken exactly as typed, so spaces inside the
        // password count.
        String email = adminEmailField.getText().trim();
        String passwort = new String(adminPasswordField.getPassword());

        if (email.isEmpty() || passwort.isEmpty()) {
            adminErrorLabel.setText("Bitte E-Mail und Passwort eingeben.");
            return;
        }

        // The button stays disabled for the length of the request, and the first line of done()
        // re-enables it on every outcome.
        adminLoginButton.setEnabled(false);
        adminErrorLabel.setText(" ");

        new SwingWorker<AdminService.AdminLoginResult, Void>() {
            Exception error;

            @Override
            protected AdminService.AdminLoginResult doInBackground() {
                try {
                    // Any exception is kept in error and null is returned, because doInBackground
                    // here does not throw and done() reports the failure itself.
                    return adminService.login(email, passwort);
                } catch (Exception ex) {
                    error = ex;
                    return null;
                }
            }

            protected void done() {
                adminLoginButton.setEnabled(true);
                if (error != null) {
                    // Shows the exception's own message where one exists, for example text
                    // produced by the service, and a generic connection message only when
                    // getMessage is null.
                    adminErrorLabel.setText(error.getMessage() != null
                            ? error.getMessage()
                            : "Verbindung zum Server fehlgeschlagen.");
                    return;
                }
                AdminService.AdminLoginResult result;
                try {
                    // done() runs after doInBackground has finished, so get() returns right away;
                    // it throws only in cases such as cancellation, which are reported
                    // generically.
                    result = get();
                } catch (Exception e) {
                    adminErrorLabel.setText("Unbekannter Fehler beim Anmelden.");
                    return;
                }
                // A null result with no stored exception means the service returned null, which is
                // treated as an unknown error.
                if (result == null) {
                    adminErrorLabel.setText("Unbekannter Fehler beim Anmelden.");
                    return;
                }
                if (result.success) {
                    // The admin token goes into SessionManager before onAdminLoginSuccess builds
                    // the dashboard, so the new frame can read it when it is created.
                    SessionManager.setAdminToken(result.token);
                    onAdminLoginSuccess();
                } else {
                    adminErrorLabel.setText(result.message != null
                            ? result.message
                            : "Anmeldung fehlgeschlagen.");
                }
            }
        }.execute();
    }

    private void onAdminLoginSuccess() {
        dispose();
        // The dashboard is created in a later event-thread task, after this frame has been
        // disposed.
        SwingUtilities.invokeLater(() -> new AdminDashboardFrame().setVisible(true));
    }

    // ── Login-Logik ──────────────────────────────────────────────────────────

    private void doLogin() {
        // Same shape as doAdminLogin, but a result can also ask for a second step; trimming and
        // the empty check follow the same rules.
        String email = loginEmailField.getText().trim();
        String passwort = new String(loginPasswordField.getPassword());

        if (email.isEmpty() || passwort.isEmpty()) {
            loginErrorLabel.setText("Bitte E-Mail und Passwort eingeben.");
            return;
        }

        loginButton.setEnabled(false);
        loginErrorLabel.setText(" ");

        new SwingWorker<AuthService.LoginResult, Void>() {
            Exception error;

            protected AuthService.LoginResult doInBackground() {
                try {
                    return authService.login(email, passwort);
                } catch (Exception ex) {
                    error = ex;
                    return null;
                }
            }

            protected void done() {
                loginButton.setEnabled(true);
                if (error != null) {
                    loginErrorLabel.setText(error.getMessage() != null
                            ? error.getMessage()
                            : "Verbindung zum Server fehlgeschlagen.");
                    return;
                }
                // Reads the finished result without exceptions: a failed get() becomes null, which
                // the next check reports as an unknown error.
                AuthService.LoginResult result = ergebnisOderNull();
                if (result == null) {
                    loginErrorLabel.setText("Unbekannter Fehler beim Anmelden.");
                    return;
                }
                // There are three outcomes: success stores the session, zweiFaktor asks for the
                // emailed code using the same credentials, and anything else shows the server
                // message or a default.
                if (result.success) {
                    anmeldungUebernehmen(result);
                } else if (result.zweiFaktor) {
                    // Neuer Rechner: Login kam bis zum E-Mail-Code – jetzt Code eingeben
                    codeAbfragen(email, passwort, result.message);
                } else {
                    loginErrorLabel.setText(result.message != null
                            ? result.message
                            : "Anmeldung fehlgeschlagen.");
                }
            }

            // Zweck: SwingWorker.get() wirft checked Exceptions, die hier bewusst
            // nicht weiter geworfen werden sollen (done() erlaubt das nicht).
            private AuthService.LoginResult ergebnisOderNull() {
                try {
                    return get();
                } catch (Exception e) {
                    return null;
                }
            }
        }.execute();
    }

    /** Übernimmt eine erfolgreiche Anmeldung in die Sitzung. */
    private void anmeldungUebernehmen(AuthService.LoginResult result) {
        // Every session field is set before onLoginSuccess, and MitarbeiterGUI is constructed only
        // in a later invokeLater, so it sees all of them.
        SessionManager.setToken(result.token);
        SessionManager.setFirmenInfo(result.firmenName, result.standort, result.stundenzettelAktiviert);
        SessionManager.setSystemModus(result.systemModus);
        SessionManager.setFirmenEmail(result.kontaktEmail);
        SessionManager.setBenutzer(result.rolle, result.benutzerName);
        onLoginSuccess();
    }

    /** Fragt nach dem per E-Mail zugesendeten Bestätigungscode und meldet erneut an. */
    private void codeAbfragen(String email, String passwort, String hinweis) {
        // Eight columns with a 20-point font make the field wide enough for a short numeric code
        // to be read easily.
        JTextField codeFeld = new JTextField(8);
        codeFeld.setFont(codeFeld.getFont().deriveFont(20f));
        codeFeld.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel p = new JPanel(new BorderLayout(0, 10));
        // The hint from the login result is placed inside HTML so it can wrap; when it is null a
        // default instruction is shown instead.
        p.add(new JLabel("<html>" + (hinweis != null ? hinweis : "Bitte den Code aus der E-Mail eingeben.")
                + "<br><br>Bestätigungscode:</html>"), BorderLayout.NORTH);
        p.add(codeFeld, BorderLayout.CENTER);

        // Queued before the modal dialog opens; because the modal dialog keeps processing events,
        // the focus request runs while the dialog is visible and places the caret in the code
        // field.
        SwingUtilities.invokeLater(codeFeld::requestFocusInWindow);
        int auswahl = JOptionPane.showConfirmDialog(this, p,
                "Neuer PC – Anmeldung bestätigen", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the dialog both give a value other than OK_OPTION and end the attempt
        // without a second request.
        if (auswahl != JOptionPane.OK_OPTION) {
            loginErrorLabel.setText("Anmeldung abgebrochen.");
            return;
        }
        // Removes every non-digit, so "12 34-56" becomes "123456"; input with no digits at all
        // becomes an empty string, and that string is still sent.
        String code = codeFeld.getText().replaceAll("\\D", "");

        // The login button is disabled again for the second request, which uses the three-argument
        // login overload that includes the code.
        loginButton.setEnabled(false);
        new SwingWorker<AuthService.LoginResult, Void>() {
            Exception fehler;
            protected AuthService.LoginResult doInBackground() {
                try { return authService.login(email, passwort, code); }
                catch (Exception e) { fehler = e; return null; }
            }
            protected void done() {
                loginButton.setEnabled(true);
                AuthService.LoginResult r = null;
                // A failed get() is ignored on purpose and leaves r null, which sends control to
                // the error branch below.
                try { r = get(); } catch (Exception ignored) { }
                // A non-null result without an exception is either taken over into the session or
                // shows its message (default "Code falsch."); a result that asks for a code again
                // only shows its message and does not reopen the prompt.
                if (fehler == null && r != null) {
                    if (r.success) anmeldungUebernehmen(r);
                    else loginErrorLabel.setText(r.message != null ? r.message : "Code falsch.");
                } else {
                    // If an exception was stored, its message is shown; a null result, or an
                    // exception without a message, shows the generic failure text.
                    loginErrorLabel.setText(fehler != null && fehler.getMessage() != null
                            ? fehler.getMessage() : "Anmeldung fehlgeschlagen.");
                }
            }
        }.execute();
    }

    /**
     * Same pattern as onAdminLoginSuccess: this frame is disposed and the employee main window is
     * opened in a later event-thread task.
     */
    private void onLoginSuccess() {
        dispose();
        SwingUtilities.invokeLater(() -> new MitarbeiterGUI().setVisible(true));
    }

    // ── Registrieren-Panel ───────────────────────────────────────────────────

    private JComponent buildRegisterPanel() {
        // Uses the same card styling as the login cards, but with smaller row gaps (gapy 8)
        // because this form has six inputs.
        JPanel card = createCard();
        card.setLayout(new MigLayout("wrap 1, insets 24, gapy 8", "[grow,fill]"));

        card.add(createFieldLabel("Firmenname"));
        regFirmenNameField = createTextField("Muster GmbH");
        card.add(regFirmenNameField, "growx");

        card.add(createFieldLabel("Kontakt-E-Mail"), "gaptop 6");
        regKontaktEmailField = createTextField("kontakt@beispiel.de");
        card.add(regKontaktEmailField, "growx");

        card.add(createFieldLabel("Standort (z.B. Ihre Stadt)"), "gaptop 6");
        regStandortField = createTextField("z.B. Berlin");
        card.add(regStandortField, "growx");

        card.add(createFieldLabel("Login-E-Mail"), "gaptop 6");
        regLoginEmailField = createTextField("login@beispiel.de");
        card.add(regLoginEmailField, "growx");

        card.add(createFieldLabel("Passwort"), "gaptop 6");
        regPasswordField = new JPasswordField();
        styleAsTextField(regPasswordField);
        card.add(regPasswordField, "growx");

        card.add(createFieldLabel("Passwort wiederholen"), "gaptop 6");
        regPasswordRepeatField = new JPasswordField();
        styleAsTextField(regPasswordRepeatField);
        card.add(regPasswordRepeatField, "growx");

        regErrorLabel = new JLabel(" ");
        regErrorLabel.setFont(FONT_SMALL);
        regErrorLabel.setForeground(DANGER);
        card.add(regErrorLabel, "gaptop 6");

        regButton = createButton("Registrieren", null, ACCENT, ACCENT_HOVER);
        regButton.addActionListener(e -> doRegister());
        card.add(regButton, "gaptop 10, growx, h 40!");

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        // The wrapper anchors the card at the top, so the form keeps its natural height inside the
        // scroll pane instead of stretching.
        wrapper.add(card, BorderLayout.NORTH);

        // Registrierformular vertikal scrollbar, damit der Button auch bei kleinem
        // Fenster erreichbar bleibt.
        JScrollPane scroll = new JScrollPane(wrapper);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // The viewport and the scroll pane are both made non-opaque so the dark root background
        // shows behind the form.
        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        // Scrolls 16 pixels per wheel notch or arrow click, compared with Swing's much smaller
        // default step.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // Horizontal scrolling is turned off, so the form has to fit the width and only scrolls
        // vertically.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        return scroll;
    }

    /**
     * Checks the registration form on the event thread, then sends the company and login data to
     * AuthService.register on a worker.
     */
    private void doRegister() {
        String firmenName = regFirmenNameField.getText().trim();
        String kontaktEmail = regKontaktEmailField.getText().trim();
        String standort = regStandortField.getText().trim();
        String loginEmail = regLoginEmailField.getText().trim();
        String pw1 = new String(regPasswordField.getPassword());
        String pw2 = new String(regPasswordRepeatField.getPassword());

        // The contact email is the only text field not checked here, so it may be sent empty; the
        // repeated password is checked only by the match below.
        if (firmenName.isEmpty() || standort.isEmpty() || loginEmail.isEmpty() || pw1.isEmpty()) {
            regErrorLabel.setText("Bitte alle Pflichtfelder ausfuellen.");
            return;
        }
        // An exact comparison of the untrimmed passwords, so a trailing space in only one field
        // counts as a mismatch.
        if (!pw1.equals(pw2)) {
            regErrorLabel.setText("Die Passwoerter stimmen nicht ueberein.");
            return;
        }

        regButton.setEnabled(false);
        regErrorLabel.setText(" ");

        new SwingWorker<AuthService.RegisterResult, Void>() {
            Exception error;

            // Firma + Login anlegen.
            protected AuthService.RegisterResult doInBackground() {
                try {
                    // Only pw1 is sent; pw2 exists only for the match check above.
                    return authService.register(firmenName, kontaktEmail, standort, loginEmail, pw1);
                } catch (Exception ex) {
                    error = ex;
                    return null;
                }
            }

            protected void done() {
                regButton.setEnabled(true);
                if (error != null) {
                    regErrorLabel.setText(error.getMessage() != null
                            ? error.getMessage()
                            : "Verbindung zum Server fehlgeschlagen.");
                    return;
                }
                AuthService.RegisterResult result;
                try {
                    result = get();
                } catch (Exception e) {
                    regErrorLabel.setText("Unbekannter Fehler bei der Registrierung.");
                    return;
                }
                // On success the fields are cleared, a modal notice is shown, and the login tab is
                // selected; no session data is stored, and login is a separate step.
                if (result != null && result.success) {
                    clearRegisterFields();
                    JOptionPane.showMessageDialog(LoginFrame.this,
                            "Registrierung erfolgreich. Bitte warten Sie auf die Bestätigung durch den Administrator.",
                            "Registrierung eingegangen", JOptionPane.INFORMATION_MESSAGE);
                    tabs.setSelectedIndex(0);
                } else {
                    // A null result and a failed result share this branch, and the server's
                    // message is preferred when it is present.
                    regErrorLabel.setText(result != null && result.message != null
                            ? result.message
                            : "Registrierung fehlgeschlagen.");
                }
            }
        }.execute();
    }

    /**
     * Called only after a successful registration, so a failed attempt keeps the user's entries
     * for correction, passwords included.
     */
    private void clearRegisterFields() {
        regFirmenNameField.setText("");
        regKontaktEmailField.setText("");
        regStandortField.setText("");
        regLoginEmailField.setText("");
        regPasswordField.setText("");
        regPasswordRepeatField.setText("");
    }

    // ── Hilfs-Methoden ───────────────────────────────────────────────────────

    private void styleAsTextField(JPasswordField field) {
        // Gives password fields the same input look as the text fields built by createTextField:
        // input background, accent caret, and a 1-pixel border with 8-by-12 inner padding.
        field.setBackground(BG_INPUT);
        field.setForeground(TEXT_PRIMARY);
        field.setCaretColor(ACCENT);
        field.setFont(FONT_BODY);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));
    }
}
