/*
 * Checks that PrefsStore keeps a long, returns the caller's default when the key holds another
 * type, and drops a key set to null.
 */
package com.obralix.ringtonefree.forphone.storage;

import static org.junit.Assert.assertEquals;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsStoreTest {

    @Test
    public void keepsValuesAndAnswersTheDefaultForAnotherType() {
        PrefsStore store = PrefsStore.Companion.getInstance(RuntimeEnvironment.getApplication());
        store.put("last_notify", 42L);
        assertEquals(42L, store.getLong("last_notify", 0L));
        store.put("name", "ring");
        // "name" now holds a String, so asking for a long gives back the default 7.
        assertEquals(7L, store.getLong("name", 7L));
        // Putting null removes the entry, so the default 3 comes back.
        store.put("last_notify", null);
        assertEquals(3L, store.getLong("last_notify", 3L));
    }
}
