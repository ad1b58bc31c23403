/*
 * Checks MailKonfig and EmailSender against the SMTP server started through LaufenderServer, whose
 * received messages server.mails() returns. The first test checks the settings, saves them and
 * then sends a generated PDF to two addresses. The second test switches the session to a company
 * without saved settings and expects the send to be refused. Which settings EmailSender uses
 * depends on the company name in SessionManager.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.LaufenderServer;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;

import elvato.stub.StandIn;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** E-mail setup and sending against the SMTP server of the stand-in (ELVATO_SMTP). */
class EmailTest {

    /**
     * Kept so the test can read the messages the SMTP server received.
     */
    private static StandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = LaufenderServer.starten();
        LaufenderServer.anmelden();
    }

    @Test
    void testenUndSendenAnZweiAdressenMitPdf() throws Exception {
        // testen checks the settings before speichern stores them for the current company.
        MailKonfig.testen("buero@gmail.test", "abcd efgh ijkl mnop");
        MailKonfig.speichern("buero@gmail.test", "abcd efgh ijkl mnop");
        assertTrue(MailKonfig.eingerichtet());

        String pdf = new PDFGenerator().erstelleStundenlistePDF(List.of(new Mitarbeiter()));
        EmailSender sender = new EmailSender();
        // Recipients separated by a semicolon each get their own message, so two mails arrive in
        // the order given; getLastError gives the failure text.
        assertTrue(sender.sendePDF("lohn@buero.test; chef@buero.test", "Stundenliste", "Anbei.", pdf), sender.getLastError());

        MimeMessage[] mails = server.mails();
        assertEquals(2, mails.length);
        assertEquals(List.of("lohn@buero.test", "chef@buero.test"),
                Arrays.stream(mails).map(m -> { try { return m.getAllRecipients()[0].toString(); } catch (Exception e) { return e.toString(); } }).toList());
        Multipart teile = (Multipart) mails[0].getContent();
        // Body part 1 is the attachment that follows the text part.
        assertTrue(teile.getBodyPart(1).getFileName().endsWith(".pdf"));
        assertEquals("buero@gmail.test", mails[0].getFrom()[0].toString());
        // Addresses that were sent to are stored in EmailVerlauf.
        assertTrue(EmailVerlauf.laden().containsAll(List.of("lohn@buero.test", "chef@buero.test")));
    }

    @Test
    void ohneEinrichtungWirdNichtGesendet() {
        String firma = SessionManager.getFirmenName();
        // Another company name has no saved mail settings, so the send fails with the setup
        // message even though fehlt.pdf does not exist.
        SessionManager.setFirmenInfo("Ohne Mail GmbH", "Kassel");
        try {
            EmailSender sender = new EmailSender();
            assertFalse(sender.sendePDF("x@buero.test", "Betreff", "Text", "fehlt.pdf"));
            assertTrue(sender.getLastError().startsWith("E-Mail-Versand ist auf diesem PC noch nicht eingerichtet."));
        } finally {
            // Restores the previous company and the seeded location list, so later tests find the
            // configured mail settings.
            SessionManager.setFirmenInfo(firma, "Frankfurt,Offenbach");
        }
    }
}
