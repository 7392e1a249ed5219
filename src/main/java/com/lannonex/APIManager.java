/*
 * Wraps every call the desktop client makes to the shop server: sign-in and registration, lookup
 * lists, order fetching and document download, pickup and print confirmation, profile and
 * credential changes, heartbeats and a reachability probe. Most public methods build an
 * x-www-form-urlencoded body carrying the stationery id from SessionManager and send it through
 * sendPostRequest. They then check that the trimmed reply starts with "{" or "[" and map the JSON
 * onto model objects or status strings. Failures are caught and become an empty list, null, false
 * or a readable message, so callers never see exceptions. SessionManager holds the shared state:
 * login stores the id, name and bearer token that applyAuth later attaches, and an HTTP 401 calls
 * notifySessionExpired.
 */
package com.lannonex;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIManager {

    // ==========================================
    // AUTHENTICATION & REGISTRATION METHODS
    // ==========================================

    public static String login(String email, String password) {
        // Any failure, including a parse error or a missing field in a successful reply, ends in
        // the catch and is reported as a connection message rather than thrown.
        try {
            // Clear any old token before a fresh sign-in.
            SessionManager.getInstance().setApiToken(null);
            // Clearing the token on the line above means applyAuth sends no Authorization header
            // with this sign-in request itself.
            String params = "email=" + encode(email) + "&password=" + encode(password)
                    + "&client=desktop&app_version=" + encode("desktop-" + Config.APP_VERSION)
                    + "&device_name=" + encode(deviceName());
            String resp = sendPostRequest(Config.LOGIN_URL, params);

            // A null reply becomes "" so that the reachability check below covers it without a
            // separate null test.
            String trimmed = resp == null ? "" : resp.trim();
            // Anything that isn't a JSON object (e.g. an HTML error page) counts as unreachable.
            if (trimmed.isEmpty() || trimmed.startsWith("<") || !trimmed.startsWith("{")) {
                return "Could not reach MOP. Check your internet connection and try again.";
            }

            JSONObject json = new JSONObject(trimmed);
            // getInt and getString throw when stationery_id or name is absent, so a success reply
            // without them still ends in the catch message.
            if (json.optBoolean("success", false)) {
                SessionManager.getInstance().setStationeryId(json.getInt("stationery_id"));
                SessionManager.getInstance().setStationeryName(json.getString("name"));
                // A missing api_token leaves the token null, and later requests then go out
                // without an Authorization header.
                SessionManager.getInstance().setApiToken(json.optString("api_token", null));
                return "SUCCESS";
            }
            // Any result other than the literal "SUCCESS" is meant for display, so the server's
            // own message is passed through unchanged.
            return json.optString("message", "Invalid email or password.");
        } catch (Exception e) {
            return "Could not reach MOP: " + e.getMessage();
        }
    }

    // Registration without a university.
    public static String register(String name, String email, String password) {
        // Passing 0 makes the four-argument form leave out university_id, because it only sends
        // ids greater than zero.
        return register(name, email, password, 0);
    }

    // university_id is only sent when a university was chosen (universityId > 0).
    public static String register(String name, String email, String password, int universityId) {
        try {
            String params = "name=" + encode(name) +
                    "&email=" + encode(email) +
                    "&password=" + encode(password);

            // Zero or negative ids are omitted entirely rather than sent as a value.
            if (universityId > 0) {
                params += "&university_id=" + universityId;
            }

            String response = sendPostRequest(Config.REGISTER_URL, params);
            String trimmed = response == null ? "" : response.trim();
            // Any reply that is not a JSON object, including an empty body, gets the same fixed
            // text.
            if (trimmed.isEmpty() || !trimmed.startsWith("{")) return "Server connection error.";

            JSONObject json = new JSONObject(trimmed);
            if (json.optBoolean("success", false)) {
                return "SUCCESS";
            } else {
                return json.optString("message", "Registration Failed");
            }
        } catch (Exception e) {
            return "Network Error: " + e.getMessage();
        }
    }

    /** GET regions list → [{ id, name }] */
    public static ObservableList<IdNameItem> fetchRegions() {
        List<IdNameItem> list = new ArrayList<>();
        try {
            String response = sendGetRequest(Config.REGIONS_URL);
            // A reply that is not a JSON array, such as an error object, yields an empty list
            // instead of an exception.
            if (!response.trim().startsWith("[")) return FXCollections.observableArrayList(list);
            JSONArray arr = new JSONArray(response);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // getInt throws when an entry lacks id; the catch then stops the loop, but the
                // items added before it are still returned.
                list.add(new IdNameItem(o.getInt("id"), o.optString("name", "")));
            }
        } catch (Exception e) {
            System.out.println("fetchRegions: " + e.getMessage());
        }
        return FXCollections.observableArrayList(list);
    }

    /** GET universities scoped to a region → [{ id, name }] */
    public static ObservableList<IdNameItem> fetchUniversities(int regionId) {
        List<IdNameItem> list = new ArrayList<>();
        try {
            // The region id is appended as text to the end of UNIVERSITIES_URL, e.g. 7 becomes a
            // trailing "7".
            String response = sendGetRequest(Config.UNIVERSITIES_URL + regionId);
            if (!response.trim().startsWith("[")) return FXCollections.observableArrayList(list);
            JSONArray arr = new JSONArray(response);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new IdNameItem(o.getInt("id"), o.optString("name", "")));
            }
        } catch (Exception e) {
            System.out.println("fetchUniversities: " + e.getMessage());
        }
        return FXCollections.observableArrayList(list);
    }

    /**
     * The server call and its outcome are ignored; only the local token reset matters to the
     * client.
     */
    public static void logout() {
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId();
            sendPostRequest(Config.LOGOUT_URL, params);
        } catch (Exception ignored) {
        } finally {
            // Clearing the token in finally means that even a failed logout request leaves later
            // requests unauthenticated, although the stationery id stays set.
            SessionManager.getInstance().setApiToken(null);
        }
    }

    /** Sign the shop offline immediately. */
    public static void setOffline() {
        try {
            // Uses the heartbeat endpoint with status=offline rather than a separate endpoint, and
            // drops any error.
            sendPostRequest(Config.HEARTBEAT_URL,
                    "stationery_id=" + SessionManager.getInstance().getStationeryId() + "&status=offline");
        } catch (Exception ignored) {
        }
    }

    public static void heartbeat() {
        try {
            // Sends only the stationery id with no status or printer fields; the reply is not
            // read.
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId();
            sendPostRequest(Config.HEARTBEAT_URL, params);
        } catch (Exception ignored) {
        }
    }

    /**
     * Heartbeat carrying the online status and the printer diagnosis.
     * Returns true when the server reports success.
     */
    public static boolean heartbeat(boolean online, PrinterMonitor.Snapshot snap, int pagesPerMinute) {
        try {
            String params = buildHeartbeatParams(SessionManager.getInstance().getStationeryId(), online, snap, pagesPerMinute);
            String resp = sendPostRequest(Config.HEARTBEAT_URL, params);
            // Counts as success only when the reply is a JSON object whose success flag is true; a
            // non-JSON body short-circuits to false before parsing.
            return resp != null && resp.trim().startsWith("{")
                    && new JSONObject(resp).optBoolean("success", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the x-www-form-urlencoded heartbeat body.
     * A null or unconfigured {@code snap} reports printer_state=not_configured.
     */
    static String buildHeartbeatParams(int stationeryId, boolean online,
                                       PrinterMonitor.Snapshot snap, int pagesPerMinute) {
        // Depends only on its arguments, so it can be called without a session; every text value
        // goes through encode, while numbers and flags are appended raw.
        StringBuilder p = new StringBuilder();
        p.append("stationery_id=").append(stationeryId);
        p.append("&status=").append(online ? "online" : "offline");
        p.append("&app_version=").append(encode(Config.APP_VERSION + "-desktop"));
        if (snap != null && snap.isConfigured()) {
            PrinterHealth worst = snap.getWorst();
            // The label is cut to 140 characters before encoding, so the encoded value can be
            // longer than 140.
            p.append("&printer_name=").append(encode(worst == null ? "" : truncate(worst.getLabel(), 140)));
            // connected = no unreachable printer; ready = the snapshot reports ready.
            p.append("&printer_connected=").append(snap.hasUnreachablePrinter() ? "0" : "1");
            p.append("&printer_ready=").append(snap.isReady() ? "1" : "0");
            p.append("&printer_state=").append(encode(snap.getStateCode()));
            // All current issues joined; empty when there are none.
            p.append("&printer_message=").append(encode(truncate(String.join("; ", snap.getIssues()), 220)));
            p.append("&ink_low=").append(snap.isInkLow() ? "1" : "0");
            p.append("&ink_empty=").append(snap.isInkEmpty() ? "1" : "0");
            p.append("&paper_out=").append(snap.isPaperOut() ? "1" : "0");
            p.append("&queue_jobs=").append(snap.getQueueJobs());
            p.append("&queue_pages=").append(snap.getQueuePages());
            // The caller's pagesPerMinute is passed through the snapshot's effectivePagesPerMinute
            // first, and that rate feeds queueWaitMinutes.
            p.append("&queue_wait_minutes=").append(snap.queueWaitMinutes(snap.effectivePagesPerMinute(pagesPerMinute)));
            // The ink_level field is left out completely when the level is unknown, instead of
            // being sent with a placeholder.
            if (snap.getInkLevel() != null) p.append("&ink_level=").append(snap.getInkLevel());
        } else {
            // No printer configured: report it explicitly.
            p.append("&printer_state=").append(PrinterHealth.NOT_CONFIGURED);
            // In this branch no ink, paper or queue fields are sent at all.
            p.append("&printer_connected=0&printer_ready=0");
            p.append("&printer_message=").append(encode("No printer selected"));
        }
        return p.toString();
    }

    /**
     * Null becomes ""; e.g. a 300-character string with max 140 keeps its first 140 characters,
     * and shorter strings come back unchanged.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    public static ObservableList<Order> fetchPendingOrders() {
        // Any action other than "fetch_history" selects FETCH_ORDERS_URL, so this is the
        // current-orders list with no search filter.
        return fetchOrders("fetch_orders", null);
    }

    public static ObservableList<Order> fetchOrders(String action, String search) {
        ObservableList<Order> list = FXCollections.observableArrayList();
        try {
            String url = "fetch_history".equals(action) ? Config.FETCH_HISTORY_URL : Config.FETCH_ORDERS_URL;
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId();
            // A null or empty search is not sent, so the server receives no search parameter.
            if (search != null && !search.isEmpty()) params += "&search=" + encode(search);

            String response = sendPostRequest(url, params);
            // A non-object reply gives the empty list created above.
            if (!response.trim().startsWith("{")) return list;

            JSONObject json = new JSONObject(response);
            // getBoolean throws when success is missing, which lands in the catch and returns the
            // still-empty list.
            if (json.getBoolean("success")) {
                JSONArray orders = json.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    Date date = new Date();
                    // A missing or unparseable created_at keeps the current time from the line
                    // above; a new formatter is built per order.
                    try { date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o.getString("created_at")); } catch (Exception e) {}

                    // Both an explicit JSON null and a missing key leave fileUrl null.
                    String fileUrl = o.isNull("file_url") ? null : o.optString("file_url", null);
                    String qrCode = o.optString("qr_code", null);

                    // Whether the customer ordered binding/lamination.
                    boolean binding = o.optBoolean("binding", false);
                    boolean lamination = o.optBoolean("lamination", false);

                    String extraNotes = o.isNull("extra_notes") ? null : o.optString("extra_notes", null);

                    // The shop's share of the order; falls back to total_price
                    // when shop_amount is missing or zero.
                    double shopAmount = o.optDouble("shop_amount", 0.0);
                    // The 0.009 threshold treats near-zero amounts as zero: shop_amount 0.0 or
                    // 0.005 with total_price 12.5 gives 12.5, while 3.0 is kept.
                    if (shopAmount <= 0.009) {
                        shopAmount = o.optDouble("total_price", 0.0);
                    }
                    // order_id, file_name, pages, copies, order_status and user_name are required;
                    // if one is missing, getInt/getString throw, the loop stops and only earlier
                    // orders are returned. Arguments are positional and must match Order's
                    // constructor order.
                    Order order = new Order(
                            o.getInt("order_id"),
                            o.getString("file_name"),
                            fileUrl,
                            o.getInt("pages"),
                            o.getInt("copies"),
                            shopAmount,
                            o.getString("order_status"),
                            o.optString("file_size", "Unknown"),
                            o.getString("user_name"),
                            o.optString("user_email", ""),
                            date,
                            o.optString("print_type", "bw"),
                            qrCode,
                            o.optInt("color_pages", 0),
                            o.optInt("bw_pages", 0),
                            o.optString("pickup_status", "not_picked_up"),
                            binding,
                            lamination,
                            extraNotes
                    );
                    // Printing layout: pages/sheet, duplex, sides + sheet count.
                    order.setLayout(
                            o.optInt("pages_per_sheet", 1),
                            o.optString("duplex", "none"),
                            o.optString("sides", "one-sided"),
                            o.optInt("sheets", 0));
                    list.add(order);
                }
            }
        } catch (Exception e) {
            System.out.println("API Error: " + e.getMessage());
        }
        return list;
    }

    /**
     * Downloads the order's document and streams it straight to
     * {@code destination}. Returns false on a non-2xx response or an error.
     */
    public static boolean downloadOrderDocument(int orderId, Path destination) {
        // Uses its own connection instead of sendPostRequest so that the body is streamed to disk
        // rather than read into a String; it has no www/apex host fallback.
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId()
                    + "&order_id=" + orderId;
            URL url = new URL(Config.DOWNLOAD_DOCUMENT_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            // The 120-second read timeout, compared with 30 seconds for ordinary posts, leaves
            // room for large documents.
            conn.setReadTimeout(120000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            applyAuth(conn);
            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                // The body contains only digits and ASCII separators, so writeBytes, which writes
                // one byte per char, sends it unchanged.
                wr.writeBytes(params);
                wr.flush();
            }
            int code = conn.getResponseCode();
            if (code == 401) {
                // Unlike sendPostRequestOnce, this signals expiry on any 401 regardless of the
                // stationery id, then returns false below.
                SessionManager.getInstance().notifySessionExpired();
            }
            if (code < 200 || code >= 300) {
                return false;
            }
            // Files.newOutputStream creates the destination or truncates an existing file before
            // the copy starts.
            try (InputStream in = conn.getInputStream();
                 OutputStream out = Files.newOutputStream(destination)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Confirms a pickup with the customer's pickup code.
     *
     * @return the server's message, or a fallback text when it sent none.
     */
    public static String confirmPickup(String rawCode) {
        try {
            // Normalizes first, so spaced or lower-case input still reaches the server in one
            // canonical form.
            String code = extractPickupCode(rawCode);
            // Only null or all-whitespace input normalizes to "", since any other text gets a
            // "MOP-" prefix.
            if (code.isEmpty()) {
                return "Enter the pickup code from the customer's phone.";
            }
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId()
                    + "&code=" + encode(code);
            String resp = sendPostRequest(Config.CONFIRM_PICKUP_URL, params);
            if (resp == null || !resp.trim().startsWith("{")) {
                return "Could not reach MOP. Check your internet and try again.";
            }
            JSONObject json = new JSONObject(resp);
            // The server's message wins; the success flag only chooses the fallback text when no
            // message was sent.
            return json.optString("message",
                    json.optBoolean("success", false) ? "Pickup confirmed." : "Could not confirm pickup.");
        } catch (Exception e) {
            return "Could not confirm pickup: " + e.getMessage();
        }
    }

    /**
     * Normalizes a scanned or typed pickup token to the
     * MOP-XXXXXXXX form (e.g. "mop 4f8…" / "MOP - 4f8…" → "MOP-4F8…").
     */
    static String extractPickupCode(String raw) {
        if (raw == null) {
            return "";
        }
        // Trace: "  mop 4f8a9b21 " becomes "MOP 4F8A9B21", the pattern matches it, whitespace
        // removal gives "MOP4F8A9B21", and the prefix fix below yields "MOP-4F8A9B21".
        String upper = raw.trim().toUpperCase();
        java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("MOP-?\\s*[A-Z0-9]{6,12}").matcher(upper);
        String compact = m.find()
                ? m.group().replaceAll("\\s+", "")
                : upper.replaceAll("\\s+", "");
        // Bare codes get the prefix added, e.g. "4F8A9B21" becomes "MOP-4F8A9B21".
        if (!compact.isEmpty() && !compact.startsWith("MOP")) {
            compact = "MOP-" + compact;
        } else if (compact.startsWith("MOP") && !compact.startsWith("MOP-")) {
            // A prefix without a hyphen has one inserted, e.g. "MOP4F8A9B21" becomes
            // "MOP-4F8A9B21".
            compact = "MOP-" + compact.substring(3);
        }
        return compact;
    }

    public static boolean confirmOrderPrinted(int orderId) {
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId() + "&order_id=" + orderId;
            String resp = sendPostRequest(Config.CONFIRM_PRINT_URL, params);
            // A non-JSON reply or a missing success key throws and is reported as false.
            return new JSONObject(resp).getBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }

    public static DashboardStats fetchDashboardStats() {
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId();
            String response = sendPostRequest(Config.DASHBOARD_STATS_URL, params);
            // Returns null for a non-object reply, a false success flag, or a missing stats
            // object, since getJSONObject throws.
            if (!response.trim().startsWith("{")) return null;
            JSONObject json = new JSONObject(response);
            if (!json.getBoolean("success")) return null;
            JSONObject s = json.getJSONObject("stats");
            // Each counter that is absent from stats defaults to zero instead of failing the whole
            // result.
            return new DashboardStats(
                    s.optInt("orders_today",0),
                    s.optDouble("income_today",0.0),
                    s.optInt("total_orders",0),
                    s.optDouble("total_income",0.0),
                    s.optInt("bw_pages",0),
                    s.optInt("color_pages",0)
            );
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    public static JSONObject fetchReportData(String startDate, String endDate) {
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId() + "&start_date=" + encode(startDate) + "&end_date=" + encode(endDate);
            // The whole reply is returned without checking its success flag; only a body that is
            // not a JSON object gives null.
            return new JSONObject(sendPostRequest(Config.REPORT_URL, params));
        } catch (Exception e) { return null; }
    }

    public static ObservableList<Feedback> fetchFeedback() {
        ObservableList<Feedback> list = FXCollections.observableArrayList();
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId();
            String response = sendPostRequest(Config.FETCH_FEEDBACK_URL, params);
            if(!response.trim().startsWith("{")) return list;
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                JSONArray arr = json.getJSONArray("feedback");
                for(int i=0; i<arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Date date = new Date();
                    // The date stays at the current time when it is absent, null or unparseable.
                    try { if(o.has("date") && !o.isNull("date")) date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o.getString("date")); } catch(Exception e){}
                    String comment = o.optString("comment", "");
                    if (comment == null) comment = "";
                    String user = o.optString("user", "Anonymous");
                    if (user == null) user = "Anonymous";
                    // rating is required; an entry without it throws and ends the loop, and the
                    // feedback read so far is returned.
                    list.add(new Feedback(o.getInt("rating"), comment, date, user));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return list;
    }

    public static StationeryProfile getProfile() {
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId();
            String response = sendPostRequest(Config.PROFILE_URL, params);
            if (!response.trim().startsWith("{")) return null;
            JSONObject json = new JSONObject(response);
            if (!json.getBoolean("success")) return null;
            // A reply without a profile object is treated the same as a failure.
            JSONObject p = json.optJSONObject("profile");
            if (p == null) return null;
            JSONObject fee = p.optJSONObject("platform_fee");
            // Without a platform_fee object the defaults are: owner cannot choose, payer
            // "stationery", percent 0.
            boolean canChoose = fee != null && fee.optBoolean("owner_can_choose", false);
            String payer = fee != null ? fee.optString("payer", "stationery") : "stationery";
            double percent = fee != null ? fee.optDouble("percent", 0.0) : 0.0;
            return new StationeryProfile(
                    p.optString("stationery_name", ""),
                    p.optString("owner_email", ""),
                    p.optDouble("price_per_page_bw", 0.0),
                    p.optDouble("price_per_page_color", 0.0),
                    p.optBoolean("provides_binding", false),
                    p.optDouble("binding_price", 0.0),
                    p.optBoolean("provides_lamination", false),
                    p.optDouble("lamination_price", 0.0),
                    canChoose,
                    payer,
                    percent
            );
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Save profile fields including binding / lamination extras.
     * The platform-fee payer is sent only when it is not blank.
     */
    public static boolean updateProfileWithExtras(String name, double bw, double color,
                                                  boolean providesBinding, double bindingPrice,
                                                  boolean providesLamination, double laminationPrice,
                                                  String platformFeePayer) {
        try {
            // Prices are appended with Java's double formatting, e.g. 2.0 is sent as "2.0", and
            // the flags are sent as 1 or 0.
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId()
                    + "&name=" + encode(name)
                    + "&price_per_page_bw=" + bw
                    + "&price_per_page_color=" + color
                    + "&provides_binding=" + (providesBinding ? 1 : 0)
                    + "&binding_price=" + bindingPrice
                    + "&provides_lamination=" + (providesLamination ? 1 : 0)
                    + "&lamination_price=" + laminationPrice;
            // A null or blank payer is not sent at all rather than sent empty.
            if (platformFeePayer != null && !platformFeePayer.isBlank()) {
                params += "&platform_fee_payer=" + encode(platformFeePayer);
            }

            String resp = sendPostRequest(Config.PROFILE_UPDATE_URL, params);
            // A non-JSON reply throws here and is reported as false.
            JSONObject json = new JSONObject(resp);
            return json.optBoolean("success", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Email change, verified by the current password.
     * Returns "SUCCESS" or a human message.
     */
    public static String updateEmail(String newEmail, String currentPassword) {
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId()
                    + "&new_email=" + encode(newEmail)
                    + "&current_password=" + encode(currentPassword);
            // A non-JSON reply throws and gives "Network Error", the same as a transport failure.
            JSONObject json = new JSONObject(sendPostRequest(Config.UPDATE_EMAIL_URL, params));
            if (json.optBoolean("success", false)) {
                return "SUCCESS";
            }
            return json.optString("message", "Could not change the email.");
        } catch (Exception e) {
            return "Network Error";
        }
    }

    // returns "SUCCESS" or an error message
    public static String updatePassword(String newPass, String currentPassword) {
        try {
            String params = "stationery_id=" + SessionManager.getInstance().getStationeryId() + "&new_password=" + encode(newPass)
                    + "&current_password=" + encode(currentPassword);
            JSONObject json = new JSONObject(sendPostRequest(Config.UPDATE_PASSWORD_URL, params));
            if (json.optBoolean("success", false)) {
                return "SUCCESS";
            }
            // A validation error for the new password is nested under errors.new_password[0].
            JSONObject errors = json.optJSONObject("errors");
            if (errors != null && errors.has("new_password")) {
                JSONArray msgs = errors.getJSONArray("new_password");
                return msgs.optString(0, "Password is too short (minimum 8 characters).");
            }
            return json.optString("message", "Could not change the password.");
        } catch (Exception e) { return "Network Error"; }
    }

    // ==========================================
    // HELPER METHODS
    // ==========================================

    /** Attach the bearer token (when present) and a desktop User-Agent. */
    private static void applyAuth(HttpURLConnection conn) {
        // Reads the token on every request, so a change made by login or logout applies to the
        // next call.
        String token = SessionManager.getInstance().getApiToken();
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        conn.setRequestProperty("User-Agent", "MOP-Stationery-Desktop/" + Config.APP_VERSION);
    }

    /** Human device label sent with login, e.g. "PC-OFFICE (Windows 11)". */
    private static String deviceName() {
        try {
            // If the local host name cannot be resolved, only the OS name is sent.
            String host = java.net.InetAddress.getLocalHost().getHostName();
            return host + " (" + System.getProperty("os.name", "desktop") + ")";
        } catch (Exception e) {
            return System.getProperty("os.name", "desktop");
        }
    }

    /**
     * Unlike POSTs, this sends no Authorization header, and it joins lines without separators. The
     * reply is read as UTF-8, the JSON encoding.
     */
    private static String sendGetRequest(String endpointUrl) throws Exception {
        URL url = new URL(endpointUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "MOP-Stationery-Desktop/" + Config.APP_VERSION);
        conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
        // getInputStream throws for error statuses, so callers receive an exception instead of an
        // error body.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) response.append(line);
            return response.toString();
        }
    }

    // Cached result of the last server reachability probe (see canReachServer).
    private static volatile long lastReachAt = 0L;
    /**
     * Written without locking, so concurrent callers after expiry may each run a probe.
     */
    private static volatile boolean lastReachOk = false;

    /**
     * Probes whether the server is reachable right now: several HTTP(S) URLs
     * first, then a TCP connect on port 443 to the apex and www hosts.
     *
     * The result is cached for 4s after a success and 0.8s after a failure,
     * so frequent polling can't hammer the hosts. Blocks while probing.
     */
    public static boolean canReachServer() {
        long now = System.currentTimeMillis();
        // Keep a recent result; while offline, re-probe after a much shorter interval
        // so reconnection is noticed quickly.
        if (now - lastReachAt < (lastReachOk ? 4000 : 800)) {
            return lastReachOk;
        }
        boolean ok = probeServer();
        // The timestamp is the time the probe started, not when it finished; a probe where
        // everything times out can block for about 46 seconds (three 12-second HTTP attempts plus
        // two 5-second connects).
        lastReachAt = now;
        lastReachOk = ok;
        return ok;
    }

    private static boolean probeServer() {
        // Any HTTP response (even 404) proves routing works from this network.
        String[] urls = {
                Config.BASE_URL + "/",
                "https://www.orders-host.example/",
                Config.REGIONS_URL,   // public GET — proves the API path too
        };
        // The first URL that answers ends the probe, so the order sets which host is tried first.
        for (String endpoint : urls) {
            if (httpReachable(endpoint)) {
                return true;
            }
        }
        // HTTP failed entirely — a TCP-level connect at least proves the server is up.
        return tcp443("orders-host.example") || tcp443("www.orders-host.example");
    }

    /** True when any HTTP(S) response comes back within the probe timeout. */
    private static boolean httpReachable(String endpointUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(endpointUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "MOP-Stationery-Desktop/" + Config.APP_VERSION);
            // getResponseCode returns -1 for a reply that is not valid HTTP, so any real status,
            // including 404 or 500, counts as reachable.
            return conn.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            if (conn != null) conn.disconnect();
        }
    }

    private static boolean tcp443(String host) {
        try (java.net.Socket socket = new java.net.Socket()) {
            // Succeeds as soon as the connect completes within 5 seconds; try-with-resources
            // closes the socket right away.
            socket.connect(new java.net.InetSocketAddress(host, 443), 5000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Swaps the host between its "www" and apex forms, keeping the scheme.
     * Null for any other host.
     */
    private static String flipHost(String endpointUrl) {
        if (endpointUrl.contains("://www.")) {
            return endpointUrl.replace("://www.", "://");
        }
        if (endpointUrl.contains("://orders-host.example")) {
            return endpointUrl.replace("://orders-host.example",
                    "://www.orders-host.example");
        }
        return null;
    }

    /**
     * Most HTTP error statuses are returned as a body rather than thrown, so the retry mainly
     * covers transport failures such as DNS, connect or timeout errors.
     */
    private static String sendPostRequest(String endpointUrl, String urlParameters) throws Exception {
        // One retry on the flipped apex/www host before surfacing the original
        // error. This is host fallback only: the scheme is never changed.
        try {
            return sendPostRequestOnce(endpointUrl, urlParameters);
        } catch (Exception first) {
            String alt = flipHost(endpointUrl);
            if (alt != null) {
                try {
                    return sendPostRequestOnce(alt, urlParameters);
                } catch (Exception ignored) {
                    // fall through to the original error
                }
            }
            // The second attempt's exception is discarded, so callers see the error from the URL
            // they asked for.
            throw first;
        }
    }

    private static String sendPostRequestOnce(String endpointUrl, String urlParameters) throws Exception {
        URL obj = new URL(endpointUrl);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000); // server may take a moment

        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Accept", "application/json");
        applyAuth(con);

        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            // The body is sent as UTF-8 bytes, matching the UTF-8 encoding used by encode.
            wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
            wr.flush();
        }

        int code = con.getResponseCode();
        // A 401 on the login URL means bad credentials rather than an expired session, and an id
        // of 0 or less means no one is signed in, so neither case signals expiry.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                && !Config.LOGIN_URL.equals(endpointUrl)
                && SessionManager.getInstance().getStationeryId() > 0) {
            SessionManager.getInstance().notifySessionExpired();
        }

        // Reading the error stream for non-2xx codes lets callers receive the server's JSON error
        // message instead of an exception.
        InputStream stream = (code >= 200 && code < 300)
                ? con.getInputStream() : con.getErrorStream();
        // When the error stream is null, getInputStream is used; for codes of 400 and above it
        // throws and triggers the host fallback.
        if (stream == null) stream = con.getInputStream();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder(); String line;
            while ((line = in.readLine()) != null) response.append(line);
            // Lines are joined without separators, which does not affect JSON parsing.
            return response.toString();
        }
    }

    /**
     * For example, "a b&c" becomes "a+b%26c"; null input makes URLEncoder throw, and the catch
     * turns it into "".
     */
    private static String encode(String s) { try { return URLEncoder.encode(s, StandardCharsets.UTF_8.toString()); } catch(Exception e){ return ""; } }
}
