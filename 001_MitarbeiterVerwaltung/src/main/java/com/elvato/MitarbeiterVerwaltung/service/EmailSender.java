/*
 * Sends a PDF as an email attachment over authenticated SMTP with STARTTLS, using the sender
 * account that MailKonfig holds for the active company. sendePDF splits a recipient list and calls
 * sendeAnEineAdresse once per address, so each recipient gets a separate message;
 * sendeAnFirmaUndMitarbeiter runs that for the company address and then for the employee address.
 * Errors are not thrown: methods return false and leave a readable reason in lastError. Because
 * each single send resets that field, it only reflects the most recent call on this instance.
 * Successful recipients other than the company address are recorded in EmailVerlauf.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailSender {

    /**
     * Reason for the last failure, or null after a successful single send; read it through
     * getLastError right after a call that returned false.
     */
    private String lastError;

    private static String firmenEmail() { return SessionManager.getFirmenEmail(); }

    public String getLastError() { return lastError; }

    // Versand ist eingerichtet, wenn für die aktuelle Firma Gmail-Adresse
    // + App-Passwort hinterlegt sind (siehe MailKonfig).
    private static boolean isConfigured() { return MailKonfig.eingerichtet(); }

    private void logMissingConfig() {
        lastError = "E-Mail-Versand ist auf diesem PC noch nicht eingerichtet. "
                  + "Unten links auf das Brief-Symbol klicken und Gmail-Adresse + App-Passwort eintragen.";
        System.err.println(lastError);
    }

    public boolean sendePDF(String toEmail, String subject, String body, String pdfPath) {
        if (toEmail == null) {
            lastError = "Keine Empfänger-Adresse angegeben.";
            return false;
        }
        // Mehrere Empfänger (mit , oder ; getrennt) – jeder bekommt eine Mail.
        String[] adressen = toEmail.split("[,;]");
        boolean alleErfolgreich = true;
        int gesendet = 0;
        String fehler = null;
        for (String adresse : adressen) {
            String einzelAdresse = adresse.trim();
            if (einzelAdresse.isEmpty()) continue;
            boolean ok = sendeAnEineAdresse(einzelAdresse, subject, body, pdfPath);
            // A failure does not stop the loop, and the remaining addresses are still tried.
            alleErfolgreich = alleErfolgreich && ok;
            if (ok) gesendet++;
            else fehler = lastError;
        }
        // A later successful address clears lastError; the reason of the last failure is kept.
        if (!alleErfolgreich) lastError = fehler;
        // Reached when the input held only separators or blanks, such as ";,": nothing was
        // attempted, so failure is reported with its own message.
        if (gesendet == 0 && alleErfolgreich) {
            lastError = "Keine gültige Empfänger-Adresse angegeben.";
            return false;
        }
        return alleErfolgreich;
    }

    private boolean sendeAnEineAdresse(String toEmail, String subject, String body, String pdfPath) {
        // Cleared first so that a success leaves lastError null; sendePDF therefore saves each
        // failure reason before the next address clears it.
        lastError = null;
        if (!isConfigured()) {
            logMissingConfig();
            return false;
        }

        // The credentials are read again on every send, so changes saved in MailKonfig apply to
        // the next mail without a restart.
        final String FROM_EMAIL = MailKonfig.benutzer();
        final String FROM_PASSWORD = MailKonfig.passwort();

        try {
            Properties props = new Properties();
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.host", MailKonfig.SMTP_HOST);
            // STARTTLS when offered, the same server MailKonfig.testen uses.
            props.put("mail.smtp.port", String.valueOf(MailKonfig.SMTP_PORT));

            // A new Session is built for each mail, with an Authenticator that hands over the
            // stored credentials when the server asks for them.
            Session session = Session.getInstance(props,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(FROM_EMAIL, FROM_PASSWORD);
                        }
                    });

            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(FROM_EMAIL));
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(toEmail));
            message.setSubject(subject);

            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(body);

            MimeBodyPart pdfPart = new MimeBodyPart();
            // attachFile throws if the path cannot be read; the catch below turns that into a
            // lastError message, just like an SMTP error.
            pdfPart.attachFile(pdfPath);

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(textPart);
            multipart.addBodyPart(pdfPart);

            message.setContent(multipart);
            Transport.send(message);

            System.out.println("E-Mail gesendet an: " + toEmail);
            // Empfänger außer der Firmen-Adresse im Verlauf merken.
            if (!toEmail.equalsIgnoreCase(String.valueOf(firmenEmail()))) {
                EmailVerlauf.merken(toEmail);
            }
            return true;

        } catch (Exception e) {
            lastError = "Fehler beim E-Mail-Versand: " + e.getMessage();
            System.err.println(lastError);
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendeAnFirmaUndMitarbeiter(String mitarbeiterEmail,
                                               String subject,
                                               String body,
                                               String pdfPath) {
        String firma = firmenEmail();
        // A missing company address counts as success and skips that send; the employee send
        // always runs, and true comes back only if both parts succeed, with lastError reflecting
        // the later call.
        boolean anFirma = firma == null || sendePDF(firma, subject, body, pdfPath);
        boolean anMitarbeiter = sendePDF(mitarbeiterEmail, subject, body, pdfPath);
        return anFirma && anMitarbeiter;
    }
}
