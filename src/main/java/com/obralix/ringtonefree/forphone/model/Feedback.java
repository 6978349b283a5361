/*
 * A data holder for a user feedback submission: contact email, text, type, star rating and device
 * and app identifiers. It is filled through setters that each return this, so a caller can build
 * it in one chained expression.
 */
package com.obralix.ringtonefree.forphone.model;

public class Feedback {
    /**
     * Each field here stays null until its setter runs, since none has an initial value.
     */
    private String email, content, type, mobileId, uFCMToken, appId, country, deviceInfo;
    /**
     * Only a setter exists for the rating, and it defaults to 0 if never set.
     */
    private int star;

    public String getAppId() {
        return appId;
    }

    public String getContent() {
        return content;
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The getter name drops the field's leading "u": getFCMToken and setFCMToken both use
     * uFCMToken.
     */
    public String getFCMToken() {
        return uFCMToken;
    }

    public String getMobileId() {
        return mobileId;
    }

    public String getType() {
        return type;
    }

    public Feedback setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public Feedback setContent(String content) {
        this.content = content;
        return this;
    }

    public Feedback setCountry(String country) {
        this.country = country;
        return this;
    }

    public Feedback setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public Feedback setEmail(String email) {
        this.email = email;
        return this;
    }

    public Feedback setFCMToken(String fcmToken) {
        this.uFCMToken = fcmToken;
        return this;
    }

    public Feedback setMobileId(String mobileId) {
        this.mobileId = mobileId;
        return this;
    }

    public Feedback setStar(int star) {
        this.star = star;
        return this;
    }

    public Feedback setType(String type) {
        this.type = type;
        return this;
    }
}
