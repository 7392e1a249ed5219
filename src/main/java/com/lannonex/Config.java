/*
 * Builds every server endpoint the desktop client calls. A base address is chosen once, when the
 * class loads, from a JVM property or an environment variable, and each endpoint constant is that
 * base plus a fixed path.
 */
package com.lannonex;

/**
 * Server configuration for the desktop client.
 */
public class Config {

    // Production (HTTPS — custom domain)
    public static final String PRODUCTION_URL = "https://service-host.example";
    public static final String PRODUCTION_URL_WWW = "https://www.service-host.example";

    // Local development (only used when the mop.local property or MOP_LOCAL flag is set)
    public static final String LOCAL_URL = "http://127.0.0.1:8000";

    /**
     * Static fields initialise in textual order, so this must stay above the endpoint constants
     * that concatenate it. If it moved below them, they would be built from null. Flags changed
     * after class loading have no effect.
     */
    public static final String BASE_URL = resolveBaseUrl();

    private static String resolveBaseUrl() {
        // The JVM property is checked first and wins over the environment. It accepts "true" in
        // any letter case or "1"; any other value, including an absent one, falls through.
        String sysFlag = System.getProperty("mop.local");
        if ("true".equalsIgnoreCase(sysFlag) || "1".equals(sysFlag)) {
            return LOCAL_URL;
        }

        // Same test on the environment variable. With neither flag set the production address is
        // used, and the WWW variant is never returned here.
        String envFlag = System.getenv("MOP_LOCAL");
        if ("true".equalsIgnoreCase(envFlag) || "1".equals(envFlag)) {
            return LOCAL_URL;
        }

        return PRODUCTION_URL;
    }

    public static final String LOGIN_URL = BASE_URL + "/api/desktop-sync/login";
    public static final String REGISTER_URL = BASE_URL + "/api/desktop-sync/register";
    public static final String HEARTBEAT_URL = BASE_URL + "/api/desktop-sync/heartbeat";
    public static final String LOGOUT_URL = BASE_URL + "/api/desktop-sync/logout";
    public static final String FETCH_ORDERS_URL = BASE_URL + "/api/desktop-sync/fetch-orders";
    public static final String FETCH_HISTORY_URL = BASE_URL + "/api/desktop-sync/fetch-history";
    public static final String DOWNLOAD_DOCUMENT_URL = BASE_URL + "/api/desktop-sync/download-document";
    public static final String PROFILE_URL = BASE_URL + "/api/desktop-sync/profile";
    public static final String PROFILE_UPDATE_URL = BASE_URL + "/api/desktop-sync/profile-update";
    public static final String CONFIRM_PRINT_URL = BASE_URL + "/api/desktop-sync/confirm-print";
    public static final String CONFIRM_PICKUP_URL = BASE_URL + "/api/desktop-sync/confirm-pickup";
    public static final String DASHBOARD_STATS_URL = BASE_URL + "/api/desktop-sync/dashboard-stats";
    public static final String FETCH_FEEDBACK_URL = BASE_URL + "/api/desktop-sync/fetch-feedback";
    public static final String REPORT_URL = BASE_URL + "/api/desktop-sync/report";
    public static final String UPDATE_EMAIL_URL = BASE_URL + "/api/desktop-sync/update-email";
    public static final String UPDATE_PASSWORD_URL = BASE_URL + "/api/desktop-sync/update-password";
    public static final String APP_VERSION = "1.5.3";
    public static final String REGIONS_URL = BASE_URL + "/api/regions";

    /**
     * The trailing slash is part of this constant, so anything appended lands directly after it.
     */
    public static final String UNIVERSITIES_URL = BASE_URL + "/api/universities/";
}
