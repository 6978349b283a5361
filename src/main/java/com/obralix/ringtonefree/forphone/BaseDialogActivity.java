/*
 * Base activity for the app's screens. onCreate locks portrait, sets up billing, a sale popup, a
 * crash handler and broadcast receivers, then hands off to the subclass's initContent. Lifecycle
 * callbacks share an app-open ad flag: onStop sets "showAppOpenAds" when the whole app has left
 * the foreground, and onRestart consumes it. The permission helpers check and request storage,
 * contacts and write-settings access, branching on SDK level. A chain of rate, invite and feedback
 * dialogs is built by showRateDialog and advanced by the RateListener callbacks, with one
 * currentDialog field holding the latest dialog.
 */
package com.obralix.ringtonefree.forphone;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.obralix.ringtonefree.forphone.ads.AdsHelper;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.dialogs.DialogContactPermissionConfirm;
import com.obralix.ringtonefree.forphone.dialogs.DialogPermissionConfirm;
import com.obralix.ringtonefree.forphone.model.Collection;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.service.OriginStorageManager;
import com.obralix.ringtonefree.forphone.ui.rate.FeedbackAppLayout;
import com.obralix.ringtonefree.forphone.ui.rate.FeedbackHardToUseLayout;
import com.obralix.ringtonefree.forphone.ui.rate.InviteRateAppLayout;
import com.obralix.ringtonefree.forphone.ui.rate.PopupFeedbackThankyou;
import com.obralix.ringtonefree.forphone.ui.rate.PopupToRequestOrSearch;
import com.obralix.ringtonefree.forphone.ui.rate.PopupToRequestRing;
import com.obralix.ringtonefree.forphone.ui.rate.RateAppLayout;
import com.obralix.ringtonefree.forphone.ui.rate.RateAppOnStoreLayout;
import com.obralix.ringtonefree.forphone.ui.rate.RateListener;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.core.AccountHelper;
import com.tp.inappbilling.prefs.BillingPrefs;
import com.tp.inappbilling.ui.popup.BasePopup;
import com.tp.inappbilling.ui.popup.Popup;
import com.tp.inappbilling.ui.popup.SalePopup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.common.utils.LinkUtils;

/**
 * Subclasses must implement initContent and may override onForegroundAgain and
 * shouldRegisterSaleReceiver. The rate and feedback views call back into this activity through the
 * RateListener methods.
 */
public abstract class BaseDialogActivity extends AppCompatActivity implements RateListener {

