package com.elvato.MitarbeiterVerwaltung.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Öffnet Dateien mit dem Standard-Programm des Systems; PDFs werden vorher
 * auf einen gültigen Header geprüft.
 */
public final class DateiOeffnen {

    private DateiOeffnen() {}

    /** Eigener Ansichts-Ordner in Dokumente (nie Downloads), alte Dateien werden entfernt. */
    public static File ansichtsOrdner() {
        File dok = new File(System.getProperty("user.home"), "Documents");
        if (!dok.isDirectory()) dok = new File(System.getProperty("user.home"));
        File d = new File(dok, "Mitarbeiterverwaltung" + File.separator + "Geoeffnet");
        d.mkdirs();
        // aufräumen: Dateien älter als 7 Tage entfernen
        File[] alt = d.listFiles();
        if (alt != null) {
            // 7 days × 24 × 3600 × 1000 = 604,800,000 ms.
            long grenze = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
            for (File f : alt) {
                // Only files are removed and subfolders stay. A failed delete, for example of a
                // file still open, is ignored.
                if (f.isFile() && f.lastModified() < grenze) f.delete();
            }
        }
        return d;
    }

    /** Zielpfad im Ansichts-Ordner; lässt sich eine vorhandene Datei nicht
     *  löschen (z. B. noch geöffnet), wird ein eindeutiger Name gewählt. */
    public static File zielDatei(String praefix, String dateiname) {
        String name = (praefix == null || praefix.isBlank() ? "" : praefix.trim() + " - ") + dateiname;
        // Characters forbidden in Windows file names become "_", e.g. "A/B: C" turns into "A_B_
        // C".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        File f = new File(ansichtsOrdner(), name);
        // An existing file is deleted so the new copy replaces it.
        if (f.exists() && !f.delete()) {
            // gesperrt → eindeutig benennen
            String basis = name.replaceFirst("(\\.[^.]+)$", "");
            String endung = name.length() > basis.length() ? name.substring(basis.length()) : "";
            // The suffix is the milliseconds modulo 100000, so 0–99999, e.g. "Bericht
            // (12345).pdf".
            f = new File(ansichtsOrdner(), basis + " (" + System.currentTimeMillis() % 100000 + ")" + endung);
        }
        return f;
    }

    /** Sendet die Datei an den Druckdienst des Systems (Desktop.print);
     *  scheitert das, wird die Datei stattdessen im Viewer geöffnet. */
    public static void drucken(File datei) throws Exception {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) {
                Desktop.getDesktop().print(datei);
                return;
            }
        } catch (Exception e) {
            // Fallback unten: im Viewer öffnen, dort kann man drucken
        }
        // Errors from print are swallowed, and the file is opened in the viewer instead.
        oeffnen(datei);
    }

    /** Öffnet die Datei im System-Viewer — mit Validierung und Fallbacks. */
    public static void oeffnen(File datei) throws Exception {
        if (!datei.isFile() || datei.length() == 0) {
            throw new Exception("Die Datei ist leer oder fehlt.");
        }
        // PDF-Header prüfen — schützt vor Downloads, die kein echtes PDF sind
        if (datei.getName().toLowerCase().endsWith(".pdf")) {
            byte[] kopf = new byte[5];
            try (InputStream in = Files.newInputStream(datei.toPath())) {
                int n = in.read(kopf);
                // ISO-8859-1 maps each byte to one char. At least 4 bytes must have been read, and
                // they must start with "%PDF".
                if (n < 4 || !new String(kopf, 0, n, StandardCharsets.ISO_8859_1).startsWith("%PDF")) {
                    throw new Exception("Die heruntergeladene Datei ist keine gültige PDF. "
                            + "Bitte erneut versuchen oder die Datei neu hochladen.");
                }
            }
        }

        Exception erster = null;
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(datei);
                return;
            }
        } catch (Exception e) {
            erster = e;          // Fallback unten
        }
        // Fallback Windows: per "start" mit der Standard-App öffnen,
        // sonst den "Öffnen mit"-Dialog zeigen
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            try {
                // The empty quoted title stops start from taking the path as the window title.
                new ProcessBuilder("cmd", "/c", "start", "\"\"", datei.getAbsolutePath()).start();
                return;
            } catch (Exception e) {
                // This runs only if cmd itself cannot be launched; exit codes are not checked.
                new ProcessBuilder("rundll32", "shell32.dll,OpenAs_RunDLL", datei.getAbsolutePath()).start();
                return;
            }
        }
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            new ProcessBuilder("open", datei.getAbsolutePath()).start();
            return;
        }
        // The Desktop error is rethrown if there was one.
        throw erster != null ? erster
                : new Exception("Öffnen wird auf diesem System nicht unterstützt.");
    }
}
