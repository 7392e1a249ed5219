/*
 * Runs APIManager's server calls against the shop server started by StandIns. These cover
 * reachability, sign-in and registration, dashboard figures, pending orders, pickup, history,
 * reports, feedback, profile edits, email and password changes, session expiry, logout and the
 * offline heartbeat. Sign-in state lives in the SessionManager singleton, so each test signs in
 * first. Tests that change an account's email or password put the old value back so later tests
 * can still sign in. Calls that can fail return the server's message text, and "SUCCESS" when they
 * succeed.
 */
package com.lannonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The jobs the client does through APIManager, against the shop server stand-in. */
class ShopServerJobsTest {

    @Test
    void splashReachabilityFollowsTheServer() throws Exception {
        // While the server is stopped the probe must fail. The sleep that follows outlasts the
        // time a failed result is kept, so the next probe reaches the restarted server.
        StandIns.stopServer();
        assertFalse(APIManager.canReachServer());
        StandIns.startServer();
        Thread.sleep(900); // a failed probe is kept for 0.8 s
        assertTrue(APIManager.canReachServer());
    }

    @Test
    void signInShowsTheServersMessageOrOpensTheShop() throws Exception {
        StandIns.startServer();
        assertEquals("Invalid email or password.", APIManager.login("shop@example.com", "wrong"));
        assertEquals("Your account is waiting for admin approval.", APIManager.login("waiting@example.com", "waiting123"));
        // A rejected or unapproved login must leave no token behind.
        assertFalse(SessionManager.getInstance().hasToken());

        assertEquals("SUCCESS", APIManager.login("shop@example.com", "secret123"));
        assertEquals("Mlimani Print Corner", SessionManager.getInstance().getStationeryName());
        assertTrue(SessionManager.getInstance().hasToken());
    }

    @Test
    void registrationLoadsRegionsAndCreatesAnAccountThatWaitsForApproval() throws Exception {
        StandIns.startServer();
        List<IdNameItem> regions = APIManager.fetchRegions();
        assertEquals("[Dar es Salaam, Arusha]", regions.toString());
        assertEquals("[Nelson Mandela Institution]", APIManager.fetchUniversities(regions.get(1).getId()).toString());

        // A new account is created, but it cannot sign in until approved. Registering the same
        // email again returns the server's duplicate message.
        assertEquals("SUCCESS", APIManager.register("New Shop", "new-shop@example.com", "newshop123", 21));
        assertEquals("Your account is waiting for admin approval.", APIManager.login("new-shop@example.com", "newshop123"));
        assertEquals("The email has already been taken.", APIManager.register("Again", "new-shop@example.com", "x12345678"));
    }

    @Test
    void dashboardStatsAndIncomingJobsComeFromTheServer() throws Exception {
        // This second shop has a single colour order today, which makes the dashboard numbers
        // exact.
        StandIns.signIn("ardhi@example.com", "ardhi1234");
        DashboardStats stats = APIManager.fetchDashboardStats();
        assertEquals(1, stats.getOrdersToday());
        assertEquals(1, stats.getTotalOrders());
        assertEquals(0, stats.getBwPages());
        assertEquals(5, stats.getColorPages());
        // 5 colour pages at 400 plus 1500 in extras is 3500. After the 5% fee the shop keeps 3325.
        assertEquals((5 * 400 + 1500) * 0.95, stats.getIncomeToday(), 0.001); // the shop pays the 5% fee

        List<Order> pending = APIManager.fetchPendingOrders();
        assertEquals(1, pending.size());
        Order o = pending.get(0);
        assertEquals(201, o.getOrderId());
        assertEquals("Site plan.pdf", o.getDocumentName());
        assertEquals("color", o.getPrintType());
        assertTrue(o.isLamination() && o.hasExtraServices());
        // The order's price is the shop's share, so it equals today's income from that one order.
        assertEquals(stats.getIncomeToday(), o.getTotalPrice(), 0.001); // the shop's share
    }

    @Test
    void pickupIsConfirmedOnceByItsCode() throws Exception {
        StandIns.signInShop();
        assertEquals("Enter the pickup code from the customer's phone.", APIManager.confirmPickup("  "));
        assertEquals("No order has this pickup code.", APIManager.confirmPickup("MOP-ZZZZ0000"));
        // A lower-case code with a space is normalised before lookup. A second confirmation of the
        // same code is refused with a message starting "Already".
        assertEquals("Order #91 picked up by Peter Mollel.", APIManager.confirmPickup("mop 5e6f7a8b"));
        assertTrue(APIManager.confirmPickup("MOP-5E6F7A8B").startsWith("Already"));
        // Searching history by the bare code part finds the order, and it now shows as picked up.
        Order order = APIManager.fetchOrders("fetch_history", "5E6F7A8B").get(0);
        assertEquals("picked_up", order.getPickupStatus());
    }

    @Test
    void historyIsNewestFirstAndNarrowedBySearch() throws Exception {
        StandIns.signInShop();
        // A null search returns the whole history. The loop allows equal timestamps but never a
        // newer order after an older one.
        List<Order> all = APIManager.fetchOrders("fetch_history", null);
        assertTrue(all.size() >= 3);
        for (int i = 1; i < all.size(); i++) {
            assertFalse(all.get(i).getCreatedAt().after(all.get(i - 1).getCreatedAt()));
        }
        List<Order> found = APIManager.fetchOrders("fetch_history", "Assignment");
        assertEquals(1, found.size());
        assertEquals(90, found.get(0).getOrderId());
    }

