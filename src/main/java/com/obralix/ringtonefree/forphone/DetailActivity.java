/*
 * Plays one ringtone from a shared static list, lets the user step through its neighbours, and
 * applies the track as phone ringtone, notification, alarm, contact ringtone, download or
 * favourite. A tap on an action stores pendingSetType; onSetTypeSelected then opens a confirm
 * dialog whose broadcast leads through onPermissionGranted, applySetting, setRingtoneAs and
 * createRingtoneUri to onRingtoneSet, or, for a download, checks storage permission and runs
 * DownloadTask, which ends in onRingtoneSet as well. Events from the shared RingtonePlayer drive
 * the equalizer, the three-second auto-next countdown and PlaybackTimer, which flips the view to a
 * native ad during long tracks. Broadcast receivers carry the answers of the separate dialog
 * activities back into the same static fields. Leaving the screen goes through exitOrShowAd, which
 * picks a feedback broadcast, an invite dialog, a plain finish or an interstitial.
 */
package com.obralix.ringtonefree.forphone;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obralix.ringtonefree.forphone.ads.AdCallback;
import com.obralix.ringtonefree.forphone.ads.AdsHelper;
import com.obralix.ringtonefree.forphone.ads.InterstitialAdManager;
import com.obralix.ringtonefree.forphone.ads.RewardedCallback;
import com.obralix.ringtonefree.forphone.adapter.DetailPagerAdapter;
import com.obralix.ringtonefree.forphone.adapter.RingtoneListAdapter;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.constants.RingtoneSetType;
import com.obralix.ringtonefree.forphone.dialogs.DialogConfirmInviteAppCut;
import com.obralix.ringtonefree.forphone.dialogs.DialogConfirmSetting;
import com.obralix.ringtonefree.forphone.dialogs.DialogContactPermissionConfirm;
import com.obralix.ringtonefree.forphone.dialogs.DialogInviteAppCutWhenShowInterFail;
import com.obralix.ringtonefree.forphone.dialogs.DialogInviteRewarded;
import com.obralix.ringtonefree.forphone.dialogs.DialogRingtoneQuestion;
import com.obralix.ringtonefree.forphone.dialogs.DialogSettingRingtoneSuccess;
import com.obralix.ringtonefree.forphone.dialogs.DialogWarnDownloadLimited;
import com.obralix.ringtonefree.forphone.listener.BusEvent;
import com.obralix.ringtonefree.forphone.listener.ItemBindListener;
import com.obralix.ringtonefree.forphone.listener.KeyEventListener;
import com.obralix.ringtonefree.forphone.listener.OnCompletedListener;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.ui.DetailMediaControllerView;
import com.obralix.ringtonefree.forphone.ui.DetailNextListRingtoneView;
import com.obralix.ringtonefree.forphone.ui.EqualizerView;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.core.DeviceType;
import com.tp.inappbilling.prefs.BillingPrefs;
import com.tp.inappbilling.tracking.EventTracker;
import com.tp.inappbilling.ui.PurchaseVipDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements RewardedCallback and AdCallback so the rewarded and interstitial managers report back
 * here; initContent registers this instance with both managers after the views are bound.
 */
public class DetailActivity extends BaseActivity implements View.OnClickListener, RewardedCallback, AdCallback {
    /**
     * Static state is shared by every instance of this screen. The caller must fill ringtones
     * before launch; refreshPlayback reads its size anew, as the list can grow meanwhile.
     */
    public static int lastPosition;
    public static List<Ringtone> ringtones = new ArrayList<>();
    /**
     * Index into ringtones of the track on screen. Entries whose id is "nativeAd" are list
     * placeholders, and updateCurrentRingtone steps over them in the direction given by comparing
     * lastPosition with currentPosition.
     */
    public static int currentPosition = 0;
    /**
     * Type most recently applied with success in onRingtoneSet. showFakeCall uses it to pick the
     * preview layout and exitOrShowAd uses it in the feedback key. Being static, it carries over
     * to the next instance of this screen.
     */
    private static RingtoneSetType currentSetType = RingtoneSetType.RINGTONE;
    /**
     * Ids already reported by recordDownload in this process. addIfAbsent on CopyOnWriteArrayList
     * checks and adds in one atomic step, so two finishing downloads of the same id send only one
     * report.
     */
    private static final CopyOnWriteArrayList<Integer> unlockedIds = new CopyOnWriteArrayList<>();
    /**
     * Both the icon and the text of each action map to the same type, so a tap on either one runs
     * actionClick with the same tag.
     */
    private static final SparseArray<RingtoneSetType> viewTypes = new SparseArray<RingtoneSetType>() {
        {
            RingtoneSetType ringtoneType = RingtoneSetType.RINGTONE;
            this.put(R.id.icon_set_call, ringtoneType);
            this.put(R.id.text_set_call, ringtoneType);
            RingtoneSetType notificationType = RingtoneSetType.NOTIFICATION;
            this.put(R.id.icon_set_notification, notificationType);
            this.put(R.id.text_set_notification, notificationType);
            RingtoneSetType alarmType = RingtoneSetType.ALARM;
            this.put(R.id.icon_set_alarm, alarmType);
            this.put(R.id.text_set_alarm, alarmType);
            RingtoneSetType contactType = RingtoneSetType.CONTACT_RINGTONE;
            this.put(R.id.icon_set_contact, contactType);
            this.put(R.id.text_set_contact, contactType);
            RingtoneSetType downloadType = RingtoneSetType.DOWNLOAD;
            this.put(R.id.icon_set_download, downloadType);
            this.put(R.id.text_set_download, downloadType);
            RingtoneSetType favoriteType = RingtoneSetType.FAVORITE;
            this.put(R.id.icon_favorite, favoriteType);
            this.put(R.id.text_favorite, favoriteType);
        }
    };
    /**
     * Set to true by startDownload before PrepareTask runs and to false if that task throws;
     * PrepareTask.onPostExecute logs the waiting time only while it is true.
     */
    private static boolean downloadOk = true;
    /**
     * Media URI of the last applied ringtone. setRingtonePlaying builds the preview from it, and
     * DownloadTask hands it to onRingtoneSet; startDownload clears it to null before a download.
     */
    private static Uri lastUri = null;
    /**
     * Contact row picked in the contact picker. pickContact resets it to null before opening the
     * picker, and onRingtoneSet writes the contact ringtone only when it is non-null.
     */
    private static Uri contactUri = null;
    /**
     * Action waiting for a confirmation dialog, a permission or the contact picker. Receivers,
     * onResume and onRequestPermissionsResult all read it; applySetting, onContactPicked and a
     * declined confirmation clear it.
     */
    private static RingtoneSetType pendingSetType;
    protected TabLayout tabLayout;
    protected ViewPager viewPager;
    private EqualizerView equalizer;
    private TextView nameText;
    private InterstitialAdManager adSession;
    private RingtonePlayer player;
    /**
     * Whether the settings panel is open; the icon_setting tap flips it and hideSettingIfOpen
     * closes it when the track changes.
     */
    private boolean settingOpen = false;
    private ImageView deleteIcon;
    private RecyclerView nextList;
    private NativeAd nativeAd;
    private android.media.Ringtone systemRingtone;
    private TextView countdownText;
    private View settingLayout;
    /**
     * Created once on first playback for non-subscribers and restarted by startPlayTimer on each
     * onPlaying event.
     */
    private PlaybackTimer playTimer;
    /**
     * Once true, showInterAd does nothing, onBackPressed leaves without an ad, and the
     * MainApplication close broadcast finishes the screen.
     */
    boolean interstitialShown = false;
    private Ringtone currentRingtone;
    private ViewFlipper flipper;
    private DetailNextListRingtoneView nextListView;
    private View playNextButton;
    private CountDownTimer nextCountdown;
    private boolean adsEnabled = false;

    private View nextLayout;

    /**
     * Default of 10 is replaced in initContent by the "ad_count" preference; maybeShowInterAd
     * compares the trigger count against it.
     */
    private int adInterval = 10;
    /**
     * Snapshot of ringtones.size(), taken in initContent and again in refreshPlayback, used to dim
     * the next button on the last index.
     */
    private int ringtoneCountValue = 0;

    private View fakeCallLayout;
    /**
     * Set by maybeShowInterAd. While it is true actionClick routes every set request through the
     * question dialog first; a successful download clears it.
     */
    private boolean interShowing;

    private View fakeAlarmLayout;
    private View fakeSmsLayout;
    private TextView statusText;
    private ImageView playStatusIcon;
    private ImageView downloadIcon;
    private View downloadText;

    /**
     * True while the contact picker is open, so onResume and the permission results do not open a
     * second picker.
     */
    private boolean contactPending;
    /**
     * False from the moment a new track starts loading until onPlaying; PlaybackTimer passes it to
     * showNextRingtone, so the next-ringtone banner only appears after playback really began.
     */
    private boolean canSet = false;

    /**
     * Tells onResume that a set request is still in progress after the user returns from the
     * write-settings screen; applySetting and a declined dialog clear it.
     */
    private boolean awaitingResult;
    private View fakeCallContainer;
    private TextView nextNameText;
    private View playPrevButton;

    /**
     * True while the flipper shows its ad child instead of the detail page.
     */
    private boolean flipperShowingNext = false;

    private boolean showingDetail = true;
    /**
     * Set by onUserEarnedReward and consumed by onResume. While it is true onSetTypeSelected skips
     * its analytics and the daily download limit check.
     */
    private boolean rewardPending = false;
    /**
     * True after a rewarded ad closes and false again once a new one loads; isPlayAllowed treats
     * true as permission to download without the VIP dialog.
     */
    private boolean rewardBlocked = false;
    /**
     * Set by checkDownloaded when no downloaded file exists; runDownload then stops polling and
     * starts the copy with whatever file it has.
     */
    private boolean downloadFailed = false;
    /**
     * Set after an earned reward so the next failed check in checkDownloaded skips its failure
     * analytics once.
     */
    private boolean downloadRetry = false;
    /**
     * Guards the daily download limit warning in onSetTypeSelected; DownloadTask sets it back to
     * true after each successful copy.
     */
    private boolean downloadLimitOk = true;
    /**
     * True while the question dialog is open; onResume will not apply a pending action during that
     * time.
     */
    private boolean questionShown;
    private SeekBar seekBar;
    private ImageView favoriteIcon;
    private View deleteText;

