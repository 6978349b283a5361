/*
 * Builds requests through ServerConfig and turns their JSON bodies into lists of ringtones,
 * collections, categories, suggestions and apps, using Gson and ObjectJson's getData list. Most
 * reads go through fetchText with caching on, so they are served from NetworkClient's URL-hash
 * body cache. Many results are also kept in static fields here, which are fetched again while they
 * are null or empty. When a fetch yields nothing and the full-data preference is on, several
 * getters return bundled DefaultDataLoader lists instead, without storing them in the caches.
 * clearCaches drops most list caches and is also called by NetworkClient.clearCache.
 */
package com.obralix.ringtonefree.forphone.remote;

import android.text.TextUtils;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.data.model.Suggestion;
import com.obralix.ringtonefree.forphone.defaultdata.DefaultDataLoader;
import com.obralix.ringtonefree.forphone.model.App;
import com.obralix.ringtonefree.forphone.model.Category;
import com.obralix.ringtonefree.forphone.model.Collection;
import com.obralix.ringtonefree.forphone.model.Feedback;
import com.obralix.ringtonefree.forphone.model.ObjectJson;
import com.obralix.ringtonefree.forphone.model.OriginStorage;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import kit.base.apps.cache.MoreAppsCache;
import lib.net.callback.ResultCallback;
import lib.net.request.HttpRequests;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Loads ringtones, collections, categories, suggestions and apps from the
 * server, caches the results and falls back to bundled data when needed.
 */
public class RingtoneRepository {
    /**
     * Used as the log tag in several of this class's AppUtils.logError calls.
     */
    private static final String TAG = "com.obralix.ringtonefree.forphone.y0.b";

    /**
     * Starts as an empty list, but clearCaches sets it to null, so getCachedKeywords can return
     * null.
     */
    private static List<Ringtone> keywordCache = new ArrayList<>();
    /**
     * These caches stay null until the first fetch. An empty fetch result is stored but counts as
     * not loaded, so the next call fetches again.
     */
    private static List<Ringtone> popularCache = null;
    private static List<Ringtone> topDownCache = null;
    private static List<Ringtone> monthlyCache = null;
    private static List<Ringtone> newRingtoneCache = null;
    private static List<Ringtone> requestedCache = null;

    private static List<Ringtone> featuredCache = null;
    private static List<Suggestion> suggestionCache = null;
    private static List<Collection> collectionCache = new ArrayList<>();
    /**
     * Final and cleared in place by clearCaches. getCategories returns this same list object, so a
     * list a caller already holds can be emptied or refilled later.
     */
    private static final List<Collection> categoryCache = new ArrayList<>();
    private static List<App> moreAppCache = null;

    /**
     * The page size used by getNewWorldwideRingtones.
     */
    public static int pageSize = 70;

    /**
     * The keyword is trimmed and percent-encoded first, so a null keyword throws here. Results go
     * through the cached body path, so repeating the same page query hits NetworkClient's cache.
     */
    public static List<Ringtone> queryRingtones(String keyword, int page, int limit) {
        String encodedQuery = encodeKeyword(keyword.trim());
        return parseRingtones(
                ServerConfig.getInstance().newRingtoneListFactory()
                        .create(encodedQuery)
                        .setPage(page)
                        .setPageSize(limit));
    }

    /**
     * Sends feedback data to the feedback endpoint in JSON format.
     */
    public static void sendFeedback(String feedback, String senderEmail, String platform, int rating) {
        Feedback feedbackPayload = new Feedback();
        // Falls back to "" when no FCM token has been stored yet.
        String fcmToken = AppPreferences.getInstance().getStringOrEmpty("FcmToken");
        feedbackPayload
                .setAppId(AppUtils.appId)
                .setCountry(ServerConfig.getInstance().getLangCountry())
                .setMobileId(MainApplication.deviceId)
                .setFCMToken(fcmToken)
                .setContent(feedback)
                .setEmail(senderEmail)
                .setStar(rating)
                .setType(platform);

        String url = ServerConfig.getInstance().newFeedbackUrl().build();
        // The post is asynchronous and its result is only logged. Callers get no success or
        // failure signal.
        HttpRequests.postJson(url, new Gson().toJson(feedbackPayload), new ResultCallback() {
            @Override
            public void onResult(String result) {
                AppUtils.log("Result post status:\n" + result);
            }
        });
    }

