/*
 * Exercises SearchActivity in Robolectric against a local ListsServer with 50 extra "extra"
 * ringtones. The tests type into the search box and press Enter, tap trending keywords and
 * suggestions, and scroll the results. They then compare the rows with ids read straight from the
 * server. shown(true) gives the ids of ringtone rows and shown(false) gives the names of the other
 * rows, such as the trending title and keywords. Each wait runs the main looper, because the
 * search tasks post their results to it.
 */
package com.obralix.ringtonefree.forphone.search;

import static com.obralix.ringtonefree.forphone.search.ListsServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.RequestRingtoneActivity;
import com.obralix.ringtonefree.forphone.SearchActivity;
import com.obralix.ringtonefree.forphone.StartActivity;
import com.obralix.ringtonefree.forphone.adapter.RingtoneListAdapter;
import com.obralix.ringtonefree.forphone.data.SuggestionRepository;
import com.obralix.ringtonefree.forphone.data.model.Suggestion;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.ui.RingAutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private ListsServer server;
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;

    @Before
    public void setUp() throws Exception {
        // With 50 extra matches, an "extra" search shows pages of 20, 20 and then 10.
        server = new ListsServer(50);
        AppPreferences.getInstance().putValue("getfulldata", true);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        activity = controller.get();
    }

    private RingAutoCompleteTextView box() {
        return activity.findViewById(R.id.edt_search);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.listsearch_ringtone);
    }

    /**
     * Returns an empty list while the list has no adapter, so the waits can poll before the first
     * load.
     */
    private List<String> shown(boolean ringtones) {
        List<String> rows = new ArrayList<>();
        RingtoneListAdapter adapter = (RingtoneListAdapter) list().getAdapter();
        if (adapter != null) {
            for (Ringtone r : adapter.getRingtones()) if (r.isRingtone() == ringtones) rows.add(ringtones ? r.getId() : r.getName());
        }
        return rows;
    }

    /**
     * Enter is sent straight to the box's onKeyDown, which is what starts a search. An empty text
     * tests the empty-Enter case.
     */
    private void type(String text) {
        box().setText(text);
        box().onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * The layout before the scroll sizes the list. The layout after it binds the last rows, which
     * asks for the next page, and the idle runs what that posts.
     */
    private void scrollToEnd() {
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        list().layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dropdown's rows once the 100 ms debounce and the filter have run. */
    private List<String> dropdown(String text) throws InterruptedException {
        // Suggestions are turned on before the text changes, so the filter runs for this text.
        activity.setSuggestionsShown(true);
        box().setText(text);
        List<String> names = new ArrayList<>();
        waitFor(() -> {
            // Each pass moves the looper clock on by 150 ms, past the debounce, and reads the
            // dropdown again from scratch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            names.clear();
            ListAdapter a = box().getAdapter();
            for (int i = 0; i < a.getCount(); i++) names.add(((Suggestion) a.getItem(i)).getName());
            return !names.isEmpty();
        });
        return names;
    }

    @Test
    public void trendingKeywordsShowBeforeAnySearchAndATapSearchesOne() throws Exception {
        open(new Intent());
        waitFor(() -> shown(false).size() > 1);
        // Before any search, row 0 is the trending title and row 1 is the first keyword, "extra".
        assertEquals("search_trends", shown(false).get(0));
        assertEquals("extra", shown(false).get(1));

        RecyclerView.ViewHolder keyword = list().findViewHolderForAdapterPosition(1);
        // If position 1 has not been laid out yet, scrollToEnd lays the list out so that its
        // holder exists.
        if (keyword == null) { scrollToEnd(); keyword = list().findViewHolderForAdapterPosition(1); }
        ((RingtoneListAdapter.RingtoneViewHolder) keyword).nameText.performClick();
        waitFor(() -> !shown(true).isEmpty());
        assertEquals("extra", box().getText().toString());
        // Tapping a keyword puts it in the box and shows the first 20 of the server's keyword
        // results.
        assertEquals(server.ids("ringtones?keyword=extra&lang=en_US&offset=0&limit=40").subList(0, 20), shown(true));
    }

    @Test
    public void trendingKeywordsScrolledIntoTheTitlesRowStayEnabled() throws Exception {
        // Each keyword row is scrolled into a 100 px list, so rows pass through the top row's
        // position. Every keyword row has to stay enabled after rebinding.
        open(new Intent());
        waitFor(() -> shown(false).size() > 1);
        for (int end = 0; end < shown(false).size(); end++) {
            list().scrollToPosition(end);
            list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            list().layout(0, 0, 480, 100);
            if (end == 0) continue; // the titles row
            RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(end);
            assertTrue(shown(false).get(end), ((RingtoneListAdapter.RingtoneViewHolder) row).nameText.isEnabled());
        }
    }

    @Test
    public void enterSearchesAndScrollingPagesUntilAnEmptyPage() throws Exception {
        open(new Intent());
        type("extra");
        // Pages come in at 20, 40 and 50. The last 10 have to match the server's page at offset
        // 40.
        waitFor(() -> shown(true).size() == 20);
        scrollToEnd();
        waitFor(() -> shown(true).size() == 40);
        scrollToEnd();
        waitFor(() -> shown(true).size() == 50);
        assertEquals(server.ids("ringtones?keyword=extra&lang=en_US&offset=40&limit=40"), shown(true).subList(40, 50));
        // Scrolling past the short last page asks for no more rows, or gets none. The sleep and
        // idle let any late answer arrive, and the count has to stay at 50.
        scrollToEnd();
        scrollToEnd();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, shown(true).size());
    }

    @Test
    public void aNewSearchShowsOnlyItsOwnResults() throws Exception {
        open(new Intent());
        type("extra");
        Thread.sleep(500); // its page is in, its results wait for the main looper
        type("bell");
        waitFor(() -> !shown(true).isEmpty());
        // The sleep and idle let the first search's late results arrive. The list must still hold
        // only the "bell" results.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.ids("ringtones?keyword=bell&lang=en_US&offset=0&limit=40"), shown(true));
    }

    @Test
    public void typingShowsServerSuggestionsAndPickingOneSearchesIt() throws Exception {
        open(new Intent());
        // Typing "wake" gives one suggestion from the server, "Wake Up".
        List<String> names = dropdown("wake");
        assertEquals(List.of("Wake Up"), names);

        // onItemClick is called directly with a ListView built over the box's adapter, picking row
        // 0.
        ListView popup = new ListView(activity);
        popup.setAdapter(box().getAdapter());
        box().getOnItemClickListener().onItemClick(popup, null, 0, 0);
        waitFor(() -> !shown(true).isEmpty());
        assertEquals("Wake Up", box().getText().toString());
        // Picking the suggestion fills the box with its name and runs its tag search.
        assertEquals(server.ids("search?tag=morning&lang=en_US").subList(0, 20), shown(true));
    }

    @Test
    public void aSearchIsKeptInTheHistoryShownForAnEmptyBox() throws Exception {
        SuggestionRepository history = MainApplication.getInstance().dataRepository;
        // Every stored suggestion is removed first, so the dropdown can only show what this test
        // adds.
        for (Suggestion s : history.loadDefaultSuggestions().blockingGet()) history.removeSuggestion(s).blockingAwait();
        // The home screen was left once with back before this search, in the same process.
        Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
        open(new Intent());
        type("bell");
        waitFor(() -> !shown(true).isEmpty());
        // The search is saved to the history in the background, so the test waits until the
        // repository has it.
        waitFor(() -> !MainApplication.getInstance().dataRepository.loadDefaultSuggestions().blockingGet().isEmpty());
        // An empty box shows the history, which now holds only "bell".
        assertEquals(List.of("bell"), dropdown(""));
    }

    @Test
    public void backClearsTheTextThenCloses() throws Exception {
        open(new Intent());
        type("bell");
        waitFor(() -> !shown(true).isEmpty());
        // The first back clears the box and keeps the activity open. The trending rows then return
        // in place of the results.
        activity.onBackPressed();
        assertEquals("", box().getText().toString());
        assertFalse(activity.isFinishing());
        waitFor(() -> shown(true).isEmpty() && shown(false).size() > 1);
        // A second back, with the box already empty, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOnTheTopBarClearsTheSearchAndFocusesTheBoxForTheKeyboard() throws Exception {
        open(new Intent());
        type("bell");
        waitFor(() -> !shown(true).isEmpty());
        // Tapping the top bar clears the text, gives the box focus and brings the trending rows
        // back.
        activity.findViewById(R.id.layout_topbar).performClick();
        assertEquals("", box().getText().toString());
        assertTrue(box().hasFocus());
        waitFor(() -> shown(true).isEmpty() && shown(false).size() > 1);
    }

    @Test
    public void theAddRequestIconShowsWithResultsAndOpensTheRequestForm() throws Exception {
        open(new Intent());
        View add = activity.findViewById(R.id.icon_add_request);
        // The add-request icon is hidden until a search shows results, and tapping it opens
        // RequestRingtoneActivity.
        assertEquals(View.GONE, add.getVisibility());
        type("bell");
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        assertEquals(RequestRingtoneActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSearchKeyFromTheSplashIsFilledInAndRun() throws Exception {
        // The "onSearchKey" extra is put in the box when the activity opens and searched with no
        // Enter.
        open(new Intent().putExtra("onSearchKey", "bell"));
        assertEquals("bell", box().getText().toString());
        waitFor(() -> !shown(true).isEmpty());
        assertEquals(server.ids("ringtones?keyword=bell&lang=en_US&offset=0&limit=40"), shown(true));
    }

    @Test
    public void theHiddenCountryCommandSetsTheCountryAndStartsNoSearch() throws Exception {
        open(new Intent());
        type("extra");
        waitFor(() -> shown(true).size() == 20);
        // The command saves the country in upper case and does not replace the "extra" results
        // already shown.
        type("set country=fr");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FR", AppPreferences.getInstance().getString("setting_country", ""));
        // Scrolling still pages the earlier search up to 40 rows. After a further scroll and a
        // wait, the count stays at 40 and the empty-result view stays hidden.
        scrollToEnd();
        waitFor(() -> shown(true).size() == 40);
        scrollToEnd();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_emty_result).getVisibility());
        assertEquals(40, shown(true).size());
        // The country is set back to US so that other tests build en_US requests.
        AppPreferences.getInstance().putValue("setting_country", "US");
    }

    @Test
    public void noResultsShowTheEmptyViewAndAnEmptyEnterDoesNothing() throws Exception {
        open(new Intent());
        waitFor(() -> shown(false).size() > 1);
        // An empty Enter leaves the trending list visible.
        type("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list().getVisibility());
        // A search with no matches hides the list and the add-request icon and shows the
        // empty-result view.
        type("zzqx");
        waitFor(() -> activity.findViewById(R.id.tv_emty_result).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.icon_add_request).getVisibility());
    }
}
