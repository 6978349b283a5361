/*
 * Sends the app's HTTP GET requests through OkHttp with one fixed set of identifying headers, and
 * returns either a raw body stream (downloadAudio) or a body string (fetchString, fetchData,
 * getCachedBody). The stream and string paths both go through openStream. It treats status 203 and
 * status 400 or above as failures, and it may retry once: either with a gcm_id parameter added, or
 * on a backup URL built by rewriteToBackupDomain. The public entry points first reject empty and
 * loopback URLs, then check connectivity and AppUtils.canRequest, and turn exceptions into null or
 * "" results. getCachedBody keeps bodies in a small static SparseArray keyed by a URL hash.
 * Socket-level failures are counted by NetworkErrorTracker.
 */
package com.obralix.ringtonefree.forphone.remote;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.model.WInputStream;
import com.obralix.ringtonefree.forphone.CountryException;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import lib.net.request.HttpRequests;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Thin HTTP client used for app endpoints, response caching, and audio
 * download streams. URL generation lives outside this class.
 */
public class NetworkClient {
    static {
        // This sets the process-wide default for HttpURLConnection. The OkHttp clients below set
        // redirect following on their own builders.
        HttpURLConnection.setFollowRedirects(true);
    }

    /**
     * Mutable static header settings, read on every request in openStream and
     * isPlayStoreAvailable. The User-Agent sent is this prefix followed by the system "http.agent"
     * property.
     */
    public static String userAgentPrefix = "TPcom/3.0 ";
    public static String deviceIdHeader = "deviceID";
    public static String mobileIdHeader = "mobileID";

    /**
     * Maps a hash of the normalised URL to its body string. It is filled only by getCachedResponse
     * and emptied by clearCache.
     */
    private static final SparseArray<String> responseCache = new SparseArray<>();

    /**
     * Sends the same headers as openStream and returns true only when code() is 200. Network errors
     * propagate as IOException.
     */
    public static boolean isPlayStoreAvailable() throws IOException {
        String urlPlayStore = "https://play.google.com/store/apps/details?id="
                + MainApplication.getInstance().getPackageName();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder builder = new Request.Builder()
                .addHeader("User-Agent", userAgentPrefix + System.getProperty("http.agent"))
                .addHeader("Accept-Encoding", "zip, deflate, sdch")
                .addHeader("AppID", AppUtils.appId)
                .addHeader(deviceIdHeader, HttpRequests.toHeaderValue(Build.MODEL))
                .addHeader(mobileIdHeader, MainApplication.deviceId);

        Request request = builder
                .url(urlPlayStore)
                .build();
        // The response is closed before its status is read. Closing releases the body, and code()
        // is still readable afterwards.
        Response responsePlayStore = client.newCall(request).execute();
        responsePlayStore.close();
        if (responsePlayStore.code() == 200) return true;
        else return false;
    }

    /**
     * Also drops RingtoneRepository's list caches, so the next reads of both layers go back to the
     * network.
     */
    public static void clearCache() {
        responseCache.clear();
        RingtoneRepository.clearCaches();
        System.gc();
    }

