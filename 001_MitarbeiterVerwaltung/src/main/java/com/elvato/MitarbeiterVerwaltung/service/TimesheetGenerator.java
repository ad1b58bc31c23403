/*
 * Builds a randomized month of shifts whose worked, night and Sunday hours approach the requested
 * totals, and turns them into one row per calendar day. generate narrows the month to eligible
 * days using a per-state holiday map. It picks night days first, then Sundays, then normal days,
 * and splits each hour target over them in quarter-hour units with a clock-seeded generator.
 * Shifts go into one day-keyed map in that order, and the rest-time helpers read that map, so each
 * later shift sees the limits set by earlier ones. A correction pass then adds, extends or trims
 * shifts to close the remaining gaps, and the rows and summary are recomputed from the final
 * shifts.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.IntUnaryOperator;
import java.util.function.ToDoubleFunction;

/**
 * Generiert monatliche Stundenzettel-Datensätze.
 * Regeln: 7,5h-Cap für Nachtschichten; 8h-Cap für Tages-/Sonntagsschichten;
 * Nachtschichten nicht sonntags; 11h Ruhezeit; 30 Min. Pause ab mehr als 6h Arbeit.
 */
public class TimesheetGenerator {

    /**
     * Row classification for output; HOLIDAY takes precedence over SUNDAY and SATURDAY, while
     * Saturdays count as ordinary workable days during planning.
     */
    public enum DayType { WORKDAY, SATURDAY, SUNDAY, HOLIDAY }

    /**
     * Request for one month with hour targets in hours; generate rejects input whose night plus
     * Sunday hours exceed the total by more than 0.001.
     */
    public static class TimesheetInput {
        public final int month;
        public final int year;
        public final double totalHours;
        public final double nightHours;
        public final double sundayHours;
        public final String employeeName;
        public final String state;   // Bundesland-Kürzel für Feiertage
        public final Integer startTag; // erster Einsatztag (1–31), optional
        /**
         * Days excluded from planning and flagged krank in the output; generate calls contains on
         * this set, so it must not be null.
         */
        public Set<Integer> krankTage = Set.of();
        /**
         * generate does not range-check this: a value past the month's length excludes nothing,
         * and null means no end limit.
         */
        public Integer endTag;         // letzter Einsatztag (1–31), optional

        public TimesheetInput(int month, int year, double totalHours,
                              double nightHours, double sundayHours,
                              String employeeName, String state) {
            // Delegates with startTag null, which generate treats as starting on day 1.
            this(month, year, totalHours, nightHours, sundayHours, employeeName, state, null);
        }

        public TimesheetInput(int month, int year, double totalHours,
                              double nightHours, double sundayHours,
                              String employeeName, String state, Integer startTag) {
            this.month = month;
            this.year = year;
            this.totalHours = totalHours;
            this.nightHours = nightHours;
            this.sundayHours = sundayHours;
            this.employeeName = employeeName;
            this.state = state;
            this.startTag = startTag;
        }
    }

    /**
     * One calendar day of output; the time fields stay null on days without a shift, and the hour
     * fields are rounded to quarter hours.
     */
    public static class TimesheetRow {
        public String date;
        public String weekday;
        public String startTime;
        public String breakStart;
        public String breakEnd;
        public String endTime;
        public String holidayName;
        public DayType dayType;
        public boolean krank;
        public double workHours;
        public double nightHours;
        public double sundayHours;
    }

    /**
     * Totals summed from the rows rather than taken from the input targets, so they can differ
     * from the request when constraints leave hours unplaced.
     */
    public static class TimesheetSummary {
        public double totalWorkHours;
        public double totalNightHours;
        public double totalSundayHours;
    }

    /**
     * Bundles the rows, their totals and the same input object that was passed to generate.
     */
    public static class TimesheetResult {
        public List<TimesheetRow> rows;
        public TimesheetSummary summary;
        public TimesheetInput input;
    }

    // ── Konstanten ───────────────────────────────────────────────────────────

    private static final String[] WEEKDAYS_DE = {
        "Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag"
    };

    /**
     * The night window runs from 22:00 to 06:00 the next morning; minute values above 1440 belong
     * to the following day, which lets one interval cross midnight.
     */
    private static final int NIGHT_START  = 22 * 60;    // 1320
    private static final int NIGHT_END    = 30 * 60;    // 1800 — 06:00 des Folgetags
    /**
     * Start of the span that windowHours counts as normal time, and the earliest start
     * buildDayShift allows.
     */
    private static final int NORMAL_START =  6 * 60;    //  360
    private static final int NORMAL_END   = 22 * 60;    // 1320
    /**
     * Upper bound of night hours in one shift, and also the capacity that pickWithCapacity assumes
     * for every night day.
     */
    private static final double NIGHT_CAP_PER_SHIFT = 7.5;

    // ── Hilfsmethoden ────────────────────────────────────────────────────────

    private static String pad(int n) { return n < 10 ? "0" + n : String.valueOf(n); }

    /**
     * Nearest multiple of 15; Math.round rounds halves up, so 22.5 becomes 30.
     */
    private static int roundTo15(double m) {
        return (int) Math.round(m / 15.0) * 15;
    }
    /**
     * The ceiling and floor variants keep a random time window inside its bounds, e.g.
     * ceilTo15(361) is 375 and floorTo15(374) is 360.
     */
    private static int ceilTo15(double m)  { return (int) Math.ceil(m  / 15.0) * 15; }
    private static int floorTo15(double m) { return (int) Math.floor(m / 15.0) * 15; }

    private static String formatTime(int m) {
        // Wraps into a single day, so 1800 prints as 06:00 and -30 prints as 23:30 rather than
        // with a minus sign.
        int n = ((m % 1440) + 1440) % 1440;
        return pad(n / 60) + ":" + pad(n % 60);
    }

