/*
 * Prepares an order's PDF for printing and sends it to a printer. A document is fetched into
 * downloadFolder and checked for a %PDF header. It is then either placed behind a generated A4
 * cover page carrying a QR code and order details, or stamped with a small QR code on its last
 * page. sendToPrinter can first rasterize the result to grayscale, then routes it to a network IPP
 * target, the Java print service or a Windows shell fallback, reversing page order first if
 * configured. The static printAttributes set is shared by all instances: the properties dialog
 * writes into it and every Java print job starts from a copy of it.
 */
package com.lannonex;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.Sides;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PrintServiceManager {
    /**
     * Directory that receives downloaded orders, cover pages and print-job PDFs; the constructor
     * creates it if it is missing.
     */
    private final String downloadFolder;
    /**
     * Shared by every instance; openPrinterPropertiesDialog changes it in place, and attributesFor
     * copies it as the base for each job so per-job additions never reach it.
     */
    private static PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();
    /**
     * Classpath resource; when it is absent the cover page is drawn without a logo and with no
     * space reserved for it.
     */
    private static final String LOGO_PATH = "/mop_logo.png";
    static final int SHORT_DOC_MAX_PAGES = 3;

    public PrintServiceManager(String downloadFolder) {
        this.downloadFolder = downloadFolder;
        new File(downloadFolder).mkdirs();
    }

    /**
     * Returns order_<id>.pdf in downloadFolder, reusing an earlier download that still has a PDF
     * header. Otherwise it tries APIManager first, and uses the order's document URL only when
     * that call reports false. Any file that arrives without a PDF header is deleted and reported
     * as an IOException, so a returned file always starts with %PDF.
     */
    public File downloadFile(Order order) throws IOException {
        String safeFileName = "order_" + order.getOrderId() + ".pdf";
        File destination = new File(downloadFolder, safeFileName);

        if (destination.exists() && destination.length() > 0 && isValidPdf(destination)) {
            return destination;
        }
        // Removes an empty or non-PDF leftover so the download writes to a fresh file.
        if (destination.exists()) {
            destination.delete();
        }

        // Primary: our download endpoint
        if (APIManager.downloadOrderDocument(order.getOrderId(), destination.toPath())) {
            // A successful primary call with bad content is final: the URL fallback is not tried.
            if (isValidPdf(destination)) {
                return destination;
            }
            destination.delete();
            throw new IOException("Server did not return a valid PDF for order " + order.getOrderId()
                    + ". Please check that the document exists on the server.");
        }

        // Fallback: document URL stored on the order
        String documentPath = order.getDocumentPath();
        // The literal text null, in any letter case, is treated like a missing URL.
        if (documentPath == null || documentPath.trim().isEmpty() || "null".equalsIgnoreCase(documentPath.trim())) {
            throw new IOException("No document URL for order " + order.getOrderId()
                    + ". The order may have no file or the server did not return a download link.");
        }
        try {
            URL source = new URL(documentPath);
            // Waits at most 30 seconds to connect and 120 seconds between reads; I/O failures
            // other than a malformed URL propagate as thrown.
            FileUtils.copyURLToFile(source, destination, 30000, 120000);
            if (!isValidPdf(destination)) {
                destination.delete();
                throw new IOException("Downloaded file for order " + order.getOrderId() + " is not a valid PDF. "
                        + "The server may be returning an error page instead of the document.");
            }
            return destination;
        } catch (MalformedURLException e) {
            throw new IOException("Invalid document URL for order " + order.getOrderId() + ": " + documentPath, e);
        }
    }

    /**
     * Checks only the first four bytes for the %PDF signature and does not parse the rest, so a
     * truncated PDF still passes. Missing files, files shorter than four bytes and read errors all
     * yield false.
     */
    private boolean isValidPdf(File file) {
        if (file == null || !file.exists() || file.length() < 4) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] sig = new byte[4];
            int read = raf.read(sig);
            if (read < 4) return false;
            return sig[0] == '%' && sig[1] == 'P' && sig[2] == 'D' && sig[3] == 'F';
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a single A4 page, saved as cover_<id>.pdf, with logo, title, QR code and detail lines
     * stacked top-down and centered both ways. The QR temp image is deleted in the finally block
     * whether or not drawing succeeds.
     */
    public File createCoverPage(Order order) throws Exception {
        File coverPageFile = new File(downloadFolder, "cover_" + order.getOrderId() + ".pdf");
        
        File qrCodeFile = null;
        
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            float pageWidth = page.getMediaBox().getWidth();
            float pageHeight = page.getMediaBox().getHeight();
            
            // Orders with no QR value, or with N/A, get MOP-<id>, so the code always encodes
            // something; the same text is printed as the serial line.
            String qrText = (order.getQrCode() != null && !order.getQrCode().equals("N/A")) 
                            ? order.getQrCode() 
                            : "MOP-" + order.getOrderId();
                            
            // Generate the QR code image
            qrCodeFile = generateQrCodeImage(qrText);
            PDImageXObject qrImageObj = PDImageXObject.createFromFileByExtension(qrCodeFile, document);
            
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                final float logoWidth = 150f;
                float logoHeight = 0;
                PDImageXObject logoImage = null;

                // Load and calculate logo dimensions if available
                try (InputStream in = getClass().getResourceAsStream(LOGO_PATH)) {
                    if (in != null) {
                        logoImage = PDImageXObject.createFromByteArray(document, in.readAllBytes(), "logo");
                        // Scales the logo to 150 points wide and keeps its aspect ratio: a 300 x
                        // 100 image gives a height of 50.
                        logoHeight = (logoWidth / logoImage.getWidth()) * logoImage.getHeight();
                    }
                }
                
                // --- Calculate Total Content Height for Vertical Centering ---
                float titleHeight = 20f;
                float qrSize = 180f;
                float spacing = 25f;
                float textLineHeight = 18f;
                
                // Count total text lines
                int detailLines = 5; // Customer, Order ID, Document, Specs, Price
                if (order.hasExtraServices()) detailLines++;
                if (order.getExtraNotes() != null && !order.getExtraNotes().trim().isEmpty()) detailLines++;
                
                float detailsBlockHeight = (detailLines * textLineHeight);
                
                // Example with that 50-point logo and five detail lines: 50 + 25 + 20 + 25 + 180 +
                // 25 + 90 = 415 points.
                float totalContentHeight = logoHeight + spacing + titleHeight + spacing + qrSize + spacing + detailsBlockHeight;
                // PDF y grows upward from the bottom, so the block starts half its height above
                // the page middle. On A4 (841.89 high) with 415 points that is about 628.4, and
                // currentY only decreases from there.
                float startY = (pageHeight / 2) + (totalContentHeight / 2);
                
                float currentY = startY;
                
                // --- Draw Content ---
                
                // 1. Logo
                if (logoImage != null) {
                    float logoX = (pageWidth - logoWidth) / 2;
                    // drawImage takes the lower-left corner, so the image is placed at currentY
                    // minus its height.
                    contentStream.drawImage(logoImage, logoX, currentY - logoHeight, logoWidth, logoHeight);
                    currentY -= (logoHeight + spacing);
                }

                // 2. Title
                drawCenteredText(contentStream, "MANGASINE ONLINE PRINTING", PDType1Font.HELVETICA_BOLD, 18, currentY, pageWidth);
                currentY -= (titleHeight + spacing);

                // 3. QR Code
                float qrX = (pageWidth - qrSize) / 2;
                contentStream.drawImage(qrImageObj, qrX, currentY - qrSize, qrSize, qrSize);
                currentY -= (qrSize + spacing);

                // 4. Details
                contentStream.setFont(PDType1Font.HELVETICA, 12);
                
                // QR code text printed as a serial line
                drawCenteredText(contentStream, "Document Serial: " + qrText, 
                        PDType1Font.COURIER_BOLD, 12, currentY, pageWidth);
                // The serial line gets an extra 10 points below it, which separates it from the
                // customer details.
                currentY -= (textLineHeight + 10f);
                
                drawCenteredText(contentStream, "Customer: " + order.getUserFullName(), 
                        PDType1Font.HELVETICA, 14, currentY, pageWidth);
                currentY -= textLineHeight;

                drawCenteredText(contentStream, "Order ID: #" + order.getOrderId(), 
                        PDType1Font.HELVETICA, 14, currentY, pageWidth);
                currentY -= textLineHeight;
                
                drawCenteredText(contentStream, "File: " + truncate(order.getDocumentName(), 30), 
                        PDType1Font.HELVETICA, 14, currentY, pageWidth);
                currentY -= textLineHeight;

                // Example: 10 pages, 2 copies and binding only give 10 Pages / 2 Copies / Binding
                // (apply to each of 2 copies).
                String specsLine = order.getPages() + " Pages / " + order.getCopies() + " Copies";
                if (order.isBinding() || order.isLamination()) {
                    List<String> extras = new ArrayList<>();
                    if (order.isBinding()) extras.add("Binding");
                    if (order.isLamination()) extras.add("Lamination");
                    specsLine += " / " + String.join(" + ", extras);
                    if (order.getCopies() > 1) {
                        specsLine += " (apply to each of " + order.getCopies() + " copies)";
                    }
                }
                drawCenteredText(contentStream, "Specs: " + specsLine,
                        PDType1Font.HELVETICA, 14, currentY, pageWidth);
                currentY -= textLineHeight;

                String extraNotes = order.getExtraNotes();
                if (extraNotes != null && !extraNotes.trim().isEmpty()) {
                    drawCenteredText(contentStream, "Notes: " + truncate(extraNotes, 40),
                            PDType1Font.HELVETICA, 12, currentY, pageWidth);
                    currentY -= textLineHeight;
                }
                
                // The price is drawn last in a larger bold font, and currentY is not advanced
                // after it.
                drawCenteredText(contentStream, "Shop amount: " + order.getFormattedPrice(), 
                        PDType1Font.HELVETICA_BOLD, 16, currentY, pageWidth);
            }
            // Saving after the content stream has closed ensures its drawing operations have been
            // written to the page.
            document.save(coverPageFile);
            
        } finally {
            // Safely delete the temporary QR file
            if (qrCodeFile != null && qrCodeFile.exists()) {
                qrCodeFile.delete();
            }
        }
        return coverPageFile;
    }

    /**
     * Same as the three-argument form, with no blank page.
     */
    public File mergeDocuments(File coverPage, File mainDocument) throws IOException {
        return mergeDocuments(coverPage, mainDocument, false);
    }

    /**
     * @param blankBack When true, inserts a blank page between the cover and the first
     *                  content page.
     */
    public File mergeDocuments(File coverPage, File mainDocument, boolean blankBack) throws IOException {
        // Named by the current time in milliseconds, so each call writes a new job file rather
        // than one per order.
        File finalDocumentFile = new File(downloadFolder, "PRINT_JOB_" + System.currentTimeMillis() + ".pdf");

        try (PDDocument finalDoc = new PDDocument();
             PDDocument coverDoc = PDDocument.load(coverPage);
             PDDocument mainDoc = PDDocument.load(mainDocument)) {

            // Only the first cover page is used; any further pages in the cover file are dropped.
            finalDoc.addPage(coverDoc.getPage(0));

            if (blankBack) {
                // The blank page copies the cover's media box so it matches the cover's size; in
                // two-sided printing this leaves the back of the cover empty and starts the
                // content on a new sheet.
                finalDoc.addPage(new PDPage(coverDoc.getPage(0).getMediaBox()));
            }

            for (PDPage page : mainDoc.getPages()) {
                finalDoc.addPage(page);
            }

            // Saved before the try block closes coverDoc and mainDoc, because the added pages
            // still belong to those documents' content.
            finalDoc.save(finalDocumentFile);
        }
        return finalDocumentFile;
    }

    /**
     * Loads the main document, stamps a 60-point QR code onto its last page and writes the result
     * to a new PRINT_JOB_ file; mainDocument itself is not changed on disk. An empty document is
     * rejected before any QR image is made.
     */
    public File createInlineMarkedDocument(Order order, File mainDocument) throws Exception {
        File markedDocumentFile = new File(downloadFolder, "PRINT_JOB_" + System.currentTimeMillis() + ".pdf");
        File qrCodeFile = null;
        try (PDDocument doc = PDDocument.load(mainDocument)) {
            int totalPages = doc.getNumberOfPages();
            if (totalPages == 0) {
                throw new IOException("Cannot add verification mark: document has no pages.");
            }

            String qrText = (order.getQrCode() != null && !order.getQrCode().equals("N/A"))
                    ? order.getQrCode() : "MOP-" + order.getOrderId();
            qrCodeFile = generateQrCodeImage(qrText);

            PDPage lastPage = doc.getPage(totalPages - 1);
            PDImageXObject qrImage = PDImageXObject.createFromFileByExtension(qrCodeFile, doc);

            PDRectangle mediaBox = lastPage.getMediaBox();
            float qrSize = 60f;
            float margin = 32f;
            // Bottom-right corner with a 32-point margin: on an A4 media box from (0,0) to
            // (595.28, 841.89), x is 595.28 - 60 - 32 = 503.28 and y is 32.
            float x = mediaBox.getUpperRightX() - qrSize - margin;
            float y = mediaBox.getLowerLeftY() + margin;

            try (PDPageContentStream cs = new PDPageContentStream(doc, lastPage,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                cs.drawImage(qrImage, x, y, qrSize, qrSize);
            }
            doc.save(markedDocumentFile);
        } finally {
            if (qrCodeFile != null && qrCodeFile.exists()) {
                qrCodeFile.delete();
            }
        }
        return markedDocumentFile;
    }

    /**
     * Defaults to colour and one-sided printing.
     */
    public void sendToPrinter(File document, String printerName, String documentTitle)
            throws Exception {
        sendToPrinter(document, printerName, documentTitle, true);
    }

    /** Converts to grayscale first when the job asks for black & white. */
    public void sendToPrinter(File document, String printerName, String documentTitle, boolean color)
            throws Exception {
        sendToPrinter(document, printerName, documentTitle, color, "one-sided");
    }

    public void sendToPrinter(File document, String printerName, String documentTitle,
                              boolean color, String sides) throws Exception {
        File toPrint = document;
        File grayFile = null;
        // If grayscale conversion fails for any reason, the original file is printed instead. It
        // still carries the MONOCHROME attribute, so the driver can do the conversion.
        if (!color) {
            try {
                grayFile = createGrayscalePdf(document);
                toPrint = grayFile;
            } catch (Exception ignored) {
                // fall back to driver handling with the original file
            }
        }
        try {
            dispatchToPrinter(toPrint, printerName, documentTitle, color, sides);
        } finally {
            // Only the temporary BW_ file is removed; the caller's document is never deleted here.
            if (grayFile != null && grayFile.exists()) {
                grayFile.delete();
            }
        }
    }

    /**
     * Chooses the print path in order. A network target goes to IppPrintClient and returns, so the
     * Java attributes and page reversal below never apply to it. Otherwise the Java print service
     * is used, with the Windows shell as a last resort when Java cannot see the printer.
     */
    private void dispatchToPrinter(File document, String printerName, String documentTitle,
                                   boolean color, String sides) throws Exception {
        // Refreshes first so that printers added since the last lookup can be found by resolve and
        // findJavaService.
        PrinterCatalog.refreshJavaPrintCache();
        PrinterTarget target = PrinterCatalog.resolve(printerName);

        if (target != null && target.isNetwork()) {
            IppPrintClient.printPdf(target, document, documentTitle, color, sides);
            return;
        }

        PrintService myPrinter = PrinterCatalog.findJavaService(printerName);
        // Fall back to the Windows shell when Java does not see the printer.
        if (myPrinter == null) {
            if (PrinterCatalog.tryWindowsShellPrint(document, printerName)) {
                return;
            }
            String available = PrinterCatalog.describeAvailable();
            // When a printer was requested, the message names it; otherwise it reports that no
            // printer was found. Both list what is available.
            if (printerName != null && !printerName.isBlank()) {
                throw new Exception("Printer \"" + printerName + "\" was not found. "
                        + "Open Settings, click Refresh printers, and choose it again. Found: " + available);
            }
            throw new Exception("No printer found. Connect the printer, install it in Windows Settings (Printers & scanners), "
                    + "then open Settings and click Refresh printers. Found: " + available);
        }

        PrintRequestAttributeSet attrs = attributesFor(color);
        // Any other value, including one-sided, adds no Sides attribute and leaves the driver's
        // default.
        if ("two-sided-long-edge".equals(sides)) {
            attrs.add(Sides.TWO_SIDED_LONG_EDGE);
        } else if ("two-sided-short-edge".equals(sides)) {
            attrs.add(Sides.TWO_SIDED_SHORT_EDGE);
        }

        // When reversal is enabled, the pages are copied in reverse order to REV_<name>, reloaded
        // from that file and printed. The file is deleted afterwards even if printing fails.
        boolean reverse = ConfigurationManager.getInstance().isReversePagesEnabled();
        if (reverse) {
            File reverseDocFile = new File(downloadFolder, "REV_" + document.getName());
            try (PDDocument sourceDoc = PDDocument.load(document);
                 PDDocument reverseDoc = new PDDocument()) {
                int totalPages = sourceDoc.getNumberOfPages();
                // Example: three pages are added in the order 3, 2, 1.
                for (int i = totalPages - 1; i >= 0; i--) {
                    reverseDoc.addPage(sourceDoc.getPage(i));
                }
                reverseDoc.save(reverseDocFile);

                try (PDDocument documentToPrint = PDDocument.load(reverseDocFile)) {
                    printDocument(documentToPrint, myPrinter, documentTitle, attrs);
                }
            } finally {
                if (reverseDocFile.exists()) {
                    reverseDocFile.delete();
                }
            }
        } else {
            try (PDDocument documentToPrint = PDDocument.load(document)) {
                printDocument(documentToPrint, myPrinter, documentTitle, attrs);
            }
        }
    }

    /**
     * Binds a PrinterJob to the chosen service and prints the PDF through PDFPageable. A
     * PrinterException triggers one retry without the quality and resolution attributes; a second
     * failure propagates to the caller.
     */
    private void printDocument(PDDocument documentToPrint, PrintService printer, String documentTitle, 
                               PrintRequestAttributeSet attrs) throws Exception {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(printer);
        job.setJobName("MOP Order: " + documentTitle);
        job.setPageable(new PDFPageable(documentToPrint));
        try {
            job.print(attrs);
        } catch (PrinterException first) {
            // Retry once without the quality and resolution attributes.
            attrs.remove(PrintQuality.class);
            attrs.remove(PrinterResolution.class);
            job.print(attrs);
        }
    }

    /** Print-time attributes: colour mode, configured quality and matching resolution. */
    private PrintRequestAttributeSet attributesFor(boolean color) {
        // Starts from a copy of the shared set, so settings chosen in the properties dialog carry
        // into each job while the additions here stay local.
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet(printAttributes);
        attrs.add(color ? Chromaticity.COLOR : Chromaticity.MONOCHROME);

        ConfigurationManager cfg = ConfigurationManager.getInstance();
        // Unknown codes fall through to HIGH at 600 dpi; draft and normal both use 300 dpi. A null
        // code makes the string switch throw NullPointerException.
        PrintQuality quality = switch (cfg.getPrintQualityCode()) {
            case "draft" -> PrintQuality.DRAFT;
            case "normal" -> PrintQuality.NORMAL;
            default -> PrintQuality.HIGH;
        };
        int dpi = switch (cfg.getPrintQualityCode()) {
            case "draft" -> 300;
            case "normal" -> 300;
            default -> 600;
        };
        attrs.add(quality);
        attrs.add(new PrinterResolution(dpi, dpi, PrinterResolution.DPI));
        return attrs;
    }

    /**
     * Rasterizes each page to a grayscale JPEG in a new PDF. Output uses a distinct name
     * so callers cleaning up {@code grayFile} must not delete {@code source}.
     */
    private File createGrayscalePdf(File source) throws IOException {
        File grayFile = new File(downloadFolder, "BW_" + System.currentTimeMillis() + "_" + source.getName());

        ColorConvertOp toGray = new ColorConvertOp(
                ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

        try (PDDocument src = PDDocument.load(source);
             PDDocument dst = new PDDocument()) {
            PDFRenderer renderer = new PDFRenderer(src);
            for (int i = 0; i < src.getNumberOfPages(); i++) {
                PDPage srcPage = src.getPage(i);
                PDRectangle media = srcPage.getMediaBox();
                // The DPI is read from configuration for each page; at 150 dpi an A4 page renders
                // to about 1240 x 1754 pixels.
                int dpi = ConfigurationManager.getInstance().getGrayRenderDpi();
                BufferedImage rgb = renderer.renderImageWithDPI(i, dpi);
                BufferedImage gray = new BufferedImage(rgb.getWidth(), rgb.getHeight(),
                        BufferedImage.TYPE_BYTE_GRAY);
                // ColorConvertOp maps the RGB render into the single-band gray image allocated
                // above.
                toGray.filter(rgb, gray);
                rgb.flush();

                PDPage page = new PDPage(media);
                dst.addPage(page);
                // Each page becomes a JPEG image at quality 0.9, stretched over the original media
                // box, so the output keeps page sizes but loses selectable text and vector
                // content.
                PDImageXObject grayImage = JPEGFactory.createFromImage(dst, gray, 0.9f);
                try (PDPageContentStream cs = new PDPageContentStream(dst, page)) {
                    cs.drawImage(grayImage, 0, 0, media.getWidth(), media.getHeight());
                }
                gray.flush();
            }
            dst.save(grayFile);
        }
        return grayFile;
    }

    /**
     * Encodes text as a 300 x 300 pixel QR code in a PNG temp file. The caller owns the file and
     * must delete it, as both callers do in their finally blocks.
     */
    private File generateQrCodeImage(String text) throws Exception {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
        File tempFile = File.createTempFile("qr_code_", ".png");
        ImageIO.write(bufferedImage, "PNG", tempFile);
        return tempFile;
    }

    private void drawCenteredText(PDPageContentStream contentStream, String text, PDType1Font font, int fontSize, float y, float pageWidth) throws IOException {
        // Null text draws nothing, but the caller's currentY still advances.
        if (text == null) return;
        text = drawable(text, font);
        // Type 1 widths are in thousandths of the font size: 5000 units at 14 points is 70 points,
        // which gives x = (595.28 - 70) / 2 = 262.64 on A4.
        float titleWidth = font.getStringWidth(text) / 1000 * fontSize;
        float titleX = (pageWidth - titleWidth) / 2;
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.newLineAtOffset(titleX, y);
        contentStream.showText(text);
        contentStream.endText();
    }

    /**
     * The text with each character that the standard font cannot draw, such as non-Latin script,
     * shown as "?", since showText throws for such a character.
     */
    static String drawable(String text, PDType1Font font) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(c -> {
            String ch = Character.toString(c);
            try { font.encode(ch); out.append(ch); } catch (IOException | IllegalArgumentException e) { out.append('?'); }
        });
        return out.toString();
    }

    private String truncate(String text, int maxLength) {
        if (text == null) return "";
        // Keeps the first maxLength characters and appends an ellipsis, so a 45-character name
        // with maxLength 30 becomes 33 characters; null becomes an empty string.
        return text.length() > maxLength ? text.substring(0, maxLength) + "..." : text;
    }

    /** Opens the print dialog for the given printer. */
    public void openPrinterPropertiesDialog(String printerName) throws Exception {
        PrinterCatalog.refreshJavaPrintCache();
        PrintService myPrinter = PrinterCatalog.findJavaService(printerName);
        if (myPrinter == null) {
            throw new Exception("Printer not found. Click Refresh printers in Settings. Found: "
                    + PrinterCatalog.describeAvailable());
        }
        // The dialog edits the shared printAttributes directly, so the user's choices reach every
        // later Java print job through attributesFor. The exceptions are chromaticity, quality and
        // resolution, which attributesFor sets itself.
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(myPrinter);
        job.printDialog(printAttributes);
    }
}
