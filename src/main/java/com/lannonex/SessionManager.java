/*
 * Process-wide holder of the current session: the logged-in stationery's id and name, the API
 * token, and an expiry callback that fires once per token. The token, handler and notified flag
 * are volatile, while the stationery fields are plain. setApiToken and clear both rearm the expiry
 * notification, and the handler itself survives clear.
 */
package com.lannonex;

/**
 * Holds the logged-in stationery's id and name plus the owner's API token.
 */
public final class SessionManager {

    private static SessionManager instance;

    /**
     * -1 means no stationery is logged in, and clear restores it.
     */
    private int stationeryId = -1;
    private String stationeryName;

    /** {@code null} when no token is set; blank tokens are stored as {@code null}. */
    private volatile String apiToken;

    /** Invoked when the session is reported expired. */
    private volatile Runnable sessionExpiredHandler;

    private volatile boolean expiredNotified;

    private SessionManager() {
    }

    /**
     * Creates the single instance lazily; synchronized so that concurrent first calls share one
     * object.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public int getStationeryId() {
        return stationeryId;
    }

    public void setStationeryId(int stationeryId) {
        this.stationeryId = stationeryId;
    }

    public String getStationeryName() {
        return stationeryName;
    }

    public void setStationeryName(String stationeryName) {
        this.stationeryName = stationeryName;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = (apiToken == null || apiToken.isBlank()) ? null : apiToken;
        // Setting any token, even the same one or null, rearms the expiry notification.
        this.expiredNotified = false;
    }

    public boolean hasToken() {
        return apiToken != null;
    }

    /** Registers what to do when the session is reported expired. */
    public void setSessionExpiredHandler(Runnable handler) {
        this.sessionExpiredHandler = handler;
    }

    /** Fires the expiry handler at most once per token, also when two threads report at once. */
    synchronized void notifySessionExpired() {
        // The flag is set before the handler runs, so a handler that reports expiry again does not
        // run a second time.
        if (expiredNotified) return;
        expiredNotified = true;
        Runnable h = sessionExpiredHandler;
        if (h != null) h.run();
    }

    public void clear() {
        stationeryId = -1;
        stationeryName = null;
        apiToken = null;
        expiredNotified = false;
        // The expiry handler is kept.
    }
}
