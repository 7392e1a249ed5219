/*
 * Sends real print jobs through PrintServiceManager to the printers named in StandIns: a duplex
 * network printer reached over IPP and an installed system queue. The print helper records the
 * spool folder, sends the job, then polls until a new or changed file appears; the test inspects
 * that file with PDFBox and ZXing. Other tests probe printer health with PrinterMonitor, list and
 * resolve printers with PrinterCatalog, and check DuplexSupport. Printer choices live in the
 * ConfigurationManager singleton, set once before all tests. The duplex test changes the colour
 * printer and puts it back in a finally block. waitUntilIdle keeps jobs one at a time.
 */
package com.lannonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/** Printing, printer health, discovery and duplex, against the printer stand-ins (stubs/printers.sh). */
class PrinterJobsTest {

    /**
     * Order files fetched by downloadFile are stored under this folder.
     */
    private final PrintServiceManager psm = new PrintServiceManager("target/downloads");
    private final ConfigurationManager cfg = ConfigurationManager.getInstance();

    @BeforeAll
    static void chooseThePrinters() {
        ConfigurationManager cfg = ConfigurationManager.getInstance();
        // Black-and-white goes to the duplex network printer and colour to the installed queue.
        // The tests read these back through cfg's getters rather than naming printers again.
        cfg.setBwPrinter(StandIns.DUPLEX_PRINTER);
        cfg.setColorPrinter(StandIns.CUPS_QUEUE);
        // This turns on the inline QR mark for short documents, which the first test decodes from
        // the printed output.
        cfg.setInlineMarkForShortDocsEnabled(true);
        cfg.setPrintQuality("Draft");
    }

    @Test
    void shortBlackAndWhiteOrderReachesTheNetworkPrinterGreyWithTheQrMark() throws Exception {
        // Each test signs in for itself because JUnit does not fix the order the tests run in.
        StandIns.signInShop();
        Order order = pendingOrder(101);
        // The marked copy is what gets printed; the received file is expected to have two pages,
        // with the QR code on the second.
        File marked = psm.createInlineMarkedDocument(order, psm.downloadFile(order));

        File received = print(marked, cfg.getBwPrinter(), order, false);
        // Confirming the order is what moves it out of the pending list. The checks after the PDF
        // inspection rely on this: the order must be gone from pending and be the first history
        // hit for its name.
        assertTrue(APIManager.confirmOrderPrinted(order.getOrderId()));

        try (PDDocument doc = PDDocument.load(received)) {
            assertEquals(2, doc.getNumberOfPages());
            for (PDPage page : doc.getPages()) {
                // Every image XObject on every page must be in DeviceGray, which shows the
                // black-and-white path turned images grey before sending.
                for (COSName name : page.getResources().getXObjectNames()) {
                    PDImageXObject image = (PDImageXObject) page.getResources().getXObject(name);
                    assertEquals("DeviceGray", image.getColorSpace().getName());
                }
            }
            // Page index 1, the second page, is rendered at 150 dpi. HybridBinarizer turns its
            // luminance into black and white bits so MultiFormatReader can find and decode the QR
            // code.
            BufferedImage last = new PDFRenderer(doc).renderImageWithDPI(1, 150);
            assertEquals("MOP-4F8A9B21", new MultiFormatReader().decode(new BinaryBitmap(
                    new HybridBinarizer(new BufferedImageLuminanceSource(last)))).getText());
        }
        assertTrue(APIManager.fetchPendingOrders().stream().noneMatch(o -> o.getOrderId() == 101));
        assertEquals(101, APIManager.fetchOrders("fetch_history", "Lecture notes").get(0).getOrderId());
    }

    @Test
    void boundOrderGetsTheCoverPageFirst() throws Exception {
        StandIns.signInShop();
        Order order = pendingOrder(102);
        File pdf = psm.downloadFile(order);
        // The cover page goes in front of the document. For this six-page order the printer should
        // receive 6 + 1 = 7 pages.
        File merged = psm.mergeDocuments(psm.createCoverPage(order), pdf);

        File received = print(merged, cfg.getBwPrinter(), order, false);
        try (PDDocument sent = PDDocument.load(merged); PDDocument got = PDDocument.load(received)) {
            assertEquals(7, got.getNumberOfPages());
            PDFTextStripper cover = new PDFTextStripper();
            // Only page 1, the cover, is extracted, and it is read from the merged file that was
            // sent.
            cover.setEndPage(1);
            String text = cover.getText(sent);
            assertTrue(text.contains("Document Serial: MOP-7C2D1E90"), text);
            assertTrue(text.contains("Specs: 6 Pages / 2 Copies / Binding (apply to each of 2 copies)"), text);
        }
    }

