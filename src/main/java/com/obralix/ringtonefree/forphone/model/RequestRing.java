/*
 * A data holder for a ringtone request: title, singer, contact email, device and app identifiers,
 * and language. It is built through setters that return this so a caller can chain them.
 */
package com.obralix.ringtonefree.forphone.model;

public class RequestRing {
    /**
     * These fields stay null until their setters run.
     */
    private String title, singer, email, mobileId, uFCMToken, appId, lang;
    /**
     * Only the type has an initial value, "new", which stays unless setType changes it.
     */
    private String type = "new";

    public String getAppId() {
        return appId;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The FCM token accessors both use the field uFCMToken, whose name does not match the
     * getFCMToken and setFCMToken method names.
     */
    public String getFCMToken() {
        return uFCMToken;
    }

    public String getLang() {
        return lang;
    }

    public String getMobileId() {
        return mobileId;
    }

    public String getSinger() {
        return singer;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public RequestRing setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public RequestRing setEmail(String email) {
        this.email = email;
        return this;
    }

    public RequestRing setFCMToken(String fcmToken) {
        this.uFCMToken = fcmToken;
        return this;
    }

    public RequestRing setLang(String lang) {
        this.lang = lang;
        return this;
    }

    public RequestRing setMobileId(String mobileId) {
        this.mobileId = mobileId;
        return this;
    }

    public RequestRing setSinger(String singer) {
        this.singer = singer;
        return this;
    }

    public RequestRing setTitle(String title) {
        this.title = title;
        return this;
    }

    public RequestRing setType(String type) {
        this.type = type;
        return this;
    }
}
