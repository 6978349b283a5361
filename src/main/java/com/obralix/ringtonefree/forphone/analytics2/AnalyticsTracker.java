/*
 * Sends app usage counts and timings to the Metrics SDK through one shared instance. getInstance
 * builds it lazily; the constructor sets tpmonitoring system properties, then initializes Metrics
 * and keeps its tracker. Each log method funnels into record or recordTiming, which skip all work
 * when supportsMnt is false and otherwise tag the metric with the stored country plus the method's
 * key=value pairs. The nested builders collect fields for search, setting and download events
 * across calls, and each getter reuses one builder per kind until a record() call clears it.
 */
package com.obralix.ringtonefree.forphone.analytics2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import metrics.Metric;
import metrics.MetricUnit;
import metrics.Metrics;
import metrics.MetricsTracker;

import okhttp3.HttpUrl;

import java.util.List;

public class AnalyticsTracker {

    public static String rewardedTag = "rewarded";
    private static volatile AnalyticsTracker instance;
    /**
     * Stays null when Metrics.init throws; supportsMnt is then false, so no metric call reaches
     * it.
     */
    private MetricsTracker tracker;

    /**
     * Builders are created on demand by the getters below and set back to null by the builders'
     * own record(), so the next getter call starts a fresh builder.
     */
    private SearchLogBuilder searchLogBuilder;
    private SettingLogBuilder settingLogBuilder;
    private DownloadLogBuilder downloadLogBuilder;
    /**
     * Gates every metric call; false when Metrics.init fails, otherwise read from the isSupportMnt
     * system property, which defaults to true.
     */
    private boolean supportsMnt;

    public AnalyticsTracker(Context context, String productKey) {
        String channel = "RingtoneApp";
        // An earlier shared instance is closed before Metrics is initialized again. Calling this
        // constructor directly does not store the new object; only getInstance assigns instance.
        if (instance != null) {
            instance.close();
        }

        // These properties are set ahead of Metrics.init so they are already present when it runs.
        String endpoint = AppPreferences.getInstance().getString("endpoint_key", AppUtils.defaultEndpoint);
        // The endpoint property is left untouched when the stored value is empty, so it keeps
        // whatever it already holds.
        if (!TextUtils.isEmpty(endpoint)) {
            System.setProperty("tpmonitoring.endpoint", endpoint);
        }
        System.setProperty("tpmonitoring.flush.interval", "30");
        System.setProperty("tpmonitoring.keepFile", "true");
        System.setProperty("tpmonitoring.maxKeep", "50");
        try {
            Metrics.init(context, channel, productKey, MainApplication.deviceId);
            tracker = Metrics.tracker();
            supportsMnt = Boolean.parseBoolean(System.getProperty("isSupportMnt", "true"));
        } catch (Exception e) {
            // With metrics off, record and recordTiming return before touching the null tracker.
            supportsMnt = false;
        }
    }

    public void logLanguageDeviceCount(String language) {
        record("e4_langDeviceCount", 1, "lang=" + language);
    }

    /**
     * Builds the tag with the country first and then the joined params. For example,
     * newEvent("lang=en") tags "country=<stored country>,lang=en", and with no usable params only
     * the country part is sent.
     */
    private Metric newEvent(final String... params) {
        StringBuilder builder = new StringBuilder();
        builder.append("country=").append(AppPreferences.getInstance().getCountry());
        StringBuilder paramBuilder = joinParams(params);
        if (paramBuilder.length() > 0) {
            builder.append(",").append(paramBuilder.toString());
        }
        return tracker.tagged(builder.toString());
    }

    /**
     * Every count goes through here, and nothing is built when metrics are off.
     */
    private void record(String event, int amt, String... params) {
        if (supportsMnt) {
            newEvent(params).count(event, amt);
        }
    }

