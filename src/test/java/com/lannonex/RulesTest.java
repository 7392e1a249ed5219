/*
 * Pure unit checks with no printer or network. IPP replies are built in memory by a small encoder
 * (ipp, group, attribute, intBytes), decoded by IppStatusClient.parse, and the parsed Response is
 * fed to PrinterHealth.fromIpp. Other tests cover pickup code normalising and heartbeat form
 * encoding in APIManager, value clamping and print quality mapping in ConfigurationManager, and
 * parsing stored printer strings in PrinterTarget. The ConfigurationManager tests write the user
 * Preferences node for the package. Those changes outlast the test and are seen by later tests and
 * runs.
 */
package com.lannonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: printer classification, pickup codes, heartbeats, settings, stored printers. */
class RulesTest {

    // --- PrinterHealth.fromIpp --------------------------------------------------------------

    @Test
    void blockingPrinterStatesWinByPriorityAndStopPrinting() throws Exception {
        // The reply lists paper-empty before the jam, yet the state is "jam" and the jam issue
        // comes first. Both state and issue order follow priority, not the order in the reply.
        PrinterHealth jammed = PrinterHealth.fromIpp("P", printer(
                "printer-state-reasons", new String[] {"media-empty-report", "media-jam-error"}), null, 20);
        assertEquals("jam", jammed.getState());
        assertFalse(jammed.isReady());
        assertEquals(List.of("Paper is jammed.", "The printer is out of paper."), jammed.getIssues().subList(0, 2));

        // One marker at 0 is enough for "no_ink", even though the other marker is at 60.
        assertEquals("no_ink", PrinterHealth.fromIpp("P", printer("marker-levels", new int[] {60, 0}), null, 20).getState());
        // A printer that is not accepting jobs is "paused", even with no state reasons given.
        assertEquals("paused", PrinterHealth.fromIpp("P", printer("printer-is-accepting-jobs", false), null, 20).getState());
        // IPP state 5 (stopped) with an unrecognised reason gives "needs_service". The same reason
        // with state 3 (idle) is "ready".
        assertEquals("needs_service", PrinterHealth.fromIpp("P", printer(
                "printer-state", 5, "printer-state-reasons", "other"), null, 20).getState());
        assertEquals("ready", PrinterHealth.fromIpp("P", printer(
                "printer-state", 3, "printer-state-reasons", "other"), null, 20).getState());
        // A null printer Response, meaning no reply at all, is classified as "disconnected".
        assertEquals("disconnected", PrinterHealth.fromIpp("P", null, null, 20).getState());
    }

    @Test
    void lowSuppliesWarnButStillPrint() throws Exception {
        // Levels 80, 15 and -3: the negative value does not count as empty. The lowest real level,
        // 15, gives "ink_low" while the printer stays ready. Of 30 mono and 20 colour pages per
        // minute, the rated speed is 20.
        PrinterHealth low = PrinterHealth.fromIpp("P", printer(
                "printer-state-reasons", "none", "marker-levels", new int[] {80, 15, -3},
                "pages-per-minute", 30, "pages-per-minute-color", 20), null, 20);
        assertEquals("ink_low", low.getState());
        assertTrue(low.isReady());
        assertEquals(15, low.getInkLevel());
        assertEquals(20, low.getRatedPagesPerMinute());

        // A low-paper warning changes the state but, unlike paper out, does not stop printing.
        PrinterHealth paperLow = PrinterHealth.fromIpp("P", printer("printer-state-reasons", "media-low-warning"), null, 20);
        assertEquals("paper_low", paperLow.getState());
        assertTrue(paperLow.isReady());
    }

