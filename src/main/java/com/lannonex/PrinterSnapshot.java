/*
 * Collects the health records of several printers and answers overall questions about them, such
 * as the combined level, a state code, queue totals and the lowest ink level. Callers add records
 * with add, then use the query methods. Almost every query first narrows the list through
 * getConfiguredPrinters, so printers that are not configured are left out of the results. Where
 * one printer has to stand for the whole set, getWorstPrinter picks it by comparing level
 * ordinals.
 */
package com.lannonex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Aggregated printer health across all configured printers.
 */
public class PrinterSnapshot {
    /**
     * Keeps non-null records in the order they were added; getPrinters returns this same list, so
     * a caller that changes it changes the snapshot.
     */
    private final List<PrinterHealth> printers = new ArrayList<>();
    /**
     * Set once when the snapshot is built, in epoch milliseconds, not when the printers are added.
     */
    private final long checkedAt = System.currentTimeMillis();

    public void add(PrinterHealth h) {
        if (h != null) printers.add(h);
    }

    public List<PrinterHealth> getPrinters() {
        return printers;
    }
    public long getCheckedAt() {
        return checkedAt;
    }

    /**
     * Builds a new filtered list on each call, so the methods below that call it more than once
     * repeat the scan.
     */
    public List<PrinterHealth> getConfiguredPrinters() {
        List<PrinterHealth> out = new ArrayList<>();
        for (PrinterHealth h : printers) {
            if (h.isConfigured()) out.add(h);
        }
        return out;
    }

    public boolean hasConfiguredPrinter() {
        return !getConfiguredPrinters().isEmpty();
    }

    /**
     * Only true when at least one printer is configured and every configured printer reports
     * ready; an empty set counts as not ready.
     */
    public boolean isReady() {
        List<PrinterHealth> printers = getConfiguredPrinters();
        if (printers.isEmpty()) return false;
        for (PrinterHealth h : printers) {
            if (!h.isReady()) return false;
        }
        return true;
    }

    /**
     * Unlike isReady, one configured printer that is both installed and connected is enough.
     */
    public boolean isConnected() {
        for (PrinterHealth h : getConfiguredPrinters()) {
            if (h.isInstalled() && h.isConnected()) return true;
        }
        return false;
    }

    /**
     * Treats a higher level ordinal as worse; a later printer replaces the current pick only when
     * its ordinal is strictly greater, so on a tie the first one added wins. With no configured
     * printer it falls back to the first record, or returns null when there are none.
     */
    public PrinterHealth getWorstPrinter() {
        PrinterHealth worst = null;
        for (PrinterHealth h : getConfiguredPrinters()) {
            if (worst == null || h.getLevel().ordinal() > worst.getLevel().ordinal()) {
                worst = h;
            }
        }
        if (worst == null && !printers.isEmpty()) {
            worst = printers.get(0);
        }
        return worst;
    }

    /**
     * Starts from OK and keeps the highest ordinal seen, so the result is never below OK once a
     * printer is configured.
     */
    public PrinterHealth.Level getLevel() {
        if (!hasConfiguredPrinter()) return PrinterHealth.Level.UNKNOWN;
        PrinterHealth.Level worst = PrinterHealth.Level.OK;
        for (PrinterHealth h : getConfiguredPrinters()) {
            if (h.getLevel().ordinal() > worst.ordinal()) {
                worst = h.getLevel();
            }
        }
        return worst;
    }

    public boolean isInkEmpty() {
        for (PrinterHealth h : getConfiguredPrinters()) {
            if (h.isInkEmpty()) return true;
        }
        return false;
    }

    /**
     * Counts either ink-low flag on any configured printer.
     */
    public boolean isInkLow() {
        for (PrinterHealth h : getConfiguredPrinters()) {
            if (h.isInkLow() || h.isInkLevelLow()) return true;
        }
        return false;
    }

    public boolean isPaperOut() {
        for (PrinterHealth h : getConfiguredPrinters()) {
            if (h.isPaperOut()) return true;
        }
        return false;
    }

    /**
     * Ignores printers that give no level; for levels 40, null and 15 the result is 15, and it is
     * null when no printer reports one.
     */
    public Integer getInkLevel() {
        Integer lowest = null;
        for (PrinterHealth h : getConfiguredPrinters()) {
            Integer level = h.getInkLevel();
            if (level == null) continue;
            if (lowest == null || level < lowest) {
                lowest = level;
            }
        }
        return lowest;
    }

    public List<PrintQueueJob> getJobs() {
        List<PrintQueueJob> out = new ArrayList<>();
        for (PrinterHealth h : getConfiguredPrinters()) {
            out.addAll(h.getJobs());
        }
        return out;
    }

    public int getQueueJobCount() {
        int count = 0;
        for (PrinterHealth h : getConfiguredPrinters()) {
            count += h.getQueueJobCount();
        }
        return count;
    }

    public int getQueuePages() {
        int pages = 0;
        for (PrinterHealth h : getConfiguredPrinters()) {
            pages += h.getQueuePages();
        }
        return pages;
    }

    /**
     * Rounds up and gives at least one minute whenever pages are queued; for example 25 pages at
     * 10 pages per minute gives ceil(2.5) = 3, and 1 page gives 1. The rate is raised to at least
     * 1, which stops a division by zero.
     */
    public int getQueueWaitMinutes() {
        int pages = getQueuePages();
        if (pages <= 0) return 0;
        int ppm = Math.max(1, ConfigurationManager.getInstance().getPagesPerMinute());
        return Math.max(1, (int) Math.ceil(pages / (double) ppm));
    }

    /**
     * The order of the checks sets priority: missing or disconnected printers come first, then
     * hard faults such as a jam, no paper or no ink, then paused, and the low-ink and low-paper
     * warnings only when nothing worse applies on the worst printer.
     */
    public String getStateCode() {
        if (!hasConfiguredPrinter()) return "not_configured";
        PrinterHealth worst = getWorstPrinter();
        if (worst == null) return "unknown";
        if (!worst.isInstalled()) return "not_found";
        if (!worst.isConnected()) return "disconnected";
        if (worst.isPaperJam()) return "jam";
        if (worst.isPaperOut()) return "no_paper";
        if (worst.isInkEmpty()) return "no_ink";
        if (worst.isDoorOpen()) return "door_open";
        if (worst.isNeedsService()) return "needs_service";
        if (worst.isPaused() || !worst.isAcceptingJobs()) return "paused";
        if (worst.isInkLow() || worst.isInkLevelLow()) return "ink_low";
        if (worst.isPaperLow()) return "paper_low";
        return "ready";
    }

    public String getHeadline() {
        if (!hasConfiguredPrinter()) return "No printer selected";
        PrinterHealth worst = getWorstPrinter();
        if (worst == null) return "Unknown";
        return worst.getHeadline();
    }

    /**
     * The linked set drops an issue text that repeats across printers and keeps the order in which
     * each was first seen; with no issues the result is an empty string.
     */
    public String getIssueText() {
        Set<String> all = new LinkedHashSet<>();
        for (PrinterHealth h : getConfiguredPrinters()) {
            all.addAll(h.getIssues());
        }
        return String.join("; ", all);
    }
}
