/*
 * Wraps the Play Billing client as a singleton purchase manager for the game layer, which it
 * reports to through an IPurchaseEventListener. start reads a game id, a verify URL and a
 * product-type table from the licence string, then connects on the UI thread. The first successful
 * setup queries one-time and subscription product details, caches them in mDetails, sends the
 * listener one combined delimited string and then re-queries owned purchases. New and owned
 * purchases go through processPurchaseList: type-2 products are reported and acknowledged at once,
 * and every other product is checked against a remote server before it is consumed or
 * acknowledged. start must run first, because it sets htProductType and mBillingClient.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.google.Base64;
import com.jalrorel.sdk.google.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The singleton serves as its own purchase-update listener and connection-state listener, so start
 * hands sInstance to the billing client for both roles.
 */
public class GooglePlayBilling
        implements IPurchaseManager, PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = GooglePlayBilling.class.getSimpleName();
    private static final boolean VERIFY_PURCHASE_ONLINE = true;
    /**
     * Sent as the sid query value and appended, as its decimal text "2", to both hash inputs in
     * verifyPurchaseOnline.
     */
    private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 2;

    /**
     * The reconnect delay starts at 1 s, doubles after each scheduled retry and is capped at 15
     * minutes: 1, 2, 4 … 512 s, then 1024 s exceeds 900 s, so the eleventh and later delays are
     * 900 s. A successful setup resets it to the start value.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * The handler is bound to the main looper, so the delayed startConnection retries run on the
     * main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** The Google Play billing client library. */
    private BillingClient mBillingClient;

    private Hashtable<String, Integer> purchaseResultQueue;
    /**
     * Holds purchases whose consumeAsync call has not yet answered. consumePurchase checks it to
     * avoid a second consume of the same purchase, and the consume callback removes the entry
     * whatever the result.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

    private IPurchaseEventListener purchaseEventListener = null;

    /**
     * Set true only by a successful setup and cleared on disconnect or stop. requestProductsInfo
     * and addPurchase check it before they touch the client.
     */
    private boolean enabled = false;

    /**
     * Starts true so that the first successful setup fetches product info. requestProductsInfo
     * sets it again when called while disconnected, which defers the request to the next
     * successful setup.
     */
    private boolean wasRequestedInfo = true;

    /**
     * Static cache of product id to ProductDetails, filled by both detail callbacks. addPurchase
     * can launch a flow only for ids found here, so purchases fail until the detail queries have
     * answered.
     */
    public static Map<String, ProductDetails> mDetails = new HashMap<>();
    /**
     * Remembered by addPurchase and reported as the failed product when processPurchaseList
     * receives a null list.
     */
    public String lastProductSKU = "";
    private String skuDetailsString = null;
    private String subsDetailsString = null;
    /**
     * Records which detail queries this round expects: 0 none, 1 one-time only, 2 subscriptions
     * only, 3 both. Together with skuDetEnable and subsDetEnable it lets the later of the two
     * async replies send the combined string exactly once.
     */
    private int productsTypes = 0;
    private boolean skuDetEnable = false;
    private boolean subsDetEnable = false;
    private String gameId = null;
    private String vrfyUrl = null;

    private static boolean DEBUG = false;
    /**
     * Product id to type, parsed from the PRDCTS segment. Type 2 is queried and handled as a
     * subscription, and every other value as one-time. Type 0 can carry a stored verification
     * flag, and type 1 or an unlisted id is consumed after verification.
     */
    private static Hashtable<String, Integer> htProductType;
    /**
     * Product ids in the order parseProductType read them. getProdNomBySku uses a position in this
     * vector to build the preference key for the stored verification flags.
     */
    private static Vector<String> tovarii = new Vector<>();

    /**
     * Name of the private SharedPreferences file that uzeProverili reads and proverili writes.
     */
    private static final String Type0save = new String(new byte[]{95, 66, 117, 77, 97, 114, 107, 101, 116, 95});

    private static final String RMS_NAME = new String(new byte[]{48, 71, 80, 80, 95, 55, 52, 121, 55, 82, 115, 56, 48, 48, 49, 48});

    /**
     * Its string form is appended to the expected-response hash input in verifyPurchaseOnline, so
     * the server reply must match a hash that includes it.
     */
    private final static byte TRUE[] = new byte[]{116, 114, 117, 101};

    /**
     * Verification endpoint used when the licence string has no VRFYURL segment or an empty one.
     */
    private static final byte VERIFY_PURCHASE_ONLINE_URL_DEFAULT[] = new byte[]{104, 116, 116, 112, 58, 47, 47, 121, 99, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 117, 115, 101, 114, 115, 47, 97, 112, 105};
    /**
     * Query template whose bracketed placeholders verifyPurchaseOnline replaces with the encoded
     * data, signature, time, game id, store id and tag values.
     */
    private final static byte VERIFY_PURCHASE_ONLINE_URL_PARAMS[] = new byte[]{118, 61, 50, 38, 97, 99, 116, 105, 111, 110, 61, 115, 116, 111, 114, 101, 95, 118, 101, 114, 105, 102, 121, 38, 100, 97, 116, 97, 61, 91, 100, 93, 38, 115, 105, 103, 110, 61, 91, 115, 93, 38, 116, 105, 109, 101, 61, 91, 116, 93, 38, 103, 97, 109, 101, 95, 105, 100, 61, 91, 103, 105, 100, 93, 38, 115, 116, 111, 114, 101, 95, 105, 100, 61, 91, 115, 105, 100, 93, 38, 116, 97, 103, 61, 91, 116, 97, 103, 93};

    /**
     * Created lazily under the class lock in getInstance. start and the reconnect task pass
     * sInstance rather than this to the client, so callbacks always reach the singleton.
     */
    private static volatile GooglePlayBilling sInstance;

    // Public method to provide access to the singleton instance
    public static synchronized GooglePlayBilling getInstance() {
        if (sInstance == null) {
            sInstance = new GooglePlayBilling();
        }
        return sInstance;
    }

    @Override
    public boolean start(IPurchaseEventListener purchaseEventListener, String config, String appLicenceKey) {

        this.purchaseEventListener = purchaseEventListener;
        this.gameId = parseGameId(appLicenceKey);
        this.vrfyUrl = parseVerifyUrl(appLicenceKey);
        // The static table is replaced by a fresh one on each start, so product types always come
        // from the latest licence string.
        htProductType = parseProductType(appLicenceKey);

        // Client creation and connection are posted to the UI thread, so start returns true before
        // the connection result is known. isStarted stays false until onBillingSetupFinished
        // reports OK.
        HCApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pending purchases are enabled for one-time products, and the library's own
                // service reconnection is switched on alongside this class's backoff retries.
                mBillingClient = BillingClient.newBuilder(HCApplication.getInstance())
                        .setListener(sInstance)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                        .enableAutoServiceReconnection()
                        .build();
                mBillingClient.startConnection(sInstance);
            }
        });

        return true;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        GooglePlayBilling.debug_print("onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Resetting the delay here means a later disconnect retries after 1 s again rather
                // than after the last backed-off delay.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                enabled = true;

                // Clearing the flag before the request stops a later reconnect from querying
                // product details again unless requestProductsInfo asked for it while
                // disconnected.
                if (wasRequestedInfo) {
                    wasRequestedInfo = false;
                    requestProductsInfo();
                }
                GooglePlayBilling.debug_print("GooglePlayBilling.onBillingSetupFinished()");
                break;
            default:
                GooglePlayBilling.debug_print("GooglePlayBilling.onBillingSetupFinished() error: " + responseCode);
                // Any non-OK setup result, whatever its code, schedules another startConnection
                // after the current backoff delay.
                retryBillingServiceConnectionWithExponentialBackoff();
                break;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Clearing enabled makes addPurchase report failure and requestProductsInfo defer until a
        // reconnect succeeds.
        enabled = false;
        GooglePlayBilling.debug_print("GooglePlayBilling.onBillingServiceDisconnected()");
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /** Reconnects after a delay that doubles on each attempt, up to a maximum. */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        GooglePlayBilling.debug_print("GooglePlayBilling.retryBillingServiceConnectionWithExponentialBackoff()");

        // The retry is posted with the current delay, and the delay for the next failure is
        // doubled only afterwards. A first failure therefore waits 1 s and the second waits 2 s.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        mBillingClient.startConnection(sInstance);
                    }
                },
                reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    @Override
    public void stop() {
        // The client is ended and released only when it reports ready. Otherwise the client object
        // is kept and only the enabled flag is cleared.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        enabled = false;
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }

    @Override
    public void requestProductsInfo() {

        GooglePlayBilling.debug_print("GooglePlayBilling.requestProductsInfo()");

        // While disconnected the request is only recorded, and onBillingSetupFinished replays it
        // after the next successful setup.
        if (!enabled) {
            GooglePlayBilling.debug_print("GooglePlayBilling.requestProductsInfo()  wasRequestedInfo = true;");
            wasRequestedInfo = true;
            return;
        }

        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subsList = new ArrayList<>();

        // Only type 2 goes to the subscription list. Types 0 and 1, and 0 from an unparsable type,
        // are all queried as one-time products.
        Enumeration<String> e = htProductType.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            if (htProductType.get(key) != 2) {
                skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(key).setProductType(BillingClient.ProductType.INAPP).build());
            } else {
                subsList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(key).setProductType(BillingClient.ProductType.SUBS).build());
            }
        }

        // The gating state is reset before either query starts, so flags left over from an earlier
        // round cannot release a partial combined string.
        skuDetailsString = null;
        subsDetailsString = null;
        productsTypes = 0;
        skuDetEnable = false;
        subsDetEnable = false;
        if (!skuList.isEmpty()) {
            productsTypes = 1;
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(skuList);
            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            mBillingClient.queryProductDetailsAsync(
                    params, new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                            int responseCode = billingResult.getResponseCode();
                            String debugMessage = billingResult.getDebugMessage();
                            debug_print("debugMessage = <" + debugMessage + ">");
                            // On an error the reply is dropped without calling onGotSkuDetails, so
                            // skuDetEnable stays false. With productsTypes 3 the listener then
                            // gets no detail string this round.
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                debug_print("GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + responseCode);
                                return;
                            }

                            if (DEBUG) {
                                int i = 1;
                                for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                                    debug_print("(" + i + ")  sku = <" + details.getProductId() + ">");
                                    i += 1;
                                }
                            }
                            // The list is handed on even when it is empty, because onGotSkuDetails
                            // must still mark its half as arrived.
                            onGotSkuDetails(productDetailsResult.getProductDetailsList());
                        }
                    });
        }

        if (!subsList.isEmpty()) {
            // Turns 1 (one-time already expected) into 3, and 0 into 2.
            productsTypes = productsTypes == 1 ? 3 : 2;
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(subsList);
            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            mBillingClient.queryProductDetailsAsync(
                    params,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                debug_print("GooglePlayBilling.requestProductsInfo() error when try to request inapps info: " + responseCode);
                                return;
                            }

                            // In debug builds each subscription offer is logged with the price of
                            // its first pricing phase.
                            if(DEBUG) for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                                debug_print("sku = <" + details.getProductId() + ">");
                                debug_print("getDescription = <" + details.getDescription() + ">");
                                debug_print("getType = <" + details.getProductType() + ">");
                                if (details.getProductType().equalsIgnoreCase("inapp")) {
                                    debug_print("getFormattedPrice = <" + details.getOneTimePurchaseOfferDetails().getFormattedPrice() + ">");
                                    debug_print("getPriceCurrencyCode = <" + details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + ">");
                                } else {
                                    int i = 0;
                                    for (ProductDetails.SubscriptionOfferDetails sod : details.getSubscriptionOfferDetails()) {

                                        debug_print(" " + i + ") getOfferId <" + sod.getOfferId() + ">");
                                        debug_print(" " + i + ") getOfferTags <" + sod.getOfferTags() + ">");
                                        debug_print(" " + i + ") getOfferToken <" + sod.getOfferToken() + ">");
                                        debug_print(" " + i + ") getBasePlanId <" + sod.getBasePlanId() + ">");
                                        debug_print(" " + i + ") getFormattedPrice <" + sod.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + ">");
                                        debug_print(" " + i + ") getPriceCurrencyCode <" + sod.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode() + ">");

                                        i++;
                                    }
                                }
                            }

                            // Subscription results go to onGotSubscriptionDetails, which fills
                            // subsDetailsString and adds to mDetails.
                            onGotSubscriptionDetails(productDetailsResult.getProductDetailsList());
                        }
                    });
        }
        debug_print("GooglePlayBilling.requestProductsInfo() ------------->");
    }

    /**
     * Builds one record per product: id, price rounded to two decimals, title, description,
     * unrounded price and currency code, separated by __FDLM2014__, with each record ending in
     * __RECDLM2014__. For 1234567 micros the two price fields are "1.23" and "1.234567".
     */
    public void onGotSkuDetails(List<ProductDetails> itemInfoList) {

        // Starts from an empty string rather than null, so an empty reply adds nothing when this
        // part is joined with the subscription part.
        skuDetailsString = "";
        if (itemInfoList != null && !itemInfoList.isEmpty()) {
            int i = 1;
            for (ProductDetails details : itemInfoList) {

                debug_print("Market.onGotSkuDetails() (" + (i++) + ") sku =  <" + details.getProductId() + ">");

                if (details != null) {
                    String intermediate = "";

                    intermediate += (details.getProductId() == null ? "" : details.getProductId());
                    intermediate += "__FDLM2014__";
                    // Reads the one-time offer without a null check; these products were queried
                    // as INAPP.
                    intermediate += getPrice(details.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                    intermediate += "__FDLM2014__";
                    intermediate += (details.getTitle() == null ? "" : details.getTitle());
                    intermediate += "__FDLM2014__";
                    intermediate += (details.getDescription() == null ? "" : details.getDescription());
                    intermediate += "__FDLM2014__";
                    intermediate += priceAmountMicrosToFloatingPointString(details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() + "");
                    intermediate += "__FDLM2014__";
                    intermediate += (details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() == null ? "" : details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());

                    skuDetailsString += (intermediate + "__RECDLM2014__");

                    // A product id already present is replaced, so mDetails keeps the latest
                    // details for each id.
                    if (details != null && details.getProductId() != null) {
                        if (mDetails.containsKey(details.getProductId()))
                            mDetails.remove(details.getProductId());

                        mDetails.put(details.getProductId(), details);
                    }
                }
            }

            if (DEBUG) {
                Log.v(TAG, "GooglePlayBilling.onGotSkuDetails() skuDetailsString='" + skuDetailsString + "'");
            }
        }

        // Whichever detail callback answers second, or the only one expected, sends the string.
        // One-time records always come before subscription records, and refreshPurchasesAsync runs
        // only after that send.
        skuDetEnable = true;
        if (productsTypes == 1 || (productsTypes == 3 && subsDetEnable)) {
            if (productsTypes == 1) {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString);
            }
            else {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString + subsDetailsString);
            }

            refreshPurchasesAsync();
        }
    }

    public void onGotSubscriptionDetails(List<ProductDetails> productDetailsList) {

        subsDetailsString = "";
        if (productDetailsList != null && !productDetailsList.isEmpty()) {

            for (ProductDetails details : productDetailsList) {
                if (details != null) {
                    String intermediate = "";

                    // Only the first subscription offer is used, and its first pricing phase
                    // supplies both price fields and the currency. addPurchase likewise buys with
                    // the first offer's token.
                    ProductDetails.SubscriptionOfferDetails offerDetails = details.getSubscriptionOfferDetails().get(0);

                    intermediate += (details.getProductId() == null ? "" : details.getProductId()) + "__FDLM2014__";
                    intermediate += getPrice(offerDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros()) + "__FDLM2014__";
                    intermediate += (details.getTitle() == null ? "" : details.getTitle()) + "__FDLM2014__";
                    intermediate += (details.getDescription() == null ? "" : details.getDescription()) + "__FDLM2014__";
                    intermediate += priceAmountMicrosToFloatingPointString(offerDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() + "") + "__FDLM2014__";
                    intermediate += (offerDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode() == null ? "" : offerDetails.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());

                    subsDetailsString += (intermediate + "__RECDLM2014__");

                    if (details != null && details.getProductId() != null) {
                        if (mDetails.containsKey(details.getProductId()))
                            mDetails.remove(details.getProductId());

                        mDetails.put(details.getProductId(), details);
                    }
                }
            }

            if (DEBUG) {
                Log.v(TAG, "GooglePlayBilling.onGotSubscriptionDetails() subsDetailsString='" + subsDetailsString + "'");
            }
        }

        // Mirrors the gate in onGotSkuDetails. With productsTypes 3 the combined string is sent
        // from here only if the one-time reply has already arrived.
        subsDetEnable = true;
        if (productsTypes == 2 || (productsTypes == 3 && skuDetEnable)) {
            if (productsTypes == 2) {
                purchaseEventListener.handleSkuDetails(4, subsDetailsString);
            } else {
                purchaseEventListener.handleSkuDetails(4, skuDetailsString + subsDetailsString);
            }

            refreshPurchasesAsync();
        }
    }


    @Override
    public boolean addPurchase(String productGlobalId, int amount, Hashtable<String, String> attributes) {

        debug_print("GooglePlayBilling.addPurchase('" + productGlobalId + "', '" + amount + "', '" + attributes + "')");

        // When disconnected, the failure is reported through the listener as well as through the
        // false return value.
        if (!enabled) {
            debug_print("GooglePlayBilling.addPurchase() failed. not enabled!");
            purchaseEventListener.handlePurchaseEvent(4, productGlobalId, 1, 2, null, null);
            return false;
        }

        // Stored before the details lookup, so a later null purchase list reports this product as
        // failed.
        lastProductSKU = productGlobalId;

        ProductDetails details = mDetails.get(productGlobalId);
        if (details != null) {

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
            // A one-time product needs only its details, while a subscription also needs an offer
            // token, taken from its first offer.
            if (details.getProductType().equalsIgnoreCase("inapp")) {
                productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(details)
                                        .build());
            } else {
                String offerToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
                productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(details)
                                        .setOfferToken(offerToken)
                                        .build());
            }

            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

            // Launch the billing flow
            BillingResult billingResult = mBillingClient.launchBillingFlow(HCApplication.getInstance(), billingFlowParams);
            int responseCode = billingResult.getResponseCode();

            // OK only means the purchase screen was launched. The outcome arrives later in
            // onPurchasesUpdated.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                GooglePlayBilling.debug_print("Market.addPurchase('" + productGlobalId + "', waiting for google resonse!)");
                return true;
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                GooglePlayBilling.debug_print("Market.addPurchase('" + productGlobalId + "', ABILLING_PURCHASE_STATE_RESTORED)");
                return true;
            } else {
                GooglePlayBilling.debug_print("Billing failed: + " + billingResult.getDebugMessage());
                return false;
            }
        } else {
            debug_print("SkuDetails not found for: " + productGlobalId);
            return false;
        }
    }

    /**
     * state is 1 for a fresh purchase result and 3 for already-owned or refreshed purchases. It is
     * passed unchanged to the listener or to VerifyPurchase.
     */
    private void processPurchaseList(List<Purchase> list, int state) {
        debug_print("GooglePlayBilling.processPurchaseList()");
        if (null != list) {
            for (Purchase purchase : list) {
                String firstSku = null;

                // Only the first non-null product id is used, so a purchase holding several
                // products is handled by that one id.
                for (String sku : purchase.getProducts()) {
                    if (null != sku) {
                        firstSku = sku;
                        if (!mDetails.containsKey(sku)) {
                            debug_print("Unknown SKU <" + sku + ">. Check to make sure SKU matches SKUS in the Play developer console.");
                        }
                        break;
                    }
                }
                debug_print("firstSku = <" + firstSku + ">");

                int purchaseState = purchase.getPurchaseState();
                if (DEBUG) {
                    debug_print("priletelo (0) purchaseState = " + purchaseState + "<" + firstSku + ">");
                    debug_print("priletelo (0) getOrderId = <" + purchase.getOrderId() + ">");
                    debug_print("priletelo (0) isAcknowledged() = " + purchase.isAcknowledged());
                    if (htProductType.containsKey(firstSku) && htProductType.get(firstSku) == 2) {
                        debug_print("priletelo (1) purchaseState = " + purchaseState + "<" + firstSku + ">");
                        debug_print("priletelo (1) isAcknowledged() = " + purchase.isAcknowledged());
                    }
                }

                // Sending a purchase to a server to be verified
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {

                    // Type-2 products skip server verification. They are reported with the
                    // incoming state, acknowledged if still unacknowledged, and then continue
                    // stops them from reaching the verification task.
                    if (htProductType.containsKey(firstSku) && htProductType.get(firstSku) == 2) {

                        // A state other than 1 or 3 produces no listener event here, though
                        // acknowledgement still runs.
                        if (state == 1) {
                            this.purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, 1, null, null);
                        }
                        else if (state == 3) {
                            this.purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, 3, null, null);
                        }

                        if (!purchase.isAcknowledged()) {
                            // Acknowledge the subscription purchase.
                            debug_print("processPurchaseList subs ----> Acknowledge");
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            mBillingClient.acknowledgePurchase(
                                    acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            int responseCode = billingResult.getResponseCode();
                                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                                for (String sku : purchase.getProducts()) {
                                                    GooglePlayBilling.debug_print("Acknowledge <" + sku + ">");
                                                }
                                            }
                                        }
                                    });
                        }

                        continue;
                    }

                    // Each remaining purchase gets its own verification task, which carries the
                    // state so the listener receives the same value after verification.
                    VerifyPurchase verPur = new VerifyPurchase();
                    debug_print("(1) ---> new VerifyPurchase() verPur.state = " + state);
                    verPur.state = state;
                    verPur.execute(purchase);
                }
            }
        }
        else {
            // Only a null list is reported as a failure for lastProductSKU. An empty list simply
            // runs no loop iterations.
            this.purchaseEventListener.handlePurchaseEvent(4, lastProductSKU, 1, 2, null, null);
            debug_print("Empty purchase list.");
        }
        debug_print("GooglePlayBilling.processPurchaseList()--------------------->");
    }

    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult, List<Purchase> list) {

        debug_print("GooglePlayBilling.onPurchasesUpdated() responseCode = " + billingResult.getResponseCode());
        int responseCode = billingResult.getResponseCode();
        // A null list is only logged, so whatever the response code, the listener gets no event
        // from this path.
        if (null == list) {
            debug_print(" list == null responseCode = " +  responseCode);
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            debug_print("(2) --> GooglePlayBilling.processPurchaseList()");
            processPurchaseList(list, 3);
        } else if (responseCode == BillingClient.BillingResponseCode.OK) {
            debug_print("(1) --> GooglePlayBilling.processPurchaseList()");
            processPurchaseList(list, 1);
        }
        else {
            // For any other code with a non-null list, each product of each purchase is reported
            // as failed.
            for (Purchase purchase : list) {
                for (String sku : purchase.getProducts()) {
                    this.purchaseEventListener.handlePurchaseEvent(4, sku, 1, 2, null, null);
                    GooglePlayBilling.debug_print("GooglePlayBilling.onPurchasesUpdated('" + sku + "', ABILLING_PURCHASE_STATE_FAILED)");
                }
            }
        }
    }

    /**
     * Intentionally empty: consumption and acknowledgement happen inside this class after
     * verification.
     */
    @Override
    public void finishTransaction(Object purchase) { }

    /**
     * Refresh purchases.
     *
     * <p>This will query Google Play for purchases.
     */
    public void refreshPurchasesAsync() {
        debug_print("GooglePlayBilling.refreshPurchasesAsync() ");

        QueryPurchasesParams inappQueryPurchasesParams =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        mBillingClient.queryPurchasesAsync(
                inappQueryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                        } else {
                            debug_print("(3) --> GooglePlayBilling.processPurchaseList()");
                            // An OK reply with no purchases passes an empty list, which
                            // processPurchaseList handles with no events.
                            processPurchaseList(purchases, 3);
                        }
                    }
                });

        QueryPurchasesParams subsQueryPurchasesParams =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        mBillingClient.queryPurchasesAsync(
                subsQueryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                        } else {
                            processPurchaseList(purchases, 3);
                        }
                    }
                });
        debug_print("GooglePlayBilling.refreshPurchasesAsync() --->");
    }

    /**
     * Form-encodes the value as UTF-8 and then turns '+' into %20, so "a b" becomes "a%20b". A
     * literal plus is already encoded as %2B and is not affected. Null is returned unchanged.
     */
    private static final String urlEncode(String string) {
        if( string != null )
            try {
                string = URLEncoder.encode(string, "UTF-8").replace("+","%20");
            } catch (Exception e) {
                e.printStackTrace();
            }

        return string;
    }

    /**
     * Returns true only if the verification server's reply equals a hash computed here from the
     * same inputs. A stored flag can skip the request for type-0 products. A null purchase, an
     * empty reply or any exception gives false.
     */
    private final boolean verifyPurchaseOnline(Purchase purchase) {

        try {

            debug_print("G_P vPO: " + purchase);

            String firstSku = null;

            if (null != purchase)
            {
                for (String sku : purchase.getProducts()) {
                    if (null != sku) {
                        firstSku = sku;
                        debug_print("verifyPurchaseOnline firstSku = <" + firstSku + ">");
                        break;
                    }
                }

                // The flag can exist only for type-0 products, so other types always make the
                // network request.
                if (uzeProverili(firstSku)) {
                    return true;
                }

                // The data value is the package name, product id and purchase token joined by
                // commas, then Base64-encoded.
                String dParamSrc = purchase.getPackageName()   + "," +
                        firstSku                    + "," +
                        purchase.getPurchaseToken();

                // Purchase time in milliseconds as decimal text, used in both hashes and as the t
                // query value.
                String tS = "" + purchase.getPurchaseTime();

                debug_print("G_P vPO dParamSrc='" + dParamSrc + "'");
                String dParam = Base64.encode( dParamSrc.getBytes() );
                // The signature sent to the server is MD5 of (MD5 of the data, the time, the game
                // id, then the store id).
                String sParamSrc = Utils.MD5( dParam ) + tS +
                        gameId + VERIFY_PURCHASE_ONLINE_STORE_ID;
                debug_print("G_P vPO sParamSrc='" + sParamSrc + "'");
                String sParam = Utils.MD5(sParamSrc);

                // The expected reply is hashed from the raw data rather than its MD5, plus the
                // same time, game id and store id and the TRUE bytes. A server reply with any
                // other body fails verification.
                String pRespSrc = dParam + tS +
                        gameId + VERIFY_PURCHASE_ONLINE_STORE_ID +
                        new String(TRUE);
                debug_print("G_P vPO pRespSrc='" + pRespSrc + "'");
                String resp = Utils.MD5( pRespSrc );

                // getting URL
                String strOnlineVerifyURL = vrfyUrl;

                // An absent or empty VRFYURL falls back to the built-in default endpoint.
                if( strOnlineVerifyURL == null || strOnlineVerifyURL.length() < 1 )
                    strOnlineVerifyURL = new String(VERIFY_PURCHASE_ONLINE_URL_DEFAULT);

                // A separator is added unless the URL already ends with one: a URL with no '?'
                // gets '?', and one that already has a query gets '&'.
                if( !strOnlineVerifyURL.endsWith("?") && !strOnlineVerifyURL.endsWith("&") )
                {
                    if( strOnlineVerifyURL.contains("?") )
                        strOnlineVerifyURL = strOnlineVerifyURL + "&";
                    else
                        strOnlineVerifyURL = strOnlineVerifyURL + "?";
                }

                //
                // Connect to our server and check whether we got the same
                //
                String strURL = (strOnlineVerifyURL + new String(VERIFY_PURCHASE_ONLINE_URL_PARAMS))
                        .replace("[d]", urlEncode(dParam))
                        .replace("[s]", urlEncode(sParam))
                        .replace("[t]", urlEncode(tS))
                        .replace("[gid]", urlEncode(gameId))
                        .replace("[sid]", VERIFY_PURCHASE_ONLINE_STORE_ID + "")
                        .replace("[tag]", urlEncode(""));

                debug_print("G_P vPO URL='" + strURL + "'");
                // The full request is built from the base URL plus the filled template, with an
                // empty tag value. Only the returned bytes matter here.
                byte[] respData = Utils.httpRequest(strURL);

                debug_print("G_P vPO respData='" + respData + "' length=" + (respData == null ? -1 : respData.length) );
                // A null or empty reply counts as a failed check, which makes VerifyPurchase
                // retry.
                if( respData != null && respData.length > 0 )
                {
                    // Bytes are decoded with the platform default charset before the exact string
                    // comparison.
                    String respStr = new String( respData );

                    debug_print("G_P vPO resp='" + resp + " <|> " + respStr + "'");

                    boolean r = resp.equals(respStr);
                    debug_print("G_P vPO r-" + (r ? 1 : 0));
                    // A match stores the product's flag, so later checks for the same type-0
                    // product return true without a request.
                    if( r )
                        proverili(firstSku);

                    return r;
                }
                else
                {
                    return false;
                }
            }
        } catch (Exception ex) {
            debug_print("G_P vPO exc=" + ex);
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Extracts the text between NAME--BEGIN and NAME--END, so "GID--BEGIN42GID--END" yields "42".
     * The greedy group runs from the first BEGIN to the last END, '.' does not cross line breaks,
     * and null comes back when either argument is empty or nothing matches.
     */
    private final String getParamValue(String inputParam, String strParamName) {
        String ret_val = null;

        if( inputParam != null && inputParam.length() > 0 &&
                strParamName != null && strParamName.length() > 0 ) {
            Matcher m;
            Pattern p;
            try {
                p = Pattern.compile(strParamName + "--BEGIN(.*)" + strParamName + "--END");
                m = p.matcher(inputParam);

                if (m.find() == true) {
                    ret_val = m.group(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret_val;
    }

    private final String parseGameId( String strParam ) {
        if( DEBUG )
            Log.v(TAG, "GooglePlayBilling.parseGameId(" + strParam + ")");

        String ret_val = getParamValue( strParam, "GID" );

        if( DEBUG )
            Log.v(TAG, "GooglePlayBilling.parseGameId() ret_val=" + ret_val);

        return ret_val;
    }

    private final String parseVerifyUrl( String strParam ) {
        if( DEBUG )
            Log.v(TAG, "GooglePlayBilling.parseVerifyUrl(" + strParam + ")");

        String ret_val = getParamValue( strParam, "VRFYURL" );

        if( DEBUG )
            Log.v(TAG, "GooglePlayBilling.parseVerifyUrl() ret_val=" + ret_val);

        return ret_val;
    }

    private final String parseOVErrorText( String strParam ) {
        if( DEBUG )
            Log.v(TAG, "GooglePlayBilling.parseOVErrorText(" + strParam + ")");

        String ret_val = getParamValue( strParam, "ONLN_VRF_ER" );

        if( DEBUG )
            Log.v(TAG, "GooglePlayBilling.parseOVErrorText() ret_val=" + ret_val);

        return ret_val;
    }

    /**
     * Reads PRDCTS as id=type pairs separated by ';'. "gold=1;vip=2;noads=0" gives gold 1, vip 2,
     * noads 0, appended to tovarii in that order.
     */
    private final Hashtable<String, Integer> parseProductType( String strParam ) {
        if( DEBUG )
            Log.v(TAG, "!!! GooglePlayBilling.parseConsumables(" + strParam + ")");

        Hashtable<String, Integer> ret_val = new Hashtable<>();

        String strParams = getParamValue( strParam, "PRDCTS" );
        if( DEBUG )
            Log.v(TAG, "GooglePlayBilling.parseConsumables() params=" + strParams);
        if( strParams != null && strParams.length() > 0 ) {
            try {
                String[] params = strParams.split(";");
                if (params != null) {
                    for (String param : params) {

                        String name = "";
                        String[] n = param.split("=");
                        // Entries need exactly one '=' and a non-empty id: "y=1=2" is skipped, and
                        // so is "z=", because split drops the trailing empty part.
                        if (n != null && n.length == 2 && n[0] != null && n[0].length() > 0) {
                            name = n[0];
                            Integer type;
                            try {
                                type = Integer.parseInt(n[1]);
                            } catch (Exception ex) {
                                // A non-numeric type such as "x=abc" is stored as 0, so that
                                // product is queried as one-time and can use stored verification
                                // flags.
                                type = 0;
                            }
                            ret_val.put(name, type);
                            tovarii.add(name);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret_val;
    }

    /**
     * Divides the micros by one million and formats with Double's default text, so 1234567 gives
     * "1.234567" and 1990000 gives "1.99". Text that does not parse returns null.
     */
    private static final String priceAmountMicrosToFloatingPointString( String priceAmountMicrosString ) {
        String ret_val = null;

        double value;
        try {
            value = Double.parseDouble(priceAmountMicrosString) / 1000000;
            ret_val = "" + value;
        } catch (Exception ex) {
            System.out.println("G_P priceAMTFPS exc!");
            ex.printStackTrace();
        }

        return ret_val;
    }

    /**
     * The state argument does not affect the result: a successful consume always reports state 1
     * for firstSku, and a failed consume is only logged.
     */
    private void consumePurchase(Purchase purchase, final Integer state, final String firstSku) {
        // weak check to make sure we're not already consuming the purchase
        if (purchaseConsumptionInProcess.contains(purchase)) {
            return;
        }

        purchaseConsumptionInProcess.add(purchase);
        ConsumeResponseListener listener =
                new ConsumeResponseListener() {
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // The entry is removed before the result check, so a failed consume can be
                        // tried again when the purchase reappears, for example in a later refresh.
                        purchaseConsumptionInProcess.remove(purchase);

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            debug_print("Consumption successful. Delivering entitlement.");
                            purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, 1, null, null);
                        } else {
                            Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                        }

                        Log.d(TAG, "End consumption flow.");
                    }
                };

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(consumeParams, listener);
    }


    /**
     * Only type-0 products get an index: their position in tovarii, for example 2 for noads after
     * parsing "gold=1;vip=2;noads=0". Any other or unlisted id gives -1.
     */
    private static int getProdNomBySku(String firstSku) {
        if (!htProductType.containsKey(firstSku) || htProductType.get(firstSku) != 0)
            return -1;

        int ret = 0;
        for (int i = 0; i < tovarii.size(); ++i) {
            if (firstSku.equals(tovarii.elementAt(i))) {
                ret = i;
                return ret;
            }
        }

        return -1;
    }

    /**
     * Reads the boolean "buruPo" plus the product index from the Type0save preferences. It is
     * false for products without an index or with no stored value.
     */
    private static boolean uzeProverili(String firstSku) {
        Activity activity = HCApplication.getInstance();
        SharedPreferences prefs = activity.getSharedPreferences(Type0save, Activity.MODE_PRIVATE);
        boolean ret = false;

        int i = getProdNomBySku(firstSku);
        if (i < 0)
            return false;

        ret = prefs.getBoolean("buruPo" + i, false);

        return ret;
    }

    /**
     * Writes the same key that uzeProverili reads. commit writes it synchronously, and products
     * without an index are ignored.
     */
    private static void proverili(String firstSku) {
        Activity activity = HCApplication.getInstance();
        SharedPreferences prefs = activity.getSharedPreferences(Type0save, Activity.MODE_PRIVATE);

        int i = getProdNomBySku(firstSku);

        if (i < 0)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("buruPo" + i, true);
        editor.commit();
    }

    /**
     * Does nothing unless DEBUG is set, so none of the debug_print calls reach the log in a normal
     * run.
     */
    public static final void debug_print(String message) {
        if (DEBUG)
            Log.d(TAG , "!!! " + message);
    }

    /**
     * Rounds half-up to two decimals through the decimal text of the double, then converts back to
     * double, which drops trailing zeros. 1234567 micros gives "1.23", 1995000 gives "2.0" and
     * 1500000 gives "1.5". A failure returns "0.0".
     */
    private String getPrice(long priceMicros)
    {
        // Converts micros to a price rounded to two decimals

        String mpmStr = priceMicros + "";
        double result = 0.0;

        try
        {
            Double micros = Double.parseDouble(mpmStr);

            double realPrice = micros / 1000000;

            BigDecimal bd = new BigDecimal(Double.toString(realPrice));
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            result = bd.doubleValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result + "";
    }

    /**
     * Each instance makes one verification attempt for one purchase, and onPostExecute acts on the
     * Boolean result. A failed attempt schedules a fresh instance until the attempt count runs
     * out.
     */
    private class VerifyPurchase extends AsyncTasks<Purchase, Boolean> {

        /**
         * Copied from processPurchaseList, 1 or 3, and passed on to the listener and to retry
         * instances.
         */
        public Integer state = 1;
        private Purchase savedPurchase;
        /**
         * Attempts left, decremented as each attempt starts. Starting from 3, attempts run with
         * counts 3, 2 and 1, and after the third failure the count is 0 and the final failure is
         * reported.
         */
        public Integer request_count = 3;

        @Override
        protected void onPreExecute(){ }

        @Override
        protected Boolean doInBackground(Purchase... params) {
            boolean r = false;
            try {
                request_count--;
                if (params.length > 0) {
                    savedPurchase = params[0];
                    return verifyPurchaseOnline(params[0]);
                }
            } catch (Exception ex) {
                // An exception is kept and only logged in onPostExecute, and the attempt counts as
                // failed.
                exception = ex;
            }
            return r;
        }

        private Exception exception;
        @Override
        protected void onPostExecute(final Boolean success) {
            if( exception != null ) {
                debug_print("G_P vPO exc=" + exception);
                exception.printStackTrace();
            }

            String firstSku = null;

            // savedPurchase is set in doInBackground, so this relies on execute always being given
            // a purchase, as every caller here does.
            for (String sku : savedPurchase.getProducts()) {
                if (null != sku) {
                    firstSku = sku;
                    debug_print("onPostExecute firstSku = <" + firstSku + ">");
                    break;
                }
            }

            String data = firstSku;

            if( success )
            {
                debug_print("onPostExecute ok state = " + this.state);
                // Type 1 and unlisted products are consumed, and consumePurchase reports success
                // from its callback. Type 0 products are reported here and then acknowledged; type
                // 2 never reaches this task.
                if (!htProductType.containsKey(firstSku) || htProductType.get(firstSku) == 1) {
                    debug_print("onPostExecute ----> consumePurchase");
                    consumePurchase(savedPurchase, this.state, firstSku);
                }
                else {
                    // Both branches send the same event with the task's state. Any other state
                    // sends nothing, but acknowledgement still runs.
                    if (this.state == 1) {
                        purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, this.state, null, null);
                    }
                    else if (this.state == 3) {
                        purchaseEventListener.handlePurchaseEvent(4, firstSku, 1, this.state, null, null);
                    }

                    if (!savedPurchase.isAcknowledged()) {
                        debug_print("onPostExecute ----> Acknowledge");
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(savedPurchase.getPurchaseToken())
                                        .build();

                        mBillingClient.acknowledgePurchase(
                                acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        int responseCode = billingResult.getResponseCode();
                                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                                            for (String sku : savedPurchase.getProducts()) {
                                                GooglePlayBilling.debug_print("Acknowledge <" + sku + ">");
                                            }
                                        }
                                    }
                                });
                    }
                }

                GooglePlayBilling.debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute('" + data + "', ABILLING_PURCHASE_STATE_SUCCESSFULL_VERIFY)");
            }
            else
            {
                GooglePlayBilling.debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute('" + data + "', ABILLING_PURCHASE_STATE_FAILED_VERIFY)");
                // While attempts remain, a fresh task is scheduled after 2 seconds with the same
                // state and the remaining count, so the purchase gets at most three checks in all.
                if( request_count > 0 ) {

                    GooglePlayBilling.debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute try to run another time " + request_count);

                    // A new Timer is created for each retry, and the new task receives the same
                    // purchase object.
                    Timer tmrTimeout = new Timer();
                    tmrTimeout.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            VerifyPurchase verPur = new VerifyPurchase();
                            verPur.state = VerifyPurchase.this.state;
                            verPur.request_count = VerifyPurchase.this.request_count;
                            verPur.execute(savedPurchase);
                        }
                    }, 2000);
                }
                else {
                    GooglePlayBilling.debug_print("GooglePlayBilling.VerifyPurchase.onPostExecute Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY !!!!!!!!!!!!!!!!!!");
                    // After the last failed attempt the product is reported to the listener with
                    // state value 5, and the purchase is neither consumed nor acknowledged.
                    purchaseEventListener.handlePurchaseEvent(4, data, 1, 5, null, null);
                }
            }
        }
    }
}