    private static int getDaysInMonth(int y, int mo) {
        return YearMonth.of(y, mo).lengthOfMonth();
    }

    /** 0=So, 1=Mo, …, 6=Sa */
    private static int getDayOfWeek(int y, int mo, int d) {
        // ISO weekday values run from 1 for Monday to 7 for Sunday; modulo 7 maps Sunday to 0 to
        // match WEEKDAYS_DE.
        return LocalDate.of(y, mo, d).getDayOfWeek().getValue() % 7;
    }

    private static String formatDate(int y, int mo, int d) {
        return pad(d) + "." + pad(mo) + "." + y;
    }

    /** Gibt [month, day] des Ostersonntags zurück. */
    private static int[] easterDate(int year) {
        // Computes Gregorian Easter Sunday with integer division and remainders only; the last two
        // expressions yield month 3 or 4 and the day within it.
        int a = year % 19, b = year / 100, c = year % 100;
        int d = b / 4,     e = b % 4;
        int f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4,     k = c % 4;
        int l = (32 + 2*e + 2*i - h - k) % 7;
        int m = (a + 11*h + 22*l) / 451;
        int mo  = (h + l - 7*m + 114) / 31;
        int day = (h + l - 7*m + 114) % 31 + 1;
        return new int[]{mo, day};
    }

    private static int[] shiftDate(int y, int mo, int d, int off) {
        // Counts the offset from the first of the month, so offsets that leave the month or year
        // roll over correctly, e.g. +50 from a late-April Easter lands in June.
        LocalDate dt = LocalDate.of(y, mo, 1).plusDays(d - 1L + off);
        return new int[]{ dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth() };
    }

    // ── Feiertage ────────────────────────────────────────────────────────────

    static Map<String, String> getHolidays(int year, String state) {
        // Holidays are keyed as year-MM-dd strings, so isHoliday and the row builder can look them
        // up by plain concatenation.
        int[] easter = easterDate(year);
        int em = easter[0], ed = easter[1];

        Map<String, String> map = new HashMap<>();

        // lokaler BiConsumer-Helfer für einen festen Tag
        BiConsumer<int[], String> addFixed = (md, name) ->
            map.put(year + "-" + pad(md[0]) + "-" + pad(md[1]), name);

        // lokaler BiConsumer-Helfer für einen Ostertag plus Offset
        BiConsumer<Integer, String> addEaster = (offset, name) -> {
            // Uses the shifted date's own year and month, because an Easter offset can move into
            // another month.
            int[] r = shiftDate(year, em, ed, offset);
            map.put(r[0] + "-" + pad(r[1]) + "-" + pad(r[2]), name);
        };

        // ── Bundesweite Feiertage ────────────────────────────────────────────
        addFixed.accept(new int[]{1,  1},  "Neujahr");
        // Easter-based days are given as day offsets from Easter Sunday, so they move with Easter
        // every year.
        addEaster.accept(-2, "Karfreitag");
        addEaster.accept(+1, "Ostermontag");
        addFixed.accept(new int[]{5,  1},  "Tag der Arbeit");
        addEaster.accept(+39, "Christi Himmelfahrt");
        addEaster.accept(+50, "Pfingstmontag");
        addFixed.accept(new int[]{10, 3},  "Tag der Deutschen Einheit");
        addFixed.accept(new int[]{12, 25}, "1. Weihnachtstag");
        addFixed.accept(new int[]{12, 26}, "2. Weihnachtstag");

        // Without a state, only the nationwide days apply.
        if (state == null || state.isBlank()) return map;
        // Upper-casing makes state codes case-insensitive, so "by" and "BY" match the same lists.
        String s = state.toUpperCase(Locale.ROOT);

        // ── Länder-spezifische Feiertage ─────────────────────────────────────
        if (List.of("BW","BY","ST").contains(s))
            addFixed.accept(new int[]{1, 6}, "Heilige Drei Könige");

        // The year guards add these days only from the given year onward.
        if (s.equals("BE") && year >= 2019)
            addFixed.accept(new int[]{3, 8}, "Internationaler Frauentag");

        if (s.equals("MV") && year >= 2023)
            addFixed.accept(new int[]{3, 8}, "Internationaler Frauentag");

        if (List.of("BW","BY","HE","NW","RP","SL").contains(s))
            addEaster.accept(+60, "Fronleichnam");

        if (List.of("SL","BY").contains(s))
            addFixed.accept(new int[]{8, 15}, "Mariä Himmelfahrt");

        if (s.equals("TH") && year >= 2019)
            addFixed.accept(new int[]{9, 20}, "Weltkindertag");

        if (List.of("BB","HB","HH","MV","NI","SN","ST","SH","TH").contains(s))
            addFixed.accept(new int[]{10, 31}, "Reformationstag");

        if (List.of("BW","BY","NW","RP","SL").contains(s))
            addFixed.accept(new int[]{11, 1}, "Allerheiligen");

        if (s.equals("SN")) {
            // Buß- und Bettag: Mittwoch am oder vor dem 22.11.
            LocalDate nov22 = LocalDate.of(year, 11, 22);
            int dow = nov22.getDayOfWeek().getValue() % 7; // 0=So
            int daysBack = ((dow - 3) % 7 + 7) % 7;        // 0=Mi → kein Rückabstand
            // Example: when the 22nd is a Saturday, dow is 6 and daysBack is 3, giving the 19th, a
            // Wednesday; when it is a Sunday, (−3 mod 7) gives 4 days back.
            LocalDate bt = nov22.minusDays(daysBack);
            addFixed.accept(new int[]{bt.getMonthValue(), bt.getDayOfMonth()}, "Buß- und Bettag");
        }

        return map;
    }

