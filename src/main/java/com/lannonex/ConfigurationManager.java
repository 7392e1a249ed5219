/*
 * Keeps the desktop client's local settings in the per-user Java Preferences node for this
 * package, behind one lazily created shared instance. Getters read straight from the store with a
 * default, so nothing is cached and a setter's change is seen by the next read. Print quality is
 * stored as free text, reduced to a short code, and from that code the IPP quality enum and a grey
 * rendering resolution are derived. Page-rate values are clamped both when written and when read.
 */
package com.lannonex;

import java.util.prefs.Preferences;

public class ConfigurationManager {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ConfigurationManager instance;
    private Preferences prefs;

    private static final String DOWNLOAD_FOLDER_KEY = "downloadFolder";
    private static final String BW_PRINTER_KEY = "bwPrinter";
    private static final String COLOR_PRINTER_KEY = "colorPrinter";
    private static final String THEME_KEY = "theme";
    private static final String PRINT_QUALITY_KEY = "printQuality";
    /**
     * Written only by setPrintQuality; until it is true, any stored quality text is ignored.
     */
    private static final String PRINT_QUALITY_CHOSEN_KEY = "printQualityChosen";
    // Reverse page order on output. ON by default; set manually by the shop.
    private static final String REVERSE_PAGES_KEY = "reversePages";

    // Inline mark for short documents. ON by default.
    private static final String INLINE_MARK_SHORT_DOCS_KEY = "inlineMarkShortDocs";

    // Shop's own estimate of how many pages its printer delivers per minute,
    // clamped to 0..500. 0 = unset.
    private static final String PAGES_PER_MINUTE_KEY = "pagesPerMinute";

    // Whether a printer problem closes the shop. ON by default.
    private static final String CLOSE_ON_PRINTER_PROBLEM_KEY = "closeShopOnPrinterProblem";

    // SNMP community for reading printer supply levels.
    private static final String SNMP_COMMUNITY_KEY = "snmpCommunity";

    private ConfigurationManager() {
        // The node is chosen by the package of ConfigurationManager, so it is shared with anything
        // else that asks for the node of com.lannonex.
        prefs = Preferences.userNodeForPackage(ConfigurationManager.class);
    }

    public static ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    public String getDownloadFolder() {
        // Defaults to the user's home directory.
        return prefs.get(DOWNLOAD_FOLDER_KEY, System.getProperty("user.home"));
    }

    public String getBwPrinter() {
        // An empty string means no printer chosen; DuplexSupport treats a blank name as an
        // unconfigured slot.
        return prefs.get(BW_PRINTER_KEY, "");
    }

    public String getColorPrinter() {
        return prefs.get(COLOR_PRINTER_KEY, "");
    }

    public String getTheme() {
        return prefs.get(THEME_KEY, "System");
    }

    public String getPrintQuality() {
        // Never been chosen → default to High, whatever value may be stored.
        boolean chosen = prefs.getBoolean(PRINT_QUALITY_CHOSEN_KEY, false);
        if (!chosen) {
            return "High";
        }
        // The "High" default here applies only when the chosen flag is set but the quality key
        // itself is absent.
        return prefs.get(PRINT_QUALITY_KEY, "High");
    }

    public String getPrintQualityCode() {
        // Matching is by prefix after trimming and lower-casing, so labels such as "Draft (fast)"
        // or " HIGH " are recognised. Anything else, including "Normal", maps to "normal"; for
        // example "High quality" gives "high".
        String quality = getPrintQuality().trim().toLowerCase();
        if (quality.startsWith("draft")) return "draft";
        if (quality.startsWith("high")) return "high";
        return "normal";
    }

    public int getIppPrintQuality() {
        // These are the IPP print-quality enum values: 3 draft, 4 normal, 5 high. IppPrintClient
        // sends quality only when the value is in that range.
        return switch (getPrintQualityCode()) {
            case "draft" -> 3;
            case "high" -> 5;
            default -> 4;
        };
    }

    public int getGrayRenderDpi() {
        // Example: stored "Draft" yields 150, "High" yields 360, and any other text yields 200.
        return switch (getPrintQualityCode()) {
            case "draft" -> 150;
            case "high" -> 360;
            default -> 200;
        };
    }

    // Reverse page order on output — default ON.
    public boolean isReversePagesEnabled() {
        return prefs.getBoolean(REVERSE_PAGES_KEY, true);
    }

    // Inline mark on short documents — default ON.
    public boolean isInlineMarkForShortDocsEnabled() {
        return prefs.getBoolean(INLINE_MARK_SHORT_DOCS_KEY, true);
    }

    // The shop's manual estimate of pages/minute its printer delivers. 0 = unset.
    public int getPagesPerMinute() {
        // Clamped again on read, so a value stored outside this class, such as 900, still comes
        // back as 500, and a negative value comes back as 0.
        return Math.max(0, Math.min(500, prefs.getInt(PAGES_PER_MINUTE_KEY, 0)));
    }

    public void setPagesPerMinute(int pagesPerMinute) {
        // Example: setPagesPerMinute(-5) stores 0, which the getter reports as unset.
        prefs.putInt(PAGES_PER_MINUTE_KEY, Math.max(0, Math.min(500, pagesPerMinute)));
    }

    // Close the shop on a printer problem — default ON.
    public boolean isCloseShopOnPrinterProblem() {
        return prefs.getBoolean(CLOSE_ON_PRINTER_PROBLEM_KEY, true);
    }

    public void setCloseShopOnPrinterProblem(boolean enabled) {
        prefs.putBoolean(CLOSE_ON_PRINTER_PROBLEM_KEY, enabled);
    }

    public String getSnmpCommunity() {
        return prefs.get(SNMP_COMMUNITY_KEY, "public");
    }

    public void setDownloadFolder(String path) {
        // Preferences.put throws NullPointerException for a null value, so callers must pass a
        // non-null path; the same holds for the printer and theme setters.
        prefs.put(DOWNLOAD_FOLDER_KEY, path);
    }

    public void setBwPrinter(String printerName) {
        prefs.put(BW_PRINTER_KEY, printerName);
    }

    public void setColorPrinter(String printerName) {
        prefs.put(COLOR_PRINTER_KEY, printerName);
    }

    public void setTheme(String theme) {
        prefs.put(THEME_KEY, theme);
    }

    public void setPrintQuality(String quality) {
        // A null or blank choice is stored as "High". The chosen flag is set in every case, so
        // from then on getPrintQuality returns the stored text rather than the default.
        prefs.put(PRINT_QUALITY_KEY, quality == null || quality.isBlank() ? "High" : quality);
        prefs.putBoolean(PRINT_QUALITY_CHOSEN_KEY, true);
    }

    public void setReversePagesEnabled(boolean enabled) {
        prefs.putBoolean(REVERSE_PAGES_KEY, enabled);
    }

    public void setInlineMarkForShortDocsEnabled(boolean enabled) {
        prefs.putBoolean(INLINE_MARK_SHORT_DOCS_KEY, enabled);
    }

}
