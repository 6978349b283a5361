/*
 * Main list screen. It reads a screen key and an optional collection name from the launching
 * intent, shows one HomeListFragment for that key, and sets the top-bar title to match. The key
 * lives in the static HomeListFragment.currentScreen, so this activity writes it before creating
 * the fragment. It writes it again when back leaves a category or when a resume switches to
 * downloads. While the first network check has failed, each resume rechecks, then either reloads
 * the list or, once, falls back to the downloaded-ringtones list.
 */
package com.obralix.ringtonefree.forphone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.search.HomeListFragment;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;

/**
 * Hosts one HomeListFragment. The static HomeListFragment.currentScreen key selects the
 * list, and the title bar follows the same key.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private RelativeLayout backButton;
    /**
     * Holds the boolean result of NetworkUtils.checkNetwork. While it is false, every onResume
     * runs the check again.
     */
    private boolean hasConsent;
    /**
     * Set once the fallback to the downloads list has happened, so later resumes do not repeat it.
     */
    private boolean downloadsShown;
    /**
     * True while a category's list is showing. Back then returns to the collections list instead
     * of closing the activity.
     */
    private boolean inCategoryScreen;
    private String hashTagName;

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        titleView = findViewById(R.id.title_TopBar);
        backButton = findViewById(R.id.icon_back);
        backButton.setOnClickListener(this);

        // The static key must be set before the fragment is created below. A missing or empty
        // extra falls back to PopularScreen.
        HomeListFragment.currentScreen = getIntent().getStringExtra("fragmentId");
        hashTagName = getIntent().getStringExtra("hashTagCollectionName");

        if (TextUtils.isEmpty(HomeListFragment.currentScreen)) {
            HomeListFragment.currentScreen = "PopularScreen";
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerList, new HomeListFragment())
                .commit();

        showScreen(HomeListFragment.currentScreen, false);

        // This first check passes true; the rechecks in onResume pass false.
        hasConsent = NetworkUtils.checkNetwork(getApplicationContext(), true);

        if (getIntent().hasExtra("TypeFeedbackKey")) {
            typeFeedback = getIntent().getStringExtra("TypeFeedbackKey");
        }
    }

    public void showScreen(String screen, boolean isCategory) {
        int titleRes;
        inCategoryScreen = isCategory;
        if ("PopularScreen".equals(screen)) {
            titleRes = R.string.popular;
        } else if ("TopTrendingScreen".equals(screen)) {
            titleRes = R.string.top_trending;
        } else if ("NewRingtoneScreen".equals(screen)) {
            titleRes = R.string.top_new;
        } else if ("TopDownloadScreen".equals(screen)) {
            titleRes = R.string.top_down_weekly;
        } else if ("TopDownloadMonthScreen".equals(screen)) {
            titleRes = R.string.top_down_monthly;
        } else if ("MyDownloadScreen".equals(screen)) {
            titleRes = R.string.my_downloads;
        } else if ("MyFavoriteScreen".equals(screen)) {
            titleRes = R.string.my_favorite;
        } else if ("RequestListScreen".equals(screen)) {
            titleRes = R.string.top_request_list;
        } else if ("NotificationRingListScreen".equals(screen)) {
            titleRes = R.string.top_notification_ring_list;
        } else if ("PolicyScreen".equals(screen)) {
            titleRes = R.string.privacy_policy;
        } else if ("categoryScreen".equals(screen)) {
            titleRes = R.string.title_collection;
        } else {
            // An unknown key shows the collection name from the intent when present, otherwise the
            // raw key. For example, key "Rock" with no collection name shows "Rock".
            String title = !TextUtils.isEmpty(hashTagName) ? hashTagName : screen;
            titleView.setText(title);
            return;
        }

        setTitleRes(titleRes);
    }

    public void setTitleRes(int titleRes) {
        titleView.setText(titleRes);
    }

    @Override
    public void onBackPressed() {
        // Consumes the back press. It resets the key to categoryScreen and broadcasts
        // ShowCollections instead of finishing.
        if (inCategoryScreen) {
            AnalyticsManager.getInstance().logScreenView("R8_List_Collections_Screen");
            HomeListFragment.currentScreen = "categoryScreen";
            inCategoryScreen = false;
            sendBroadcast(new Intent("ShowCollections"));
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Stops progress updates of the shared player and clears the app-running flag before the
        // base teardown.
        RingtonePlayer.getInstance().cancelProgressUpdates();
        AppUtils.appRunning = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasConsent) {
            hasConsent = NetworkUtils.checkNetwork(getApplicationContext(), false);
            // Reloads the list when the recheck passes or networkStatus is below 1, and sets
            // networkStatus to 1.
            if (hasConsent || NetworkUtils.networkStatus < 1) {
                NetworkUtils.networkStatus = 1;
                getSupportFragmentManager().beginTransaction().replace(R.id.containerList, new HomeListFragment()).commit();
            } else if (!this.downloadsShown) {
                try {
                    // Switches to MyDownloadScreen only if at least one ringtone is downloaded.
                    // The flag is set first, so this happens at most once. Errors from reading the
                    // downloads are logged, not thrown.
                    if (AppUtils.getDownloadedRingtones().size() > 0) {
                        this.downloadsShown = true;
                        HomeListFragment.currentScreen = "MyDownloadScreen";
                        getSupportFragmentManager().beginTransaction().replace(R.id.containerList, new HomeListFragment()).commit();
                        showScreen(HomeListFragment.currentScreen, false);
                    }
                } catch(Exception e) {
                    AppUtils.logError(e);
                }
            }
        }
    }
}
