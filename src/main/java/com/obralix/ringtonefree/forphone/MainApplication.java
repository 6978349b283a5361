/*
 * Bootstraps the app process and loads its remote configuration. onCreate wires up preferences,
 * analytics, billing, the suggestion database and event tracking, then registers for process
 * lifecycle events. The first foreground start (or onCreate itself on a first open) runs the
 * one-time startup work, including ConfigLoadTask. On a worker thread, that task has loadConfig
 * try Remote Config, two hosted copies, a fallback and finally a built-in default; applyCommonInfo
 * then subscribes messaging topics, sets ad and billing flags, builds ServerConfig and settles the
 * home page. State is shared through static fields (AppUtils.commonInfo, ServerConfig,
 * ConfigLoadTask.delayedCountry) and AppPreferences.
 */
package com.obralix.ringtonefree.forphone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.obralix.ringtonefree.forphone.ads.AdsHelper;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics.StartupHelper;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.data.AppDatabase;
import com.obralix.ringtonefree.forphone.data.SuggestionRepository;
import com.obralix.ringtonefree.forphone.defaultdata.DefaultDataLoader;
import com.obralix.ringtonefree.forphone.model.Collection;
import com.obralix.ringtonefree.forphone.model.CommonInfo;
import com.obralix.ringtonefree.forphone.model.JsonSetting;
import com.obralix.ringtonefree.forphone.model.ObjectHomePage;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.NetworkClient;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.service.FirebaseNotificationService;
import com.obralix.ringtonefree.forphone.service.OriginStorageManager;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.CommonInfoValidator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.core.AppIdProvider;
import com.tp.inappbilling.core.DeviceType;
import com.tp.inappbilling.prefs.BillingPrefs;
import com.tp.inappbilling.tracking.EventTracker;
import com.tp.inappbilling.utils.GetAppInfoCallback;

