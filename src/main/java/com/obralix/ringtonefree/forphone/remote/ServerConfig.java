/*
 * Holds one process-wide set of server and storage base addresses and turns them into request URL
 * strings. getInstance lazily builds that set from CommonInfo read out of AppPreferences, plus the
 * default locale language. create can replace it at any time. Each getter or new… method returns a
 * small inner builder whose build() joins a base address with a static path template, filling in
 * the language_country code, MainApplication.deviceId, the app version and, for most templates,
 * the first-open flag. Several builders read server, language and flag from the current singleton
 * at build time, so a later create or setServer changes URLs built afterwards.
 */
package com.obralix.ringtonefree.forphone.remote;

import android.content.Context;
import android.text.TextUtils;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.model.CommonInfo;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static fields hold path templates shared by every instance, while instance fields hold the
 * addresses and state of one configuration.
 */
public class ServerConfig implements Serializable {

    public static String backupCountryUrl = "";
    public static String hostedConfigUrl = "";
    /**
     * Sent as the first= query value; the constructor sets it to "false" once isFirstOpenExpired
     * holds and it is not recomputed for this instance afterwards.
     */
    public String firstOpenFlag = "true";
    public static String backupConfigUrl = "";
    public static String defaultDevice = "";
    public static String fallbackServer = "";
    public static String fallbackStorage = "";
    public static String fallbackNotifyServer = "";
    public static String backupServer = "";
    /**
     * Used by getStorageFor as the fallback when the "setting_storage" preference is absent.
     */
    public static String defaultStorage = "";
    /**
     * The first placeholder is the path, so passing "ringtones" yields "ringtones?keyword=…", and
     * passing "suggestion" yields "suggestion?keyword=…"; the remaining seven are filled in order.
     */
    public static String listTemplate = "%s?keyword=%s&lang=%s&offset=%s&limit=%s&mobileid=%s&ver=%s&first=%s";
    /**
     * The first placeholder is the query key itself; SearchUrl passes either "tag" or "id".
     */
    public static String searchTemplate = "search?%s=%s&lang=%s&mobileid=%s&ver=%s&first=%s";
    /**
     * SearchUrl fills the first placeholder with a boolean, which String.format writes as "true"
     * or "false".
     */
    public static String coordinatorTemplate = "collections?coordinator=%s&lang=%s&mobileid=%s&ver=%s&first=%s";
    public static String newsTemplate = "keywords?lang=%s&mobileid=%s&ver=%s&first=%s";
    public static String defaultRingsTemplate = "defaultrings?page=%s&lang=%s&mobileid=%s&ver=%s";
    public static String downloadTemplate = "download?id=%s&type=%s&lang=%s&mobileid=%s&ver=%s";
    public static String reqTemplate = "requested?lang=%s&mobileid=%s&ver=%s&first=%s";
    public static String moreAppsTemplate = "moreapps?lang=%s&mobileid=%s&ver=%s&first=%s";
    public static String categoryTemplate = "categories?lang=%s&mobileid=%s&ver=%s&first=%s";
    public static String ringtoneIdTemplate = "collection?id=%s&lang=%s&offset=%s&limit=%s&mobileid=%s&ver=%s&first=%s";
    /**
     * An empty template formats to an empty string whatever arguments follow, so a stats URL is
     * just the server base while this stays empty.
     */
    public static String statsTemplate = "";
    public static String popularTemplate = "list?sort=popular&lang=%s&mobileid=%s&ver=%s&first=%s";
    public static String weeklyTemplate = "top?lang=%s&period=%s&mobileid=%s&ver=%s&first=%s";
    public static String newestTemplate = "list?sort=new&lang=%s&mobileid=%s&ver=%s&first=%s";
    public static String hotTemplate = "list?sort=hot&lang=%s&mobileid=%s&ver=%s&first=%s";
    public static String moreAppClickTemplate = "moreapps/click?id=%s&lang=%s&mobileid=%s&ver=%s";
    public static String feedbackTemplate = "feedback?ver=%s";
    public static String requestRingTemplate = "request?ver=%s";
    public static String haFallbackTemplate = "";
    /**
     * Appended after a "/" to the origin storage address; its two placeholders take the lowercased
     * country and the app version.
     */
    public static String haPath = "ringtonegz/rest/originstorage?country=%s&ver=%s";
    public static String countryUrl = "";
    /**
     * volatile lets the unlocked null check in getInstance see a fully constructed object once
     * another thread has published it.
     */
    private static volatile ServerConfig instance = null;
    private final String reqServer;
    private final String reqStorage;
    private final String ntfServer;
    private final String cltServer;
    /**
     * An empty value means unset; getStorageFor skips that branch.
     */
    private String vnStorage = "";

