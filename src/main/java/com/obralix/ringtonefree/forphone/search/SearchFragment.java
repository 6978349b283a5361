/*
 * Runs a ringtone search screen: each query change resets paging, filters locally stored ringtones
 * by name and starts a background SearchTask for the first server page, while an empty query shows
 * trending keywords from a cache or from FeaturedTask. Results pass through showRingtones and
 * postResults to showResults, which builds a paged adapter for page one and appends to its pager
 * afterwards. An endless scroll listener first reveals pages the pager already holds, then starts
 * another SearchTask for the next server page. The query, paging flags and the static page counter
 * are shared between the UI thread and the tasks, so each new query resets them before any task
 * starts.
 */
package com.obralix.ringtonefree.forphone.search;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obralix.ringtonefree.forphone.BaseDialogActivity;
import com.obralix.ringtonefree.forphone.DetailActivity;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.SearchActivity;
import com.obralix.ringtonefree.forphone.adapter.RingtoneListAdapter;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.data.model.Suggestion;
import com.obralix.ringtonefree.forphone.defaultdata.DefaultDataLoader;
import com.obralix.ringtonefree.forphone.listener.BusEvent;
import com.obralix.ringtonefree.forphone.listener.EndlessScrollListener;
import com.obralix.ringtonefree.forphone.listener.KeyEventListener;
import com.obralix.ringtonefree.forphone.listener.QueryListener;
import com.obralix.ringtonefree.forphone.model.Collection;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.obralix.ringtonefree.forphone.utils.PagedList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SearchFragment extends BaseRingtoneFragment<SearchActivity> {
    
    /**
     * Lowercase marker of the hidden country command; matched against the lowercased query.
     */
    private final String countryPrefix = "set country=";
    private TextView emptyView;
    private FeaturedTask featuredTask;
    private ProgressBar loadingBar;
    private SearchTask searchTask;
    /**
     * Page-one list: local name matches from the current query, followed by the first server page
     * once it arrives.
     */
    private List<Ringtone> results = new ArrayList<>();
    private String query = "";
    private String initialQuery = "";
    /**
     * False once a later page comes back empty or the query is not a search; the scroll listener
     * then stops fetching from the server.
     */
    private boolean hasMore = true;
    // Current result page, shared with the background search task.
    private static int pageNumber = 0;
    /**
     * Cleared while a next-page task runs and set again in onPostExecute, so fast scrolling starts
     * at most one fetch at a time.
     */
    private boolean canLoadMore = true;
    /**
     * Set in setupView so results may be shown before the fragment is RESUMED; cleared by the
     * first showResults.
     */
    private boolean pendingShow = false;

    /**
     * Strips every '#', then compares the keyword case-insensitively with each collection's id,
     * name and hashtag; for example "#Love" matches a collection named "love". When the cache is
     * empty it only starts a background load and returns null for this call. Any exception is
     * logged and also gives null.
     */
    private Collection findCollection(String keyword) {
        try {
            keyword = keyword.replace("#", "");
            List<Collection> collections = RingtoneRepository.getCollections(false);
            if (collections.size() == 0) {
                RingtoneRepository.loadCollectionsInBackground();
            }
            for (Collection collection : collections) {
                if (keyword.equalsIgnoreCase(collection.getId()) || keyword.equalsIgnoreCase(collection.getName()) || keyword.equalsIgnoreCase(collection.getHashtag())) {
                    return collection;
                }
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return null;
    }

    /**
     * Hides both the base bottom progress bar and the centred loader; the loader change is posted
     * to the UI thread.
     */
    private void hideLoading() {
        hideProgressBar();
        if (loadingBar != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * For page one, or with no adapter yet, wraps the list in a PagedList, shows its first slice
     * and installs a fresh adapter and scroll listener. For later pages the list is appended to
     * the existing pager and one more slice is revealed.
     */
    private void showResults(List<Ringtone> list) {
        pendingShow = false;
        RingtoneListAdapter ringtoneListAdapter = (RingtoneListAdapter) recyclerView.getAdapter();
        if (ringtoneListAdapter == null || pageNumber <= 1) {
            PagedList pagedList = new PagedList<>(list);
            ringtoneListAdapter = new RingtoneListAdapter(getHostActivity(), pagedList.loadNextPage(), false, false);
            ringtoneListAdapter.setRingtonePager(pagedList);
            ringtoneListAdapter.setRingtoneCallback(itemClickListener);
            ringtoneListAdapter.setRingtoneUpdateListener(ringtoneUpdateListener);
            // One pager per list: the previous adapter's scroll listener would reveal its pages again.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
                
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    RingtoneListAdapter ringtoneListAdapter = (RingtoneListAdapter) recyclerView.getAdapter();
                    if (ringtoneListAdapter != null) {
                        if (ringtoneListAdapter.loadMore(false)) {
                            hideProgressBar();
                        } else if (hasMore && canLoadMore && searchTask != null) {
                            canLoadMore = false;
                            searchTask = new SearchTask(SearchFragment.this);
                            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{query});
                        }
                    }
                }
            });
            recyclerView.setAdapter(ringtoneListAdapter);
        } else if (ringtoneListAdapter.getRingtonePager() != null) {
            ringtoneListAdapter.getRingtonePager().addAll(list);
            ringtoneListAdapter.loadMore(false);
        }
    }

    private void postResults(final List<Ringtone> results) {
        // Shows results only while an activity is attached and the fragment is resumed or still
        // waiting for its first display; otherwise the list is dropped.
        if ((getActivity() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) || (getActivity() != null && pendingShow)) {
            getActivity().runOnUiThread(() -> showResults(results));
        }
    }

    /**
     * Takes the detail screen's current position as the row to refresh. On a download or favorite
     * update it copies online state, favorite flag and file from the event's ringtone onto that
     * row, then redraws it if the adapter still has that many items.
     */
    private void onUpdateEvent(BusEvent event) {
        RingtoneListAdapter adapter = (RingtoneListAdapter) recyclerView.getAdapter();
        playingPosition = DetailActivity.currentPosition;
        if (adapter != null && playingPosition >= 0 && (event.getAction().equals("UpdateDownload") || event.getAction().equals("UpdateFavorite"))) {
            Ringtone ringtone = (Ringtone) event.getPayload();
            Ringtone item = adapter.getRingtone(playingPosition);
            if (item != null) {
                item.online(ringtone.isOnline()).favorite(ringtone.favorite()).file(ringtone.getFile());
            }
            if (recyclerView.getAdapter().getItemCount() > playingPosition) {
                recyclerView.getAdapter().notifyItemChanged(playingPosition);
            }
        }
    }

    /**
     * Null or empty lists are ignored, so an empty page never replaces what is on screen.
     */
    private void showRingtones(List<Ringtone> list) {
        if (list != null && list.size() > 0) {
            AppUtils.processList(list, results -> postResults(results));
        }
    }

    private void showTrendingRingtones(List<Ringtone> list) {
        // The header item is always first, followed by at most 25 keywords; for example, 40
        // keywords give 26 items.
        int min = Math.min(25, list.size());
        List<Ringtone> arrayList = new ArrayList<>(Collections.singletonList(Ringtone.newRingtone("", "search_trends", null)));
        if (list.size() > 0) {
            arrayList.addAll(list.subList(0, min));
        }
        showRingtones(arrayList);
    }

    private void showLoading() {
        if (loadingBar != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    
    /**
     * Inflates the search layout without attaching it; the base class attaches it.
     */
    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.fragment_search, viewGroup, false);
    }

    
    /**
     * Binds the views, registers the query listener under this class's name and runs the query the
     * activity left pending, or the empty query, which shows trending keywords. Any failure while
     * binding is logged instead of thrown.
     */
    @Override
    public void setupView(View view) {
        try {
            recyclerView = view.findViewById(R.id.listsearch_ringtone);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            progressBar = view.findViewById(R.id.progress_bar_loading);
            loadingBar = view.findViewById(R.id.progress_bar_loading_center);
            emptyView = view.findViewById(R.id.tv_emty_result);
            SearchActivity activity = this.getHostActivity();
            activity.addSearchListener(getClass().getName(), queryListener);
            pendingShow = true;
            initialQuery = activity.consumePendingQuery();
            queryListener.onQueryChanged(initialQuery != null ? initialQuery : "");
            showEmptyState(false);
        } catch (Exception e) {
            AppUtils.logException(e, "Error: ");
        }
    }

    /**
     * Swaps between the empty-result text and the list; does nothing until setupView has found the
     * empty view.
     */
    public void showEmptyState(boolean empty) {
        if (emptyView != null) {
            if (empty) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return;
            }
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    
    /**
     * Selecting a trending keyword writes it into the search box, tags the search log as coming
     * from trends and runs it as a new query.
     */
    @Override
    public void onRingtoneSelected(int position, Ringtone ringtone) {
        getHostActivity().setSearchText(ringtone.getName());
        AnalyticsTracker.getInstance().getSearchLog().setKeyword(ringtone.getName()).setSearchBy("search_trend");
        queryListener.onQueryChanged(ringtone.getName());
    }

    private final KeyEventListener<Ringtone> ringtoneUpdateListener = this::onUpdateEvent;

    /**
     * Every query change resets the page counter to 0 and allows loading again before deciding
     * between three modes: empty query, country command, or search.
     */
    private final QueryListener queryListener = new QueryListener() {
        
        @Override
        public void onQueryChanged(String text) {
            pageNumber = 0;
            canLoadMore = true;
            query = text.trim();
            showEmptyState(false);
            if (query.isEmpty()) {
                getHostActivity().setClearOnBack(false);
                // Trending keywords are a single list, so scrolling must not start a server
                // search.
                hasMore = false;
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    results.clear();
                    if (searchTask != null) {
                        searchTask.cancel(true);
                    }
                    List<Ringtone> cachedKeywords = RingtoneRepository.getCachedKeywords();
                    // A null or empty cache makes FeaturedTask fetch keywords; otherwise the
                    // cached ones are shown at once.
                    if (cachedKeywords == null || cachedKeywords.isEmpty()) {
                        featuredTask = new FeaturedTask(SearchFragment.this);
                        featuredTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                    } else {
                        showTrendingRingtones(cachedKeywords);
                    }
                    getHostActivity().setAddRequestVisible(false);
                }
            } else if (query.toLowerCase().contains(countryPrefix)) {
                // Hidden command: "set country=XX" overrides the country setting. It is no search,
                // so scrolling fetches no further page.
                hasMore = false;
                // Worked example: "Set Country=us" lowercases to "set country=us", the prefix is
                // removed and "us" is stored as "US".
                AppPreferences.getInstance().putValue("setting_country", query.toLowerCase().replace(countryPrefix, "").toUpperCase().trim());
            } else {
                BaseDialogActivity.hasFeedbackFlag = true;
                getHostActivity().toggleKeyboard(false);
                // The query is non-empty in this branch, so this always enables clearing the text
                // on back.
                getHostActivity().setClearOnBack(!query.isEmpty());
                hasMore = true;
                // Local matches are a case-insensitive substring test on names; they are kept in a
                // new results list that the first server page is appended to.
                List<Ringtone> allRingtones = AppUtils.loadAllRingtones(getContext());
                results = new ArrayList<>();
                for (Ringtone ringtone : allRingtones) {
                    if (ringtone.getName().toLowerCase().contains(query.toLowerCase())) {
                        results.add(ringtone);
                    }
                }
                // With full data enabled, these two keywords show the bundled lists at once,
                // before the network search replaces them.
                if (AppPreferences.getInstance().isFullDataEnabled()) {
                    if (query.equals("topdown")) {
                        showRingtones(DefaultDataLoader.getTopDownRingtones());
                    } else if (query.equals("newringtone")) {
                        showRingtones(DefaultDataLoader.getTopNewRingtones());
                    }
                }
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    // The previous query's task would count pages and show its results in this list.
                    if (searchTask != null) {
                        searchTask.cancel(true);
                    }
                    searchTask = new SearchTask(SearchFragment.this);
                    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{query});
                }
            }
        }
    };

    
    /**
     * Cancels both tasks and drops them, so their callbacks do not reach a destroyed view;
     * AsyncTask calls onCancelled instead of onPostExecute once cancel is called.
     */
    @Override
    public void onDestroyView() {
        if (featuredTask != null) {
            featuredTask.cancel(true);
            this.featuredTask = null;
        }
        if (searchTask != null) {
            searchTask.cancel(true);
            this.searchTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView("R3_Search_Screen");
    }

    /**
     * Loads one result page per run, advancing the shared page counter; it holds the fragment
     * weakly so a finished screen can be collected.
     */
    private static class SearchTask extends AsyncTask<String, ProgressBar, List<Ringtone>> {
        /**
         * Source written to the search log as its type: "keyword" by default, "collection" when
         * results come from a collection.
         */
        private String source = "keyword";
        private final WeakReference<SearchFragment> fragmentRef;
        private long startTime = 0;

        private SearchTask(SearchFragment searchFragment) {
            this.fragmentRef = new WeakReference<>(searchFragment);
        }

        /**
         * Looks up a cached suggestion whose name equals the keyword ignoring case; returns null
         * when there is no cache or no match.
         */
        private Suggestion findSuggestion(String name) {
            if (RingtoneRepository.getCachedSuggestions() == null) {
                return null;
            }
            for (Suggestion suggestion : RingtoneRepository.getCachedSuggestions()) {
                if (name.toLowerCase(Locale.ROOT).equalsIgnoreCase(suggestion.getName().toLowerCase(Locale.ROOT))) {
                    return suggestion;
                }
            }
            return null;
        }

        /**
         * Handles the special keywords: the top-download and new lists come only on page one and
         * give null for later pages, the worldwide list is paged by the counter, and any other
         * keyword gives null so the caller tries other lookups.
         */
        private List<Ringtone> loadByKind(SearchFragment searchFragment, String kind) {
            if (kind.equals("topdown")) {
                source = "collection";
                if (pageNumber == 1) {
                    logSearch(kind, searchFragment.getString(R.string.top_downloads), "collection");
                    return RingtoneRepository.getTopDownRingtones();
                }
                return null;
            } else if (kind.equals("newringtone")) {
                source = "collection";
                if (pageNumber == 1) {
                    logSearch(kind, searchFragment.getString(R.string.top_new), "collection");
                    return RingtoneRepository.getNewRingtones();
                }
                return null;
            } else if ("newworldwide".equalsIgnoreCase(kind)) {
                return RingtoneRepository.getNewWorldwideRingtones(pageNumber);
            } else {
                return null;
            }
        }

        /**
         * Only the first page is recorded; the request runs on the IO scheduler and its disposable
         * is kept by the application.
         */
        private void logSearch(String searchKey, String name, String type) {
            if (pageNumber > 1) {
                return;
            }
            MainApplication.getInstance().disposables.add(MainApplication.getInstance().dataRepository.recordSearch(searchKey, name, type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe());
        }

        
        /**
         * Resolves results in order: special keywords, then a selected or cached suggestion of
         * collection type, then a matching collection, and finally the paged keyword query, which
         * runs only while the result is still null. A non-null empty list from an earlier step
         * skips the keyword query, and any exception yields an empty list.
         */
        @Override
        public List<Ringtone> doInBackground(String... queries) {
            SearchFragment searchFragment = this.fragmentRef.get();
            String keyword;
            if (searchFragment == null || searchFragment.getHostActivity() == null) {
                this.cancel(true);
                return Collections.emptyList();
            }
            keyword = queries.length > 0 ? queries[0] : "";
            // Incremented before any lookup, so the first run of a query works on page 1.
            pageNumber++;
            List<Ringtone> ringtones = null;
            try {
                AppUtils.logDebug("load page " + pageNumber);
                source = "keyword";
                ringtones = loadByKind(searchFragment, keyword);
                if (ringtones == null) {
                    Suggestion focus = searchFragment.getHostActivity().getSelectedSuggestion();
                    if (focus == null) {
                        focus = findSuggestion(keyword);
                    }
                    if (focus == null || focus.getSearchkey().isEmpty()) {
                        logSearch(keyword, keyword, "keyword");
                    } else {
                        if ("collection".equals(focus.getType())) {
                            source = "collection";
                            ringtones = RingtoneRepository.searchRingtones(focus.getSearchkey());
                        }
                        logSearch(focus.getSearchkey(), focus.getName(), focus.getType());
                        // Clears the selected suggestion so the next query does not reuse it.
                        searchFragment.getHostActivity().setSelectedSuggestion(null);
                    }
                    if (ringtones == null || ringtones.isEmpty()) {
                        Collection collection = searchFragment.findCollection(keyword);
                        if (collection != null) {
                            ringtones = loadByKind(searchFragment, collection.getHashtag());
                            if (ringtones == null) {
                                if (pageNumber == 1) {
                                    source = "collection";
                                    ringtones = RingtoneRepository.searchRingtones(collection.getHashtag());
                                } else {
                                    // A collection's hashtag search is fetched once on page one;
                                    // later pages get an empty list, which ends paging.
                                    ringtones = new ArrayList<>();
                                }
                            }
                        }
                    }
                }
                if (ringtones == null) {
                    keyword = AppUtils.cleanKeyword(keyword);
                    // A keyword that fails validation after cleaning gives an empty list rather
                    // than a request.
                    if (!AppUtils.isValidKeyword(keyword)) {
                        return new ArrayList<>();
                    }
                    ringtones = RingtoneRepository.queryRingtones(keyword, pageNumber, 0);
                }
                RingtoneRepository.clearSuggestions();
                AnalyticsTracker.getInstance().getSearchLog().setType(source);
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.SEARCH);
                return ringtones;
            } catch (Exception e) {
                AppUtils.logException(e);
                return new ArrayList<>();
            }
        }

        
        /**
         * Does nothing when cancelled. Re-enables loading, then handles three cases: results on
         * page one are appended after the local matches and the whole list is shown; results on
         * later pages are appended alone; an empty later page stops paging; an empty first page
         * shows the empty state.
         */
        @Override
        public void onPostExecute(List<Ringtone> list) {
            if (isCancelled()) {
                return;
            }
            SearchFragment searchFragment = this.fragmentRef.get();
            if (searchFragment != null && searchFragment.getContext() != null && list != null) {
                long duration = System.currentTimeMillis() - startTime;
                searchFragment.hideLoading();
                searchFragment.getHostActivity().toggleKeyboard(false);
                searchFragment.canLoadMore = true;
                if (list.size() > 0) {
                    if (pageNumber <= 1) {
                        searchFragment.results.addAll(list);
                        searchFragment.showRingtones(searchFragment.results);
                    } else {
                        searchFragment.showRingtones(list);
                    }
                    searchFragment.getHostActivity().setAddRequestVisible(true);
                    searchFragment.showEmptyState(false);
                } else if (pageNumber > 1) {
                    searchFragment.hasMore = false;
                } else {
                    searchFragment.showEmptyState(true);
                }
                // Only the first page is logged, with size capped at 20; for example 35 results
                // log a size of 20.
                if (pageNumber <= 1) {
                    AnalyticsTracker.getInstance().getSearchLog()
                            .setSize(Math.min(list.size(), 20))
                            .setLoadTime(duration)
                            .record();
                }
            }
        }

        
        /**
         * The counter is not yet incremented here, so a value below 1 means a first page and shows
         * the centred loader; later pages use the bottom progress bar.
         */
        @Override
        public void onPreExecute() {
            SearchFragment searchFragment = this.fragmentRef.get();
            this.startTime = System.currentTimeMillis();
            if (searchFragment != null && searchFragment.getContext() != null) {
                if (pageNumber < 1) {
                    searchFragment.showLoading();
                } else {
                    searchFragment.showProgressBar();
                }
            }
        }
    }

    /**
     * Fetches trending keywords when none are cached and shows them with the trends header.
     */
    private static class FeaturedTask extends AsyncTask<String, Integer, List<Ringtone>> {
        private final WeakReference<SearchFragment> fragmentRef;

        private FeaturedTask(SearchFragment searchFragment) {
            this.fragmentRef = new WeakReference<>(searchFragment);
        }

        
        @Override
        public List<Ringtone> doInBackground(String... strArr) {
            return RingtoneRepository.getKeywords();
        }

        
        /**
         * Sets the home tab even when the fragment is gone; hiding the loader and showing keywords
         * happen only while it is attached.
         */
        @Override
        public void onPostExecute(List<Ringtone> list) {
            super.onPostExecute(list);
            SearchFragment searchFragment = this.fragmentRef.get();
            MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.SEARCH);
            if (searchFragment != null && searchFragment.getContext() != null) {
                searchFragment.hideLoading();
                searchFragment.showTrendingRingtones(list);
            }
        }

        
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SearchFragment searchFragment = this.fragmentRef.get();
            if (searchFragment != null && searchFragment.getContext() != null) {
                searchFragment.showLoading();
            }
        }
    }
}