import android.app.Application;
import io.reactivex.disposables.CompositeDisposable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainApplication extends Application implements LifecycleObserver, AppIdProvider, GetAppInfoCallback {

    /**
     * Each entry is "language_COUNTRY". getLanguageCode picks the first entry starting with the
     * device language, so language "ja" matches "ja_JP" and yields "JP".
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
            ("az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,fa_IR,fi_FI,hr_HR,hu_HU,in_ID,it_IT,"
                    + "iw_IL,ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,ro_RO,ru_RU,sk_SK,"
                    + "sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,zh_TW,cn_TW,hk_TW").split(",")
    );
    public static String versionSuffix = "_1.0.0";
    /**
     * onCreate replaces this literal with an ANDROID_ID-based value. getMobileId returns the
     * literal only if it is called before onCreate runs.
     */
    public static String deviceId = "08A3885D9463AE365B56C859AF40041A";
    /**
     * Set in onCreate. getInstance returns null before then, and applyNotificationSettings depends
     * on it being set.
     */
    private static MainApplication instance;

    public SuggestionRepository dataRepository;
    public CompositeDisposable disposables;
    /**
     * Posts minuteTicker on the main thread, so onMinuteTick always runs there, whatever thread
     * scheduled it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable minuteTicker = () -> this.onMinuteTick();
    /**
     * Counts minutes of use from 0 up to 10. onMinuteTick stops incrementing and logging once it
     * reaches 10.
     */
    public int minutesInUse = 0;

    private boolean notificationsEnabled;

    private boolean adsAllowed;

    private boolean splashShown;

    private boolean interstitialEnabled;

    private AppUtils.AppState appState;

    private AppUtils.HomeTab homeTab;

    private ObjectHomePage homePage;

    /**
     * Guards onAppForegrounded so its startup work runs at most once per process.
     */
    private boolean started;

    /**
     * When true, applyCommonInfo skips its one-second wait and may open the startup page even with
     * a cached list, and ConfigLoadTask also calls RingtoneRepository.getMoreApps.
     */
    private boolean forceRefresh;

    private boolean subscribed;

    private long lastActiveTime;

    private boolean invitePending;

    private boolean inviteShown;

    /**
     * Defaults: interstitials and notifications on, ads off, state INIT and tab HOME. homePage
     * stays null until getHomePage creates it.
     */
    public MainApplication() {
        forceRefresh = false;
        adsAllowed = false;
        splashShown = false;
        interstitialEnabled = true;
        started = false;
        notificationsEnabled = true;
        subscribed = false;
        lastActiveTime = 0;
        appState = AppUtils.AppState.INIT;
        homeTab = AppUtils.HomeTab.HOME;
    }

    /**
     * Called from ConfigLoadTask.doInBackground, so this network work runs off the main thread.
     * The cache is overwritten only with a non-empty list, so an empty refresh keeps the previous
     * cache. IOException is logged and swallowed; other exceptions reach the caller.
     */
    public static void loadAndSaveCollection () {
        try {
            if (NetworkClient.isPlayStoreAvailable()) {
                AppUtils.logDebug(">>>>>>>>>>>>> App exist!!!!!!!");
                List<Collection> list = RingtoneRepository.refreshCollections();
                if (!list.isEmpty()) {
                    AppPreferences.getInstance().putValue("collection_cache_data", list.toString());
                }
            } else {
                AppUtils.logDebug(">>>>>>>>>>>>> App not exist");
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.logError(e, "Error loadAndSaveCollection");
        }
    }

    /**
     * Fallback to the bundled "config_default" asset. logSuffix and reason name the event,
     * so events read "_file_<reason>_<suffix>". Returns null when the asset is empty, the stored
     * country is "SG", or reading fails. The "_file_" event is logged on success too, to mark
     * which fallback supplied the config.
     */
    private static CommonInfo loadDefaultConfig(MainApplication app, String logSuffix, String reason) {
        AppPreferences prefsMobi = AppPreferences.getInstance();
        String country = prefsMobi.getCountrySetting();

        CommonInfo commonInfo = null;

        try {
            InputStream inputStream = app.getAssets().open("config_default");
            String readStream = AppUtils.readStream(inputStream);
            if (!readStream.isEmpty() && !country.equals("SG")) {
                logConfigFailure("_file_" + reason + "_" + logSuffix);
                // The asset holds the JSON with "&quot;" escapes, so they are turned back into
                // quotes before Gson parses it.
                commonInfo = parseCommonInfo(readStream.replace("&quot;", "\""));
            } else {
                logConfigFailure("_file_" + "fail_" + reason + "_" + logSuffix);
            }
        } catch (RuntimeException | IOException e) {
            AppUtils.logError(e, "getConfigXML error: ");
            String event = "_file_";
            if (e instanceof RuntimeException) {
                event = event + "runtime_";
            } else {
                event = event + "io_";
            }
            logConfigFailure(event + reason + "_" + logSuffix);
        }

        return commonInfo;
    }

    /**
     * This method, applyCommonInfo and parseConfigJson are all static synchronized, so they share
     * the class lock; parseCommonInfo re-enters it from here. The shown caller passes a null
     * stream, which skips the reading block.
     */
    private static synchronized CommonInfo loadConfig(MainApplication app, InputStream inputStream) {
        CommonInfo commonInfo;
        if (inputStream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                bufferedReader.readLine();
            } catch (IOException e) {
                AppUtils.logError(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppUtils.logError(e, "Exception");
                }
            }
        }

        // A stored country of "OT" is refined step by step: first from the device locale, then
        // from the primary country URL, then from the backup URL. Each later step runs only while
        // the value is still "OT". For example, a device in Vietnamese resolves to "VN" here and
        // makes no network lookup.
        AppPreferences prefsMobi = AppPreferences.getInstance();
        String country = prefsMobi.getCountrySetting();
        String config = null;

        try {
            if ("OT".equals(country)) {
                country = getLanguageCode();
            }

            if ("OT".equalsIgnoreCase(country)) {
                country = resolveCountryCode(ServerConfig.countryUrl, country);
            }

            if ("OT".equalsIgnoreCase(country)) {
                country = resolveCountryCode(ServerConfig.backupCountryUrl, country);
            }

            // Try Remote Config first, then the two hosted copies, then the fallback sources
            long startTime = System.currentTimeMillis();
            // getString returns the currently active value (an empty string if the key is absent).
            // It does not start a fetch.
            config = FirebaseRemoteConfig.getInstance().getString(
                    AppUtils.getCacheKey(app.getApplicationContext(), "configs")
            );
            // A payload still containing "&quot;" is rejected here. The fallback path unescapes it
            // before parsing.
            if (checkConfigSource(config, "fbremote",
                    "e4_get_config_from_fb_remote",
                    "e4_get_config_from_fb_remote_fail", startTime)) {
                return parseCommonInfo(config);
            }

            startTime = System.currentTimeMillis();
            // fetchRemoteText turns a null, blank or failed response into "", so checkConfigSource
            // can test isEmpty without a null check.
            config = fetchRemoteText(ServerConfig.hostedConfigUrl);
            if (checkConfigSource(config, "fbhosting",
                    "e4_get_config_from_fb_hosting",
                    "e4_get_config_from_fb_hosting_fail", startTime)) {
                return parseCommonInfo(config);
            }

            startTime = System.currentTimeMillis();
            config = fetchRemoteText(ServerConfig.backupConfigUrl);
            if (checkConfigSource(config, "clflare",
                    "e4_get_config_from_clflare",
                    "e4_get_config_from_clflare_fail", startTime)) {
                return parseCommonInfo(config);
            }

            // Sources are tried in order, and the first valid one wins. A null from the fallback
            // drops out of the try block to the default at the end.
            commonInfo = loadFallbackConfig(app, "normal");
            if (commonInfo != null) {
                return commonInfo;
            }
        } catch (Exception e) {
            AppUtils.logError(e, "MainApplication");
            commonInfo = loadFallbackConfig(app, "retry");
            if (commonInfo != null) {
                return commonInfo;
            }
        }

        // Reached only when every source failed. The default CommonInfo is built from stored
        // preferences, so the app still starts.
        AnalyticsManager.getInstance().logEvent("e4_get_config_failed_normal");
        AnalyticsTracker.getInstance().logGetConfigFailed("_normal");
        return CommonInfo.newCommonInfo(prefsMobi);
    }

    /**
     * Returns true when the home page is settled: full data off, a cached page chosen, or the
     * startup page opened. Returns false when a cache exists and nothing forces a reload. Runs on
     * the ConfigLoadTask worker thread and holds the class lock throughout, including the
     * one-second sleep.
     */
    public static synchronized boolean applyCommonInfo(MainApplication app, CommonInfo commonInfo) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(System.out);
            writer.flush();
        } catch (IOException e) {
            // Ignore
        }

        AppPreferences prefsMobi = AppPreferences.getInstance();
        String country = prefsMobi.getCountry();
        Set<String> subscribedSet = prefsMobi.getSubscribedSet();
        String topic = commonInfo.getSubscribeTopic();

        StringBuilder sb = new StringBuilder();
        // A topic of "None" contributes nothing. With country "US", that leaves the single topic
        // "country_US".
        sb.append(!"None".equals(topic) ? topic : "");
        sb.append("country_").append(country);
        String[] topics = sb.toString().split(",");

        // When a topic is configured and topics are already stored, any stored topic not in the
        // new list is dropped. Topics starting with "version" or "country" are kept, so the
        // version topic from onAppForegrounded survives. With "None", nothing is unsubscribed.
        if (!subscribedSet.isEmpty() && !"None".equals(topic)) {
            for (String subTopic : subscribedSet) {
                if (!subTopic.startsWith("version") && !subTopic.startsWith("country")) {
                    boolean flag = true;
                    for (int i = 0; i < topics.length; i++) {
                        if (subTopic.equals(topics[i])) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        AppUtils.unsubscribeTopic(subTopic);
                    }
                }
            }
        }
        AppUtils.subscribeTopics(topics);

        // "country_rating" is a comma list. If one entry equals the current country (ignoring
        // case), the content rating becomes "T" when no first-open time is stored yet or the
        // "run_country_rating_t" flag is set. Entries shorter than two characters are skipped.
        String countryRating = prefsMobi.getString("country_rating", "");
        if (!TextUtils.isEmpty(countryRating)) {
            for (String item : countryRating.split(",")) {
                if (item.length() >= 2 && item.equalsIgnoreCase(country) &&
                        (prefsMobi.getLong("FirstOpenTime", 0L) <= 0 ||
                                prefsMobi.getFlagWithDefault("run_country_rating_t", false))) {
                    AdsHelper.contentRating = "T";
                    AppUtils.logDebug(">>>>>>>>>>>>Set content rating with country: " + item);
                }
            }
        }

        String delayedCountries = commonInfo.getDelayCountries();
        // This is a substring test: a delay list "vn,th" matches country "TH". The static flag is
        // never reset in this class, and onPostExecute reads it to decide whether to start the
        // timer.
        if (!delayedCountries.isEmpty() && delayedCountries.toLowerCase().contains(country.toLowerCase())) {
            ConfigLoadTask.delayedCountry = true;
        }

        // When the country isn't delayed and the config says the server is active, full data is
        // switched on now. Otherwise the timer in onPostExecute may switch it on later.
        if (!ConfigLoadTask.delayedCountry && !prefsMobi.isFullDataEnabled() && commonInfo.isActiveServer()) {
            prefsMobi.putValue("getfulldata", true);
        }

        BillingManager.initInstance(app, AppUtils.appId, app.getString(R.string.app_name));

        String ifbCountries = commonInfo.getIfbCountries();
        // Same substring match as above. A match stores "only_admob" under "STYLE_ADS".
        if (ifbCountries.toLowerCase().contains(country.toLowerCase())) {
            prefsMobi.putValue("STYLE_ADS", "only_admob");
        }

        // Order matters: the cache is cleared first, then the server URL is re-read into
        // commonInfo, and only then is the info published globally and used to build ServerConfig.
        prefsMobi.clearCache();
        commonInfo.setServer(prefsMobi.getServerUrl());
        AppUtils.commonInfo = commonInfo;
        applyNotificationSettings(commonInfo);

        ServerConfig.create(commonInfo, Locale.getDefault().getLanguage(), country);

        // Without full data, the home page is marked loaded and the rest of the method (cache and
        // page selection) is skipped.
        if (!prefsMobi.isFullDataEnabled()) {
            app.getHomePage().setLoadDone(true);
            return true;
        }

        // Uses a fixed default when no update time has ever been stored. It is compared with the
        // server's lastUpdate below.
        long lastUpdate = prefsMobi.getLong("setting_last_update", 1457836462781L);
        String pageId = prefsMobi.getString("defaultPageId", "0");
        String cachedData = AppPreferences.createDefault(app.getApplicationContext())
                .getStringOrEmpty("DEFAULT_ONLINE_CACHE_DATA_NEW");
        List parsed = AppUtils.parseList(cachedData, Ringtone.getListType());
        // A missing, unparsable or empty cached ringtone list counts as an empty cache.
        boolean cacheEmpty = parsed == null || parsed.isEmpty();

        // The one-second wait blocks the worker thread only when a cached list exists and no
        // refresh is forced.
        if (!cacheEmpty && !app.forceRefresh) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An unset LastOpenTime defaults to now, so it counts as today. Only DAY_OF_YEAR is
        // compared: day 120 against day 121 resets the page and the load count, while the same day
        // number in another year counts as the same day.
        long lastOpen = prefsMobi.getLong("LastOpenTime", System.currentTimeMillis());
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_YEAR);
        now.setTimeInMillis(lastOpen);
        int lastOpenDay = now.get(Calendar.DAY_OF_YEAR);

        if (today != lastOpenDay) {
            pageId = "0";
            prefsMobi.setHomePageLoadCount(0);
        } else if (!cacheEmpty) {
            int loadCount = prefsMobi.getHomePageLoadCount();
            // Cycles through cached pages in groups of five. A load count of 7 gives 7 % 5 = 2, so
            // page 2 is shown from cache and the method returns. Counts of 5 or 10 give 0 and fall
            // through to the refresh check.
            if (loadCount % 5 > 0) {
                app.getHomePage().setPageHome(loadCount % 5);
                app.getHomePage().setFirstShowHomepage(true);
                app.getHomePage().setLoadDone(true);
                return true;
            }
        }

        if (cacheEmpty || app.forceRefresh) {
            long serverUpdate = commonInfo.getLastUpdate();
            // The startup page opens when the server data is newer or reports no time. With a
            // stored 100, a server value of 150 opens it, while 90 leads to false.
            if (serverUpdate > lastUpdate || serverUpdate == 0L) {
                AppUtils.openStartupPage(app, commonInfo, cacheEmpty, pageId);
                return true;
            }
        }

        return false;
    }

    /**
     * The full event is "e4_get_config_failed" plus ref. The tracker receives ref alone.
     */
    private static void logConfigFailure(String ref) {
        AnalyticsManager.getInstance().logEvent("e4_get_config_failed" + ref);
        AnalyticsTracker.getInstance().logGetConfigFailed(ref);
    }

    /**
     * Each tick counts one minute, logs "e2_use_app_<n>m", and for minutes 1 to 6 also sends one
     * EventTracker event. It then reschedules itself. At minute 10 the pending tick it just posted
     * is removed, which ends the chain.
     */
    private void onMinuteTick() {
        if (minutesInUse < 10) {
            minutesInUse++;
            String event = String.format("e2_use_app_%sm", minutesInUse);
            AnalyticsManager.getInstance().logEvent(event);
            AnalyticsTracker.getInstance().logUseAppTime(minutesInUse);

            switch (minutesInUse) {
                case 1:
                    EventTracker.getInstance().trackEvent("sbb226");
                    break;
                case 2:
                    EventTracker.getInstance().trackEvent("gwuag1");
                    break;
                case 3:
                    EventTracker.getInstance().trackEvent("wis962");
                    break;
                case 4:
                    EventTracker.getInstance().trackEvent("acqy1e");
                    break;
                case 5:
                    EventTracker.getInstance().trackEvent("ip1p00");
                    break;
                case 6:
                    EventTracker.getInstance().trackEvent("mo2ybl");
                    break;
                default:
                    break;
            }
        }

        scheduleMinuteTick(true);

        if (minutesInUse == 10) {
            mainHandler.removeCallbacks(minuteTicker);
        }
    }

    /**
     * Second-chance path. "{}" means no usable value: a returning user gets the bundled asset
     * (reason "min"), while a first launch logs and returns null. A value still escaped with
     * "&quot;" is unescaped and parsed, unless full data is on and the country is "SG". An empty
     * value falls back to the asset (reason "other").
     */
    private static CommonInfo loadFallbackConfig(MainApplication app, String logSuffix) {
        AppPreferences prefsMobi = AppPreferences.getInstance();
        String country = prefsMobi.getCountrySetting();

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        long startTime = System.currentTimeMillis();
        String fetched = FirebaseRemoteConfig.getInstance().getString(
                AppUtils.getCacheKey(app.getApplicationContext(), "configs")
        );

        if (fetched.equals("{}")) {
            String reason;
            if (prefsMobi.getLong("FirstOpenTime", 0L) > 0) {
                reason = "min";
            } else {
                // For example, suffix "normal" logs "e4_get_config_failed_min_normal", and
                // loadConfig then falls through to its default.
                logConfigFailure("_min_" + logSuffix);
                return null;
            }
            return loadDefaultConfig(app, logSuffix, reason);
        } else {
            if (checkConfigSource(fetched, "fbremote",
                    "e4_get_config_from_fb_remote_retry",
                    "e4_get_config_from_fb_remote_fail_retry", startTime)) {
                return parseCommonInfo(fetched);
            }

            if (fetched.contains("&quot;")) {
                if (prefsMobi.isFullDataEnabled() && country.equals("SG")) {
                    logConfigFailure("_xml_fail_" + logSuffix);
                    return null;
                }
                logConfigFailure("_xml_" + logSuffix);
                return parseCommonInfo(fetched.replace("&quot;", "\""));
            } else if (fetched.isEmpty()) {
                return loadDefaultConfig(app, logSuffix, "other");
            } else {
                logConfigFailure("_unknown_" + logSuffix);
                return null;
            }
        }
    }


    /**
     * Parses with no stream and logs the raw input at debug level after parsing.
     */
    public static CommonInfo parseCommonInfo(String jsonInput) {
        CommonInfo commonInfo = parseConfigJson(jsonInput, null);
        AppUtils.logDebug("CommonInfo", jsonInput);
        return commonInfo;
    }

    /**
     * Parses the wrapper JSON, stores the CommonInfo, then copies optional overrides into static
     * config. Blank strings and a maxItems of 0 or less keep the current values. Any exception,
     * such as malformed JSON or a missing commonInfo that triggers a NullPointerException, yields
     * a default built from preferences.
     */
    private static synchronized CommonInfo parseConfigJson(String jsonString, InputStream inputStream) {
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                reader.readLine();
            } catch (IOException e) {
                AppUtils.logError(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppUtils.logError(e, "Exception");
                }
            }
        }

        try {
            JsonSetting json = new Gson().fromJson(jsonString, JsonSetting.getType());
            CommonInfo info = json.getCommonInfo();

            CommonInfoValidator.storeCommonInfo(info);

            if (!TextUtils.isEmpty(info.getOriginStoragePattern())) {
                ServerConfig.haFallbackTemplate = info.getOriginStoragePattern();
            }

            if (!TextUtils.isEmpty(info.getUrlStorageFailed())) {
                ServerConfig.defaultStorage = info.getUrlStorageFailed();
            }

            if (info.getMaxItems() > 0) {
                RingtoneRepository.pageSize = info.getMaxItems();
            }

            if (!TextUtils.isEmpty(info.getEndpointMnt())) {
                AppPreferences.getInstance().putValue("endpoint_key", info.getEndpointMnt());
                AnalyticsTracker.getInstance().setEndpoint(info.getEndpointMnt());
            }

            // This reads a separate Remote Config key, so it runs whichever source supplied the
            // config.
            String appVersion = FirebaseRemoteConfig.getInstance().getString("latest_version_app");
            if (!TextUtils.isEmpty(appVersion)) {
                AppPreferences.getInstance().putValue("latest_version_app", appVersion);
            }

            AnalyticsTracker.getInstance().logLanguageDeviceCount(Locale.getDefault().getLanguage());
            return info;
        } catch (Exception e) {
            AppUtils.logError(e, "MainApplication");
            return CommonInfo.newCommonInfo(AppPreferences.getInstance());
        }
    }

    /**
     * Copies the Christmas-notification and sale-off flags into BillingPrefs, using the instance
     * set in onCreate.
     */
    private static void applyNotificationSettings(CommonInfo info) {
        boolean activeChristmasNotify = info.isActiveChristmasNotify();
        boolean activeSaleOff = info.isSaleOff();

        BillingPrefs.getInstance(MainApplication.getInstance()).setNoel(activeChristmasNotify);
        BillingPrefs.getInstance(MainApplication.getInstance()).setActiveSaleOff(activeSaleOff);
    }

    /**
     * A source counts as valid only if it is non-empty, mentions "commonInfo" and has no "&quot;"
     * left in it. startTime lets the tracker record how long the fetch took.
     */
    private static boolean checkConfigSource(String config, String source, String successEvent, String failEvent, long startTime) {
        // For example, "{}" fails because it lacks "commonInfo". The tracker records 1 for success
        // and 0 for failure.
        if (!config.isEmpty() && config.contains("commonInfo") && !config.contains("&quot;")) {
            AnalyticsTracker.getInstance().logGetConfig(source, 1, startTime);
            AnalyticsManager.getInstance().logEvent(successEvent);
            return true;
        } else {
            AnalyticsTracker.getInstance().logGetConfig(source, 0, startTime);
            AnalyticsManager.getInstance().logEvent(failEvent);
            return false;
        }
    }


    /**
     * Besides returning the code, stores it through setCountry. Device language "vi" gives "VN"; a
     * language with no entry returns "OT" and stores nothing.
     */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage().toLowerCase();

        for (String supported : SUPPORTED_LANGUAGES) {
            if (supported.startsWith(language)) {
                String country = supported.replace(language + "_", "");
                AppPreferences.getInstance().setCountry(country);
                return country;
            }
        }

        return "OT";
    }

    /**
     * Does nothing unless the country is still "OT" and a template is set. The template gets
     * "?lang=<language>" appended. A reply of " us\n" is trimmed and uppercased to "US", then
     * saved to "setting_country". A null, a reply not two characters long, or an exception leaves
     * "OT".
     */
    public static String resolveCountryCode(String urlTemplate, String currentCountry) {
        if (!"OT".equalsIgnoreCase(currentCountry) || urlTemplate.isEmpty()) {
            return currentCountry;
        }

        try {
            String langCode = Locale.getDefault().getLanguage();
            String resolvedUrl = urlTemplate.concat("?lang=").concat(langCode);
            String countryCode = NetworkClient.fetchString(resolvedUrl);
            if (countryCode != null) {
                countryCode = countryCode.trim().toUpperCase();

                if (countryCode.length() == 2) {
                    currentCountry = countryCode;
                    AppPreferences.getInstance().putValue("setting_country", countryCode);
                    return currentCountry;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "getCountryCode()");
        }
        return currentCountry;
    }

    /**
     * Returns the response unchanged (not trimmed) when it has content. Null, blank or failed
     * fetches return "".
     */
    public static String fetchRemoteText(String sUrl) {
        try {
            String sResponse = NetworkClient.fetchString(sUrl);
            if (sResponse != null && !sResponse.trim().isEmpty()) {
                return sResponse;
            }
        } catch (Exception e) {
            AppUtils.logError(e, "MainApplication");
        }
        return "";
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Looks up the lowercased code in two comma lists. European codes switch to
     * "/configstorageeu/" and "eu-west-2", Asian codes to "/configstorageasia/" and
     * "ap-southeast-1", and any other code returns url as is. For example, "FR" rewrites
     * ".../configstorage/...us-west-2" to ".../configstorageeu/...eu-west-2".
     */
    public static String rewriteStorageUrl(String countryCode, String url) {
        String defaultBase = "/configstorage/";
        String replacement = "/configstorageasia/";
        String replacementRegion = "ap-southeast-1";
        String regionDefault = "us-west-2";
        String lowerCountryCode = countryCode.toLowerCase();

        if (",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,".contains(lowerCountryCode)) {
            replacement = "/configstorageeu/";
            replacementRegion = "eu-west-2";
        } else if (!",af,am,az,bh,bd,bt,bn,kh,cx,cc,io,ge,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,ps,ph,qa,sa,sg,lk,sy,tj,th,tr,tm,ae,vn,tw,jp,kr,hk,cn,".contains(lowerCountryCode)) {
            return url;
        }
        return url.replace(defaultBase, replacement).replace(regionDefault, replacementRegion);
    }

    /**
     * A stored token ends the call early. Otherwise the token is fetched asynchronously and saved
     * only on success; a failure is just logged, and the next call to this method tries again.
     */
    private void registerFcmToken() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        String token = AppPreferences.getInstance().getStringOrEmpty("FcmToken");
        if (!TextUtils.isEmpty(token)) {
            AppUtils.logDebug("Token ready: " + token);
            return;
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String tokenResult = task.getResult();
                AppUtils.logDebug("FCMToken:  " + tokenResult);
                AppPreferences.getInstance().putValue("FcmToken", tokenResult);
            }
        });
    }

    /**
     * Runs on the ConfigLoadTask worker thread. Its result becomes the task's success flag.
     */
    private static boolean loadAndApplyConfig(MainApplication app) {
        CommonInfo commonInfo = loadConfig(app, null);
        return applyCommonInfo(app, commonInfo);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Sends a broadcast with action "CloseDetailActivity" and a "SendFrom" extra naming this class
     * as the sender.
     */
    public void sendCloseDetailBroadcast() {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", "MainApplication");
        getApplicationContext().sendBroadcast(intent);
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void setHomeTab(AppUtils.HomeTab tab) {
        this.homeTab = tab;
    }

    public void setAppState(AppUtils.AppState state) {
        this.appState = state;
    }

    public void setInterstitialEnabled(boolean enabled) {
        this.interstitialEnabled = enabled;
    }

    public void setSplashShown(boolean splashShown) {
        this.splashShown = splashShown;
    }

    public void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabled = enabled;
    }

    public void setAdsAllowed(boolean adsAllowed) {
        this.adsAllowed = adsAllowed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void markLastActive() {
        this.lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public String getAppId() {
        // getBaseUrl returns this same stored subscription URL.
        return AppPreferences.getInstance().getIapSubscriptionUrl();
    }

    @Override
    public String getBaseUrl() {
        return getAppId();
    }

    @Override
    public DeviceType getDeviceType() {
        return AppUtils.getIapUserType(this);
    }

    @Override
    public String getMobileId() {
        return deviceId;
    }

    /**
     * Passing false cancels the pending tick. Passing true queues a tick a minute ahead; Handler
     * does not merge repeated posts, so calling it while a tick is pending makes ticks run twice.
     */
    public void scheduleMinuteTick(boolean allowAnalytics) {
        if (!allowAnalytics) {
            mainHandler.removeCallbacks(minuteTicker);
        } else {
            mainHandler.postDelayed(minuteTicker, 60_000L);
        }
    }

    public AppUtils.AppState getAppState() {
        return appState;
    }

    /**
     * Only logs; the minute ticker keeps running in the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        AppUtils.logDebug("MainApplication onAppBackgrounded");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        AppUtils.logDebug("MainApplication onAppForegrounded");

        // started is set before any work, so the ON_START callback that follows onCreate's direct
        // call returns here at once.
        if (started) return;
        started = true;

        AnalyticsTracker.getInstance();
        StartupHelper.initSafely();
        registerFcmToken();

        try {
            // Runs the config load on the thread pool executor, so it does not wait behind other
            // AsyncTasks. A failure to start is logged, and the rest of startup still runs.
            new ConfigLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{deviceId});
        } catch (Exception e) {
            AppUtils.logError(e, this.getClass().getName());
        }

        // The notification channel is created only on API 26+, and only while no first-open time
        // is stored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                AppPreferences.getInstance().getLong("FirstOpenTime", 0L) <= 0) {
            AppUtils.createNotificationChannel(this);
        }

        DefaultDataLoader.ensureDataFiles(this);

        // If a work tag was stored, the old FCM work is cancelled before it is scheduled again.
        String fcmWorkTag = AppPreferences.getInstance().getStringOrEmpty("ref_fcm_tag_Work");
        if (!TextUtils.isEmpty(fcmWorkTag)) {
            FirebaseNotificationService.cancelWorkByTag(this, fcmWorkTag);
            FirebaseNotificationService.scheduleFcmWork(this);
        }

        try {
            // Subscribes "version_<versionName>". applyCommonInfo keeps topics starting with
            // "version" when it prunes.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            AppUtils.subscribeTopic("version_" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logError(e, "Can not subscribe topic version");
        }
    }

    @Override
    @SuppressLint("HardwareIds")
    public void onCreate() {
        super.onCreate();
        // Registers for process-wide ON_START and ON_STOP, which drive onAppForegrounded and
        // onAppBackgrounded.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        AppUtils.logDebug("MainApplication onCreate");
        // instance and deviceId are set before the code below runs, because getInstance and
        // getMobileId return these fields.
        instance = this;
        // For example, on SDK 33 this gives "<ANDROID_ID>_sdk33_tg31".
        deviceId = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) + "_sdk" + Build.VERSION.SDK_INT + "_tg31";
        // Dots in the package name become underscores, giving "com_obralix_ringtonefree_forphone"
        // after the fixed prefix.
        NetworkClient.userAgentPrefix = "TPcom/3.0 " + getPackageName().replace(".", "_");

        // Preferences are created before analytics, billing and the first-open check below, which
        // read them.
        AppPreferences.createNamed(this);
        AnalyticsManager.createInstance(this);
        AppUtils.initCrashReporting(null);

        BillingManager.initInstance(this, AppUtils.appId, getString(R.string.app_name));

        AppDatabase db = AppDatabase.getInstance(this);
        dataRepository = new SuggestionRepository(db);
        disposables = new CompositeDisposable();

        EventTracker.init(this);
        registerActivityLifecycleCallbacks(new EventTracker.ActivityCallbacks());

        // The flag defaults to true. When it is set, startup runs right here instead of waiting
        // for ON_START.
        boolean isFirstOpen = AppPreferences.createNamed(this).getFlagWithDefault("FirstOpen", true);
        if (isFirstOpen) {
            onAppForegrounded();
        }
    }

    @Override
    public void onTerminate() {
        // Closes the analytics tracker. Android calls onTerminate only on emulators, never on
        // production devices.
        AnalyticsTracker.getInstance().close();
        super.onTerminate();
    }

    public AppUtils.HomeTab getHomeTab() {
        return homeTab;
    }

    /**
     * Created lazily on first call. applyCommonInfo reaches it from the ConfigLoadTask worker
     * thread.
     */
    public ObjectHomePage getHomePage() {
        if (homePage == null) {
            homePage = new ObjectHomePage();
        }
        return homePage;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isInterstitialEnabled() {
        return interstitialEnabled;
    }

    public boolean isSplashShown() {
        return splashShown;
    }

    public boolean isAdsAllowed() {
        return adsAllowed;
    }

    public boolean isInvitePending() {
        return invitePending;
    }

    public void setInvitePending(boolean invitePending) {
        this.invitePending = invitePending;
    }

    public boolean isInviteShown() {
        return inviteShown;
    }

    public void setInviteShown(boolean inviteShown) {
        this.inviteShown = inviteShown;
    }

    /**
     * Holds the app weakly. Its static delayedCountry is written by applyCommonInfo and read in
     * onPostExecute.
     */
    private static class ConfigLoadTask extends AsyncTask<String, Integer, Boolean> {
        private static boolean delayedCountry;
        private final WeakReference<MainApplication> appRef;

        private ConfigLoadTask(MainApplication app) {
            this.appRef = new WeakReference<>(app);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            MainApplication app = this.appRef.get();
            // A collected app or a missing context makes the task report failure without loading
            // anything.
            if (app == null || app.getApplicationContext() == null) {
                return Boolean.FALSE;
            }
            // The later steps run only after the config has been loaded and applied: extra apps
            // when forced, the storage manager restart, and the collection refresh.
            boolean loaded = loadAndApplyConfig(app);
            if (app.forceRefresh) {
                RingtoneRepository.getMoreApps();
            }

            OriginStorageManager.getInstance().restart();
            MainApplication.loadAndSaveCollection();
            return loaded;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            MainApplication app = this.appRef.get();
            if (app != null && app.getApplicationContext() != null) {
                final AppPreferences prefs = AppPreferences.getInstance();
                if (!delayedCountry && !prefs.isFullDataEnabled()) {
                    // Enable full data after 15 minutes
                    new CountDownTimer(900000, 300000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            prefs.putValue("getfulldata", true);
                            ServerConfig.getInstance().setServer(prefs.getServerUrl());
                            AppUtils.loadingFlag = null;
                        }
                    }.start();
                } else if (success.booleanValue()) {
                    AppUtils.loadingFlag = null;
                }
            }
        }
    }
}
