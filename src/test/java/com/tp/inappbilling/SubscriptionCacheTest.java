/*
 * Checks the Room subscription DAO on the database that getDatabase opens after reset. Inserted
 * rows are listed latest expiry first, and updateAll and a repeated insert change a row in place.
 * replaceAll swaps the whole table for the given rows. The DAO methods are Kotlin suspend
 * functions, so Java drives each call through runBlocking and passes the continuation in.
 */
package com.tp.inappbilling;

import static org.junit.Assert.assertEquals;


import com.tp.inappbilling.model.SubscriptionStatus;
import com.tp.inappbilling.room.BillingDatabase;
import com.tp.inappbilling.room.dao.SubscriptionDao;

import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = IapTestApp.class)
public class SubscriptionCacheTest {
    private SubscriptionDao dao;

    @Before
    public void setUp() throws Exception {
        // Clears the BillingDatabase singleton so that getDatabase opens one for this test's
        // Application.
        IapTestApp.reset();
        dao = BillingDatabase.getDatabase(org.robolectric.RuntimeEnvironment.getApplication()).subscriptionDao();
    }

    /**
     * Java calls a suspend function by passing a Continuation as its last argument. runBlocking
     * supplies one and blocks until the call finishes, then returns its result.
     */
    private static <T> T run(Function1<Continuation<? super T>, Object> call) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> call.invoke(c));
    }

    private List<SubscriptionStatus> rows() throws InterruptedException {
        return BuildersKt.<List<SubscriptionStatus>>runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> dao.getAllSubscriptions(c));
    }

    private static SubscriptionStatus server(String sku, long expiry) {
        return new SubscriptionStatus(0, null, false, null, sku, "token-" + sku, true, true, expiry, false, false, false,
            false, 0L, "");
    }

    @Test
    public void storesUpdatesAndReplacesTheCachedSubscriptions() throws Exception {
        run(c -> dao.insertSubscription(server("month", 1000L), c));
        run(c -> dao.insertSubscription(server("year", 2000L), c));
        List<SubscriptionStatus> rows = rows();
        assertEquals("year", rows.get(0).getSku()); // latest expiry first

        SubscriptionStatus year = rows.get(0);
        year.setCancelReason("3");
        run(c -> dao.updateAll(Collections.singletonList(year), c));
        // Inserting a stored row again replaces it (error 522 does this).
        run(c -> dao.insertSubscription(year, c));
        rows = rows();
        assertEquals(2, rows.size());
        // The cancel reason set before updateAll survived the re-insert. year still sorts first
        // because of its 2000 expiry.
        assertEquals("3", rows.get(0).getCancelReason());

        run(c -> dao.replaceAll(Collections.singletonList(server("sale", 3000L)), c));
        rows = rows();
        // replaceAll removed both month and year, leaving only sale.
        assertEquals(1, rows.size());
        assertEquals("sale", rows.get(0).getSku());
    }
}
