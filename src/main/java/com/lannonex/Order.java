/*
 * Holds one print order's details in immutable fields set by the constructor, plus a mutable sheet
 * layout. The layout keeps its defaults (one page per side, no duplex, one-sided, zero sheets)
 * until setLayout replaces them. Derived getters turn these values into display text: an
 * extra-services flag, a layout summary and a formatted price.
 */
package com.lannonex;

import java.util.Date;

public class Order {
    private final int orderId;
    private final String documentName;
    private final String documentPath;
    private final int pages;
    private final int copies;
    private final double totalPrice;
    private final String orderStatus;
    private final String fileSize;
    private final String userFullName;
    private final String userEmail;
    private final Date createdAt;
    private final String printType;
    private final String qrCode;
    private final int colorPages;
    private final int bwPages;
    private final String pickupStatus;
    private final boolean binding;
    private final boolean lamination;
    private final String extraNotes;

    public Order(int orderId, String documentName, String documentPath,
                 int pages, int copies, double totalPrice, String orderStatus,
                 String fileSize, String userFullName, String userEmail, Date createdAt,
                 String printType, String qrCode, int colorPages, int bwPages,
                 String pickupStatus, boolean binding, boolean lamination, String extraNotes) {
        this.orderId = orderId;
        this.documentName = documentName;
        this.documentPath = documentPath;
        this.pages = pages;
        this.copies = copies;
        this.totalPrice = totalPrice;
        this.orderStatus = orderStatus;
        this.fileSize = fileSize;
        this.userFullName = userFullName;
        this.userEmail = userEmail;
        this.createdAt = createdAt;
        this.printType = printType;
        this.qrCode = qrCode;
        this.colorPages = colorPages;
        this.bwPages = bwPages;
        this.pickupStatus = pickupStatus;
        this.binding = binding;
        this.lamination = lamination;
        this.extraNotes = extraNotes;
    }

    public int getOrderId() { return orderId; }
    public String getDocumentName() { return documentName; }
    public String getDocumentPath() { return documentPath; }
    public int getPages() { return pages; }
    public int getCopies() { return copies; }
    public double getTotalPrice() { return totalPrice; }
    public String getOrderStatus() { return orderStatus; }
    public String getFileSize() { return fileSize; }
    public String getUserFullName() { return userFullName; }
    public String getUserEmail() { return userEmail; }
    public Date getCreatedAt() { return createdAt; }
    public String getPrintType() { return printType; }
    public String getQrCode() { return qrCode; }
    public int getColorPages() { return colorPages; }
    public int getBwPages() { return bwPages; }
    public String getPickupStatus() { return pickupStatus; }
    public boolean isBinding() { return binding; }
    public boolean isLamination() { return lamination; }
    /**
     * Null notes come back as an empty string, so callers can display the result without a null
     * check.
     */
    public String getExtraNotes() { return extraNotes != null ? extraNotes : ""; }
    public boolean hasExtraServices() { return binding || lamination; }

    // Sheet layout per copy: pages printed per physical side (N-up),
    // duplex mode, and the sides/sheets values.
    private int pagesPerSheet = 1;
    private String duplex = "none";       // "both" means printing on both sides
    private String sides = "one-sided";   // IPP sides keyword
    private int sheets = 0;

    /**
     * Normalises input rather than rejecting it, so setLayout(0, " ", null, -3) stores 1, "none",
     * "one-sided" and 0.
     */
    public void setLayout(int pagesPerSheet, String duplex, String sides, int sheets) {
        this.pagesPerSheet = pagesPerSheet < 1 ? 1 : pagesPerSheet;
        this.duplex = (duplex == null || duplex.isBlank()) ? "none" : duplex;
        this.sides = (sides == null || sides.isBlank()) ? "one-sided" : sides;
        this.sheets = Math.max(0, sheets);
    }

    public int getPagesPerSheet() { return pagesPerSheet; }
    /**
     * Compares ignoring case, so "Both" also counts; every other duplex value means one side only.
     */
    public boolean isBothSides() { return "both".equalsIgnoreCase(duplex); }
    public String getSides() {
        // The stored keyword is used only when duplex is both and it starts with two-sided. So
        // duplex "both" with sides "one-sided" gives "two-sided-long-edge", and duplex "none" with
        // "two-sided-short-edge" gives "one-sided".
        return isBothSides() ? (sides.startsWith("two-sided") ? sides : "two-sided-long-edge") : "one-sided";
    }
    public int getSheets() { return sheets; }

    /** "2 per side, both sides" style summary. */
    public String getLayoutText() {
        StringBuilder sb = new StringBuilder();
        // A page count of 1 adds nothing, so the default layout yields an empty string.
        if (pagesPerSheet > 1) sb.append(pagesPerSheet).append(" per side");
        if (isBothSides()) {
            // The comma appears only when both parts are present, as in "2 per side, both sides";
            // with 1 per side it is just "both sides".
            if (sb.length() > 0) sb.append(", ");
            sb.append("both sides");
        }
        return sb.toString();
    }

    public String getFormattedPrice() {
        // Grouping and decimal marks follow the default locale; in an English locale 12500.5
        // becomes "Tsh 12,500.50".
        return String.format("Tsh %,.2f", totalPrice);
    }
}