    /**
     * Joins with commas only the params that contain '=' and drops the rest. The builders pass one
     * pre-joined "a=1,b=2" string, which is kept whole because it contains '='.
     */
    private StringBuilder joinParams(String... params) {
        StringBuilder builder = new StringBuilder();
        if (params != null && params.length > 0) {
            for (String param : params) {
                if (param.contains("=")) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(param);
                }
            }
        }
        return builder;
    }

    /**
     * Double-checked locking on the volatile field ensures only one thread creates the tracker,
     * using the application context and the app id.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) instance = new AnalyticsTracker(MainApplication.getInstance(), AppUtils.appId);
            }
        }
        return instance;
    }

    public void recordTiming(String event, double value, String... params) {
        if (supportsMnt) {
            newEvent(params).time(event, value, MetricUnit.NONE);
        }
    }

    public void logScrollPage() {
        record("e2_scroll_page", 1, "pageIndex=" + AppPreferences.getInstance().getHomePageLoadCount());
    }

    public void logGetConfig(String configName, int state, long beginTime) {
        // Elapsed milliseconds since beginTime, converted to a double for the timing metric.
        double time = Double.parseDouble(String.valueOf(System.currentTimeMillis() - beginTime));
        recordTiming("e4_get_config", time, "config=" + configName, "state=" + state);
    }

    /**
     * A new monitoring endpoint from the config, for the SDK's next upload.
     */
    public void setEndpoint(String endpoint) {
        System.setProperty("tpmonitoring.endpoint", endpoint);
    }

    public void logGetConfigFailed(String configName) {
        record("e4_get_config_failed", 1, "config=" + configName);
    }

    public void logPlayCount(Ringtone ringtone, String inUi, String fromUi) {
        // Ringtones flagged by checkHomepageTypeNotRecord are not reported and, because of the
        // early return, keep their current position.
        if (ringtone == null || ringtone.checkHomepageTypeNotRecord()) {
            return;
        }
        String hometype = ringtone.getHomeType();
        int currentPosition = ringtone.getCurrentPosition();
        int duration = ringtone.getDuration();
        // Read before addToNoRecordList below, so the first recorded play reports firstPlay=1 and
        // later ones report 0.
        boolean isFirstPlay = AppPreferences.getInstance().isNotInNoRecordList(ringtone);
        // Only plays with some progress and a duration above 5 count. The position is capped at
        // the duration and turned into a percentage: position 15 of 30 gives 50.0, which is scaled
        // to 5000.0 and sent as "5000". Position 40 of 30 caps to 100.0 and, being at least 98.5,
        // becomes "10000".
        if (currentPosition > 0 && duration > 5) {
            double currentPercentage = 0;
            if (duration < currentPosition) {
                currentPercentage = duration;
            } else {
                currentPercentage = currentPosition;
            }
            currentPercentage = 100.0 * currentPercentage;
            currentPercentage = (currentPercentage / duration);

            // percentage is reported scaled by 100; "10000" means fully played
            String percent = "";
            if (currentPercentage >= 98.5) {
                percent = "10000";
            } else {
                currentPercentage = 100 * currentPercentage;
                // Math.ceil yields a whole double such as 5000.0, and removing ".0" turns it into
                // integer text.
                percent = String.valueOf(Math.ceil(currentPercentage)).replace(".0", "");
            }
            if (currentPercentage > 0) {
                AppPreferences.getInstance().addToNoRecordList(ringtone);
                record("e2_play_count", 1,
                        "ringid=" + ringtone.getId(), "hashcode=" + ringtone.hashCode(), "playPercent=" + percent,
                        "firstPlay=" + (isFirstPlay ? 1 : 0), "inui=" + inUi, "fromui=" + fromUi, "hometype=" + hometype);
            }

        }
        // Reset on every path past the first check, so the same progress is not counted again on
        // the next call.
        ringtone.setCurrentPosition(0);

    }

    public void logPlayError(Ringtone ringtone) {
        if (ringtone == null || !ringtone.isOnline()) {
            return;
        }
        record("playError", 1, "ringid=" + ringtone.getId(), "hashcode=" + ringtone.hashCode(),
                "storage=" + storageHost(ringtone));
    }

    private String storageHost(Ringtone ringtone) {
        String host = ServerConfig.getInstance().getStorageFor(ringtone.getUrl())
                .replace("http://", "").replace("https://", "").replace("www.", "");
        int i = host.indexOf("/");
        if (i > 0) {
            host = host.substring(0, i);
        }
        return host;
    }

    public void logPlayWaiting(Ringtone ringtone) {
        if (ringtone == null || !ringtone.isOnline()) {
            return;
        }
        long loadingTime = ringtone.getLoadingTime();
        // Only times strictly between 0 and 100000 are reported. Resetting to -1 afterwards makes
        // a repeated call fail the > 0 check.
        if (loadingTime > 0 && loadingTime < 100000) {
            recordTiming("e4_play_waiting_time", Double.parseDouble(String.valueOf(loadingTime)), "storage=" + storageHost(ringtone));
        }
        ringtone.setLoadingTime(-1);
    }

    public void logNotificationOpen(String type) {
        record("e3_noti_open", 1, "ntftype=" + type);
    }

    public void logNotificationReceive(String type) {
        record("e3_noti_receive", 1, "ntftype=" + type);
    }

    public void logReopenApp(int openCount) {
        record("e2_reopen_app", 1, "opencount=" + openCount);
    }

    public void logApiLoadFail(String url, int status) {
        // Checked here as well as in record, so the URL is not parsed when metrics are off.
        if (!supportsMnt) {
            return;
        }
        String apiUrl;
        // URLs containing defaultrings are grouped as homepage, other absolute URLs report only
        // their last path segment, and anything else is sent as given.
        if (url.contains("defaultrings")) {
            apiUrl = "homepage";
        } else if (url.startsWith("http")) {
            apiUrl = Uri.parse(url).getLastPathSegment();
        } else {
            apiUrl = url;
        }
        record("4_load_fail_api", 1, "apiurl=" + apiUrl, "codestatus=" + status);
    }

    public void logHomePageFailed() {
        record("4e_load_home_page_failed", 1);
    }

    public void logRequestNewRingtone(String fromUi) {
        record("e2_request_new_ringtone", 1, "fromui=" + fromUi);
    }

    public void logScreenOpen(String screenName) {
        record("e2_screen_open", 1, "screen=" + screenName);
    }

    public void logCollectionOpen(String name) {
        record("e2_screen_open_collection", 1, "collTag=" + name);
    }

    public void logSearchOpen(String fromUi) {
        record("e2_search_open", 1, "fromui=" + fromUi);
    }

    public void logCopyWaitingTime(Ringtone ringtone, String time) {
        if (ringtone == null) {
            return;
        }
        // time arrives as text and must parse as a number, or parseDouble throws.
        recordTiming("e4_copy_waiting_time", Double.parseDouble(String.valueOf(time)), "storage=" + storageHost(ringtone));
    }

    public void logApiWaitingTime(HttpUrl url, long beginTime) {
        List<String> pathSegments = url.pathSegments();
        String apiName = "none";
        if (pathSegments.size() > 0) {
            // Known segments map to fixed names. Otherwise the last segment is used, or the one
            // before it when the path includes download or defaultrings; for example, segments [x,
            // defaultrings, 5] give "defaultrings". A path with no segments stays "none".
            apiName = pathSegments.contains("ringstorage") ? "downloadfile" :
                    pathSegments.contains("country") ? "ipinfo" :
                            pathSegments.contains("countrycode") ? "tpcountry" :
                                    pathSegments.get(pathSegments.size() - (pathSegments.contains("download") || pathSegments.contains("defaultrings") ? 2 : 1));
            // A download request also logs e1_verify_download to AnalyticsManager.
            if (pathSegments.contains("download")) {
                AnalyticsManager.getInstance().logEvent("e1_verify_download");
            }
        }
        double time = Double.parseDouble(String.valueOf(System.currentTimeMillis() - beginTime));
        recordTiming("e4_waiting_time_load_api", time, "apiurl=" + url.host(), "apiname=" + apiName);
    }

    public void logDownloadWaitingTime(Ringtone ringtone, String time) {
        if (ringtone == null) {
            return;
        }
        recordTiming("e4_download_waiting_time", Double.parseDouble(String.valueOf(time)), "storage=" + storageHost(ringtone));
    }

    /**
     * instance is cleared only if Metrics.shutdown succeeds. After a failed release, getInstance keeps
     * returning this object.
     */
    public void release() {
        try {
            Metrics.shutdown();
            instance = null;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public void setUserId(String uid) {
        Metrics.setUserId(uid);
    }

    public void logEventOnce(String key) {
        logEvent(key, 1);
    }

    public void logEvent(String key, int amt) {
        record(key, amt);
    }

    /**
     * Closes Metrics without clearing instance, unlike release; the constructor calls this on the
     * previous instance.
     */
    public void close() {
        Metrics.close();
    }

    /**
     * Collects search details across calls, and its private constructor means only getSearchLog
     * creates it. size and loadTime are sent as -1 when never set.
     */
    public static class SearchLogBuilder {

        private String searchBy = "";
        private String keyword;
        private String type = "keyword";
        private int size = -1;
        private long loadTime = -1;

        private SearchLogBuilder() {
        }

        public SearchLogBuilder setSearchBy(String searchBy) {
            this.searchBy = searchBy;
            return this;
        }

        public SearchLogBuilder setKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public SearchLogBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public SearchLogBuilder setSize(int size) {
            this.size = size;
            return this;
        }

        public SearchLogBuilder setLoadTime(long loadTime) {
            this.loadTime = loadTime;
            return this;
        }

        public void record() {
            // Nothing is sent unless full data is enabled and both keyword and searchBy are
            // non-empty. searchBy defaults to empty, so it must be set.
            if (AppPreferences.getInstance().isFullDataEnabled() && !TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(searchBy)) {
                AppUtils.log("Record logs e2_search key: " + keyword);
                if (size == 0) {
                    AnalyticsManager.getInstance().logEvent("e2_search_no_result");
                }
                // A searchBy outside the three cases leaves trackingId empty, and that empty name
                // is still passed to logEvent.
                String trackingId = "";
                switch (searchBy) {
                    case "suggestion":
                        trackingId = "e2_search_with_suggestion";
                        break;
                    case "keyword":
                        trackingId = "e2_search_keyword";
                        break;
                    case "search_trend":
                        trackingId = "e2_search_choose_search_trend";
                        break;
                }
                AnalyticsManager.getInstance().logEvent(trackingId);
                // All fields go in one comma-joined param, which joinParams keeps whole because it
                // contains '='.
                AnalyticsTracker.getInstance().record("e2_search", 1, "keyword=" + sanitizeKeyword(keyword) + ",searchby=" + searchBy
                        + ",type=" + type + ",size=" + size + ",loadTime=" + loadTime);
            }
            // Cleared whether or not anything was sent, so the next getSearchLog returns a builder
            // with default fields.
            AnalyticsTracker.getInstance().searchLogBuilder = null;
        }
    }

    /**
     * Trims and lowercases the keyword, strips the listed punctuation, turns spaces into
     * underscores and collapses double underscores once before encoding. For example, " Love Song!
     * " becomes "love_song" before encodeKeyword.
     */
    private static String sanitizeKeyword(String keyword) {
        keyword = keyword.trim().toLowerCase();
        keyword = keyword.replaceAll("[-+^\\\\,\"*&^%$#@!~=;:<>/?.()]", "");

        return RingtoneRepository.encodeKeyword(keyword
                .replace(" ", "_").replace("__", "_"));

    }

    /**
     * Collects setting-event fields; state and trying are sent as 0 when never set.
     */
    public static class SettingLogBuilder {
        private Ringtone ringtone;
        private String type;
        private int state = 0;
        private int trying = 0;

        private SettingLogBuilder() {
        }

        public SettingLogBuilder setRingtone(Ringtone ringtone) {
            this.ringtone = ringtone;
            return this;
        }

        public SettingLogBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public SettingLogBuilder setState(int state) {
            this.state = state;
            return this;
        }

        public SettingLogBuilder setTrying(int trying) {
            this.trying = trying;
            return this;
        }

        public void record() {
            // Without a ringtone nothing is sent and the builder is kept, so its fields carry over
            // to the next getSettingLog.
            if (ringtone != null) {
                AnalyticsTracker.getInstance().record("e2_setting_count", 1, "ringid=" + ringtone.getId()
                        + ",hashcode=" + ringtone.hashCode() + ",type=" + type + ",state=" + state + ",trying=" + trying);
                AnalyticsTracker.getInstance().settingLogBuilder = null;
            } else {
                AppUtils.log("Missing Ringtone to record logs...");
            }
        }
    }

    public static class DownloadLogBuilder {
        private Ringtone ringtone;
        private String fromUi;
        private String status;

        private DownloadLogBuilder() {
        }

        public DownloadLogBuilder setRingtone(Ringtone ringtone) {
            this.ringtone = ringtone;
            return this;
        }

        public DownloadLogBuilder setFromUi(String fromUi) {
            this.fromUi = fromUi;
            return this;
        }

        public DownloadLogBuilder setStatus(String status) {
            this.status = status;
            return this;
        }

        public void record() {
            // A missing or excluded ringtone sends nothing and leaves the builder in place with
            // its fields.
            if (ringtone == null || ringtone.checkHomepageTypeNotRecord()) {
                AppUtils.log("Missing Ringtone to record logs...");
                return;
            }
            AnalyticsTracker.getInstance().record("e2_down_count", 1, "ringid=" + ringtone.getId()
                    + ",hashcode=" + ringtone.hashCode()
                    + ",fromui=" + fromUi
                    + ",status=" + status
                    + ",hometype=" + ringtone.getHomeType());
            AnalyticsTracker.getInstance().downloadLogBuilder = null;
        }
    }

    public void logSearchUnexpected(String keyword) {
        AppUtils.log("recordEventSearch " + keyword);
        // Requires a non-empty keyword and full data enabled. The event then goes to both
        // AnalyticsManager and Metrics, and only the Metrics copy carries the sanitized keyword.
        if (TextUtils.isEmpty(keyword) || !AppPreferences.getInstance().isFullDataEnabled()) {
            return;
        }
        AnalyticsManager.getInstance().logEvent("e2_search_unexpect_result");
        record("e2_search_unexpect_result", 1, "keyword=" + sanitizeKeyword(keyword));
    }

    public void logAds(String adSource, String adType, String action, int errorCode) {
        record("e1_ads", 1, "source=" + adSource, "adtype=" + adType, "showstate=" + action, "errorcode=" + errorCode);
    }

    public void logUseAppTime(int minute) {
        recordTiming("e2_use_app_time", 1, "duration=" + minute);
    }

    public void logFavorite(Ringtone ringtone) {
        record("e2_favorite_ringtone", 1, "ringid=" + ringtone.getId()
                , "hashcode=" + ringtone.hashCode());
    }

    public void logFeedbackHard(String type) {
        record("e2_feedback_hard", 1, "hardtype=" + type);
    }

    public void logFeedbackNoContent(int searched, int requested) {
        record("e2_feedback_no_content", 1, "seacrhed=" + searched, "requested=" + requested);
    }

    /**
     * Returns the same builder until its record() clears it, so setters called from different
     * places add to one event.
     */
    public SearchLogBuilder getSearchLog() {
        if (searchLogBuilder == null) {
            searchLogBuilder = new SearchLogBuilder();
        }
        return searchLogBuilder;
    }

    public SettingLogBuilder getSettingLog() {
        if (settingLogBuilder == null) {
            settingLogBuilder = new SettingLogBuilder();
        }
        return settingLogBuilder;
    }

    public DownloadLogBuilder getDownloadLog() {
        if (downloadLogBuilder == null) {
            downloadLogBuilder = new DownloadLogBuilder();
        }
        return downloadLogBuilder;
    }

    /**
     * step is appended to the event name, so each step is counted under its own event.
     */
    public void logInvite(String step, String inviteCase) {
        String appName = AppUtils.getSecureValue("cutringtonetkv2secv");
        record("e2_invite_app_" + step, 1, "invitecase=" + inviteCase, "invitedapp=" + appName);
    }
}
