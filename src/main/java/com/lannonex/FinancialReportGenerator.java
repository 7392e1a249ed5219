/*
 * Builds a one-page-or-longer financial report PDF from a list of orders, then opens or prints a
 * saved file through the desktop. generatePdf creates the A4 document, draws the logo and three
 * heading lines on the first page, hands its content stream to drawTable, and writes the total on
 * whichever page drawTable ends on before saving. drawTable may close the stream it was given and
 * open new pages, so the caller must keep using the stream it returns. previewPdf and printPdf
 * work on the saved file and depend on the system's desktop integration.
 */
package com.lannonex;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class FinancialReportGenerator {

    public File generatePdf(List<Order> orders, String period, double totalIncome) throws IOException {
        // The timestamp in the name keeps successive reports in the download folder from
        // overwriting each other, unless two are made within the same millisecond.
        File reportFile = new File(ConfigurationManager.getInstance().getDownloadFolder(),
                "Financial_Report_" + System.currentTimeMillis() + ".pdf");
                
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            
            PDPageContentStream cs = new PDPageContentStream(document, page);
            
            // Draw Logo
            try (InputStream in = getClass().getResourceAsStream("/MOP LOGO.jpg")) {
                if (in != null) {
                    PDImageXObject logo = PDImageXObject.createFromByteArray(document, in.readAllBytes(), "logo");
                    float imgWidth = 100;
                    // Scales the logo to 100 points wide while keeping its aspect ratio: a 400×200
                    // image becomes 100×50 and, with its lower-left corner at (50, 750), reaches
                    // up to y 800.
                    float imgHeight = (imgWidth / logo.getWidth()) * logo.getHeight();
                    cs.drawImage(logo, 50, 750, imgWidth, imgHeight);
                }
            }

            // Headers
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA_BOLD, 18);
            cs.newLineAtOffset(200, 780);
            cs.showText("MOP Financial Report");
            cs.endText();
            
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 12);
            cs.newLineAtOffset(200, 760);
            cs.showText(PrintServiceManager.drawable("For " + SessionManager.getInstance().getStationeryName(), PDType1Font.HELVETICA));
            cs.endText();

            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 10);
            cs.newLineAtOffset(200, 745);
            cs.showText("Period: " + period);
            cs.endText();
            
            // Table Draw; rows that do not fit go on further pages, and the total follows on the last
            cs = drawTable(document, cs, orders);

            // Summary
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA_BOLD, 14);
            cs.newLineAtOffset(350, 80);
            // Formatting follows the default locale, so 1234567.5 shows as 1,234,567.5 under an
            // English locale; the line sits at y 80, below the lowest row drawTable allows.
            cs.showText("Total Income: Tsh " + NumberFormat.getInstance().format(totalIncome));
            cs.endText();

            // The content stream must be closed before saving, or its drawing is not written into
            // the page.
            cs.close();
            document.save(reportFile);
        }
        return reportFile;
    }

    /**
     * Writes a header row at y 700 and one row per order 20 points lower each time, and returns
     * the stream of the page the last row landed on. Columns start at x 50, 170, 400 and 480. With
     * rows from 680 down to 100 the first page holds 30 orders; later pages start at 780 and hold
     * 35.
     */
    private PDPageContentStream drawTable(PDDocument document, PDPageContentStream cs, List<Order> orders) throws IOException {
        int y = 700;
        int col1 = 50;
        
        // Header row
        cs.setFont(PDType1Font.HELVETICA_BOLD, 10);
        String[] headers = {"Date", "Document", "Copies", "Amount (Tsh)"};
        int[] widths = {120, 230, 80, 80};
        int x = col1;
        for (int i = 0; i < headers.length; i++) {
            cs.beginText();
            cs.newLineAtOffset(x, y);
            cs.showText(headers[i]);
            cs.endText();
            x += widths[i];
        }
        
        // Rows
        cs.setFont(PDType1Font.HELVETICA, 9);
        y -= 20;
        for (Order o : orders) {
            // Rows stop above the total line at y 80 and go on from the top of a new page.
            if (y < 100) {
                // The current page's stream is closed before a new page is opened; only the last
                // stream goes back to the caller to close.
                cs.close();
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                cs = new PDPageContentStream(document, page);
                // A fresh stream carries no font state, so the row font must be set again before
                // any text is shown.
                cs.setFont(PDType1Font.HELVETICA, 9);
                y = 780;
            }
            x = col1;
            String[] cells = {
                new SimpleDateFormat("yyyy-MM-dd").format(o.getCreatedAt()),
                o.getDocumentName(),
                String.valueOf(o.getCopies()),
                NumberFormat.getInstance().format(o.getTotalPrice())
            };
            for (int i = 0; i < cells.length; i++) {
                cs.beginText();
                cs.newLineAtOffset(x, y);
                // Each cell is passed through PrintServiceManager.drawable with the Helvetica font
                // before being shown; the header labels above are shown as they are.
                cs.showText(PrintServiceManager.drawable(cells[i], PDType1Font.HELVETICA));
                cs.endText();
                x += widths[i];
            }
            y -= 20;
        }
        return cs;
    }

    public void previewPdf(File pdfFile) throws IOException {
        // Throws instead of doing nothing, so callers learn the file could not be opened; the file
        // stays on disk either way.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(pdfFile);
        } else {
            throw new IOException("Desktop operations not supported on this system.");
        }
    }

    public void printPdf(File pdfFile) throws IOException {
        // Hands the file to the system's default print handler, with the same kind of support
        // check as previewPdf.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) {
            Desktop.getDesktop().print(pdfFile);
        } else {
            throw new IOException("Printing not supported on this system.");
        }
    }
}