    @Test
    void colourOrderGoesThroughTheInstalledQueue() throws Exception {
        StandIns.signInShop();
        Order order = pendingOrder(103);
        File marked = psm.createInlineMarkedDocument(order, psm.downloadFile(order));
        // With colour set to true the job goes through Java's print service to the installed
        // queue. That output is PostScript, so only the file type and a non-zero size are checked.
        File received = print(marked, cfg.getColorPrinter(), order, true);
        assertTrue(received.getName().endsWith(".ps"), received.getName()); // Java's print path spools PostScript
        assertTrue(received.length() > 0);
    }

    @Test
    void unknownPrinterFailsWithTheNamesFound() throws Exception {
        // Any order that has a downloadable file will do here; printedOrder takes the newest one
        // in history.
        File pdf = psm.downloadFile(printedOrder());
        Exception e = assertThrows(Exception.class,
                () -> psm.sendToPrinter(pdf, "No Such Printer", "x", true, "one-sided"));
        // The error quotes the missing name and then lists the printers that were found, including
        // the installed queue.
        assertTrue(e.getMessage().startsWith("Printer \"No Such Printer\" was not found."), e.getMessage());
        assertTrue(e.getMessage().contains(StandIns.CUPS_QUEUE), e.getMessage());
    }

    @Test
    void printerProblemOrUnreachablePrinterClosesTheShop() throws Exception {
        PrinterMonitor.Snapshot fine = PrinterMonitor.probe(StandIns.DUPLEX_PRINTER, StandIns.CUPS_QUEUE, 20);
        assertEquals(2, fine.getPrinters().size());
        assertTrue(fine.isReady());
        // The duplex printer's rate is expected to be its colour speed. RulesTest shows the colour
        // rate is taken over the mono rate, 20 over 30.
        assertEquals(10, fine.getRatedPagesPerMinute()); // the duplex printer's colour speed

        // Setting the main tray's level to "0" must give a paper-out state. The finally block
        // restores the level so later probes see a ready printer.
        setPaperLevel("0");
        try {
            // An empty colour printer name leaves only the duplex printer to probe.
            PrinterMonitor.Snapshot empty = PrinterMonitor.probe(StandIns.DUPLEX_PRINTER, "", 20);
            assertEquals("no_paper", empty.getStateCode());
            assertTrue(empty.isPaperOut());
            assertFalse(empty.isReady());
        } finally {
            setPaperLevel("-2");
        }

        // Nothing answers at this address, so the probe must report the printer as unreachable
        // instead of throwing.
        PrinterMonitor.Snapshot gone = PrinterMonitor.probe("ipp://127.0.0.1:8639/ipp/print", "", 20);
        assertTrue(gone.hasUnreachablePrinter());
        assertEquals("disconnected", gone.getStateCode());
        StandIns.signInShop();
        // The heartbeat is sent with false and the disconnected snapshot, and the server log must
        // show offline, disconnected and not connected.
        assertTrue(APIManager.heartbeat(false, gone, 0));
        // The server's output is read on another thread, so the test waits before reading the
        // heartbeat log.
        Thread.sleep(300);
        List<String> beats = StandIns.heartbeats();
        String last = beats.get(beats.size() - 1);
        assertTrue(last.contains("status=offline") && last.contains("printer_state=disconnected")
                && last.contains("printer_connected=0"), last);
    }

