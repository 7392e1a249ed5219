/*
 * Immutable record of one printer queue job that cleans its inputs in the constructor, so the text
 * getters never return null and page counts are never negative, then derives remaining pages,
 * progress text and a coarse status label from those cleaned values.
 */
package com.lannonex;

/**
 * One job in a printer queue.
 */
public class PrintQueueJob {

    private final int id;
    private final String printerName;
    private final String document;
    private final String owner;
    private final String status;
    private final int totalPages;
    private final int pagesPrinted;
    private final String submitted;

    public PrintQueueJob(int id, String printerName, String document, String owner,
                         String status, int totalPages, int pagesPrinted, String submitted) {
        this.id = id;
        this.printerName = printerName == null ? "" : printerName;
        this.document = document == null || document.isBlank() ? "Untitled document" : document;
        this.owner = owner == null ? "" : owner;
        this.status = status == null || status.isBlank() ? "Waiting" : status;
        // Negative counts are clamped to zero, and a total of zero is what the helpers below treat
        // as an unknown page count.
        this.totalPages = Math.max(0, totalPages);
        this.pagesPrinted = Math.max(0, pagesPrinted);
        this.submitted = submitted == null ? "" : submitted;
    }

    public int getId() {
        return id;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getDocument() {
        return document;
    }

    public String getOwner() {
        return owner;
    }

    public String getStatus() {
        return status;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getPagesPrinted() {
        return pagesPrinted;
    }

    public String getSubmitted() {
        return submitted;
    }

    /** Pages this job still needs to print; counts as one page when the total is unknown. */
    public int getRemainingPages() {
        if (totalPages <= 0) {
            return 1;
        }
        // pagesPrinted may exceed totalPages; for example, 5 printed of 3 gives 0 rather than -2.
        return Math.max(0, totalPages - pagesPrinted);
    }

    /** Short progress text for the UI. */
    public String getProgress() {
        if (totalPages <= 0) {
            // With no known total, 4 printed shows "4 printed", while nothing printed shows an em
            // dash.
            return pagesPrinted > 0 ? pagesPrinted + " printed" : "\u2014";
        }
        return pagesPrinted + " / " + totalPages;
    }

    /** Normalized queue state for display. */
    public String getFriendlyStatus() {
        String s = status.trim();
        if (s.isEmpty()) {
            return "Waiting";
        }
        // The keyword checks run in order and the first match wins, so "Paused - Error" becomes
        // Error and "Printing, Paused" becomes Printing.
        String lower = s.toLowerCase();
        if (lower.contains("error")) {
            return "Error";
        }
        if (lower.contains("printing")) {
            return "Printing";
        }
        if (lower.contains("paused")) {
            return "Paused";
        }
        if (lower.contains("spooling")) {
            return "Spooling";
        }
        if (lower.contains("deleting")) {
            return "Cancelling";
        }
        // A status containing none of the keywords is returned trimmed, in its original case.
        return s;
    }
}