    /**
     * May be empty after construction; getStorageFor then loads it once from preferences and keeps
     * the loaded value.
     */
    private String storage;

    private String overrideStorage = "";
    /**
     * An empty raw string turns host filtering off, and allowedHosts is only consulted when this
     * is non-empty.
     */
    private String allowedHostsRaw = "";
    private List<String> allowedHosts = new ArrayList<>();

    String server = "";
    String langCountry = "en_OT";
    /**
     * Records which branch the last getStorageFor call took: "ByOrigin" for the special or
     * override storage, "ByNormal" otherwise.
     */
    private String storageSource = "";
    private Context context;

    private ServerConfig(CommonInfo commonInfo, String lang, String country) {
        server = commonInfo.getServer();
        reqServer = commonInfo.getReqServer();
        ntfServer = commonInfo.getServerNtf();
        cltServer = commonInfo.getServerClt();
        // For example, "en" and "VN" give "en_VN".
        langCountry = lang + "_" + country;
        firstOpenFlag = isFirstOpenExpired() ? "false" : "true";
        String storage = commonInfo.getStorage();
        // A storage base without "/ringstorage/" gets it appended. Coordinators also get the
        // country code first, so "base/" with "VN" becomes "base/VN/ringstorage/". A base that
        // already contains the segment, or an empty one (getStorageFor then reads the setting),
        // is kept as given.
        if (!TextUtils.isEmpty(storage) && storage.indexOf("/ringstorage/") < 0) {
            this.storage = commonInfo.isCoordinator() ? storage + country + "/ringstorage/" : storage + "/ringstorage/";
        } else
            this.storage = storage;
        reqStorage = commonInfo.getReqStorage();
        // Captured once here; getContext fetches it again if it is still null.
        context = MainApplication.getInstance();
    }

    /**
     * Keeps everything before the last "v", so "2.5v10" becomes "2.5"; a version with no "v" makes
     * lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
     */
    private String trimVersion(String version) {
        return version.substring(0, version.lastIndexOf("v"));
    }

    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both saw
     * null from each building an instance.
     */
    public static ServerConfig getInstance() {
        if (instance == null) {
            synchronized (ServerConfig.class) {
                if (instance == null)
                    init();
            }
        }
        return instance;
    }

    /**
     * Uses the device's default locale language together with the country stored in preferences.
     */
    private static void init() {
        AppPreferences preferences = AppPreferences.getInstance();
        create(CommonInfo.newCommonInfo(preferences),
                Locale.getDefault().getLanguage(), preferences.getCountry());
    }

    /**
     * A missing "FirstOpenTime" defaults to now, so elapsed time is about zero and the result is
     * false unless the wait is zero. "waitingFirstOpen" is in minutes, defaulting to 120, which is
     * 7,200,000 ms; a first open 180 minutes ago gives true.
     */
    private boolean isFirstOpenExpired() {
        long firstOpenTime = AppPreferences.getInstance().getLong("FirstOpenTime", System.currentTimeMillis());
        long waiting = AppPreferences.getInstance().getLong("waitingFirstOpen", 120L) * 60 * 1000;
        return (System.currentTimeMillis() - firstOpenTime) >= waiting;
    }