    @Test
    void discoveryListsTheInstalledQueueAndTheNetworkPrinters() {
        List<PrinterTarget> found = PrinterCatalog.discover();
        // The installed queue is listed as a non-network target under its stored name.
        assertTrue(found.stream().anyMatch(p -> !p.isNetwork() && p.getStoredName().equals(StandIns.CUPS_QUEUE)), found.toString());
        PrinterTarget duplex = found.stream().filter(p -> p.getStoredName().equals(StandIns.DUPLEX_PRINTER))
                .findFirst().orElse(null);
        assertNotNull(duplex, found.toString());
        assertTrue(duplex.getLabel().startsWith("Shop Duplex"));
        // resolve maps a display label back to its target, and the short name "shop_queue" also
        // resolves to the installed queue.
        assertEquals(StandIns.DUPLEX_PRINTER, PrinterCatalog.resolve(duplex.getLabel()).getStoredName());
        assertEquals(StandIns.CUPS_QUEUE, PrinterCatalog.resolve("shop_queue").getStoredName());
        assertNotNull(PrinterCatalog.findJavaService(StandIns.CUPS_QUEUE));
    }

    @Test
    void duplexIsOfferedOnlyWhenEveryShopPrinterIsTwoSided() {
        assertTrue(DuplexSupport.supported(StandIns.DUPLEX_PRINTER));
        assertFalse(DuplexSupport.supported(StandIns.SIMPLEX_PRINTER));
        cfg.setColorPrinter("");
        try {
            // With the colour printer cleared, only the duplex printer counts, so duplex is
            // offered. Adding a one-sided printer withdraws the offer.
            assertTrue(DuplexSupport.shopOffersDuplex());
            cfg.setColorPrinter(StandIns.SIMPLEX_PRINTER);
            assertFalse(DuplexSupport.shopOffersDuplex());
        } finally {
            cfg.setColorPrinter(StandIns.CUPS_QUEUE);
        }
    }

    private static Order pendingOrder(int id) {
        // orElseThrow fails the test at once if the server no longer lists the order as pending.
        return APIManager.fetchPendingOrders().stream().filter(o -> o.getOrderId() == id).findFirst().orElseThrow();
    }

    private static Order printedOrder() throws Exception {
        StandIns.signInShop();
        return APIManager.fetchOrders("fetch_history", "").get(0);
    }

    /** Sends a document the way the print workflow does and returns the file the printer received. */
    private File print(File document, String printer, Order order, boolean colour) throws Exception {
        // Waiting first ensures the previous job's file is finished before the snapshot is taken.
        waitUntilIdle();
        // A restarted printer numbers its jobs from 1 again, so a name may come back.
        Map<String, Long> before = new HashMap<>();
        for (File f : StandIns.PRINTER_SPOOL.listFiles()) before.put(f.getName(), f.lastModified());
        psm.sendToPrinter(document, printer, order.getDocumentName(), colour, order.getSides());
        // 600 rounds of 100 ms give the printer about a minute before the test fails.
        for (int i = 0; i < 600; i++) {
            for (File f : StandIns.PRINTER_SPOOL.listFiles()) {
                // Long.equals(null) is false, so a name missing from the snapshot counts as a new
                // file.
                if (!Long.valueOf(f.lastModified()).equals(before.get(f.getName())) && !f.getName().endsWith(".prn")) {
                    waitUntilIdle(); // the file is complete once the printer has processed it
                    return f;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing reached the printer");
    }

    /** The stand-in printer takes one job at a time. */
    private static void waitUntilIdle() throws Exception {
        PrinterTarget duplex = PrinterTarget.fromStored(StandIns.DUPLEX_PRINTER);
        for (int i = 0; i < 600; i++) {
            IppStatusClient.Response r = IppStatusClient.getPrinterAttributes(duplex.getHttpUrl(), duplex.getIppUri(), 2000, 4000);
            // In IPP, printer-state 3 means idle. Writing Integer.valueOf(3).equals avoids
            // unboxing a null when the attribute is missing from the reply.
            if (Integer.valueOf(3).equals(r.printer().integer("printer-state"))) return;
            Thread.sleep(100);
        }
    }

    /** Sets the main tray's paper level through the stand-in printer's web page. */
    private static void setPaperLevel(String level) throws Exception {
        // The query sets tray 1's size, type and level, and clears tray 2.
        URL url = new URL("http://127.0.0.1:8631/media?size1=iso_a4_210x297mm&type1=stationery&level1=" + level
                + "&size2=&type2=&level2=-2");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Requiring HTTP 200 makes a failed change stop the test, instead of the later assertions
        // checking the wrong paper state.
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
    }
}
