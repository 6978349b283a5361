/*
 * Tests Google sign-in and the VIP purchase screen from a home screen opened through the splash,
 * against the replacement server. home builds the splash from the launcher intent, builds the
 * StartActivity it started, and waits until billing is available. serverHolds posts the same
 * subscription query the app would, for this device and app id, and returns the parsed reply whose
 * status the tests compare. signIn replaces the device's accounts with one, clicks the login row,
 * runs the sign-in hub and passes its result back to the home screen. One test signs two accounts
 * in and out in turn; the other buys with no store purchase.
 */
package com.obralix.ringtonefree.forphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.ui.IAPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Sign-in and the VIP screen from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VipTest extends OnReplacementServer {
    /** The home screen, opened by the splash from the launcher, once billing can sell. */
    static StartActivity home() throws InterruptedException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // StartActivity is built from the intent the splash started, so it gets the same extras a
        // real launch would.
        StartActivity home = Robolectric.buildActivity(StartActivity.class, StartTest.waitForStarted()).setup().get();
        // Billing must be available before a test clicks the VIP button.
        StartTest.waitFor(BillingManager.getInstance()::isBillingAvailable);
        return home;
    }

    /** The subscription server's answer to this device for an account ("" for none), as the app would ask it. */
    static JsonObject serverHolds(String email) throws IOException {
        // The query carries the device id and app id as URL parameters, and the account email goes
        // in a JSON body.
        String url = "http://127.0.0.2:" + server.port() + "/iap-subcription/rest/getsubcription?token="
                + MainApplication.deviceId + "&appid=" + AppUtils.appId;
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"email\":\"" + email + "\"}");
        // try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private static void signIn(StartActivity home, String email) throws Exception {
        // Clearing the accounts first leaves the hub with just the given account.
        shadowOf(AccountManager.get(home)).removeAllAccounts();
        shadowOf(AccountManager.get(home)).addAccount(new Account(email, "com.google"));
        Intent picker = StartTest.clickAndWait(home, R.id.layout_login_app);
        ShadowActivity hub = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, picker).setup().get());
        // The hub's result code and data reach the home screen as an activity result, as if the
        // hub had returned.
        shadowOf(home).receiveResult(picker, hub.getResultCode(), hub.getResultIntent());
        // The email row showing the address marks the end of sign-in and of its server call.
        StartTest.waitFor(() -> email.equals(((TextView) home.findViewById(R.id.user_email)).getText().toString()));
    }

    @Test
    public void signInWithTwoAccountsInTurnReachesTheServerAndSignOutClearsTheRow() throws Exception {
        StartActivity home = home();
        signIn(home, "ann@example.com");
        // 517: the server holds this device's sign-in of the account, which has no subscription (513: none).
        assertEquals(517, serverHolds("ann@example.com").get("status").getAsInt());

        // While signed in, a click on the login row opens the log_out dialog instead of the hub.
        home.findViewById(R.id.layout_login_app).performClick();
        StartTest.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("log_out") != null);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("log_out")).requireView()
                .findViewById(R.id.btn_yes).performClick();
        // An empty email row and the login prompt text show that sign-out took effect.
        StartTest.waitFor(() -> ((TextView) home.findViewById(R.id.user_email)).getText().length() == 0);
        assertEquals(home.getString(R.string.login_sync_data), ((TextView) home.findViewById(R.id.tv_login)).getText().toString());

        signIn(home, "bob@example.com");
        assertEquals(517, serverHolds("bob@example.com").get("status").getAsInt());
        // Signing in with the second account leaves the first with no sign-in on this device.
        assertEquals(513, serverHolds("ann@example.com").get("status").getAsInt());
    }

    @Test
    public void buyingWithoutAStorePurchaseEndsUnpaidAndRegistersNothing() throws Exception {
        StartActivity home = home();
        IAPActivity vip = Robolectric.buildActivity(IAPActivity.class, StartTest.clickAndWait(home, R.id.btnVip)).setup().get();
        // With no store purchase added, the purchase attempt ends and the screen finishes.
        vip.findViewById(R.id.btn_start_trial).performClick();
        StartTest.waitFor(vip::isFinishing);
        assertFalse(BillingManager.getInstance().isSubscribed());
        // The server still answers 517 for the device with no account, so nothing was registered.
        assertEquals(517, serverHolds("").get("status").getAsInt());
    }
}
