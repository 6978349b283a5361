/*
 * A bag of app-wide settings covering ad counts and flags, server and storage addresses,
 * notification options and timers. It can be built by newCommonInfo from stored preferences, or
 * filled field by field from JSON. Fields left unset keep their initial values, so those act as
 * defaults. The server and storage getters resolve null or empty values to ServerConfig fallbacks
 * at read time. Because of this, a stored blank never reaches callers of those getters.
 */
package com.obralix.ringtonefree.forphone.model;

import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommonInfo implements Serializable {
    /**
     * These DEFAULT_ constants seed waitingShowInter, waitingFirstOpen, countDownSession and
     * countDownDay below. They are public so other code can compare against the same starting
     * values.
     */
    public static final long DEFAULT_WAITING_SHOW_INTER = 60;
    public static final long DEFAULT_WAITING_FIRST_OPEN = 120;
    public static final int DEFAULT_COUNT_DOWN_SESSION = 30;
    public static final int DEFAULT_COUNT_DOWN_DAY = 50;

    /**
     * Builds an instance from preferences by chaining the setters that return this. Most keys fall
     * back to a ServerConfig value when absent. The two ha_ keys default to null, so getHaServers
     * and getHaOrgStorage can return null, since their getters add no fallback. setting_domain_clt
     * is read through getStringOrEmpty, so getServerClt resolves an empty value to getServer. The
     * coordinator flag defaults to true. Fields not set here, such as the ad counts, keep their
     * initial values.
     */
    public static CommonInfo newCommonInfo(AppPreferences preferences) {
        return new CommonInfo()
                .setServer(preferences.getServerUrl())
                .setHaServers(preferences.getString("ha_servers_key", null))
                .setHaOrgStorage(preferences.getString("ha_org_storage_key", null))
                .setReqServer(preferences.getString("ring_req_server", ServerConfig.fallbackServer))
                .setStorage(preferences.getString("setting_storage", ServerConfig.fallbackStorage))
                .setReqStorage(preferences.getString("ring_req_storage", ServerConfig.fallbackStorage))
                .setServerNtf(preferences.getString("notify_domain", ServerConfig.fallbackNotifyServer))
                .setServerClt(preferences.getStringOrEmpty("setting_domain_clt"))
                .setCoordinator(preferences.getFlagWithDefault("coordinator", true)
                );
    }

    /**
     * The plain counters and limits from here down to maxItems have no fallback logic: their
     * getters return them as stored, and these initial values apply whenever nothing else sets
     * them.
     */
    private int awaitSend = 60;
    private int maxListen = 5;
    private int adCount = 7;
    private int rewardCount = 0;
    private int nativeAdCount = 10;
    @Expose
    @SerializedName("listDevicesNotNotify")
    private String listDevicesNotNotify;
    @Expose
    @SerializedName("isActiveChristmasNotify")
    private boolean isActiveChristmasNotify;
    @Expose
    @SerializedName("isSaleOff")
    private boolean isSaleOff;
    /**
     * No initial value, so this is 0 unless set.
     */
    private int invitePurchaseCount;

    private int maxItems = 0;
    private long waitingShowInter = DEFAULT_WAITING_SHOW_INTER;
    /**
     * A boxed Long, so getLastUpdate can return null if this field is ever assigned null.
     */
    private Long lastUpdate = 1457836462781L;
    /**
     * The empty strings on serverNtf, serverClt, server, reqServer, storage and reqStorage are not
     * used as-is: their getters treat empty like null and substitute a fallback.
     */
    private String serverNtf = "";
    private String serverClt = "";
    private String typeAds = "random";
    private String server = "";
    private String reqServer = "";
    private String storage = "";
    private String reqStorage = "";
    private boolean supportInter = false;
    private boolean supportApplovin = false;
    private boolean supportApplovinInter = false;
    private boolean supportNative = false;
    private boolean supportFanInter = false;
    private boolean supportIronsrc = false;
    private boolean supportAdaptiveBanner = false;
    private boolean activeServer = false;
    /**
     * Initially true, and newCommonInfo also defaults it to true when the preference is missing.
     */
    private boolean isCoordinator = true;
    private boolean isPlayHandler = true;
    private boolean keepScreenOn = true;
    private String scenarioNotify = "";
    private String scenarioNotifyv2 = "";
    private boolean isCheckServer = true;
    private boolean isLogPlay = false;
    private boolean supportS3Default = false;
    private String supportOpenWeb = "";
    private String ifbCountries = "";
    private String delayCountries = "";
    private String urlStorageFailed = "";
    private String originStoragePattern = "";
    private String interUnitId = "";
    private String endpointMnt = "";

    private String delayConfig = "";
    private String latestVersion = "";
    private String packageName = "";
    private String haServers = "";
    private String haOrgStorage = "";
    /**
     * Starts as the literal "None" rather than empty, and getSubscribeTopic returns it unchanged.
     */
    private String subscribeTopic = "None";
    private int timeDelayNotify = 3;
    private String purchaseOption = "";
    private boolean supportIab = true;
    private boolean supportAppOpenAds = true;
    private long waitingFirstOpen = DEFAULT_WAITING_FIRST_OPEN;
    private int countDownSession = DEFAULT_COUNT_DOWN_SESSION;
    private int countDownDay = DEFAULT_COUNT_DOWN_DAY;
    private String countryContentRating = "";
    private boolean runContentRatingT = false;
    /**
     * No initial value, so getClassifyUsers returns null until setClassifyUsers runs or JSON
     * supplies it.
     */
    private ClassifyUsers classifyUsers;

    private boolean isBackupMAX = true;

    public int getAdCount() {
        return adCount;
    }

    public int getAwaitSend() {
        return awaitSend;
    }

    public ClassifyUsers getClassifyUsers() {
        return classifyUsers;
    }

    public int getCountDownDay() {
        return countDownDay;
    }

    public int getCountDownSession() {
        return countDownSession;
    }

    public String getCountryContentRating() {
        return countryContentRating;
    }

    public String getDelayConfig() {
        return delayConfig;
    }

    public String getDelayCountries() {
        return delayCountries;
    }

    public String getEndpointMnt() {
        return endpointMnt;
    }

    public String getHaOrgStorage() {
        return haOrgStorage;
    }

    public String getHaServers() {
        return haServers;
    }

    public String getIfbCountries() {
        return ifbCountries;
    }

    public String getInterUnitId() {
        return interUnitId;
    }

    public int getInvitePurchaseCount() {
        return invitePurchaseCount;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getListDevicesNotNotify() {
        return listDevicesNotNotify;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public int getMaxListen() {
        return maxListen;
    }

    public int getNativeAdCount() {
        return nativeAdCount;
    }

    public String getOriginStoragePattern() {
        return originStoragePattern;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseOption() {
        return purchaseOption;
    }

    /**
     * A null or empty value falls back to getServer(), which can itself fall back again. Example:
     * reqServer "" and server "" give ServerConfig.fallbackServer.
     */
    public String getReqServer() {
        return reqServer == null || reqServer.isEmpty() ? getServer() : reqServer;
    }

    /**
     * A null or empty value falls back to ServerConfig.fallbackStorage, the same fallback
     * getStorage uses.
     */
    public String getReqStorage() {
        return reqStorage == null || reqStorage.isEmpty() ? ServerConfig.fallbackStorage : reqStorage;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public String getScenarioNotify() {
        return scenarioNotify;
    }

    public String getScenarioNotifyv2() {
        return scenarioNotifyv2;
    }

    public String getServer() {
        // Empty counts as missing, so both "" and null give ServerConfig.fallbackServer.
        // getReqServer and getServerClt build on this method.
        return server == null || server.isEmpty() ? ServerConfig.fallbackServer : server;
    }

    public String getServerClt() {
        // This is a two-step fallback. For example, serverClt "" and server "" gives getServer(),
        // which then gives ServerConfig.fallbackServer. With serverClt "" and server "a", the
        // result is "a".
        return serverClt == null || serverClt.isEmpty() ? getServer() : serverClt;
    }

    /**
     * A null or empty value falls back to ServerConfig.fallbackNotifyServer.
     */
    public String getServerNtf() {
        return serverNtf == null || serverNtf.isEmpty() ? ServerConfig.fallbackNotifyServer : serverNtf;
    }

    public String getStorage() {
        // Null or empty gives ServerConfig.fallbackStorage.
        return storage == null || storage.isEmpty() ? ServerConfig.fallbackStorage : storage;
    }

    public String getSubscribeTopic() {
        return subscribeTopic;
    }

    public String getSupportOpenWeb() {
        return supportOpenWeb;
    }

    public int getTimeDelayNotify() {
        return timeDelayNotify;
    }

    public String getTypeAds() {
        return typeAds;
    }

    public String getUrlStorageFailed() {
        return urlStorageFailed;
    }

    public long getWaitingFirstOpen() {
        return waitingFirstOpen;
    }

    public long getWaitingShowInter() {
        return waitingShowInter;
    }

    public boolean isActiveChristmasNotify() {
        return isActiveChristmasNotify;
    }

    public boolean isActiveServer() {
        return activeServer;
    }

    public boolean isBackupMAX() {
        return isBackupMAX;
    }

    public boolean isCheckServer() {
        return isCheckServer;
    }

    public boolean isCoordinator() {
        return isCoordinator;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public boolean isLogPlay() {
        return isLogPlay;
    }

    public boolean isPlayHandler() {
        return isPlayHandler;
    }

    public boolean isRunContentRatingT() {
        return runContentRatingT;
    }

    public boolean isSaleOff() {
        return isSaleOff;
    }

    public boolean isSupportAdaptiveBanner() {
        return supportAdaptiveBanner;
    }

    public boolean isSupportAppOpenAds() {
        return supportAppOpenAds;
    }

    public boolean isSupportApplovin() {
        return supportApplovin;
    }

    public boolean isSupportApplovinInter() {
        return supportApplovinInter;
    }

    public boolean isSupportFanInter() {
        return supportFanInter;
    }

    public boolean isSupportIab() {
        return supportIab;
    }

    public boolean isSupportInter() {
        return supportInter;
    }

    public boolean isSupportIronsrc() {
        return supportIronsrc;
    }

    public boolean isSupportNative() {
        return supportNative;
    }

    public boolean isSupportS3Default() {
        return supportS3Default;
    }

    public void setActiveChristmasNotify(boolean activeChristmasNotify) {
        isActiveChristmasNotify = activeChristmasNotify;
    }

    public void setClassifyUsers(ClassifyUsers classifyUsers) {
        this.classifyUsers = classifyUsers;
    }

    /**
     * This setter and the other setters returning CommonInfo allow the chain in newCommonInfo. The
     * void setters cannot be chained.
     */
    public CommonInfo setCoordinator(boolean coordinator) {
        isCoordinator = coordinator;
        return this;
    }

    public CommonInfo setHaOrgStorage(String haOrgStorage) {
        this.haOrgStorage = haOrgStorage;
        return this;
    }

    public CommonInfo setHaServers(String haServers) {
        this.haServers = haServers;
        return this;
    }

    public CommonInfo setReqServer(String reqServer) {
        this.reqServer = reqServer;
        return this;
    }

    public CommonInfo setReqStorage(String reqStorage) {
        this.reqStorage = reqStorage;
        return this;
    }

    public void setSaleOff(boolean saleOff) {
        isSaleOff = saleOff;
    }

    public CommonInfo setServer(String server) {
        this.server = server;
        return this;
    }

    public CommonInfo setServerClt(String serverClt) {
        this.serverClt = serverClt;
        return this;
    }

    public CommonInfo setServerNtf(String serverNtf) {
        this.serverNtf = serverNtf;
        return this;
    }

    public CommonInfo setStorage(String storage) {
        this.storage = storage;
        return this;
    }
}
