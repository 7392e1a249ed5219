/*
 * Gathers static helpers that prepare a loaded PDF and its print settings so printed output
 * follows the file. pageable wraps the document for Java printing at full image resolution with
 * quality rendering hints; moveOriginToZero rewrites pages whose CropBox starts away from the
 * origin; visibleSize and bottomRight account for a page's display rotation; javaMedia and
 * ippMedia map a page size onto a named standard paper size through the shared standardKey test.
 * The class holds no state beyond constants.
 */
package com.lannonex;

import java.awt.RenderingHints;
import java.awt.print.Pageable;
import java.io.IOException;

import javax.print.attribute.standard.MediaSizeName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.util.Matrix;

/**
 * Shared rules that make the printer follow the PDF as closely as possible.
 */
final class PrintFidelity {

    static final float BW_DPI = 300.0f;

    /**
     * About 2.8346 points per millimetre; 210 mm times this gives 595.28, the A4 short side used
     * in standardKey.
     */
    private static final float POINTS_PER_MM = 72.0f / 25.4f;
    /** Allowed difference, in points, when matching standard paper sizes. */
    private static final float SIZE_TOLERANCE_PT = 3.0f;

    private PrintFidelity() {}

    static Pageable pageable(PDDocument document) {
        // A dpi of 0 lets PDFBox draw pages directly instead of rasterizing them first,
        // Orientation.AUTO lets it rotate pages to fit the paper, and false turns off the page
        // border.
        PDFPageable pageable = new PDFPageable(document, Orientation.AUTO, false, 0f);
        // Without this, large images may be subsampled to save memory, losing detail in print.
        pageable.setSubsamplingAllowed(false);

        // Antialiasing, bicubic image scaling, pure strokes and fractional font metrics trade
        // rendering speed for output closer to the PDF.
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        pageable.setRenderingHints(hints);
        return pageable;
    }

    /**
     * Shifts the content of every page whose CropBox does not start at 0,0 so
     * that it does, and resets the MediaBox and CropBox to the shifted size.
     */
    static void moveOriginToZero(PDDocument document) throws IOException {
        // Example: a CropBox from (20, 30) to (520, 730) gets its content shifted by (-20, -30)
        // and both boxes set to (0, 0, 500, 700); anything that lay outside the old CropBox ends
        // up outside the new MediaBox.
        for (PDPage page : document.getPages()) {
            PDRectangle crop = page.getCropBox();
            float dx = crop.getLowerLeftX();
            float dy = crop.getLowerLeftY();
            // Offsets within 0.01 points count as zero, so pages already at the origin are left
            // untouched.
            if (Math.abs(dx) <= 0.01f && Math.abs(dy) <= 0.01f) {
                continue;
            }

            // PREPEND places the translation ahead of the existing content so it applies to all of
            // it; the two false flags turn off compression and graphics-state reset for this small
            // stream.
            try (PDPageContentStream cs = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.PREPEND, false, false)) {
                cs.transform(Matrix.getTranslateInstance(-dx, -dy));
            }

            PDRectangle moved = new PDRectangle(crop.getWidth(), crop.getHeight());
            page.setMediaBox(moved);
            page.setCropBox(moved);
        }
    }

    /** Visible page dimensions in points, after the viewer rotation. */
    static PDRectangle visibleSize(PDPage page) {
        PDRectangle crop = page.getCropBox();
        // floorMod turns negative rotations into their positive equivalent, so -90 becomes 270 and
        // the swap below still applies.
        int rotation = Math.floorMod(page.getRotation(), 360);
        if (rotation == 90 || rotation == 270) {
            return new PDRectangle(crop.getHeight(), crop.getWidth());
        }
        return new PDRectangle(crop.getWidth(), crop.getHeight());
    }

    /**
     * Position, in the page's own CropBox coordinates, for a square mark of the
     * given size at the visible bottom-right corner, taking page rotation into account.
     */
    static float[] bottomRight(PDPage page, float markWidth, float margin) {
        PDRectangle crop = page.getCropBox();
        float lx = crop.getLowerLeftX();
        float ly = crop.getLowerLeftY();
        float ux = crop.getUpperRightX();
        float uy = crop.getUpperRightY();

        // Example for an A4 CropBox (0, 0, 595, 842) with mark 40 and margin 10: rotation 0 gives
        // (545, 10) and rotation 90 gives (545, 792). The pair is the mark's lower-left corner in
        // unrotated coordinates.
        switch (Math.floorMod(page.getRotation(), 360)) {
            case 90:  return new float[] { ux - markWidth - margin, uy - markWidth - margin };
            case 180: return new float[] { lx + margin,             uy - markWidth - margin };
            case 270: return new float[] { lx + margin,             ly + margin };
            default:  return new float[] { ux - markWidth - margin, ly + margin };
        }
    }

    /**
     * Returns null when the size matches none of the five standard sizes; orientation does not
     * matter because standardKey compares short and long sides.
     */
    static MediaSizeName javaMedia(PDRectangle paper) {
        String key = standardKey(paper);
        if (key == null) return null;
        switch (key) {
            case "a3":     return MediaSizeName.ISO_A3;
            case "a4":     return MediaSizeName.ISO_A4;
            case "a5":     return MediaSizeName.ISO_A5;
            case "letter": return MediaSizeName.NA_LETTER;
            case "legal":  return MediaSizeName.NA_LEGAL;
            default:       return null;
        }
    }

    /**
     * Same mapping as javaMedia but to IPP media keyword strings, again null for sizes outside the
     * five known.
     */
    static String ippMedia(PDRectangle paper) {
        String key = standardKey(paper);
        if (key == null) return null;
        switch (key) {
            case "a3":     return "iso_a3_297x420mm";
            case "a4":     return "iso_a4_210x297mm";
            case "a5":     return "iso_a5_148x210mm";
            case "letter": return "na_letter_8.5x11in";
            case "legal":  return "na_legal_8.5x14in";
            default:       return null;
        }
    }

    private static String standardKey(PDRectangle paper) {
        if (paper == null) return null;
        // Comparing short and long sides treats portrait and landscape alike: 842 × 595 gives
        // short 595 and long 842, which matches a4.
        float short_ = Math.min(paper.getWidth(), paper.getHeight());
        float long_  = Math.max(paper.getWidth(), paper.getHeight());

        if (matches(short_, long_, 841.8898f, 1190.5513f))  return "a3";
        if (matches(short_, long_, 595.27563f, 841.8898f))  return "a4";
        if (matches(short_, long_, 419.52756f, 595.27563f)) return "a5";
        if (matches(short_, long_, 612f, 792f))             return "letter";
        if (matches(short_, long_, 612f, 1008f))            return "legal";
        return null;
    }

    private static boolean matches(float short_, float long_, float shortRef, float longRef) {
        // Both sides must lie within SIZE_TOLERANCE_PT of the reference; Letter (612 × 792) and A4
        // (595.28 × 841.89) differ by far more than 3 points, so no size matches both.
        return Math.abs(short_ - shortRef) <= SIZE_TOLERANCE_PT
                && Math.abs(long_ - longRef) <= SIZE_TOLERANCE_PT;
    }
}
