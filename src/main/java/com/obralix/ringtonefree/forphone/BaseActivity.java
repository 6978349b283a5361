/*
 * Base screen that manages one banner ad and, for subclasses that opt in, Google sign-in tied to
 * the billing account. Each resume calls refreshAds, which tears the banner down when ads are
 * removed and skips when it is hidden or already loaded. Otherwise it binds the ad views lazily
 * and loads only when there is a network and a random-ads turn. loadBannerAd either builds an
 * adaptive banner in code or loads the banner view from the layout; both listeners set
 * bannerLoaded on success and lead to hiding the banner on failure. A subscription LiveData writes
 * the remove-ads preference and destroys the ad, and billing events show dialogs, the sign-in ones
 * only when requiresLogin returns true.
 */
package com.obralix.ringtonefree.forphone;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obralix.ringtonefree.forphone.ads.AdsHelper;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.tp.inappbilling.auth.GoogleSignInHelper;
import com.tp.inappbilling.auth.SignInCallback;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.billing.BillingEvent;
import com.tp.inappbilling.ui.ErrorDialogFragment;
import com.tp.inappbilling.ui.LoadingController;

public abstract class BaseActivity extends BaseDialogActivity {

    private AdManagerAdView adManagerView = null;
    private ViewGroup adaptiveAdContainer;
    private View gmsAdsLayout = null;
    private View adLayout = null;
    private ViewGroup adViewContainer;
    /**
     * Makes the layout banner's listeners attach only once per view; destroyAd clears it.
     */
    private boolean listenersAttached = false;

    /**
     * Set by either success listener and never cleared in this class, so once a banner loads,
     * refreshAds does no further loading.
     */
    private boolean bannerLoaded;
    /**
     * Set by hideBannerAd and cleared by showAdLayout. While it is true, refreshAds stops before
     * loading.
     */
    private boolean bannerHidden;
    /**
     * Set at the start of every load and never cleared here; showOrLoadBanner reads it.
     */
    private boolean adRequested;
    /**
     * True when the ads style preference is "admob_validate". In that case a failed load hides the
     * banner at once and logs the failure.
     */
    private boolean admobValidate;

    /**
     * Created in setupObservers during onCreate, so showLoading and dismissLoading must not run
     * before onCreate.
     */
    private LoadingController loadingController;

    /**
     * Null unless requiresLogin returns true, which is why each sign-in path checks that first.
     */
    private GoogleSignInHelper signInHelper;