    /**
     * Caches the selected country and the collection JSON only when the caller requested a refresh.
     */
    private static void cacheCountryAndCollections(boolean isCategory, String jsonCollection) {
        // The stored JSON is the unfiltered parser data, so it still contains any "downworldwide"
        // collection that loadCollections removes from its returned list.
        if (isCategory) {
            String country = AppPreferences.getInstance().getStringOrEmpty("setting_country");
            AppPreferences.getInstance().putValue("country_notify_cache_data", country);
            AppPreferences.getInstance().putValue("collection_notify_cache_data", jsonCollection);
        }
    }

    public synchronized static List<Ringtone> getMonthlyRingtones() {
        // The monthly list is the weekly request with its period set to "month".
        if (isNullOrEmpty(monthlyCache)) {
            RequestUrl weeklyRequest = ServerConfig.getInstance().newWeeklyUrl().setPeriod("month");
            monthlyCache = parseRingtones(weeklyRequest);
            // The bundled top-down list serves as the monthly fallback. monthlyCache stays empty,
            // so the next call asks the server again.
            if (shouldUseLocalFallback(monthlyCache)) {
                return DefaultDataLoader.getTopDownRingtones();
            }
        }
        return copyList(monthlyCache);
    }

    /**
     * Returns a page-based result set. When full-data fallback is enabled and
     * the first page is empty, local new ringtones are appended.
     */
    synchronized public static List<Ringtone> getNewWorldwideRingtones(int page) {
        List<Ringtone> ringtones = queryRingtones("newworldwide", page, pageSize);
        // parseRingtones always returns a new mutable ArrayList, so addAll works. Wrapping the
        // bundled list in a HashSet removes duplicates but gives no fixed order. Only page 1 gets
        // the fallback.
        if (page == 1 && shouldUseLocalFallback(ringtones)) {
            ringtones.addAll(new HashSet<>(DefaultDataLoader.getTopNewRingtones()));
        }
        return ringtones;
    }

    public synchronized static List<Ringtone> getFeaturedRingtones() {
        // Unlike the monthly, top-down and new lists, there is no bundled fallback here. An empty
        // result is returned and fetched again on the next call.
        if (isNullOrEmpty(featuredCache)) {
            RequestUrl hotRequest = ServerConfig.getInstance().getHotUrl();
            featuredCache = parseRingtones(hotRequest);
        }
        return copyList(featuredCache);
    }

    public synchronized static List<Ringtone> getPopularRingtones() {
        if (isNullOrEmpty(popularCache)) {
            RequestUrl popularRequest = ServerConfig.getInstance().getPopularUrl();
            popularCache = parseRingtones(popularRequest);
        }

        return copyList(popularCache);
    }

    public synchronized static List<Ringtone> getTopDownRingtones() {
        if (isNullOrEmpty(topDownCache)) {
            RequestUrl weeklyRequest = ServerConfig.getInstance().newWeeklyUrl();
            topDownCache = parseRingtones(weeklyRequest);
            if (shouldUseLocalFallback(topDownCache)) {
                return DefaultDataLoader.getTopDownRingtones();
            }
        }

        return copyList(topDownCache);
    }

    public synchronized static List<Ringtone> getNewRingtones() {
        if (isNullOrEmpty(newRingtoneCache)) {
            RequestUrl newestRequest = ServerConfig.getInstance().getNewestUrl();
            newRingtoneCache = parseRingtones(newestRequest);
            if (shouldUseLocalFallback(newRingtoneCache)) {
                return DefaultDataLoader.getTopNewRingtones();
            }
        }

        return copyList(newRingtoneCache);
    }

