/*
 * Builds the application's PDF documents with iText: an employee master data sheet, a termination
 * letter, a landscape hours list grouped by site, a monthly timesheet from a computed result, and
 * a generic landscape table report. Each public method opens a Document on a file output stream,
 * adds tables and paragraphs in reading order, closes the document and returns the file path. On
 * any exception it prints the stack trace and returns null instead. Company names in headers and
 * footers come from firmenName, which reads the session. Shared fonts, colours and cell helpers
 * keep the layouts consistent. The first three documents go into the directory prepared by the
 * constructor, the last two into a file the caller passes in.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PDFGenerator {

    /**
     * Output directory for the first three document types. It ends in the platform separator so
     * file names can be appended directly, and it is resolved once when the class loads.
     */
    private static final String PDF_DIR = AppPfade.datei("pdfs").getPath() + File.separator;

    // ── Schriftarten ───────────────────────────────────────────
    private static final Font TITLE_FONT      = FontFactory.getFont(FontFactory.HELVETICA_BOLD,   16, BaseColor.WHITE);
    /**
     * Dark title font for the data sheet's light header band; the white TITLE_FONT is used on the
     * red and blue header bands instead.
     */
    private static final Font TITLE_FONT_DARK = FontFactory.getFont(FontFactory.HELVETICA_BOLD,   16, BaseColor.BLACK);
    private static final Font HEADER_FONT     = FontFactory.getFont(FontFactory.HELVETICA_BOLD,    9, BaseColor.BLACK);
    private static final Font VALUE_FONT      = FontFactory.getFont(FontFactory.HELVETICA,         9, BaseColor.BLACK);
    private static final Font SECTION_FONT    = FontFactory.getFont(FontFactory.HELVETICA_BOLD,   10, BaseColor.BLACK);
    private static final Font SMALL_FONT      = FontFactory.getFont(FontFactory.HELVETICA,          8, BaseColor.BLACK);
    /**
     * HEADER_BG fills the hours-list title and column heads, ROW_WHITE and ROW_LIGHT alternate as
     * row stripes, and ROW_GEKUENDIGT marks rows of inactive employees in the hours list.
     */
    private static final BaseColor HEADER_BG  = new BaseColor(13, 71, 161);
    private static final BaseColor ROW_LIGHT  = new BaseColor(232, 240, 254);
    private static final BaseColor ROW_WHITE  = BaseColor.WHITE;
    private static final BaseColor ROW_GEKUENDIGT = new BaseColor(250, 226, 224);

    public PDFGenerator() {
        // Creates the output directory, including missing parents, so the FileOutputStream calls
        // below can open files in it; an existing directory is left as it is.
        new File(PDF_DIR).mkdirs();
    }

    /** Liefert den Firmennamen basierend auf Sitzung und Standort */
    public String firmenName(String standort) {
        // The session company name wins unless it equals the default name, and a null or blank
        // session value also falls back to the default. Only when the session holds exactly the
        // default name is the site used to pick a per-site company name.
        String eigeneFirma = SessionManager.getFirmenName();
        if (!"Musterfirma AG".equals(eigeneFirma)) {
            return (eigeneFirma != null && !eigeneFirma.isBlank()) ? eigeneFirma : "Musterfirma AG";
        }

        // With the default session name, a null site (as passed by erstelleUebersichtPDF) gives
        // the default name. Sites are trimmed before matching, so padded values hit the same
        // cases, and unknown sites, including the "Unbekannt" label of the hours list, fall to the
        // default.
        if (standort == null) return "Musterfirma AG";
        switch (standort.trim()) {
            case "Frankfurt":   return "Alpha Fahrdienst";
            case "Kassel":      return "Beta Transfer";
            case "Kelsterbach": return "Musterfirma AG";
            default:            return "Musterfirma AG";
        }
    }

    /**
     * Place used in the place-and-date line when no site is given: the first entry of the
     * session's site list if it exists and is not blank, otherwise a fixed city name.
     */
    private String erstesStandortFallback() {
        String[] liste = SessionManager.getStandortListe();
        return liste.length > 0 && liste[0] != null && !liste[0].isBlank()
                ? liste[0]
                : "Frankfurt am Main";
    }

    /**
     * Number printed for an employee: the site-specific number when it is set, else the general
     * employee number. For example, a site number of 7 prints "7" even if the employee number is
     * 1042.
     */
    private String nrMitStandort(Mitarbeiter m) {
        int anzeigeNr = m.getStandortNr() != null
                ? m.getStandortNr()
                : m.getMitarbeiterNummer();
        return String.valueOf(anzeigeNr);
    }

    // ── Einstellungsdatenblatt (A4, professionelles Layout) ────
    public String erstelleEinstellungsPDF(Mitarbeiter m) {
        try {
            // The company is chosen by the employee's site. The file name combines the employee
            // number with the current time in milliseconds, so repeated exports for the same
            // employee get separate files unless they fall in the same millisecond.
            String firma = firmenName(m.getStandort());
            String fileName = PDF_DIR + "Einstellung_" + m.getMitarbeiterNummer()
                               + "_" + System.currentTimeMillis() + ".pdf";
            Document doc = new Document(PageSize.A4, 36, 36, 36, 36);
            // The writer must be bound before open() so that everything added afterwards goes into
            // the file. The file is only completed by doc.close() at the end.
            PdfWriter.getInstance(doc, new FileOutputStream(fileName));
            doc.open();

            // Kopfzeile
            PdfPTable header = new PdfPTable(1);
            header.setWidthPercentage(100);
            PdfPCell headerCell = new PdfPCell(new Phrase(
                    firma.toUpperCase() + "  \u2013  MITARBEITER STAMMDATENBLATT", TITLE_FONT_DARK));
            headerCell.setBackgroundColor(ROW_LIGHT);
            headerCell.setPadding(12);
            headerCell.setBorder(Rectangle.NO_BORDER);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            header.addCell(headerCell);
            doc.add(header);
            // A paragraph holding a single space acts as a blank line between blocks; the same
            // idiom recurs in every document.
            doc.add(new Paragraph(" "));

            // Meta-Daten (Nr. + Datum)
            String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            PdfPTable meta = new PdfPTable(2);
            meta.setWidthPercentage(100);
            meta.setWidths(new float[]{1f, 1f});
            // Borderless meta table: the number uses the site-aware form, and the date is the day
            // of generation, not the employee's entry date.
            addMetaRow(meta, "Mitarbeiter-Nr.:", nrMitStandort(m));
            addMetaRow(meta, "Erfasst am:", today);
            doc.add(meta);
            doc.add(new Paragraph(" "));

            // Persönliche Daten
            doc.add(sectionTitle("Persönliche Daten"));
            PdfPTable persTable = new PdfPTable(2);
            persTable.setWidthPercentage(100);
            persTable.setWidths(new float[]{1f, 1f});
            // row restarts at 0 for every section table, so each section begins with a white row
            // and then alternates through addDataRow.
            int row = 0;
            addDataRow(persTable, "Name",              m.getName(),             row++);
            addDataRow(persTable, "Adresse",           m.getAdresse(),          row++);
            addDataRow(persTable, "Geburtsdatum",      m.getGeburtsdatum(),     row++);
            addDataRow(persTable, "Geburtsort",        m.getGeburtsort(),       row++);
            addDataRow(persTable, "Ausweisnummer",     m.getAusweisNummer(),    row++);
            doc.add(persTable);
            doc.add(new Paragraph(" "));

            // Steuerdaten & Sozialversicherung
            doc.add(sectionTitle("Steuer & Sozialversicherung"));
            PdfPTable steuerTable = new PdfPTable(2);
            steuerTable.setWidthPercentage(100);
            steuerTable.setWidths(new float[]{1f, 1f});
            row = 0;
            addDataRow(steuerTable, "Sozialversicherungs-Nr.", m.getSozialversicherungsNr(), row++);
            addDataRow(steuerTable, "Steuer-ID",               m.getSteuerId(),              row++);
            addDataRow(steuerTable, "Steuerklasse",            String.valueOf(m.getSteuerklasse()), row++);
            addDataRow(steuerTable, "Krankenkasse",            m.getKrankenkasse(),          row++);
            addDataRow(steuerTable, "Kinder",                  String.valueOf(m.getKinder()), row++);
            addDataRow(steuerTable, "Leistungen / Jobcenter",
                    m.isLeistungenJobcenter() ? "Ja" : "Nein", row++);
            doc.add(steuerTable);
            doc.add(new Paragraph(" "));

            // Kontakt & Qualifikation
            doc.add(sectionTitle("Qualifikationen & Kontakt"));
            PdfPTable qualTable = new PdfPTable(2);
            qualTable.setWidthPercentage(100);
            qualTable.setWidths(new float[]{1f, 1f});
            row = 0;
            addDataRow(qualTable, "Telefon",   m.getTelefon(), row++);
            addDataRow(qualTable, "E-Mail",    m.getEmail(),   row++);
            doc.add(qualTable);
            doc.add(new Paragraph(" "));

            // Arbeitsvertrag & Gehalt
            doc.add(sectionTitle("Beschäftigung"));
            PdfPTable beschTable = new PdfPTable(2);
            beschTable.setWidthPercentage(100);
            beschTable.setWidths(new float[]{1f, 1f});
            row = 0;
            addDataRow(beschTable, "Eintrittsdatum",  m.getEinstellungsDatum(),                          row++);
            addDataRow(beschTable, "Standort",         m.getStandort(),                                   row++);
            // String.format here uses the JVM default locale, so the decimal separator varies;
            // under a German locale 2500.0 becomes "2500,00 €".
            addDataRow(beschTable, "Gehalt (brutto)",  String.format("%.2f €", m.getGehalt()),            row++);
            addDataRow(beschTable, "Monatliche Stunden",
                    m.getStunden() != null ? String.format("%.1f", m.getStunden()) : "-",               row++);
            doc.add(beschTable);
            doc.add(new Paragraph(" "));

            // Unterschrift (Layout: Standort, den Datum ... links)
            doc.add(new Paragraph(" "));
            Font ortDatumFont = FontFactory.getFont(FontFactory.HELVETICA, 10);
            // Place for the signature line: the employee's own site if it is set, otherwise the
            // session fallback, so the line never starts with an empty place.
            String ort = (m.getStandort() != null && !m.getStandort().isBlank())
                    ? m.getStandort()
                    : erstesStandortFallback();
            Paragraph ortDatum = new Paragraph(ort + ", den " + today, ortDatumFont);
            ortDatum.setAlignment(Element.ALIGN_LEFT);
            doc.add(ortDatum);
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(" "));
            PdfPTable sigTable = new PdfPTable(2);
            sigTable.setWidthPercentage(100);
            // Two-column signature row: the employer line with the company name on the left and
            // the employee line on the right, both as borderless cells from sigCell.
            sigTable.addCell(sigCellArbeitgeber("Arbeitgeber – " + firma));
            sigTable.addCell(sigCell("_______________________________\nUnterschrift des Arbeitnehmers"));
            doc.add(sigTable);

            // Fußzeile
            doc.add(new Paragraph(" "));
            Paragraph footer = new Paragraph(
                    firma + "  |  Vertrauliches Dokument  |  " + today, SMALL_FONT);
            footer.setAlignment(Element.ALIGN_CENTER);
            doc.add(footer);

            doc.close();
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ── Kündigungsschreiben (A4) ───────────────────────────────
    public String erstelleKundigungPDF(
            int nr, String name, String email,
            String kundDatum, String letzterTag, String standort) {
        try {
            // All letter data arrives as plain parameters rather than an employee object. The file
            // name is built from nr and the current time in milliseconds.
            String firma = firmenName(standort);
            String fileName = PDF_DIR + "Kuendigung_" + nr
                               + "_" + System.currentTimeMillis() + ".pdf";
            Document doc = new Document(PageSize.A4, 50, 50, 50, 50);
            PdfWriter.getInstance(doc, new FileOutputStream(fileName));
            doc.open();

            // Kopfzeile
            PdfPTable header = new PdfPTable(1);
            header.setWidthPercentage(100);
            PdfPCell headerCell = new PdfPCell(new Phrase(
                    firma.toUpperCase() + "  \u2013  KÜNDIGUNGSSCHREIBEN", TITLE_FONT));
            // A red title band with the white TITLE_FONT sets the letter apart from the light
            // header of the data sheet.
            headerCell.setBackgroundColor(new BaseColor(183, 28, 28));
            headerCell.setPadding(12);
            headerCell.setBorder(Rectangle.NO_BORDER);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            header.addCell(headerCell);
            doc.add(header);
            doc.add(new Paragraph(" "));

            // Datum
            String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            doc.add(new Paragraph("Datum: " + today, VALUE_FONT));
            doc.add(new Paragraph(" "));

            // Empfänger
            doc.add(new Paragraph("An:", HEADER_FONT));
            doc.add(new Paragraph(name, VALUE_FONT));
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(" "));

            // Anrede & Inhalt
            Font bodyFont = FontFactory.getFont(FontFactory.HELVETICA, 11);

            doc.add(new Paragraph("Sehr geehrte/r " + name + ",", bodyFont));
            doc.add(new Paragraph(" "));
            // A null or blank last day is replaced by wording for the next possible date.
            // kundDatum is concatenated as given, so a null value would appear as the text "null".
            doc.add(new Paragraph(
                "hiermit kündigen wir das mit Ihnen bestehende Arbeitsverhältnis ordentlich und fristgerecht zum "
                + (letzterTag == null || letzterTag.isBlank() ? "nächstmöglichen Zeitpunkt" : letzterTag) + ".", bodyFont));
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(
                "Das Kündigungsschreiben wurde am " + kundDatum + " ausgestellt.", bodyFont));
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(
                "Wir danken Ihnen für Ihr Engagement und wünschen Ihnen für die Zukunft alles Gute.",
                bodyFont));
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(" "));

            // Unterschrift (Layout: Standort, den Datum ... links)
            Font ortDatumFont = FontFactory.getFont(FontFactory.HELVETICA, 10);
            // Same place rule as the data sheet: the given site if it is not blank, else the first
            // session site or the fixed fallback.
            String ort = (standort != null && !standort.isBlank()) ? standort : erstesStandortFallback();
            Paragraph ortDatum = new Paragraph(ort + ", den " + today, ortDatumFont);
            ortDatum.setAlignment(Element.ALIGN_LEFT);
            doc.add(ortDatum);
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(" "));
            // Only the employer signs the letter, so the signature table has a single full-width
            // column.
            PdfPTable sigTable = new PdfPTable(1);
            sigTable.setWidthPercentage(100);
            sigTable.addCell(sigCellArbeitgeber(firma + " – Geschäftsführung"));
            doc.add(sigTable);

            doc.close();
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ── Stundenliste (Querformat, gruppiert nach Standort) ─────
    public String erstelleStundenlistePDF(List<Mitarbeiter> liste) {
        try {
            // The name carries only a time stamp, with no employee part. The page is A4 landscape
            // with narrower side margins to fit the six columns.
            String fileName = PDF_DIR + "Stundenliste_"
                               + System.currentTimeMillis() + ".pdf";
            Document doc = new Document(PageSize.A4.rotate(), 24, 24, 36, 36);
            PdfWriter.getInstance(doc, new FileOutputStream(fileName));
            doc.open();

            PdfPTable header = new PdfPTable(1);
            header.setWidthPercentage(100);
            PdfPCell headerCell = new PdfPCell(new Phrase("STUNDENLISTE", TITLE_FONT));
            headerCell.setBackgroundColor(HEADER_BG);
            headerCell.setPadding(12);
            headerCell.setBorder(Rectangle.NO_BORDER);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            header.addCell(headerCell);
            doc.add(header);
            doc.add(new Paragraph(" "));

            String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            doc.add(new Paragraph("Stand: " + today, VALUE_FONT));
            doc.add(new Paragraph(" "));

            // LinkedHashMap keeps the groups in the order their first employee appears in the
            // list. Employees are not sorted, neither within a group nor across groups.
            LinkedHashMap<String, List<Mitarbeiter>> gruppen = new LinkedHashMap<>();
            for (Mitarbeiter m : liste) {
                // Missing or blank sites are grouped under "Unbekannt", and sites are trimmed, so
                // values differing only in surrounding spaces share a group. The key also carries
                // the company name from firmenName, so one site always lands under one label.
                String standort = m.getStandort() != null && !m.getStandort().isBlank()
                        ? m.getStandort().trim()
                        : "Unbekannt";
                String label = standort + " - " + firmenName(standort);
                gruppen.computeIfAbsent(label, k -> new ArrayList<>()).add(m);
            }

            // erste suppresses the spacer before the first group, so blank lines appear only
            // between groups.
            boolean erste = true;
            for (Map.Entry<String, List<Mitarbeiter>> gruppe : gruppen.entrySet()) {
                if (!erste) {
                    doc.add(new Paragraph(" "));
                }
                erste = false;

                PdfPTable firmenHeader = new PdfPTable(1);
                firmenHeader.setWidthPercentage(100);
                PdfPCell firmenCell = new PdfPCell(new Phrase(gruppe.getKey(), SECTION_FONT));
                firmenCell.setBackgroundColor(ROW_LIGHT);
                firmenCell.setPadding(8);
                firmenCell.setBorder(Rectangle.NO_BORDER);
                firmenHeader.addCell(firmenCell);
                doc.add(firmenHeader);
                doc.add(new Paragraph(" "));

                // Six columns with relative widths; the notes column gets the widest share.
                PdfPTable table = new PdfPTable(6);
                table.setWidthPercentage(100);
                table.setWidths(new float[]{0.7f, 2f, 1.3f, 1f, 1f, 3f});

                String[] cols = {"Nr.", "Name", "Standort", "Stunden", "Zuschläge", "Notizen"};
                // White bold font for the blue column heads, created anew for each group.
                Font kopfWeiss = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9, BaseColor.WHITE);
                for (String col : cols) {
                    PdfPCell c = new PdfPCell(new Phrase(col, kopfWeiss));
                    c.setBackgroundColor(HEADER_BG);
                    c.setPadding(6);
                    table.addCell(c);
                }

                int rowIndex = 0;
                for (Mitarbeiter m : gruppe.getValue()) {
                    // Inactive employees always get the reddish background. For active ones the
                    // stripe depends on rowIndex, which counts every row including inactive ones,
                    // so the stripe pattern continues past a highlighted row.
                    BaseColor bg = !m.isAktiv()
                            ? ROW_GEKUENDIGT
                            : (rowIndex % 2 == 0 ? ROW_WHITE : ROW_LIGHT);
                    // Values entered for the hours list take precedence over the employee's base
                    // hours and surcharge flag. A base value shows only when the list value is
                    // null.
                    Double pdfStunden = m.getStundenlisteStunden() != null ? m.getStundenlisteStunden() : m.getStunden();
                    Boolean pdfZuschlaege = m.getStundenlisteZuschlaege() != null ? m.getStundenlisteZuschlaege() : m.getZuschlaege();
                    addStundenCell(table, nrMitStandort(m), bg);
                    addStundenCell(table, m.getName(), bg);
                    // The untrimmed site is printed here; addStundenCell turns a null into "-".
                    addStundenCell(table, m.getStandort(), bg);
                    addStundenCell(table, pdfStunden != null
                            ? String.format("%.1f", pdfStunden) : "-", bg);
                    // Boolean.TRUE.equals treats null as "Nein" without unboxing.
                    addStundenCell(table, Boolean.TRUE.equals(pdfZuschlaege) ? "Ja" : "Nein", bg);
                    addStundenCell(table, m.getStundenlisteNotiz() != null ? m.getStundenlisteNotiz() : "", bg);
                    rowIndex++;
                }
                doc.add(table);
            }
            doc.close();
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ── Stundenzettel als PDF (berechnete Timesheets) ──────────

    private static final String[] MONAT_NAMEN_DE = {
        "", "Januar", "Februar", "März", "April", "Mai", "Juni",
        "Juli", "August", "September", "Oktober", "November", "Dezember"
    };

    private static final BaseColor STUNDENZETTEL_HEADER = new BaseColor(46, 64, 87);
    private static final Font SZ_TITLE_FONT      = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14, BaseColor.BLACK);
    private static final Font SZ_NAME_FONT       = FontFactory.getFont(FontFactory.HELVETICA_BOLD,  9, BaseColor.BLACK);
    private static final Font SZ_META_FONT       = FontFactory.getFont(FontFactory.HELVETICA,       8, BaseColor.BLACK);
    private static final Font SZ_HEAD_FONT       = FontFactory.getFont(FontFactory.HELVETICA_BOLD,  7.5f, BaseColor.WHITE);
    private static final Font SZ_CELL_FONT       = FontFactory.getFont(FontFactory.HELVETICA,       7.5f, BaseColor.BLACK);
    private static final Font SZ_CELL_FONT_MUTED = FontFactory.getFont(FontFactory.HELVETICA,       7.5f, BaseColor.BLACK);
    private static final Font SZ_SIG_FONT        = FontFactory.getFont(FontFactory.HELVETICA,       8,  BaseColor.BLACK);

    /** Erzeugt einen Stundenzettel als PDF aus einem berechneten TimesheetResult. */
    public String erstelleStundenzettelPDF(TimesheetGenerator.TimesheetResult result, File zielDatei) {
        // The stream is opened on the caller's file in try-with-resources, so it is closed when
        // the block exits, including on failure.
        try (FileOutputStream aus = new FileOutputStream(zielDatei)) {
            Document doc = new Document(PageSize.A4, 28, 28, 36, 36);
            PdfWriter.getInstance(doc, aus);
            doc.open();

            TimesheetGenerator.TimesheetInput input = result.input;
            // Index 0 of MONAT_NAMEN_DE is a placeholder, so months 1 to 12 index directly. A
            // month outside 0 to 12 throws, and the catch turns that into null.
            String monatName = MONAT_NAMEN_DE[input.month];

            Paragraph title = new Paragraph("Stundenzettel " + monatName + " " + input.year, SZ_TITLE_FONT);
            title.setAlignment(Element.ALIGN_CENTER);
            doc.add(title);
            doc.add(new Paragraph(" "));

            if (input.employeeName != null && !input.employeeName.isBlank()) {
                doc.add(new Paragraph("Mitarbeiter: " + input.employeeName, SZ_NAME_FONT));
            }
            // Locale.GERMANY gives comma decimals, so 160.5 total hours prints "160,50 h". The
            // sick-day part appears only when krankTage is not empty, with "Tag" for exactly one
            // day and "Tage" otherwise.
            String meta = String.format(Locale.GERMANY,
                    "Gesamt: %.2f h  |  Nacht: %.2f h  |  Sonntag: %.2f h",
                    input.totalHours, input.nightHours, input.sundayHours)
                    + (input.krankTage.isEmpty() ? "" :
                       "  |  Krank: " + input.krankTage.size() + (input.krankTage.size() == 1 ? " Tag" : " Tage"));
            doc.add(new Paragraph(meta, SZ_META_FONT));
            doc.add(new Paragraph(" "));

            String[] colLabels = {"Datum", "Wochentag", "Beginn", "Pause von", "Pause bis", "Ende",
                                  "Arbeit (h)", "Nacht (h)", "Sonntag (h)"};
            float[] colWidths  = {1.0f, 1.15f, 0.9f, 0.95f, 0.95f, 0.9f, 1.1f, 1.0f, 1.05f};
            PdfPTable table = neueStundenzettelTabelle(colLabels, colWidths);

            for (TimesheetGenerator.TimesheetRow row : result.rows) {
                // A row counts as worked, night or Sunday when the matching hours field is
                // positive.
                boolean isWorking = row.workHours > 0;
                boolean isNight   = row.nightHours > 0;
                boolean isSunday  = row.sundayHours > 0;

                BaseColor bg;
                // Background priority: days without work are grey, then Sunday beats night, so a
                // Sunday night shift shows the Sunday colour.
                if (!isWorking)     bg = new BaseColor(250, 250, 250);
                else if (isSunday)  bg = new BaseColor(255, 243, 205);
                else if (isNight)   bg = new BaseColor(232, 244, 248);
                else                bg = BaseColor.WHITE;

                Font font = isWorking ? SZ_CELL_FONT : SZ_CELL_FONT_MUTED;

                // Sick days override the computed times: three text cells plus six dashes fill all
                // nine columns. continue skips the normal cells, so the row is not written twice.
                if (row.krank) {
                    BaseColor rot = new BaseColor(253, 232, 232);
                    addSzCell(table, row.date, rot, SZ_CELL_FONT);
                    addSzCell(table, row.weekday, rot, SZ_CELL_FONT);
                    addSzCell(table, "Krank", rot, SZ_CELL_FONT);
                    for (int i = 0; i < 6; i++) {
                        addSzCell(table, "–", rot, SZ_CELL_FONT_MUTED);
                    }
                    continue;
                }

                addSzCell(table, row.date,      bg, font);
                addSzCell(table, row.weekday,   bg, font);
                // Missing times show a dash instead of an empty cell.
                addSzCell(table, row.startTime != null ? row.startTime : "–",     bg, font);
                addSzCell(table, row.breakStart != null ? row.breakStart : "–",   bg, font);
                addSzCell(table, row.breakEnd != null ? row.breakEnd : "–",       bg, font);
                addSzCell(table, row.endTime != null ? row.endTime : "–",         bg, font);
                addSzCell(table, isWorking ? String.format(Locale.GERMANY, "%.2f", row.workHours) : "–", bg, font);
                // The night and Sunday columns show numbers only on worked days with a positive
                // value, else a dash. For example, 8.0 work and 2.5 night hours print "8,00" and
                // "2,50".
                addSzCell(table, isWorking && row.nightHours > 0
                        ? String.format(Locale.GERMANY, "%.2f", row.nightHours) : "–", bg, font);
                addSzCell(table, isWorking && row.sundayHours > 0
                        ? String.format(Locale.GERMANY, "%.2f", row.sundayHours) : "–", bg, font);
            }

            // The summary row has exactly nine values to fill the nine columns: the label, five
            // empty cells under the time columns, and the three totals taken from result.summary
            // rather than summed from the rows here.
            String[] summenWerte = {
                "Summe", "", "", "", "", "",
                String.format(Locale.GERMANY, "%.2f", result.summary.totalWorkHours),
                String.format(Locale.GERMANY, "%.2f", result.summary.totalNightHours),
                String.format(Locale.GERMANY, "%.2f", result.summary.totalSundayHours)
            };
            for (String v : summenWerte) {
                PdfPCell c = new PdfPCell(new Phrase(v, SZ_HEAD_FONT));
                c.setBackgroundColor(STUNDENZETTEL_HEADER);
                c.setPadding(5);
                c.setHorizontalAlignment(Element.ALIGN_CENTER);
                c.setBorderColor(new BaseColor(200, 200, 200));
                table.addCell(c);
            }

            doc.add(table);
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph(" "));

            // Three signature fields with only a bottom border, which gives a line to sign on. The
            // first field prefills the employee name when it is present.
            PdfPTable sigTable = new PdfPTable(3);
            sigTable.setWidthPercentage(100);
            PdfPCell sig1 = new PdfPCell(new Phrase("Mitarbeitername:\n\n" +
                    (input.employeeName != null ? input.employeeName : ""), SZ_SIG_FONT));
            sig1.setBorder(Rectangle.BOTTOM); sig1.setBorderColor(new BaseColor(51,51,51)); sig1.setPadding(8);
            sigTable.addCell(sig1);
            PdfPCell sig2 = new PdfPCell(new Phrase("Unterschrift Mitarbeiter:\n\n\nDatum:", SZ_SIG_FONT));
            sig2.setBorder(Rectangle.BOTTOM); sig2.setBorderColor(new BaseColor(51,51,51)); sig2.setPadding(8);
            sigTable.addCell(sig2);
            PdfPCell sig3 = new PdfPCell(new Phrase("Unterschrift Vorgesetzter:", SZ_SIG_FONT));
            sig3.setBorder(Rectangle.BOTTOM); sig3.setBorderColor(new BaseColor(51,51,51)); sig3.setPadding(8);
            sigTable.addCell(sig3);
            doc.add(sigTable);

            doc.close();
            // Returns the absolute path of the caller's target file, not a path under PDF_DIR.
            return zielDatei.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a table with one column per label and adds the header row. colWidths must have the
     * same length, or setWidths throws a DocumentException that the caller's catch turns into
     * null.
     */
    private PdfPTable neueStundenzettelTabelle(String[] colLabels, float[] colWidths) throws DocumentException {
        PdfPTable table = new PdfPTable(colLabels.length);
        table.setWidthPercentage(100);
        table.setWidths(colWidths);
        for (String label : colLabels) {
            PdfPCell c = new PdfPCell(new Phrase(label, SZ_HEAD_FONT));
            c.setBackgroundColor(STUNDENZETTEL_HEADER);
            c.setPadding(5);
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(c);
        }
        return table;
    }

    /**
     * Centred timesheet cell with light grey borders; the caller picks the background and the
     * font.
     */
    private void addSzCell(PdfPTable table, String value, BaseColor bg, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(value, font));
        cell.setBackgroundColor(bg);
        cell.setPadding(4);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorderColor(new BaseColor(216, 216, 216));
        table.addCell(cell);
    }

    /**
     * Left-aligned hours-list cell in which null values show as "-".
     */
    private void addStundenCell(PdfPTable table, String value, BaseColor bg) {
        PdfPCell cell = new PdfPCell(new Phrase(value != null ? value : "-", VALUE_FONT));
        cell.setBackgroundColor(bg);
        cell.setPadding(5);
        cell.setBorderColor(new BaseColor(200, 200, 200));
        table.addCell(cell);
    }

    // ── Gemeinsamer Übersichts-PDF-Generator ───────────────────
    // Die Zeilen werden in der übergebenen Reihenfolge ausgegeben.
    public String erstelleUebersichtPDF(String titel, String untertitel,
                                        String[] kopf, float[] breiten,
                                        List<String[]> zeilen,
                                        Set<Integer> rechts,
                                        List<BaseColor> farben,
                                        String fusszeile,
                                        File ziel) {
        // Rows are laid out exactly as given. kopf fixes the column count, breiten must match it
        // when given, rechts holds zero-based column indices to right-align, and farben can colour
        // row r.
        try (FileOutputStream aus = new FileOutputStream(ziel)) {
            Document doc = new Document(PageSize.A4.rotate(), 28, 28, 28, 28);
            PdfWriter.getInstance(doc, aus);
            doc.open();

            // firmenName(null) yields the session company name, or the default name when the
            // session holds none or holds the default.
            String firma = firmenName(null);
            Paragraph t = new Paragraph(titel, SZ_TITLE_FONT);
            t.setAlignment(Element.ALIGN_LEFT);
            doc.add(t);
            String heute = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
            doc.add(new Paragraph(
                    firma + "  ·  erstellt am " + heute
                    + (untertitel != null && !untertitel.isBlank() ? "  ·  " + untertitel : ""),
                    SZ_META_FONT));
            doc.add(new Paragraph(" "));

            PdfPTable table = new PdfPTable(kopf.length);
            table.setWidthPercentage(100);
            if (breiten != null) {
                table.setWidths(breiten);
            }
            // The first row is marked as a header row, so iText repeats it on every page the table
            // spans.
            table.setHeaderRows(1);
            for (int i = 0; i < kopf.length; i++) {
                PdfPCell c = new PdfPCell(new Phrase(kopf[i], SZ_HEAD_FONT));
                c.setBackgroundColor(STUNDENZETTEL_HEADER);
                c.setPadding(5);
                c.setHorizontalAlignment(rechts != null && rechts.contains(i)
                        ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
                c.setBorderColor(new BaseColor(200, 200, 200));
                table.addCell(c);
            }
            for (int r = 0; r < zeilen.size(); r++) {
                String[] z = zeilen.get(r);
                // A colour is used only when farben has a non-null entry for this row. Otherwise
                // rows alternate white and light grey: row 0 white, row 1 grey, row 2 white.
                BaseColor bg = farben != null && r < farben.size() && farben.get(r) != null
                        ? farben.get(r)
                        : (r % 2 == 0 ? BaseColor.WHITE : new BaseColor(246, 248, 250));
                for (int i = 0; i < kopf.length; i++) {
                    // Short rows are padded with empty cells and values beyond kopf.length are
                    // ignored, so every row fills the table exactly.
                    String v = i < z.length && z[i] != null ? z[i] : "";
                    PdfPCell c = new PdfPCell(new Phrase(v, SZ_CELL_FONT));
                    c.setBackgroundColor(bg);
                    c.setPadding(4);
                    c.setHorizontalAlignment(rechts != null && rechts.contains(i)
                            ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
                    c.setBorderColor(new BaseColor(220, 220, 220));
                    table.addCell(c);
                }
            }
            doc.add(table);

            if (fusszeile != null && !fusszeile.isBlank()) {
                doc.add(new Paragraph(" "));
                // Each line of the footer text becomes its own bold paragraph under the table.
                for (String zeile : fusszeile.split("\n")) {
                    doc.add(new Paragraph(zeile, SZ_NAME_FONT));
                }
            }

            doc.close();
            return ziel.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ── Hilfsmethoden ──────────────────────────────────────────
    private Paragraph sectionTitle(String text) {
        // Small spacing before and after separates a section heading from the previous table and
        // from its own table.
        Paragraph p = new Paragraph(text, SECTION_FONT);
        p.setSpacingBefore(4);
        p.setSpacingAfter(2);
        return p;
    }

    /** Fügt eine zweispaltige Datenzeile (Bezeichnung + Wert) in die Tabelle ein. */
    private void addDataRow(PdfPTable table, String label, String value, int rowIndex) {
        // An even rowIndex gives white and an odd one light blue, so index 2 (the third row) is
        // white again.
        BaseColor bg = rowIndex % 2 == 0 ? ROW_WHITE : ROW_LIGHT;
        PdfPCell labelCell = new PdfPCell(new Phrase(label, HEADER_FONT));
        labelCell.setBackgroundColor(bg);
        labelCell.setPadding(5);
        labelCell.setBorderColor(new BaseColor(200, 200, 200));
        PdfPCell valueCell = new PdfPCell(new Phrase(value != null ? value : "-", VALUE_FONT));
        valueCell.setBackgroundColor(bg);
        valueCell.setPadding(5);
        valueCell.setBorderColor(new BaseColor(200, 200, 200));
        table.addCell(labelCell);
        table.addCell(valueCell);
    }

    /**
     * Borderless label and value pair. Unlike addDataRow, it does not replace a null value with
     * "-".
     */
    private void addMetaRow(PdfPTable table, String label, String value) {
        PdfPCell l = new PdfPCell(new Phrase(label, HEADER_FONT));
        l.setBorder(Rectangle.NO_BORDER); l.setPadding(3);
        PdfPCell v = new PdfPCell(new Phrase(value, VALUE_FONT));
        v.setBorder(Rectangle.NO_BORDER); v.setPadding(3);
        table.addCell(l); table.addCell(v);
    }

    /**
     * Borderless centred cell in the small font; newlines in the text put the label under the
     * signature line.
     */
    private PdfPCell sigCell(String text) {
        PdfPCell cell = new PdfPCell(new Phrase(text, SMALL_FONT));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(8);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        return cell;
    }

    /**
     * Prefixes the underscore line so the given label stands beneath it as the signer's caption.
     */
    private PdfPCell sigCellArbeitgeber(String labelBelowLine) {
        return sigCell("_______________________________\n" + labelBelowLine);
    }
}