    @Test
    void reportHasOneRowPerOrderInTheRangeAndTheirRevenue() throws Exception {
        StandIns.signInShop();
        LocalDate today = LocalDate.now();
        // The range runs from five days ago to yesterday, so today's orders fall outside it.
        JSONObject report = APIManager.fetchReportData(today.minusDays(5).toString(), today.minusDays(1).toString());
        assertTrue(report.getBoolean("success"));
        JSONArray rows = report.getJSONArray("data");
        assertEquals(2, rows.length()); // orders 90 (3 days ago) and 91 (yesterday)
        assertEquals(90, rows.getJSONObject(0).getInt("order_id"));
        double sum = rows.getJSONObject(0).getDouble("total_price") + rows.getJSONObject(1).getDouble("total_price");
        // The summary's revenue must equal the sum of the rows' total_price values.
        assertEquals(sum, report.getJSONObject("summary").getDouble("revenue"), 0.001);
    }

    @Test
    void feedbackListsTheShopsReviews() throws Exception {
        StandIns.signInShop();
        List<Feedback> reviews = APIManager.fetchFeedback();
        assertEquals(3, reviews.size());
        assertEquals("Asha Mwita", reviews.get(0).getUserName());
        assertEquals(5, reviews.get(0).getRating());
        assertEquals("Fast and clean prints.", reviews.get(0).getComment());
    }

    @Test
    void profileSavesPricesServicesAndFeePayer() throws Exception {
        StandIns.signInShop();
        StationeryProfile before = APIManager.getProfile();
        assertEquals("shop@example.com", before.getEmail());
        assertTrue(before.isOwnerCanChoose());
        assertEquals("student", before.getPlatformFeePayer());

        // Prices, lamination and the fee payer are saved, then read back with a fresh getProfile
        // call to prove the server kept them.
        assertTrue(APIManager.updateProfileWithExtras(before.getName(), 120, 550, true, 2500,
                true, 1000, "stationery"));
        StationeryProfile after = APIManager.getProfile();
        assertEquals(120.0, after.getPriceBw());
        assertEquals(550.0, after.getPriceColor());
        assertTrue(after.isProvidesLamination());
        assertEquals(1000.0, after.getLaminationPrice());
        assertEquals("stationery", after.getPlatformFeePayer());
    }

    @Test
    void emailChangeNeedsTheCurrentPassword() throws Exception {
        StandIns.signIn("ardhi@example.com", "ardhi1234");
        assertEquals("The current password is incorrect.", APIManager.updateEmail("ardhi2@example.com", "wrong"));
        assertEquals("SUCCESS", APIManager.updateEmail("ardhi2@example.com", "ardhi1234"));
        // The new email works for signing in. The next call restores the old one so other tests
        // can sign in with it.
        assertEquals("SUCCESS", APIManager.login("ardhi2@example.com", "ardhi1234"));
        assertEquals("SUCCESS", APIManager.updateEmail("ardhi@example.com", "ardhi1234"));
    }

    @Test
    void passwordChangeFollowsTheServersRule() throws Exception {
        StandIns.signIn("ardhi@example.com", "ardhi1234");
        assertEquals("The new password must be at least 8 characters.", APIManager.updatePassword("short", "ardhi1234"));
        assertEquals("SUCCESS", APIManager.updatePassword("ardhi-new-1", "ardhi1234"));
        assertEquals("Invalid email or password.", APIManager.login("ardhi@example.com", "ardhi1234"));
        assertEquals("SUCCESS", APIManager.login("ardhi@example.com", "ardhi-new-1"));
        // The old password is set again so later tests can still sign in with it.
        assertEquals("SUCCESS", APIManager.updatePassword("ardhi1234", "ardhi-new-1"));
    }

    @Test
    void sessionEndedElsewhereCallsTheExpiryHandlerOnce() throws Exception {
        StandIns.signIn("ardhi@example.com", "ardhi1234");
        // The first sign-in's token is kept. The second sign-in becomes the current session, and
        // its password change ends the first.
        String thisDevice = SessionManager.getInstance().getApiToken();
        StandIns.signIn("ardhi@example.com", "ardhi1234");
        assertEquals("SUCCESS", APIManager.updatePassword("ardhi1234", "ardhi1234")); // ends the other sessions

        AtomicInteger expired = new AtomicInteger();
        SessionManager.getInstance().setSessionExpiredHandler(expired::incrementAndGet);
        // With the ended token put back, both calls fail softly, returning an empty list and null.
        // The handler must run only once across the two failures.
        SessionManager.getInstance().setApiToken(thisDevice);
        try {
            assertTrue(APIManager.fetchPendingOrders().isEmpty());
            assertNull(APIManager.fetchDashboardStats());
            assertEquals(1, expired.get());
        } finally {
            // Clearing the handler stops it from counting expiries in later tests.
            SessionManager.getInstance().setSessionExpiredHandler(null);
        }
    }

    @Test
    void logoutClearsTheTokenAndEndsTheSession() throws Exception {
        StandIns.signInShop();
        String token = SessionManager.getInstance().getApiToken();
        // Logout clears the local token and ends the session on the server, so reusing the old
        // token gets an empty feedback list.
        APIManager.logout();
        assertFalse(SessionManager.getInstance().hasToken());
        SessionManager.getInstance().setApiToken(token);
        assertTrue(APIManager.fetchFeedback().isEmpty());
    }

    @Test
    void switchingOfflineSendsAnOfflineHeartbeat() throws Exception {
        StandIns.signIn("ardhi@example.com", "ardhi1234");
        // The heartbeat for this shop must appear in the server log tagged with the shop's name
        // and status=offline.
        APIManager.setOffline();
        Thread.sleep(300); // the stand-in's output is read on another thread
        List<String> beats = StandIns.heartbeats();
        assertTrue(beats.get(beats.size() - 1).contains("Ardhi Copy Centre: status=offline"));
    }
}
