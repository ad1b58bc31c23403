package com.elvato.MitarbeiterVerwaltung.service;

import java.io.File;

/** Laufzeitverzeichnis mit Fallback-Logik. */
public final class AppPfade {
    private AppPfade() {}

    /** Das Laufzeitverzeichnis (Basis) – in der EXE das Anwendungsverzeichnis. */
    public static File basis() {
        // Order: mv.basis, then the folder of the jpackage launcher, then the working directory.
        String vorgabe = System.getProperty("mv.basis");
        if (vorgabe != null && !vorgabe.isBlank()) {
            return new File(vorgabe);
        }
        String exe = System.getProperty("jpackage.app-path");
        if (exe != null && !exe.isBlank()) {
            File d = new File(exe).getAbsoluteFile().getParentFile();
            if (d != null) return d;
        }
        return new File(System.getProperty("user.dir"));
    }

    /** Datei relativ zur Basis, optional mit Unterordner. */
    public static File datei(String relativ) {
        // basis() is re-read on each call, so property changes take effect immediately.
        return new File(basis(), relativ);
    }

    /** Pfad der macOS-App aus der Property mv.app, sonst null. */
    public static String macApp() {
        String app = System.getProperty("mv.app");
        return (app != null && !app.isBlank()) ? app : null;
    }

    /** true, wenn das Programm als Installation (jpackage) läuft. */
    public static boolean installiert() {
        // Independent of mv.basis, which may override the base folder even when installed.
        String exe = System.getProperty("jpackage.app-path");
        return exe != null && !exe.isBlank();
    }
}
