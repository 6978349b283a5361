/*
 * Copies every setting of a CommonInfo object into AppPreferences under fixed string keys in one
 * chained write, then calls clearCache on the same preferences object. The settings include server
 * and storage addresses, ad counts and flags, notification scenarios and purchase options. The
 * values themselves are not checked, and a null commonInfo fails on the first getter.
 */
package com.obralix.ringtonefree.forphone.utils;

import com.obralix.ringtonefree.forphone.model.CommonInfo;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

public class CommonInfoValidator {

  public static void storeCommonInfo(CommonInfo commonInfo) {
    // Each putValue returns the object the next call is made on, so the chain runs in the order
    // written and clearCache comes only after the last value is stored. The stored names are the
    // string keys, not the getter names. Some keys differ from their getter, as getServerClt under
    // setting_domain_clt, getTimeDelayNotify under delayTimeNotify and isBackupMAX under
    // backup_applovin. Changing a key stores the value under a new name and leaves the old entry
    // untouched.
    AppPreferences.getInstance().putValue("setting_server", commonInfo.getServer())
        .putValue("ring_req_server", commonInfo.getReqServer())
        .putValue("setting_domain_clt", commonInfo.getServerClt())
        .putValue("setting_storage", commonInfo.getStorage())
        .putValue("ring_req_storage", commonInfo.getReqStorage())
        .putValue("notify_domain", commonInfo.getServerNtf())
        .putValue("await_send", commonInfo.getAwaitSend())
        .putValue("max_listen", commonInfo.getMaxListen())
        .putValue("ad_count", commonInfo.getAdCount())
        .putValue("reward_count", commonInfo.getRewardCount())
        .putValue("native_ad_count", commonInfo.getNativeAdCount())
        .putValue("STYLE_ADS", commonInfo.getTypeAds())
        .putValue("supportNative", commonInfo.isSupportNative())
        .putValue("supportInter", commonInfo.isSupportInter())
        .putValue("supportFanInter", commonInfo.isSupportFanInter())
        .putValue("support_app_lovin", commonInfo.isSupportApplovin())
        .putValue("support_app_lovin_inter", commonInfo.isSupportApplovinInter())
        .putValue("supportIronsrc", commonInfo.isSupportIronsrc())
        .putValue("support_adaptive_banner", commonInfo.isSupportAdaptiveBanner())
        .putValue("log_play", commonInfo.isLogPlay())
        .putValue("checkServer", commonInfo.isCheckServer())
        .putValue("play_handler", commonInfo.isPlayHandler())
        .putValue("keep_screen_on", commonInfo.isKeepScreenOn())
        .putValue("waitingShowNextInter", commonInfo.getWaitingShowInter())
        .putValue("supportOpenWeb", commonInfo.getSupportOpenWeb())
        .putValue("coordinator", commonInfo.isCoordinator())
        .putValue("inter_unit_id", commonInfo.getInterUnitId())
        .putValue("scenario_notify", commonInfo.getScenarioNotify())
        .putValue("delay_config_key", commonInfo.getDelayConfig())
        .putValue("latest_version_app", commonInfo.getLatestVersion())
        .putValue("update_pkg_name_key", commonInfo.getPackageName())
        .putValue("ha_servers_key", commonInfo.getHaServers())
        .putValue("ha_org_storage_key", commonInfo.getHaOrgStorage())
        .putValue("purchaseOption", commonInfo.getPurchaseOption())
        .putValue("invitePurchaseCount", commonInfo.getInvitePurchaseCount())
        .putValue("supportIab", commonInfo.isSupportIab())
        .putValue("subscribe_topic ", commonInfo.getSubscribeTopic())
        .putValue("delayTimeNotify", commonInfo.getTimeDelayNotify())
        .putValue("supportAppOpenAds", commonInfo.isSupportAppOpenAds())
        .putValue("waitingFirstOpen", commonInfo.getWaitingFirstOpen())
        .putValue("scenario_notify2", commonInfo.getScenarioNotifyv2())
        .putValue("count_down_session", commonInfo.getCountDownSession())
        .putValue("count_down_day_config", commonInfo.getCountDownDay())
        .putValue("country_rating", commonInfo.getCountryContentRating())
        .putValue("run_country_rating_t", commonInfo.isRunContentRatingT())
        .putValue("list_device_not_notify", commonInfo.getListDevicesNotNotify())
        .putValue("backup_applovin", commonInfo.isBackupMAX())
        .clearCache();
  }

}
