/*
 * Keeps app settings, config flags and counters in one SharedPreferences file: typed getters take
 * defaults, and putValue picks the editor method from the value's runtime type and commits at
 * once. Many flags are read lazily into nullable fields where null means not loaded yet;
 * clearCache resets only some of them, and putValue refreshes the country and full-data values
 * directly. getInstance builds the shared instance on the named file on demand, while
 * createDefault makes an independent instance on another file. Counters and string sets are read,
 * changed and written back through the same helpers, so stored types must match the getters used
 * later.
 */
package com.obralix.ringtonefree.forphone.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AppPreferences {
    public static AppPreferences instance;
    /**
     * Static, so every instance and every caller shares one alternation state for isRandomAdsTurn.
     */
    private static boolean randomStyleToggle;
    private String adsStyle;
    private Boolean appOpenAdsCache;
    private final SharedPreferences prefs;
    private int sessionCount;

    /**
     * Country starts at "OT" and email empty because getCountry and getEmail treat those values as
     * not loaded and read storage on first call; every cached Boolean starts null for the same
     * lazy reading.
     */
    private AppPreferences(Context context, String name) {
        sessionCount = 1;
        country = "OT";
        email = "";
        adsStyle = null;
        interEnabled = null;
        lovinEnabled = null;
        appOpenAdsCache = null;
        nativeEnabled = null;
        logPlayEnabled = null;
        rewardCache = null;
        fullDataEnabled = null;
        trackingCache = null;
        adaptiveBannerEnabled = null;
        keepScreenOn = null;
        notifyEnabled = null;
        countryCache = null;
        newUser = null;
        subscribedSet = null;

        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Uses the "defaultData" file and never sets instance, so values written here are not seen
     * through getInstance; a null context falls back to the application context.
     */
    public static AppPreferences createDefault(Context context) {
        if (context == null) {
            context = MainApplication.getInstance().getApplicationContext();
        }
        return new AppPreferences(context, "defaultData");
    }

    /**
     * Replaces the shared instance on every call, so cached flags held by the old object are
     * dropped with it.
     */
    public static AppPreferences createNamed(Context context) {
        instance = new AppPreferences(context, "newringtone2020_dev11_pref");
        return instance;
    }

    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    /**
     * Double-checked creation under the class lock; while MainApplication.getInstance() is still
     * null this returns null, and a later call builds the instance.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = AppPreferences.createNamed(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    private String country;
    private String email;

    private String getApiServerUrl() {
        String haServer = AppUtils.getRegionValue(getString("ha_servers_key", null), getCountry(), null);
        if (!TextUtils.isEmpty(haServer)) {
            AppUtils.logDebug(">>>> Server By Region: " + haServer);
            return "https://" + haServer + "/ringtonegz/rest/";
        }
        return null;
    }

    /**
     * Returns the stored object whatever its type, or null if the key is absent; the whole map is
     * read on each call.
     */
    public Object getValue(String key) {
        return this.prefs.getAll()
                .get(key);
    }

    public void incrementOpenCount() {
        // The sum is a long, so putValue stores it with putLong and getLong can read it back; an
        // int here would be stored with putInt and the next getLong would throw
        // ClassCastException.
        long oldOpenCount = getLong("OpenCount", 0L);
        putValue("OpenCount", oldOpenCount + 1);
    }

    public String getAdsStyle() {
        // Read once and kept until clearCache; "random" is the default when nothing is stored.
        if (adsStyle == null) {
            adsStyle = getString("STYLE_ADS", "random");
        }
        return adsStyle;
    }

    private Boolean interEnabled = null;


    /**
     * Changes the cached set returned by getSubscribedSet in place, so every holder of that set
     * sees the change; storage is rewritten only when the id was new.
     */
    public Set<String> subscribe(String ringtoneId) {
        Set<String> set = getSubscribedSet();
        boolean added = set.add(ringtoneId);
        if (added) {
            putStringSet("ListSubscribe", set);
        }
        return set;
    }

    private Boolean lovinEnabled = null;

    private Boolean nativeEnabled = null;


    private Boolean newUser = null;
    private Set<String> subscribedSet = null;

    public boolean isRandomAdsTurn() {
        // getAdsStyle must run first because the else branch reads the adsStyle field directly. In
        // random mode the shared toggle flips on each call, so starting from false the calls
        // return true, false, true; other styles return true only for the two listed values and
        // set the toggle to match.
        if (getAdsStyle().equals("random")) {
            randomStyleToggle = !randomStyleToggle;
        } else {
            randomStyleToggle = adsStyle.equals("only_admob") ||
                adsStyle.equals("admob_validate");
        }
        return randomStyleToggle;
    }

    public boolean isInterSupported() {
        if (interEnabled == null) {
            interEnabled = getFlag("supportInter");
        }
        return interEnabled;
    }

    private Boolean rewardCache = null;

    /** Rewarded ads are on unless the config's reward_count is -1. */
    public boolean isAdsEnabled() {
        if (rewardCache == null) {
            // A missing reward_count reads 0, which counts as enabled; only -1 disables. The
            // result lasts for the object's life because clearCache does not reset rewardCache.
            rewardCache = getInt("reward_count", 0) != -1;
        }
        return rewardCache;
    }

    public void incrementInterAdsCount() {
        int count = getInt("showInterAdsCount", 0);
        putValue("showInterAdsCount", count + 1);
    }

    public void incrementRewardAdsCount() {
        int maxCount = getInt("reward_count", 0);
        int currentCount = getInt("showRewardAdsCount", 0);
        // The counter grows only while it is not above reward_count: with 3 it can reach 4, with 0
        // it stops at 1, and with -1 it never moves.
        if (currentCount <= maxCount) {
            putValue("showRewardAdsCount", currentCount + 1);
        }
    }

    // check first opening of app
    public boolean isFirstOpen() {
        // True only when exactly one open has been counted; a missing key reads 0.
        return getLong("OpenCount", 0L) == 1;
    }

    public boolean isSecondOpen() {
        // A missing key reads 1 here, so having no stored count also gives false.
        return getLong("OpenCount", 1L) == 2;
    }

    private Boolean fullDataEnabled = null;
    private Boolean logPlayEnabled = null;

    public boolean isRemoveAds() {
        return getFlag("removeAds");
    }

    public boolean isFullDataEnabled() {
        try {
            // Also set directly by putValue("getfulldata", ...), so writes through putValue take
            // effect without clearCache.
            if (fullDataEnabled == null) {
                fullDataEnabled = getFlag("getfulldata");
            }
            return fullDataEnabled;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getServerUrl() {
        // With full data off the fallback server is always used; otherwise the region server comes
        // first, then the stored "setting_server", then the fallback.
        if (!isFullDataEnabled()) {
            return ServerConfig.fallbackServer;
        }
        String serverUrl = getApiServerUrl();
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = getString("setting_server", ServerConfig.fallbackServer);
        }
        return serverUrl;

    }

    public String getIapSubscriptionUrl() {
        String iapSubscriptionUrl;
        try {
            // Keeps scheme and host by cutting the server URL where its path starts: a URL whose
            // path is /ringtonegz/rest/ keeps everything before that path and gets
            // /iap-subcription/rest/ appended.
            String servicePath = new URL(this.getServerUrl()).getPath();
            String domain = this.getServerUrl().substring(0,
                this.getServerUrl().indexOf(servicePath));
            iapSubscriptionUrl = domain + "/iap-subcription/rest/";
            AppUtils.logDebug(">>>> originStorageReqUrl: " + iapSubscriptionUrl);
            return iapSubscriptionUrl;
        } catch (MalformedURLException | NullPointerException | StringIndexOutOfBoundsException ex) {
            AppUtils.logException(ex, "Error get haServer");
        }

        // Reached when the server URL is null, cannot be parsed, or its path is not found inside
        // it.
        iapSubscriptionUrl = "https://ringtone-server.example/iap-subcription/rest/";
        return iapSubscriptionUrl;
    }

    public boolean isLogPlayEnabled() {
        synchronized (this) {
            if (logPlayEnabled == null) {
                logPlayEnabled = getFlag("log_play");
            }
            return logPlayEnabled;
        }
    }

    public boolean isCountDownSessionReached() {
        // Reads through getInstance(), so it uses the shared named file even when called on a
        // createDefault instance; the session count itself lives in AppUtils.
        int countSession = getInstance().getInt("count_down_session", 30);
        return AppUtils.countDownSessionCount >= countSession;
    }

    public boolean isCountDownDayReached() {
        int countDay = getInstance().getInt("count_down_day", 0);
        int countDayConfig = getInstance().getInt("count_down_day_config", 50);
        return countDay >= countDayConfig;
    }

    public boolean isCountDownReached() {
        int countSession = getInstance().getInt("count_down_session", 30);
        int countDayConfig = getInstance().getInt("count_down_day_config", 50);
        int countDay = getInstance().getInt("count_down_day", 0);
        AppUtils.logDebug(">>>> count down " +
            " _countDownSession__" + AppUtils.countDownSessionCount +
            "_countSessionConfig__" + countSession +
            "_countDownDay__" + countDay +
            "_countDayConfig__" + countDayConfig);


        // Uses equality, so this is true only when a counter exactly meets its config, while the
        // two methods above stay true once the counter has passed it.
        return AppUtils.countDownSessionCount == countSession
            || countDay == countDayConfig;
    }

    public boolean shouldShowRewardAd() {
        // -1 never shows and 0 always shows; a positive limit shows only when the counter equals
        // it and then resets the counter, so with 3 the counter goes 1, 2, 3, shows, then back to
        // 0.
        int maxCount = getInt("reward_count", 0);
        if (maxCount == -1) {
            return false;
        }
        if (maxCount == 0) {
            return true;
        }
        int currentCount = getInt("showRewardAdsCount", 0);
        if (currentCount == maxCount && maxCount > 0) {// show
            putValue("showRewardAdsCount", 0);
            return true;
        }
        return false;
    }

    private Boolean trackingCache = null;
    private Boolean countryCache = null;

    public boolean isNotifyEnabled() {
        if (notifyEnabled == null) {
            // Defaults to true when the flag was never stored; clearCache does not reset this
            // cache.
            notifyEnabled = getFlagWithDefault("on_notify", true);
        }
        return notifyEnabled;
    }

    /** The request list and its home buttons show unless "request_list" is turned off. */
    public boolean isRequestListEnabled() {
        return getFlagWithDefault("request_list", true);
    }

    /** Whether the IAP user type (DT01..DT03) is logged on the home screen. */
    public boolean isUserTypeTrackingEnabled() {
        if (trackingCache == null) {
            trackingCache = getFlagWithDefault("user_type_tracking", true);
        }
        return trackingCache;
    }

    /** Whether the home screen may open the VIP screen by itself once billing is ready. */
    public boolean isVipPopupEnabled() {
        return getFlagWithDefault("vip_popup", true);
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public boolean isAppOpenAdsSupported() {
        return getFlagWithDefault("supportAppOpenAds", true);
    }

    public boolean isLovinSupported() {
        if (lovinEnabled == null) {
            lovinEnabled = getFlag("support_app_lovin");
        }
        return lovinEnabled;
    }

    private Boolean notifyEnabled = null;


    private Boolean adaptiveBannerEnabled = null;

    public Boolean isAdaptiveBannerSupported() {
        if (adaptiveBannerEnabled == null) {
            adaptiveBannerEnabled = getFlag("support_adaptive_banner");
        }
        return adaptiveBannerEnabled;
    }

    private Boolean keepScreenOn = null;

    public synchronized boolean isKeepScreenOn() {
        if (keepScreenOn == null) {
            keepScreenOn = getFlag("keep_screen_on");
        }
        return keepScreenOn;
    }

    public Boolean isNativeSupported() {
        if (nativeEnabled == null) {
            nativeEnabled = getFlag("supportNative");
        }
        return nativeEnabled;
    }

    public void setEmail(String email) {
        // Only a non-empty address is stored, trimmed; the field keeps the untrimmed value, and an
        // empty one makes getEmail read storage again.
        if (!TextUtils.isEmpty(email)) {
            putValue("user_email_key", email.trim());
        }
        this.email = email;
    }

    public void setFlag(String key, Boolean value) {
        putValue(key, value);
    }

    public AppPreferences putStringSet(String key, Set<String> stringSet) {
        // commit writes synchronously before returning; pass a copy such as getStringSet returns,
        // not a set taken straight from the preferences.
        getEditor().putStringSet(key, stringSet).commit();
        return this;
    }

    public AppPreferences putValue(String key, Object value) {
        // Keeps the in-memory country and full-data cache in step with what is written; a null
        // country becomes the text "null" in memory while the stored key is removed.
        if ("setting_country".equals(key)) {
            setCountry(String.valueOf(value));
        } else if ("getfulldata".equals(key)) {
            fullDataEnabled = (Boolean) value;
        }
        SharedPreferences.Editor edit = getEditor();
        // The runtime type picks the editor call, so the getter used later must match: an Integer
        // can be read by getInt but not by getLong. Null removes the key, and other types such as
        // Double or Set write nothing, though commit still runs.
        if (value == null) {
            edit.remove(key);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            edit.putString(key, String.valueOf(value));
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        }
        edit.commit();
        return this;
    }

    public void resetDailyCountdown() {
        // A missing LastOpenTime defaults to now, so with no stored time there is never a reset.
        // Only the day of year is compared, so the same calendar day a year apart counts as
        // unchanged; LastOpenTime is not updated here.
        long lastOpenTime = getInstance().getLong("LastOpenTime", System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(lastOpenTime);
        if (day != calendar.get(Calendar.DAY_OF_YEAR)) {
            AppPreferences.getInstance().putValue("count_down_day", 0);
        }
    }

    public void setHomePageLoadCount(int value) {
        putValue("count_load_home_page", value);
    }

    public void addTroasRevenue(Double delta, String adGroup) {
        // Small revenue builds up as a float until it reaches 0.01, then is reported once and
        // restarted at 0: 0.004 plus 0.007 gives 0.011, which is recorded and stored as 0. Being a
        // float, it is stored with putFloat, matching getFloat.
        float previous = getFloat("TroasCache", 0f);
        float current = (float) (previous + delta);
        AppUtils.logDebug(">>>>>>>> previousTroasCache: " + previous + " currentTroasCache: " + current);
        if (current >= 0.01) {
            AnalyticsManager.getInstance().recordDailyAdRevenue(current, adGroup);
            current = 0;
        }
        putValue("TroasCache", current);
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public boolean isNotInNoRecordList(Ringtone ring) {
        // getStringSet returns a copy, so the set may be changed freely.
        Set<String> noRecordIds = getInstance().getStringSet("list_ring_no_record");
        return !noRecordIds.contains(ring.getId());
    }

    public void addToNoRecordList(Ringtone ring) {
        Set<String> noRecordIds = getInstance().getStringSet("list_ring_no_record");
        if (isNotInNoRecordList(ring)) {
            // The set is a copy, so the change is lost unless it is written back with
            // putStringSet.
            noRecordIds.add(ring.getId());
            getInstance().putStringSet("list_ring_no_record", noRecordIds);
        }
    }

    public AppPreferences clearCache() {
        // Only these seven caches reset; lovinEnabled, nativeEnabled, rewardCache, notifyEnabled,
        // adaptiveBannerEnabled, keepScreenOn and newUser keep their values until a new instance
        // is made.
        adsStyle = null;
        interEnabled = null;
        logPlayEnabled = null;
        trackingCache = null;
        fullDataEnabled = null;
        countryCache = null;
        subscribedSet = null;

        return this;
    }

    public void setRemoveAds(boolean remove) {
        setFlag("removeAds", remove);
    }

    public int getHomePageLoadCount() {
        return getInt("count_load_home_page", 0);
    }

    public Set<String> unsubscribe(String ringtoneId) {

        Set<String> set = getSubscribedSet();
        boolean removed = set.remove(ringtoneId);
        if (removed) {
            putStringSet("ListSubscribe", set);
        }
        return set;
    }

    public synchronized String getCountry() {
        // "OT" means not loaded: the stored "setting_country" is read, defaulting to the app
        // language code; if storage also holds "OT" the lookup repeats on every call.
        if ("OT".equalsIgnoreCase(country)) {
            country = getString("setting_country", MainApplication.getLanguageCode());
        }
        return this.country;
    }

    public synchronized String getEmail() {
        if (TextUtils.isEmpty(email)) {
            email = getString("user_email_key", "");
        }
        return this.email;

    }

    public synchronized String getCountrySetting() {
        return getString("setting_country", "OT");

    }

    public String getOrgStorageUrl() {
        String orgStorage = AppUtils.getRegionValue(
            getString("ha_org_storage_key", null), getCountry(), null);
        if (!TextUtils.isEmpty(orgStorage)) {
            AppUtils.logDebug(">>>> OrgStorage By Region: " + orgStorage);
            return "https://" + orgStorage;
        }
        return null;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public String getStringOrEmpty(String key) {
        return getString(key, "");
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public Set<String> getStringSet(String key) {
        return getStringSetCopy(key, new HashSet<>());
    }

    public Set<String> getStringSetCopy(String key, Set<String> def) {
        // The set returned by SharedPreferences must not be modified, so a fresh HashSet copy is
        // handed out.
        return new HashSet<>(prefs.getStringSet(key, def));
    }

    /**
     * get cached subscribed set
     *
     * @return set
     */
    public synchronized Set<String> getSubscribedSet() {

        // The same set object goes to every caller and is changed in place by subscribe and
        // unsubscribe; clearCache drops it so the next call rereads storage.
        if (subscribedSet == null) {
            subscribedSet = getStringSet("ListSubscribe");
        }
        return this.subscribedSet;
    }

    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public long getLong(String key, Long defaultValue) {
        // SharedPreferences throws ClassCastException if the key holds a value that is not a long.
        return prefs.getLong(key, defaultValue);
    }

    public boolean getFlag(String key) {
        return getFlagWithDefault(key, false);
    }

    public boolean getFlagWithDefault(String key, boolean defVal) {
        return prefs.getBoolean(key, defVal);
    }

    public int getInt(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    public boolean isNewUser() {
        // setNewUser only changes this field and nothing is stored, so its value lasts for this
        // object only.
        if (newUser == null) {
            newUser = getFlagWithDefault("IsNewUser", false);
        }
        return newUser;
    }
}