    private static boolean isHoliday(int y, int mo, int d, Map<String, String> h) {
        // The key format must match getHolidays, with zero-padded month and day.
        return h.containsKey(y + "-" + pad(mo) + "-" + pad(d));
    }

    // ── Nacht-/Arbeitsstunden für Intervalle ────────────────────────────────

    /** Gibt [nachthours, arbeitshours] für Arbeitsintervalle zurück, beide in Stunden, auf 0,25 h gerundet. */
    private static double[] windowHours(List<int[]> intervals) {
        // Minutes are summed raw over all intervals and rounded to quarter hours only once, on the
        // totals.
        double nm = 0, no = 0;
        for (int[] iv : intervals) {
            int a = iv[0], b = iv[1];
            // Example: an unbroken shift from 21:00 (1260) to 05:00 (1740) gives 420 night minutes
            // and 60 normal minutes, so [7.0, 1.0]. Minutes before 06:00 on the start day fall in
            // neither window.
            nm += Math.max(0, Math.min(b, NIGHT_END)   - Math.max(a, NIGHT_START));
            no += Math.max(0, Math.min(b, NIGHT_START) - Math.max(a, NORMAL_START));
        }
        return new double[]{
            Math.round(nm / 60.0 * 4) / 4.0,
            Math.round(no / 60.0 * 4) / 4.0
        };
    }

    // ── Seedable PRNG (Mulberry32) ───────────────────────────────────────────

    private static class RNG {
        /**
         * 32-bit state; int additions and multiplications wrap, and the mixing steps depend on
         * that.
         */
        private int s;

        /**
         * Only the low 32 bits of the seed are kept.
         */
        RNG(long seed) { s = (int)(seed & 0xFFFFFFFFL); }

        double next() {
            // Each call advances the state by a fixed odd constant, then scrambles a copy with
            // shifts and multiplications.
            s += 0x6D2B79F5;
            int t = (s ^ (s >>> 15)) * (1 | s);
            t = t + (t ^ (t >>> 7)) * (61 | t) ^ t;   // (t + …) ^ t
            // Masking reads the 32-bit result as unsigned, and dividing by 2^32 gives a value in
            // [0, 1).
            long unsigned = (t ^ (t >>> 14)) & 0xFFFFFFFFL;
            return unsigned / 4294967296.0;
        }

        int intRange(int lo, int hi) {
            // Both bounds are inclusive; an empty or reversed range returns lo without drawing a
            // number.
            if (lo >= hi) return lo;
            return lo + (int) Math.floor(next() * (hi - lo + 1));
        }

        /** Zufällige Zeit (Minuten) zwischen lo und hi, gerundet auf 15 Min. */
        int int15(int lo, int hi) {
            // Bounds are snapped inward to multiples of 15; int15(0, 120) picks one of the nine
            // values 0, 15, …, 120. If snapping leaves no room, the snapped lower bound is
            // returned.
            int a = ceilTo15(lo), b = floorTo15(hi);
            if (a >= b) return a;
            return a + (int) Math.floor(next() * ((b - a) / 15.0 + 1)) * 15;
        }

        /** Fisher-Yates-Mischen, gibt dieselbe Liste zurück. */
        <T> List<T> shuffle(List<T> arr) {
            // Walks from the end and swaps each element with one at or before it, changing the
            // given list in place.
            for (int i = arr.size() - 1; i > 0; i--) {
                int j = intRange(0, i);
                T tmp = arr.get(i);
                arr.set(i, arr.get(j));
                arr.set(j, tmp);
            }
            return arr;
        }
    }

    // ── Tage auswählen, um eine Zielsumme zu erreichen ──────────────────────

    private static List<Integer> pickWithCapacity(List<Integer> pool, ToDoubleFunction<Integer> capOf,
                                                   double target, int maxCount) {
        // Takes days in pool order, so the caller's shuffle decides which days win. A day is added
        // while the running capacity is still below target, so the last day can overshoot: target
        // 20 with capacity 7.5 takes three days (22.5). A target of zero or less, or a maxCount of
        // zero, returns an empty list.
        List<Integer> days = new ArrayList<>();
        double total = 0;
        for (int d : pool) {
            if (total >= target || days.size() >= maxCount) break;
            double c = capOf.applyAsDouble(d);
            days.add(d);
            total += c;
        }
        return days;
    }

    // ── Stunden zufällig auf Tage verteilen (0,25-h-Einheiten) ─────────────

    private static double[] distributeHours(double total, double[] caps, double minPer, RNG rng) {
        // Works in quarter-hour units, so every result is a multiple of 0.25 h.
        int n = caps.length;
        if (n == 0) return new double[0];

        int tu = (int) Math.round(total * 4);
        int[] cu = new int[n];
        int[] mu = new int[n];
        for (int i = 0; i < n; i++) {
            cu[i] = (int) Math.floor(caps[i] * 4);
            // Each day first receives its minimum, but never more than its own capacity.
            mu[i] = Math.min((int) Math.ceil(minPer * 4), cu[i]);
        }
        int[] slots = mu.clone();
        // Units still to place once every day holds its minimum.
        int rem = tu - Arrays.stream(slots).sum();

        // List<Integer> von Indizes für Shuffle-Hilfsmethode
        List<Integer> idx1 = rng.shuffle(new ArrayList<>(rangeList(n)));
        // The first pass gives each day a random share of what remains, limited by its room, so
        // the hours spread unevenly.
        for (int i : idx1) {
            if (rem <= 0) break;
            int add = Math.min(cu[i] - slots[i], rng.intRange(0, rem));
            slots[i] += add;
            rem -= add;
        }

        List<Integer> idx2 = rng.shuffle(new ArrayList<>(rangeList(n)));
        // The second pass fills days up to capacity in a new random order until nothing remains;
        // if the caps cannot absorb the total, the rest stays unassigned. Example: 10 h over two
        // 7.5 h caps with a 0.5 h minimum gives 40 units, minima 2+2 and 36 left, and the two
        // results sum to 10 h.
        for (int i : idx2) {
            if (rem <= 0) break;
            int add = Math.min(cu[i] - slots[i], rem);
            slots[i] += add;
            rem -= add;
        }

        double[] result = new double[n];
        for (int i = 0; i < n; i++) result[i] = slots[i] / 4.0;
        return result;
    }

