package com.obralix.ringtonefree.forphone.search;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.model.CommonInfo;
import com.obralix.ringtonefree.forphone.remote.NetworkClient;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.RingtoneServer;

/** The replacement server for the list and search tests, on 127.0.0.2 at a free port, with the app pointed at it. */
final class ListsServer {
    final RingtoneServer server;
    final String api;

    /** extra: how many ringtones named "Extra Tone n" to add to the catalog (for paging). */
    ListsServer(int extra) throws Exception {
        JsonObject catalog = JsonParser.parseString(Files.readString(Path.of("stubs/server/catalog.json"))).getAsJsonObject();
        JsonArray ringtones = catalog.getAsJsonArray("ringtones");
        for (int i = 0; i < extra; i++) {
            JsonObject r = ringtones.get(0).getAsJsonObject().deepCopy();
            r.addProperty("id", String.valueOf(500 + i));
            r.addProperty("name", "Extra Tone " + i);
            r.addProperty("keywords", "extra");
            r.addProperty("downloads", 1000 - i);
            ringtones.add(r);
        }
        Path file = Files.createTempFile("catalog", ".json");
        Files.writeString(file, catalog.toString());
        server = new RingtoneServer(file.toString()).start("127.0.0.2", 0);
        String base = "http://127.0.0.2:" + server.port() + "/";
        api = base + "ringtonegz/rest/";
        // The app's start-up task points ServerConfig at the bundled config; let it finish first.
        long end = System.currentTimeMillis() + 5000;
        while (!MainApplication.getInstance().getHomePage().isLoadDone() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ServerConfig.create(new CommonInfo().setServer(api).setReqServer(api).setServerClt(api)
                .setStorage(base + "ringstorage/").setReqStorage(base + "ringstorage/"), "en", "US");
        NetworkClient.clearCache(); // its responses are kept by path, whatever the server
    }

    void stop() {
        server.stop();
    }

    /** The ids of a ringtone list as the server serves it, e.g. route "list?sort=new&lang=en_US". */
    List<String> ids(String route) throws Exception {
        List<String> ids = new ArrayList<>();
        try (InputStream in = new URL(api + route).openStream()) {
            for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("data")) {
                ids.add(e.getAsJsonObject().get("id").getAsString());
            }
        }
        return ids;
    }

    /** Runs the main looper until cond holds (background tasks post their results to it). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