    /**
     * Matching is by substring, so an entry "cdn" accepts any origin containing "cdn"; with no
     * list configured every origin passes.
     */
    private boolean isAllowedHost(String origin) {
        if (TextUtils.isEmpty(allowedHostsRaw)) {
            return true;
        }

        for (String host : allowedHosts)
            if (origin.contains(host))
                return true;

        return false;
    }

    /**
     * Replaces the singleton without taking the lock, so builders that read getInstance()
     * afterwards use the new values.
     */
    public static ServerConfig create(CommonInfo commonInfo, String lang, String country) {
        return instance = new ServerConfig(commonInfo, lang, country);
    }

    /**
     * A new HaServerUrl is built on each call, so preference changes are picked up every time.
     */
    public String getHaServerUrl() {
        return new HaServerUrl().build();
    }

    public ReqUrl newReqUrl() {
        return new ReqUrl();
    }

    public RingtoneIdFactory newRingtoneIdFactory() {
        return new RingtoneIdFactory();
    }

    public RingtoneListFactory newRingtoneListFactory() {
        return new RingtoneListFactory();
    }

    /**
     * Entries are split on commas without trimming, so "a, b" stores " b" with its space. An empty
     * argument leaves the old list in place, but the empty raw string disables filtering anyway.
     */
    public void setAllowedHosts(String hosts) {
        allowedHostsRaw = hosts;
        if (!TextUtils.isEmpty(hosts))
            allowedHosts = Arrays.asList(hosts.split(","));
    }

    /**
     * Builders that read the singleton's server at build time see this value from then on.
     */
    public void setServer(String newServer) {
        server = newServer;
    }

    /**
     * Returns this so it can be chained with setOverrideStorage.
     */
    public ServerConfig setVnStorage(String storage) {
        vnStorage = storage;
        return this;
    }

    public ServerConfig setOverrideStorage(String storage) {
        overrideStorage = storage;
        return this;
    }

    public SuggestionFactory newSuggestionFactory() {
        return new SuggestionFactory();
    }

    public WeeklyUrl newWeeklyUrl() {
        return new WeeklyUrl();
    }

    public RequestUrl getHotUrl() {
        return new FormatUrl(hotTemplate);
    }

    public RequestUrl getPopularUrl() {
        return new FormatUrl(popularTemplate);
    }

    public RequestUrl getNewestUrl() {
        return new FormatUrl(newestTemplate);
    }

    public CollectionFactory newCollectionFactory() {
        return new CollectionFactory();
    }

    public RequestUrl getCategoryUrl() {
        return new FormatUrl(categoryTemplate);
    }

    public RequestUrl getMoreAppClickUrl(String appId) {
        return new ArgFormatUrl(moreAppClickTemplate, appId);
    }

    public SearchUrl newSearchUrl() {
        return new SearchUrl();
    }

    public DownloadFactory newDownloadFactory() {
        return new DownloadFactory();
    }

    public FeedbackUrl newFeedbackUrl() {
        return new FeedbackUrl();
    }

    /**
     * Any exception while fetching the application instance yields null rather than propagating.
     */
    public Context getContext() {
        try {
            if (context == null)
                context = MainApplication.getInstance();
            return context;
        } catch (Exception e) {
            return null;
        }
    }

    public String getLangCountry() {
        return langCountry;
    }

    public RequestRingUrl newRequestRingUrl() {
        return new RequestRingUrl();
    }

    public StatsUrl newStatsUrl() {
        return new StatsUrl();
    }

    public String getServer() {
        return server;
    }

    /**
     * With an empty origin the special branch never matches. Once an allowed-host list is set, ""
     * contains no non-empty entry, so the override applies here only when no list is set.
     */
    public String getStorage() {
        return getStorageFor("");
    }

