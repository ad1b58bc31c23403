/*
 * Rates how urgent a vehicle's next service is, using a target mileage and a target date. Each
 * check that applies adds a text part and a Stand. The worse Stand wins, and the parts are joined
 * with the note.
 */
package com.elvato.MitarbeiterVerwaltung.gui;

import com.elvato.MitarbeiterVerwaltung.model.Auto;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wartung eines Fahrzeugs nach Kilometern und/oder Datum.
 */
public final class Wartung {

    /** So viele km vor der Wartung gilt sie als „bald“. */
    public static final int KM_BALD = 1_000;
    /** So viele Tage vor dem Wartungstermin gilt sie als „bald“. */
    public static final int TAGE_BALD = 30;

    /**
     * Order matters: schlechter compares ordinals, so later constants count as worse.
     */
    public enum Stand { KEINE, OK, BALD, FAELLIG }

    public record Ergebnis(Stand stand, String text) {}

    /**
     * uuuu is used because STRICT resolution cannot resolve a yyyy year-of-era without an era.
     * STRICT also rejects impossible dates such as 31.02.
     */
    private static final DateTimeFormatter DATUM =
            DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT);

    private Wartung() {}

    /** Der schlechtere Teil aus km und Datum bestimmt den Stand. */
    public static Ergebnis pruefen(Auto a, Integer kmAktuell, LocalDate heute) {
        Stand stand = Stand.KEINE;
        List<String> teile = new ArrayList<>();
        Integer ziel = a.getWartungKm();
        // A null or non-positive target skips the mileage part. Without a current mileage the part
        // shows only the target and leaves the Stand as it is.
        if (ziel != null && ziel > 0) {
            String text = "bei " + fmt(ziel) + " km";
            Stand s = Stand.KEINE;
            if (kmAktuell != null) {
                // Long arithmetic keeps the difference from overflowing an int. Example: a target
                // of 150000 at 149400 km gives 600, which is at most KM_BALD, so the result is
                // BALD with "noch 600 km".
                long rest = (long) ziel - kmAktuell;
                if (rest < 0) { s = Stand.FAELLIG; text += " (seit " + fmt(-rest) + " km überschritten)"; }
                else if (rest == 0) { s = Stand.FAELLIG; text += " (erreicht)"; }
                else { s = rest <= KM_BALD ? Stand.BALD : Stand.OK; text += " (noch " + fmt(rest) + " km)"; }
            }
            teile.add(text);
            stand = schlechter(stand, s);
        }
        LocalDate termin = datum(a.getWartungDatum());
        if (termin != null) {
            // A negative count means overdue; a date more than TAGE_BALD days away is OK and gets
            // no suffix.
            long t = ChronoUnit.DAYS.between(heute, termin);
            String text = "am " + termin.format(DATUM);
            Stand s;
            if (t < 0) { s = Stand.FAELLIG; text += " (seit " + (-t) + (t == -1 ? " Tag)" : " Tagen)"); }
            else if (t == 0) { s = Stand.FAELLIG; text += " (heute)"; }
            else if (t <= TAGE_BALD) { s = Stand.BALD; text += " (noch " + t + (t == 1 ? " Tag)" : " Tage)"); }
            else s = Stand.OK;
            teile.add(text);
            stand = schlechter(stand, s);
        }
        // If neither part applies, the note is ignored too.
        if (teile.isEmpty()) return new Ergebnis(Stand.KEINE, "nicht hinterlegt");
        String text = String.join(" · ", teile);
        String notiz = a.getWartungNotiz();
        if (notiz != null && !notiz.isBlank()) text += " · " + notiz.trim();
        return new Ergebnis(stand, text);
    }

    /** "dd.MM.yyyy" → Datum; leer oder anders → null. */
    public static LocalDate datum(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            // Blanks around the text are trimmed; any parse failure gives null, so the date counts
            // as not set.
            return LocalDate.parse(text.trim(), DATUM);
        } catch (Exception e) {
            return null;
        }
    }

    /** Deutsche Tausendertrennung: 150000 → "150.000". */
    public static String fmt(long km) {
        return NumberFormat.getIntegerInstance(Locale.GERMANY).format(km);
    }

    private static Stand schlechter(Stand a, Stand b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
