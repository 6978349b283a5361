/*
 * Shows one list screen chosen by the static currentScreen: remote ringtone lists, the home list,
 * local downloads or favorites, the collection list, or the policy text. setupView dispatches on
 * that name, and ringtone results travel showRingtones → AppUtils.processList → showRingtonesOnUi
 * → bindRingtones, which either builds a RingtoneListAdapter with a PagedList and an endless
 * scroll listener or feeds an existing adapter. Collections and more-apps entries flow into the
 * same adapter through loadCollections/CollectionLoadTask and loadApps/AppLoadTask. The adapter
 * field, currentScreen and the preference home page load count are shared by the methods, the
 * background tasks and the two broadcast receivers.
 */
package com.obralix.ringtonefree.forphone.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.ringtonefree.forphone.DetailActivity;
import com.obralix.ringtonefree.forphone.MainActivity;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.RingtonePlayer;
import com.obralix.ringtonefree.forphone.SearchActivity;
import com.obralix.ringtonefree.forphone.adapter.RingtoneListAdapter;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.model.App;
import com.obralix.ringtonefree.forphone.model.Collection;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.NetworkClient;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.listener.BusEvent;
import com.obralix.ringtonefree.forphone.listener.EndlessScrollListener;
import com.obralix.ringtonefree.forphone.listener.ItemBindListener;
import com.obralix.ringtonefree.forphone.listener.KeyEventListener;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.ClickListener;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.obralix.ringtonefree.forphone.utils.PagedList;
import com.tp.inappbilling.billing.BillingManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * recyclerView, progressBar, activity, playingPosition and itemClickListener are not declared
 * here, so they come from BaseRingtoneFragment.
 */
public class HomeListFragment extends BaseRingtoneFragment<MainActivity> {
    /**
     * Set only for the downloads and favorites screens; it stops the end-of-list scroll handler
     * from calling loadCollections.
     */
    private boolean isLocalList;
    /**
     * Static, so every instance and the static task classes read the same value; it must be
     * non-null before setupView and onResume, which call methods on it.
     */
    public static String currentScreen;
    /**
     * At most one home page fetch is kept: loadDefaultPage cancels the previous task before
     * starting a new one, and onDestroyView cancels the last one.
     */
    private DefaultPageLoadTask defaultPageTask;
    /**
     * Last collection list received, either from the repository cache or from CollectionLoadTask;
     * showCachedCollections renders it.
     */
    private List<Collection> collections;
    private RingtoneListAdapter adapter;
    /**
     * Passed to the adapter constructor in bindRingtones; it becomes true on the request list
     * screen and is cleared when a collection is opened.
     */
    private boolean requestMode = false;
    /**
     * Assigned in setupView as the load count modulo 5, e.g. count 7 gives 2.
     */
    private int pageHome = 0;
    /**
     * Maps a screen name to its analytics name; the screen constant and its short hashtag
     * ("newringtone", "topdown") give the same name, and any other value, such as a collection
     * hashtag or id or "TopDownloadMonthScreen", falls to the collection detail name.
     */
    private String getScreenName(String currentScreen) {
        String screen;
        switch (currentScreen) {
            case "PopularScreen":
                screen = "R1_Home_Screen";
                break;
            case "NewRingtoneScreen":
            case "newringtone":
                screen = "R5_New_Ring_Screen";
                break;
            case "TopTrendingScreen":
                screen = "R4_Trending_Screen";
                break;
            case "NotificationRingListScreen":
                screen = "R7_Notification_Screen";
                break;
            case "TopDownloadScreen":
            case "topdown":
                screen = "R6_Top_Down_Screen";
                break;
            case "categoryScreen":
                screen = "R8_List_Collections_Screen";
                break;
            case "RequestListScreen":
                screen = "R10_Request_List_Screen";
                break;
            case "MyDownloadScreen":
                screen = "R12_My_Downloads_Screen";
                break;
            case "MyFavoriteScreen":
                screen = "R13_Favorites_Screen";
                break;
            default:
                screen = "R9_Collection_Detail_Screen";
                break;
        }
        return screen;
    }

