/*
 * In a background thread, checks whether the running JAR differs from the build the server offers
 * by comparing SHA-256 hashes. After the user confirms, it downloads the new JAR next to the old
 * one as a .neu file and checks it against the same server hash before anything is replaced. The
 * swap is done by a temporary script that waits for this process to exit, moves the file over the
 * JAR and starts the app again, while the JVM exits right after launching it. When
 * AppPfade.macApp() gives a path a shell script is used, otherwise on Windows a batch script; any
 * other system only gets a message to replace the file by hand. Both requests use the session
 * token, so nothing happens before sign-in.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Automatische Updates: gleicht die SHA-256 der laufenden JAR mit der vom Server
 * gemeldeten ab und laedt ggf. die neue Version herunter.
 *
 * Der Austausch der laufenden JAR erfolgt nach dem Beenden der App durch ein
 * Hilfsskript (Windows: .bat, macOS: .sh), das danach die App neu startet.
 */
public final class UpdateService {

    /**
     * The endpoints /app/version and /app/download are appended to this base.
     */
    private static final String BASE_URL = ServerKonfig.BASE_URL;

    private UpdateService() {
    }

    /**
     * Startet die Update-Pruefung in einem Daemon-Thread.
     */
    public static void pruefeImHintergrund(Component eltern) {
        // Runs off the EDT because the HTTP calls and hashing block; any exception is only logged.
        Thread t = new Thread(() -> {
            try {
                pruefe(eltern);
            } catch (Exception e) {
                // Update-Pruefung ist nie kritisch -> still loggen
                System.err.println("Update-Pruefung fehlgeschlagen: " + e.getMessage());
            }
        }, "update-pruefung");
        // A daemon thread does not keep the JVM alive if the app closes while a check is pending.
        t.setDaemon(true);
        t.start();
    }

