// Replacement of the maker's HTTP helper library (lib.net; also serves lib.http.client.HttpClient and
// the obfuscated d.e.b.a): posts JSON with OkHttp and makes header-safe values.
package lib.net.request;

import android.util.Log;

import java.io.IOException;

import lib.net.callback.ResultCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpRequests {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private HttpRequests() { }

    /**
     * Posts json to url on OkHttp's own thread. The callback gets the response body, whatever the
     * status; a request that gets no response (bad URL, network error) is only logged.
     */
    public static void postJson(String url, String json, final ResultCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        } catch (IllegalArgumentException e) {
            Log.w("HttpRequests", "postJson: bad url " + url, e);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("HttpRequests", "postJson failed: " + call.request().url(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    body = response.body() != null ? response.body().string() : "";
                } finally {
                    response.close();
                }
                if (callback != null) callback.onResult(body);
            }
        });
    }

    /**
     * OkHttp accepts only printable ASCII in header values: every other character (e.g. in a
     * device model name) is percent-encoded as UTF-8. Null gives "".
     */
    public static String toHeaderValue(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            if (cp == '\t' || (cp >= 0x20 && cp < 0x7f)) {
                out.append((char) cp);
            } else {
                for (byte b : new String(Character.toChars(cp)).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                    out.append('%').append(String.format("%02X", b & 0xff));
                }
            }
            i += Character.charCount(cp);
        }
        return out.toString();
    }
}
