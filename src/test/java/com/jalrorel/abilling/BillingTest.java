/*
 * Drives s4eAndroidBilling with store code 4 against the stubbed Play store and a local
 * VerifyServer. It reads what reaches the game through Game.calls, which holds one string per
 * native call. Each test starts with two one-time products and one subscription in the catalogue
 * and a SuperVideosActivity already set up. The store is started, and the calls made during
 * startup are cleared. Play's answers are posted to the main looper, so tests idle it before
 * reading calls. The verification test also polls, because the server's answer takes longer than a
 * single idle.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import gameside.Game;
import gameside.VerifyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import source.android.SuperVideosActivity;

/** GooglePlayBilling is one for the whole run, as in the game: each test starts it again. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String GAME_PACKAGE = "com.example.game";

    private VerifyServer server;
    private s4eAndroidBilling billing;

    @Before
    public void startStore() throws Exception {
        // Prices are in micro-units: 2_995_000 is 2.995 EUR and 1_234_567 is 1.234567 EUR. The
        // details test expects each price both rounded and plain.
        BillingClient.addProduct(new ProductDetails("no_ads", BillingClient.ProductType.INAPP,
                "No ads", "Removes the ads", 2_995_000L, "EUR"));
        BillingClient.addProduct(new ProductDetails("gold", BillingClient.ProductType.INAPP,
                "Gold", "500 gold", 1_234_567L, "EUR"));
        BillingClient.addProduct(new ProductDetails("vip", BillingClient.ProductType.SUBS,
                "VIP", "VIP for a month", 4_490_000L, "USD"));
        Robolectric.buildActivity(SuperVideosActivity.class).setup();
        server = new VerifyServer();
        billing = new s4eAndroidBilling();
        // The parameters are a string of marker-delimited sections: the GID, the local server's
        // verification URL, and the products, each given with a number after '='.
        billing.s4eABillingSetAdditionalParams(4, "GID--BEGIN1001GID--END"
                + "VRFYURL--BEGIN" + server.url() + "VRFYURL--END"
                + "PRDCTS--BEGINno_ads=0;gold=1;vip=2PRDCTS--END");
        // Start already returns true before the stub has connected. Idling lets the connection and
        // its follow-up requests finish on the main looper, and clearing the calls removes what
        // startup sent the game.
        assertTrue(billing.s4eABillingStart(4, GAME_PACKAGE));
        idle();
        Game.calls.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void productDetailsReachTheGame() {
        billing.s4eRequestSkuDetails(4);
        idle();
        // All three products come back together in a single call to the game.
        List<String> details = calls("s4eABillingHandleSkuDetails(4, ");
        assertEquals(1, details.size());
        // price rounded to two decimals, then the plain value
        assertTrue(details.get(0).contains("no_ads__FDLM2014__3.0__FDLM2014__No ads__FDLM2014__"
                + "Removes the ads__FDLM2014__2.995__FDLM2014__EUR__RECDLM2014__"));
        // For example, 1.234567 rounds to 1.23 in the first price field. 4.49 already has two
        // decimals, so both of its price fields read 4.49.
        assertTrue(details.get(0).contains("gold__FDLM2014__1.23__FDLM2014__Gold__FDLM2014__"
                + "500 gold__FDLM2014__1.234567__FDLM2014__EUR__RECDLM2014__"));
        assertTrue(details.get(0).contains("vip__FDLM2014__4.49__FDLM2014__VIP__FDLM2014__"
                + "VIP for a month__FDLM2014__4.49__FDLM2014__USD__RECDLM2014__"));
    }

    @Test
    public void paymentLaunchesThePlayFlow() {
        // The attributes are passed as a JSON array of key-value pairs. Here true means only that
        // the Play flow was launched.
        assertTrue(billing.s4eABillingAddPayment(4, "gold", 1, "[[\"level\",\"3\"]]"));
        idle();
        // the stand-in's user leaves the flow without paying, and Play sends no purchase
        assertEquals(List.of(), Game.calls);
    }

    @Test
    public void ownedPurchaseIsRestored() throws Exception {
        // The owned subscription is found by the details request. It reaches the game with status
        // 3 and is acknowledged in the stub store.
        Purchase owned = purchase("vip", "token-restore");
        BillingClient.addOwnedPurchase(owned);
        billing.s4eRequestSkuDetails(4);
        idle();
        assertTrue(Game.calls.contains("s4eABillingHandlePurchaseEvent(4, vip, 1, 3, null, null)"));
        assertTrue(owned.isAcknowledged());
    }

    @Test
    public void otherStoreCalls() {
        // After startup only code 4 has details available, so code 3 gives false.
        assertTrue(billing.s4eABillingSkuDetailsAvailable(4));
        assertFalse(billing.s4eABillingSkuDetailsAvailable(3));
        // Finishing an arbitrary object and stopping the store send nothing to the game, and the
        // stop leaves the Play purchaser not started.
        billing.s4eABillingFinishTransaction(4, new Object());
        billing.s4eABillingStop(4);
        assertFalse(GooglePlayBilling.getInstance().isStarted());
        assertEquals(List.of(), Game.calls);
    }

    @Test
    public void storeCodesWithoutPurchaserOrOutOfRange() {
        // Code 2 has no purchaser: start and payment give false, and the other calls do nothing
        // and throw nothing.
        assertFalse(billing.s4eABillingStart(2, GAME_PACKAGE));
        assertFalse(billing.s4eABillingAddPayment(2, "gold", 1, null));
        billing.s4eABillingStop(2);
        billing.s4eABillingFinishTransaction(2, null);
        billing.s4eRequestSkuDetails(2);

        // Setting params for 10 does not throw, and the availability check gives false for -1.
        // Every other call indexes an array with the code and throws for 10 or -1.
        billing.s4eABillingSetAdditionalParams(10, "x");
        assertFalse(billing.s4eABillingSkuDetailsAvailable(-1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> billing.s4eABillingStart(10, GAME_PACKAGE));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> billing.s4eABillingStop(10));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> billing.s4eABillingAddPayment(-1, "gold", 1, null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> billing.s4eABillingFinishTransaction(10, null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> billing.s4eRequestSkuDetails(10));
        idle();
        assertEquals(List.of(), Game.calls);
    }

    @Test
    public void paymentNeedsConnectionAndDetails() {
        // The store is stopped and restarted without idling, so the connection and product details
        // are not ready yet.
        billing.s4eABillingStop(4);
        billing.s4eABillingStart(4, GAME_PACKAGE);
        // The payment is refused at once, and the game gets status 2 synchronously, before any
        // idle.
        assertFalse(billing.s4eABillingAddPayment(4, "gold", 1, null));
        assertEquals(List.of("s4eABillingHandlePurchaseEvent(4, gold, 1, 2, null, null)"), Game.calls);
        idle();
        Game.calls.clear();
        // Even after idling, an id outside the catalogue gives false and sends nothing to the
        // game.
        assertFalse(billing.s4eABillingAddPayment(4, "unknown", 1, null));
        assertEquals(List.of(), Game.calls);
    }

    @Test
    public void playAnswers() throws Exception {
        GooglePlayBilling play = GooglePlayBilling.getInstance();
        // An ERROR result reports its purchase with status 2. OK reports the vip with status 1,
        // and ITEM_ALREADY_OWNED reports it with status 3. All three calls reach the game before
        // the looper runs.
        play.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), List.of(purchase("gold", "token-error")));
        Purchase vip = purchase("vip", "token-paid");
        BillingClient.addOwnedPurchase(vip);
        play.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(vip));
        play.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), List.of(vip));
        assertEquals(List.of("s4eABillingHandlePurchaseEvent(4, gold, 1, 2, null, null)",
                "s4eABillingHandlePurchaseEvent(4, vip, 1, 1, null, null)",
                "s4eABillingHandlePurchaseEvent(4, vip, 1, 3, null, null)"), Game.calls);
        // The vip shows as acknowledged only after the main looper has been idled.
        idle();
        assertTrue(vip.isAcknowledged());
    }

    @Test
    public void paidConsumableRefusedByTheVerificationServer() throws Exception {
        // A paid one-time product goes to the verification server, and the game is expected to get
        // status 5.
        GooglePlayBilling.getInstance().onPurchasesUpdated(
                result(BillingClient.BillingResponseCode.OK), List.of(purchase("gold", "token-gold")));
        String refused = "s4eABillingHandlePurchaseEvent(4, gold, 1, 5, null, null)";
        // This polls for up to 20 seconds and idles the looper each time, so the verification
        // result can be posted and delivered.
        long end = System.currentTimeMillis() + 20_000;
        while (!Game.calls.contains(refused) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(List.of(refused), Game.calls);
        // One purchase leads to three queries to the server. Each query carries
        // "com.example.game,gold,token-gold", Base64-encoded and then URL-encoded.
        assertEquals(3, server.queries.size());
        String data = URLEncoder.encode(Base64.getEncoder().encodeToString(
                (GAME_PACKAGE + ",gold,token-gold").getBytes()), "UTF-8");
        for (String query : server.queries) {
            assertTrue(query, query.contains(data));
        }
    }

    @Test
    public void purchaseInfoJsonToTableAndBack() throws Exception {
        // The parser is private, so the test reaches it through reflection.
        Method toTable = s4eAndroidBilling.class.getDeclaredMethod("jsonString_2_hashtable", String.class);
        toTable.setAccessible(true);
        assertNull(toTable.invoke(billing, (String) null));
        // A repeated key keeps its last value: a=1 followed by a=3 gives a=3.
        assertEquals(Map.of("a", "3", "b", "2"), toTable.invoke(billing, "[[\"a\",\"1\"],[\"b\",\"2\"],[\"a\",\"3\"]]"));
        @SuppressWarnings("unchecked")
        Hashtable<String, String> malformed = (Hashtable<String, String>) toTable.invoke(billing, "[[\"a\",\"1\"],[\"b\"]]");
        assertEquals(Map.of("a", "1"), malformed);

        // A null product id reaches the game as an empty string, and the table is written back as
        // JSON pairs. A null table stays null.
        billing.handlePurchaseEvent(4, null, 1, 1, null, malformed);
        billing.handlePurchaseEvent(4, "gold", 1, 1, null, null);
        assertEquals(List.of("s4eABillingHandlePurchaseEvent(4, , 1, 1, null, [[\"a\",\"1\"]])",
                "s4eABillingHandlePurchaseEvent(4, gold, 1, 1, null, null)"), Game.calls);
    }

    private static Purchase purchase(String productId, String token) throws Exception {
        // Builds a Purchase from Play's JSON form with acknowledged set to false, so tests can
        // watch the acknowledgement happen.
        return new Purchase("{\"orderId\":\"GPA.0000\",\"packageName\":\"" + GAME_PACKAGE + "\",\"productId\":\""
                + productId + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\""
                + token + "\",\"acknowledged\":false}", "");
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static List<String> calls(String prefix) {
        return Game.calls.stream().filter(call -> call.startsWith(prefix)).collect(Collectors.toList());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
