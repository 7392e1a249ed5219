/*
 * Turns raw printer status into one immutable snapshot with a single state, a headline, a list of
 * issue sentences, supply flags and queue depth. The two parsers, fromIpp and fromWindows, each
 * fill a private Builder with boolean conditions and counts. They then call its classify method,
 * which picks the worst condition as the state, writes the issue sentences and headline, and
 * builds the instance. The simpler factories for no printer, an unreachable printer and a printer
 * without detail set state and headline themselves and skip classify. Callers then read isReady,
 * which lets low supplies through and stops on every state in BLOCKING.
 */
package com.lannonex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Immutable snapshot of a printer's condition.
 *
 * <p>Two sources feed it:</p>
 * <ul>
 *   <li>{@link #fromIpp} — a printer queried with IPP (printer attributes plus
 *       an optional job list). Gives ink/toner level and queue depth.</li>
 *   <li>{@link #fromWindows} — an installed printer, described by Windows.
 *       Reports jam / out-of-paper / no-ink / door-open and queue depth, but
 *       not fill levels.</li>
 * </ul>
 *
 * <p>The instance is immutable; nothing mutates a {@code PrinterHealth} after
 * construction.</p>
 */
public final class PrinterHealth {

    /* ------------------------------------------------------------------ *
     * Condition states, best (safe to print) to worst.
     * ------------------------------------------------------------------ */

    /** No problems detected — safe to print. */
    public static final String READY = "ready";
    /** Printing is possible; a supply is just running low. */
    public static final String INK_LOW = "ink_low";
    /**
     * Like INK_LOW, this state is not in BLOCKING, so isReady still returns true for it.
     */
    public static final String PAPER_LOW = "paper_low";

    /** Hard blockers — do not print. */
    public static final String NO_INK = "no_ink";
    public static final String NO_PAPER = "no_paper";
    public static final String JAM = "jam";
    public static final String DOOR_OPEN = "door_open";
    public static final String PAUSED = "paused";
    public static final String NEEDS_SERVICE = "needs_service";
    /** Not reachable at all — printer off, cable out. */
    public static final String DISCONNECTED = "disconnected";
    /** No printer selected at all. */
    public static final String NOT_CONFIGURED = "not_configured";

    /** States that must block printing, in addition to reachability itself. */
    public static final Set<String> BLOCKING = Set.of(
            NO_INK, NO_PAPER, JAM, DOOR_OPEN, PAUSED, DISCONNECTED, NOT_CONFIGURED,
            NEEDS_SERVICE);

    /**
     * Never null, because the constructor turns a null label into an empty string.
     */
    private final String label;
    private final boolean reachable;
    /**
     * Always one of the state constants above; classify or a factory sets it, and isReady tests it
     * against BLOCKING.
     */
    private final String state;
    /**
     * Short summary chosen from state alone; for INK_LOW it includes the level when known, e.g.
     * "Ready, ink low (12%)".
     */
    private final String headline;
    /** Human-readable reasons behind {@link #state}, one short sentence each. */
    private final List<String> issues;

    /** Lowest supply level, 0–100, or null if unknown. */
    private final Integer inkLevel;
    /**
     * True whenever inkEmpty is true in both parsers, so an empty supply also counts as low.
     */
    private final boolean inkLow;
    private final boolean inkEmpty;
    /**
     * paperOut and paperLow are independent flags; classify ranks paperOut as a blocker and
     * paperLow as a soft state.
     */
    private final boolean paperOut;
    private final boolean paperLow;

    /** Jobs sitting in the printer's queue. */
    private final int queueJobs;
    /** Pages still to print across that queue. */
    private final int queuePages;

    /** Rated print speed from printer-attributes, pages per minute, if known. */
    private final Integer ratedPagesPerMinute;

    private PrinterHealth(Builder b) {
        this.label = b.label == null ? "" : b.label;
        this.reachable = b.reachable;
        this.state = b.state;
        this.headline = b.headline;
        // Copies the builder's list before wrapping it, so the snapshot's issues cannot change
        // later even though the Builder list is mutable.
        this.issues = Collections.unmodifiableList(new ArrayList<>(b.issues));
        this.inkLevel = b.inkLevel;
        this.inkLow = b.inkLow;
        this.inkEmpty = b.inkEmpty;
        this.paperOut = b.paperOut;
        this.paperLow = b.paperLow;
        this.queueJobs = b.queueJobs;
        this.queuePages = b.queuePages;
        this.ratedPagesPerMinute = b.ratedPpm;
    }

    /* ------------------------------------------------------------------ *
     * Accessors
     * ------------------------------------------------------------------ */

    public String getLabel() {
        return label;
    }

    public boolean isReachable() {
        return reachable;
    }

    public String getState() {
        return state;
    }

    public String getHeadline() {
        return headline;
    }

    public List<String> getIssues() {
        return issues;
    }

    /** Lowest supply level 0–100, or {@code null} when the printer didn't say. */
    public Integer getInkLevel() {
        return inkLevel;
    }

    public boolean isInkLow() {
        return inkLow;
    }

    public boolean isInkEmpty() {
        return inkEmpty;
    }

    public boolean isPaperOut() {
        return paperOut;
    }

    public boolean isPaperLow() {
        return paperLow;
    }

    public int getQueueJobs() {
        return queueJobs;
    }

    public int getQueuePages() {
        return queuePages;
    }

    public Integer getRatedPagesPerMinute() {
        return ratedPagesPerMinute;
    }

    /**
     * Safe to print — reachable and no hard blocker.
     * Low supplies do not count as a blocker.
     */
    public boolean isReady() {
        // Both conditions matter: a reachable printer in a blocking state and an unreachable one
        // both return false, while INK_LOW and PAPER_LOW pass.
        return reachable && !BLOCKING.contains(state);
    }

    /* ------------------------------------------------------------------ *
     * Factories
     * ------------------------------------------------------------------ */

    /** No printer has been chosen yet. */
    public static PrinterHealth notConfigured() {
        // Built directly rather than through classify, so the Settings hint is the only issue and
        // no condition flag is set.
        Builder b = new Builder("");
        b.reachable = false;
        b.state = NOT_CONFIGURED;
        b.headline = "No printer selected";
        b.issues.add("Choose a printer in Settings.");
        return new PrinterHealth(b);
    }

    /** We could not reach the printer at all. */
    public static PrinterHealth unreachable(String label, String reason) {
        Builder b = new Builder(label);
        b.reachable = false;
        b.state = DISCONNECTED;
        b.headline = "Printer is switched off or unplugged";
        // A null or blank reason leaves the issue list empty, and only the headline explains the
        // problem.
        if (reason != null && !reason.isBlank()) {
            b.issues.add(reason);
        }
        return new PrinterHealth(b);
    }

    /**
     * Reachable, but without status information. {@link #isReady()} stays
     * {@code true}.
     */
    public static PrinterHealth connectedWithoutDetail(String label) {
        // READY with every flag false, queue counts of zero and a null ink level, so isReady
        // returns true.
        Builder b = new Builder(label);
        b.reachable = true;
        b.state = READY;
        b.headline = "Connected (no ink or paper details available)";
        return new PrinterHealth(b);
    }

    /* ------------------------------------------------------------------ *
     * IPP — printer-state / supplies / jobs
     * ------------------------------------------------------------------ */

    /**
     * Build a health snapshot from an IPP Get-Printer-Attributes response plus
     * an optional Get-Jobs response.
     *
     * @param attributes     parsed Get-Printer-Attributes (printer-state,
     *                       printer-state-reasons, marker-levels, ...)
     * @param jobs           parsed Get-Jobs, or null if that query failed
     * @param inkLowPercent  a supply at or below this level is reported as low
     */
    public static PrinterHealth fromIpp(String label, IppStatusClient.Response attributes,
                                        IppStatusClient.Response jobs, int inkLowPercent) {
        // A null response, or one without a printer group, is reported as unreachable rather than
        // as a ready printer with no data.
        IppStatusClient.Group printer = attributes == null ? null : attributes.printer();
        if (printer == null) {
            return unreachable(label, "The printer did not describe itself.");
        }

        // Severity suffixes (-error/-warning/-report) are noise for classification.
        Set<String> reasons = new LinkedHashSet<>();
        for (String raw : printer.strings("printer-state-reasons")) {
            // Only one trailing suffix is removed, e.g. "toner-low-warning" becomes "toner-low";
            // the LinkedHashSet then merges "media-jam-error" and "media-jam-report" into one
            // entry while keeping the printer's order.
            String r = raw.replaceAll("-(error|warning|report)$", "");
            // "none" and empty entries mean no condition and are skipped, so they can never match
            // a keyword.
            if (!r.isBlank() && !r.equals("none")) {
                reasons.add(r);
            }
        }
        Integer ippState = printer.integer("printer-state");
        Boolean accepting = printer.bool("printer-is-accepting-jobs");

        Builder b = new Builder(label);
        b.reachable = true;

        // --- Ink / toner ------------------------------------------------
        // marker-levels is a parallel array with marker-low-levels; a level at
        // or under its own threshold is "low" by the printer's own account.
        List<Integer> levels = printer.integers("marker-levels");
        List<Integer> lowLevels = printer.integers("marker-low-levels");
        Integer minLevel = null;
        for (int level : levels) {
            // Values outside 0–100 are skipped, so markers without a real level do not count as
            // empty; e.g. levels [80, -3, 15] give minLevel 15, and a list with no valid entry
            // leaves it null.
            if (level >= 0 && level <= 100 && (minLevel == null || level < minLevel)) {
                minLevel = level;
            }
        }
        b.inkLevel = minLevel;

        boolean inkEmptyReason = anyOf(reasons, "toner-empty", "marker-supply-empty",
                "developer-empty", "ink-empty");
        boolean inkLowReason = anyOf(reasons, "toner-low", "marker-supply-low",
                "developer-low", "ink-low");

        // A reported level of exactly 0 counts as empty even when no empty reason is present.
        b.inkEmpty = inkEmptyReason || (minLevel != null && minLevel == 0);
        // Four independent sources can mark ink low; e.g. minLevel 15 with inkLowPercent 20 is low
        // by the caller's threshold even if no reason or per-marker threshold says so.
        b.inkLow = inkLowReason
                || b.inkEmpty
                || lowByThresholds(levels, lowLevels)
                || (minLevel != null && minLevel <= inkLowPercent);

        // --- Paper ------------------------------------------------------
        b.paperOut = anyOf(reasons, "media-empty", "media-needed", "input-tray-missing");
        b.paperLow = reasons.contains("media-low");
        b.jam = anyOf(reasons, "media-jam", "jam");
        b.doorOpen = anyOf(reasons, "cover-open", "door-open", "interlock-open");
        // An explicit false for printer-is-accepting-jobs also counts as paused; a missing
        // attribute (null) does not.
        b.paused = anyOf(reasons, "paused", "moving-to-paused")
                || (accepting != null && !accepting);
        b.offline = anyOf(reasons, "offline", "shutdown", "timed-out");
        // The reason "other" alone is too vague, so it only means service when printer-state is
        // also 5.
        b.needsService = anyOf(reasons, "service-request", "fuser-over-temp",
                "fuser-under-temp", "opc-life-over", "opc-near-eol",
                "output-area-full", "spool-area-full", "output-tray-missing")
                || (ippState != null && ippState == 5 /* stopped */
                && reasons.contains("other"));

        // --- Queue depth + rated speed ----------------------------------
        Integer ppm = printer.integer("pages-per-minute");
        Integer ppmColor = printer.integer("pages-per-minute-color");
        // The lower of the mono and colour rates wins, ignoring null and non-positive values: 30
        // and 20 give 20, null and 25 give 25, 0 and null give null.
        b.ratedPpm = positiveMin(ppm, ppmColor);

        // A failed or missing Get-Jobs response takes the else branch instead of being read as an
        // empty queue.
        if (jobs != null && jobs.isSuccess()) {
            int pages = 0;
            int count = 0;
            for (IppStatusClient.Group job : jobs.jobs()) {
                // A job with no job-state is kept in the count, since only states 7 and up are
                // skipped.
                Integer state = job.integer("job-state");
                // Job states 7 and up are finished and no longer in the queue.
                if (state != null && state >= 7) {
                    continue;
                }
                count++;
                // Impressions are preferred over media sheets for both the total and the completed
                // count.
                Integer total = firstNonNull(job.integer("job-impressions"),
                        job.integer("job-media-sheets"));
                Integer done = firstNonNull(job.integer("job-impressions-completed"),
                        job.integer("job-media-sheets-completed"));
                // Each job counts at least one page, and completed is clamped into 0..total: total
                // 10 with 4 done adds 6, no total and nothing done adds 1, and 12 done of 10 adds
                // 0.
                int t = total == null ? 1 : Math.max(total, 1);
                int d = done == null ? 0 : Math.max(0, Math.min(done, t));
                pages += t - d;
            }
            b.queueJobs = count;
            b.queuePages = pages;
        } else {
            // Without the job list, fall back to the attribute the printer
            // keeps for itself — count only, no page estimate.
            Integer queued = printer.integer("queued-job-count");
            // A negative count is clamped to 0, and the page estimate stays 0 because the job list
            // is unknown.
            b.queueJobs = queued == null ? 0 : Math.max(0, queued);
            b.queuePages = 0;
        }

        String message = printer.string("printer-state-message");
        if (message != null && !message.isBlank()) {
            // classify appends the trimmed message as the last issue unless it repeats one of the
            // standard sentences.
            b.extraMessage = message.trim();
        }

        return b.classify();
    }

    /* ------------------------------------------------------------------ *
     * Windows — any installed printer
     * ------------------------------------------------------------------ */

    /* Bits of the printer state bit mask. */
    private static final long PRINTER_STATUS_PAUSED = 0x00000001L;
    private static final long PRINTER_STATUS_ERROR = 0x00000002L;
    private static final long PRINTER_STATUS_PAPER_JAM = 0x00000008L;
    private static final long PRINTER_STATUS_PAPER_OUT = 0x00000010L;
    private static final long PRINTER_STATUS_PAPER_PROBLEM = 0x00000040L;
    private static final long PRINTER_STATUS_OFFLINE = 0x00000080L;
    private static final long PRINTER_STATUS_OUTPUT_BIN_FULL = 0x00000800L;
    private static final long PRINTER_STATUS_NOT_AVAILABLE = 0x00001000L;
    private static final long PRINTER_STATUS_TONER_LOW = 0x00020000L;
    private static final long PRINTER_STATUS_NO_TONER = 0x00040000L;
    private static final long PRINTER_STATUS_USER_INTERVENTION = 0x00100000L;
    private static final long PRINTER_STATUS_DOOR_OPEN = 0x00400000L;

    /**
     * Build a health snapshot from Windows' own view of a printer — the
     * printer state bits, the work-offline flag and the numeric status and
     * error codes. Fill levels stay unknown.
     *
     * @param printerState    printer state bit mask
     * @param printerStatus   printer status code (0 = unknown)
     * @param extendedStatus  extended printer status code, used in preference
     *                        to printerStatus when positive
     * @param workOffline     whether the printer is set to work offline
     * @param detectedError   detected error code (0 = unknown)
     * @param usbPresent      whether the USB port the printer hangs off is
     *                        present, or null if it could not be checked
     * @param queueJobs       jobs in the spooler queue
     * @param queuePages      pages still to print, summed across the queue
     */
    public static PrinterHealth fromWindows(String label, long printerState, int printerStatus,
                                            int extendedStatus, boolean workOffline,
                                            int detectedError, Boolean usbPresent,
                                            int queueJobs, int queuePages) {
        Builder b = new Builder(label);
        b.reachable = true;

        // The extended status is the richer signal; fall back to printerStatus
        // when it is zero.
        int status = extendedStatus > 0 ? extendedStatus : printerStatus;
        // Any one signal suffices: the work-offline flag, either offline bit in the state mask,
        // one of the listed status or error codes, or a USB check that returned false; a null
        // usbPresent is ignored.
        b.offline = workOffline
                || (printerState & (PRINTER_STATUS_OFFLINE | PRINTER_STATUS_NOT_AVAILABLE)) != 0
                || status == 7
                || status == 11
                || detectedError == 9
                || Boolean.FALSE.equals(usbPresent);

        b.jam = (printerState & PRINTER_STATUS_PAPER_JAM) != 0
                || detectedError == 8;
        // PAPER_PROBLEM is folded into paperOut, so any paper problem bit blocks printing as
        // NO_PAPER.
        b.paperOut = (printerState & (PRINTER_STATUS_PAPER_OUT | PRINTER_STATUS_PAPER_PROBLEM)) != 0
                || detectedError == 4;
        b.paperLow = detectedError == 3;
        b.inkEmpty = (printerState & PRINTER_STATUS_NO_TONER) != 0
                || detectedError == 6;
        // As in fromIpp, inkLow includes inkEmpty, and classify prints the low-ink sentence only
        // when ink is not empty.
        b.inkLow = b.inkEmpty
                || (printerState & PRINTER_STATUS_TONER_LOW) != 0
                || detectedError == 5;
        b.doorOpen = (printerState & PRINTER_STATUS_DOOR_OPEN) != 0
                || detectedError == 7;
        b.paused = (printerState & PRINTER_STATUS_PAUSED) != 0
                || status == 8;
        // The error bit, a full output bin and user intervention all fold into the single
        // needsService flag, as do the listed error and status codes.
        b.needsService = (printerState & (PRINTER_STATUS_ERROR
                | PRINTER_STATUS_OUTPUT_BIN_FULL | PRINTER_STATUS_USER_INTERVENTION)) != 0
                || detectedError == 10
                || detectedError == 11
                || status == 9
                || status == 6;

        // Negative counts from the caller are clamped to 0.
        b.queueJobs = Math.max(0, queueJobs);
        b.queuePages = Math.max(0, queuePages);

        // Set before classify runs, so this sentence lands after the standard offline sentence in
        // the issue list.
        if (Boolean.FALSE.equals(usbPresent)) {
            b.extraMessage = "The USB cable is unplugged or the printer is switched off.";
        }
        // An offline printer is reported as unreachable.
        if (b.offline) {
            b.reachable = false;
        }
        return b.classify();
    }

    /* ------------------------------------------------------------------ *
     * Internals
     * ------------------------------------------------------------------ */

    private static final class Builder {
        /**
         * The parsers and factories write these fields directly; the PrinterHealth constructor
         * then copies them into the immutable instance.
         */
        final String label;
        boolean reachable;
        /**
         * The READY default and empty headline hold only until classify or a factory overwrites
         * them.
         */
        String state = READY;
        String headline = "";
        final List<String> issues = new ArrayList<>();
        Integer inkLevel;
        boolean inkLow;
        boolean inkEmpty;
        boolean paperOut;
        boolean paperLow;
        boolean jam;
        boolean doorOpen;
        boolean paused;
        boolean offline;
        boolean needsService;
        int queueJobs;
        int queuePages;
        Integer ratedPpm;
        String extraMessage;

        Builder(String label) {
            this.label = label;
        }

        /** Hard problems outrank soft ones when choosing the single {@code state}. */
        PrinterHealth classify() {
            // The if-else chain is the priority order, so offline beats jam, jam beats paper out,
            // and so on down to paperLow; e.g. a jammed printer that is also paused gets JAM.
            if (offline) {
                state = DISCONNECTED;
            } else if (jam) {
                state = JAM;
            } else if (paperOut) {
                state = NO_PAPER;
            } else if (inkEmpty) {
                state = NO_INK;
            } else if (doorOpen) {
                state = DOOR_OPEN;
            } else if (needsService) {
                state = NEEDS_SERVICE;
            } else if (paused) {
                state = PAUSED;
            } else if (inkLow) {
                state = INK_LOW;
            } else if (paperLow) {
                state = PAPER_LOW;
            } else {
                state = READY;
            }

            // Issues are added for every true flag, not just the winning one, in a fixed order
            // that does not follow state; e.g. jam plus low paper yields both sentences.
            if (jam) {
                issues.add("Paper is jammed.");
            }
            if (paperOut) {
                issues.add("The printer is out of paper.");
            }
            if (inkEmpty) {
                issues.add("The printer is out of ink or toner.");
            }
            if (doorOpen) {
                issues.add("A cover or door is open.");
            }
            if (needsService) {
                issues.add("The printer needs attention or service.");
            }
            if (paused) {
                issues.add("The printer is paused or not accepting jobs.");
            }
            if (offline) {
                issues.add("The printer is offline.");
            }
            // Skipped when ink is empty, so the empty sentence is not followed by a redundant low
            // one; the level is shown when known, e.g. "Ink or toner is low (12%)."
            if (!inkEmpty && inkLow) {
                issues.add(inkLevel != null
                        ? "Ink or toner is low (" + inkLevel + "%)."
                        : "Ink or toner is low.");
            }
            if (paperLow) {
                issues.add("Paper is running low.");
            }
            // The contains check stops a printer message identical to a standard sentence from
            // appearing twice.
            if (extraMessage != null && !issues.contains(extraMessage)) {
                issues.add(extraMessage);
            }

            // The headline follows only the chosen state, so secondary conditions show up in the
            // issue list alone.
            headline = switch (state) {
                case READY -> "Ready to print";
                case INK_LOW -> inkLevel != null
                        ? "Ready, ink low (" + inkLevel + "%)" : "Ready, ink low";
                case PAPER_LOW -> "Ready, paper low";
                case JAM -> "Paper jam";
                case NO_PAPER -> "Out of paper";
                case NO_INK -> "Out of ink or toner";
                case DOOR_OPEN -> "Cover open";
                case PAUSED -> "Printer paused";
                case NEEDS_SERVICE -> "Printer needs attention";
                case DISCONNECTED -> "Printer is switched off or unplugged";
                default -> "Unknown";
            };

            // "DISCONNECTED" is as much a reachability fact as a state; keep
            // the two consistent so callers can read either.
            if (offline) {
                reachable = false;
            }
            return new PrinterHealth(this);
        }
    }

    /**
     * Exact, case-sensitive matches only; this works because fromIpp has already stripped the
     * severity suffixes from the reasons.
     */
    private static boolean anyOf(Set<String> reasons, String... keywords) {
        for (String k : keywords) {
            if (reasons.contains(k)) {
                return true;
            }
        }
        return false;
    }

    /** Compare marker-levels against marker-low-levels where both are present. */
    private static boolean lowByThresholds(List<Integer> levels, List<Integer> lowLevels) {
        // Entries are paired by index and the surplus of the longer list is ignored; e.g. levels
        // [50, 10] with lows [5, 15] is low because 10 ≤ 15, while a pair with either value
        // outside 0–100 is skipped.
        int pairs = Math.min(levels.size(), lowLevels.size());
        for (int i = 0; i < pairs; i++) {
            int level = levels.get(i);
            int low = lowLevels.get(i);
            if (level >= 0 && level <= 100 && low >= 0 && low <= 100 && level <= low) {
                return true;
            }
        }
        return false;
    }

    private static Integer positiveMin(Integer a, Integer b) {
        // Null and non-positive inputs are ignored, and the result is null only when both are
        // ignored.
        boolean aOk = a != null && a > 0;
        boolean bOk = b != null && b > 0;
        if (aOk && bOk) {
            return Math.min(a, b);
        }
        return aOk ? a : (bOk ? b : null);
    }

    private static Integer firstNonNull(Integer a, Integer b) {
        // When a is null, b is returned as is, which may itself be null.
        return a != null ? a : b;
    }

    @Override
    public String toString() {
        // The label may be empty, giving e.g. " [not_configured] No printer selected" for
        // notConfigured.
        return label + " [" + state + "] " + headline;
    }

    /** Trim and lower-case a string; null becomes empty. */
    static String norm(String s) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
