package com.tp.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.ui.IAPActivity;
import com.tp.inappbilling.ui.ViewIAPInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = IapTestApp.class)
public class BillingTest {
    private Application app;
    private BillingManager manager;

    @Before
    public void setUp() throws Exception {
        IapTestApp.reset();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        BillingManager.initInstance(app, "test-app", "Ringtones");
        manager = BillingManager.getInstance();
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
        assertEquals("Save 44%", text(activity, R.id.tv_year_save));
    }

    @Test
    public void purchaseEndsUnpaidAndTheUserStaysWithoutVip() throws Exception {
        IAPActivity activity = openVipScreen();
        activity.findViewById(R.id.btn_start_trial).performClick();
        IapTestApp.waitUntil(activity::isFinishing);
        assertFalse(manager.isSubscribed());
        assertEquals(null, kotlinx.coroutines.BuildersKt.<com.tp.inappbilling.model.SubscriptionStatus>runBlocking(
            kotlin.coroutines.EmptyCoroutineContext.INSTANCE, (scope, c) -> manager.getLastedSubscription(c)));
    }

    @Test
    public void aPurchaseTheTestAddsMakesTheUserVip() throws Exception {
        BillingClient.addTestPurchase(new Purchase(
            "{\"productId\":\"com.tp.produce.one_year\",\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "sig"));
        // The server can't be reached, so the purchases come from the store.
        manager.loadUserSubscription();
        IapTestApp.waitUntil(manager::isSubscribed);

        android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        assertFalse(manager.openPurchaseScreen(home, true, false, 0));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewIAPInfoActivity.class.getName(), started.getComponent().getClassName());
    }
}