    @Test
    void queueCountsUnfinishedJobsPagesOrFallsBackToTheJobCount() throws Exception {
        // Job 1 is processing (state 5) with 10 impressions and 4 done, so 6 are left. Job 2 is
        // pending (state 3) with no count and adds 1. Job 3 is completed (state 9) and is skipped.
        // That gives 2 jobs and 7 pages.
        IppStatusClient.Response jobs = IppStatusClient.parse(ipp(0,
                group(2, "job-state", 5, "job-impressions", 10, "job-impressions-completed", 4),
                group(2, "job-state", 3),
                group(2, "job-state", 9, "job-impressions", 50)));
        // When a job list is supplied, it is used in place of the printer's queued-job-count of 7.
        PrinterHealth h = PrinterHealth.fromIpp("P", printer("queued-job-count", 7), jobs, 20);
        assertEquals(2, h.getQueueJobs());
        assertEquals(6 + 1, h.getQueuePages());

        // Without a job list, the job count falls back to queued-job-count, and pages stay 0
        // because nothing gives a page count.
        PrinterHealth noJobs = PrinterHealth.fromIpp("P", printer("queued-job-count", 7), null, 20);
        assertEquals(7, noJobs.getQueueJobs());
        assertEquals(0, noJobs.getQueuePages());
    }

    // --- IppStatusClient.parse --------------------------------------------------------------

    @Test
    void ippParseKeepsAdditionalValuesAndStopsAtTruncation() throws Exception {
        // The second keyword has an empty name, which in IPP marks an additional value. It must
        // join the first value as one list.
        IppStatusClient.Response r = printer("sides-supported", new String[] {"one-sided", "two-sided-long-edge"});
        assertTrue(r.isSuccess());
        assertEquals(List.of("one-sided", "two-sided-long-edge"), r.printer().strings("sides-supported"));

        // Status 0x0400 is not a success code. Cutting the last 4 bytes removes the end tag and
        // the tail of "Idle.", so the message is dropped while printer-state, read earlier,
        // survives.
        byte[] whole = ipp(0x0400, group(4, "printer-state", 3, "printer-state-message", "Idle."));
        byte[] cut = java.util.Arrays.copyOf(whole, whole.length - 4);
        IppStatusClient.Response partial = IppStatusClient.parse(cut);
        assertFalse(partial.isSuccess());
        assertEquals(3, partial.printer().integer("printer-state"));
        assertNull(partial.printer().string("printer-state-message"));

        // Three bytes are shorter than IPP's 8-byte header, so parse throws instead of returning
        // an empty Response.
        assertThrows(IOException.class, () -> IppStatusClient.parse(new byte[] {2, 0, 0}));
    }

    // --- APIManager ---------------------------------------------------------------------------

    @Test
    void pickupCodesAreNormalised() {
        // Surrounding text, lower case, a space or spaced dash as separator, a bare 8-character
        // code and no separator all normalise to "MOP-" plus the upper-cased code. Blank or null
        // input gives "".
        assertEquals("MOP-4F8A9B21", APIManager.extractPickupCode("  mop 4f8a9b21 "));
        assertEquals("MOP-4F8A9B21", APIManager.extractPickupCode("Ticket mop-4f8a9b21, thanks"));
        assertEquals("MOP-4F8A9B21", APIManager.extractPickupCode("MOP - 4f8a9b21"));
        assertEquals("MOP-4F8A9B21", APIManager.extractPickupCode("4f8a9b21"));
        assertEquals("MOP-4F8A9B21", APIManager.extractPickupCode("MOP4F8A9B21"));
        assertEquals("", APIManager.extractPickupCode("   "));
        assertEquals("", APIManager.extractPickupCode(null));
    }

