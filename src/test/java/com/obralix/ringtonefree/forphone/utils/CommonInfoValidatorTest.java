/*
 * Parses a JSON config with Gson into JsonSetting and passes its commonInfo to
 * CommonInfoValidator.storeCommonInfo. The test then reads each value back from AppPreferences, by
 * the key or getter that the app uses for it.
 */
package com.obralix.ringtonefree.forphone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.google.gson.Gson;
import com.obralix.ringtonefree.forphone.model.JsonSetting;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonInfoValidatorTest {

    @Test
    public void storesTheParsedConfigUnderItsPreferenceKeys() {
        // The preferences are created before the store call, and are the instance read back below.
        AppPreferences prefs = AppPreferences.createNamed(RuntimeEnvironment.getApplication());
        String json = "{\"commonInfo\":{\"server\":\"https://api.test/rest/\",\"serverClt\":\"https://clt.test/\","
                + "\"typeAds\":\"admob\",\"keepScreenOn\":false,\"countDownSession\":7,\"timeDelayNotify\":3}}";
        JsonSetting setting = new Gson().fromJson(json, JsonSetting.class);
        CommonInfoValidator.storeCommonInfo(setting.getCommonInfo());
        // JSON field names and preference keys differ: serverClt goes to "setting_domain_clt",
        // countDownSession to "count_down_session" and timeDelayNotify to "delayTimeNotify".
        assertEquals("https://api.test/rest/", prefs.getString("setting_server", null));
        assertEquals("https://clt.test/", prefs.getString("setting_domain_clt", null));
        assertEquals("admob", prefs.getAdsStyle());
        // keepScreenOn false has to come through as false, not be lost in favour of a default.
        assertFalse(prefs.isKeepScreenOn());
        assertEquals(7, prefs.getInt("count_down_session", 0));
        assertEquals(3, prefs.getInt("delayTimeNotify", 0));
    }
}