    public static String encodeKeyword(String keyword) {
        try {
            // URLEncoder writes spaces as "+", and these become "%20". A literal "+" is encoded as
            // "%2B" first, so it is not affected. Example: " love song " becomes "love%20song". A
            // null keyword throws inside the try and is returned as null.
            return URLEncoder.encode(keyword.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return keyword;
        }
    }

    public static void clearCaches() {
        // The featured, requested, suggestion, collection and more-app lists are left as they are.
        // Suggestions have their own clearSuggestions.
        keywordCache = null;
        popularCache = null;
        topDownCache = null;
        monthlyCache = null;
        newRingtoneCache = null;
        categoryCache.clear();
    }

    public static void clearSuggestions() {
        suggestionCache = null;
    }

    public static List<Ringtone> searchRingtones(String keyword) {
        if (AppUtils.isEmpty(keyword)) return new ArrayList<>();

        List<Ringtone> dataList = new ArrayList<>();
        if (!AppUtils.isEmpty(keyword)) {
            // The "newringtone" and "topdown" prefixes switch the home tab and return those cached
            // lists, skipping the analytics and tag search below. Any other keyword selects the
            // collection tab without calling refreshHomeTab.
            if (keyword.startsWith("newringtone")) {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.NEWRINGTONE);
                AppUtils.refreshHomeTab();
                return getNewRingtones();
            } else if (keyword.startsWith("topdown")) {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.TOPDOWN);
                AppUtils.refreshHomeTab();
                return getTopDownRingtones();
            } else {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.COLLECTION);
            }

            String homeTab = AppUtils.getTabName(MainApplication.getInstance().getHomeTab());
            AnalyticsManager.getInstance().logEvent("e2_open_" + homeTab);
            AnalyticsTracker.getInstance().logCollectionOpen(keyword);

