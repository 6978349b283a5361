/*
 * Tests BillingManager end to end under Robolectric. The stub BillingClient supplies catalogue
 * prices and test purchases, and a local RingtoneServer answers the account calls. setUp clears
 * the singletons, initialises the manager for app id test-app and waits for billing to connect.
 * Each test then drives the manager or its screens and waits through IapTestApp.waitUntil, because
 * results arrive asynchronously. The static IapTestApp.baseUrl is shared state that the sign-in
 * test changes and restores.
 */
package com.tp.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.tp.inappbilling.auth.GoogleSignInHelper;
import com.tp.inappbilling.auth.SignInCallback;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.network.ApiClient;
import com.tp.inappbilling.ui.IAPActivity;
import com.tp.inappbilling.ui.ViewIAPInfoActivity;

import android.accounts.Account;
import android.accounts.AccountManager;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import server.RingtoneServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = IapTestApp.class)
public class BillingTest {
    private Application app;
    private BillingManager manager;

    @Before
    public void setUp() throws Exception {
        // Has to come before initInstance. Otherwise the BillingManager, ApiClient and database
        // singletons would still hold the previous test's Application, and the stub would keep its
        // earlier test purchases.
        IapTestApp.reset();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        BillingManager.initInstance(app, "test-app", "Ringtones");
        manager = BillingManager.getInstance();
        // The stub posts its setup result to the main looper, and waitUntil idles that looper
        // until billing is available.
        IapTestApp.waitUntil(manager::isBillingAvailable);
    }

    private IAPActivity openVipScreen() {
        return Robolectric.buildActivity(IAPActivity.class, IAPActivity.Companion.createIntent(app, true, false)).setup().get();
    }

    private String text(IAPActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void vipScreenShowsTheStoresPricesAndTrialDays() {
        IAPActivity activity = openVipScreen();
        assertEquals("$2.99", text(activity, R.id.tv_monthly_price));
        assertEquals("$19.99", text(activity, R.id.tv_yearly_price));
        assertEquals("3 days free", text(activity, R.id.tv_header_month));
        assertEquals("7 days free", text(activity, R.id.tv_header_year));
        // Paying monthly for a year costs 12 × $2.99 = $35.88. $19.99 is 55.7% of that, a saving
        // of 44.3%, which the screen shows as 44%.
        assertEquals("Save 44%", text(activity, R.id.tv_year_save));
    }

    @Test
    public void aPurchaseTheTestAddsMakesTheUserVip() throws Exception {
        // acknowledged is true, so the stub's launchBillingFlow never picks this purchase. It only
        // appears through queryPurchasesAsync for SUBS.
        BillingClient.addTestPurchase(new Purchase(
            "{\"productId\":\"com.tp.produce.one_year\",\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "sig"));
        // The server can't be reached (IapTestApp's url), so the purchases come from the store.
        manager.loadUserSubscription();
        IapTestApp.waitUntil(manager::isSubscribed);

        android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // For a subscribed user the test expects false, and ViewIAPInfoActivity rather than a
        // purchase flow as the screen started from home.
        assertFalse(manager.openPurchaseScreen(home, true, false, 0));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewIAPInfoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void signInWithTheDevicesAccountReachesTheServer() throws Exception {
        RingtoneServer server = new RingtoneServer().start("127.0.0.1", 0);
        try {
            // IapTestApp.getBaseUrl returns this static, so it is set before createInstance builds
            // the client. The finally block puts back the unreachable default, so the client of a
            // later test does not point at this stopped server.
            IapTestApp.baseUrl = "http://127.0.0.1:" + server.port() + "/iap-subcription/rest/";
            ApiClient.Companion.createInstance(app);
            // The test's own call on the server: this device bought the yearly plan before signing in.
            new OkHttpClient().newCall(new Request.Builder()
                .url(IapTestApp.baseUrl + "purchase?token=device-1&appid=test-app")
                .post(RequestBody.create(MediaType.parse("application/json"),
                    "{\"productId\":\"com.tp.produce.one_year\",\"purchaseToken\":\"server-token\"}"))
                .build()).execute().close();
            shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));

            ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
            host.get().setTheme(R.style.IapTheme);
            host.create();
            GoogleSignInHelper helper = new GoogleSignInHelper(host.get(), "test-app");
            host.start().resume();
            helper.setCallback(new SignInCallback() {
                @Override public void onSignInSuccess() throws InterruptedException { manager.loginServer(); }
                @Override public void onSignInFailure(Throwable throwable) { throw new AssertionError(throwable); }
            });
            helper.initClient();
            helper.startSignIn();

            // startSignIn starts the account picker for a result. The test runs that intent in
            // SignInHubActivity and feeds its result code and data back to the host, as the system
            // would.
            ShadowActivity.IntentForResult picker = shadowOf(host.get()).getNextStartedActivityForResult();
            ShadowActivity hub = shadowOf(Robolectric.buildActivity(com.google.android.gms.auth.api.signin.SignInHubActivity.class,
                picker.intent).setup().get());
            shadowOf(host.get()).receiveResult(picker.intent, hub.getResultCode(), hub.getResultIntent());

            // device-1 is IapTestApp's mobile id, the token under which the purchase was posted
            // above. waitUntil gives the sign-in and loginServer time to finish.
            IapTestApp.waitUntil(manager::isSubscribed);
            assertEquals("ann@example.com", manager.getAccountLiveData().getValue().getEmail());
        } finally {
            server.stop();
            IapTestApp.baseUrl = "http://localhost:9/iap/";
        }
    }
}
