/*
 * Gathers the static state and helpers that the app shares: version and identifier fields, logging
 * that can also report to Crashlytics, and parsing of API and stored JSON. The saved downloads and
 * favorites are kept as Gson JSON strings in AppPreferences string sets and are mostly read afresh
 * on each call. downloadCache and defaultCache hold in-memory copies, which refreshHomeTab and
 * clearAppCache drop. Audio is first fetched into the cache directory by getDownloadedFile. It is
 * then copied out by createRingtoneFile below API 29, or by insertMediaUriQ and copyToMediaStore
 * from API 29 on, and cachedFile with cachedUri remembers the last MediaStore entry.
 */
package com.obralix.ringtonefree.forphone.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.StartActivity;
import com.obralix.ringtonefree.forphone.constants.RingtoneSetType;
import com.obralix.ringtonefree.forphone.defaultdata.DefaultDataLoader;
import com.obralix.ringtonefree.forphone.listener.OnCompletedListener;
import com.obralix.ringtonefree.forphone.model.App;
import com.obralix.ringtonefree.forphone.model.ClassifyUsers;
import com.obralix.ringtonefree.forphone.model.CommonInfo;
import com.obralix.ringtonefree.forphone.model.ObjectJson;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.NetworkClient;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.model.WInputStream;
import com.tp.inappbilling.core.DeviceType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's shared state and helpers: identifiers, the home tab and app state, logging, streams,
 * the saved downloads and favorites, push data and small view and intent helpers.
 */
public class AppUtils {
    /**
     * Log tag used by the short log and logError forms.
     */
    private static final String TAG = "RingtoneApp";
    /**
     * Preference key of the download set; each entry is one ringtone's Gson JSON, and
     * FAVORITES_KEY works the same way.
     */
    private static final String DOWNLOADS_KEY = "cached_data_down";
    private static final String FAVORITES_KEY = "cached_data_favorite";
    /**
     * Placeholder colours that setImagePositionTag cycles through by position.
     */
    private static final int[] PLACEHOLDER_COLORS = {0xFF5C6BC0, 0xFF26A69A, 0xFFEF5350, 0xFFFFA726, 0xFF8D6E63};

    /** Sent as the AppID header and as the app id of billing and monitoring. */
    public static String appId = "com.obralix.ringtonefree.forphone";
    public static String defaultEndpoint = "";
    public static String apiSecret;
    public static String apiSecretLong;
    /** Package version name, "v", version code; set by getAppVersion. */
    public static String versionName = "v";
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static int pageLimitDivisor = 1;
    public static final List<String> TEST_DEVICE_IDS = new ArrayList<>();
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Server config; it is null until loaded, and getIapUserType treats null as "no
     * classification".
     */
    public static CommonInfo commonInfo;
    public static Boolean loadingFlag;
    public static boolean appRunning;
    public static boolean debugEnabled;
    public static int touchCount;
    public static boolean adVisible;
    /** Successful sets and downloads in this session, checked against count_down_session. */
    public static int countDownSessionCount;
    public static int totalDownloads;
    /** Null when stale; the next getDownloadedRingtones reads the saved list again. */
    public static List<Ringtone> downloadCache;
    /** Null when stale; the next getCachedDefaultRingtones reads the saved page again. */
    public static List<Ringtone> defaultCache;
    /**
     * Together with cachedUri, this is the last file copied into MediaStore and its entry;
     * insertMediaUriQ reuses the pair only when asked for that same file.
     */
    public static File cachedFile;
    public static Uri cachedUri;

    public enum HomeTab {
        HOME, LEFT_MENU, TOP_TRENDING, POPULAR_RINGTONE, NEWRINGTONE, TOPNOTIFICATION, REQUESTLIST, TOPDOWN,
        POLICY, DOWNLOAD, FAVORITE, NOCONTENT, COLLECTION, SEARCH
    }

    public enum AppState {
        INIT, SHOW, NOTSHOW
    }

    /**
     * Fills versionName from the package info.
     */
    public static void init() {
        getAppVersion(MainApplication.getInstance());
    }

