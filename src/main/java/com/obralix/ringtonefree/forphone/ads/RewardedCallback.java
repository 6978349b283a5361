/*
 * Lets a caller hear when a rewarded ad loads, grants its reward, or closes.
 */
package com.obralix.ringtonefree.forphone.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface RewardedCallback {
    void onRewardedAdLoaded();

    void onUserEarnedReward(RewardItem rewardItem);

    void onRewardedClosed();
}
