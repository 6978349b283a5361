/*
 * Checks that the bundled default data gives one top-down ringtone list when the country setting
 * is US and a different one when it is FR, and which notification comes first. It runs under
 * Robolectric with a plain Application.
 */
package com.obralix.ringtonefree.forphone.defaultdata;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultDataLoaderTest {

    @Test
    public void bundledDataGivesTheCountryListOrTheOtherOne() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.createNamed(context);
        // The bundled data files are put in place before any load reads them.
        DefaultDataLoader.ensureDataFiles(context);
        prefs.putValue("setting_country", "US");
        List<Ringtone> us = DefaultDataLoader.loadTopDownRingtones(context);
        assertEquals(4, us.size());
        assertEquals("Morning Bells", us.get(0).getName());
        prefs.putValue("setting_country", "FR");
        // The named preferences are made again after the country changes, so the next load runs
        // against preferences created after the switch to FR.
        AppPreferences.createNamed(context);
        assertEquals(5, DefaultDataLoader.loadTopDownRingtones(context).size());
        // The notification list is checked by the id of its first entry only.
        assertEquals("n2", DefaultDataLoader.getNotifications(context).get(0).getId());
    }
}