    private FrameLayout adContainer;
    /**
     * Counts calls to loadNativeAd, including skipped ones, to decide which calls really load.
     */
    private int nativeAdCount;
    private View nextButton;
    /**
     * Main-looper handler that runs the download poll; setDownloadDelayed posts and removes
     * downloadRunnable on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable downloadRunnable = () -> runDownload();
    private boolean fakeCallShown;
    private final int listLimit = 5;
    /**
     * Starts a new track when the player holds a different id, otherwise rebinds the seek bar and
     * play icon and toggles pause. The id must parse as an int; a non-numeric id throws inside the
     * try and is logged with ringtoneId still 0.
     */
    private final View.OnClickListener playClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentRingtone != null) {
                int ringtoneId = 0;

                try {
                    stopAndHideNext();
                    ringtoneId = Integer.valueOf(currentRingtone.getId());
                    if (player.getCurrentId() != ringtoneId) {
                        // Cleared here so actions on the previous track stay unavailable until
                        // onPlaying reports the new one.
                        canSet = false;
                        showProgress();
                        player.setRingtoneId(ringtoneId);
                        player.play(currentRingtone, DetailActivity.this, seekBar, playStatusIcon, "detail");
                        EventTracker.getInstance().trackEvent("gyzs7u");
                    } else {
                        player.bindViews(seekBar, playStatusIcon);
                        hideProgress();
                        player.togglePlayPause();
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, "Ringtones", "error item click at ringtone:" + ringtoneId);
                }
            }

        }
    };
    /**
     * Hooks every row of the next-ringtone list to one click handler shared by the row, its status
     * icon and its name.
     */
    protected ItemBindListener itemListener = new ItemBindListener() {
        @Override
        public void onBind(RecyclerView.ViewHolder holder) {
            try {
                final RingtoneListAdapter.RingtoneViewHolder viewHolder = (RingtoneListAdapter.RingtoneViewHolder) holder;
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row carries its Ringtone as a tag. If indexOf returns -1 because the
                        // item is no longer in the shared list, refreshPlayback's range check
                        // skips the index update and the restart, and currentPosition stays -1.
                        currentRingtone = (Ringtone) viewHolder.listLayout.getTag(R.id.id_set_tag_ringtone);
                        lastPosition = currentPosition;
                        currentPosition = ringtones.indexOf(currentRingtone);
                        nameText.setText(currentRingtone.getName());
                        // playClick starts the new track first; refreshPlayback then resets the
                        // buttons, the favourite icon and the player for the new position.
                        playClick.onClick(playStatusIcon);
                        stopAndHideNext();
                        refreshPlayback();
                    }
                };
                viewHolder.listLayout.setOnClickListener(listener);
                viewHolder.statusIcon.setOnClickListener(listener);
                viewHolder.nameText.setOnClickListener(listener);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
    };
    private final int maxListen = 10;
    /**
     * Handles every action button. The tag comes from bindActionButton, and a missing tag falls
     * back to RINGTONE.
     */
    private final View.OnClickListener actionClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RingtoneSetType type = (RingtoneSetType) view.getTag();
            if (type == null) {
                type = RingtoneSetType.RINGTONE;
            }

            // Set actions are disabled for 1000 ms so a double tap cannot open two dialogs;
            // favourite stays enabled so repeated taps toggle it.
            if (type != RingtoneSetType.FAVORITE) {
                disableViewBriefly(view);
            }

            if (currentRingtone == null) {
                AnalyticsManager.getInstance().logEvent("SetRingtoneError");
            } else if (type == RingtoneSetType.FAVORITE) {
                toggleFavorite();
            } else if (currentRingtone.isOnline() && !NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                showToast(R.string.internet_disconnected);
            } else {
                // Playback is paused before any dialog opens, and the auto-next countdown is
                // stopped so it cannot switch tracks during the request.
                RingtonePlayer.getInstance().pause();
                stopAndHideNext();
                // Stored statically so the dialog broadcasts, onResume and the permission
                // callbacks all see which action is in progress.
                pendingSetType = type;
                // When an interstitial round is due, the question dialog runs first and
                // UnlockItemReceiver calls onSetTypeSelected only after a correct answer.
                if (interShowing) {
                    showQuestionDialog();
                } else {
                    onSetTypeSelected(type);
                }

            }
        }
    };
    /**
     * Keeps the screen in step with the shared player. onCompleted starts the auto-next countdown
     * only while a next ringtone exists.
     */
    private final RingtonePlayer.PlayerListener playerListener = new RingtonePlayer.PlayerListener() {
        @Override
        public void onPause(Ringtone ringtone) {
            stopEqualizer();
        }

        @Override
        public void onStop(Ringtone ringtone) {
            hideProgress();
        }

        @Override
        public void onCompleted(Ringtone ringtone) {
            clearKeepScreenOn();
            stopEqualizer();
            if (getNextRingtone(currentPosition) != null) {
                startCountdown();
            }

        }

        @Override
        public void onIdle(Ringtone ringtone) {
            // Only online tracks show the spinner and keep the screen on while buffering; local
            // files start without it.
            if (ringtone != null && ringtone.isOnline()) {
                keepScreenOn();
                showProgress();
            }

        }

        @Override
        public void onPlaying(Ringtone ringtone) {
            // Playback really started: the timer for the ad flip restarts, the next list is
            // refreshed from the new position, and set actions become available.
            hideProgress();
            startPlayTimer();
            player.bindViews(seekBar, playStatusIcon);
            showEqualizer();
            loadNextList();
            canSet = true;
        }

        @Override
        public void onError(Ringtone ringtone) {
            hideProgress();
        }

        @Override
        public void onResume(Ringtone ringtone) {
            player.bindViews(seekBar, playStatusIcon);
        }
    };
    /**
     * Passed to AppUtils.deleteFile; shows the delete message once the file removal completes.
     */
    private final OnCompletedListener downloadListener = new OnCompletedListener() {
        @Override
        public void onCompleted() {
            showToast(R.string.delete_msg);
        }
    };
    private DownloadTask downloadTaskRef;
    private PrepareTask prepareTask;
    private ImageView settingIcon;
    private DetailMediaControllerView mediaController;

    /**
     * Below API 23 the Context.getColor overload does not exist, so the deprecated
     * Resources.getColor is used there.
     */
    private int getColorCompat(int colorRes) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getResources().getColor(colorRes) : getColor(colorRes);
    }

    /**
     * Any parse failure gives 0, for example "abc" becomes 0, which makes recordDownload skip the
     * report since it needs an id above 0.
     */
    private static Integer parseIntSafe(String value) {
        Integer result;
        try {
            result = Integer.valueOf(value);
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }

    /**
     * Uses the system display density, so 48 dp on a density of 2.0 gives 96 px and 65 dp gives
     * 130 px.
     */
    private static int dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Creates its own main-looper handler and re-enables the view after 1000 ms; the view stays
     * clickable only if nothing else disables it in between.
     */
    private void disableViewBriefly(final View view) {
        view.setEnabled(false);
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000L);
    }

    /**
     * adsEnabled turns true only after a successful download in onRingtoneSet. In that case, if
     * the user has not rated and no feedback dialog is showing, a broadcast carries a key of the
     * set type name, an underscore and the ringtone id, with "1000000" when no ringtone exists,
     * and the screen closes. Next comes a one-time invite for a local ringtone, then a plain
     * finish for subscribers; everyone else reaches the interstitial.
     */
    private void exitOrShowAd(boolean fromBackPress) {
        if (adsEnabled) {
            boolean showInvite = AppPreferences.getInstance().getFlagWithDefault("showInviteAppCutRingtone", true);
            if (!AppPreferences.getInstance().getFlag("rate_app_key") && !isFeedbackShowing()) {
                String ringtoneId;
                if (currentRingtone != null) {
                    ringtoneId = currentRingtone.getId();
                } else {
                    ringtoneId = "1000000";
                }

                String feedbackKey = currentSetType.getName() + "_" + ringtoneId;
                Intent intent = new Intent("ShowDialogInviteReceiver");
                intent.putExtra("TypeFeedbackKey", feedbackKey);
                getApplicationContext().sendBroadcast(intent);
                finish();
                return;
            }

            if (showInvite && !currentRingtone.isOnline()) {
                finish();
                // The flag is stored as false right after use, so the invite dialog appears only
                // on the first qualifying exit.
                AppPreferences.getInstance().putValue("showInviteAppCutRingtone", Boolean.FALSE);
                Intent intent = new Intent(this, DialogConfirmInviteAppCut.class);
                startActivity(intent);
                AnalyticsManager.getInstance().logEvent("e2_invite_app_dialog");
                AnalyticsTracker.getInstance().logInvite("dialog", "afterdown");
                return;
            }

            if (BillingManager.getInstance().isSubscribed()) {
                finish();
                return;
            }
        } else if (BillingManager.getInstance().isSubscribed()) {
            finish();
            return;
        }

        // The back press passes false and so asks for the interstitial unmuted; exits from the
        // preview pass true.
        showInterAd(!fromBackPress);
    }

    private void exitWithAd() {
        exitOrShowAd(false);
    }

    /**
     * Continues a confirmed set request. A contact ringtone needs the contacts permission and a
     * picked contact. Other types are applied now only when checkWriteSettingsPermission() returns false.
     * Otherwise onResume applies them once Settings.System.canWrite is true and awaitingResult is
     * still set.
     */
    private void onPermissionGranted(RingtoneSetType type) {
        awaitingResult = true;
        questionShown = false;
        if (pendingSetType == RingtoneSetType.CONTACT_RINGTONE) {
            contactPending = false;
            if (checkContactPermissionWithDialog(true)) {
                pickContact();
            }
        } else if (!checkWriteSettingsPermission()) {
            applySetting(type);
        }

    }

    /**
     * Showing needs a following real ringtone from getNextRingtone; hiding happens
     * unconditionally.
     */
    private void showNextRingtone(boolean show) {
        if (show) {
            if (currentPosition < ringtones.size()) {
                Ringtone next = getNextRingtone(currentPosition);
                if (next != null) {
                    nextLayout.setVisibility(View.VISIBLE);
                    showNextName(next.getName());
                }
            }
        } else {
            nextLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Every tap target of the three fake screens closes the preview the same way. The clock texts
     * are formatted once here, as "HH:mm" and "EE, dd/MM" in the default locale, and are not
     * refreshed while the screen stays open.
     */
    private void initFakeCallViews() {
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        final SimpleDateFormat dayFormat = new SimpleDateFormat("EE, dd/MM");
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();

                if (id == R.id.icon_accept_call
                        || id == R.id.icon_decline_call) {
                    hideFakeCall();
                } else if (id == R.id.fake_call) {
                    hideFakeCall();
                } else if (id == R.id.container_fake_alarm) {
                    hideFakeCall();
                } else if (id == R.id.container_fake_sms) {
                    hideFakeCall();
                }
            }
        };
        this.setAnimFakeCall(this.findViewById(R.id.icon_accept_call));
        this.setAnimFakeAlarm(this.findViewById(R.id.icon_fake_alarm));
        this.fakeCallContainer = this.findViewById(R.id.container_fake_call);
        this.fakeCallLayout = this.findViewById(R.id.fake_call);
        this.fakeCallLayout.setOnClickListener(closeListener);
        this.fakeAlarmLayout = this.findViewById(R.id.container_fake_alarm);
        this.fakeAlarmLayout.setOnClickListener(closeListener);
        this.fakeSmsLayout = this.findViewById(R.id.container_fake_sms);
        this.fakeSmsLayout.setOnClickListener(closeListener);
        this.findViewById(R.id.icon_decline_call).setOnClickListener(closeListener);
        this.findViewById(R.id.icon_accept_call).setOnClickListener(closeListener);
        ((TextView) this.findViewById(R.id.txt_time_alarm)).setText(timeFormat.format(Calendar.getInstance().getTime()));
        ((TextView) this.findViewById(R.id.txt_time_sms)).setText(timeFormat.format(Calendar.getInstance().getTime()));
        ((TextView) this.findViewById(R.id.txt_time_day_sms)).setText(dayFormat.format(Calendar.getInstance().getTime()));
        ((TextView) this.findViewById(R.id.txt_msg_fake_sms_time_day)).setText(dayFormat.format(Calendar.getInstance().getTime()));
        ((TextView) this.findViewById(R.id.txt_msg_fake_sms_time)).setText(timeFormat.format(Calendar.getInstance().getTime()));
    }

    /**
     * Applies the pending action, normally CONTACT_RINGTONE, to the picked contact and clears it.
     * The result is true in every case, including a null URI or a caught exception.
     */
    private boolean onContactPicked(Intent data) {
        try {
            Uri uri = data.getData();
            contactUri = uri;
            if (uri != null && pendingSetType != null) {
                this.setRingtoneAs(this.currentRingtone, pendingSetType);
                pendingSetType = null;
            }
        } catch (Exception e) {
            AppUtils.logError(e, "Set Ringtone for Contact error");
        }

        return true;
    }

    private void pickContact() {
        try {
            contactPending = true;
            contactUri = null;
            // Request code 103 is matched in onActivityResult, which then checks the contacts
            // permission before applying.
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 103);
        } catch (Exception e) {
            AppUtils.logError(e);
        }

    }

    /**
     * From API 29 the insert is delegated to AppUtils.insertMediaUriQ. Earlier versions build a
     * MediaStore row for the file, look up an existing row by its _data path and update it, or
     * insert a new one when none matches. A null type, a failed query or a failed insert returns
     * null, and the failures record setting state 0.
     */
    private Uri createRingtoneUri(Ringtone ringtone, RingtoneSetType type) {
        if (type == null) {
            return null;
        }
        try {
            File file = new File(ringtone.getFile());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return AppUtils.insertMediaUriQ(this.getApplicationContext(), file, ringtone);
            }

            ContentValues values = new ContentValues();
            values.put("mime_type", "audio/mp3");
            // Each set type's column gets true only when it matches the requested type, so the row
            // is flagged for one use; the lines below then write the three standard flags again,
            // for example ALARM gives is_alarm true and the other two false.
            for (RingtoneSetType setType : RingtoneSetType.values()) {
                values.put(setType.getColumnName(), setType.getColumnName().equals(type.getColumnName()));
            }

            values.put("is_music", false);

            try {
                values.put("artist", "ringtones");
                values.put("_data", file.getAbsolutePath());
                values.put("title", file.getName());
                values.put("_size", file.length());
                values.put("is_ringtone", type == RingtoneSetType.RINGTONE);
                values.put("is_notification", type == RingtoneSetType.NOTIFICATION);
                values.put("is_alarm", type == RingtoneSetType.ALARM);
                Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Cursor cursor = this.getContentResolver().query(contentUri, null, "_data=?",
                        new String[]{file.getAbsolutePath()}, null);
                Uri uri;
                // An existing row for the same path is updated instead of duplicated; the cursor
                // is closed on both branches.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    try {
                        uri = ContentUris.withAppendedId(contentUri, Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))));
                        this.getContentResolver().update(uri, values, null, null);
                    } finally {
                        cursor.close();
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    uri = this.getContentResolver().insert(contentUri, values);
                }
                return uri;
            } catch (Exception e) {
                AppUtils.logError(e, "DetailActivity", "Exception");
                AnalyticsTracker.getInstance().getSettingLog().setState(0).record();
                return null;
            }
        } catch (Exception e) {
            // The outer catch covers failures before the query, such as building the File; a
            // SecurityException also tells the user the permission is missing.
            if (e instanceof SecurityException) {
                this.showToast(R.string.permission_denied);
            }

            AnalyticsTracker.getInstance().getSettingLog().setState(0).record();
        }
        return null;
    }

    /**
     * Download requests go to startDownload. Other types are applied only to a local file; for an
     * online ringtone nothing happens here, because the file has to be downloaded first.
     */
    private void setRingtoneAs(Ringtone ringtone, RingtoneSetType type) {
        RingtonePlayer.getInstance().pause();
        if (type != RingtoneSetType.DOWNLOAD) {
            try {
                if (!ringtone.isOnline()) {
                    Uri uri = this.createRingtoneUri(ringtone, type);
                    this.onRingtoneSet(uri, type, ringtone);
                }
            } catch (Exception e) {
                AnalyticsManager.getInstance().logEvent("e2_set_ringtone_fail");
                AnalyticsTracker.getInstance().logEventOnce("e2_set_ringtone_fail");
                AppUtils.logError(e, "setRingtone");
            }

        } else {
            this.startDownload(type);
        }
    }

    /**
     * Clears awaitingResult before doing anything so onResume cannot apply the same action a
     * second time. For an online ringtone the status text shows the action label while the
     * download runs.
     */
    private void applySetting(RingtoneSetType type) {
        awaitingResult = false;
        if (type == null) {
            return;
        }
        if (this.currentRingtone.isOnline()) {
            String label = this.getString(type.getLabelRes());
            this.statusText.setText(label);
        }

        this.setRingtoneAs(this.currentRingtone, type);
        pendingSetType = null;
    }

    /**
     * Runs only for an online ringtone or one with an empty file path, for example after
     * deleteRingtoneFile; a local file with a path needs no preparation.
     */
    private void startDownload(RingtoneSetType type) {
        if (this.currentRingtone.isOnline() || this.currentRingtone.getFile().isEmpty()) {
            downloadOk = true;
            lastUri = null;
            PrepareTask task = new PrepareTask(this);
            this.prepareTask = task;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SetParams(this.currentRingtone, type));
        }
    }

    /**
     * Returns the flipper from the ad to the detail page and stops the timer that would flip it
     * again.
     */
    private void resetAdTimer() {
        if (this.flipperShowingNext) {
            this.showingDetail = true;
            this.flipper.showPrevious();
        }

        this.flipperShowingNext = false;
        if (this.playTimer != null) {
            this.playTimer.cancel();
        }

    }

    /**
     * Closing the preview also leaves the screen through exitWithAd, so the preview is the last
     * step of a successful set.
     */
    private void hideFakeCall() {
        this.setRingtonePlaying(false);
        this.fakeCallShown = false;
        this.fakeCallContainer.setVisibility(View.GONE);
        this.fakeCallLayout.setVisibility(View.GONE);
        this.fakeAlarmLayout.setVisibility(View.GONE);
        this.fakeSmsLayout.setVisibility(View.GONE);
        this.exitWithAd();
    }

    /**
     * ALARM shows the fake alarm, NOTIFICATION the fake message, and every other type the fake
     * incoming call.
     */
    private void showFakeCall() {
        this.fakeCallShown = true;
        this.fakeCallContainer.setVisibility(View.VISIBLE);
        this.fakeCallLayout.setVisibility(View.GONE);
        this.fakeAlarmLayout.setVisibility(View.GONE);
        this.fakeSmsLayout.setVisibility(View.GONE);
        (currentSetType == RingtoneSetType.ALARM ? this.fakeAlarmLayout
                : currentSetType == RingtoneSetType.NOTIFICATION ? this.fakeSmsLayout : this.fakeCallLayout)
                .setVisibility(View.VISIBLE);
    }

    /**
     * VIP ringtones (getVipNumber() != 0) always get MH402 without the reward option. For others
     * the screen type follows AppUtils.getIapUserType. The reward option is offered only in state
     * DT01 on first open.
     */
    private void showVipDialog() {
        boolean vip = this.isVipRingtone();
        boolean showReward = true;
        PurchaseVipDialog.ScreenType screenType;
        if (vip) {
            screenType = PurchaseVipDialog.ScreenType.MH402;
            showReward = false;
        } else {
            DeviceType state = AppUtils.getIapUserType(this);
            switch (state) {
                case DT03:
                    screenType = PurchaseVipDialog.ScreenType.MH404;
                    showReward = false;
                    break;
                case DT01:
                    if (AppPreferences.getInstance().isFirstOpen()) {
                        screenType = PurchaseVipDialog.ScreenType.MH402;
                        break;
                    }
                    screenType = PurchaseVipDialog.ScreenType.MH403;
                    showReward = false;
                    break;
                default:
                    screenType = PurchaseVipDialog.ScreenType.MH403;
                    showReward = false;
                    break;
            }
        }

        PurchaseVipDialog.create(screenType, showReward, new PurchaseVipDialog.VipDialogListener() {
            @Override
            public void onVipClick(DialogFragment dialog) {
                dialog.dismiss();
                AnalyticsTracker.getInstance().getDownloadLog().setStatus("view_vip").record();
                if (BillingManager.getInstance().openPurchaseScreen(DetailActivity.this, true, false, 2)) {
                    BillingPrefs.getInstance(DetailActivity.this).setActiveViewVip(Boolean.TRUE);
                    MainApplication.getInstance().markLastActive();
                    AnalyticsManager.getInstance().logEvent("e0_iap_view_vip_dialog_download");
                }

            }

            @Override
            public void onRewardClick(DialogFragment dialog) {
                dialog.dismiss();
                AnalyticsManager.getInstance().logEvent("e2_rewarded_click_view");
                AnalyticsTracker.getInstance().logEventOnce("e2_rewarded_click_view");
                EventTracker.getInstance().trackEvent("dixhpf");
                // When no rewarded ad can be shown, the download runs anyway.
                if (!AdsHelper.showRewardedAd()) {
                    AppUtils.logDebug(">>>>>>>>showVideoFail");
                    runDownload();
                }

            }

            @Override
            public void onClose(DialogFragment dialog) {
                dialog.dismiss();
                AnalyticsManager.getInstance().logEvent("e2_rewarded_click_cancel");
                AnalyticsTracker.getInstance().logEventOnce("e2_rewarded_click_cancel");
                AnalyticsTracker.getInstance().getDownloadLog().setStatus("reward_skip").record();
                // Closing the VIP dialog opens a second dialog offering the reward again; its
                // answer comes back as the "confirmWatchAds" broadcast.
                Intent intent = new Intent(getApplicationContext(), DialogInviteRewarded.class);
                startActivity(intent);
            }
        }).show(this.getSupportFragmentManager(), null);
    }

    /**
     * Bar width 5 matches the width divided by 5 that initContent uses to size the bar count.
     */
    private void initEqualizer() {
        this.equalizer = this.findViewById(R.id.equalizer);
        this.equalizer.setBarWidth(5);
    }

    private void showEqualizer() {
        this.equalizer.animateBars();
        this.equalizer.setVisibility(View.VISIBLE);
    }

    /**
     * questionShown holds back onResume until onPermissionGranted clears it.
     */
    private void showQuestionDialog() {
        this.questionShown = true;
        Intent intent = new Intent(this, DialogRingtoneQuestion.class);
        this.startActivity(intent);
    }

    /**
     * runOnUiThread lets background tasks call it.
     */
    private void showToast(int messageRes) {
        this.showToastWithDuration(messageRes, Toast.LENGTH_SHORT);
    }

    /**
     * Wraps the toast in runOnUiThread and logs any failure instead of throwing.
     */
    private void showToastWithDuration(final int messageRes, final int duration) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(DetailActivity.this.getApplicationContext(), messageRes, duration).show();
                } catch (Exception e) {
                    AppUtils.logError(e, DetailActivity.class.getSimpleName() + ".showToast() had an error");
                }

            }
        });
    }

    /**
     * Disabled shows a 48 dp grey icon and enabled a 65 dp icon; nothing happens before
     * onPageBound has found the icon.
     */
    private void updateSettingIcon(boolean disabled) {
        if (settingIcon != null) {
            ViewGroup.LayoutParams params;
            if (disabled) {
                this.settingIcon.setImageResource(R.drawable.img_setting_disable);
                params = this.settingIcon.getLayoutParams();
                params.width = dpToPx(48);
                params.height = dpToPx(48);
                this.settingIcon.setLayoutParams(params);
            } else {
                this.settingIcon.setImageResource(R.drawable.img_setting);
                params = this.settingIcon.getLayoutParams();
                params.width = dpToPx(65);
                params.height = dpToPx(65);
                this.settingIcon.setLayoutParams(params);
            }
        }

    }

    /**
     * A true argument disables: at position 0 the previous button drops to 0.5 alpha and ignores
     * taps.
     */
    private void setPrevEnabled(boolean disabled) {
        if (playPrevButton != null) {
            if (disabled) {
                playPrevButton.setAlpha(0.5F);
                this.playPrevButton.setEnabled(false);
            } else {
                this.playPrevButton.setAlpha(1.0F);
                this.playPrevButton.setEnabled(true);
            }

        }
    }

    /**
     * A true argument disables: with 8 ringtones, position 7 satisfies 7 >= 8 - 1 and the next
     * button is dimmed.
     */
    private void setNextEnabled(boolean disabled) {
        if (this.playNextButton != null) {
            if (disabled) {
                this.playNextButton.setAlpha(0.5F);
                this.playNextButton.setEnabled(false);
            } else {
                this.playNextButton.setAlpha(1.0F);
                this.playNextButton.setEnabled(true);
            }

        }
    }

    /**
     * A true result from AppUtils.toggleFavoriteStatus means the ringtone is now a favourite. The
     * list adapters receive an "UpdateFavorite" event so their rows match.
     */
    private void toggleFavorite() {
        if (this.favoriteIcon == null) {
            return;
        }
        if (AppUtils.toggleFavoriteStatus(this.getApplicationContext(), this.currentRingtone)) {
            this.showToast(RingtoneSetType.FAVORITE.getSuccessRes());
            this.favoriteIcon.setImageResource(R.drawable.icon_favorite_active);
        } else {
            this.favoriteIcon.setImageResource(R.drawable.img_favorite);
            this.showToast(RingtoneSetType.FAVORITE.getFailureRes());
        }

        for (KeyEventListener listener : RingtoneListAdapter.getRingtoneUpdateListeners()) {
            listener.onEvent(new BusEvent<>("UpdateFavorite", this.currentRingtone));
        }
    }

    /**
     * Outside a reward flow a download first passes the daily limit check: when the limit is
     * reached and downloadLimitOk is set, the warning dialog opens and the request stops. For
     * non-subscribers the flag drops to false, so the following tap passes until a successful copy
     * restores it. Downloads then need storage permission; other types open the confirm dialog,
     * whose answer arrives as the "confirmSettingRingtone" broadcast.
     */
    private void onSetTypeSelected(final RingtoneSetType type) {
        if (!this.rewardPending) {
            AnalyticsManager.getInstance().logEvent("e2_download_all");
            String source = AppUtils.getTabName(MainApplication.getInstance().getHomeTab());
            AnalyticsManager.getInstance().logEvent("e2_download_from_" + source);
            AnalyticsTracker.getInstance().getDownloadLog().setRingtone(this.currentRingtone).setFromUi(source);
            EventTracker.getInstance().trackEvent("fzjlyb");

            if (type == RingtoneSetType.DOWNLOAD
                    && AppPreferences.getInstance().isCountDownReached() && this.downloadLimitOk) {
                if (!BillingManager.getInstance().isSubscribed()) {
                    this.downloadLimitOk = false;
                }

                Intent intent = new Intent(this, DialogWarnDownloadLimited.class);
                this.startActivity(intent);
                return;
            }
        }

        if (type == RingtoneSetType.DOWNLOAD) {
            if (this.hasStoragePermission(this.getApplicationContext())) {
                // applySetting starts PrepareTask through startDownload, and handleSetClick then
                // starts the copy or shows the VIP dialog.
                this.applySetting(RingtoneSetType.DOWNLOAD);
                this.handleSetClick();
            } else {
                this.checkPermissionsForRequest(111);
            }
        } else {
            AnalyticsTracker.getInstance().getSettingLog().setRingtone(this.currentRingtone).setType(type.getName());
            AnalyticsManager.getInstance().logEvent("e2_set_ringtone_" + type.getName());
            Intent intent = new Intent(this.getApplicationContext(), DialogConfirmSetting.class);
            this.startActivity(intent);
        }

    }

    /**
     * A null URI is a failure unless the action is a download of a ringtone already marked local.
     * DownloadTask marks its ringtone local and passes lastUri, which startDownload cleared to
     * null, so a finished download lands in the last branch. System types become the device
     * default; a contact ringtone is written to the picked contact's custom_ringtone column.
     */
    private void onRingtoneSet(final Uri uri, final RingtoneSetType type, final Ringtone ringtone) {
        if (uri == null && (type != RingtoneSetType.DOWNLOAD || ringtone.isOnline())) {
            this.showToast(type.getFailureRes());
        } else if (type != RingtoneSetType.DOWNLOAD) {
            try {
                if (type != RingtoneSetType.CONTACT_RINGTONE) {
                    RingtoneManager.setActualDefaultRingtoneUri(this.getApplicationContext(), type.getRingtoneType(), uri);
                } else if (contactUri != null) {
                    ContentValues values = new ContentValues(1);
                    values.put("custom_ringtone", uri.toString());
                    this.getContentResolver().update(contactUri, values, null, null);
                }

                currentSetType = type;
                // Dropping the cached system Ringtone makes the next preview reload it from the
                // new lastUri.
                this.systemRingtone = null;
                lastUri = uri;
                AnalyticsTracker.getInstance().getSettingLog().setState(1);
                Intent intent = new Intent(this, DialogSettingRingtoneSuccess.class);
                intent.putExtra("confirm_setting_success", type.getName());
                this.startActivity(intent);
            } catch (Exception e) {
                AnalyticsManager.getInstance().logEvent("e2_set_ringtone_fail");
                AnalyticsTracker.getInstance().getSettingLog().setState(0).record();
                e.printStackTrace();
                if (e instanceof SecurityException) {
                    this.showToastWithDuration(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }

        } else {
            AppUtils.recordSuccess();
            this.showToast(type.getSuccessRes());
            this.updateButtons();
            AnalyticsTracker.getInstance().getDownloadLog().setStatus("success").record();
            // Enables the feedback and invite branches of exitOrShowAd once at least one download
            // succeeded.
            this.adsEnabled = true;
            if (MainApplication.getInstance().getAppState() == AppUtils.AppState.INIT) {
                MainApplication.getInstance().setAppState(AppUtils.AppState.SHOW);
            }
        }
    }

    /**
     * Polls every 300 ms while the downloaded file is missing and checkDownloaded has not marked a
     * failure. After that it resets the failure flag, shows the spinner and status text, and hands
     * the file to DownloadTask.
     */
    private void runDownload() {
        File file = AppUtils.getRingtoneFile(this, this.currentRingtone);
        if (!this.downloadFailed && (file == null || !file.exists())) {
            // the file is not ready yet, try again shortly
            this.setDownloadDelayed(true);
            return;
        }

        this.downloadFailed = false;
        this.showProgress();
        this.statusText.setVisibility(View.VISIBLE);
        DownloadTask task = new DownloadTask(this);
        this.downloadTaskRef = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DownloadParams(file, this.currentRingtone, RingtoneSetType.DOWNLOAD));
    }

    /**
     * From API 29 the file is copied into MediaStore by AppUtils. Earlier versions create the
     * target with AppUtils.createRingtoneFile and point the ringtone at that path, marking it
     * local.
     */
    private File copyToDownloadDir(File file, Ringtone ringtone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return AppUtils.copyToMediaStore(getApplicationContext(), file, ringtone);
        }
        File target = AppUtils.createRingtoneFile(getApplicationContext(), ringtone, RingtoneSetType.DOWNLOAD);
        ringtone.online(false).setFile(target.getPath());
        AppUtils.logDebug(">>>>>>>>>>isCopyFileSuccess, fileResult:" + target);
        return target;
    }

    /**
     * viewTypes holds twelve entries, six types each mapped from an icon and a text id, and every
     * one gets the type tag read by actionClick.
     */
    private void bindActionButtons(RelativeLayout layout) {
        for (int index = 0; index < viewTypes.size(); ++index) {
            this.bindActionButton(layout, viewTypes.keyAt(index), viewTypes.valueAt(index));
        }

    }

    /**
     * findViewById must find every id in the layout, otherwise setTag throws.
     */
    private void bindActionButton(RelativeLayout layout, int viewId, RingtoneSetType type) {
        View view = layout.findViewById(viewId);
        view.setTag(type);
        view.setOnClickListener(actionClick);
    }

    private void hideSettingIfOpen() {
        if (this.settingOpen) {
            this.settingOpen = false;
            this.showSettingLayout(false);
        }

    }

    /**
     * Hiding keeps the panel visible until the hide animation ends and only then sets it to GONE.
     */
    private void showSettingLayout(boolean show) {
        if (show) {
            settingLayout.setVisibility(View.VISIBLE);
            settingLayout.setAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.show_layout_setting_default));
        } else {
            Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.hide_layout_setting_default);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    settingLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            settingLayout.startAnimation(animation);
        }

    }

    /**
     * Child 0 of the flipper is the detail page; the ad is the child after it.
     */
    private void showDetailPage() {
        if (!this.showingDetail) {
            this.showingDetail = true;
            this.flipper.setDisplayedChild(0);
        }

    }

    /**
     * Subscribers get no timer and therefore no ad flips; for others cancel before start restarts
     * the 100 second window.
     */
    private void startPlayTimer() {
        if (!BillingManager.getInstance().isSubscribed()) {
            if (this.playTimer == null) {
                this.playTimer = new PlaybackTimer();
            }

            this.playTimer.cancel();
            this.playTimer.start();
        }

    }

    /**
     * No bound check here; refreshPlayback ignores positions outside the list.
     */
    private void playNextAuto() {
        int position = currentPosition;
        lastPosition = position;
        currentPosition = position + 1;
        this.refreshPlayback();
    }

    /**
     * Counts three seconds in one second ticks, showing three, two, one through tickCount, then
     * plays the next ringtone. Any earlier countdown is cancelled first so only one can fire.
     */
    private void startCountdown() {
        try {
            if (this.countdownText != null) {
                this.countdownText.setText(R.string.number_three);
                this.countdownText.setVisibility(View.VISIBLE);
                this.nextButton.setVisibility(View.GONE);
                if (this.nextCountdown != null) {
                    this.nextCountdown.cancel();
                }

                this.nextCountdown = new CountDownTimer(3000L, 1000L) {
                    int tickCount = 3;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (this.tickCount == 3) {
                            countdownText.setText(R.string.number_three);
                        } else if (this.tickCount == 2) {
                            countdownText.setText(R.string.number_two);
                        } else {
                            countdownText.setText(R.string.number_one);
                        }

                        --this.tickCount;
                    }

                    @Override
                    public void onFinish() {
                        countdownText.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                        AnalyticsTracker.getInstance().logEventOnce("e2_next_ringtone_auto");
                        AnalyticsManager.getInstance().logEvent("e2_next_ringtone_auto");
                        playNextAuto();
                    }
                }.start();
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

    }

    /**
     * Skips at most one placeholder. For [A, nativeAd, B] and position 0, index 1 is a
     * placeholder, index 2 gives B. For [A, B, nativeAd] and position 1, index 2 is a placeholder
     * and index 3 is out of range, so the result is null.
     */
    public Ringtone getNextRingtone(int positionIndex) {
        int nextIndex = positionIndex + 1;
        Ringtone next = null;
        if (ringtones.size() != 0 && nextIndex < ringtones.size()) {
            // skip the native ad placeholder
            if (ringtones.get(nextIndex).getId().equalsIgnoreCase("nativeAd")) {
                ++nextIndex;
            }

            if (nextIndex < ringtones.size()) {
                next = ringtones.get(nextIndex);
            }
        }

        return next;
    }

    /**
     * Any one of these allows the download: subscription, removed ads, a closed rewarded ad, ads
     * turned off, or the id saved as unlocked by onUserEarnedReward.
     */
    private boolean isPlayAllowed() {
        Set<String> unlocked = AppPreferences.getInstance().getStringSet("list_id_ringtone");
        boolean adsOn = AppPreferences.getInstance().isAdsEnabled();
        return BillingManager.getInstance().isSubscribed() || AppPreferences.getInstance().isRemoveAds() || this.rewardBlocked || !adsOn || unlocked.contains(this.currentRingtone.getId());
    }

    private void stopEqualizer() {
        if (this.equalizer.isAnimating()) {
            this.equalizer.stopAnimating();
        }

    }

    /**
     * Stops the player and rewinds the bar, then runs playClick, which starts the current ringtone
     * when the player holds another id or toggles it otherwise.
     */
    private void resetPlayer() {
        this.player.stop();
        this.seekBar.setProgress(0);
        this.playClick.onClick(this.playStatusIcon);
    }

    /**
     * Builds the list from the ringtones after the current position and reuses the adapter once it
     * exists.
     */
    private void loadNextList() {
        ArrayList<Ringtone> nextRingtones = new ArrayList<>();
        this.fillNextList(nextRingtones, currentPosition + 1);
        if (this.nextList != null) {
            RingtoneListAdapter adapter = (RingtoneListAdapter) this.nextList.getAdapter();
            if (adapter == null) {
                adapter = new RingtoneListAdapter(this, nextRingtones, false, true);
                adapter.setRingtoneCallback(this.itemListener);
                this.nextList.setAdapter(adapter);
            } else {
                adapter.setRingtones(nextRingtones);
            }

        }
    }

    /**
     * Adds up to 10 ringtones, stepping over a single placeholder each time. With startIndex 3 and
     * a list of 5, positions 3 and 4 are added and the loop ends.
     */
    private void fillNextList(List<Ringtone> list, int startIndex) {
        int count = 0;
        int index = startIndex;

        try {
            while (count < 10 && index < ringtones.size()) {
                count++;
                Ringtone ringtone = ringtones.get(index);
                if (ringtone.getId().equalsIgnoreCase("nativeAd")) {
                    index++;
                    ringtone = ringtones.get(index);
                }
                index++;
                list.add(ringtone);
            }
        } catch (Exception e) {
            // the list ends with an ad placeholder
        }

    }

    /**
     * Observer for the subscription state; when the user becomes a subscriber the ad view is
     * flipped back and its timer stopped.
     */
    private void handleAdState(Boolean subscribed) {
        if (subscribed) {
            resetAdTimer();
        }
    }

    /**
     * With ads kept and native ads supported, calls 1, 5, 9 and so on load; calls 2 to 4 only
     * count. A failed load retries through the same builder and listener, whose failCount is
     * shared, so three attempts are made before the failure is logged.
     */
    private void loadNativeAd() {
        if (!AppPreferences.getInstance().isRemoveAds() && AppPreferences.getInstance().isNativeSupported()) {
            // load on the first call and on every fourth call after it
            boolean shouldLoad = nativeAdCount == 0 || nativeAdCount > 0 && nativeAdCount % 4 == 0;
            ++nativeAdCount;
            if (!shouldLoad) {
                return;
            }
            AdLoader.Builder builder = new AdLoader.Builder(this, this.getString(R.string.admod_ad_native_detail_id));
            builder.forNativeAd(nativeAd -> bindNativeAd(nativeAd));
            builder.withNativeAdOptions(AdsHelper.buildNativeAdOptions());
            AdLoader loader = builder.withAdListener(new AdListener() {
                int failCount = 0;

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    AppUtils.logDebug("load native failed: " + error.getCode());
                    if (this.failCount < 2) {
                        ++this.failCount;
                        builder.build().loadAd(AdsHelper.buildAdRequest());
                    } else {
                        AnalyticsManager.getInstance().logEvent("e1_native_fail_to_show");
                        AnalyticsTracker.getInstance().logAds("admob", "native", "fail", error.getCode());
                        AdsHelper.loadAdOrFallback();
                    }

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AppUtils.logDebug("load detail native ad success");
                    AnalyticsManager.getInstance().logEvent("e1_native_showed");
                    AnalyticsTracker.getInstance().logAds("admob", "native", "success", 9999);
                    AdsHelper.loadAdOrFallback();
                }
            }).build();
            AppUtils.logDebug("load detail native ad !!!!!!");
            loader.loadAd(AdsHelper.buildAdRequest());
        }
    }

    /**
     * Destroys the previous ad before keeping the new one, and inflates the layout that matches
     * the mediation network of the ad.
     */
    private void bindNativeAd(NativeAd ad) {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        this.nativeAd = ad;
        NativeAdView adView = (NativeAdView) LayoutInflater.from(this.getApplicationContext()).inflate(AdsHelper.isFacebookMediated(this.nativeAd) ? R.layout.native_ad_fan_unified_detail : R.layout.native_ad_unified_detail, null);
        AdsHelper.bindNativeAd(nativeAd, adView, adContainer);
    }

    /**
     * Colours only the name after the prefix, spanning from the prefix length to the end of the
     * text.
     */
    private void showNextName(String name) {
        String prefix = this.getString(R.string.next_ringtone) + " : ";
        String text = prefix + name;
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(this.getColorCompat(R.color.color_text_next)), prefix.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.nextNameText.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Page 0 holds the media controller with the play, navigation and action views; any other
     * index is the next-ringtone list. A null view falls back to the pager's child at the same
     * index.
     */
    public void onPageBound(View view, int pageIndex) {
        if (pageIndex == 0) {
            this.mediaController = (DetailMediaControllerView) view;
            if (this.mediaController == null) {
                this.mediaController = (DetailMediaControllerView) this.viewPager.getChildAt(0);
            }

            this.playStatusIcon = this.mediaController.findViewById(R.id.icon_playing_status);
            this.playStatusIcon.setOnClickListener(this.playClick);
            this.playNextButton = this.mediaController.findViewById(R.id.icon_play_next);
            this.playPrevButton = this.mediaController.findViewById(R.id.icon_play_pre);
            this.favoriteIcon = this.mediaController.findViewById(R.id.icon_favorite);
            this.setPrevEnabled(currentPosition <= 0);
            this.setNextEnabled(currentPosition >= this.ringtoneCountValue - 1);
            this.playPrevButton.setOnClickListener(this);
            this.playNextButton.setOnClickListener(this);
            this.deleteIcon = this.mediaController.findViewById(R.id.icon_delete);
            this.deleteIcon.setOnClickListener(this);
            this.deleteText = this.mediaController.findViewById(R.id.text_delete);
            this.deleteText.setOnClickListener(this);
            this.downloadIcon = this.mediaController.findViewById(R.id.icon_set_download);
            this.downloadText = this.mediaController.findViewById(R.id.text_set_download);
            this.settingLayout = this.mediaController.findViewById(R.id.layout_setting_default);
            this.settingIcon = this.mediaController.findViewById(R.id.icon_setting);
            this.settingIcon.setOnClickListener(this);
            this.bindActionButtons((RelativeLayout) this.mediaController.findViewById(R.id.layout_detail_ringtone));
            this.updateButtons();
            this.updateFavoriteIcon();
            // Observes the subscription state with this activity as lifecycle owner, so updates
            // stop when the screen is destroyed.
            BillingManager.getInstance().getSubscribed().observe(this, this::handleAdState);
        } else {
            this.nextListView = (DetailNextListRingtoneView) view;
            if (this.nextListView == null) {
                this.nextListView = (DetailNextListRingtoneView) this.viewPager.getChildAt(1);
            }

            this.nextList = this.nextListView.findViewById(R.id.recycle_ringtone);
            this.nextList.setLayoutManager(new LinearLayoutManager(this));
        }

    }

    /**
     * Expects the "KeyRingtone" extra as Ringtone JSON and "KeyPositionRingtone" as its index in
     * ringtones; missing extras throw here before the try. Views are found inside the try, and a
     * failure there is logged while the receivers, player reset and ad setup below still run.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_detail);
        keepScreenOn();
        String jsonData = this.getIntent().getExtras().getString("KeyRingtone");
        currentPosition = this.getIntent().getExtras().getInt("KeyPositionRingtone");
        lastPosition = currentPosition;

        Gson gson = new Gson();
        this.currentRingtone = gson.fromJson(jsonData, Ringtone.class);
        this.currentRingtone.favorite(AppUtils.isFavorite(this, this.currentRingtone));
        this.player = RingtonePlayer.getInstance();

        try {
            ringtoneCountValue = ringtones.size();
            tabLayout = findViewById(R.id.tabLayout);
            viewPager = findViewById(R.id.viewPager);
            DetailPagerAdapter adapter = new DetailPagerAdapter(this);
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
            this.findViewById(R.id.back_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            this.progressBar = this.findViewById(R.id.progress_bar_waiting);
            this.progressBar.setVisibility(View.GONE);
            this.statusText = this.findViewById(R.id.text_set_online);
            this.statusText.setVisibility(View.GONE);
            this.nextLayout = this.findViewById(R.id.layout_next_ringtone);
            this.countdownText = this.findViewById(R.id.txt_count_next);
            this.nextNameText = this.findViewById(R.id.txt_name_next_ringtone);
            this.nextButton = this.findViewById(R.id.icon_next);
            this.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playNextByUser();
                }
            });
            this.nameText = this.findViewById(R.id.text_name);
            this.nameText.setText(this.currentRingtone.getName());
            this.seekBar = this.findViewById(R.id.seekBar);
            this.seekBar.setClickable(false);
            this.initEqualizer();
            this.loadNativeAd();
            this.adContainer = this.findViewById(R.id.ad_place_detail);
            this.flipper = this.findViewById(R.id.viewFlipper);
            // Runs after layout so the flipper has a size: a width of 1080 px gives 216 bars, and
            // the equalizer takes half the flipper height at its bottom.
            this.flipper.post(new Runnable() {
                @Override
                public void run() {
                    int barCount = flipper.getWidth() / 5;
                    int height = flipper.getHeight() / 2;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    equalizer.setLayoutParams(params);
                    equalizer.setBarCount(barCount);
                }
            });
            this.flipper.setAutoStart(false);
            Animation inAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            Animation outAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            this.flipper.setInAnimation(inAnimation);
            this.flipper.setOutAnimation(outAnimation);
            // The listener is keyed by the class simple name; finish and onDestroy remove it by
            // the same key.
            this.player.addListener(this.getClass().getSimpleName(), playerListener);
            this.adInterval = AppPreferences.getInstance().getInt("ad_count", this.adInterval);
            this.maybeShowInterAd();
        } catch (Exception e) {
            AppUtils.logError(e, "Error: ");
        }

        // The five receivers carry answers from the separate dialog activities and ad state
        // changes back into this screen.
        this.registerTrackedReceiver(new CloseBroadcastReceiver(), new IntentFilter("CloseDetailActivity"));
        this.registerTrackedReceiver(new UnlockItemReceiver(), new IntentFilter("UnlockItem"));
        this.registerTrackedReceiver(new SettingConfirmReceiver(), new IntentFilter("confirmSettingRingtone"));
        this.registerTrackedReceiver(new ConfirmWatchAdsReceiver(), new IntentFilter("confirmWatchAds"));
        this.registerTrackedReceiver(new AdsStateReceiver(), new IntentFilter("changeAdsStateshowOpenAds"));
        this.resetPlayer();
        this.adSession = InterstitialAdManager.getInstance(this);
        this.adSession.refreshValidateMode();
        this.initFakeCallViews();
        AdsHelper.getRewardedManager().setCallback(this);
        AdsHelper.getInterstitialManager(this).setCallback(this);
        AnalyticsManager.getInstance().logEvent("e2_play_open_detail");
        String source = AppUtils.getTabName(MainApplication.getInstance().getHomeTab());
        AnalyticsManager.getInstance().logEvent("e2_play_from_" + source);
        // The download hint toast appears only the first time the screen opens.
        if (!AppPreferences.getInstance().getFlagWithDefault("show_toast_first_open", false)) {
            this.showToastWithDuration(R.string.toast_need_download, Toast.LENGTH_LONG);
            AppPreferences.getInstance().putValue("show_toast_first_open", Boolean.TRUE);
        }

    }

    @Override
    public void onBackPressed() {
        // An open preview is closed first, which itself leaves through exitWithAd.
        if (this.fakeCallShown) {
            this.hideFakeCall();
            return;
        }
        try {
            RingtonePlayer.getInstance().stop();
            if (BillingManager.getInstance().isSubscribed()) {
                super.onBackPressed();
                return;
            }

            // By precedence the first term is the unsupported Facebook-mediated interstitial; any
            // one of the five conditions leaves without an ad. Any exception in this path finishes
            // the screen.
            if (!AppPreferences.getInstance().getFlag("supportFanInter") && this.adSession.isFacebookMediated()
                    || this.interstitialShown
                    || !NetworkUtils.isNetworkAvailable(this)
                    || !AppPreferences.getInstance().isInterSupported()
                    || AppPreferences.getInstance().isRemoveAds()) {
                super.onBackPressed();
            } else {
                this.exitOrShowAd(true);
            }
        } catch (Exception e) {
            this.finish();
            AppUtils.logError(e);
        }

    }

    @Override
    public void onClick(View view) {
        AppPreferences.getInstance().getInt("max_listen", 5);
        int id = view.getId();
        if (id == R.id.icon_setting) {
            // The settings panel is for downloaded ringtones only; an online one shows the
            // download hint instead.
            if (this.currentRingtone.isOnline()) {
                this.showToastWithDuration(R.string.toast_need_download, Toast.LENGTH_LONG);
                return;
            }

            // XOR with true flips the open state on each tap.
            this.settingOpen ^= true;
            AnalyticsManager.getInstance().logEvent("e2_set_ringtone");
            this.showSettingLayout(this.settingOpen);
        } else if (id != R.id.icon_delete && id != R.id.text_delete) {
            if (id == R.id.icon_play_pre) {
                this.playPrevByUser();
            } else if (id == R.id.icon_play_next) {
                this.playNextByUser();
            }
        } else {
            this.showDeleteDialog();
        }

    }

    /**
     * Called by the interstitial manager; only with the full-data preference set does it pause,
     * open the invite dialog and close this screen.
     */
    @Override
    public void onComplete() {
        if (AppPreferences.getInstance().isFullDataEnabled()) {
            RingtonePlayer.getInstance().pause();
            this.startActivity(new Intent(this.getApplicationContext(), DialogInviteAppCutWhenShowInterFail.class));
            AnalyticsManager.getInstance().logEvent("e2_invite_app_dialog");
            AnalyticsTracker.getInstance().logInvite("dialog", "interfail");
            this.finish();
        }

    }

    /**
     * Cancels the preparation task and stops the shared player before finishing so no sound or
     * callback outlives the screen.
     */
    @Override
    public void finish() {
        AppPreferences.getInstance().setFlag("showAppOpenAds", Boolean.FALSE);
        if (this.prepareTask != null) {
            this.prepareTask.cancel(true);
            this.prepareTask = null;
        }

        RingtonePlayer.getInstance().stop();
        this.player.removeListener(this.getClass().getSimpleName());
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView("R2_Detail_Screen");
        // The earned-reward value has three states: null means no result to handle, true with
        // rewardPending resumes the download, false only logs. It is reset to null so each result
        // is handled once.
        if (AdsHelper.getRewardedManager().getRewardEarned() != null) {
            if (AdsHelper.getRewardedManager().getRewardEarned() && rewardPending) {
                downloadRetry = true;
                onSetTypeSelected(RingtoneSetType.DOWNLOAD);
                EventTracker.getInstance().trackEvent("pjggl0");
                rewardPending = false;
            } else {
                AnalyticsTracker.getInstance().getDownloadLog().setStatus("reward_no_earn").record();
            }

            AdsHelper.getRewardedManager().setRewardEarned(null);
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        // Returning from the write-settings screen with the permission granted applies the pending
        // action, unless the question dialog is still open.
        if (sdkVersion >= Build.VERSION_CODES.M && !this.questionShown && this.awaitingResult && pendingSetType != null
                && Settings.System.canWrite(this)) {
            if (pendingSetType == RingtoneSetType.CONTACT_RINGTONE) {
                if (!this.contactPending && this.checkPermissionsWithDialog(false, false)) {
                    this.pickContact();
                }
            } else if (sdkVersion >= Build.VERSION_CODES.Q || this.hasStoragePermission(this.getApplicationContext())) {
                this.applySetting(pendingSetType);
            }
        }
    }

    /**
     * Request 103 is the contact picker. Request 222 is the write-settings
     * screen on API 29 and later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            // A cancelled pick changes nothing; contactUri stays null.
            if (resultCode == RESULT_OK) {
                if (!this.checkContactPermissionWithDialog(false)) {
                    this.showToastWithDuration(R.string.permission_denied, Toast.LENGTH_LONG);
                    return;
                }

                this.onContactPicked(data);
            }
        } else if (requestCode == 222 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.System.canWrite(this)) {
                this.showToastWithDuration(R.string.permission_denied, Toast.LENGTH_LONG);
            } else if (pendingSetType == RingtoneSetType.CONTACT_RINGTONE) {
                if (this.checkContactPermissionWithDialog(false)) {
                    this.pickContact();
                } else {
                    this.checkPermissionsForRequest(contactsRequestCode);
                }
            }
        }

        // Keeps the app-open ad from appearing on return from the picker or settings screen.
        AppPreferences.getInstance().setFlag("showAppOpenAds", Boolean.FALSE);
    }

    /**
     * Also cancels the auto-next countdown, the ad rotation timer and the download poll, and
     * destroys the native ad, so none of them runs after the screen is gone.
     */
    @Override
    public void onDestroy() {
        AppPreferences.getInstance().setFlag("showAppOpenAds", Boolean.FALSE);
        if (this.prepareTask != null) {
            this.prepareTask.cancel(true);
            this.prepareTask = null;
        }

        if (this.nextCountdown != null) {
            this.nextCountdown.cancel();
        }
        if (this.playTimer != null) {
            this.playTimer.cancel();
        }
        this.setDownloadDelayed(false);
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }

        // Releases the shared player itself, not only this screen's listener.
        RingtonePlayer.getInstance().release();
        this.player.removeListener(this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onRewardedAdLoaded() {
        // A fresh rewarded ad is available, so isPlayAllowed again needs another reason to skip
        // the VIP dialog.
        this.rewardBlocked = false;
    }

    @Override
    public void onRewardedClosed() {
        this.rewardBlocked = true;
        this.updateButtons();
    }

    @Override
    public void onUserEarnedReward(RewardItem item) {
        // Saves the id in "list_id_ringtone" so isPlayAllowed passes for this ringtone later, and
        // resets the rewarded ad counter.
        this.rewardPending = true;
        AppPreferences.getInstance().putValue("showRewardAdsCount", 0);
        Set<String> unlocked = AppPreferences.getInstance().getStringSet("list_id_ringtone");
        unlocked.add(this.currentRingtone.getId());
        AppPreferences.getInstance().putStringSet("list_id_ringtone", unlocked);
        this.updateButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the shared player and stops the system ringtone preview while the screen is in
        // the background.
        if (this.player.isActive()) {
            this.player.pause();
        }

        this.setRingtonePlaying(false);
    }

    /**
     * Runs at most once per activity instance. When the interstitial came through Facebook
     * mediation, it finishes with RESULT_OK and the "showFANInterAds" extra for the caller.
     * Otherwise it tries to show the interstitial.
     */
    private void showInterAd(boolean muted) {
        if (!this.interstitialShown) {
            this.interstitialShown = true;
            if (AdsHelper.isInterstitialFacebookMediated()) {
                Intent intent = new Intent();
                intent.putExtra("showFANInterAds", true);
                this.setResult(RESULT_OK, intent);
                this.finish();
            } else {
                AdsHelper.tryShowInterstitial(muted);
            }
        }

    }

    /**
     * Request 111 is storage. A denial during a download only logs; any other denial shows the
     * rejection toast. A grant applies the pending action, but types other than a download also
     * need write-settings permission, and without it the method returns silently. An empty result
     * array counts as granted, and a grant with no pending action falls through to the toast. For
     * the contacts request a grant opens the picker when none is open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (pendingSetType == RingtoneSetType.DOWNLOAD) {
                    AnalyticsTracker.getInstance().getDownloadLog().setStatus("permission_deny").record();
                    return;
                }
            } else {
                RingtoneSetType type = pendingSetType;
                if (type != null) {
                    if (type != RingtoneSetType.DOWNLOAD && !Settings.System.canWrite(this)) {
                        return;
                    }

                    this.applySetting(pendingSetType);
                    if (type == RingtoneSetType.DOWNLOAD) this.handleSetClick();
                    return;
                }
            }
        } else {
            if (requestCode != contactsRequestCode) {
                return;
            }
            if ((grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) && !this.contactPending && pendingSetType != null
                    && this.checkContactPermissionWithDialog(false)) {
                this.pickContact();
                return;
            }
        }

        this.showToastWithDuration(R.string.permission_reject, Toast.LENGTH_LONG);
    }

    /**
     * Below API 29, deleting needs storage permission.
     */
    private void showDeleteDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !this.checkPermissionsForRequest(111)) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete);
        dialog.setCancelable(false);
        // Without a window the dialog is never shown.
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        if (dialog.findViewById(R.id.answer_btn) != null) {
            dialog.findViewById(R.id.answer_btn).setOnClickListener(view -> deleteRingtoneFile(dialog, view));
        }

        if (dialog.findViewById(R.id.btn_no) != null) {
            dialog.findViewById(R.id.btn_no).setOnClickListener(view -> dialog.dismiss());
        }

        dialog.show();
        // Keeps the app-open ad from appearing right after the dialog.
        AppPreferences.getInstance().setFlag("showAppOpenAds", Boolean.FALSE);
    }

    /**
     * Releases the player before deleting the file it may be reading. The ringtone is marked
     * online with an empty path, so startDownload accepts it again, and every list receives
     * "UpdateDownload". The screen then leaves through onBackPressed.
     */
    private void deleteRingtoneFile(Dialog dialog, View view) {
        RingtonePlayer.getInstance().release();
        AppUtils.deleteFile(this.getApplicationContext(), this.currentRingtone.getFile(), this.downloadListener);
        AppUtils.removeDownloadRecord(this.getApplicationContext(), this.currentRingtone);
        AppUtils.cachedFile = null;
        AppUtils.cachedUri = null;
        this.currentRingtone.online(true).file("");
        for (KeyEventListener listener : RingtoneListAdapter.getRingtoneUpdateListeners()) {
            listener.onEvent(new BusEvent<>("UpdateDownload", this.currentRingtone));
        }
        dialog.dismiss();
        this.onBackPressed();
        AnalyticsManager.getInstance().logEvent("e2_delete_ringtone");
        AnalyticsTracker.getInstance().logEventOnce("e2_delete_ringtone");
    }

    private void recordDownload(String ringtoneId, RingtoneSetType type) {
        try {
            Integer id = parseIntSafe(ringtoneId);
            // report each ringtone only once per process
            if (id.intValue() > 0 && unlockedIds.addIfAbsent(id)) {
                // Sends the id string and the type name to the server on a pool thread.
                new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ringtoneId, type.getName());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the PrepareTask worker thread; it only marks the failure for runDownload and logs
     * it.
     */
    private void checkDownloaded(Ringtone ringtone) {
        File file = AppUtils.getDownloadedFile(this.getApplicationContext(), ringtone);
        if (file == null || !file.exists()) {
            this.downloadFailed = true;
            if (!this.downloadRetry) {
                AnalyticsManager.getInstance().logEvent("e2_download_fail");
                AnalyticsTracker.getInstance().getDownloadLog().setStatus("down_fail").record();
            }

            this.downloadRetry = false;
        }

    }

    /**
     * The ad flips in only while a loaded native ad exists and a track of at least 15000 ms plays;
     * a 14 second track never shows it.
     */
    private boolean shouldShowAd() {
        return !this.flipperShowingNext && this.nativeAd != null && this.player.getDuration() >= 15000 && this.player.isPlayerPlaying();
    }

    /**
     * Subscribers never see the ad, and a second call while it is showing does nothing.
     */
    private void showAdFlipper() {
        if (!BillingManager.getInstance().isSubscribed()) {
            if (!this.flipperShowingNext) {
                this.showingDetail = false;
                this.flipper.showNext();
                this.flipperShowingNext = true;
            }
        }
    }

    private boolean isVipRingtone() {
        return this.currentRingtone.getVipNumber() != 0;
    }

    /**
     * Resets the view to the detail page and re-reads the list size. With 5 ringtones, a position
     * of 5 or -1 fails the range check and only the buttons and icons refresh. Moving from 2 to 3
     * where 3 is a placeholder counts as forward, so updateCurrentRingtone moves on to 4.
     */
    private void refreshPlayback() {
        this.flipperShowingNext = false;
        this.stopEqualizer();
        this.showDetailPage();
        this.hideSettingIfOpen();
        this.setPrevEnabled(currentPosition <= 0);
        this.ringtoneCountValue = ringtones.size();
        int position = currentPosition;
        if (position >= 0 && position < this.ringtoneCountValue) {
            this.updateCurrentRingtone(lastPosition < position);
            this.setNextEnabled(currentPosition >= this.ringtoneCountValue - 1);
            this.resetPlayer();
        }

        this.updateButtons();
        this.updateFavoriteIcon();
        this.loadNativeAd();
    }

    private void updateFavoriteIcon() {
        if (AppUtils.isFavorite(this.getApplicationContext(), this.currentRingtone)) {
            this.favoriteIcon.setImageResource(R.drawable.icon_favorite_active);
        } else {
            this.favoriteIcon.setImageResource(R.drawable.img_favorite);
        }

    }

    /**
     * Steps once past a placeholder in the given direction; an index outside the list throws and
     * is logged.
     */
    private void updateCurrentRingtone(boolean forward) {
        try {
            this.currentRingtone = ringtones.get(currentPosition);
            if (this.currentRingtone.getId().equalsIgnoreCase("nativeAd")) {
                if (forward) {
                    ++currentPosition;
                } else {
                    --currentPosition;
                }

                this.currentRingtone = ringtones.get(currentPosition);
            }

            this.nameText.setText(this.currentRingtone.getName());
        } catch (Exception e) {
            AppUtils.logError(e);
        }

    }

    private void stopAndHideNext() {
        if (this.nextCountdown != null) {
            this.nextCountdown.cancel();
        }

        this.showNextRingtone(false);
    }

    /**
     * Builds the system ringtone from lastUri on first use. A true argument starts it if it is not
     * playing; every other case stops it. Whenever a preview exists the in-app player is paused so
     * the two do not sound together.
     */
    private void setRingtonePlaying(boolean play) {
        try {
            if (lastUri != null && this.systemRingtone == null) {
                this.systemRingtone = RingtoneManager.getRingtone(this, lastUri);
            }

            if (this.systemRingtone != null) {
                if (play && !this.systemRingtone.isPlaying()) {
                    this.systemRingtone.play();
                } else {
                    this.systemRingtone.stop();
                }

                RingtonePlayer.getInstance().pause();
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

    }

    /**
     * A local ringtone shows delete and a full-size settings icon; an online one shows download
     * and the small disabled icon.
     */
    private void updateButtons() {
        if (!this.currentRingtone.isOnline()) {
            this.downloadIcon.setVisibility(View.GONE);
            this.downloadText.setVisibility(View.GONE);
            this.deleteIcon.setVisibility(View.VISIBLE);
            this.deleteText.setVisibility(View.VISIBLE);
            this.updateSettingIcon(false);
        } else {
            this.downloadIcon.setVisibility(View.VISIBLE);
            this.downloadText.setVisibility(View.VISIBLE);
            this.deleteIcon.setVisibility(View.GONE);
            this.deleteText.setVisibility(View.GONE);
            this.updateSettingIcon(true);
        }

    }

    /**
     * Needs an online ringtone, a trigger count of at least adInterval, and a multiple of 5. With
     * adInterval 10, a count of 15 qualifies and 12 does not.
     */
    private void maybeShowInterAd() {
        if (this.currentRingtone.isOnline() && AppUtils.getAdTriggerCount() >= this.adInterval
                && AppUtils.getAdTriggerCount() % 5 == 0) {
            this.interShowing = true;
            AppUtils.triggerAdCheck();
        }
    }

    private void playPrevByUser() {
        AnalyticsTracker.getInstance().logEventOnce("e2_prev_ringtone_by_user");
        AnalyticsManager.getInstance().logEvent("e2_prev_ringtone_by_user");
        int position = currentPosition;
        lastPosition = position;
        currentPosition = position - 1;
        this.refreshPlayback();
    }

    private void playNextByUser() {
        AnalyticsTracker.getInstance().logEventOnce("e2_next_ringtone_by_user");
        AnalyticsManager.getInstance().logEvent("e2_next_ringtone_by_user");
        int position = currentPosition;
        lastPosition = position;
        currentPosition = position + 1;
        this.refreshPlayback();
    }

    /**
     * The download starts directly when isPlayAllowed passes; otherwise the VIP dialog offers
     * purchase or reward.
     */
    private void handleSetClick() {
        if (this.isPlayAllowed()) {
            this.runDownload();
        } else {
            this.showVipDialog();
        }

    }

    /**
     * A true argument posts one poll after 300 ms, and runDownload posts again while the file is
     * missing; false cancels any waiting poll.
     */
    public void setDownloadDelayed(boolean delayed) {
        if (!delayed) {
            this.handler.removeCallbacks(this.downloadRunnable);
        } else {
            this.handler.postDelayed(this.downloadRunnable, 300L);
        }
    }

    @Override
    public String getBannerUnitId() {
        return getString(R.string.admod_ad_detail_banner_unit_id);
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected boolean shouldRegisterSaleReceiver() {
        return true;
    }

    /**
     * Holds the activity weakly so a finished screen can be collected; both steps return early
     * when it is gone. The background step checks for the downloaded file and the result step logs
     * the waiting time.
     */
    private static class PrepareTask extends AsyncTask<SetParams, Integer, Ringtone> {
        private Long startTime;
        private final WeakReference<DetailActivity> activityRef;

        private PrepareTask(DetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Ringtone doInBackground(SetParams... params) {
            DetailActivity activity = this.activityRef.get();
            if (activity != null && activity.getApplicationContext() != null) {
                try {
                    Ringtone ringtone = params[0].ringtone;
                    startTime = System.currentTimeMillis();
                    activity.checkDownloaded(ringtone);
                    return ringtone;
                } catch (Exception e) {
                    AppUtils.logError(e);
                    downloadOk = false;
                    AnalyticsTracker.getInstance().getDownloadLog().setStatus("down_fail").record();
                    return null;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Ringtone ringtone) {
            if (this.activityRef.get() == null) {
                return;
            }
            try {
                if (downloadOk) {
                    AnalyticsTracker.getInstance().logEventOnce("e1_verify_download");
                    AnalyticsTracker.getInstance().logDownloadWaitingTime(ringtone, String.valueOf(System.currentTimeMillis() - this.startTime));
                    AppUtils.logDebug("download successfully");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports a download to the server; the response is not read.
     */
    private static class StatsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            RingtoneRepository.fetchRawText(ServerConfig.getInstance().newDownloadFactory().create(params[0], params[1]), false);
            return null;
        }
    }

    /**
     * Reacts only to the question dialog. A refusal ends the request, a correct answer continues
     * with the pending action, and a wrong answer shows a toast.
     */
    private class UnlockItemReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sender = intent.getStringExtra("SendFrom");
            boolean approved = intent.getBooleanExtra("isApproved", false);
            if (DialogRingtoneQuestion.class.getSimpleName().equals(sender)) {
                boolean correct = intent.getBooleanExtra("isCorrect", false);
                if (!approved) {
                    awaitingResult = false;
                } else if (correct && pendingSetType != null) {
                    onSetTypeSelected(pendingSetType);
                } else {
                    showToast(R.string.answer_incorrect);
                }
            }

        }
    }

    private class SettingConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as approved.
            if (intent.getBooleanExtra("isApproved", true) && pendingSetType != null) {
                onPermissionGranted(pendingSetType);
            } else {
                pendingSetType = null;
                awaitingResult = false;
            }
        }
    }

    /**
     * Accepting tries to show a rewarded ad and, if none can show, downloads at once when storage
     * permission is held. A refusal from the first dialog opens the invite dialog; a refusal with
     * inviteRewarded set only logs the decline.
     */
    private class ConfirmWatchAdsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean approved = intent.getBooleanExtra("isApproved", true);
            boolean inviteRewarded = intent.getBooleanExtra("inviteRewarded", false);
            if (approved) {
                if (!AdsHelper.showRewardedAd()) {
                    if (hasStoragePermission(getApplicationContext())) {
                        applySetting(RingtoneSetType.DOWNLOAD);
                        runDownload();
                    } else {
                        checkPermissionsForRequest(111);
                    }
                }

                if (inviteRewarded) {
                    AnalyticsManager.getInstance().logEvent("e2_rewarded_accept_on_explain");
                    AnalyticsTracker.getInstance().logEventOnce("e2_rewarded_accept_on_explain");
                }
            } else if (!inviteRewarded) {
                Intent inviteIntent = new Intent(getApplicationContext(), DialogInviteRewarded.class);
                startActivity(inviteIntent);
            } else {
                AnalyticsManager.getInstance().logEvent("e2_rewarded_decline_on_explain");
                AnalyticsTracker.getInstance().logEventOnce("e2_rewarded_decline_on_explain");
                AnalyticsTracker.getInstance().getDownloadLog().setStatus("reward_decline").record();
            }

        }
    }

    private class SetParams {
        private final Ringtone ringtone;
        private final RingtoneSetType setType;

        private SetParams(Ringtone ringtone, RingtoneSetType setType) {
            this.ringtone = ringtone;
            this.setType = setType;
        }
    }

    /**
     * Runs up to 100 seconds with a tick every 2 seconds. A tick at 94000 ms remaining is 6000 ms
     * in, past the 5000 ms wait, so the ad may flip in. With a 30000 ms track at 24500 ms, 5500 ms
     * remain, within 6000, so the banner appears and the timer stops.
     */
    private class PlaybackTimer extends CountDownTimer {
        private PlaybackTimer() {
            super(100000L, 2000L);
        }

        @Override
        public void onFinish() {
            resetAdTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
            if (100000L - millisUntilFinished > 5000L && !AppPreferences.getInstance().isRemoveAds() && shouldShowAd()) {
                showAdFlipper();
            }

            // near the end of the track: show the next ringtone and stop the ad rotation
            if (ringtonePlayer.isPlayerPlaying() && ringtonePlayer.getDuration() - ringtonePlayer.getCurrentPosition() <= 6000) {
                showNextRingtone(canSet);
                resetAdTimer();
                this.cancel();
            }

        }
    }

    private class DownloadParams {
        private File file;
        private Ringtone ringtone;
        private RingtoneSetType setType;

        private DownloadParams(File file, Ringtone ringtone, RingtoneSetType setType) {
            this.file = file;
            this.ringtone = ringtone;
            this.setType = setType;
        }
    }

    /**
     * Copies the downloaded file on a pool thread and, on the main thread, records the result. A
     * failure in the copy hides the spinner through runOnUiThread, and a missing result shows the
     * download failure toast.
     */
    private static class DownloadTask extends AsyncTask<DownloadParams, Integer, File> {
        private RingtoneSetType downloadType;
        private Ringtone ringtone;
        private Long startTime;
        private WeakReference<DetailActivity> activityRef;

        private DownloadTask(DetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public File doInBackground(DownloadParams... params) {
            DetailActivity activity = this.activityRef.get();
            if (activity != null && activity.getApplicationContext() != null) {
                try {
                    DownloadParams downloadParams = params[0];
                    this.ringtone = downloadParams.ringtone;
                    File file = downloadParams.file;
                    this.downloadType = downloadParams.setType;
                    this.startTime = System.currentTimeMillis();
                    return activity.copyToDownloadDir(file, this.ringtone);
                } catch (Exception e) {
                    AppUtils.logError(e);
                    activity.runOnUiThread(activity::hideProgress);
                    return null;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(File file) {
            DetailActivity activity = this.activityRef.get();
            if (activity != null && activity.getApplicationContext() != null) {
                activity.hideProgress();
                activity.statusText.setVisibility(View.GONE);
                if (file != null && file.exists()) {
                    try {
                        AnalyticsManager.getInstance().logEvent("e2_download_success_all");
                        AnalyticsTracker.getInstance().logEventOnce("e1_verify_download");
                        activity.setDownloadDelayed(false);
                        AnalyticsTracker.getInstance().logCopyWaitingTime(this.ringtone, String.valueOf(System.currentTimeMillis() - this.startTime));
                        AppPreferences prefs = AppPreferences.getInstance();
                        Set<String> cached = prefs.getStringSet("cached_data_down");
                        // Stores a local copy of the ringtone with an index one past the set size,
                        // so a set of 3 entries gives index 4.
                        cached.add(this.ringtone.clone().online(false).setIndex(cached.size() + 1).toString());
                        prefs.putStringSet("cached_data_down", cached);
                        activity.downloadLimitOk = true;
                        AppUtils.totalDownloads++;
                        // Increments the daily download count kept in "count_down_day".
                        int downloadsToday = AppPreferences.getInstance().getInt("count_down_day", 0) + 1;
                        AppPreferences.getInstance().putValue("count_down_day", downloadsToday);
                        AppUtils.cachedFile = null;
                        activity.interShowing = false;
                        this.ringtone.online(false);
                        for (KeyEventListener listener : RingtoneListAdapter.getRingtoneUpdateListeners()) {
                            listener.onEvent(new BusEvent<>("UpdateDownload", this.ringtone));
                        }
                        activity.recordDownload(this.ringtone.getId(), this.downloadType);
                        AppPreferences.getInstance().incrementRewardAdsCount();
                        // The ringtone is marked local above, so onRingtoneSet takes its download
                        // success branch even with a null URI.
                        activity.onRingtoneSet(DetailActivity.lastUri, this.downloadType, this.ringtone);
                        AppUtils.logDebug("copy file successfully");
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                    return;
                }
                cancel(true);
                activity.showToast(RingtoneSetType.DOWNLOAD.getFailureRes());
                return;
            }
            this.cancel(true);
        }
    }

    /**
     * Dispatches on "SendFrom": MainApplication finishes the screen only after an interstitial;
     * "Dialog" answers the storage permission question; the contact permission dialog leads to the
     * contacts request; the success dialog starts the preview or leaves. A null or other sender is
     * ignored.
     */
    private class CloseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sender = intent.getStringExtra("SendFrom");
            if (sender != null && sender.equalsIgnoreCase("MainApplication")) {
                if (interstitialShown) {
                    finish();
                }
                return;
            }
            if (sender != null && sender.equalsIgnoreCase("Dialog")) {
                boolean approved = intent.getBooleanExtra("isApproved", false);
                AnalyticsTracker.getInstance().logEventOnce(approved ? "e2_permission_allow" : "e2_permission_deny");
                AnalyticsManager.getInstance().logEvent(approved ? "e2_permission_allow" : "e2_permission_deny");
                if (approved) {
                    // An approval asks for storage permission; a refusal falls through to the
                    // rejection toast.
                    checkStoragePermission();
                    return;
                }

                if (pendingSetType == RingtoneSetType.DOWNLOAD) {
                    AnalyticsTracker.getInstance().getDownloadLog().setStatus("permission_deny").record();
                }
            } else {
                if (!DialogContactPermissionConfirm.class.getSimpleName().equalsIgnoreCase(sender)) {
                    if (DialogSettingRingtoneSuccess.class.getSimpleName().equals(sender)) {
                        int approved = intent.getBooleanExtra("isApproved", false) ? 1 : 0;
                        AnalyticsTracker.getInstance().getSettingLog().setTrying(approved).record();
                        // Approval starts the fake screen and plays the new ringtone through the
                        // system; a refusal leaves through exitWithAd.
                        if (approved != 0) {
                            AnalyticsTracker.getInstance().logEventOnce("e2_set_try_ringtone");
                            AnalyticsManager.getInstance().logEvent("e2_set_try_ringtone");
                            showFakeCall();
                            setRingtonePlaying(true);
                            return;
                        }
                        exitWithAd();
                    }

                    return;
                }

                boolean approved = intent.getBooleanExtra("isApproved", false);
                AnalyticsTracker.getInstance().logEventOnce(approved ? "e2_permission_allow" : "e2_permission_deny");
                AnalyticsManager.getInstance().logEvent(approved ? "e2_permission_allow" : "e2_permission_deny");
                if (approved && pendingSetType == RingtoneSetType.CONTACT_RINGTONE) {
                    checkPermissionsForRequest(contactsRequestCode);
                    return;
                }
            }

            showToastWithDuration(R.string.permission_reject, Toast.LENGTH_LONG);
        }
    }

    /**
     * A missing extra counts as true and returns to the detail page; false flips to the ad when
     * shouldShowAd allows it.
     */
    private class AdsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("changeAdsStateshowOpenAds", true)) {
                resetAdTimer();
            } else if (shouldShowAd()) {
                showAdFlipper();
            }

        }
    }
}
