/*
 * Runs a full VIP purchase from the home screen against the replacement server, using a purchase
 * the test adds to BillingClient beforehand. The start-trial button buys it. The test then checks
 * that the server holds the token and that BillingManager's latest subscription matches the
 * server's product and expiry. It also checks that ads are removed, that a VIP ringtone downloads
 * straight away, and that the VIP info screen shows the expiry date and cancels the subscription.
 * Helpers from VipTest, StartTest and DetailActivityTest supply the home screen, clicks, waits,
 * server reads and download set-up.
 */
package com.obralix.ringtonefree.forphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.model.SubscriptionStatus;
import com.tp.inappbilling.ui.IAPActivity;
import com.tp.inappbilling.ui.ViewIAPInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** A purchase of the store (added by the test) bought from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class VipPurchaseTest extends OnReplacementServer {
    @After
    public void tearDown() {
        // Test purchases are added through a static call, so they are cleared here to keep them
        // from reaching the next test; the player singleton is released for the same reason.
        BillingClient.clearTestPurchases();
        RingtonePlayer.getInstance().release();
    }

    @Test
    public void buyingAStorePurchaseRegistersItAndTheVipScreenCancelsIt() throws Exception {
        BillingClient.addTestPurchase(new Purchase(
                "{\"productId\":\"com.tp.produce.one_year\",\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "sig"));
        StartActivity home = VipTest.home();
        // clickAndWait returns the intent the VIP button started, and IAPActivity is built from it
        // because Robolectric only queues it.
        IAPActivity vip = Robolectric.buildActivity(IAPActivity.class, StartTest.clickAndWait(home, R.id.btnVip)).setup().get();
        vip.findViewById(R.id.btn_start_trial).performClick();
        // Waiting for isSubscribed covers the purchase's whole round trip before the server is
        // read.
        StartTest.waitFor(BillingManager.getInstance()::isSubscribed);

        // An empty email asks for the device's record with no account; its data object holds the
        // registered purchase.
        JsonObject held = VipTest.serverHolds("").getAsJsonObject("data");
        assertEquals("token-1", held.get("purchaseToken").getAsString());
        // runBlocking lets Java call the suspend function getLatestSubscription; the lambda's
        // second argument is the continuation it needs.
        SubscriptionStatus stored = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> BillingManager.getInstance().getLatestSubscription(c));
        assertEquals("com.tp.produce.one_year", stored.getSku());
        long expiry = held.get("expiryTimeMillis").getAsLong();
        // The stored expiry must equal the server's expiryTimeMillis to the millisecond.
        assertEquals(expiry, stored.getActiveUntilMillisec());
        assertTrue(AppPreferences.getInstance().isRemoveAds());
        assertEquals(View.GONE, home.findViewById(R.id.layout_ad).getVisibility());

        // A VIP ringtone downloads at once, with no VIP dialog in between.
        DetailActivityTest.storeDownloadsInRingtones();
        List<Ringtone> results = RingtoneRepository.queryRingtones("phone", 1, 10);
        int position = 0;
        while (results.get(position).getVipNumber() == 0) position++;
        // DetailActivity reads its list from this static field, so the field is set before the
        // activity is built.
        DetailActivity.ringtones = results;
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(home, DetailActivity.class)
                .putExtra("KeyRingtone", new Gson().toJson(results.get(position)))
                .putExtra("KeyPositionRingtone", position)).setup().get();
        detail.findViewById(R.id.icon_set_download).performClick();
        StartTest.waitFor(() -> !AppUtils.getDownloadedRingtones().isEmpty());
        assertEquals(results.get(position), AppUtils.getDownloadedRingtones().get(0));

        // Once subscribed, the VIP button opens the info screen rather than the purchase screen.
        ViewIAPInfoActivity info = Robolectric.buildActivity(ViewIAPInfoActivity.class,
                StartTest.clickAndWait(home, R.id.btnVip)).setup().get();
        TextView expires = info.findViewById(R.id.tv_expired);
        StartTest.waitFor(() -> expires.getText().length() > 0);
        // The expected text puts the server's expiry, formatted as dd/MM/yyyy in the default
        // locale, into the expires string.
        assertEquals(String.format(info.getString(R.string.expires),
                new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expiry))), expires.getText().toString());
        info.findViewById(R.id.btn_cancel_subs).performClick();
        StartTest.waitFor(() -> info.getSupportFragmentManager().findFragmentByTag("dialog_confirm_cancel") != null);
        ((DialogFragment) info.getSupportFragmentManager().findFragmentByTag("dialog_confirm_cancel")).requireView()
                .findViewById(R.id.btn_confirm).performClick();
        StartTest.waitFor(info::isFinishing);
        // After the confirmed cancel, the server's record carries cancelReason "0".
        assertEquals("0", VipTest.serverHolds("").getAsJsonObject("data").get("cancelReason").getAsString());
    }
}
