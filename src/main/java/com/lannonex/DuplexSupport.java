/*
 * Decides whether the shop can offer two-sided printing, and it requires every configured printer
 * to support it. Each printer is asked either over IPP, when the catalogue resolves it to a
 * network target, or through the host's Java print service. Answers are kept per stored name in a
 * thread-safe map for a fixed time, so repeated checks don't contact the printer. A probe that
 * throws falls back to the last cached answer.
 */
package com.lannonex;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.standard.Sides;

/**
 * Answers whether the shop's configured printers can print on both sides.
 *
 * <p>Two sources, in order:</p>
 * <ol>
 *   <li><b>IPP {@code Get-Printer-Attributes}</b> ({@code sides-supported})
 *       for network printers.</li>
 *   <li><b>The host's Java {@code PrintService}</b> for everything else.</li>
 * </ol>
 * <p>Results are cached per printer name for five minutes.</p>
 */
public final class DuplexSupport {

    /**
     * Five minutes in milliseconds (300000); an entry this old is probed again on the next call.
     */
    private static final long TTL_MS = 5 * 60 * 1000;
    /**
     * Keyed by the stored printer name exactly as it appears in settings. Entries are overwritten
     * and never removed.
     */
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    /**
     * at is the wall-clock time of the last probe attempt, whether it succeeded or failed.
     */
    private record Entry(boolean supported, long at) {}

    private DuplexSupport() {}

    /**
     * {@code true} only when each of the shop's configured printers can
     * duplex (mono and colour slots may name the same device). {@code false}
     * when any one cannot, or when none is configured.
     */
    public static boolean shopOffersDuplex() {
        ConfigurationManager cfg = ConfigurationManager.getInstance();
        // The LinkedHashSet drops the second name when both slots hold the same printer, so that
        // printer is probed once; the mono printer is checked first.
        Set<String> names = new LinkedHashSet<>();
        String bw = cfg.getBwPrinter();
        String colour = cfg.getColorPrinter();
        if (bw != null && !bw.isBlank()) names.add(bw);
        if (colour != null && !colour.isBlank()) names.add(colour);
        if (names.isEmpty()) return false;
        for (String name : names) {
            // Stops at the first printer without duplex. A printer whose probe throws counts as
            // no, unless an earlier probe said yes.
            if (!supported(name)) return false;
        }
        return true;
    }

    /**
     * Can this named printer print two-sided? IPP {@code sides-supported}
     * first for network printers, the host {@code PrintService} otherwise.
     * Cached 5 minutes.
     */
    public static boolean supported(String storedName) {
        if (storedName == null || storedName.isBlank()) return false;
        long now = System.currentTimeMillis();
        Entry cached = CACHE.get(storedName);
        // Example: an entry stored at t=0 is reused up to t=299999 ms, and at t=300000 the printer
        // is probed again.
        if (cached != null && now - cached.at < TTL_MS) {
            return cached.supported;
        }
        boolean value;
        try {
            value = probe(storedName);
        } catch (Exception e) {
            // A failed probe keeps the previous answer, or false if there is none.
            value = cached != null && cached.supported;
        }
        // The timestamp is refreshed even after a failed probe, so a previous answer from an
        // unreachable printer is kept for another full period before the next attempt.
        CACHE.put(storedName, new Entry(value, now));
        return value;
    }

    private static boolean probe(String storedName) throws Exception {
        PrinterTarget target = PrinterCatalog.resolve(storedName);
        if (target != null && target.isNetwork()) {
            IppStatusClient.Response r = IppStatusClient.getPrinterAttributes(
                    target.getHttpUrl(), target.getIppUri(), 3000, 6000);
            IppStatusClient.Group printer = r == null ? null : r.printer();
            // A null response or a missing printer group counts as no duplex.
            return printer != null && hasTwoSided(printer.strings("sides-supported"));
        }
        PrintService service = PrinterCatalog.findJavaService(storedName);
        if (service == null) return false;
        // The service must support the Sides category at all before specific values are asked
        // about. Either DUPLEX or TWO_SIDED_LONG_EDGE counts, checked for an auto-sensed input
        // stream with no extra attributes.
        if (!service.isAttributeCategorySupported(Sides.class)) return false;
        return service.isAttributeValueSupported(Sides.DUPLEX, DocFlavor.INPUT_STREAM.AUTOSENSE, null)
                || service.isAttributeValueSupported(Sides.TWO_SIDED_LONG_EDGE, DocFlavor.INPUT_STREAM.AUTOSENSE, null);
    }

    /**
     * Does an IPP {@code sides-supported} value list include any value
     * starting with {@code two-sided}?
     */
    static boolean hasTwoSided(Iterable<String> sidesSupported) {
        if (sidesSupported == null) return false;
        for (String s : sidesSupported) {
            // The prefix match accepts both two-sided-long-edge and two-sided-short-edge; null
            // entries are skipped.
            if (s != null && s.startsWith("two-sided")) return true;
        }
        return false;
    }
}