    /**
     * Returns API responses cached by the hash of the URL without the server and
     * mobile id, evicting older entries when the cache grows.
     */
    private static String getCachedResponse(String apiUrl) {
        // The key ignores everything from "mobileid=" onward and the current server prefix. The
        // same query sent to a different server, or with a different mobile id, therefore shares
        // one entry. The "index > 0" test means a URL that starts with "mobileid=" is hashed
        // whole.
        int index = apiUrl.indexOf("mobileid=");
        int hashCode = (index > 0 ? apiUrl.substring(0, index) : apiUrl).replace(ServerConfig.getInstance().getServer(), "").hashCode();
        String value = "";
        if (responseCache.indexOfKey(hashCode) >= 0) {
            value = responseCache.get(hashCode);
        } else {
            // Once the cache holds more than 20 entries (21 or more), a new key evicts something
            // first. On KitKat and later it removes the first ten slots; SparseArray orders slots
            // by key, so these are the ten smallest hashes, not the oldest entries. So 21 entries
            // drop to 11 before the insert. Older releases clear everything.
            if (responseCache.size() > 20) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    responseCache.removeAtRange(0, 10);
                else responseCache.clear();
            }
            // An empty placeholder is stored before the fetch and is then either replaced by a
            // non-empty body or removed. Empty bodies are therefore never cached.
            responseCache.put(hashCode, value);
            value = NetworkClient.fetchString(apiUrl);
            if (value != null && !value.isEmpty())
                responseCache.put(hashCode, value);
            else
                responseCache.remove(hashCode);
        }
        // This can be null when fetchString returns null (refused by canRequest or a socket
        // error). That result is not cached.
        return value;
    }

    private static String rewriteToBackupDomain(String sourceUrl) {
        if (sourceUrl.contains("mp3")) {
            sourceUrl = sourceUrl.replace("/ringtonestorage/", "/ringstorage/");
            return sourceUrl.replaceFirst("(http.*)/ringstorage/", ServerConfig.defaultStorage);
        }
        if (sourceUrl.contains("/minringtone/")) {
            try {
                URL url = new URL(ServerConfig.backupServer);
                String path = url.getPath();
                int index = ServerConfig.backupServer.indexOf(path);
                String failDomain = ServerConfig.backupServer.substring(0, index);
                AppUtils.log(">>>> failDomain: " + failDomain);
                sourceUrl = sourceUrl.replaceFirst("(http.*)/minringtone/", failDomain);
                sourceUrl += ("&error=true");
                return sourceUrl;
            } catch (MalformedURLException | NullPointerException | StringIndexOutOfBoundsException e) {
                AppUtils.logError(e, "Error get haServer");
            }
        }
        // Here the whole prefix up to "/rest/" is swapped for the full backupServer URL, not only
        // its domain.
        if (sourceUrl.contains("/rest/")) {
            sourceUrl = sourceUrl.replaceFirst("(http.*)/rest/", ServerConfig.backupServer);
            sourceUrl += ("&error=true");
            return sourceUrl;
        }
        // An empty result tells openStream that no backup URL exists.
        return "";
    }

    public static String getCachedBody(String url) {
        return getCachedResponse(url);
    }

    private static WInputStream openStream(String url, int timeout, boolean useFallback) throws Exception {
        long startTime = System.currentTimeMillis();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder builder = new Request.Builder()
                .addHeader("User-Agent", userAgentPrefix + System.getProperty("http.agent"))
                .addHeader("Accept-Encoding", "zip, deflate, sdch")
                .addHeader("AppID", AppUtils.appId)
                .addHeader(deviceIdHeader, HttpRequests.toHeaderValue(Build.MODEL))
                .addHeader(mobileIdHeader, MainApplication.deviceId);

        Request request = builder
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        int code = response.code();
        // Each recursive call passes useFallback false, so one failed request leads to at most one
        // retry.
        if (code >= 400 || code == 203) {
            try {
                response.close();
            } catch (Exception ignore) {
            }
            if (useFallback) {
                // A 203 is retried with the gcm_id parameter only when the two string resources
                // are equal. Otherwise it falls through to the failure report below.
                if (code == 203) {
                    Context context = MainApplication.getInstance().getApplicationContext();
                    if (context.getString(R.string.gcm_id).equalsIgnoreCase(context.getString(R.string.gcm_defaultSenderId))) {
                        url += "&gcm_id=" + context.getString(R.string.gcm_defaultSenderId);
                        return openStream(url, timeout, false);
                    }
                } else {
                    String fallback = rewriteToBackupDomain(url);
                    if (!TextUtils.isEmpty(fallback))
                        return openStream(fallback, timeout, false);
                }
            }
            // Report the failed request
            AnalyticsTracker.getInstance().logApiLoadFail(url, code);
            // A null return means failure, and fetchData maps it to "".
            return null;
        } else {
            InputStream stream = response.body().byteStream();
            AppUtils.log("sendGetInputStream " + url + " " + (System.currentTimeMillis() - startTime) + "ms");
            AnalyticsTracker.getInstance().logApiWaitingTime(request.url(), startTime);
            // Accept-Encoding is set by hand above, so OkHttp does not decompress the body
            // transparently. Gzip bodies must be unwrapped here. The Response is kept in the
            // WInputStream next to the stream.
            String encoding = response.header("Content-Encoding");
            // Gzip-encoded responses are decompressed
            if ("gzip".equalsIgnoreCase(encoding)) {
                return new WInputStream(new GZIPInputStream(stream), response);
            }
            return new WInputStream(stream, response);
        }
    }

    /**
     * Downloads ringtone audio, retrying through a backup domain when possible.
     */
    public static WInputStream downloadAudio(String url) {
        // Empty or loopback URLs, no network, and a canRequest refusal all give null without any
        // logging.
        if (TextUtils.isEmpty(url)
                || url.contains("/localhost")
                || url.contains("/127.0.0.1"))
            return null;
        // check network
        Context context = MainApplication.getInstance().getApplicationContext();
        if (!NetworkUtils.isNetworkAvailable(context)) return null;
        try {
            if (!AppUtils.canRequest(MainApplication.getInstance()))
                return null;
            // load data
            return openStream(url, 60 * 1000, true);
        } catch (Exception e) {
            AppUtils.logError(e, "Download mp3 error: " + url);
            String message = String.valueOf(e.getMessage());
            // Socket-level errors are only counted. A DNS failure ("No address associated") is
            // counted and also reported below as a 404 for "ringstorage" and to Crashlytics.
            if (e instanceof SocketException || message.contains("Network is unreachable")) {
                NetworkErrorTracker.getInstance().recordError();
                return null;
            }
            if (message.contains("No address associated")) {
                NetworkErrorTracker.getInstance().recordError();
            }
            AnalyticsTracker.getInstance().logApiLoadFail("ringstorage", 404);
            FirebaseCrashlytics.getInstance().recordException(new CountryException("Download mp3 error: " + url + " | \n", e));
            return null;
        }
    }

    public static String fetchString(String url) {
        return fetchData(url, true);
    }

    /**
     * Returns "" for rejected URLs, no connection, a failed status or other errors, but null when
     * canRequest refuses or a socket error occurs. reportError only controls the Crashlytics
     * report; the analytics error is logged either way.
     */
    public static String fetchData(String url, boolean reportError) {
        // check url
        if (TextUtils.isEmpty(url)
                || url.contains("/localhost")
                || url.contains("/127.0.0.1"))
            return "";
        // check network
        Context context = MainApplication.getInstance().getApplicationContext();
        if (!NetworkUtils.isNetworkAvailable(context)) return "";
        try {
            if (!AppUtils.canRequest(MainApplication.getInstance()))
                return null;
            // load data
            WInputStream winstream = openStream(url, 15 * 1000, true);
            // The wrapper is closed in finally even when readStream throws. That exception is then
            // handled by the outer catch.
            if (winstream != null) {
                try {
                    InputStream stream = winstream.getInputStream();
                    return AppUtils.readStream(stream);
                } finally {
                    winstream.close();
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "Load data from API error:" + url);
            String message = String.valueOf(e.getMessage());
            // Socket-level errors return null instead of "", and skip both reports.
            if (e instanceof SocketException || message.contains("Network is unreachable")) {
                NetworkErrorTracker.getInstance().recordError();
                return null;
            } else {
                if (reportError)
                    FirebaseCrashlytics.getInstance().recordException(new CountryException("Load data from API error: " + url + " | \n", e));
                AnalyticsTracker.getInstance().logApiLoadFail(url, 404);
            }
        }
        return "";
    }

    /**
     * Counts network errors in a sliding window and shows a "checking network" toast. The instance
     * is created lazily on the first recordError call.
     */
    private static class NetworkErrorTracker {
        private static NetworkErrorTracker instance;

        public static NetworkErrorTracker getInstance() {
            if (instance == null) instance = new NetworkErrorTracker();
            return instance;
        }

        int errorCount = 0;
        long windowStart = 0;

        private NetworkErrorTracker() {
            windowStart = System.currentTimeMillis();
            errorCount = 0;
        }

        public void recordError() {
            long delta = System.currentTimeMillis() - windowStart;
            // A window older than two minutes starts over, so an error arriving after that counts
            // as the first of a new window.
            if (delta > 2 * 60 * 1000L) {
                windowStart = System.currentTimeMillis();
                errorCount = 0;
            }
            errorCount++;
            // On the tenth error in a window the counter resets and the toast is shown. Example:
            // ten socket errors within 90 seconds trigger one toast, and an eleventh starts
            // counting from one again.
            if (errorCount == 10) {
                windowStart = System.currentTimeMillis();
                errorCount = 0;
                // Posting to the main looper lets the toast be shown from whatever thread the
                // failing request ran on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.msg_toast_checking_network, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