    /**
     * Used for pre-Q storage checks and for requests with code 111. hasAllPermissions skips
     * MODIFY_AUDIO_SETTINGS, so only the other three entries decide the check.
     */
    protected static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS,Manifest.permission.RECEIVE_BOOT_COMPLETED};
    /**
     * checkPermissionsForRequest routes this code to the contacts branch and to the write-settings
     * check.
     */
    protected final int contactsRequestCode = 102;
    protected final int storageRequestCode = 103;
    /**
     * Before Q, the contacts flow asks for contacts and storage together. From Q on, only
     * contactPermissions below is used.
     */
    protected final String[] contactsAndStoragePermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    protected final String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    /**
     * Static, so the value is shared by every screen. After "don't find content" feedback it
     * selects dialog 7 when true and dialog 8 when false, and it is logged as 1 or 0.
     */
    public static boolean hasFeedbackFlag = false;
    protected static boolean hasFeedbackFlagSecond = false;
    /**
     * Set by ShowInviteDialogReceiver. It must be non-empty for showRateOrInviteDialog to schedule
     * the invite. onSend defaults it to "RateApp" when sending feedback, then clears it.
     */
    protected String typeFeedback = null;
    protected ProgressBar progressBar;
    /**
     * Overwritten by each showRateDialog call, so the callbacks only ever dismiss the most
     * recently built dialog.
     */
    private AlertDialog currentDialog;
    /**
     * Receivers added through registerTrackedReceiver are stored here and unregistered together in
     * onDestroy. Being a set, the same instance is stored only once.
     */
    private final Set<BroadcastReceiver> registeredReceivers = new HashSet<>();
    private BroadcastReceiver saleReceiver;
    private Popup loadingDialog;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity. It runs
     * the delayed invite, which onDestroy can then cancel.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Kept in a field so that onDestroy can remove exactly this posted instance.
     */
    private final Runnable showInviteRunnable = () -> showInviteDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs before initContent, so subclass setup code sees the billing manager already
        // initialised.
        BillingManager.initInstance(MainApplication.getInstance(), AppUtils.appId, getString(R.string.app_name));

        initContent(savedInstanceState);
        // A popup with a 10000 ms duration. Its action opens the purchase screen, and only when
        // that call returns true does it mark the VIP view as active and log the event.
        loadingDialog = new SalePopup(this)
                .setDuration(10000L)
                .setListener(new SalePopup.Listener() {
                    @Override
                    public void onAction(BasePopup popup) {
                        if (BillingManager.getInstance().openPurchaseScreen(BaseDialogActivity.this, true, true, 4)) {
                            BillingPrefs.getInstance(BaseDialogActivity.this).setActiveViewVip(Boolean.TRUE);
                            AnalyticsManager.getInstance().logEvent("e0_iap_view_vip_noti_sale_in_app");
                        }
                    }
                });

        // The current default handler is wrapped only once. The instanceof check stops each new
        // activity's onCreate from wrapping the wrapper again and nesting handlers.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(currentHandler instanceof CrashRestartHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(currentHandler));
        }

        AppUtils.setupActivity(this);

        // The invite trigger receiver is registered on every screen except StartActivity and
        // DetailActivity. The invite-approved receiver below is registered on every screen. Both
        // are tracked, so onDestroy unregisters them.
        if (!(this instanceof StartActivity)) { // except Start
            if (!(this instanceof DetailActivity)) { // except Detail
                IntentFilter filter = new IntentFilter();
                filter.addAction("ShowDialogInviteReceiver");
                BroadcastReceiver showInviteDialogReceiver = new ShowInviteDialogReceiver();
                registerTrackedReceiver(showInviteDialogReceiver, new IntentFilter(filter));
            }
        }
        registerTrackedReceiver(new InviteApprovedReceiver(), new IntentFilter("confirmInviteCut"));

    }

    @Override
    public void onBackPressed() {
        // Clears the app-open ad flag and releases the shared player before the default back
        // handling runs.
        AppPreferences.getInstance().setFlag("showAppOpenAds", false);
        RingtonePlayer.getInstance().release();
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MainApplication.getInstance().scheduleMinuteTick(true);
        // Subclass hook, called after the minute tick is restarted and before the ad checks.
        onForegroundAgain();
        // Handle App Open Ad
        if (AppPreferences.getInstance().isRemoveAds()) return;
        if (this instanceof SplashActivity) return;
        boolean isAppOpenAdFlagOn = AppPreferences.getInstance().getFlag("showAppOpenAds");
        if (AppPreferences.getInstance().isAppOpenAdsSupported() && isAppOpenAdFlagOn
                && MainApplication.getInstance().isNotificationsEnabled()
                && !MainApplication.getInstance().isSubscribed()
        ) {
            // onRestart already runs on the main thread, so runOnUiThread runs the action at once.
            // The flag is then reset, so one trip to the background gives at most one ad.
            runOnUiThread(AdsHelper::showAppOpenAd);
            AppPreferences.getInstance().setFlag("showAppOpenAds", false);
        }
    }

    /** Called when the screen comes back after it was stopped. */
    protected void onForegroundAgain() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);

        // Interstitials are turned back on at each resume unless ads were removed, and a forced
        // refresh is requested either way.
        if (!AppPreferences.getInstance().isRemoveAds()) getAppInstance().setInterstitialEnabled(true);
        getAppInstance().setForceRefresh(true);

        OriginStorageManager.getInstance().resume();

        // Runs on every resume. It only posts the invite when all of its conditions hold.
        showRateOrInviteDialog();

        // The sale receiver is registered on each resume and unregistered in onPause, so sale
        // broadcasts only reach a visible screen. It is kept out of registeredReceivers.
        if (shouldRegisterSaleReceiver()) {
            saleReceiver = new SaleOffReceiver();
            registerAppReceiver(saleReceiver, new IntentFilter("sale_off_in_app"));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The sale popup is closed whenever the screen stops.
        loadingDialog.dismiss();

        // When another of the app's activities has taken over, the process is still foreground and
        // the tick keeps running. It stops only when no process with this uid is foreground.
        if (!isAppInForeground()) {
            MainApplication.getInstance().scheduleMinuteTick(false);
        }

        // Handle App Open Ad
        if (AppPreferences.getInstance().isRemoveAds()) return;
        // The flag is set only when the whole app has gone to the background with interstitials
        // enabled. Moving between the app's own screens leaves it as it is.
        if (!isAppInForeground() && getAppInstance().isInterstitialEnabled()) {
            AppPreferences.getInstance().setFlag("showAppOpenAds", true);
        }
    }

    @Override
    protected void onDestroy() {
        loadingDialog.destroy();
        // Each tracked receiver is unregistered on its own. A failure, such as a receiver that is
        // already unregistered, is logged so the loop continues and super.onDestroy still runs.
        if (!registeredReceivers.isEmpty()) {
            for (BroadcastReceiver receiver : registeredReceivers) {
                if (receiver != null) {
                    try {
                        AppUtils.log("unregisterReceiver " + receiver.getClass());
                        unregisterReceiver(receiver);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            }
        }
        registeredReceivers.clear();
        // Cancels a pending invite so that showRateDialog can't run after the activity is
        // destroyed.
        mainHandler.removeCallbacks(showInviteRunnable);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        if (null != saleReceiver) {
            unregisterReceiver(saleReceiver);
        }

        RingtonePlayer.getInstance().pause();
        OriginStorageManager.getInstance().pause();

        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTouchEvent only gets events that no view consumed. Each one with exactly four pointers
        // raises the static counter; for example, the fifth such event brings it to 5, which turns
        // debugging on and sets the system property.
        int pointerCount = event.getPointerCount();
        if (pointerCount == 4) {
            AppUtils.touchCount++;
            if (AppUtils.touchCount >= 5) {
                AppUtils.debugEnabled = true;
                System.setProperty("atlc", "true");
            }
        }
        return super.onTouchEvent(event);
    }

    /** Init main content need to process for each screen. */
    protected abstract void initContent(Bundle savedInstanceState);

    /** Return true if has permission, otherwise return false. */
    protected boolean checkStoragePermission() {
        // Request code 0 takes every branch: the pre-Q storage request and the write-settings
        // request.
        return checkPermissionsForRequest(0);
    }

    /** Return TRUE if has permission, otherwise return FALSE. */
    public boolean checkPermissionsForRequest(int requestCode) {
        // Returns true when nothing was requested, and always true below M. Example on API 28 with
        // code 0, storage missing and canWrite false: storage is requested with code 111, the
        // write-settings screen opens, and the result is false. Contacts requests don't change
        // requestingPermission, so the result reflects only the storage and write-settings
        // requests.
        boolean requestingPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (requestCode == 111
                        || requestCode == 0) {
                    if (!hasStoragePermission(this)) {
                        // Request storage permissions
                        ActivityCompat.requestPermissions(this, storagePermissions, 111);
                        requestingPermission = true;
                    }
                } else if (requestCode == contactsRequestCode) {
                    if (!checkPermissionsWithDialog(false, false)) {
                        ActivityCompat.requestPermissions(this, contactsAndStoragePermissions, contactsRequestCode);
                    }
                }

                // Codes 222, 0 and contactsRequestCode all need the system write-settings grant.
                if (!Settings.System.canWrite(this) && (requestCode == 222
                        || requestCode == 0
                        || requestCode == contactsRequestCode)) {
                    requestWriteSettings();
                    requestingPermission = true;
                }

            } else {
                // From Q on, the write-settings grant is checked for every request code. Contacts
                // are only requested once that grant exists.
                if (!Settings.System.canWrite(this)) {
                    requestingPermission = true;
                    requestWriteSettings();
                } else if (requestCode == contactsRequestCode) {
                    if (!checkPermissionsWithDialog(false, false)) {
                        ActivityCompat.requestPermissions(this, contactPermissions, contactsRequestCode);
                    }
                }
            }
        }

        return !requestingPermission;
    }

    public MainApplication getAppInstance() {
        // Casts the activity's application, falling back to the singleton when it is null.
        MainApplication app = (MainApplication) getApplication();
        if (app == null) return MainApplication.getInstance();
        else return app;
    }

    public void keepScreenOn() {
        // The window flag is only touched when the keep-screen-on preference is enabled.
        // clearKeepScreenOn below mirrors this.
        if (AppPreferences.getInstance().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void clearKeepScreenOn() {
        if (AppPreferences.getInstance().isKeepScreenOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setAnimFakeAlarm(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fake_alarm);
        view.setAnimation(animation);
    }

    public void setAnimFakeCall(View view) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fake_call);
        view.setAnimation(animation);
    }

    protected boolean checkContactPermissionWithDialog(boolean canOpenPopup) {
        return checkPermissionsWithDialog(canOpenPopup, true);
    }

    /**
     * Below M this always returns true. From Q on it checks contacts only, and before Q contacts
     * plus storage. With isCheckSettingChanged it also needs canWrite. When the result is false
     * and canOpenPopup is set, it opens the contact permission confirm screen.
     */
    protected boolean checkPermissionsWithDialog(boolean canOpenPopup, boolean isCheckSettingChanged) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                result = hasAllPermissions(this, contactPermissions);
            } else {
                result = hasAllPermissions(this, contactsAndStoragePermissions);
            }

            /*WRITE_SETTINGS*/
            if (result && isCheckSettingChanged) {
                result = Settings.System.canWrite(this);
            }

            if (canOpenPopup && !result) {
                startActivity(new Intent(this, DialogContactPermissionConfirm.class));
            }
        }
        return result;
    }

    /** Return TRUE if a permission is missing and the confirm screen was opened, otherwise return FALSE. */
    protected boolean checkWriteSettingsPermission() {
        boolean requestingPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this) || !hasStoragePermission(this)) {
                requestingPermission = true;
                startActivity(new Intent(this, DialogPermissionConfirm.class));
            }
        }
        return requestingPermission;
    }

    protected boolean hasStoragePermission(Context context) {
        // From Q on, storage is reported as granted without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return hasAllPermissions(context, storagePermissions);
    }

    /**
     * Returns true below M or for a null context. The first permission that isn't granted, other
     * than MODIFY_AUDIO_SETTINGS, ends the loop with false.
     */
    protected boolean hasAllPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != context) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED && !permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the system write-settings page for this package with request code 222, the same code
     * checkPermissionsForRequest treats as write-settings only. Any failure to start it is logged.
     */
    protected void requestWriteSettings() {
        try {
            Intent run = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            run.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            run.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(run, 222);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /** True while the rate/feedback dialog is on screen. */
    protected boolean isFeedbackShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    protected void showLoadingOrSaleDialog() {
        // Subscribers never see the popup. Otherwise AccountHelper decides, and an exception from
        // show() is logged instead of thrown.
        if (BillingManager.getInstance().isSubscribed()) return;
        if (AccountHelper.shouldShowSaleOffAlert(this)) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    protected void showProgress() {
        // progressBar is left to subclasses to assign, and screens without one are skipped by the
        // null check.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showInviteDialog() {
        // Type 1 is the invite dialog, the first step of the rate chain.
        showRateDialog(1, null);
    }

    protected boolean shouldRegisterSaleReceiver() {
        // Subclasses return false to skip the sale receiver in onResume and onPause.
        return true;
    }

    /** Handle event on tap tab */
    protected void openMyDownloads() {
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
        // typeFeedback is only passed on while an invite is pending.
        Intent it = new Intent(getApplicationContext(), MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("fragmentId", "MyDownloadScreen");
        if (getAppInstance().isInvitePending()) it.putExtra("TypeFeedbackKey", typeFeedback);
        getApplicationContext().startActivity(it);
        MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.DOWNLOAD);
    }

    /** Handle event on tap tab */
    protected void openFavorites() {
        Intent it = new Intent(getApplicationContext(), MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("fragmentId", "MyFavoriteScreen");
        getApplicationContext().startActivity(it);
        MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.FAVORITE);
    }

    /**
     * Types 1 to 8 map to the invite, rate, store, feedback, hard-to-use, thank-you, request and
     * request-or-search views. Each view's callback is this activity, so its buttons come back
     * through onSend with a type. Any other type leaves view null and the dialog is built with no
     * content.
     */
    private void showRateDialog(int type, Bundle bundle) {
        final AlertDialog.Builder d = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = null;
        if (type == 1) {
            AnalyticsTracker.getInstance().logEvent("e2_rate_popup_invite_show", 1);
            AnalyticsManager.getInstance().logEvent("e2_rate_popup_invite_show");
            view = inflater.inflate(R.layout.dialog_invite_rate_app, null);
            ((InviteRateAppLayout) view).setCallback(this);
        } else if (type == 2) {
            view = inflater.inflate(R.layout.dialog_rate_app, null);
            ((RateAppLayout) view).setCallback(this);
        } else if (type == 3) {
            view = inflater.inflate(R.layout.dialog_invite_rate_store, null);
            ((RateAppOnStoreLayout) view).setCallback(this);
        } else if (type == 4) {
            view = inflater.inflate(R.layout.dialog_feedback_app, null);
            FeedbackAppLayout feedbackAppLayout = (FeedbackAppLayout) view;
            feedbackAppLayout.setCallback(this);
            feedbackAppLayout.setRateStatus(bundle);
        } else if (type == 5) {
            view = inflater.inflate(R.layout.dialog_feedback_hard_to_use, null);
            ((FeedbackHardToUseLayout) view).setCallback(this);
        } else if (type == 6) {
            view = inflater.inflate(R.layout.popup_feedback_thankyou, null);
            ((PopupFeedbackThankyou) view).setCallback(this);
        } else if (type == 7) {
            view = inflater.inflate(R.layout.popup_feedback_to_request_ring, null);
            ((PopupToRequestRing) view).setCallback(this);
        } else if (type == 8) {
            view = inflater.inflate(R.layout.popup_feedback_to_request_or_search, null);
            ((PopupToRequestOrSearch) view).setCallback(this);
        }
        d.setView(view);

        currentDialog = d.create();
        // Outside touches don't close it, so it normally ends through the view callbacks.
        currentDialog.setCanceledOnTouchOutside(false);

        if (type == 1) {
            // The invite dialog gets its window animation set before show().
            currentDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        currentDialog.show();

        // The invite dialog gets a transparent window background, and the others get the rate
        // dialog drawable.
        if (type == 1) {
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            currentDialog.getWindow().setBackgroundDrawable(getDrawable(R.drawable.bg_dialog_rate_app));
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width is 85% of the screen, for example 1080 px gives 918 px, and the height wraps the
        // content.
        int pxWidth = (int) (displayMetrics.widthPixels * 0.85);
        currentDialog.getWindow().setLayout(pxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Moves the chain along: 1 goes to 2; 2 goes to 3 or 4; 3 opens the store; 4 sends feedback,
     * then shows 6, 7/8 or 5; 5 goes to 6; 6 ends; 7 and 8 open the request screen. The current
     * dialog is dismissed first, so only the next one is on screen.
     */
    @Override
    public void onSend(int type, Bundle bundle) {
        // dialog confirm or rate
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        switch (type) {
            case 1: /*InviteRateView, confirm invite*/
                showRateDialog(2, null);
                break;
            case 2: /*RateAppLayout, confirm rate*/
                // Types 2 and 4 read from bundle, so the view must pass one.
                boolean isRate = bundle.getBoolean("RateStarKey", false);
                Bundle arr = new Bundle();
                if (isRate) {
                    AnalyticsManager.getInstance().logEvent("e2_rate_popup_rate_5_star");
                    AnalyticsTracker.getInstance().logEventOnce("e2_rate_popup_rate_5_star");
                    showRateDialog(3, arr);
                } else {
                    arr.putString("RateStatusKey", bundle.getString("RateStatusKey"));
                    arr.putInt("StarCountKey", bundle.getInt("StarCountKey"));
                    // Stores true for fewer than 4 stars. For example, 3 stars stores true, logs
                    // "e2_rate_popup_rate_3_star" and opens dialog 4 with StarCountKey 3. A stored
                    // true stops showRateOrInviteDialog from offering the invite again.
                    AppPreferences.getInstance().putValue("rate_app_key", bundle.getInt("StarCountKey") < 4);
                    String nameAction = String.format("e2_rate_popup_rate_%s_star", bundle.getInt("StarCountKey"));
                    AnalyticsManager.getInstance().logEvent(nameAction);
                    AnalyticsTracker.getInstance().logEventOnce(nameAction);
                    showRateDialog(4, arr);
                }
                break;
            case 3: /* goto GG Play*/
                AnalyticsManager.getInstance().logEvent("e2_rate_app_play_store");
                AnalyticsTracker.getInstance().logEventOnce("e2_rate_app_play_store");
                // After the store step, rate_app_key is true, which blocks later invites.
                AppPreferences.getInstance().putValue("rate_app_key", true);
                LinkUtils.openStorePage(this, getPackageName());
                break;
            case 4: /* send feedback*/
                String content = bundle.getString("FeedbackContentKey");
                int feedbackStar = bundle.getInt("FeedbackStarKey", 0);
                boolean isClickHardToUseKey = bundle.getBoolean("ClickFeedbackHardToUseKey", false);
                boolean isClickDontFindContentKey = bundle.getBoolean("ClickFeedbackDontFindContentKey", false);
                // typeFeedback falls back to "RateApp" for the send, then is cleared below so the
                // next feedback doesn't reuse it.
                if (TextUtils.isEmpty(typeFeedback)) typeFeedback = "RateApp";
                AppUtils.log(">>>>> Feedback: " + content);
                AppUtils.log(">>>>> Type: " + typeFeedback);
                AppUtils.log(">>>>> starFeedback: " + feedbackStar);

                RingtoneRepository.sendFeedback(content, "", typeFeedback, feedbackStar);

                typeFeedback = null;
                // With neither option clicked, the thank-you dialog follows. If both are set,
                // "don't find content" wins over "hard to use", since it is tested first.
                if (!isClickHardToUseKey && !isClickDontFindContentKey)
                    showRateDialog(6, null);

                if (isClickDontFindContentKey) {
                    // Sets the home tab to the no-content tab before choosing dialog 7 or 8 from
                    // hasFeedbackFlag.
                    MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.NOCONTENT);
                    AnalyticsManager.getInstance().logEvent("e2_feedback_no_content");
                    AnalyticsTracker.getInstance().logFeedbackNoContent(hasFeedbackFlag ? 1 : 0, hasFeedbackFlagSecond ? 1 : 0);
                    showRateDialog(hasFeedbackFlag ? 7 : 8, null);
                } else if (isClickHardToUseKey) {
                    showRateDialog(5, null);
                }

                break;
            case 5: /*FeedbackHardToUseLayout , Feedback thank you*/
                showRateDialog(6, null);
                break;
            case 6: /*Feedback thank you */

                // The thank-you dialog was already dismissed above, so nothing more is done.
                break;
            case 7: /*Request: Open Request Ring*/
            case 8: /*Request/Search: Open Request Ring*/
                // Both request dialogs lead to the same screen.
                openRequestRingtone();
                break;
        }
    }

    @Override
    public void onDismiss(int type) {
        // dialog confirm or rate
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    @Override
    public void onClose(int type) {
        // dialog confirm or rate
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    private void openStoreWithReferrer(String trackerName) {
        try {
            // The store app's page first; the fallback below opens the web store's.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.techpro.cutringtone&referrer=utm_source%3Dtpcom%26utm_medium%3D=invitecut%26utm_campaign%3D" + trackerName));
            // Only ActivityNotFoundException triggers the web fallback. trackerName is appended to
            // the referrer as given.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            AppUtils.logException(anfe, "ActivityNotFoundException: ");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.techpro.cutringtone&referrer=utm_source%3Dtpcom%26utm_medium%3D=invitecut%26utm_campaign%3D" + trackerName));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    protected void openRequestRingtone() {
        // The player is stopped before the request screen opens.
        RingtonePlayer.getInstance().stop();
        Intent it = new Intent(getApplicationContext(), RequestRingtoneActivity.class);
        startActivity(it);
    }

    /**
     * Tracks the receiver for onDestroy, then registers it. The returned Intent is whatever
     * registerReceiver returns.
     */
    public Intent registerTrackedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registeredReceivers.add(receiver);
        return registerAppReceiver(receiver, filter);
    }

    /**
     * Registers a receiver of the app's own broadcasts: from Android 13 on it is not exported,
     * which Android 14 demands of an app that targets it.
     */
    public Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return super.registerReceiver(receiver, filter);
    }

    /**
     * Schedules the invite only when rate_app_key is false, the invite hasn't been shown, one is
     * pending, typeFeedback is non-empty and the app state isn't NOTSHOW. The flags and state are
     * reset before posting, so a second resume within the 500 ms delay doesn't post it again.
     */
    protected void showRateOrInviteDialog() {
        boolean rate = AppPreferences.getInstance().getFlag("rate_app_key");
        boolean hasState = MainApplication.getInstance().getAppState() != AppUtils.AppState.NOTSHOW;
        if (!rate && !getAppInstance().isInviteShown() && getAppInstance().isInvitePending()
                && !TextUtils.isEmpty(typeFeedback) && hasState) {
            // Final state: Show invite or rate dialog
            getAppInstance().setInvitePending(false);
            getAppInstance().setInviteShown(true);
            MainApplication.getInstance().setAppState(AppUtils.AppState.NOTSHOW);
            mainHandler.postDelayed(showInviteRunnable, 500);
        }
    }

    //Receiver for confirmed invite dialog
    private class InviteApprovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as not approved.
            boolean isApproved = intent.getBooleanExtra("isApproved", false);
            if (isApproved) {
                openStoreWithReferrer("R5_NewRingtones");
            }
        }
    }

    //Receiver that marks the invite dialog as pending and stores the feedback type
    private class ShowInviteDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pending flag lives on the application, while typeFeedback is stored on this
            // activity instance.
            if ("ShowDialogInviteReceiver".equals(intent.getAction())) {
                getAppInstance().setInvitePending(true);
                typeFeedback = intent.getStringExtra("TypeFeedbackKey");
            }
        }
    }

    private class SaleOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pending alert is cleared even when the popup is then skipped for premium users
            // or by shouldShowSaleOffAlert.
            BillingPrefs.getInstance(context).setPendingSaleOffAlert(Boolean.FALSE);
            // Shows the popup unless premium or AccountHelper rules it out.
            showLoadingOrSaleDialog();
        }
    }

    protected void openHashTagCollection(String screenID, String collectionJson) {
        try {
            // A null result from Gson still opens MainActivity, only without the screen and
            // collection extras. A parse error is logged and nothing opens.
            Collection collection = new Gson().fromJson(collectionJson, Collection.class);

            Intent it = new Intent(getApplicationContext(), MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (collection != null) {
                it.putExtra("fragmentId", screenID);
                it.putExtra("hashTagCollectionName", collection.getName());
            }

            getApplicationContext().startActivity(it);
        } catch (Exception ex) {
            AppUtils.log(">>>>FCM HashTag:" + ex.getMessage());
        }
    }

    /**
     * Looks for a running process with this app's uid at IMPORTANCE_FOREGROUND. None found, or any
     * exception including a null process list, gives false.
     */
    private boolean isAppInForeground() {
        boolean isInForeground = false;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.uid == getApplicationInfo().uid &&
                        processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isInForeground = true;
                    break;
                }
            }
        } catch (Exception ignored) {

        }
        return isInForeground;
    }

}
