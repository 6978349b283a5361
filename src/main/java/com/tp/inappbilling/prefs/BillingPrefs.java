/*
 * Keeps billing and promotion flags and timestamps in a preference store named "billing_pref".
 * Each value is exposed through getters and setters as a nullable Long, Integer or Boolean. Each
 * value lives in a PreferenceDelegate created in the constructor and is read or written together
 * with the KProperty at a fixed index of delegatedProperties. A process-wide instance is created
 * lazily by Companion.getInstance and can be replaced through setInstance.
 */
package com.tp.inappbilling.prefs;

import android.content.Context;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class BillingPrefs
extends BasePrefs {

    public static final Companion companion = new Companion();
    private static BillingPrefs instance;
    /**
     * Array positions fix the property each accessor passes: 0 lastCheckUserSubscription, 1
     * lastCheckVIPTime, 2 isActiveSaleOffFromConfig, 3 runningSaleOff, 4 lastSaleOffTime, 5
     * isActiveViewVIPUser, 6 isUserCareSaleOff, 7 isVip, 8 noelNotifyIndex, 9
     * isPendingSaleOffAlert, 10 isActiveNoel, 11 isFirstShowInviteVipWhenDownload. Reordering the
     * array means updating every index in the accessors.
     */
    static final KProperty[] delegatedProperties;
    private final PreferenceDelegate lastCheckUserSubscription;
    private final PreferenceDelegate lastCheckVip;
    private final PreferenceDelegate isActiveSaleOff;
    private final PreferenceDelegate isSaleOff;
    private final PreferenceDelegate lastSaleOffTime;
    private final PreferenceDelegate activeViewVip;
    private final PreferenceDelegate userCareSaleOff;
    private final PreferenceDelegate isVip;
    private final PreferenceDelegate noelNotifyIndex;
    private final PreferenceDelegate pendingSaleOffAlert;
    private final PreferenceDelegate isNoel;
    private final PreferenceDelegate firstShowIapDownload;

    static {
        // Property names here can differ from field names; for example the field isSaleOff pairs
        // with runningSaleOff at index 3.
        KProperty[] properties = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "lastCheckUserSubscription", "getLastCheckUserSubscription()Ljava/lang/Long;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "lastCheckVIPTime", "getLastCheckVIPTime()Ljava/lang/Long;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "isActiveSaleOffFromConfig", "isActiveSaleOffFromConfig()Ljava/lang/Boolean;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "runningSaleOff", "getRunningSaleOff()Ljava/lang/Boolean;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "lastSaleOffTime", "getLastSaleOffTime()Ljava/lang/Long;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "isActiveViewVIPUser", "isActiveViewVIPUser()Ljava/lang/Boolean;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "isUserCareSaleOff", "isUserCareSaleOff()Ljava/lang/Boolean;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "isVip", "isVip()Ljava/lang/Boolean;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "noelNotifyIndex", "getNoelNotifyIndex()Ljava/lang/Integer;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "isPendingSaleOffAlert", "isPendingSaleOffAlert()Ljava/lang/Boolean;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "isActiveNoel", "isActiveNoel()Ljava/lang/Boolean;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillingPrefs.class, "isFirstShowInviteVipWhenDownload", "isFirstShowInviteVipWhenDownload()Ljava/lang/Boolean;", 0))};
        delegatedProperties = properties;
    }

    public BillingPrefs(Context context) {
        super(context, "billing_pref");
        // Three flags default to true: isActiveSaleOff, isNoel and firstShowIapDownload. The
        // others start at false or 0. Each delegate is looked up by its key string, not by its
        // field name.
        this.lastCheckUserSubscription = this.longPreference("lastCheckUserSubscription", 0L);
        this.lastCheckVip = this.longPreference("last_check_vip", 0L);
        this.isActiveSaleOff = this.booleanPreference("isActiveSaleOff", true);
        this.isSaleOff = this.booleanPreference("isSaleOff", false);
        this.lastSaleOffTime = this.longPreference("lastSaleOffTime", 0L);
        this.activeViewVip = this.booleanPreference("active_view_vip", false);
        this.userCareSaleOff = this.booleanPreference("user_care_sale_off", false);
        this.isVip = this.booleanPreference("isVip", false);
        this.noelNotifyIndex = this.intPreference("noelNotifyIndex", 0);
        this.pendingSaleOffAlert = this.booleanPreference("pending_sale_off_alert", false);
        this.isNoel = this.booleanPreference("is_noel", true);
        this.firstShowIapDownload = this.booleanPreference("first_show_iap_download", true);
    }

    /**
     * Returns null until Companion.getInstance or setInstance has stored an instance.
     */
    public static final BillingPrefs getInstance() {
        return instance;
    }

    public static final void setInstance(BillingPrefs billingPrefs) {
        instance = billingPrefs;
    }

    /**
     * The context is used only by the call that creates the instance. Later calls return the
     * existing instance and ignore the context they are given.
     */
    public static final BillingPrefs getInstance(Context context) {
        return companion.getInstance(context);
    }

    public final Long getLastCheckUserSubscription() {
        // The delegate returns Object, so each getter casts it to the property's type and must
        // pass the index of the matching property.
        return (Long) this.lastCheckUserSubscription.getValue(this, delegatedProperties[0]);
    }

    public final Long getLastSaleOffTime() {
        return (Long) this.lastSaleOffTime.getValue(this, delegatedProperties[4]);
    }

    public final Boolean getRunningSaleOff() {
        // The field isSaleOff is exposed under the name runningSaleOff.
        return (Boolean) this.isSaleOff.getValue(this, delegatedProperties[3]);
    }

    public final Boolean isNoel() {
        return (Boolean) this.isNoel.getValue(this, delegatedProperties[10]);
    }

    public final Boolean isActiveSaleOff() {
        return (Boolean) this.isActiveSaleOff.getValue(this, delegatedProperties[2]);
    }

    public final Boolean isFirstShowIapDownload() {
        return (Boolean) this.firstShowIapDownload.getValue(this, delegatedProperties[11]);
    }

    public final Boolean isUserCareSaleOff() {
        return (Boolean) this.userCareSaleOff.getValue(this, delegatedProperties[6]);
    }

    public final Boolean isPendingSaleOffAlert() {
        return (Boolean) this.pendingSaleOffAlert.getValue(this, delegatedProperties[9]);
    }

    public final void setVip(Boolean bl) {
        this.isVip.setValue(this, delegatedProperties[7], bl);
    }

    public final void setUserCareSaleOff(Boolean value) {
        this.userCareSaleOff.setValue(this, delegatedProperties[6], value);
    }

    public final void setNoel(Boolean value) {
        this.isNoel.setValue(this, delegatedProperties[10], value);
    }

    public final void setActiveSaleOff(Boolean value) {
        this.isActiveSaleOff.setValue(this, delegatedProperties[2], value);
    }

    public final void setActiveViewVip(Boolean bl) {
        this.activeViewVip.setValue(this, delegatedProperties[5], bl);
    }

    public final void setFirstShowIapDownload(Boolean value) {
        this.firstShowIapDownload.setValue(this, delegatedProperties[11], value);
    }

    public final void setLastCheckUserSubscription(Long l) {
        this.lastCheckUserSubscription.setValue(this, delegatedProperties[0], l);
    }

    public final void setLastCheckVip(Long l) {
        // Uses slot 1, whose property is lastCheckVIPTime, for the value stored under key
        // "last_check_vip".
        this.lastCheckVip.setValue(this, delegatedProperties[1], l);
    }

    public final void setLastSaleOffTime(Long l) {
        this.lastSaleOffTime.setValue(this, delegatedProperties[4], l);
    }

    public final void setPendingSaleOffAlert(Boolean value) {
        this.pendingSaleOffAlert.setValue(this, delegatedProperties[9], value);
    }

    public final void setRunningSaleOff(Boolean bl) {
        this.isSaleOff.setValue(this, delegatedProperties[3], bl);
    }

    public static final class Companion {
        private Companion() {
        }

        public final BillingPrefs getInstance(Context context) {
            // Builds the instance only when none is stored, so after setInstance(null) the next
            // call builds a new one from its context.
            if (BillingPrefs.getInstance() == null) {
                BillingPrefs.setInstance(new BillingPrefs(context));
            }
            return BillingPrefs.getInstance();
        }
    }
}