    @Test
    void heartbeatCarriesThePrinterDiagnosisOrSaysNotConfigured() throws Exception {
        // With no snapshot, the printer is reported as not_configured with connected and ready
        // both 0. Spaces in the message are form-encoded as "+".
        String none = APIManager.buildHeartbeatParams(4, true, null, 0);
        assertEquals("stationery_id=4&status=online&app_version=1.5.3-desktop&printer_state=not_configured"
                + "&printer_connected=0&printer_ready=0&printer_message=No+printer+selected", none);

        // The '&' in the name must be encoded as %26 so it does not split the form. toner-low at
        // level 15 gives ink_low, and the one pending job with 25 impressions gives 1 job and 25
        // pages.
        PrinterHealth low = PrinterHealth.fromIpp("Front & Back", printer(
                "printer-state-reasons", "toner-low", "marker-levels", 15), IppStatusClient.parse(ipp(0,
                group(2, "job-state", 3, "job-impressions", 25))), 20);
        // With 12 as the last argument, the expected queue_wait_minutes for those 25 pages is 3.
        String params = APIManager.buildHeartbeatParams(4, false,
                new PrinterMonitor.Snapshot(List.of(low), 0L), 12);
        assertTrue(params.startsWith("stationery_id=4&status=offline&"), params);
        assertTrue(params.contains("&printer_name=Front+%26+Back&printer_connected=1&printer_ready=1&printer_state=ink_low&"), params);
        assertTrue(params.contains("&ink_low=1&ink_empty=0&paper_out=0&queue_jobs=1&queue_pages=25&queue_wait_minutes=3&ink_level=15"), params);

        // A printer known only to be connected has no ink reading, so the ink_level key is left
        // out entirely.
        PrinterHealth unknownInk = PrinterHealth.connectedWithoutDetail("P");
        assertFalse(APIManager.buildHeartbeatParams(4, true,
                new PrinterMonitor.Snapshot(List.of(unknownInk), 0L), 0).contains("ink_level"));
    }

    // --- ConfigurationManager ---------------------------------------------------------------

    @Test
    void printerSpeedIsClampedOnWriteAndRead() {
        ConfigurationManager cfg = ConfigurationManager.getInstance();
        // Writes are clamped to 0..500: 900 is stored as 500 and -5 as 0.
        cfg.setPagesPerMinute(900);
        assertEquals(500, cfg.getPagesPerMinute());
        cfg.setPagesPerMinute(-5);
        assertEquals(0, cfg.getPagesPerMinute());
        // Writing the raw preference skips the setter, and the getter still clamps -40 to 0.
        Preferences.userNodeForPackage(ConfigurationManager.class).putInt("pagesPerMinute", -40);
        assertEquals(0, cfg.getPagesPerMinute());
    }

    @Test
    void printQualityMapsToIppCodesAndGreyResolution() {
        ConfigurationManager cfg = ConfigurationManager.getInstance();
        Preferences prefs = Preferences.userNodeForPackage(ConfigurationManager.class);
        // Without the printQualityChosen key, a stored "Draft" is ignored and "High" is reported.
        prefs.remove("printQualityChosen");
        prefs.put("printQuality", "Draft");
        assertEquals("High", cfg.getPrintQuality()); // never chosen

        // Mapping to IPP print-quality codes: "Draft (fast)" gives 3 (draft) at 150 dpi grey. "
        // NORMAL " is trimmed and matched case-insensitively to 4 at 200 dpi. "Best" gives the
        // code "normal", and an empty value gives 5 (high) at 360 dpi.
        cfg.setPrintQuality("Draft (fast)");
        assertEquals(3, cfg.getIppPrintQuality());
        assertEquals(150, cfg.getGrayRenderDpi());
        cfg.setPrintQuality(" NORMAL ");
        assertEquals(4, cfg.getIppPrintQuality());
        assertEquals(200, cfg.getGrayRenderDpi());
        cfg.setPrintQuality("Best");
        assertEquals("normal", cfg.getPrintQualityCode());
        cfg.setPrintQuality("");
        assertEquals(5, cfg.getIppPrintQuality());
        assertEquals(360, cfg.getGrayRenderDpi());
    }

    // --- PrinterTarget.fromStored -----------------------------------------------------------

