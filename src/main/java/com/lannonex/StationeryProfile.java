/*
 * Immutable value object for a stationery: its name and contact address, per-page mono and colour
 * prices, optional binding and lamination services with their prices, an owner choice flag, and
 * platform fee terms. Only the fee payer gets a default; every other value is stored exactly as
 * passed, with no range or sign checks.
 */
package com.lannonex;

/**
 * The printer owner's prices and services.
 */
public class StationeryProfile {
    private final String name;
    private final String email;

    /**
     * Prices are kept as given; nothing here rejects negative or zero values.
     */
    private final double priceBw;
    private final double priceColor;

    private final boolean providesBinding;
    private final double bindingPrice;
    private final boolean providesLamination;
    private final double laminationPrice;

    private final boolean ownerCanChoose;

    /** Who pays the platform fee; "stationery" when not given. */
    private final String platformFeePayer;
    /**
     * Stored as passed; this class neither checks its range nor applies it to any price.
     */
    private final double platformFeePercent;

    public StationeryProfile(String name, String email, double priceBw, double priceColor,
                             boolean providesBinding, double bindingPrice,
                             boolean providesLamination, double laminationPrice,
                             boolean ownerCanChoose,
                             String platformFeePayer, double platformFeePercent) {
        this.name = name;
        this.email = email;
        this.priceBw = priceBw;
        this.priceColor = priceColor;
        this.providesBinding = providesBinding;
        this.bindingPrice = bindingPrice;
        this.providesLamination = providesLamination;
        this.laminationPrice = laminationPrice;
        this.ownerCanChoose = ownerCanChoose;
        // Only null falls back to "stationery"; a blank or any other string is kept unchanged.
        this.platformFeePayer = platformFeePayer == null ? "stationery" : platformFeePayer;
        this.platformFeePercent = platformFeePercent;
    }

    public String getName() { return name; }
    public String getEmail() { return email; }
    public double getPriceBw() { return priceBw; }
    public double getPriceColor() { return priceColor; }

    public boolean isProvidesBinding() { return providesBinding; }
    public double getBindingPrice() { return bindingPrice; }

    public boolean isProvidesLamination() { return providesLamination; }
    public double getLaminationPrice() { return laminationPrice; }

    public boolean isOwnerCanChoose() { return ownerCanChoose; }

    public String getPlatformFeePayer() { return platformFeePayer; }
    public double getPlatformFeePercent() { return platformFeePercent; }
}