    /**
     * Branches are tried in a fixed order: special storage for a matching origin, then override
     * storage for an allowed origin, then the normal storage.
     */
    public String getStorageFor(String origin) {
        storageSource = "ByOrigin";
        // The special storage applies only when the origin contains this literal and a special
        // storage has been set.
        if (origin.contains("nhacchuongvn") && !TextUtils.isEmpty(vnStorage)) {
            return vnStorage;
        }
        if (!TextUtils.isEmpty(overrideStorage) && isAllowedHost(origin)) {
            return overrideStorage;
        }
        storageSource = "ByNormal";

        // The preference is read only while storage is empty; once loaded, later preference
        // changes are not seen by this instance.
        if (TextUtils.isEmpty(storage)) {
            storage = AppPreferences.getInstance().getString("setting_storage", defaultStorage);
        }
        return storage;
    }

    /**
     * Gson skips static fields by default, so only instance state appears. On any exception a
     * hand-built summary is returned instead.
     */
    @Override
    public String toString() {
        try {
            return new Gson().toJson(this, new TypeToken<ServerConfig>() {
            }.getType());
        } catch (Exception e) {
            return "{\n domain:" + server + ",\n storage: " + storage + ",\n langCountry: " + langCountry + ",\n ANDROID_ID: " + MainApplication.deviceId + "\n}";
        }

    }

    public RequestUrl getNewsUrl() {
        return new FormatUrl(newsTemplate);
    }

    public RequestUrl getMoreAppsUrl() {
        return new FormatUrl(moreAppsTemplate);
    }

    /**
     * Carries no members; the type parameter only records which URL kind each factory produces.
     */
    public abstract class UrlFactory<K extends RequestUrl> {

    }

    /**
     * The template must take four values in this order: language_country, device id, app version,
     * first-open flag.
     */
    class FormatUrl extends RequestUrl {
        public String template;

        public FormatUrl(String template) {
            this.template = template;
        }

        @Override
        public String build() {
            ServerConfig config = ServerConfig.getInstance();
            return config.server + String.format(template, config.langCountry,
                    MainApplication.deviceId, AppUtils.getAppVersion(getContext()), config.firstOpenFlag);
        }
    }

    /**
     * Arguments go in the order category, note, action, device id, version, flag; String.format
     * ignores any beyond the template's placeholders.
     */
    public class StatsUrl extends RequestUrl {
        private String action = "";
        private String category = "";
        private String note = "";

        @Override
        public String build() {
            ServerConfig config = ServerConfig.getInstance();
            // The server used is this builder's outer instance, not the current singleton.
            return server + String.format(statsTemplate, category, note, action,
                    MainApplication.deviceId, AppUtils.getAppVersion(getContext()), config.firstOpenFlag);
        }

        public StatsUrl setNote(String note) {
            this.note = note;
            return this;
        }

        public StatsUrl setCategory(String category) {
            this.category = category;
            return this;
        }

        public StatsUrl setAction(String action) {
            this.action = action;
            return this;
        }
    }

    /**
     * A non-empty tag wins, then a non-empty id. With neither set, the coordinator collections URL
     * on cltServer is built.
     */
    public class SearchUrl extends RequestUrl {

        private String tag = "";
        private String id = "";
        private boolean coordinator = false;

        @Override
        public String build() {
            return (TextUtils.isEmpty(tag)) ?
                    (TextUtils.isEmpty(id)) ? cltServer + String.format(coordinatorTemplate, coordinator,
                            langCountry, MainApplication.deviceId, AppUtils.getAppVersion(getContext()), firstOpenFlag)
                            : getServer() + String.format(searchTemplate, "id",
                            id, langCountry, MainApplication.deviceId, AppUtils.getAppVersion(getContext()), firstOpenFlag)
                    : getServer() + String.format(searchTemplate, "tag",
                    tag, langCountry, MainApplication.deviceId, AppUtils.getAppVersion(getContext()), firstOpenFlag);
        }

        public SearchUrl setCoordinator() {
            coordinator = true;
            return this;
        }

        public SearchUrl setTag(String tag) {
            this.tag = tag;
            return this;
        }
    }

    /**
     * Uses reqServer from CommonInfo, together with this instance's language and flag rather than
     * the current singleton's.
     */
    public class ReqUrl extends RequestUrl {