    // ---- logging

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logDebug(String msg) {
        // Debug output appears only while debugEnabled is set.
        if (debugEnabled) Log.d(TAG, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void logError(Throwable e) {
        logError(e, TAG, String.valueOf(e));
    }

    public static void logError(Throwable e, String msg) {
        logError(e, TAG, msg);
    }

    public static void logError(Throwable e, String tag, String msg) {
        Log.e(tag, String.valueOf(msg), e);
    }

    /** Logs and also reports to Crashlytics. */
    public static void logException(Throwable e) {
        logException(e, TAG, String.valueOf(e));
    }

    public static void logException(Throwable e, String msg) {
        logException(e, TAG, msg);
    }

    public static void logException(Throwable e, String tag, String msg) {
        // Writes to logcat first, then records the throwable with Crashlytics as a non-fatal.
        logError(e, tag, msg);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void initCrashReporting(String userId) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    // ---- text and streams

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Keeps letters, digits, spaces and ' - . and folds runs of spaces. */
    public static String cleanKeyword(String s) {
        // Symbols become spaces, runs of spaces fold into one and the ends are trimmed, so "Rock &
        // Roll!!" becomes "Rock Roll"; null gives "".
        return s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}\\s'.-]", " ").replaceAll("\\s+", " ").trim();
    }

    public static boolean isValidKeyword(String s) {
        // True when at least one letter or digit appears: "a!" is valid and "..." is not.
        return s != null && s.matches(".*[\\p{L}\\p{N}].*");
    }

    public static CharSequence formatText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the stream to its end and decodes it as UTF-8; the stream is not closed here.
        copy(in, out);
        return out.toString("UTF-8");
    }

    /** Gson list of the given type, or an empty list for empty or broken JSON. */
    public static <T> List<T> parseList(String json, Type type) {
        try {
            // Gson returns null for the JSON text "null", which also ends up as an empty list; the
            // list returned is a new one the caller may change.
            List<T> list = isEmpty(json) ? null : new Gson().fromJson(json, type);
            return list == null ? new ArrayList<>() : list;
        } catch (RuntimeException e) {
            logError(e, "parseList");
            return new ArrayList<>();
        }
    }

    /** The ringtones of an API envelope, marked online. */
    public static List<Ringtone> parseRingtoneJson(String json) {
        List<Ringtone> list = new ArrayList<>();
        // Unlike parseList, malformed JSON here throws out of the method.
        if (isEmpty(json)) return list;
        ObjectJson<Ringtone> envelope = new Gson().fromJson(json, ObjectJson.getType(Ringtone.class));
        // Each row is marked online, with home type "defaultrings", before it is kept.
        for (Ringtone ringtone : envelope.getData()) list.add(ringtone.online(true).setHomeType("defaultrings"));
        return list;
    }

    /** A stored value by its key, from the config; "" when none is stored. */
    public static String getSecureValue(String key) {
        return AppPreferences.getInstance().getString(key, "");
    }

    /**
     * Picks the entry of a "CC:value,CC:value" list (',' or ';' between entries) for the country,
     * else the "OT" entry, else def.
     */
    public static String getRegionValue(String rawList, String country, String def) {
        // "US:5,OT:3" gives "3" for country "de" and "5" for "us". Entries with no colon, or with
        // the colon first, are skipped.
        if (isEmpty(rawList)) return def;
        String other = def;
        for (String entry : rawList.split("[,;]")) {
            int colon = entry.indexOf(':');
            if (colon <= 0) continue;
            String code = entry.substring(0, colon).trim();
            String value = entry.substring(colon + 1).trim();
            // A country match returns at once. The OT value is used only if no entry matches, and
            // when there are several, the last OT seen is kept.
            if (code.equalsIgnoreCase(country)) return value;
            if (code.equalsIgnoreCase("OT")) other = value;
        }
        return other;
    }

    // ---- app, version, tabs

    /** The version code as text; also fills versionName. */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Version name "2.1" with code 21 sets versionName to "2.1v21" and returns "21".
            versionName = info.versionName + "v" + info.versionCode;
            return String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // Any lookup failure returns "0" and leaves versionName unchanged.
            return "0";
        }
    }

    /** Remote Config key of a config name, per app version. */
    public static String getCacheKey(Context context, String name) {
        // "config" at version code 21 gives "config_21".
        return name + "_" + getAppVersion(context);
    }

    /** No server requests from automated monkey runs. */
    public static boolean canRequest(Context context) {
        // A null context also gives false.
        return context != null && !ActivityManager.isUserAMonkey();
    }

    /** After a tab change: the local lists are read afresh for the new tab. */
    public static void refreshHomeTab() {
        downloadCache = null;
        defaultCache = null;
    }

    public static String getTabName(HomeTab tab) {
        // Locale.ROOT keeps the lower-casing independent of the device language; TOP_TRENDING
        // becomes "top_trending".
        return tab == null ? "none" : tab.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The user group for in-app offers: DT01 in a top country on a top device, DT02 in one of
     * them, DT03 in neither (config classifyUsers, comma-separated lists).
     */
    public static DeviceType getIapUserType(Context context) {
        ClassifyUsers classify = commonInfo == null ? null : commonInfo.getClassifyUsers();
        if (classify == null) return DeviceType.DT03;
        // Counts the matches: 2 gives DT01, 1 gives DT02 and 0 gives DT03.
        int matches = (containsItem(classify.getTopCountries(), AppPreferences.getInstance().getCountry()) ? 1 : 0)
                + (containsItem(classify.getTopDevices(), Build.MODEL) ? 1 : 0);
        return matches == 2 ? DeviceType.DT01 : matches == 1 ? DeviceType.DT02 : DeviceType.DT03;
    }

    private static boolean containsItem(String list, String item) {
        // Matches against the comma list after trimming and ignoring case; an empty list or an
        // empty item never matches.
        if (isEmpty(list) || isEmpty(item)) return false;
        for (String s : list.split(",")) if (s.trim().equalsIgnoreCase(item)) return true;
        return false;
    }

    public static List<App> filterInstalledApps(List<App> apps) {
        List<App> result = new ArrayList<>();
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        for (App app : apps) {
            try {
                // getPackageInfo throws for a package that is not installed, so only apps missing
                // from the device are kept; any other runtime failure of the lookup also keeps the
                // app.
                pm.getPackageInfo(app.getId(), 0);
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                result.add(app);
            }
        }
        return result;
    }

    public static void setupActivity(Activity activity) {
        // Marks the app as running; the activity argument is not read.
        appRunning = true;
    }

    public static void setAdVisible(Activity activity, boolean visible) {
        adVisible = visible;
    }

    public static void setPositionTag(View view, int position) {
        // Stores the row position under its own tag id, leaving the view's other tags in place.
        view.setTag(R.id.id_set_tag_position, position);
    }

    /** A placeholder colour by position, for collections without an image. */
    public static void setImagePositionTag(ImageView image, int position) {
        // Position must be non-negative: 7 picks entry 2, since 7 % 5 is 2.
        image.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLORS[position % PLACEHOLDER_COLORS.length]));
    }

    public static Intent createMainIntent(Context context, String searchKey, String request, String hashtag, String collection) {
        return new Intent(context, StartActivity.class)
                .putExtra("onSearchKey", searchKey)
                .putExtra("onRequest", request)
                .putExtra("onHashTag", hashtag)
                .putExtra("onData", collection);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public static boolean hasPermissions(Activity activity) {
        // From API 29 on no check is made, since on that path audio is written through MediaStore
        // (copyToMediaStore) rather than to the public folder.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- counters

    public static void recordSuccess() {
        // Counted per process only, because the field is static and nothing here saves it.
        countDownSessionCount++;
    }

    public static int getAdTriggerCount() {
        return countDownSessionCount;
    }

    public static void triggerAdCheck() {
        // Only logs the count; no ad is shown from here.
        logDebug("interstitial check at " + countDownSessionCount);
    }

    public static void onDailyOpen() {
        // Resets the daily counter stored in preferences.
        AppPreferences.getInstance().putValue("count_down_day", 0);
    }

    public static void clearAppCache() {
        // Drops the in-memory copies, so the next reads go back to preferences and the next
        // insertMediaUriQ creates a fresh entry.
        downloadCache = null;
        defaultCache = null;
        cachedFile = null;
        cachedUri = null;
    }

    /** Deletes the downloaded audio kept in the cache directory. */
    public static void clearTempFiles() {
        // Uses the same folder as getRingtoneFile, so every fetched audio file is deleted.
        // Clearing cachedFile makes the next insertMediaUriQ insert a new MediaStore entry.
        File[] files = getSubDirectory(MainApplication.getInstance().getCacheDir(), "ringtones").listFiles();
        if (files != null) for (File f : files) f.delete();
        cachedFile = null;
    }

    // ---- notifications and push

    public static void createNotificationChannel(Context context) {
        // NotificationChannel needs API 26; below that nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String name = context.getString(R.string.notification_channel_name);
        // Two channels share one visible name, one for local notifications and one for push.
        // Creating an existing channel id again does not reset the importance the user chose.
        manager.createNotificationChannel(new NotificationChannel("tpnotification_channel_id", name, NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("tpnotification_channel_fcm_id", name, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** True when notifications are off in the settings or this device model is excluded by config. */
    public static boolean isNotificationDisabled(Context context) {
        // True when either the user setting is off or Build.MODEL is in the comma list
        // list_device_not_notify.
        return !AppPreferences.getInstance().isNotifyEnabled()
                || containsItem(AppPreferences.getInstance().getString("list_device_not_notify", ""), Build.MODEL);
    }

    public static void subscribeTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void subscribeTopics(String[] topics) {
        for (String topic : topics) subscribeTopic(topic);
    }

    public static void unsubscribeTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static Map<String, String> parseIntentExtras(Intent intent) {
        Map<String, String> map = new HashMap<>();
        if (intent != null && intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // Null values are dropped and the rest are stored as text, so an int 3 becomes
                // "3".
                if (value != null) map.put(key, String.valueOf(value));
            }
        }
        return map;
    }

    public static void handleNotificationIntent(Intent intent) {
        // Push extras from an intent go through the same path as data messages.
        handleNotificationData(parseIntentExtras(intent));
    }

    /** Keeps what a push asks to open, for the notification that FcmWorkerNotifyData posts. */
    public static void handleNotificationData(Map<String, String> data) {
        // Empty or null data leaves the stored references untouched.
        if (data == null || data.isEmpty()) return;
        AppPreferences prefs = AppPreferences.getInstance();
        // Push keys are matched exactly, colon included, except for "collection"; a missing key
        // hands null to putValue.
        prefs.putValue("ref_openApp", data.get("moreapp:"));
        prefs.putValue("ref_onSearchKey", data.get("keysearch:"));
        prefs.putValue("ref_onHashTag", data.get("hashtag:"));
        prefs.putValue("ref_onRequest", data.get("request:"));
        prefs.putValue("ref_onData", data.get("collection"));
    }

    // ---- lists: home page, downloads, favorites

    public static String buildDefaultPageUrl(String pageId) {
        ServerConfig config = ServerConfig.getInstance();
        // The template is filled in this order: page id, language and country, device id, version
        // code.
        return config.getServer() + String.format(ServerConfig.defaultRingsTemplate, pageId, config.getLangCountry(),
                MainApplication.deviceId, getAppVersion(MainApplication.getInstance()));
    }

    /**
     * Fetches the start page, keeps it as the cached home list and tells the home screen to show
     * it.
     */
    public static void openStartupPage(MainApplication app, CommonInfo info, boolean cacheEmpty, String pageId) {
        List<Ringtone> ringtones = parseRingtoneJson(NetworkClient.getCachedBody(buildDefaultPageUrl(pageId)));
        // An empty or failed fetch returns early, leaving the saved list and the last-update time
        // as they were.
        if (ringtones.isEmpty()) return;
        AppPreferences.createDefault(app).putValue("DEFAULT_ONLINE_CACHE_DATA_NEW", new Gson().toJson(ringtones));
        AppPreferences.getInstance().putValue("setting_last_update", info.getLastUpdate());
        // Forces the next getCachedDefaultRingtones to parse the newly saved list.
        defaultCache = null;
        app.getHomePage().setLoadDone(true);
        // The broadcast is sent only when a cached list already existed, and setPackage keeps it
        // within this app.
        if (!cacheEmpty) app.sendBroadcast(new Intent("updateDefault").setPackage(app.getPackageName()));
    }

    public static List<Ringtone> getCachedDefaultRingtones(Context context) {
        if (defaultCache == null) {
            // Parsed once and kept until something sets defaultCache back to null.
            defaultCache = parseList(AppPreferences.createDefault(context).getStringOrEmpty("DEFAULT_ONLINE_CACHE_DATA_NEW"),
                    Ringtone.getListType());
        }
        // Returns a copy, so callers can reorder or add rows without changing the cache; the
        // Ringtone objects themselves are shared.
        return new ArrayList<>(defaultCache);
    }

    /** The bundled list shown while full data is off. */
    public static List<Ringtone> getDefaultRingtones(Context context) {
        return DefaultDataLoader.getTopDownRingtones();
    }

    /** Saved downloads, newest first; read afresh, as DetailActivity adds to the saved set itself. */
    public static List<Ringtone> getDownloadedRingtones() {
        List<Ringtone> list = readSet(DOWNLOADS_KEY);
        // Sorts by index, highest first.
        Collections.sort(list, (a, b) -> b.getIndex() - a.getIndex());
        downloadCache = list;
        return new ArrayList<>(downloadCache);
    }

    public static void removeDownloadRecord(Context context, Ringtone ringtone) {
        // Matches by Ringtone.equals, so the stored entry with the same id, or the same url when
        // the id is empty, is removed.
        removeFromSet(DOWNLOADS_KEY, ringtone);
        downloadCache = null;
    }

    public static List<Ringtone> getFavoriteRingtones(Context context) {
        List<Ringtone> list = readSet(FAVORITES_KEY);
        // Rows always come back marked favorite, whatever flag they were stored with.
        for (Ringtone r : list) r.favorite(true);
        return list;
    }

    public static boolean isFavorite(Context context, Ringtone ringtone) {
        // Parses the whole favorite set on every call.
        return ringtone != null && readSet(FAVORITES_KEY).contains(ringtone);
    }

    /** Adds or removes the favorite; true when it is a favorite now. */
    public static boolean toggleFavoriteStatus(Context context, Ringtone ringtone) {
        if (isFavorite(context, ringtone)) {
            removeFromSet(FAVORITES_KEY, ringtone);
            // The passed object is unfavorited too, so the caller's row updates without rereading
            // the set.
            ringtone.favorite(false);
            return false;
        }
        Set<String> set = AppPreferences.getInstance().getStringSet(FAVORITES_KEY);
        // The stored entry is the Gson JSON of a copy marked favorite, so transient playback
        // fields are not saved.
        set.add(ringtone.clone().favorite(true).toString());
        // The whole set is written back.
        AppPreferences.getInstance().putStringSet(FAVORITES_KEY, set);
        ringtone.favorite(true);
        return true;
    }

    /** Downloads and favorites together, each once. */
    public static List<Ringtone> loadAllRingtones(Context context) {
        List<Ringtone> all = getDownloadedRingtones();
        // Downloads come first, newest first, followed by the favorites that equals finds missing
        // from them.
        for (Ringtone r : getFavoriteRingtones(context)) if (!all.contains(r)) all.add(r);
        return all;
    }

    /** Marks the downloaded and favorite rows of a list, then hands it on. */
    public static void processList(List<Ringtone> list, Consumer<List<Ringtone>> callback) {
        List<Ringtone> downloads = getDownloadedRingtones();
        List<Ringtone> favorites = readSet(FAVORITES_KEY);
        for (Ringtone r : list) {
            int i = downloads.indexOf(r);
            // An online row whose id matches a saved download is switched to offline and given
            // that download's file path, so it plays from disk.
            if (i >= 0 && r.isOnline()) r.online(false).file(downloads.get(i).getFile());
            // Favorite state is set from the saved set for every row, to true or false.
            r.favorite(favorites.contains(r));
        }
        callback.accept(list);
    }

    private static List<Ringtone> readSet(String key) {
        List<Ringtone> list = new ArrayList<>();
        Gson gson = new Gson();
        for (String json : AppPreferences.getInstance().getStringSet(key)) {
            try {
                // An entry Gson cannot parse is logged and skipped, so one bad string does not
                // lose the rest.
                list.add(gson.fromJson(json, Ringtone.class));
            } catch (RuntimeException e) {
                logError(e, "readSet " + key);
            }
        }
        return list;
    }

    private static void removeFromSet(String key, Ringtone ringtone) {
        Set<String> kept = new HashSet<>();
        Gson gson = new Gson();
        for (String json : AppPreferences.getInstance().getStringSet(key)) {
            // Rebuilds the set from every entry that is not equal to the given ringtone; entries
            // are parsed to compare them, not matched as strings.
            if (!ringtone.equals(gson.fromJson(json, Ringtone.class))) kept.add(json);
        }
        AppPreferences.getInstance().putStringSet(key, kept);
    }

    // ---- files

    public static File getSubDirectory(File parent, String name) {
        File dir = new File(parent, name);
        // The mkdirs result is not checked; the File is returned either way.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Where the audio of a ringtone is kept once fetched; the path only. */
    public static File getRingtoneFile(Context context, Ringtone ringtone) {
        // Id "42" gives cache/ringtones/42.mp3, and ringtones with the same id share one file.
        return new File(getSubDirectory(context.getCacheDir(), "ringtones"), ringtone.getId() + ".mp3");
    }

    /** Fetches the audio into getRingtoneFile unless it is there; blocking. Null on failure. */
    public static File getDownloadedFile(Context context, Ringtone ringtone) {
        File file = getRingtoneFile(context, ringtone);
        // An existing file is taken as complete; the .part step below makes sure only a fully
        // copied file reaches this path.
        if (!file.exists()) {
            String url = ServerConfig.getInstance().newDownloadFactory().createByUrl(ringtone.getUrl()).build();
            WInputStream in = NetworkClient.downloadAudio(url);
            if (in == null) return null;
            // Writing to a .part file and renaming it only after a full copy means a broken
            // download never sits at the final path.
            File part = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                copy(in.getInputStream(), out);
            } catch (IOException e) {
                logError(e, "download " + url);
                part.delete();
                return null;
            } finally {
                // The network stream is closed on every path once it has been opened.
                in.close();
            }
            if (!part.renameTo(file)) return null;
        }
        return file;
    }

    /** Below API 29: copies the fetched audio into the public Ringtones folder. */
    public static File createRingtoneFile(Context context, Ringtone ringtone, RingtoneSetType type) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();
        // The name comes from fileName, for example "Hey You_42.mp3".
        File target = new File(dir, fileName(ringtone));
        // Reads from getRingtoneFile, so getDownloadedFile must have run first.
        try (InputStream in = new FileInputStream(getRingtoneFile(context, ringtone)); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } catch (IOException e) {
            logError(e, "createRingtoneFile");
        }
        return target;
    }

    /** API 29 and up: copies the audio into MediaStore's Ringtones folder and marks the ringtone local. */
    public static File copyToMediaStore(Context context, File file, Ringtone ringtone) {
        Uri uri = insertMediaUriQ(context, file, ringtone);
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), fileName(ringtone));
        // The ringtone is marked local only when the MediaStore entry exists; the path uses the
        // same name that MediaStore was given.
        if (uri != null) ringtone.online(false).setFile(target.getPath());
        return target;
    }

    /** API 29 and up: the MediaStore entry for the audio, created once per file. */
    public static Uri insertMediaUriQ(Context context, File file, Ringtone ringtone) {
        // Asking again for the same file returns the earlier entry instead of inserting a
        // duplicate.
        if (cachedUri != null && file.equals(cachedFile)) return cachedUri;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName(ringtone));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        // All three flags are set, so one entry serves any RingtoneSetType.
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return null;
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            logError(e, "insertMediaUriQ");
            // A half-written entry is removed before null is returned.
            resolver.delete(uri, null, null);
            return null;
        }
        // The pair is remembered only after a full copy.
        cachedFile = file;
        cachedUri = uri;
        return uri;
    }

    /** Deletes a file (and its MediaStore entry), then tells the listener on the main thread. */
    public static void deleteFile(Context context, String path, OnCompletedListener listener) {
        if (!isEmpty(path)) {
            File file = new File(path);
            // When the plain delete fails on API 29 and up, the MediaStore audio rows with that
            // display name are deleted instead.
            if (!file.delete() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{file.getName()});
            }
        }
        // The listener runs on the main thread even when the path is empty or nothing was deleted.
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onCompleted);
    }

    private static String fileName(Ringtone ringtone) {
        // Name "Hey! You" with id "42" gives "Hey You_42.mp3"; a null name gives "_42.mp3".
        return cleanKeyword(ringtone.getName()) + "_" + ringtone.getId() + ".mp3";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read reports the end; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }
}