    private boolean adaptiveEnabled;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSignIn();
        setupObservers();
    }

    @Override
    public void onPause() {
        if (adManagerView != null) {
            adManagerView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (signInHelper != null) {
            signInHelper.release();
        }
        // The ad view is destroyed and the layout hidden before the superclass tears the activity
        // down.
        destroyAd();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view paused in onPause refreshes again.
        if (adManagerView != null) {
            adManagerView.resume();
        }
        // Runs on every resume, so a banner that failed or was skipped earlier gets another
        // chance. Once one has loaded, refreshAds returns early.
        refreshAds();
    }

    /**
     * Read only by loadAdaptiveBanner; the layout banner path uses the view found in the layout.
     */
    protected String getBannerUnitId() {
        return getString(R.string.admod_ad_list_banner_unit_id);
    }

    public void destroyAd() {
        // Cleared so that a later loadBannerAd attaches listeners to the layout banner view again.
        listenersAttached = false;
        if (adManagerView != null) {
            adManagerView.removeAllViews();
            adManagerView.destroy();
        }
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    protected void bindViews() {
        adLayout = findViewById(R.id.layout_ad);
        gmsAdsLayout = findViewById(R.id.layout_gms_ads);
        adViewContainer = findViewById(R.id.adViewContainer);
        adaptiveAdContainer = findViewById(R.id.adaptive_ad_view_banner);

        // Read only here, so a changed preference takes effect only when bindViews runs again.
        adaptiveEnabled = AppPreferences.getInstance().isAdaptiveBannerSupported();
    }

    public void refreshAds() {
        // When ads have been removed, the ad layout is hidden and the ad destroyed on every
        // resume.
        if (AppPreferences.getInstance().isRemoveAds()) {
            View layoutAd = findViewById(R.id.layout_ad);
            if (layoutAd != null) {
                layoutAd.setVisibility(View.GONE);
            }
            destroyAd();
            return;
        }
        if (bannerHidden) {
            return;
        }
        if (bannerLoaded) {
            return;
        }
        // adLayout is null until the first bind, so views are looked up lazily. If the layout
        // lacks them they stay null, and the bind repeats on each call.
        if (adLayout == null) {
            bindViews();
        }
        if (NetworkUtils.isNetworkAvailable(this)) {
            boolean isRandomAds = AppPreferences.getInstance().isRandomAdsTurn();
            // Without a random-ads turn nothing is loaded, and the layout's visibility is left as
            // it is.
            if (isRandomAds)
                loadBannerAd();
        } else if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public void hideAdLayout() {
        if (adLayout != null) {
            // Only a loaded banner is hidden. INVISIBLE keeps its space, and bannerHidden is not
            // set, so refreshAds is not blocked.
            if (bannerLoaded) {
                if (adLayout.getVisibility() != View.INVISIBLE) {
                    adLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    // Retries the banner once, then hides it on a second failure
    private void showOrLoadBanner() {
        // loadBannerAd sets adRequested before it sends a request, so a failure callback that
        // reaches here takes the hide branch. The load branch runs only if no request has been
        // made yet.
        if (!adRequested) {
            loadBannerAd();
        } else {
            hideBannerAd();
        }
    }


    protected void hideBannerAd() {
        // The flag keeps refreshAds from loading again until showAdLayout clears it; GONE also
        // frees the layout space.
        bannerHidden = true;
        if (adLayout != null) {
            if (adLayout.getVisibility() != View.GONE) {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    public void showAdLayout() {
        // Clears the block on refreshAds but does not load anything; the layout becomes visible
        // only when there is a network.
        bannerHidden = false;
        if (adLayout != null) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                if (adLayout.getVisibility() != View.VISIBLE) {
                    adLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void loadBannerAd() {
        adRequested = true;
        if (adViewContainer != null) {
            // The "show_tutorial_category" flag chooses GONE, which collapses the container, over
            // INVISIBLE, which keeps its space while the ad loads.
            if (AppPreferences.getInstance().getFlagWithDefault("show_tutorial_category", false)) {
                adViewContainer.setVisibility(View.GONE);
            } else {
                adViewContainer.setVisibility(View.INVISIBLE);
            }
        }
        admobValidate = "admob_validate".equals(AppPreferences.getInstance().getAdsStyle());
        // The adaptive path is used when it is enabled and its container exists. Otherwise the
        // fixed banner in gmsAdsLayout is used, and if neither exists nothing loads.
        if (adaptiveEnabled && adaptiveAdContainer != null) {
            adaptiveAdContainer.setVisibility(View.VISIBLE);
            // Posting puts the build on the container's message queue to run after the current
            // pass, since loadAdaptiveBanner sizes the ad from that container.
            adaptiveAdContainer.post(this::loadAdaptiveBanner);
        } else if (gmsAdsLayout != null) {
            adManagerView = gmsAdsLayout.findViewById(R.id.ad_detail);
            gmsAdsLayout.setVisibility(View.VISIBLE);
            // Listeners are attached once; repeat calls only send another loadAd below.
            if (!listenersAttached) {
                listenersAttached = true;
                adManagerView.setOnPaidEventListener(AdsHelper::trackAdRevenue);
                adManagerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        // Outside validate mode the failure goes through showOrLoadBanner, which
                        // finds adRequested already set.
                        if (!admobValidate) {
                            showOrLoadBanner();
                        } else {
                            hideBannerAd();

                            AnalyticsManager.getInstance().logEvent("e1_banner_fail_to_show");
                            AnalyticsTracker.getInstance().logAds("admob",
                                    "banner", "fail", adError.getCode());
                        }
                    }

                    @Override
                    public void onAdLoaded() {

                        AnalyticsManager.getInstance().logEvent("e1_banner_showed");
                        AnalyticsTracker.getInstance().logAds("admob",
                                "banner", "success",
                                9999);

                        // Stops refreshAds from reloading on later resumes.
                        bannerLoaded = true;

                        if (adLayout != null) {
                            adLayout.setVisibility(View.VISIBLE);
                        }
                        // Shows the layout only after an ad arrives, unlike the adaptive path,
                        // which shows its containers before loading.
                        gmsAdsLayout.setVisibility(View.VISIBLE);

                        super.onAdLoaded();
                    }
                });
            }
            adManagerView.loadAd(AdsHelper.buildAdRequest());
        }
    }

    /**
     * Runs posted on the adaptive container. It builds a fresh ad view with this screen's unit id,
     * attaches listeners, puts the view alone in the container, sizes it from the container and
     * requests an ad.
     */
    private void loadAdaptiveBanner() {
        try {
            // Each call builds a new ad view. The previous one is destroyed here, and removeAllViews
            // below drops it from the container.
            if (adManagerView != null) {
                adManagerView.destroy();
            }
            adManagerView = new AdManagerAdView(this);
            adManagerView.setAdUnitId(getBannerUnitId());

            adManagerView.setOnPaidEventListener(AdsHelper::trackAdRevenue);
            adManagerView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    AppUtils.logDebug("loadAdaptiveBanner onAdFailedToLoad " + adError.getMessage());
                    // The same GONE or INVISIBLE choice as in loadBannerAd.
                    if (AppPreferences.getInstance().getFlagWithDefault("show_tutorial_category", false)) {
                        adaptiveAdContainer.setVisibility(View.GONE);
                    } else {
                        adaptiveAdContainer.setVisibility(View.INVISIBLE);
                    }
                    if (!admobValidate) {
                        showOrLoadBanner();
                    } else {
                        // A failure after an earlier banner has loaded is ignored here, so an ad
                        // already shown is not hidden.
                        if (!bannerLoaded) {
                            hideBannerAd();

                            AnalyticsManager.getInstance().logEvent("e1_banner_fail_to_show");
                            AnalyticsTracker.getInstance().logAds("admob",
                                    "banner", "fail", adError.getCode());
                        }
                    }
                }

                @Override
                public void onAdLoaded() {

                    AnalyticsManager.getInstance().logEvent("e1_banner_showed");
                    AnalyticsTracker.getInstance().logAds("admob",
                            "banner", "success",
                            9999);

                    bannerLoaded = true;

                    super.onAdLoaded();
                }
            });
            if (adLayout != null) {
                adLayout.setVisibility(View.VISIBLE);
            }
            adaptiveAdContainer.setVisibility(View.VISIBLE);

            adaptiveAdContainer.removeAllViews();
            adaptiveAdContainer.addView(adManagerView);

            // The size is set after the view is in the container and before loadAd.
            AdSize adSize = AdsHelper.getAdaptiveBannerSize(this, adaptiveAdContainer);
            adManagerView.setAdSize(adSize);

            adManagerView.loadAd(AdsHelper.buildAdRequest());
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    protected void showLoading() {
        loadingController.showDialog();
    }

    protected void dismissLoading() {
        loadingController.dismissDialog();
    }

    /**
     * Hook for subclasses. With the default false, setupSignIn, onSignInClick and the sign-in
     * dialogs do nothing.
     */
    protected boolean requiresLogin() {
        return false;
    }

    protected void onSignInClick() {
        if (!requiresLogin()) return;

        // A null account value means signed out, so the click starts sign-in; otherwise it asks
        // the user to confirm signing out.
        if (BillingManager.getInstance().getAccountLiveData().getValue() == null) {
            showLoading();
            signInHelper.startSignIn();
            AnalyticsManager.getInstance().logEvent("e2_sign_in_click");
        } else {
            ErrorDialogFragment.newInstance(new ErrorDialogFragment.ActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    // Signs out of both the Google client and the billing account.
                    signInHelper.signOut();
                    BillingManager.getInstance().logout();
                    dialog.dismiss();

                    AnalyticsManager.getInstance().logEvent("e2_sign_out_success");
                    Toast.makeText(BaseActivity.this, R.string.logout_success_msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                }
            }).show(getSupportFragmentManager(), "log_out");
        }
    }

    private void setupSignIn() {
        if (!requiresLogin()) return;

        signInHelper = new GoogleSignInHelper(this, AppUtils.appId);
        signInHelper.setCallback(new SignInCallback() {
            @Override
            public void onSignInSuccess() throws InterruptedException {
                // Google sign-in alone does not close the loading dialog; onSignInResult closes it
                // once the account LiveData gets a non-null value.
                BillingManager.getInstance().loginServer();
            }

            @Override
            public void onSignInFailure(Throwable e) {
                loadingController.dismissDialog();
                Toast.makeText(BaseActivity.this, R.string.title_login_failed, Toast.LENGTH_SHORT).show();
            }
        });
        signInHelper.initClient();
        BillingManager.getInstance().getAccountLiveData().observe(this, this::onSignInResult);
    }

    private void onSignInResult(GoogleSignInAccount account) {
        // A null account, as after sign-out, leaves the dialog as it is.
        if (account != null) {
            loadingController.dismissDialog();
        }
    }

    private void setupObservers() {
        BillingManager.getInstance().getSubscribed().observe(this, isSub -> {
            // Storing the flag makes refreshAds hide ads on later resumes. A false value does not
            // reload anything by itself.
            AppPreferences.getInstance().setRemoveAds(isSub);
            if (isSub) {
                destroyAd();
            }
        });
        BillingManager.getInstance().getSubscriptionEvents().observe(this, this::showAuthStateDialog);
        loadingController = new LoadingController(this);
        getLifecycle().addObserver(loadingController);
    }

    /**
     * The login states return early without sign-in because signInHelper is then null.
     * Unauthorized (VIP expired), Failed and Error are shown on every screen.
     */
    private void showAuthStateDialog(BillingEvent state) {
        if (state instanceof BillingEvent.EmailRequired) {
            if (!requiresLogin()) return;
            dismissLoading();
            // Signing out first means the positive button starts a fresh sign-in.
            signInHelper.signOut();
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(new ErrorDialogFragment.ActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    signInHelper.startSignIn();
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                }
            });
            Bundle args = new Bundle();
            // The email is passed to the dialog under the "email" argument key.
            args.putString("email", ((BillingEvent.EmailRequired) state).getEmail());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "email_error");
        } else if (state instanceof BillingEvent.RequireRelogin) {
            if (!requiresLogin()) return;

            dismissLoading();
            signInHelper.signOut();

            ErrorDialogFragment.newInstance(new ErrorDialogFragment.ActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    signInHelper.startSignIn();
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                }
            }).show(getSupportFragmentManager(), "login_error");

        } else if (state instanceof BillingEvent.NotSubscribed) {
            // Unlike the two branches above, this one does not dismiss the loading dialog.
            if (!requiresLogin()) return;

            ErrorDialogFragment.newInstance(new ErrorDialogFragment.ActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    signInHelper.startSignIn();
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                }
            }).show(getSupportFragmentManager(), "invite_login");

        } else if (state instanceof BillingEvent.Unauthorized) {
            dismissLoading();

            ErrorDialogFragment.newInstance(new ErrorDialogFragment.ActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                    boolean openPage = BillingManager.getInstance().openPurchaseScreen(BaseActivity.this,
                            true, false, 6);
                    // The event is logged only when the purchase screen actually opened.
                    if (openPage) {
                        AnalyticsManager.getInstance().logEvent("e0_iap_view_vip_invite_expire");
                    }
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                }
            }).show(getSupportFragmentManager(), "vip_expired");

        } else if (state instanceof BillingEvent.Failed) {
            // Both buttons only dismiss the dialog, which just reports the failure.
            ErrorDialogFragment.newInstance(new ErrorDialogFragment.ActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onNegative(DialogFragment dialog) {
                    dialog.dismiss();
                }
            }).show(getSupportFragmentManager(), "get_vip_error");

        } else if (state instanceof BillingEvent.Error) {
            Toast.makeText(this, R.string.error_515_msg, Toast.LENGTH_SHORT).show();
            dismissLoading();
        }
    }
}
