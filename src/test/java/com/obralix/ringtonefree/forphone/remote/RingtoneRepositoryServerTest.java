/*
 * Checks RingtoneRepository's category, collection, download-count and origin-storage calls
 * against a RingtoneServer started for each test. Expected values come from the same catalog.json
 * the server serves, not from literals. setUp waits for the app's start-up config, then builds a
 * ServerConfig whose API and storage bases all point at the server and clears the NetworkClient
 * cache. tearDown stops the server and resets AppUtils.commonInfo.
 */
package com.obralix.ringtonefree.forphone.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obralix.ringtonefree.forphone.TestMainApplication;
import com.obralix.ringtonefree.forphone.model.CommonInfo;
import com.obralix.ringtonefree.forphone.model.Collection;
import com.obralix.ringtonefree.forphone.model.OriginStorage;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import server.RingtoneServer;

/** The data layer's calls that no screen test reaches, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneRepositoryServerTest {
    private RingtoneServer server;
    private String base;
    /**
     * The catalog is parsed again in each test from a path relative to the working directory.
     */
    private JsonObject catalog;

    @Before
    public void setUp() throws Exception {
        // The app's start-up config load makes its own ServerConfig: let it end first.
        TestMainApplication.awaitConfigLoad();
        catalog = JsonParser.parseString(Files.readString(Path.of("stubs/server/catalog.json"))).getAsJsonObject();
        server = new RingtoneServer().start("127.0.0.2", 0);
        base = "http://127.0.0.2:" + server.port() + "/";
        String api = base + "ringtonegz/rest/";
        // All three API bases share one URL, and both storage bases share the "ringstorage/" URL.
        // The language is "en" and the country "US".
        ServerConfig.create(new CommonInfo().setServer(api).setReqServer(api).setServerClt(api)
                .setStorage(base + "ringstorage/").setReqStorage(base + "ringstorage/"), "en", "US");
        // The template takes two %s values in order, the country and then the version.
        ServerConfig.haFallbackTemplate = api + "originstorage?country=%s&ver=%s"; // as the config's originStoragePattern
        // The cache is cleared so answers stored by an earlier test or server cannot stand in for
        // this server's.
        NetworkClient.clearCache();
    }

    @After
    public void tearDown() {
        server.stop();
        // commonInfo is static, and clearing it keeps this test's server settings out of later
        // tests.
        AppUtils.commonInfo = null;
    }

    private List<JsonObject> catalog(String list) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonArray(list)) items.add(e.getAsJsonObject());
        return items;
    }

    @Test
    public void categoriesAndACategorysRingtones() {
        List<String> names = new ArrayList<>();
        for (Collection c : RingtoneRepository.getCategories()) names.add(c.getId() + " " + c.getName());
        List<String> expected = new ArrayList<>();
        for (JsonObject c : catalog("categories")) expected.add(c.get("id").getAsString() + " " + c.get("name").getAsString());
        // The lists are compared as ordered, so the categories must come back in catalog order.
        assertEquals(expected, names);

        List<String> ids = new ArrayList<>();
        for (Ringtone r : RingtoneRepository.getRingtonesByCollectionId("2")) ids.add(r.getId());
        List<String> nature = new ArrayList<>();
        // The expected list holds the category "2" ringtones by descending downloads, since the
        // key is negated. Stream.sorted keeps catalog order for equal counts.
        catalog("ringtones").stream().filter(r -> r.get("category").getAsString().equals("2"))
                .sorted(Comparator.comparingInt(r -> -r.get("downloads").getAsInt()))
                .forEach(r -> nature.add(r.get("id").getAsString()));
        assertEquals(nature, ids);
    }

    @Test
    public void aRefreshAsksTheServerWithCollectionsLoaded() {
        // Collections are already loaded before the refresh, which is the case under test.
        assertFalse(RingtoneRepository.getCollections().isEmpty());
        // The cached value is emptied first, so what is read afterwards must come from this
        // refresh.
        AppPreferences.getInstance().putValue("collection_notify_cache_data", "");
        RingtoneRepository.refreshCollections();
        List<String> ids = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(AppPreferences.getInstance()
                .getStringOrEmpty("collection_notify_cache_data")).getAsJsonArray()) ids.add(e.getAsJsonObject().get("id").getAsString());
        List<String> expected = new ArrayList<>();
        for (JsonObject c : catalog("collections")) expected.add(c.get("id").getAsString());
        assertEquals(expected, ids);
        assertFalse(RingtoneRepository.getCachedCollections().isEmpty());
    }

    @Test
    public void aDownloadIsCounted() {
        JsonObject ringtone = catalog("ringtones").get(0);
        String id = ringtone.get("id").getAsString();
        // The URL comes from the download factory for this id and the type "ringtone". The raw
        // answer is parsed as an object whose "data" array holds the counted ringtone.
        String answer = RingtoneRepository.fetchRawText(
                ServerConfig.getInstance().newDownloadFactory().create(id, "ringtone"), false);
        JsonObject counted = JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(id, counted.get("id").getAsString());
        // The server raises the download count by exactly one from the catalog value.
        assertEquals(ringtone.get("downloads").getAsInt() + 1, counted.get("downloads").getAsInt());
    }

    @Test
    public void originStorageForTheCountry() {
        // The expected language is the catalog key whose country equals the upper-cased
        // preference, joined as key_COUNTRY, for example "en" with US giving "en_US". If no key
        // matches it is "en_OT", and if several match the last one wins.
        String country = AppPreferences.getInstance().getCountry().toUpperCase();
        String lang = "en_OT";
        for (String key : catalog.getAsJsonObject("countries").keySet()) {
            if (catalog.getAsJsonObject("countries").get(key).getAsString().equals(country)) lang = key + "_" + country;
        }
        OriginStorage origin = RingtoneRepository.getOriginStorage();
        assertEquals(lang, origin.getLang());
        // The storage origin is the storage base given to ServerConfig in setUp.
        assertEquals(base + "ringstorage/", origin.getStorageOrigin());
    }
}