        @Override
        public String build() {
            return reqServer + String.format(reqTemplate, getLangCountry(),
                    MainApplication.deviceId, AppUtils.getAppVersion(getContext()),
                    firstOpenFlag);
        }
    }

    public class RingtoneListFactory
            extends UrlFactory<RingtoneListUrl> {
        public RingtoneListUrl create(String keyword) {
            return new RingtoneListUrl(keyword);
        }
    }

    /**
     * Only the app version is filled in; language, device id and flag are not sent.
     */
    public class RequestRingUrl extends RequestUrl {
        @Override
        public String build() {
            return getInstance().getServer() + String.format(requestRingTemplate, AppUtils.getAppVersion(getContext()));
        }
    }

    public class SuggestionFactory
            extends UrlFactory<SuggestionUrl> {
        public SuggestionUrl create(String keyword) {
            return new SuggestionUrl(keyword);
        }
    }

    /**
     * Offset is fixed at "0" and page fills the limit slot, so setPage(20) yields
     * offset=0&limit=20.
     */
    public class SuggestionUrl extends RequestUrl {
        private int page = 1;
        private String keyword = "";

        public SuggestionUrl(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public String build() {
            ServerConfig config = getInstance();
            return config.server + String.format(listTemplate, "suggestion",
                    keyword, config.langCountry, "0", page,
                    MainApplication.deviceId, AppUtils.getAppVersion(getContext()), config.firstOpenFlag);
        }

        public SuggestionUrl setPage(int page) {
            this.page = page;
            return this;
        }
    }

    public class RingtoneListUrl extends RequestUrl {
        private int page = 1;
        private String keyword = "";
        private int pageSize = 0;
        private int id = -1;

        public RingtoneListUrl(int id) {
            this.id = id;
        }

        public RingtoneListUrl(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public String build() {
            // A non-positive page size falls back to 40; page 3 then gives offset (3-1)*40 = 80.
            // Page is not checked, so page 0 gives offset -40.
            int pageSize = (this.pageSize > 0) ? this.pageSize : 40;
            int offset = (page - 1) * pageSize;
            ServerConfig config = getInstance();
            // A positive id selects the collection-by-id template; otherwise the keyword list is
            // built, with an empty keyword if the id constructor was used.
            return config.server + ((id > 0) ?
                    String.format(ringtoneIdTemplate, id, config.langCountry, offset,
                            pageSize, MainApplication.deviceId, AppUtils.getAppVersion(getContext()), firstOpenFlag) :
                    String.format(listTemplate, "ringtones", keyword, config.langCountry,
                            offset, pageSize, MainApplication.deviceId, AppUtils.getAppVersion(getContext()), firstOpenFlag));
        }

        public RingtoneListUrl setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public RingtoneListUrl setPage(int page) {
            this.page = page;
            return this;
        }
    }

    public class DownloadFactory extends UrlFactory<DownloadUrl> {

        /**
         * The no-argument constructor nulls fileName, so build() takes the id-based branch.
         */
        public DownloadUrl create(String ringtoneId, String type) {
            return new DownloadUrl().setRingtoneId(ringtoneId).setType(type);
        }

        /**
         * An empty file name also falls through to the id branch, where a null ringtoneId makes
         * build() return null.
         */
        public DownloadUrl createByUrl(String fileName) {
            return new DownloadUrl(fileName);
        }
    }

    public class DownloadUrl extends RequestUrl {
        private String fileName = "";
        private String ringtoneId = null;
        private String type = "down";
        private boolean useReqStorage;


        public DownloadUrl setRingtoneId(String ringtoneId) {
            this.ringtoneId = ringtoneId;
            return this;
        }

        public DownloadUrl setType(String type) {
            this.type = type;
            return this;
        }

        public DownloadUrl() {
            // A null fileName routes build() to the id-based download URL.
            this.fileName = null;
        }