            RequestUrl request = ServerConfig.getInstance().newSearchUrl()
                    .setTag(keyword);
            dataList = parseRingtones(request);
        }

        return dataList;
    }

    public static List<Collection> getCollections() {
        return loadCollections(false, true);
    }

    /**
     * Returns the cached collections or, when {@code forceUpdate} is true, loads them from the API.
     */
    public static List<Collection> getCollections(boolean forceUpdate) {
        return loadCollections(false, forceUpdate);
    }

    private static List<Collection> loadCollections(boolean isCategory, boolean autoLoad) {
        // A non-empty cache is returned as is, not as a copy, unless isCategory forces a request.
        if (!isCategory && collectionCache != null && collectionCache.size() > 0) {
            return collectionCache;
        }
        // From here collectionCache is an empty list until the fetch finishes (a forced refresh
        // keeps it), so the check below reduces to autoLoad. With autoLoad false an empty list is
        // returned.
        if (!isCategory) collectionCache = new ArrayList<>();
        if (autoLoad && (isNullOrEmpty(collectionCache) || isCategory)) {
            List<Collection> collections = new ArrayList<>();

            try {
                ServerConfig.SearchUrl searchUrl = ServerConfig.getInstance().newSearchUrl();
                if (isCategory) {
                    searchUrl.setCoordinator();
                }

                // Even the forced-refresh request goes through the cached body path.
                String response = fetchText(searchUrl, true);

                if (!TextUtils.isEmpty(response)) {
                    ObjectJson parser = new Gson().fromJson(response, ObjectJson.getType(Collection.class));
                    collections.addAll(parser.getData());

                    for (Iterator<Collection> it = collections.iterator(); it.hasNext(); ) {
                        Collection collection = it.next();
                        // Collections tagged "downworldwide" are dropped from the returned list
                        // only.
                        if ("downworldwide".equals(collection.getHashtag())) {
                            it.remove();
                        }
                    }
                    cacheCountryAndCollections(isCategory, new Gson().toJson(parser.getData()));
                }
            } catch (Exception e) {
                AppUtils.logError(e, TAG, "Exception");
            }

            // The forced-refresh result is returned without being cached, which leaves
            // collectionCache as it was for the next call.
            if (isCategory) return collections;

            collectionCache = collections;
        }
        // A copy is returned here, while the early return above hands out collectionCache itself.
        return new ArrayList<>(collectionCache);
    }

    public synchronized static List<Ringtone> getKeywords() {
        // A cache hit returns the cached list itself, while later paths return a copy.
        if (keywordCache != null && keywordCache.size() > 0) return keywordCache;

        keywordCache = new ArrayList<>();
        try {
            RequestUrl request = ServerConfig.getInstance().getNewsUrl();
            String response = fetchText(request, true);
            if (!TextUtils.isEmpty(response)) {
                ObjectJson json = new Gson().fromJson(response, ObjectJson.getType(LinkedTreeMap.class));
                if (json.getData().size() > 0) {
                    // Only the first data element is read. Its "keyword" field holds a
                    // comma-separated string, so "a, b" yields two ringtones with the trimmed
                    // items "a" and "b". A non-String value throws ClassCastException, which the
                    // catch below handles.
                    LinkedTreeMap data = (LinkedTreeMap) json.getData().get(0);
                    String items = (String) data.get("keyword");
                    if (items != null) {
                        String[] arrays = items.split(",");
                        for (String item : arrays) {
                            item = item.trim();
                            Ringtone ringtone = Ringtone.newRingtone("", item, "");
                            keywordCache.add(ringtone);
                        }
                    }
                }
            }
            // The bundled statistic list is returned without being cached. keywordCache stays
            // empty, so the next call fetches again.
            if (keywordCache.isEmpty() && AppPreferences.getInstance().isFullDataEnabled()) {
                return DefaultDataLoader.getStatisticRingtones();
            }
        } catch (Exception e) {
            AppUtils.logError(e, "getKeywords", "Exception");
        }
        return keywordCache != null ? copyList(keywordCache) : new ArrayList<>();
    }

    public static List<Collection> getCachedCollections() {
        return collectionCache;
    }

    public static List<Ringtone> getCachedKeywords() {
        return keywordCache;
    }

    public static List<App> getCachedMoreApps() {
        return moreAppCache;
    }

    public static List<Suggestion> getCachedSuggestions() {
        return suggestionCache;
    }

    public static List<Collection> getCategories() {
        List<Category> categories = new ArrayList<>();
        List<Collection> results;

        // Once filled, the cache keeps its items until clearCaches.
        if (categoryCache.isEmpty()) {
            RequestUrl request = ServerConfig.getInstance().getCategoryUrl();

            String srcCategory = fetchText(request, true);
            AppUtils.log(">>>>>>>>>>> srcCategory: " + srcCategory);

            if (!TextUtils.isEmpty(srcCategory)) {
                ObjectJson json = new Gson().fromJson(srcCategory, ObjectJson.getType(Category.class));
                categories.addAll(json.getData());
            }

            // Unlike the ringtone getters, this bundled fallback does not depend on the full-data
            // preference, so the category list is never left empty by a failed fetch.
            if (categories.isEmpty()) {
                categories = DefaultDataLoader.getCategories();
            }

            for (Category category : categories) {
                // Only the id and name are carried over to each Collection.
                Collection collection = new Collection();
                collection.setId(category.getId());
                collection.setName(category.getName());
                categoryCache.add(collection);
            }

            results = categoryCache;

        } else {
            results = categoryCache;
        }

        return results;
    }

    synchronized public static List<App> getMoreApps() {
        if (moreAppCache != null && moreAppCache.size() > 0) return moreAppCache;

        try {
            moreAppCache = new ArrayList<>();

            // This uses fetchString, which bypasses the body cache. A null or empty body leaves
            // moreAppCache empty, so the next call fetches again.
            String data = NetworkClient.fetchString(ServerConfig.getInstance().getMoreAppsUrl().build());
            if (data != null && data.length() > 0) {
                ObjectJson json = new Gson().fromJson(data, ObjectJson.getType(App.class));
                moreAppCache.addAll(json.getData());
                // The raw body is saved only after it has parsed into the list.
                MoreAppsCache.save(data);
            }
        } catch (Exception e) {
            String requestUrl = ServerConfig.getInstance().getMoreAppsUrl().build();
            AppUtils.logError(e, "getMoreApps", "Exception: " + requestUrl);
        }

        return new ArrayList<>(moreAppCache);
    }

    /**
     * Unlike getCollections, this always fetches, and the result is not cached.
     */
    public static List<Collection> refreshCollections() {
        // Forces an API call for fresh collections
        return loadCollections(true, true);
    }

    /**
     * Fetches the origin storage metadata used for download domain verification.
     */
    public static OriginStorage getOriginStorage() {
        // Returns null on an empty response or any exception. reportError is false, so failures are
        // not sent to Crashlytics.
        try {
            String url = ServerConfig.getInstance().getHaServerUrl();
            String data = NetworkClient.fetchData(url, false);
            if (!TextUtils.isEmpty(data)) {
                Gson gson = new Gson();
                return gson.fromJson(data, OriginStorage.getType());
            }
        } catch (Exception e) {
            AppUtils.logError(e, "getOriginStorage");
        }
        return null;
    }

    public static List<Ringtone> getRingtonesByCollectionId(String collId) {
        // A non-numeric id throws NumberFormatException, and nothing here catches it. Only page 1
        // is requested.
        int id = Integer.parseInt(collId);
        RequestUrl request = ServerConfig.getInstance().newRingtoneIdFactory()
                .create(id)
                .setPage(1);
        return parseRingtones(request);
    }

    private static List<Ringtone> parseRingtones(RequestUrl request) {
        List<Ringtone> dataList = new ArrayList<>();
        try {
            String response = fetchJson(request);
            if (response != null && !response.isEmpty()) {
                ObjectJson json = new Gson().fromJson(response, ObjectJson.getType(Ringtone.class));
                // Every parsed ringtone is marked online with home type "none". If parsing throws,
                // the ringtones added so far are still returned.
                for (Ringtone ringtone : (List<Ringtone>) json.getData()) {
                    dataList.add(ringtone.online(true).setHomeType("none"));
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "Exception");
        }
        return dataList;
    }

    private static String fetchJson(RequestUrl request) {
        return fetchText(request, true);
    }

    public static String fetchText(RequestUrl request, boolean cacheResult) {
        try {
            // Either branch can return null, because NetworkClient returns null on a canRequest
            // refusal or a socket error. If the call throws, one uncached fetch is tried, and a
            // second failure gives "".
            return cacheResult ? NetworkClient.getCachedBody(request.build()) : NetworkClient.fetchString(request.build());
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "Exception");
            try {
                return NetworkClient.fetchString(request.build());
            } catch (Exception ex) {
                AppUtils.logError(ex, TAG, "Exception");
                return "";
            }
        }
    }

    public static String fetchRawText(RequestUrl request, boolean reportError) {
        try {
            // Skips the body cache and passes reportError through, so callers can keep failures
            // out of Crashlytics. It has the same single retry as fetchText.
            return NetworkClient.fetchData(request.build(), reportError);
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "Exception");
            try {
                return NetworkClient.fetchData(request.build(), reportError);
            } catch (Exception ex) {
                AppUtils.logError(ex, TAG, "Exception");
                return "";
            }
        }
    }

    public static List<Suggestion> getSuggestions(String input, int page) {
        List<Suggestion> dataArray = new ArrayList<>();
        try {
            // Unlike encodeKeyword, spaces stay encoded as "+".
            String encoded = URLEncoder.encode(input.trim(), "UTF-8");
            RequestUrl request = ServerConfig.getInstance().newSuggestionFactory()
                    .create(encoded)
                    .setPage(page);
            String response = fetchJson(request);

            if (!TextUtils.isEmpty(response)) {
                ObjectJson json = new Gson().fromJson(response, ObjectJson.getType(Suggestion.class));
                dataArray.addAll(json.getData());
            }

            // Replaced on every call that does not throw, even with an empty list. An exception
            // keeps the previous suggestions.
            suggestionCache = dataArray;

        } catch (Exception e) {
            AppUtils.logError(e, "getSuggestion", "Exception");
        }
        return dataArray;
    }

    private static boolean isNullOrEmpty(List<?> data) {
        return data == null || data.isEmpty();
    }

    private static boolean shouldUseLocalFallback(List<?> data) {
        // The bundled data is used only when the list is empty and the full-data preference is on.
        return isNullOrEmpty(data) && AppPreferences.getInstance().isFullDataEnabled();
    }

    // Loads collections and categories on a background thread.
    public static void loadCollectionsInBackground() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    AppUtils.log("loadCollectionOnThread ");
                    // Collections load before categories. Each call starts a new thread.
                    getCollections();
                    getCategories();
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                // This anonymous Thread has no target Runnable, so super.run() returns at once.
                super.run();
            }
        };
        thread.start();
    }

    private static List<Ringtone> copyList(List<Ringtone> list) {
        // The copy is shallow, so callers share Ringtone objects with the cache.
        return new ArrayList<>(list);
    }

    public static List<Ringtone> getRequestedRingtones() {
        try {
            if (isNullOrEmpty(requestedCache)) {
                List<Ringtone> temp = parseRingtones(ServerConfig.getInstance().newReqUrl());
                requestedCache = new ArrayList<>();
                for (Ringtone data : temp) {
                    // Each parsed ringtone is flagged as requested before it is cached.
                    requestedCache.add(data.setRequestedRing(true));
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception above is swallowed, and this guard ensures a non-null list is always
        // returned.
        if (isNullOrEmpty(requestedCache)) {
            requestedCache = new ArrayList<>();
        }
        return copyList(requestedCache);
    }
}
