package com.tp.inappbilling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.core.AppIdProvider;
import com.tp.inappbilling.core.DeviceType;
import com.tp.inappbilling.network.ApiClient;
import com.tp.inappbilling.prefs.BillingPrefs;
import com.tp.inappbilling.room.BillingDatabase;
import com.tp.inappbilling.utils.GetAppInfoCallback;

import java.util.concurrent.Callable;

/** The tests' Application: a device id, and the subscription server's url, a setting that points at this machine. */
public class IapTestApp extends Application implements AppIdProvider, GetAppInfoCallback {
    public static String baseUrl = "http://localhost:9/iap/";

    @Override public DeviceType getDeviceType() { return DeviceType.DT01; }
    @Override public String getAppId() { return "test-app"; }
    @Override public String getMobileId() { return "device-1"; }
    @Override public String getBaseUrl() { return baseUrl; }

    /** Robolectric keeps static state between tests: drop the singletons that hold the previous test's app. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {BillingManager.class, ApiClient.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        if (BillingDatabase.getInstance() != null) BillingDatabase.getInstance().close();
        BillingDatabase.setInstance(null);
        BillingPrefs.setInstance(null);
        BillingClient.clearTestPurchases();
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