        public DownloadUrl(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public String build() {
            // The file name doubles as the origin for getStorageFor, so it decides whether
            // special, override or normal storage is used; for example, storage
            // "base/ringstorage/" and "a.mp3" give "base/ringstorage/a.mp3".
            if (fileName != null && !fileName.isEmpty()) {
                return (useReqStorage) ? reqStorage + fileName
                        : getStorageFor(fileName) + fileName;
            } else {
                // With no file name and no id, there is nothing to build and null is returned.
                if (ringtoneId == null || ringtoneId.isEmpty())
                    return null;
                ServerConfig config = getInstance();
                return config.server + String.format(downloadTemplate, ringtoneId,
                        type, config.langCountry, MainApplication.deviceId, AppUtils.getAppVersion(getContext()));
            }
        }
    }

    public class CollectionFactory extends UrlFactory<CollectionUrl> {
        public CollectionUrl create(String name) {
            return new CollectionUrl(name);
        }
    }

    /**
     * Builds storage + "collections/" + trimmed version + "/" + name; with storage
     * "base/ringstorage/", version "2.5v10" and name "top", that is
     * "base/ringstorage/collections/2.5/top".
     */
    public class CollectionUrl extends RequestUrl {
        String name;

        CollectionUrl(String name) {
            this.name = name;
        }

        @Override
        public String build() {
            return getStorage() + "collections/" + trimVersion(AppUtils.versionName) + "/" + name;
        }
    }

    public class WeeklyUrl extends RequestUrl {
        /**
         * Fills the period= query value; setPeriod replaces this default.
         */
        private String period = "weekly";

        @Override
        public String build() {
            ServerConfig config = getInstance();
            return config.server + String.format(weeklyTemplate, config.langCountry,
                    period, MainApplication.deviceId, AppUtils.getAppVersion(getContext()), firstOpenFlag);
        }

        public WeeklyUrl setPeriod(String period) {
            this.period = period;
            return this;
        }
    }

    public class FeedbackUrl extends RequestUrl {

        @Override
        public String build() {
            // Only the app version is filled in; the feedback request carries no language or
            // device id.
            return getInstance().server + String.format(feedbackTemplate, AppUtils.getAppVersion(getContext()));
        }
    }

    /**
     * Unlike the other factories it does not extend UrlFactory; it builds id-based RingtoneListUrl
     * instances.
     */
    public class RingtoneIdFactory {
        public RingtoneListUrl create(int id) {
            return new RingtoneListUrl(id);
        }
    }

    /**
     * The extra argument is formatted first, followed by language, device id and version; no
     * first-open flag is passed.
     */
    class ArgFormatUrl extends FormatUrl {
        private final String arg;

        ArgFormatUrl(String template, String arg) {
            super(template);
            this.arg = arg;
        }

        @Override
        public String build() {
            ServerConfig config = ServerConfig.getInstance();
            return config.server + String.format(template, arg, config.langCountry,
                    MainApplication.deviceId, AppUtils.getAppVersion(getContext()));
        }
    }

    private class HaServerUrl extends RequestUrl {
        @Override
        public String build() {
            // Read outside the try, so an exception here is not caught by the handler below.
            String country = AppPreferences.getInstance().getCountry().toLowerCase();

            try {
                String originStorageReqUrl = AppPreferences.getInstance().getOrgStorageUrl();
                // A configured origin storage address takes priority; when it is empty or the
                // handled exceptions occur, the fallback template is used.
                if (!TextUtils.isEmpty(originStorageReqUrl)) {
                    String requestHaUrl = originStorageReqUrl + "/" + haPath;
                    AppUtils.logDebug(">>>> originStorageReqUrl: " + originStorageReqUrl);
                    return String.format(requestHaUrl, country, AppUtils.getAppVersion(getContext()));
                }
            } catch (NullPointerException | StringIndexOutOfBoundsException e) {
                AppUtils.logError(e, "Error get haServer");
            }

            // With the default empty fallback template this returns an empty string.
            return String.format(haFallbackTemplate, country, AppUtils.getAppVersion(getContext()));
        }
    }
}
