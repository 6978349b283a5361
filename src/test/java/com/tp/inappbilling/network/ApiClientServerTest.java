package com.tp.inappbilling.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.tp.inappbilling.model.ApiResult;
import com.tp.inappbilling.model.RegisterSubsRequest;
import com.tp.inappbilling.model.Status;
import com.tp.inappbilling.model.SubscriptionStatus;
import com.tp.inappbilling.utils.GetAppInfoCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import server.RingtoneServer;

/** The subscription calls of the IAP ApiClient against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApiClientServerTest.App.class)
public class ApiClientServerTest {
    public static class App extends Application implements GetAppInfoCallback {
        static String base;

        @Override
        public String getBaseUrl() {
            return base;
        }
    }

    private RingtoneServer server;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        // Firebase is started by hand, because this App, unlike IapTestApp, does not start it in
        // onCreate.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        server = new RingtoneServer().start("127.0.0.2", 0);
        App.base = "http://127.0.0.2:" + server.port() + "/iap-subcription/rest/";
        client = ApiClient.Companion.createInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Lets Java await a suspend ApiClient call: runBlocking hands its continuation to f and blocks
     * until the result arrives.
     */
    private static ApiResult<SubscriptionStatus> call(Function1<Continuation<? super ApiResult<SubscriptionStatus>>, Object> f)
            throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> f.invoke(c));
    }

    private static RegisterSubsRequest purchase(String device, String email, String token) {
        // Every purchase is for the yearly product; only the device, email and token vary.
        return new RegisterSubsRequest(device, "app", "sig", token, "pkg", "com.tp.produce.one_year", email);
    }

    @Test
    public void noSubscriptionUntilAPurchaseIsRegistered() throws Exception {
        ApiResult<SubscriptionStatus> signIn = call(c -> client.signIn("dev1", "app", "sig", "a@b.c", "pkg", c));
        assertEquals(Status.ERROR, signIn.getStatus());
        assertEquals(Integer.valueOf(517), signIn.getCode());

        ApiResult<SubscriptionStatus> bought = call(c -> client.registerSubscription("dev1", purchase("dev1", "a@b.c", "pt1"), c));
        assertEquals(Status.SUCCESS, bought.getStatus());
        assertTrue(bought.getData().isEntitlementActive());

        ApiResult<SubscriptionStatus> loaded = call(c -> client.fetchUserPurchases("dev1", "app", "sig", "pkg", "a@b.c", c));
        assertEquals("com.tp.produce.one_year", loaded.getData().getSku());
        assertTrue(loaded.getData().getWillRenew());

        // The token is empty here, and the cancel is expected to switch off renewal of the yearly
        // plan registered above.
        ApiResult<SubscriptionStatus> cancelled = call(c -> client.cancelSubscription("dev1", purchase("dev1", "a@b.c", ""), c));
        assertFalse(cancelled.getData().getWillRenew());
    }

    @Test
    public void aPurchaseOfAnotherAccountAsksForItsEmail() throws Exception {
        call(c -> client.signIn("dev1", "app", "sig", "a@b.c", "pkg", c));
        call(c -> client.registerSubscription("dev1", purchase("dev1", "a@b.c", "pt1"), c));

        // dev2 sends the token pt1, already registered by dev1, with no email. The test expects
        // 523 and dev1's email in dataError.
        ApiResult<SubscriptionStatus> other = call(c -> client.registerSubscription("dev2", purchase("dev2", null, "pt1"), c));
        assertEquals(Integer.valueOf(523), other.getCode());
        assertEquals("a@b.c", ((JsonObject) other.getDataError()).get("email").getAsString());

        // dev2 never called signIn, unlike dev1 at the start of this test.
        ApiResult<SubscriptionStatus> notSignedIn = call(c -> client.fetchUserPurchases("dev2", "app", "sig", "pkg", "a@b.c", c));
        assertEquals(Integer.valueOf(513), notSignedIn.getCode());
    }
}