    /**
     * Index list 0..n-1 for RNG.shuffle.
     */
    private static List<Integer> rangeList(int n) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(i);
        return l;
    }

    // ── Schichtdaten ─────────────────────────────────────────────────────────

    private static class Shift {
        /**
         * Times are minutes from midnight of the shift's own day; a night shift's break and end
         * can exceed 1440, meaning the next morning.
         */
        int    startMin;
        int    endMin;
        Integer breakStartMin;   // null wenn kein Pausenfenster
        Integer breakEndMin;
        /**
         * Hours worked without the break; sundayH is the part of workH booked as Sunday hours.
         */
        double workH;
        double sundayH;
    }

    /** 1 oder 2 [start, end] Intervalle für eine verpflichtende Pause berücksichtigte Schicht. */
    private static List<int[]> shiftIntervals(Shift s) {
        // Splitting at the break keeps those 30 minutes out of windowHours' counts.
        if (s.breakStartMin != null)
            return List.of(
                new int[]{ s.startMin,          s.breakStartMin },
                new int[]{ s.breakEndMin,       s.endMin }
            );
        return List.of(new int[]{ s.startMin, s.endMin });
    }

    // ── buildNightShift(targetNightH, rng) ───────────────────────────────────

    private static Shift buildNightShift(double targetNightH, RNG rng) {
        // Clamped to 0.25–7.5 h, so even a tiny share produces a shift and no shift exceeds the
        // per-shift night cap.
        double tNight = Math.min(NIGHT_CAP_PER_SHIFT, Math.max(0.25, targetNightH));

        // Vorlauf vor 22:00 auf max. 2 h und die Schicht samt Pause auf 8 h begrenzen; immer auf 15 Min gerundet.
        int baseNightMin  = (int) Math.round(tNight * 60);
        // Room for work before 22:00 within 8 h including a 30-minute break; a 7.5 h night leaves
        // 0, and a 4 h night leaves 210 minutes, capped to 120.
        int roomForPrel   = Math.max(0, 480 - baseNightMin - 30);
        int maxPrelMin    = Math.min(120, floorTo15(roomForPrel));
        int prelMin       = rng.int15(0, maxPrelMin);

        // The night part begins at 22:00 and any prelude moves the start earlier; because prelude
        // + night + 30 ≤ 480 and night ≤ 450, the end is never after 06:00 (1800).
        int startMin       = NIGHT_START - prelMin;
        int totalPureWork  = prelMin + baseNightMin;

        // A break is required above 6 h of work, and here that work includes the prelude.
        boolean needBreak = totalPureWork > 360;
        Integer bStart = null, bEnd = null;

        if (needBreak) {
            int lo = 240;
            int hi = Math.min(360, totalPureWork - 30);
            // The break starts 4 to 6 h after a start no earlier than 20:00, so it lies inside the
            // night window and night minutes equal baseNightMin. A 7.5 h night starts at 22:00,
            // breaks between 02:00 and 04:00, and ends at 06:00.
            bStart = roundTo15(startMin + rng.int15(Math.max(0, lo), Math.max(lo, hi)));
            bEnd   = bStart + 30;
        }

        int endMin = startMin + totalPureWork + (needBreak ? 30 : 0);

        Shift sh = new Shift();
        sh.startMin      = startMin;
        sh.endMin        = endMin;
        sh.breakStartMin = bStart;
        sh.breakEndMin   = bEnd;
        // workH includes the prelude, which windowHours counts as normal time.
        sh.workH         = (double) totalPureWork / 60;
        sh.sundayH       = 0;
        return sh;
    }

    // ── buildDayShift(targetWorkH, earliest, latestEnd, rng) ─────────────────

    private static Shift buildDayShift(double targetWorkH, double earliest, int latestEnd, RNG rng) {
        // Start no earlier than 06:00 or the rest-time limit, rounded up to 15 minutes; the end no
        // later than 22:00 or the next shift's rest limit. Returns null when that window is empty
        // or too short for the shift.
        int earlyMin = ceilTo15(Math.max(NORMAL_START, earliest));
        int endCap = Math.min(NIGHT_START, latestEnd);
        if (earlyMin >= endCap) return null;

        // Work is rounded to quarter hours before the 30-minute break for more than 6 h is added.
        int workMin   = (int) Math.round(targetWorkH * 4) * 15;
        boolean needBreak = targetWorkH > 6;
        int totalMin  = workMin + (needBreak ? 30 : 0);
        int latestStart = endCap - totalMin;

        if (latestStart < earlyMin) return null;

        // The start is random but at most 4 h after the earliest allowed start; 8 h from 06:00
        // needs 510 minutes, so latestStart is 810 and the start lies between 06:00 and 10:00.
        int startMin = rng.int15(earlyMin, Math.min(latestStart, earlyMin + 240));

        Integer bStart = null, bEnd = null;
        if (needBreak) {
            int lo = 240;
            int hi = Math.min(360, workMin - 30);
            // The break starts 4 to 6 h into the shift; an 8 h shift from 07:00 with offset 300
            // breaks 12:00–12:30 and ends at 15:30.
            bStart = roundTo15(startMin + rng.int15(Math.max(0, lo), Math.max(0, hi)));
            bEnd   = bStart + 30;
        }

        Shift sh = new Shift();
        sh.startMin      = startMin;
        sh.endMin        = startMin + totalMin;
        sh.breakStartMin = bStart;
        sh.breakEndMin   = bEnd;
        sh.workH         = targetWorkH;
        sh.sundayH       = 0;
        return sh;
    }

    // ── extendDayShift(sh, addH, latestEnd) ──────────────────────────────────

    private static void extendDayShift(Shift sh, double addH, int latestEnd) {
        // Requested extension in minutes, rounded to quarter hours.
        int rawAdd = (int) Math.round(addH * 4) * 15;
        int endCap = Math.min(NIGHT_START, latestEnd);
        // A break inserted below moves the end back by 30 min, so it has to fit under the cap too.
        if (sh.breakStartMin == null && sh.workH + rawAdd / 60.0 > 6) endCap -= 30;
        // Clamped between the current end and the cap, so the shift never shrinks; the actual
        // addition can be less than asked for, or zero.
        int newEnd = Math.max(sh.endMin, Math.min(sh.endMin + rawAdd, endCap));
        int actualAddMin = newEnd - sh.endMin;
        sh.endMin = newEnd;
        sh.workH  = Math.round((sh.workH + actualAddMin / 60.0) * 4) / 4.0;

        // Example: 09:00–14:00 (5 h) extended by 2 h with no later limit moves the cap to 21:30
        // and the end to 16:00 with workH 7, then the break goes in at 14:00–14:30 and the end
        // becomes 16:30.
        if (sh.workH > 6 && sh.breakStartMin == null) {
            // The break offset is the old work length, capped at 6 h, so the break sits where the
            // shift used to end.
            int off    = roundTo15(Math.min(360, Math.round((sh.workH - actualAddMin / 60.0) * 60)));
            sh.breakStartMin = sh.startMin + off;
            sh.breakEndMin   = sh.breakStartMin + 30;
            sh.endMin       += 30;
        }
    }

    // ── Haupt-Generatorfunktion ──────────────────────────────────────────────

    public static TimesheetResult generate(TimesheetInput input) {
        int    month       = input.month;
        int    year        = input.year;
        double totalHours  = input.totalHours;
        double nightHours  = input.nightHours;
        double sundayHours = input.sundayHours;

        // Seeded from the clock, so repeated calls with the same input produce different
        // timesheets.
        RNG rng = new RNG(System.currentTimeMillis() % Integer.MAX_VALUE);

        // The small tolerance absorbs floating-point noise in the sum.
        if (nightHours + sundayHours > totalHours + 0.001)
            throw new IllegalArgumentException("Gesamtstunden müssen ≥ Nacht- + Sonntagsstunden sein");

        Map<String, String> holidays = getHolidays(year, input.state);
        int daysInMonth = getDaysInMonth(year, month);

        List<Integer> allDays = new ArrayList<>();
        for (int i = 1; i <= daysInMonth; i++) allDays.add(i);

        // A missing or out-of-range start day falls back to day 1.
        int startTag = (input.startTag != null && input.startTag >= 1 && input.startTag <= daysInMonth)
            ? input.startTag : 1;

        List<Integer> sundays  = new ArrayList<>();
        List<Integer> weekdays = new ArrayList<>();

        // Days before the start, after the end, sick days and holidays are never planned;
        // Saturdays join the weekday pool.
        for (int d : allDays) {
            if (d < startTag) continue;
            if (input.endTag != null && d > input.endTag) continue;
            if (input.krankTage.contains(d)) continue;
            boolean isSun = getDayOfWeek(year, month, d) == 0;
            if (isHoliday(year, month, d, holidays)) continue;
            if (isSun) sundays.add(d);
            else       weekdays.add(d);
        }

        // ── 1. Nachttage ────────────────────────────────────────────────────

        List<Integer> nightPool = rng.shuffle(new ArrayList<>(weekdays));
        // Night days are counted at 7.5 h each and are limited to 40 % of the eligible weekdays;
        // 22 weekdays allow at most 8 nights.
        List<Integer> nightDays = pickWithCapacity(nightPool, d -> NIGHT_CAP_PER_SHIFT,
            nightHours, (int) Math.floor(weekdays.size() * 0.4));
        Collections.sort(nightDays);

        Set<Integer> blackoutDays = new HashSet<>();
        // A night ending at 06:00 pushes the next day's earliest start to 17:00 under the 11 h
        // rest, leaving 5 h before 22:00; days after a night therefore get a capacity of 4.5 h.
        for (int d : nightDays) blackoutDays.add(d + 1);

        Set<Integer> nightDaySet = new HashSet<>(nightDays);

        // ── 2. Sonntags- und normale Tage ───────────────────────────────────

        ToDoubleFunction<Integer> sundayCapOf = d -> blackoutDays.contains(d) ? 4.5 : 8.0;

        List<Integer> sundayPoolA = rng.shuffle(new ArrayList<>(
            sundays.stream().filter(d -> !blackoutDays.contains(d)).toList()));
        List<Integer> sundayPoolB = rng.shuffle(new ArrayList<>(
            sundays.stream().filter(d ->  blackoutDays.contains(d)).toList()));
        // Sundays that do not follow a night come first, so full-capacity days are chosen before
        // reduced ones.
        List<Integer> sundayPool  = new ArrayList<>(sundayPoolA);
        sundayPool.addAll(sundayPoolB);

        // At least three Sundays may be chosen, and more for larger targets: 20 h allows
        // ceil(20/6) = 4.
        int sundayMaxCount = (int) Math.max(3, Math.ceil(sundayHours / 6.0));
        List<Integer> sundayDays = pickWithCapacity(sundayPool, sundayCapOf, sundayHours, sundayMaxCount);
        Collections.sort(sundayDays);

        Set<Integer> usedDays = new HashSet<>();
        usedDays.addAll(nightDaySet);
        usedDays.addAll(sundayDays);

        ToDoubleFunction<Integer> normalCapOf = d -> blackoutDays.contains(d) ? 4.5 : 8.0;
        // Normal hours before night prelude time is subtracted; step 5 corrects this.
        double provisionalNormal = Math.max(0, totalHours - nightHours - sundayHours);
        List<Integer> normalDays = new ArrayList<>();

        // ── Max. 6 aufeinanderfolgende Arbeitstage ───────────────────────────

        Set<Integer> prePlanned = new HashSet<>();
        prePlanned.addAll(nightDaySet);
        prePlanned.addAll(sundayDays);

        List<Integer> normalPoolA = rng.shuffle(new ArrayList<>(
            weekdays.stream().filter(d -> !usedDays.contains(d) && !blackoutDays.contains(d)).toList()));
        List<Integer> normalPoolB = rng.shuffle(new ArrayList<>(
            weekdays.stream().filter(d -> !usedDays.contains(d) &&  blackoutDays.contains(d)).toList()));
        List<Integer> normalPool  = new ArrayList<>(normalPoolA);
        normalPool.addAll(normalPoolB);

        // Days are accepted until their capacities cover 105 % of the normal target.
        double normalCapTotal = 0;
        for (int d : normalPool) {
            if (normalCapTotal >= provisionalNormal * 1.05) break;

            int run = 1;
            // Counts the unbroken run of planned days through d on both sides; with days 1–3 and
            // 5–7 planned, day 4 makes a run of 7 and is skipped.
            for (int x = d - 1; x >= d - 6 && prePlanned.contains(x); x--) run++;
            for (int x = d + 1; x <= d + 6 && prePlanned.contains(x); x++) run++;
            if (run > 6) continue;

            normalDays.add(d);
            // Added to prePlanned at once, so later candidates include it in their run count.
            prePlanned.add(d);
            normalCapTotal += normalCapOf.applyAsDouble(d);
        }
        Collections.sort(normalDays);

        // ── 3. Nachtschichten bauen ──────────────────────────────────────────

        Set<Integer> keptSet = new HashSet<>();
        keptSet.addAll(nightDaySet);
        keptSet.addAll(sundayDays);
        keptSet.addAll(normalDays);

        List<Integer> keptNightDays = new ArrayList<>(
            nightDays.stream().filter(keptSet::contains).toList());
        double[] nightCaps = new double[keptNightDays.size()];
        Arrays.fill(nightCaps, NIGHT_CAP_PER_SHIFT);

        // Each kept night gets at least min(0.5, average) h; with no night hours every entry stays
        // 0 and no night shift is built.
        double[] nightDist = (nightHours > 0 && !keptNightDays.isEmpty())
            ? distributeHours(nightHours, nightCaps,
                               Math.min(0.5, nightHours / keptNightDays.size()), rng)
            : new double[keptNightDays.size()];

        Map<Integer, Shift> shiftData = new LinkedHashMap<>();

        for (int i = 0; i < keptNightDays.size(); i++) {
            int day = keptNightDays.get(i);
            double tN = nightDist.length > i ? nightDist[i] : 0;
            if (tN > 0) shiftData.put(day, buildNightShift(tN, rng));
        }

        // Prelude time before 22:00 counts as work; summing it here lets step 5 lower the normal
        // target by that amount.
        double normalHFromNight = 0;
        for (int day : keptNightDays) {
            Shift s = shiftData.get(day);
            if (s != null) normalHFromNight += windowHours(shiftIntervals(s))[1];
        }
        normalHFromNight = Math.round(normalHFromNight * 4) / 4.0;

        // ── 4. Sonntagsschichten bauen ───────────────────────────────────────

        List<Integer> keptSundayDays = new ArrayList<>(
            sundayDays.stream().filter(keptSet::contains).toList());
        double[] sundayCaps = keptSundayDays.stream()
            .mapToDouble(sundayCapOf).toArray();

        double[] sundayDist = (sundayHours > 0 && !keptSundayDays.isEmpty())
            ? distributeHours(sundayHours, sundayCaps,
                               Math.min(0.5, sundayHours / keptSundayDays.size()), rng)
            : new double[keptSundayDays.size()];

        // Ruhezeit-Helfer
        // Returns the absolute minute, counted from the first of the month, at which the latest
        // shift in the three days before ends. Only shifts already in shiftData are seen, so build
        // order matters: nights first, then Sundays, then normal days in ascending order. The
        // large negative value means there is no earlier shift.
        IntUnaryOperator prevShiftEnd = day -> {
            for (int prev = day - 1; prev >= Math.max(1, day - 3); prev--) {
                Shift s = shiftData.get(prev);
                if (s != null) return ((prev - 1) * 1440) + s.endMin;
            }
            return -1073741824;
        };

        // Earliest start minute on a day that leaves 11 h after the previous shift, or 0. A night
        // ending at 06:00 on day 4 ends at absolute minute 3·1440 + 1800 = 6120, so day 5 gets
        // 6120 + 660 − 5760 = 1020, which is 17:00.
        IntUnaryOperator restNeededMin = day -> ceilTo15(Math.max(0,
            prevShiftEnd.applyAsInt(day) + 11 * 60 - ((day - 1) * 1440)));

        // Latest end minute on this day that still leaves 11 h before the shift already built on
        // the next day. Example: a Sunday shift starting at 06:00 gives 1440 + 360 − 660 = 1140,
        // which is 19:00 on the Saturday. Without a next shift there is no limit.
        IntUnaryOperator restLatestEnd = day -> {
            Shift next = shiftData.get(day + 1);
            return next == null ? Integer.MAX_VALUE : floorTo15(1440 + next.startMin - 11 * 60);
        };

        // Sunday shifts see the nights already in shiftData but not the normal days, which are
        // built afterwards.
        for (int i = 0; i < keptSundayDays.size(); i++) {
            int day = keptSundayDays.get(i);
            double tW = sundayDist.length > i ? sundayDist[i] : 0;
            if (tW <= 0) continue;

            Shift s = buildDayShift(tW, restNeededMin.applyAsInt(day), restLatestEnd.applyAsInt(day), rng);
            // A Sunday that cannot fit its shift is dropped, and its hours are left to the
            // correction step.
            if (s != null) { s.sundayH = tW; shiftData.put(day, s); }
        }

        // ── 5. Normale Tagesschichten bauen ──────────────────────────────────

        List<Integer> keptNormalDays = new ArrayList<>(
            normalDays.stream().filter(keptSet::contains).toList());
        double[] keptNormalCaps = keptNormalDays.stream()
            .mapToDouble(normalCapOf).toArray();

        // Example: a 100 h normal target with 3 h of night prelude time leaves 97 h for normal
        // days.
        double correctedNormal = Math.max(0, provisionalNormal - normalHFromNight);
        double[] normalDist = (correctedNormal > 0 && !keptNormalDays.isEmpty())
            ? distributeHours(correctedNormal, keptNormalCaps,
                               Math.min(0.5, correctedNormal / keptNormalDays.size()), rng)
            : new double[keptNormalDays.size()];

        for (int i = 0; i < keptNormalDays.size(); i++) {
            int day = keptNormalDays.get(i);
            // Capping at the day's capacity keeps days after a night at 4.5 h or less.
            double tW = Math.min(
                normalDist.length > i ? normalDist[i] : 0,
                normalCapOf.applyAsDouble(day)
            );
            // A share below a quarter hour produces no shift.
            if (tW < 0.25) continue;

            Shift s = buildDayShift(tW, restNeededMin.applyAsInt(day), restLatestEnd.applyAsInt(day), rng);
            if (s != null) shiftData.put(day, s);
        }

        // ── 6. Fehler beheben ───────────────────────────────────────────────

        double[] tally = tally(shiftData);
        double aW = tally[0], aN = tally[1], aS = tally[2];

        double dN = Math.round((nightHours  - aN) * 4) / 4.0;
        double dS = Math.round((sundayHours - aS) * 4) / 4.0;
        double dW = Math.round((totalHours  - aW) * 4) / 4.0;

        // Nacht-Unterdeckung
        if (dN >= 0.25) {
            // Only weekdays without any shift are tried for extra nights.
            Set<Integer> used = shiftData.keySet();
            List<Integer> spareNightPool = rng.shuffle(new ArrayList<>(
                weekdays.stream().filter(d -> !used.contains(d)).toList()));
            for (int day : spareNightPool) {
                if (dN < 0.25) break;
                double tN = Math.min(NIGHT_CAP_PER_SHIFT, dN);
                Shift sh = buildNightShift(tN, rng);
                // The night ends on the next morning, so it must leave 11 h before that day's shift.
                if (sh.endMin > restLatestEnd.applyAsInt(day)) continue;
                shiftData.put(day, sh);
                double[] wh = windowHours(shiftIntervals(sh));
                double actualN = wh[0];
                // The night shortfall shrinks by the measured night hours, and the total shrinks
                // by the full workH including the prelude.
                dN = Math.round((dN - actualN) * 4) / 4.0;
                dW = Math.round((dW - sh.workH) * 4) / 4.0;
            }
        }

        // Sonntags-Unterdeckung
        for (int day : rng.shuffle(new ArrayList<>(keptSundayDays))) {
            // The 0.125 threshold stops once less than half a quarter hour is missing.
            if (dS < 0.125) break;
            Shift sh = shiftData.get(day);
            if (sh == null) continue;
            // Room up to 8 h, rounded down to a quarter hour.
            double room = Math.floor((8.0 - sh.workH) * 4) / 4.0;
            if (room <= 0) continue;
            double add = Math.min(room, dS);
            double before = sh.workH;
            extendDayShift(sh, add, restLatestEnd.applyAsInt(day));
            // The caps in extendDayShift can add less than asked for; only what was added counts.
            add = sh.workH - before;
            sh.sundayH = sh.sundayH + add;
            dS = Math.round((dS - add) * 4) / 4.0;
            dW = Math.round((dW - add) * 4) / 4.0;
        }

        // Remaining Sunday hours go to unused Sundays, up to 8 h each; a Sunday whose shift does
        // not fit the rest limits is skipped.
        if (dS >= 0.25) {
            Set<Integer> used = shiftData.keySet();
            List<Integer> spareSundays = rng.shuffle(new ArrayList<>(
                sundays.stream().filter(d -> !used.contains(d)).toList()));
            for (int day : spareSundays) {
                if (dS < 0.25) break;
                double tW = Math.min(8.0, dS);
                Shift sh  = buildDayShift(tW, restNeededMin.applyAsInt(day), restLatestEnd.applyAsInt(day), rng);
                if (sh == null) continue;
                sh.sundayH = tW;
                shiftData.put(day, sh);
                dS = Math.round((dS - tW) * 4) / 4.0;
                dW = Math.round((dW - tW) * 4) / 4.0;
            }
        }

        // Normaler Stunden-Unterdeckung
        for (int day : rng.shuffle(new ArrayList<>(keptNormalDays))) {
            // Only normal days are extended here; night and Sunday shifts are left as they are.
            if (dW < 0.125) break;
            Shift sh = shiftData.get(day);
            if (sh == null) continue;
            double room = Math.floor((8.0 - sh.workH) * 4) / 4.0;
            if (room <= 0) continue;
            double add = Math.min(room, dW);
            double before = sh.workH;
            extendDayShift(sh, add, restLatestEnd.applyAsInt(day));
            add = sh.workH - before;
            dW = Math.round((dW - add) * 4) / 4.0;
        }

        // Unused weekdays that do not follow a night are tried before those that do, and those
        // after a night get at most 4.5 h.
        if (dW >= 0.25) {
            Set<Integer> used = shiftData.keySet();
            List<Integer> spareA = rng.shuffle(new ArrayList<>(
                weekdays.stream().filter(d -> !used.contains(d) && !blackoutDays.contains(d)).toList()));
            List<Integer> spareB = rng.shuffle(new ArrayList<>(
                weekdays.stream().filter(d -> !used.contains(d) &&  blackoutDays.contains(d)).toList()));
            List<Integer> spare = new ArrayList<>(spareA);
            spare.addAll(spareB);
            for (int day : spare) {
                if (dW < 0.25) break;
                double cap = blackoutDays.contains(day) ? 4.5 : 8.0;
                double tW  = Math.min(cap, dW);
                Shift  sh  = buildDayShift(tW, restNeededMin.applyAsInt(day), restLatestEnd.applyAsInt(day), rng);
                if (sh == null) continue;
                shiftData.put(day, sh);
                dW = Math.round((dW - sh.workH) * 4) / 4.0;
            }
        }

        // Zu viele Stunden: normale Schichten verkürzen
        if (dW < -0.124) {
            // Surplus in quarter hours.
            double excess = Math.round(-dW * 4) / 4.0;
            for (int day : rng.shuffle(new ArrayList<>(keptNormalDays))) {
                if (excess < 0.125) break;
                Shift sh = shiftData.get(day);
                if (sh == null || sh.workH < 0.5) continue;
                // Each shift keeps at least 0.25 h; an 8 h shift with 1 h of excess becomes 7 h
                // and ends 60 minutes earlier.
                double trim = Math.min(sh.workH - 0.25, excess);
                if (trim < 0.125) continue;
                sh.workH = Math.round((sh.workH - trim) * 4) / 4.0;
                sh.endMin -= (int) Math.round(trim * 60);
                excess = Math.round((excess - trim) * 4) / 4.0;
            }
        }

        // ── 7. Tabellenausgabe bauen ────────────────────────────────────────

        List<TimesheetRow> rows = new ArrayList<>();

        // Every calendar day gets a row, including days outside the start and end range, sick days
        // and holidays.
        for (int day : allDays) {
            int    dow      = getDayOfWeek(year, month, day);
            String dateStr  = formatDate(year, month, day);
            String weekday  = WEEKDAYS_DE[dow];
            String holidayName = holidays.get(year + "-" + pad(month) + "-" + pad(day));

            DayType dayType;
            if (holidayName != null)   dayType = DayType.HOLIDAY;
            else if (dow == 0)         dayType = DayType.SUNDAY;
            else if (dow == 6)         dayType = DayType.SATURDAY;
            else                       dayType = DayType.WORKDAY;

            TimesheetRow row = new TimesheetRow();
            row.date        = dateStr;
            row.weekday     = weekday;
            row.dayType     = dayType;
            row.holidayName = holidayName;
            row.krank       = input.krankTage.contains(day);

            Shift sh = shiftData.get(day);
            if (sh == null) {
                row.workHours  = 0;
                row.nightHours = 0;
                row.sundayHours = 0;
            } else {
                // Night hours are recomputed from the final intervals, so extended and added
                // nights show up here.
                double[] wh = windowHours(shiftIntervals(sh));
                double nightH = wh[0];
                row.startTime  = formatTime(sh.startMin);
                row.breakStart = sh.breakStartMin != null ? formatTime(sh.breakStartMin) : null;
                row.breakEnd   = sh.breakEndMin   != null ? formatTime(sh.breakEndMin)   : null;
                row.endTime    = formatTime(sh.endMin);
                row.workHours  = Math.round(sh.workH    * 4) / 4.0;
                row.nightHours = Math.round(nightH      * 4) / 4.0;
                row.sundayHours = Math.round(sh.sundayH * 4) / 4.0;
            }
            rows.add(row);
        }

        // Zusammenfassung
        double sumW = rows.stream().mapToDouble(r -> r.workHours).sum();
        double sumN = rows.stream().mapToDouble(r -> r.nightHours).sum();
        double sumS = rows.stream().mapToDouble(r -> r.sundayHours).sum();

        TimesheetSummary summary = new TimesheetSummary();
        summary.totalWorkHours   = Math.round(sumW * 4) / 4.0;
        summary.totalNightHours  = Math.round(sumN * 4) / 4.0;
        summary.totalSundayHours = Math.round(sumS * 4) / 4.0;

        TimesheetResult result = new TimesheetResult();
        result.rows    = rows;
        result.summary = summary;
        result.input   = input;
        return result;
    }

    // ── Intervall-Ergebnisse tallyieren ─────────────────────────────────────

    private static double[] tally(Map<Integer, Shift> shiftData) {
        // Uses the same measures as the rows: work and Sunday hours from the shift fields, night
        // hours from the intervals, and each total rounded to quarter hours.
        double w = 0, n = 0, s = 0;
        for (Shift sh : shiftData.values()) {
            w += sh.workH;
            double[] wh = windowHours(shiftIntervals(sh));
            n += wh[0];
            s += sh.sundayH;
        }
        return new double[]{
            Math.round(w * 4) / 4.0,
            Math.round(n * 4) / 4.0,
            Math.round(s * 4) / 4.0
        };
    }
}