    @Test
    void storedPrinterEntriesBecomeTargets() {
        // ipps is stored as ipp with port 631 made explicit, and the status page URL uses http on
        // the same host and port.
        PrinterTarget ipps = PrinterTarget.fromStored("ipps://printer.example/ipp/print");
        assertTrue(ipps.isNetwork());
        assertEquals("ipp://printer.example:631/ipp/print", ipps.getStoredName());
        assertEquals("http://printer.example:631/ipp/print", ipps.getHttpUrl());
        // A bare trailing slash becomes the path /ipp/print. An underscore in a host name is kept
        // as it is.
        assertEquals("ipp://printer.example:8631/ipp/print", PrinterTarget.fromStored("ipp://printer.example:8631/").getStoredName());
        assertEquals("ipp://office_printer.local:8631/ipp/print",
                PrinterTarget.fromStored("ipp://office_printer.local:8631/ipp/print").getStoredName());

        // The piped form is host|port|path|label; it becomes an ipp URI, and the label reads
        // "label (host) [Network]".
        PrinterTarget piped = PrinterTarget.fromStored("printer.example|9100|/queue|Front Desk");
        assertEquals("ipp://printer.example:9100/queue", piped.getStoredName());
        assertEquals("Front Desk (printer.example) [Network]", piped.getLabel());
        // A port that is not a number falls back to 631.
        assertEquals(631, PrinterTarget.fromStored("printer.example|abc|q").getPort());

        // A plain name is an installed queue. Entries that cannot form a valid URI, such as one
        // with a space in the host, keep their text unchanged. A blank entry gives null.
        assertFalse(PrinterTarget.fromStored("Office Laser").isNetwork());
        assertEquals("a b|1|x", PrinterTarget.fromStored("a b|1|x").getStoredName());
        assertEquals("ipp://bad host/x", PrinterTarget.fromStored("ipp://bad host/x").getStoredName());
        assertNull(PrinterTarget.fromStored("  "));
    }

    // --- a small IPP encoder for the replies above ---------------------------------------------

    private static IppStatusClient.Response printer(Object... nameValues) throws IOException {
        // Tag 4 is IPP's printer-attributes group, the group printer() and PrinterHealth read
        // from.
        return IppStatusClient.parse(ipp(0, group(4, nameValues)));
    }

    private static byte[] ipp(int status, byte[]... groups) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is IPP version 2.0, a two-byte big-endian status, request id 1, then an empty
        // operation-attributes group (tag 1).
        out.writeBytes(new byte[] {2, 0, (byte) (status >> 8), (byte) status, 0, 0, 0, 1, 1});
        for (byte[] g : groups) out.writeBytes(g);
        // 3 is IPP's end-of-attributes tag; every reply built here ends with it.
        out.write(3);
        return out.toByteArray();
    }

    private static byte[] group(int tag, Object... nameValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        for (int i = 0; i < nameValues.length; i += 2) {
            String name = (String) nameValues[i];
            Object v = nameValues[i + 1];
            // For an array, only the first value carries the name; the rest get an empty name,
            // which IPP reads as additional values of the same attribute.
            if (v instanceof int[] ints) {
                // The value tags are 0x21 for integer, 0x22 for boolean and 0x44 for keyword. A
                // plain String is also written as a keyword.
                for (int j = 0; j < ints.length; j++) attribute(out, 0x21, j == 0 ? name : "", intBytes(ints[j]));
            } else if (v instanceof String[] words) {
                for (int j = 0; j < words.length; j++) attribute(out, 0x44, j == 0 ? name : "", words[j].getBytes(StandardCharsets.UTF_8));
            } else if (v instanceof Integer n) {
                attribute(out, 0x21, name, intBytes(n));
            } else if (v instanceof Boolean b) {
                attribute(out, 0x22, name, new byte[] {(byte) (b ? 1 : 0)});
            } else {
                attribute(out, 0x44, name, ((String) v).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    private static void attribute(ByteArrayOutputStream out, int tag, String name, byte[] value) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(tag);
        // Name and value lengths are two big-endian bytes, and write(int) keeps only the low 8
        // bits of each.
        out.write(n.length >> 8);
        out.write(n.length);
        out.writeBytes(n);
        out.write(value.length >> 8);
        out.write(value.length);
        out.writeBytes(value);
    }

    private static byte[] intBytes(int v) {
        // An IPP integer is 4 bytes, most significant first: 3 becomes 00 00 00 03.
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
