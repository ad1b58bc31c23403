package com.elvato.MitarbeiterVerwaltung.service;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * E-Mail-Einrichtung je Firma auf diesem Gerät. Jede Firma hat ihre eigene
 * Gmail-Adresse + App-Passwort (gespeichert in
 * %USERPROFILE%\.mitarbeiterverwaltung\mail.properties).
 * Firmen ohne Einrichtung können keine E-Mails senden.
 */
public final class MailKonfig {

    /**
     * SMTP-Server als "host:port"; standardmäßig Gmail, über die Umgebungsvariable ELVATO_SMTP
     * überschreibbar. Read once when the class loads.
     */
    public static final String SMTP = System.getenv().getOrDefault("ELVATO_SMTP", "smtp.gmail.com:587");
    public static final String SMTP_HOST = SMTP.substring(0, SMTP.lastIndexOf(':'));
    public static final int SMTP_PORT = Integer.parseInt(SMTP.substring(SMTP.lastIndexOf(':') + 1));

    private MailKonfig() {}

    private static Path datei() {
        return Paths.get(System.getProperty("user.home"),
                ".mitarbeiterverwaltung", "mail.properties");
    }

    private static Properties laden() {
        Properties p = new Properties();
        try {
            if (Files.isRegularFile(datei())) {
                try (Reader r = Files.newBufferedReader(
                        datei(), StandardCharsets.UTF_8)) {
                    p.load(r);
                }
            }
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * Blank means unset: returns null, otherwise the trimmed value.
     */
    private static String leer(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    /** Kurzname der aktiven Firma für den Eigenschaftsschlüssel. */
    private static String firma() {
        String f = SessionManager.getFirmenName();
        // The name is lowercased, and each run of other characters becomes a single "_". For
        // example, "Müller & Co" gives the keys müller_co.benutzer and müller_co.passwort. This is
        // a different scheme from the file names in EmailVerlauf.
        f = (f == null || f.isBlank()) ? "standard" : f.trim().toLowerCase();
        return f.replaceAll("[^a-z0-9äöüß]+", "_");
    }

    /**
     * Übernahme einer älteren, firmenunabhängigen Einrichtung (benutzer/passwort)
     * auf die aktive Firma – danach läuft alles über die firmenbezogenen Schlüssel.
     */
    private static void altEinrichtungUebernehmen() {
        String name = SessionManager.getFirmenName();
        Properties p = laden();
        if (leer(p.getProperty(firma() + ".benutzer")) != null) return; // schon Firma-gebunden

        // For this one company name the legacy keys are never used; only MAIL_USER and MAIL_PASS
        // can set it up.
        boolean sonderFirma = name != null && name.trim().equalsIgnoreCase("Beispielfirma AG");
        String altU = leer(p.getProperty("benutzer"));
        String altP = leer(p.getProperty("passwort"));
        if (sonderFirma || (altU == null) || (altP == null)) {
            // Ohne gültige Altdaten: diese Firma nutzt ggf. die Umgebungsvariablen,
            // andere Firmen starten frisch.
            if (!sonderFirma) return;
            // Zugang aus den Umgebungsvariablen übernehmen
            String u = leer(System.getenv("MAIL_USER"));
            String pw = leer(System.getenv("MAIL_PASS"));
            // Both environment variables must be non-blank; otherwise nothing is saved.
            if (u != null && pw != null) {
                try { speichern(u, pw); } catch (Exception ignored) {}
            }
            return;
        }
        // Vorhandenen Altzugang auf die Firma binden.
        try { speichern(altU, altP); } catch (Exception ignored) {}
    }

    public static String benutzer() {
        altEinrichtungUebernehmen();
        return leer(laden().getProperty(firma() + ".benutzer"));
    }

    public static String passwort() {
        altEinrichtungUebernehmen();
        String p = leer(laden().getProperty(firma() + ".passwort"));
        // Spaces are removed, so a password typed in space-separated groups still matches.
        return p == null ? null : p.replace(" ", "");
    }

    public static boolean eingerichtet() {
        // Each check rereads the file and may run the migration.
        return benutzer() != null && passwort() != null;
    }

    /** Zugangsdaten für die aktive Firma speichern. */
    public static void speichern(String benutzer, String passwort) throws Exception {
        // benutzer and passwort must be non-null. store rewrites every key in the file, including
        // those of other companies.
        Properties p = laden();
        // alte firmenunabhängige Schlüssel entfernen
        p.remove("benutzer");
        p.remove("passwort");
        p.setProperty(firma() + ".benutzer", benutzer.trim());
        p.setProperty(firma() + ".passwort", passwort.replace(" ", "").trim());
        Files.createDirectories(datei().getParent());
        try (Writer w = Files.newBufferedWriter(
                datei(), StandardCharsets.UTF_8)) {
            p.store(w, "E-Mail-Versand je Firma (Gmail App-Passwort) - nur fuer diesen Windows-Benutzer");
        }
    }

    /** Verbindung zu Gmail mit den gegebenen Daten prüfen. */
    public static void testen(String benutzer, String passwort) throws Exception {
        // This only connects and logs in. The 10-second connect and read timeouts keep the test
        // from hanging.
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.host", SMTP_HOST);
        props.put("mail.smtp.port", String.valueOf(SMTP_PORT));
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        Session s = Session.getInstance(props);
        try (Transport t = s.getTransport("smtp")) {
            // connect() meldet sich mit Benutzer+Passwort an und wirft bei
            // falschen Zugangsdaten - ohne tatsächlich eine Mail zu senden.
            t.connect(SMTP_HOST, SMTP_PORT, benutzer.trim(), passwort.replace(" ", "").trim());
        } catch (AuthenticationFailedException e) {
            // This catch has to come before the MessagingException catch, because it is a subclass
            // of it.
            throw new Exception("Gmail hat Adresse oder App-Passwort abgelehnt. "
                    + "Bitte ein neues App-Passwort erstellen "
                    + "(myaccount.google.com/apppasswords).");
        } catch (MessagingException e) {
            throw new Exception("Keine Verbindung zu Gmail: " + e.getMessage());
        }
    }
}
