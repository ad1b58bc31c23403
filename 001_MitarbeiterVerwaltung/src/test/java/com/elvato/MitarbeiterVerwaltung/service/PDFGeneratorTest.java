/*
 * Checks the PDFs that PDFGenerator writes by reading their text back with iText. An employment
 * sheet, a termination notice and an hours list must carry the names, numbers and dates passed in.
 * A termination without a last working day must use a fallback phrase instead of an empty date.
 * Each generator call returns a file path, and text turns that file into one string for substring
 * and regex checks.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PDFGeneratorTest {

    /** All text of a PDF, white space folded to single blanks. */
    static String text(String datei) throws Exception {
        assertNotNull(datei, "PDF wurde nicht erstellt");
        PdfReader r = new PdfReader(datei);
        StringBuilder sb = new StringBuilder();
        // iText numbers pages from 1, so the loop runs up to and including getNumberOfPages.
        for (int p = 1; p <= r.getNumberOfPages(); p++) sb.append(PdfTextExtractor.getTextFromPage(r, p)).append('\n');
        r.close();
        // Folding white space keeps phrases that the PDF layout breaks across lines matchable,
        // e.g. "fristgerecht zum 31.12.2026." split at a line break.
        return sb.toString().replaceAll("\\s+", " ");
    }

    static Mitarbeiter mitarbeiter(int nr, String name, String standort) {
        Mitarbeiter m = new Mitarbeiter(nr, name, "Weg 1, Frankfurt", "01.02.1990", "Kassel", "L0123", "SV 77",
                "ID 99", 3, false, false, "AOK", 2, false, "0151 1", "x@y.test", 1234.5, standort, "01.03.2025");
        // The site number is nr + 40, so employee 7 gets 47 and employee 1 gets 41, which the
        // assertions below look for.
        m.setStandortNr(nr + 40);
        return m;
    }

    @Test
    void einstellungKuendigungUndStundenlisteTragenNamenUndNummern() throws Exception {
        PDFGenerator g = new PDFGenerator();
        String einstellung = text(g.erstelleEinstellungsPDF(mitarbeiter(7, "Erika Muster", "Frankfurt")));
        assertTrue(einstellung.contains("Erika Muster") && einstellung.contains("47") && einstellung.contains("SV 77"), einstellung);

        String kuendigung = text(g.erstelleKundigungPDF(7, "Erika Muster", "x@y.test", "01.12.2026", "31.12.2026", "Frankfurt"));
        assertTrue(kuendigung.contains("Erika Muster") && kuendigung.contains("fristgerecht zum 31.12.2026."), kuendigung);

        Mitarbeiter a = mitarbeiter(1, "Anton Fahrer", "Frankfurt");
        a.setStundenlisteStunden(80.5);
        Mitarbeiter b = mitarbeiter(2, "Berta Fahrer", "Offenbach");
        b.setStunden(12.0);
        String liste = text(g.erstelleStundenlistePDF(List.of(a, b)));
        assertTrue(liste.contains("Anton Fahrer") && liste.contains("Berta Fahrer") && liste.contains("41"), liste);
        // Hours may print with a point or a comma, so 80.5 from setStundenlisteStunden and 12.0
        // from setStunden are matched as 80[.,]5 and 12[.,]0.
        assertTrue(liste.matches(".*80[.,]5.*") && liste.matches(".*12[.,]0.*"), liste);
    }

    @Test
    void kuendigungOhneLetztenTagNenntKeinLeeresDatum() throws Exception {
        String text = text(new PDFGenerator().erstelleKundigungPDF(8, "Max Ohne", "", "01.12.2026", "", "Frankfurt"));
        // With an empty last day the sentence must not read "zum ." and must name the next
        // possible date instead.
        assertFalse(text.contains("zum ."), text);
        assertTrue(text.contains("zum nächstmöglichen Zeitpunkt."), text);
    }
}
