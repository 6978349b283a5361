/*
 * Checks that the ringtone-list URL built by ServerConfig fills its template in order: type,
 * keyword, language, offset, page size and mobile id. The list template is swapped for a known one
 * during the test and restored afterwards.
 */
package com.obralix.ringtonefree.forphone.remote;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obralix.ringtonefree.forphone.model.CommonInfo;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerConfigTest {

    @Test
    public void listUrlCarriesKeywordOffsetAndPageSize() {
        AppPreferences.createNamed(RuntimeEnvironment.getApplication());
        // The template is static, so the original is kept here and put back in the finally block;
        // without that, later tests in the same process would build URLs from this test's
        // template.
        String saved = ServerConfig.listTemplate;
        ServerConfig.listTemplate = "list?type=%s&q=%s&lang=%s&offset=%s&size=%s&mobileid=%s&v=%s&first=%s";
        try {
            ServerConfig config = ServerConfig.create(new CommonInfo().setServer("https://api.test/"), "en", "US");
            // Page 3 with page size 10 must give offset=20, that is (3 - 1) * 10, so pages count
            // from 1. The keyword is passed in already encoded and must come out unchanged.
            String url = config.newRingtoneListFactory().create("love%20song").setPage(3).setPageSize(10).build();
            // Only the text up to "mobileid=" is compared, because the mobile id, version and
            // first flag that follow are not fixed by the test. The "en" and "US" given to
            // create() come out as lang=en_US.
            assertEquals("https://api.test/list?type=ringtones&q=love%20song&lang=en_US&offset=20&size=10&mobileid=",
                    url.substring(0, url.indexOf("mobileid=") + 9));
        } finally {
            ServerConfig.listTemplate = saved;
        }
    }
}
