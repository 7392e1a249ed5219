/*
 * Checks two document jobs: PageSelection cutting a PDF down to chosen pages, and
 * FinancialReportGenerator writing an income report PDF from a list of orders. Each test builds
 * its input in memory or under target, then reads the output back with PDFBox's PDFTextStripper,
 * so the assertions compare extracted text, not layout. The report tests set the download folder
 * and the shop name on the ConfigurationManager and SessionManager singletons first. That state is
 * shared, so it stays set for any test that runs later in the same JVM.
 */
package com.lannonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** Page selection and the financial report file. */
class DocumentJobsTest {

    @Test
    void chosenPagesMakeANewSmallerPdf() throws Exception {
        // The source is rebuilt on every run, and page n carries the text "page n", so the
        // selection can be checked by what each page says and not only by the page count.
        File source = new File("target/six-pages.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= 6; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                // The content stream must be closed before the next page is added;
                // try-with-resources closes it on each pass of the loop.
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(50, 700);
                    cs.showText("page " + i);
                    cs.endText();
                }
            }
            doc.save(source);
        }

        // "2,4-5" expands to pages 2, 4 and 5, so the output must have three pages, in that order.
        // It is named after the source with "_selected" before the extension.
        File selected = PageSelection.apply(source, "2,4-5");
        assertEquals("six-pages_selected.pdf", selected.getName());
        try (PDDocument doc = PDDocument.load(selected)) {
            assertEquals(3, doc.getNumberOfPages());
            // The regex turns any trailing whitespace plus line break into a single "\n". This
            // keeps the stripper's spacing and the platform line separator out of the comparison.
            assertEquals("page 2\npage 4\npage 5\n", new PDFTextStripper().getText(doc).replaceAll("\\s*\\R", "\n"));
        }
        // Everything, nothing or only bad parts: the original file stays.
        assertEquals(source, PageSelection.apply(source, "1-6"));
        // "all" is not a page list, yet it gives back the same File object, just as the full range
        // "1-6" does.
        assertEquals(source, PageSelection.apply(source, "all"));
        // No part survives: "x" is not a number, "9-7" runs backwards and 0 is below the first
        // page. With nothing chosen, apply returns the source itself.
        assertEquals(source, PageSelection.apply(source, "x, 9-7, 0"));
    }

    @Test
    void pageSpecIgnoresBadPartsAndPagesPastTheEnd() {
        // Trace with 6 pages: "x", "9-7", "0" and "-1" are dropped. "3" gives 3, "2-3" gives 2 and
        // 3, and "6-99" is cut to 6 at the last page. " 3 " is trimmed and repeats 3. The expected
        // [2, 3, 6] shows the result is sorted and holds no duplicates.
        assertEquals(List.of(2, 3, 6), PageSelection.parse("x,3,9-7,0,2-3,6-99,-1, 3 ", 6));
        // The limit is on the size of the range, not the document: 600 pages are asked for out of
        // 800 present, and the whole part is still dropped.
        assertEquals(List.of(), PageSelection.parse("1-600", 800)); // ranges over 500 pages are dropped
    }

    @Test
    void financialReportHasTheOrdersRowsAndTheTotal() throws Exception {
        ConfigurationManager.getInstance().setDownloadFolder(new File("target").getAbsolutePath());
        // The report header is expected to read "For " followed by this name, so it must be set
        // before generatePdf runs.
        SessionManager.getInstance().setStationeryName("Mlimani Print Corner");
        List<Order> orders = List.of(
                new Order(90, "Assignment 2.pdf", null, 4, 1, 400, "printed", "192 KB", "Asha Mwita",
                        "asha@example.com", new Date(), "bw", "MOP-0A1B2C3D", 0, 4, "picked_up", false, false, null),
                new Order(91, "Field report photos.pdf", null, 3, 2, 3100, "printed", "144 KB", "Peter Mollel",
                        "peter@example.com", new Date(), "color", "MOP-5E6F7A8B", 3, 0, "not_picked_up", false, true, null));

        // The total is passed in, not summed by the test; 3500 matches the two orders' amounts,
        // 400 + 3100.
        File report = new FinancialReportGenerator().generatePdf(orders, "December 2026", 3500);
        assertTrue(report.getName().startsWith("Financial_Report_"));
        try (PDDocument doc = PDDocument.load(report)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("For Mlimani Print Corner"), text);
            assertTrue(text.contains("Assignment 2.pdf 1 400"), text);
            // NumberFormat.getInstance() uses the default locale, which may group 3100 as "3,100".
            // The expected text is formatted the same way, so the test passes under any default
            // locale.
            assertTrue(text.contains("Field report photos.pdf 2 " + NumberFormat.getInstance().format(3100)), text);
            assertTrue(text.contains("Total Income: Tsh " + NumberFormat.getInstance().format(3500)), text);
        }
    }

    @Test
    void longReportGoesOnToANewPageAndNonLatinNamesStillDraw() throws Exception {
        ConfigurationManager.getInstance().setDownloadFolder(new File("target").getAbsolutePath());
        List<Order> orders = new ArrayList<>();
        for (int i = 1; i <= 40; i++) {
            // Forty one-page orders, and only the last name has non-Latin characters. This checks
            // both the page break and drawing text the report font may not cover.
            orders.add(new Order(i, i == 40 ? "Ripoti 東京.pdf" : "Doc " + i + ".pdf", null, 1, 1, 100, "printed",
                    "10 KB", "Asha Mwita", "asha@example.com", new Date(), "bw", "MOP-0A1B2C3D", 0, 1,
                    "picked_up", false, false, null));
        }
        File report = new FinancialReportGenerator().generatePdf(orders, "December 2026", 4000);
        try (PDDocument doc = PDDocument.load(report)) {
            // Forty rows do not fit on one page, and the report is expected to continue on exactly
            // one more page.
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper lastPage = new PDFTextStripper();
            // setStartPage(2) limits extraction to the second page, so row 31, the last row and
            // the total must all be found there.
            lastPage.setStartPage(2);
            String text = lastPage.getText(doc);
            // The two ideographs are expected to come out as "??", one '?' per character the font
            // cannot draw. "Tsh 4" matches the total as "4,000" or "4000", whatever the locale's
            // grouping.
            assertTrue(text.contains("Doc 31.pdf 1 100") && text.contains("Ripoti ??.pdf 1 100")
                    && text.contains("Total Income: Tsh 4"), text);
        }
        // The cover page draws the same name.
        assertTrue(new PrintServiceManager("target").createCoverPage(orders.get(39)).exists());
    }
}
