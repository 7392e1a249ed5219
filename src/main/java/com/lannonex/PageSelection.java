package com.lannonex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Parses a requested page scope ("1-5", "2,4,6-10") and produces a PDF
 * containing only those pages.
 */
public final class PageSelection {

    private PageSelection() {}

    /** Parsed 1-based page list, ascending and de-duplicated. Invalid parts are ignored. */
    public static List<Integer> parse(String spec, int totalPages) {
        List<Integer> pages = new ArrayList<>();
        if (spec == null) return pages;
        String s = spec.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("all")) return pages;

        TreeSet<Integer> set = new TreeSet<>();
        for (String part : s.split("[\\s,]+")) {
            if (part.isEmpty()) continue;
            if (part.matches("\\d+-\\d+")) {
                String[] ends = part.split("-");
                long from = Long.parseLong(ends[0]);
                long to   = Long.parseLong(ends[1]);
                if (from < 1 || to < from || to - from > 500) continue;
                for (long p = from; p <= to && p <= totalPages; p++) set.add((int) p);
            } else if (part.matches("\\d{1,9}")) {
                int p = Integer.parseInt(part);
                if (p >= 1 && p <= totalPages) set.add(p);
            }
        }
        pages.addAll(set);
        return pages;
    }

    /**
     * Returns a new PDF next to the original containing only the selected
     * pages, or the original file untouched if nothing (or everything) was
     * selected.
     */
    public static File apply(File pdf, String spec) throws IOException {
        if (spec == null || spec.trim().isEmpty()) {
            return pdf;
        }
        try (PDDocument source = PDDocument.load(pdf)) {
            int total = source.getNumberOfPages();
            List<Integer> keep = parse(spec, total);
            if (keep.isEmpty() || keep.size() >= total) {
                return pdf; // nothing selected, or everything — keep the file as-is
            }

            // Drop from the end so earlier indices stay valid.
            for (int p = total; p >= 1; p--) {
                if (!keep.contains(p)) {
                    source.removePage(p - 1);
                }
            }

            String base = pdf.getName().replaceFirst("\\.pdf$", "");
            File out = new File(pdf.getParentFile(), base + "_selected.pdf");
            source.save(out);
            return out;
        }
    }
}
