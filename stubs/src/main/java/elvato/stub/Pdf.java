package elvato.stub;

/*
 * Stand-in for the central server: PDF helpers (placeholder files, receipts joined into one PDF).
 */

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.util.List;

final class Pdf {

    private Pdf() {}

    /** A one-page PDF holding only the given text. */
    static byte[] leer(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph(text));
        doc.close();
        return out.toByteArray();
    }

    /** All pages of the given PDFs, in order, as one PDF. */
    static byte[] zusammen(List<byte[]> pdfs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfCopy copy = new PdfCopy(doc, out);
        doc.open();
        for (byte[] pdf : pdfs) {
            PdfReader reader = new PdfReader(pdf);
            copy.addDocument(reader);
            reader.close();
        }
        doc.close();
        return out.toByteArray();
    }
}