    /**
     * Used for collection clicks, where only the two hashtags "newringtone" and "topdown" have
     * their own names; e.g. "topdown" yields the top download name and any other hashtag yields
     * the collection detail name.
     */
    private String getTagScreen(String tagScreen) {
        if (tagScreen.equals("newringtone")) {
            return "R5_New_Ring_Screen";
        }
        if (tagScreen.equals("topdown")) {
            return "R6_Top_Down_Screen";
        }
        return "R9_Collection_Detail_Screen";
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home_list, container, false);
    }

    @Override
    protected void setupView(View rootView) {
        // Any exception is logged and the rest of the setup is skipped, including the receiver
        // registration and the subscription observer.
        try {
            recyclerView = rootView.findViewById(R.id.recycle_ringtone);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setVisibility(View.VISIBLE);

            progressBar = rootView.findViewById(R.id.progress_bar_loading);

            // Same rotation the home list uses below, e.g. a stored count of 12 gives 2.
            pageHome = AppPreferences.getInstance().getHomePageLoadCount() % 5;
            rootView.findViewById(R.id.btn_search).setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback is stopped before leaving, and the search open event goes to both
                    // analytics back ends.
                    RingtonePlayer.getInstance().stop();
                    AnalyticsTracker.getInstance().logEventOnce("e2_search_open");

                    AnalyticsManager.getInstance().logEvent("e2_search_open");
                    Intent intent = new Intent(getContext(), SearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getHostActivity().startActivity(intent);
                }
            });
            // Every screen except the policy screen shows a list; the policy screen returns early
            // without registering any receiver.
            if (!"PolicyScreen".equalsIgnoreCase(currentScreen)) {
                if (currentScreen.equalsIgnoreCase("RequestListScreen")) {
                    requestMode = true;
                }
                if ("MyDownloadScreen".equals(currentScreen)) {
                    isLocalList = true;
                    // Downloads and favorites are read locally, so no progress bar or background
                    // task is used for them.
                    List<Ringtone> downloads = AppUtils.getDownloadedRingtones();
                    showRingtones(downloads);
                } else if ("MyFavoriteScreen".equals(currentScreen)) {
                    isLocalList = true;
                    List<Ringtone> favorites = AppUtils.getFavoriteRingtones(getContext());
                    showRingtones(favorites);
                } else if ("categoryScreen".equals(currentScreen)) {
                    getHostActivity().setTitleRes(R.string.title_collection);
                    showProgressBar();
                    // loadCollections returns true only for a non-empty cache, and has then stored
                    // it in collections, so it can be rendered at once; otherwise
                    // CollectionLoadTask renders it after fetching.
                    if (loadCollections()) {
                        showCachedCollections();
                    }
                } else if (!"PopularScreen".equals(currentScreen)) {
                    // Any other name goes to RingtoneLoadTask, which falls back to a collection
                    // lookup for names it does not recognise.
                    loadScreen(currentScreen);
                } else if (!AppPreferences.getInstance().isFullDataEnabled()) {
                    // Without full data, the home list is the bundled default list, and the method
                    // returns before registering receivers and the subscription observer.
                    showRingtones(AppUtils.getDefaultRingtones(getContext()));
                    return;
                } else {
                    // The home list rotates through five start pages; page 0 is fetched fresh
                    int page = AppPreferences.getInstance().getHomePageLoadCount();
                    AppUtils.logDebug("<<<<<<<<<<<page : " + page % 5);
                    // e.g. a count of 10 gives 0 and a fresh fetch, while 11 gives 1 and the
                    // cached list; bindRingtones increments the count each time it builds a home
                    // adapter.
                    if (page % 5 > 0) {
                        showRingtones(AppUtils.getCachedDefaultRingtones(getContext()));
                    } else {
                        loadDefaultPage();
                    }
                }
            } else {
                // The policy screen hides the list and search button and shows the policy asset as
                // HTML in the scroll view.
                hideProgressBar();
                rootView.findViewById(R.id.btn_search).setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                rootView.findViewById(R.id.scrollview_policy).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.text_info)).setText(Html.fromHtml(readPolicyText()));
                return;
            }
            // A "ShowCollections" broadcast re-renders the stored collections, and "updateDefault"
            // re-shows the cached home list; a new DefaultUpdateReceiver is created on each setup.
            getHostActivity().registerTrackedReceiver(collectionsReceiver, new IntentFilter("ShowCollections"));
            getHostActivity().registerTrackedReceiver(new DefaultUpdateReceiver(), new IntentFilter("updateDefault"));
            // The fragment itself is the lifecycle owner, so subscription changes are delivered
            // only while it is started.
            BillingManager.getInstance().getSubscribed().observe(this, this::onSubscriptionChanged);
        } catch (Exception e) {
            AppUtils.logError(e, "Error: ");
        }
    }

    /**
     * Subscribed users get native ads disabled; the adapter is redrawn only when the flag actually
     * changes, so repeated emissions of the same value cost nothing.
     */
    private void onSubscriptionChanged(Boolean isSubscribed) {
        if (adapter != null && adapter.isNativeAdsDisabled() != isSubscribed) {
            adapter.setNativeAdsDisabled(isSubscribed);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the more-apps list off the main thread; the weak reference lets the fragment be
     * collected while the request runs.
     */
    private static class AppLoadTask extends AsyncTask<String, Integer, List<App>> {
        private final WeakReference<HomeListFragment> homeRef;

        private AppLoadTask(HomeListFragment homeListFragment) {
            this.homeRef = new WeakReference<>(homeListFragment);
        }

        @Override
        public List<App> doInBackground(String... nothing) {
            return RingtoneRepository.getMoreApps();
        }

        @Override
        public void onPostExecute(List<App> moreApps) {
            super.onPostExecute(moreApps);
            HomeListFragment homeListFragment = this.homeRef.get();
            // A gone fragment, a detached activity or a null list drops the result; an empty list
            // only hides the progress bar.
            if (homeListFragment == null || homeListFragment.getActivity() == null || moreApps == null) {
                cancel(true);
                return;
            }
            homeListFragment.hideProgressBar();
            if (moreApps.size() > 0) {
                homeListFragment.showApps(moreApps);
            }
        }
    }

    /**
     * Loads the ringtone list for one screen name off the main thread: onPreExecute shows
     * progress, and onPostExecute hides it and hands the result to showRingtones.
     */
    private static class RingtoneLoadTask extends AsyncTask<String, ProgressBar, List<Ringtone>> {
        private final WeakReference<HomeListFragment> homeRef;

        private RingtoneLoadTask(HomeListFragment homeListFragment) {
            this.homeRef = new WeakReference<>(homeListFragment);
        }

        @Override
        public List<Ringtone> doInBackground(String... strArr) {
            HomeListFragment homeListFragment = this.homeRef.get();
            if (homeListFragment == null || homeListFragment.getContext() == null) {
                cancel(true);
                return Collections.emptyList();
            }
            // Any failure yields an empty list, so onPostExecute still hides the progress bar and
            // binds an empty list.
            try {
                return loadRingtones(strArr, homeListFragment);
            } catch (Exception e) {
                AppUtils.logError(e);
                return new ArrayList<>();
            }

        }

        @Override
        public void onPostExecute(List<Ringtone> ringtones) {
            HomeListFragment homeListFragment = this.homeRef.get();
            // The result is dropped if the fragment was collected or is no longer attached to a
            // context.
            if (homeListFragment == null || homeListFragment.getContext() == null) {
                return;
            }
            homeListFragment.hideProgressBar();
            homeListFragment.showRingtones(ringtones);
        }

        @Override
        public void onPreExecute() {
            HomeListFragment homeListFragment = this.homeRef.get();
            if (homeListFragment == null || homeListFragment.getContext() == null) {
                cancel(true);
            }
            homeListFragment.showProgressBar();
            super.onPreExecute();
        }

        /**
         * Fixed screen names map to dedicated repository lists; any other name is a collection
         * key, looked up by id without full data or searched as a hashtag with it, e.g. hashtag
         * "topdown" with full data goes to searchRingtones("topdown").
         */
        private List<Ringtone> loadRingtones(String[] args, HomeListFragment homeListFragment) {
            String screen = args[0];
            List<Ringtone> list;
            if ("NewRingtoneScreen".equals(screen)) {
                list = RingtoneRepository.getNewRingtones();
            } else if ("TopTrendingScreen".equals(screen)) {
                list = RingtoneRepository.getPopularRingtones();
            } else if ("TopDownloadScreen".equals(screen)) {
                list = RingtoneRepository.getTopDownRingtones();
            } else if ("TopDownloadMonthScreen".equals(screen)) {
                list = RingtoneRepository.getMonthlyRingtones();
            } else if ("RequestListScreen".equals(screen)) {
                list = RingtoneRepository.getRequestedRingtones();
            } else if ("NotificationRingListScreen".equals(screen)) {
                list = RingtoneRepository.getFeaturedRingtones();
            } else if (!AppPreferences.getInstance().isFullDataEnabled()) {
                list = RingtoneRepository.getRingtonesByCollectionId(screen);
            } else {
                list = RingtoneRepository.searchRingtones(screen);
            }
            return list;
        }
    }

    @Override
    public void onDestroyView() {
        // Playback stops with the view; only the home page task is cancelled, and a cancelled
        // AsyncTask skips onPostExecute, so no stale result reaches the list.
        RingtonePlayer.getInstance().stop();
        try {
            if (defaultPageTask != null) {
                defaultPageTask.cancel(true);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        super.onDestroyView();
    }

    /**
     * Re-renders the stored collections: showProgressBar is called first, and setCollections hides
     * the bar again once the new adapter is set.
     */
    private final BroadcastReceiver collectionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getHostActivity().setTitleRes(R.string.title_collection);
                RingtonePlayer.getInstance().stop();
                showProgressBar();
                showCachedCollections();
            } catch (Exception x) {
                AppUtils.logError(x);
            }
        }
    };


    /**
     * The subscription flag is re-read here because it may have changed while the fragment was not
     * started and the observer was inactive.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean subscribed = BillingManager.getInstance().isSubscribed();
        if (adapter != null && adapter.isNativeAdsDisabled() != subscribed) {
            adapter.setNativeAdsDisabled(subscribed);
            adapter.notifyDataSetChanged();
        }

        // The policy screen is the only screen that logs no screen view.
        if (!currentScreen.equals("PolicyScreen")) {
            AnalyticsManager.getInstance().logScreenView(getScreenName(currentScreen));
        }
        // When the download cache has been cleared, the downloads screen reloads its list on every
        // resume.
        if (AppUtils.downloadCache == null && "MyDownloadScreen".equals(currentScreen)) {
            showRingtones(AppUtils.getDownloadedRingtones());
        }
    }

    /**
     * Builds the list on the first call and feeds the existing adapter on later ones: with a
     * pager, the new items are appended and revealed through loadMore; without one, they replace
     * the adapter's list.
     */
    private void bindRingtones(List<Ringtone> ringtones) {
        // Resync with the adapter currently attached to the list
        if (adapter != null) {
            adapter = (RingtoneListAdapter) recyclerView.getAdapter();
        }
        // The full list is wrapped, and the adapter starts with only the first page from
        // loadNextPage; the rest is revealed as the user scrolls.
        final PagedList<Ringtone> pagedList = new PagedList<>(ringtones);
        final boolean popular = "PopularScreen".equals(currentScreen);
        if (adapter == null) {
            // The first home page shown in the app run starts at MainApplication's page; later
            // builds start at count modulo 5, e.g. count 3 starts at page 3 and stores 4, so the
            // next build starts one page later.
            if (popular && AppPreferences.getInstance().isFullDataEnabled()) {
                int startPage;
                if (MainApplication.getInstance().getHomePage().isFirstShowHomepage()) {
                    MainApplication.getInstance().getHomePage().setFirstShowHomepage(false);
                    startPage = MainApplication.getInstance().getHomePage().getPageHome();
                } else {
                    startPage = AppPreferences.getInstance().getHomePageLoadCount() % 5;
                }
                pagedList.setCurrentPage(startPage);
                AppPreferences.getInstance().setHomePageLoadCount(AppPreferences.getInstance().getHomePageLoadCount() + 1);
            }

            adapter = new RingtoneListAdapter(getHostActivity(), pagedList.loadNextPage(), requestMode, false);
            adapter.setRingtoneCallback(this.itemClickListener);
            adapter.setCollectionCallback(itemClickBinder);
            adapter.setRingtonePager(pagedList);
            adapter.setRingtoneUpdateListener(ringtoneUpdateListener);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // One pager per list: the previous adapter's scroll listener would reveal its pages again.
            recyclerView.clearOnScrollListeners();
            // Runs when the user nears the end of the list; if the pager still has pages, loadMore
            // reveals one and nothing is fetched.
            recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemCount, RecyclerView view) {
                    // The adapter is read from the view rather than the field, because a
                    // collection click sets the field to null.
                    RingtoneListAdapter adapter = (RingtoneListAdapter) view.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    // popular was captured when this listener was made, so a later change of
                    // currentScreen does not change what this listener fetches.
                    if (adapter.loadMore(popular)) {
                        return;
                    }
                    if (popular) {
                        // On the home screen, another default page is fetched only while
                        // adapter.getItemCount() is below 400. Local lists (downloads, favorites) never fetch
                        // more.
                        if (adapter.getItemCount() < 400) {
                            loadDefaultPage();
                        }
                    } else if (!isLocalList) {
                        // Other remote lists reach this at their end and reload collections, which
                        // pushes them into the current adapter through updateCollectionAdapter.
                        loadCollections();
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            return;
        }
        if (adapter.getRingtonePager() != null) {
            adapter.getRingtonePager().addAll(ringtones);
            // Unlike the scroll listener, the home flag here is read from currentScreen at call
            // time.
            adapter.loadMore("PopularScreen".equals(HomeListFragment.currentScreen));
        } else {
            adapter.setRingtones(ringtones);
        }
    }

    private void loadScreen(String screen) {
        // currentScreen is updated before the task starts, so getScreenName in onResume,
        // bindRingtones and the task's result handling all see the new screen.
        HomeListFragment.currentScreen = screen;
        new RingtoneLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, screen);
    }

    /**
     * Returns true when the cache had collections and they were stored and pushed to the adapter;
     * otherwise it starts CollectionLoadTask and returns false.
     */
    private boolean loadCollections() {
        List<Collection> cachedCollections = RingtoneRepository.getCachedCollections();
        if (cachedCollections != null && !cachedCollections.isEmpty()) {
            this.collections = cachedCollections;
            updateCollectionAdapter(cachedCollections);
            return true;
        }
        new CollectionLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    /**
     * Cached entries are shown at once; with no cache, a fetch is started only when the network is
     * available, and otherwise nothing is shown.
     */
    private void loadApps() {
        List<App> cachedMoreApps = RingtoneRepository.getCachedMoreApps();
        if (cachedMoreApps == null || cachedMoreApps.isEmpty()) {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                new AppLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            showApps(cachedMoreApps);
        }
    }

    /**
     * The adapter may not exist yet, in which case only the apps step runs; the collection list
     * screen never loads apps.
     */
    private void updateCollectionAdapter(List<Collection> list) {
        if (this.adapter != null) {
            this.adapter.setCollections(list);
        }
        if (!"categoryScreen".equals(currentScreen)) {
            loadApps();
        }
    }

    private void showCachedCollections() {
        setCollections(collections);
    }

    private void showRingtones(List<Ringtone> list) {
        // showRingtonesOnUi is passed as the callback that receives the processed list.
        AppUtils.processList(list, this::showRingtonesOnUi);
    }

    private void showRingtonesOnUi(List<Ringtone> ringtones) {
        // The result is ignored once the fragment has been destroyed; runOnUiThread runs the bind
        // immediately on the main thread or posts it from any other thread.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            activity.runOnUiThread(() -> bindRingtones(ringtones));
        }
    }

    private void showApps(List<App> apps) {
        // Installed apps are filtered out before the list reaches the adapter attached to the
        // view.
        apps = AppUtils.filterInstalledApps(apps);
        RingtoneListAdapter adapter = (RingtoneListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setApps(apps);
        }
    }

    /**
     * Builds a new adapter that holds only collections: an empty ringtone list, no request mode
     * and no pager, with a fall-down layout animation.
     */
    private void setCollections(List<Collection> collectionList) {
        LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(getHostActivity(), R.anim.layout_animation_fall_down);
        recyclerView.setLayoutAnimation(layoutAnimationController);
        adapter = new RingtoneListAdapter(getHostActivity(), new ArrayList<>(), false, false);
        adapter.setRingtoneCallback(this.itemClickListener);
        adapter.setCollectionCallback(this.itemClickBinder);
        adapter.setCollections(collectionList);
        recyclerView.setAdapter(adapter);
        if (!"categoryScreen".equals(currentScreen)) {
            loadApps();
        }
        // The bar is hidden only if it is still showing, e.g. after the receiver or
        // CollectionLoadTask showed it.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            hideProgressBar();
        }
    }

    /**
     * Fetches collections when full data is enabled and categories otherwise; both are delivered
     * as Collection lists.
     */
    protected static class CollectionLoadTask extends AsyncTask<Void, Void, List<Collection>> {

        private final WeakReference<HomeListFragment> homeRef;

        private CollectionLoadTask(HomeListFragment homeListFragment) {
            this.homeRef = new WeakReference<>(homeListFragment);
        }

        @Override
        protected List<Collection> doInBackground(Void... voids) {
            HomeListFragment homeListFragment = homeRef.get();
            if (homeListFragment == null || homeListFragment.getActivity() == null) {
                cancel(true);
                return null;
            }
            if (AppPreferences.getInstance().isFullDataEnabled()) {
                return RingtoneRepository.getCollections();
            }
            return RingtoneRepository.getCategories();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HomeListFragment homeListFragment = homeRef.get();
            homeListFragment.showProgressBar();
        }

        @Override
        protected void onPostExecute(List<Collection> result) {
            HomeListFragment homeListFragment = homeRef.get();
            if (homeListFragment == null || homeListFragment.getActivity() == null) {
                cancel(true);
                return;
            }
            // On the collection list screen the result is stored and rendered after a 2000 ms
            // delay through a Handler on the main thread; a null result falls through, which only
            // hides the progress bar.
            if ("categoryScreen".equals(currentScreen) && result != null) {
                homeListFragment.collections = result;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        homeListFragment.hideProgressBar();
                        homeListFragment.showCachedCollections();
                    }
                }, 2000);
                return;
            }
            // Elsewhere, the home screen ignores the result, and any other screen stores it and
            // pushes it into the current adapter.
            homeListFragment.hideProgressBar();
            if (result != null) {
                try {
                    if (!"PopularScreen".equals(currentScreen)) {
                        homeListFragment.collections = result;
                        homeListFragment.updateCollectionAdapter(result);
                    }
                } catch (Exception x) {
                    AppUtils.logError(x);
                }
            }
        }
    }


    /**
     * Clears AppUtils.defaultCache, then re-shows the list from getCachedDefaultRingtones, but
     * only on the home screen.
     */
    private class DefaultUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.defaultCache = null;
            if ("PopularScreen".equalsIgnoreCase(currentScreen)) {
                showRingtones(AppUtils.getCachedDefaultRingtones(getContext()));
            }

        }
    }

    /**
     * Cancelling the previous task first means only the newest request can bind its result.
     */
    private void loadDefaultPage() {
        if (defaultPageTask != null) {
            defaultPageTask.cancel(true);
        }
        defaultPageTask = new DefaultPageLoadTask(this);
        defaultPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DefaultPageLoadTask extends AsyncTask<Void, Void, List<Ringtone>> {
        private final WeakReference<HomeListFragment> homeRef;

        public DefaultPageLoadTask(HomeListFragment fragment) {
            this.homeRef = new WeakReference<>(fragment);
        }

        /**
         * Without full data, or once the fragment is gone, the result is an empty list; otherwise
         * the stored page id, "0" by default, selects the URL, and any failure is logged as a
         * failed home page and yields an empty list.
         */
        @Override
        protected List<Ringtone> doInBackground(Void... voids) {
            List<Ringtone> result;
            HomeListFragment homeListFragment = homeRef.get();
            if (homeListFragment == null || !AppPreferences.getInstance().isFullDataEnabled()) {
                return new ArrayList<>();
            }
            try {
                String pageId = AppPreferences.getInstance().getString("defaultPageId", "0");
                result = AppUtils.parseRingtoneJson(NetworkClient.getCachedBody(AppUtils.buildDefaultPageUrl(pageId)));
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logHomePageFailed();
                result = new ArrayList<>();
            }
            return result;
        }

        /**
         * An empty result is dropped and the progress bar is left as it is; a non-empty one is
         * stored as JSON under "DEFAULT_ONLINE_CACHE_DATA_NEW" and then shown. getContext here is
         * the enclosing fragment's, because this is a non-static inner class.
         */
        @Override
        protected void onPostExecute(List<Ringtone> ringtones) {
            super.onPostExecute(ringtones);
            HomeListFragment homeListFragment = homeRef.get();
            if (homeListFragment == null || ringtones.isEmpty()) {
                cancel(true);
                return;
            }
            String json = new Gson().toJson(ringtones);
            AppPreferences.createDefault(getContext()).putValue("DEFAULT_ONLINE_CACHE_DATA_NEW", json);
            homeListFragment.showRingtones(ringtones);
            homeListFragment.hideProgressBar();
        }
    }

    /**
     * Reads the "policy" asset; on an IOException it returns an empty string, so the view shows no
     * text instead of failing.
     */
    private String readPolicyText() {
        try {
            return AppUtils.readStream(getHostActivity().getAssets().open("policy"));
        } catch (IOException e) {
            AppUtils.logError(e, "readFilePolicy");
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reloads downloads into the current adapter and scrolls to the top; a scroll failure is only
     * logged.
     */
    private void refreshDownloads() {
        List<Ringtone> downloads = AppUtils.getDownloadedRingtones();
        if (this.adapter != null) {
            this.adapter.setRingtones(downloads);
        }
        try {
            if (this.recyclerView != null) {
                this.recyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "update ListView failed");
        }
    }

    /**
     * Same as refreshDownloads, for favorites.
     */
    private void refreshFavorites() {
        List<Ringtone> favorites = AppUtils.getFavoriteRingtones(getContext());
        if (this.adapter != null) {
            this.adapter.setRingtones(favorites);
        }
        try {
            if (this.recyclerView != null) {
                this.recyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "update ListView failed");
        }
    }

    /**
     * Attaches a click handler to each bound collection row; the row's tag must hold its
     * Collection, because the handler casts it.
     */
    private final ItemBindListener itemClickBinder = new ItemBindListener() {
        @Override
        public void onBind(RecyclerView.ViewHolder viewHolder) {
            final RingtoneListAdapter.CollectionViewHolder collectionViewHolder = (RingtoneListAdapter.CollectionViewHolder) viewHolder;
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clearing the adapter makes the next bindRingtones build a fresh adapter
                        // with its own pager and scroll listener instead of appending to the
                        // collection adapter.
                        adapter = null;
                        playingPosition = -1;
                        RingtonePlayer.getInstance().pause();


                        Collection collection = ((Collection) v.getTag());
                        if (requestMode) {
                            requestMode = false;
                        }

                        getHostActivity().showScreen(collection.getName(), true);

                        AnalyticsManager.getInstance().logScreenView(getTagScreen(collection.getHashtag()));
                        // The key matches RingtoneLoadTask's fallback: a hashtag for the search
                        // path with full data, an id for the collection lookup without it.
                        if (AppPreferences.getInstance().isFullDataEnabled()) {
                            loadScreen(collection.getHashtag());
                        } else {
                            loadScreen(collection.getId());
                        }
                    } catch (Exception ex) {
                        AppUtils.logDebug("exception " + ex);
                    }
                }
            };
            collectionViewHolder.layout.setOnClickListener(clickListener);
        }
    };


    /**
     * Syncs the row at DetailActivity.currentPosition with the ringtone sent by the event, then
     * reloads the downloads or favorites list when the action matches the screen being shown.
     */
    private final KeyEventListener<Ringtone> ringtoneUpdateListener = new KeyEventListener<Ringtone>() {
        @Override
        public void onEvent(BusEvent<Ringtone> event) {
            playingPosition = DetailActivity.currentPosition;
            if (adapter == null || playingPosition < 0) {
                return;
            }
            Ringtone ringtone = event.getPayload();
            Ringtone item = adapter.getRingtone(playingPosition);
            if (item != null) {
                // Copies the online flag, favorite flag and file from the event's ringtone onto
                // the item in the list.
                item.online(ringtone.isOnline()).favorite(ringtone.favorite()).file(ringtone.getFile());
            }

            int itemCount = recyclerView.getAdapter().getItemCount();
            // notifyItemChanged() is only given a position below getItemCount().
            if (itemCount > playingPosition) {
                recyclerView.getAdapter().notifyItemChanged(playingPosition);
            }
            // Only the local list screens are reloaded; every other screen relies on the
            // single-row refresh above.
            if (event.getAction().equals("UpdateDownload")) {
                if ("MyDownloadScreen".equals(HomeListFragment.currentScreen)) {
                    refreshDownloads();
                }
            }
            if (event.getAction().equals("UpdateFavorite")) {
                if ("MyFavoriteScreen".equals(HomeListFragment.currentScreen)) {
                    refreshFavorites();
                }
            }

        }
    };
}
