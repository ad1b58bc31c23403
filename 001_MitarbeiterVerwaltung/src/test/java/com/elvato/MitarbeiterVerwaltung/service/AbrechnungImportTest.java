/*
 * Tests AbrechnungImport: einlesen turns a mixed list of files into Uber rows, payroll rows and
 * per-file error texts, and merken and zuordnen map a key, a name and an e-mail to an employee
 * name. Input files are written into a JUnit temporary folder. CSV files are UTF-8 text and
 * payroll files are multi-page PDFs built with iText. The last two tests share stored mappings
 * through merken, and the final test reads them back from a JSON file in the user's home
 * directory, so mappings stored by earlier calls can still be present when zuordnen runs.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbrechnungImportTest {

    @TempDir
    Path ordner;

    private File datei(String name, String inhalt) throws Exception {
        Path p = ordner.resolve(name);
        Files.writeString(p, inhalt, StandardCharsets.UTF_8);
        return p.toFile();
    }

    /**
     * Builds a PDF with one page per element of seiten, with each line of an element as its own
     * paragraph; newPage is called only from the second element on, so the first page is not left
     * empty.
     */
    private File lohnPdf(String name, String... seiten) throws Exception {
        File f = ordner.resolve(name).toFile();
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(f));
        doc.open();
        for (int i = 0; i < seiten.length; i++) {
            if (i > 0) doc.newPage();
            for (String zeile : seiten[i].split("\n")) doc.add(new Paragraph(zeile));
        }
        doc.close();
        return f;
    }

    /**
     * Employee with only name and e-mail set, the two fields zuordnen is matched against in these
     * tests.
     */
    private static Mitarbeiter ma(String name, String email) {
        Mitarbeiter m = new Mitarbeiter();
        m.setName(name);
        m.setEmail(email);
        return m;
    }

    @Test
    void uberCsvWirdGelesenUndDieselbeWocheZaehltEinmal() throws Exception {
        // German export with semicolon separators, quoted fields, a byte order mark, an e-mail
        // with upper case and a trailing space, and German amounts like 1.234,56 €; it also has a
        // row with no name or e-mail and a row for Bea with no period.
        File deutsch = datei("uber_woche.csv", "\uFEFF\"Vorname des Fahrers\";\"Nachname des Fahrers\";\"E-Mail\";"
                + "\"Gesamtumsatz\";\"Bargeld eingenommen\";\"Von\";\"Bis\"\n"
                + "\"Ali\";\"Fahrer\";\"Ali@Test.test \";\"1.234,56 €\";\"300,5\";\"01.12.2026\";\"07.12.2026\"\n"
                + "\"\";\"\";\"\";\"5\";\"\";\"01.12.2026\";\"07.12.2026\"\n"
                + "\"Bea\";\"Fahrer\";\"bea@test.test\";\"99\";\"\";\"\";\"\"\n");
        // English export with comma separators and a quoted name that contains a comma; it has no
        // period columns, so the expected period of 8 to 14 December can only come from the dates
        // in the file name.
        File englisch = datei("payments_2026-12-08_2026-12-14.csv",
                "Driver name,Email,Total earnings,Cash collected\n\"Fahrer, Ali\",ali@test.test,\"1,000.25\",10\n");
        // Byte-for-byte copy of the German file under another name; the expected result holds
        // Ali's week of 1 to 7 December only once.
        File nochmal = datei("uber_woche_kopie.csv", Files.readString(deutsch.toPath()));

        // A .txt file and the temporary folder itself are passed as well, and each must produce an
        // error text rather than an exception.
        AbrechnungImport.Ergebnis e = AbrechnungImport.einlesen(List.of(deutsch, englisch, nochmal,
                datei("notiz.txt", "x"), ordner.toFile()));

        // Ali's e-mail arrives lower-cased and trimmed, 1.234,56 becomes 1234.56 and 300,5 becomes
        // 300.5; the row with empty name and e-mail gives no entry.
        assertEquals(List.of(
                new AbrechnungImport.UberZeile("Ali Fahrer", "ali@test.test", LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 7), 1234.56, 300.5),
                new AbrechnungImport.UberZeile("Fahrer, Ali", "ali@test.test", LocalDate.of(2026, 12, 8), LocalDate.of(2026, 12, 14), 1000.25, 10)),
                e.uber);
        assertTrue(e.fehler.contains("uber_woche.csv: Zeile 4 ohne Zeitraum"), e.fehler.toString());
        assertTrue(e.fehler.contains("notiz.txt: keine CSV- oder PDF-Datei"), e.fehler.toString());
        assertTrue(e.fehler.contains(ordner.toFile().getName() + ": Ordner übersprungen"), e.fehler.toString());

        // A CSV whose header has none of the known column names gives exactly this one error.
        AbrechnungImport.Ergebnis leer = AbrechnungImport.einlesen(List.of(datei("x.csv", "a;b\n1;2\n")));
        assertEquals(List.of("x.csv: keine Uber-Spalten erkannt"), leer.fehler);
    }

    @Test
    void lohnabrechnungJeMitarbeiterAuchUeberZweiSeiten() throws Exception {
        // Bea's payslip spans pages 2 and 3, and her gross amount appears only on page 3, with
        // label and number on separate lines and the label written without a hyphen.
        File pdf = lohnPdf("datev.pdf",
                "Betrieb: Muster Fahrdienst\nAbrechnung für Dezember 2026\nHerrn\nAli Fahrer\nMusterweg 1\nGesamt-Brutto 2.345,67",
                "Betrieb: Muster Fahrdienst\nAbrechnung für Dezember 2026\nFrau\nBea Fahrer\nLohnarten",
                "Bea Fahrer Seite 2\nGesamtbrutto\n603,00");
        // A PDF without payslip markers gives one error and no row.
        AbrechnungImport.Ergebnis e = AbrechnungImport.einlesen(List.of(pdf, lohnPdf("leer.pdf", "Kein Beleg")));
        // The expected values match the text after Betrieb: and Abrechnung für and the line that
        // follows Herrn or Frau.
        assertEquals(List.of(
                new AbrechnungImport.LohnZeile("Ali Fahrer", 2345.67, "Dezember 2026", "Muster Fahrdienst"),
                new AbrechnungImport.LohnZeile("Bea Fahrer", 603.0, "Dezember 2026", "Muster Fahrdienst")), e.lohn);
        assertEquals(List.of("leer.pdf: keine Lohnabrechnung erkannt"), e.fehler);
    }

    @Test
    void zuordnenNachGemerktEmailNameUndAehnlichkeit() {
        List<Mitarbeiter> ma = List.of(ma("Ali Fahrer", "ali@test.test"), ma("Jürgen Groß", null), ma("Bea Fahrer", null));
        // The value - marks a key as assigned to nobody.
        AbrechnungImport.merken(Map.of("uber:x@test.test", "Bea Fahrer", "lohn:nicht mehr", "-"));

        // The stored key decides even though the name X and the e-mail match no employee, and a
        // stored match carries an empty hint.
        assertEquals(new AbrechnungImport.Treffer("Bea Fahrer", ""), AbrechnungImport.zuordnen("uber:x@test.test", "X", "x@test.test", ma));
        // A key stored as - gives no employee and a hint that mentions gemerkt.
        AbrechnungImport.Treffer nicht = AbrechnungImport.zuordnen("lohn:nicht mehr", "Nicht Mehr", null, ma);
        assertNull(nicht.mitarbeiter());
        assertTrue(nicht.hinweis().contains("gemerkt"));
        // E-mail matching ignores case and surrounding spaces, and it wins over the unrelated name
        // Irgendwer.
        assertEquals(new AbrechnungImport.Treffer("Ali Fahrer", ""), AbrechnungImport.zuordnen("uber:ali@test.test", "Irgendwer", " ALI@test.test", ma));
        // The name still matches with reversed order and a comma, doubled spaces, ue for ü and ss
        // for ß.
        assertEquals(new AbrechnungImport.Treffer("Jürgen Groß", ""), AbrechnungImport.zuordnen("lohn:x", "Gross,  Juergen", null, ma));
        // A close but inexact name is still assigned, but with a non-empty hint, unlike the exact
        // matches above.
        AbrechnungImport.Treffer aehnlich = AbrechnungImport.zuordnen("lohn:y", "Bea Fahrerin", null, ma);
        assertEquals("Bea Fahrer", aehnlich.mitarbeiter());
        assertTrue(!aehnlich.hinweis().isEmpty());
        // No match at all gives null with an empty hint, unlike the stored - case.
        assertEquals(new AbrechnungImport.Treffer(null, ""), AbrechnungImport.zuordnen("lohn:z", "Zoe Neu", null, ma));
    }

    /**
     * Two separate merken calls add up instead of replacing each other: both keys are answered and
     * both are in the saved file.
     */
    @Test
    void gemerkteZuordnungenWerdenErgaenzt() throws Exception {
        AbrechnungImport.merken(Map.of("uber:a@test.test", "Ali Fahrer"));
        AbrechnungImport.merken(Map.of("uber:b@test.test", "-"));
        List<Mitarbeiter> ma = List.of(ma("Ali Fahrer", null));
        assertEquals("Ali Fahrer", AbrechnungImport.zuordnen("uber:a@test.test", "?", "a@test.test", ma).mitarbeiter());
        assertTrue(AbrechnungImport.zuordnen("uber:b@test.test", "?", "b@test.test", ma).hinweis().contains("gemerkt"));
        // The file name follows the session's company name with each character outside letters,
        // digits, _ and - replaced by _, or standard when no company is set.
        String firma = SessionManager.getFirmenName() == null ? "standard" : SessionManager.getFirmenName().replaceAll("[^A-Za-z0-9_-]", "_");
        String gespeichert = Files.readString(Path.of(System.getProperty("user.home"), ".mitarbeiterverwaltung",
                "abrechnung_zuordnung_" + firma + ".json"));
        assertTrue(gespeichert.contains("uber:a@test.test") && gespeichert.contains("uber:b@test.test"), gespeichert);
    }
}
