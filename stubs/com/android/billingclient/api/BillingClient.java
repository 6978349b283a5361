// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing 4.x API). It connects at once, describes
// the products of its own small catalogue (SUBS: monthly and yearly subscriptions with prices and trial periods),
// answers a purchase flow unpaid (USER_CANCELED) and holds no purchases; only a test's own call to addTestPurchase
// adds one, and a flow for the SKU of such a purchase, not yet acknowledged, ends with it (OK).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    private static final String[] CATALOGUE = {
        "{\"productId\":\"com.tp.produce.one_month\",\"type\":\"subs\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,"
            + "\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P3D\"}",
        "{\"productId\":\"com.tp.produce.one_year\",\"type\":\"subs\",\"price\":\"$19.99\",\"price_amount_micros\":19990000,"
            + "\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1Y\",\"freeTrialPeriod\":\"P1W\"}",
        "{\"productId\":\"com.tp.produce.sale.one_year\",\"type\":\"subs\",\"price\":\"$9.99\",\"price_amount_micros\":9990000,"
            + "\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1Y\",\"freeTrialPeriod\":\"P1W\"}",
    };

    private static final List<Purchase> testPurchases = new ArrayList<>();

    /** For tests only: the account now holds this purchase. */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (testPurchases) { testPurchases.add(purchase); }
    }

    /** For tests only: the account holds no purchases again. */
    public static void clearTestPurchases() {
        synchronized (testPurchases) { testPurchases.clear(); }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored, unlike the real builder, which keeps it for binding to the Play
     * Store service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    private static BillingResult result(int code) { return new BillingResult(code, ""); }

    public boolean isReady() { return state == ConnectionState.CONNECTED; }

    public int getConnectionState() { return state; }

    /**
     * The real client binds to the Play Store service and reports setup only once bound, possibly
     * with an error. It may later call onBillingServiceDisconnected, which this stub never does.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        state = ConnectionState.CONNECTED;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() { state = ConnectionState.CLOSED; }

    public BillingResult isFeatureSupported(String feature) {
        return result("subscriptions".equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Nothing is shown on the activity here, while the real client opens Google Play's purchase
     * screen over it; the result comes only through the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        Purchase bought = null;
        synchronized (testPurchases) {
            for (Purchase p : testPurchases) {
                if (!p.isAcknowledged() && p.getSkus().contains(params.skuDetails.getSku())) bought = p;
            }
        }
        if (bought != null) {
            // A test's own call added this purchase, not yet acknowledged: the flow ends with it.
            List<Purchase> purchases = List.of(bought);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        } else {
            // The flow opens, and the user leaves it without paying.
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!isReady()) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String json : CATALOGUE) {
                SkuDetails details = new SkuDetails(json);
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    list.add(details);
                }
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        if (!isReady()) {
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
            return;
        }
        List<Purchase> list;
        synchronized (testPurchases) { list = new ArrayList<>(SkuType.SUBS.equals(skuType) ? testPurchases : new ArrayList<>()); }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() { return this; }

        /**
         * No checks are made here, whereas the billing 4.x builder throws when no listener was set
         * or enablePendingPurchases was not called.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }
}