    private static void pruefe(Component eltern) throws Exception {
        File eigenesJar = eigenesJar();
        String token = SessionManager.getToken();
        // eigenesJar returns null when the app was not started from a .jar file, for example from
        // a classes folder.
        if (eigenesJar == null || token == null || token.isBlank()) {
            return; // ohne JAR gestartet oder noch nicht angemeldet -> kein Update
        }
        // One client serves both requests with a 5 s connect timeout; each request sets its own
        // overall timeout.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5)).build();

        HttpResponse<String> antwort = client.send(HttpRequest.newBuilder()
                        .uri(URI.create(BASE_URL + "/app/version"))
                        .header("Authorization", "Bearer " + token)
                        .timeout(Duration.ofSeconds(15))
                        .GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // Any other status, such as 401, ends the check silently.
        if (antwort.statusCode() != 200) {
            return;
        }
        Map<?, ?> info = new ObjectMapper().readValue(antwort.body(), Map.class);
        // Only a JSON boolean true counts; a missing key or the string "true" means no update.
        if (!Boolean.TRUE.equals(info.get("verfuegbar"))) {
            return;
        }
        // Compared ignoring case because sha256 returns lowercase hex.
        String serverSha = String.valueOf(info.get("sha256"));
        if (serverSha.equalsIgnoreCase(sha256(eigenesJar.toPath()))) {
            return; // bereits aktuell
        }

        // Bestaetigung durch den Nutzer
        final int[] wahl = {JOptionPane.NO_OPTION};
        // invokeAndWait blocks this worker until the dialog on the EDT is closed; the one-element
        // array carries the answer out of the lambda, and closing the dialog counts as no.
        SwingUtilities.invokeAndWait(() ->
                wahl[0] = JOptionPane.showConfirmDialog(eltern,
                        "Eine neue Version der App ist verfügbar.\n\n"
                                + "Jetzt aktualisieren? Die App wird dafür kurz geschlossen "
                                + "und neu gestartet.\n"
                                + "(Nicht gespeicherte Eingaben bitte vorher speichern.)",
                        "Update verfügbar",
                        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE));
        if (wahl[0] != JOptionPane.YES_OPTION) {
            return;
        }

        // Example: app.jar gets app.jar.neu in the same folder; REPLACE_EXISTING overwrites a
        // leftover from an earlier try.
        Path neu = eigenesJar.toPath().resolveSibling(eigenesJar.getName() + ".neu");
        HttpResponse<InputStream> download = client.send(HttpRequest.newBuilder()
                        .uri(URI.create(BASE_URL + "/app/download"))
                        .header("Authorization", "Bearer " + token)
                        .timeout(Duration.ofMinutes(5))
                        .GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (download.statusCode() != 200) {
            // The unread body is closed to release the connection before the warning is shown.
            download.body().close();
            meldeFehler(eltern, "Download fehlgeschlagen (Status " + download.statusCode() + ").");
            return;
        }
        // try-with-resources closes the stream even if the copy fails.
        try (InputStream in = download.body()) {
            Files.copy(in, neu, StandardCopyOption.REPLACE_EXISTING);
        }
        // The written file is hashed again, so a truncated download is deleted and never moved
        // over the JAR.
        if (!serverSha.equalsIgnoreCase(sha256(neu))) {
            Files.deleteIfExists(neu);
            meldeFehler(eltern, "Die heruntergeladene Datei ist unvollständig. "
                    + "Bitte später erneut versuchen.");
            return;
        }
        // The macOS app path is checked before the OS name.
        if (AppPfade.macApp() != null) {
            starteAustauschUndBeendeMac(eigenesJar, neu.toFile());
            return;
        }
        // Any os.name without "win" leaves the .neu file in place and shows its path.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
            meldeFehler(eltern, "Update heruntergeladen: " + neu + "\nBitte App schließen und "
                    + "die Datei manuell ersetzen.");
            return;
        }
        // Does not return normally; the method ends with System.exit.
        starteAustauschUndBeende(eigenesJar, neu.toFile());
    }

    /** Hilfsskript: wartet aufs Schliessen, tauscht, startet neu, loescht sich. */
    private static void starteAustauschUndBeende(File jar, File neu) throws Exception {
        // The PID is written into the script so it can wait for this process to end.
        long pid = ProcessHandle.current().pid();
        // Falls back to "java" from the PATH when the launch command is unknown.
        String javaBefehl = ProcessHandle.current().info().command().orElse("java");
        // The script polls tasklist about once a second until the PID is gone, then tries the move
        // up to 30 times about a second apart. It starts the app either way, through the jpackage
        // start executable when installed or otherwise java -jar, and deletes itself via %~f0.
        File skript = File.createTempFile("mv_update_", ".bat");
        // Skript wird UTF-8-kodiert geschrieben -> Codepage 65001 fuer Pfade mit Umlauten
        String inhalt = String.join("\r\n",
                "@echo off",
                "chcp 65001 >NUL",
                ":warte",
                "tasklist /FI \"PID eq " + pid + "\" /NH | find \"" + pid + "\" >NUL",
                "if errorlevel 1 goto kopiere",
                "ping -n 2 127.0.0.1 >NUL",  // ~1 s warten
                "goto warte",
                ":kopiere",
                "set N=0",
                ":nochmal",
                "move /Y \"" + neu.getAbsolutePath() + "\" \"" + jar.getAbsolutePath() + "\" >NUL 2>&1",
                "if not errorlevel 1 goto starten",
                "set /a N+=1",
                "if %N% GEQ 30 goto starten",
                "ping -n 2 127.0.0.1 >NUL",  // falls gesperrt: bis zu ~30 s warten
                "goto nochmal",
                ":starten",
                // /d nimmt Laufwerkswechsel mit
                AppPfade.installiert()
                        ? "cd /d \"" + AppPfade.basis().getAbsolutePath() + "\""
                        : "cd /d \"" + jar.getParentFile().getAbsolutePath() + "\"",
                AppPfade.installiert()
                        // jpackage setzt diese System-Property auf den Pfad der Start-Exe
                        ? "start \"\" \"" + System.getProperty("jpackage.app-path") + "\""
                        : "start \"\" \"" + javaBefehl + "\" -jar \"" + jar.getAbsolutePath() + "\"",
                "del \"%~f0\"",
                "");
        Files.writeString(skript.toPath(), inhalt, StandardCharsets.UTF_8);
        // cmd start runs the script in a separate, minimized console window.
        new ProcessBuilder("cmd", "/c", "start", "\"\"", "/min", skript.getAbsolutePath()).start();
        // Ending the JVM lets the script's PID loop finish and frees the JAR for the move.
        System.exit(0);
    }

    /**
     * macOS: wartet aufs Schliessen der App (PID-Pruefung via kill -0),
     * tauscht die JAR und oeffnet die App neu.
     */
    private static void starteAustauschUndBeendeMac(File jar, File neu) throws Exception {
        // The PID feeds the kill -0 loop, which only checks existence and sends no signal.
        long pid = ProcessHandle.current().pid();
        File skript = File.createTempFile("mv_update_", ".sh");
        String inhalt = String.join("\n",
                "#!/bin/bash",
                "while kill -0 " + pid + " 2>/dev/null; do sleep 1; done",
                "for i in $(seq 1 30); do mv -f '" + neu.getAbsolutePath().replace("'", "'\\''") + "' '"
                        + jar.getAbsolutePath().replace("'", "'\\''") + "' && break; sleep 1; done",
                "open '" + AppPfade.macApp().replace("'", "'\\''") + "'",
                "rm -f \"$0\"",
                "");
        // Each single quote in a path becomes '\'' so paths with apostrophes stay one shell
        // argument; the mv is retried up to 30 times, then the app bundle is opened.
        Files.writeString(skript.toPath(), inhalt, StandardCharsets.UTF_8);
        // The execute bit is set, though the script is started through /bin/bash explicitly.
        skript.setExecutable(true);
        new ProcessBuilder("/bin/bash", skript.getAbsolutePath()).start();
        // Exiting lets the wait loop end so the mv can replace the JAR.
        System.exit(0);
    }

    private static void meldeFehler(Component eltern, String text) {
        // invokeLater lets the worker thread call this without blocking, so pruefe returns right
        // after scheduling the dialog.
        SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(eltern, text, "Update", JOptionPane.WARNING_MESSAGE));
    }

    /** Pfad der laufenden JAR; {@code null}, wenn nicht als JAR gestartet. */
    static File eigenesJar() {
        try {
            // toURI turns escapes such as %20 into a real file path; any exception, for example
            // from a missing code source, yields null.
            File f = new File(UpdateService.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // A folder or a non-.jar file gives null; the suffix check ignores case.
            return (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) ? f : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String sha256(Path datei) throws Exception {
        // The file is read in 64 KiB chunks, so a large JAR is never held in memory at once.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(datei)) {
            byte[] puffer = new byte[65536];
            int n;
            while ((n = in.read(puffer)) > 0) {
                md.update(puffer, 0, n);
            }
        }
        // HexFormat.of() prints lowercase, so the 32 digest bytes become 64 hex characters.
        return HexFormat.of().formatHex(md.digest());
    }
}
