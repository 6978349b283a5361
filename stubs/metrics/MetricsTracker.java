// Replacement of the maker's metrics SDK ("tpmonitoring", obfuscated d.e.a.j_2): queues the
// recorded metrics and posts them as JSON to the endpoint. Unsent ones (no endpoint, or a failed
// post) are kept, at most maxKeep, and with keepFile also across starts in a file.
package metrics;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class MetricsTracker {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();
    private final JSONObject header = new JSONObject();
    private final String endpoint;
    private final File keepFile;
    private final int maxKeep;
    private JSONArray pending = new JSONArray();

    MetricsTracker(String channel, String productKey, String deviceId, String endpoint, File keepFile, int maxKeep) {
        this.endpoint = endpoint;
        this.keepFile = keepFile;
        this.maxKeep = maxKeep;
        try {
            header.put("channel", channel).put("product", productKey).put("deviceId", deviceId);
            if (keepFile != null && keepFile.exists()) {
                pending = new JSONArray(new String(Files.readAllBytes(keepFile.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("Metrics", "kept metrics unreadable", e);
        }
    }

    /** Was d.e.a.j_2.d(String): tags as "k=v,k=v". */
    public Metric tagged(String tags) {
        return new Metric(this, tags);
    }

    synchronized void setUserId(String userId) {
        try {
            header.put("userId", userId);
        } catch (Exception ignored) {
        }
    }

    synchronized void add(String name, String tags, String type, double value, MetricUnit unit) {
        try {
            JSONObject tagMap = new JSONObject();
            if (tags != null) {
                for (String pair : tags.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) tagMap.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            JSONObject metric = new JSONObject().put("name", name).put("type", type).put("value", value)
                    .put("tags", tagMap).put("time", System.currentTimeMillis());
            if (unit != null) metric.put("unit", unit.name());
            pending.put(metric);
        } catch (Exception e) {
            Log.w("Metrics", "metric dropped: " + name, e);
        }
    }

    /** Sends what is pending; what can't be sent stays, trimmed to the newest maxKeep. */
    synchronized void flush() {
        if (pending.length() == 0) return;
        boolean sent = false;
        if (endpoint != null && !endpoint.isEmpty()) {
            try {
                JSONObject batch = new JSONObject(header.toString()).put("metrics", pending);
                Request request = new Request.Builder().url(endpoint)
                        .post(RequestBody.create(JSON, batch.toString())).build();
                try (Response response = client.newCall(request).execute()) {
                    sent = response.isSuccessful();
                }
            } catch (Exception e) {
                Log.w("Metrics", "flush failed", e);
            }
        }
        if (sent) {
            pending = new JSONArray();
        } else if (pending.length() > maxKeep) {
            JSONArray newest = new JSONArray();
            for (int i = pending.length() - maxKeep; i < pending.length(); i++) newest.put(pending.opt(i));
            pending = newest;
        }
        if (keepFile != null) {
            try {
                Files.write(keepFile.toPath(), pending.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w("Metrics", "kept metrics not written", e);
            }
        }
    }
}
