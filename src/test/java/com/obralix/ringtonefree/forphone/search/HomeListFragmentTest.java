/*
 * Drives MainActivity through its list screens in Robolectric against a local ListsServer. Each
 * test opens a screen by its "fragmentId" extra, then runs the main looper until the
 * RecyclerView's adapter has rows. It compares what is shown with ids read straight from the
 * server, or with the intents the rows start. The helpers lay the list out at a fixed 480x800, so
 * view holders exist for clicks and so scrolling can load further pages. setUp and tearDown own
 * the server, the activity and the shared player for each test.
 */
package com.obralix.ringtonefree.forphone.search;

import static com.obralix.ringtonefree.forphone.search.ListsServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obralix.ringtonefree.forphone.PacedAudioTrack;
import com.obralix.ringtonefree.forphone.DetailActivity;
import com.obralix.ringtonefree.forphone.MainActivity;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.RingtonePlayer;
import com.obralix.ringtonefree.forphone.adapter.RingtoneListAdapter;
import com.obralix.ringtonefree.forphone.listener.BusEvent;
import com.obralix.ringtonefree.forphone.listener.KeyEventListener;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class HomeListFragmentTest {
    private ListsServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The 30 extra catalog entries make the lists longer than one 20-row page, which the
        // paging tests need.
        server = new ListsServer(30);
        // These preference and static values are set before every test so that each screen starts
        // from the same state. The offline test turns "getfulldata" back off.
        AppPreferences.getInstance().putValue("getfulldata", true);
        AppPreferences.getInstance().setHomePageLoadCount(0);
        MainApplication.getInstance().getHomePage().setFirstShowHomepage(false);
        NetworkUtils.networkStatus = 0;
    }

    @After
    public void tearDown() {
        // controller is null when a test has already destroyed its activity and cleared the field.
        if (controller != null) controller.pause().stop().destroy();
        RingtonePlayer.getInstance().release(); // its ExoPlayer thread ends with the test
        server.stop();
    }

    private MainActivity open(String screen) {
        // setup() takes the activity through create, start and resume, so the fragment named by
        // the extra is already running when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragmentId", screen)).setup();
        return controller.get();
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycle_ringtone);
    }

    private RingtoneListAdapter adapter() {
        return (RingtoneListAdapter) list().getAdapter();
    }

    /**
     * Only real ringtone rows count. Collection, more-app and title rows in the same adapter list
     * are left out.
     */
    private List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        for (Ringtone r : adapter().getRingtones()) if (r.isRingtone()) ids.add(r.getId());
        return ids;
    }

    /**
     * Fails with a timeout from waitFor if the adapter never gets a row, for example when the
     * screen's request fails.
     */
    private List<Ringtone> waitForRows() throws InterruptedException {
        waitFor(() -> adapter() != null && !adapter().getRingtones().isEmpty());
        return adapter().getRingtones();
    }

    /**
     * The measure and layout pass binds the rows that fit in 800 px. A position outside that
     * window returns null.
     */
    private RingtoneListAdapter.RingtoneViewHolder row(int position) {
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        return (RingtoneListAdapter.RingtoneViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    /**
     * The first layout gives the layout manager its size. The scroll then moves to the last item,
     * and the second layout binds the rows there, which is what asks the adapter for more. The
     * idle runs whatever that binding posted to the main looper.
     */
    private void scrollToEnd() {
        row(0);
        list().scrollToPosition(adapter().getItemCount() - 1);
        row(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachListShowsTheServersRowsInItsOrder() throws Exception {
        // Posts one request so that the RequestListScreen route has a row to show. The server must
        // answer 200 before the lists are checked.
        HttpURLConnection post = (HttpURLConnection) new URL(server.api + "request?ver=1").openConnection();
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"title\":\"Bell\",\"type\":\"new\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        // Maps each screen id to the server route whose data that screen should show. The
        // LinkedHashMap keeps the screens in the order they are opened.
        Map<String, String> routes = new LinkedHashMap<>();
        routes.put("PopularScreen", "defaultrings?page=0&lang=en_US");
        routes.put("TopTrendingScreen", "list?sort=popular&lang=en_US");
        routes.put("NewRingtoneScreen", "list?sort=new&lang=en_US");
        routes.put("TopDownloadScreen", "top?lang=en_US&period=weekly");
        routes.put("TopDownloadMonthScreen", "top?lang=en_US&period=month");
        routes.put("NotificationRingListScreen", "list?sort=hot&lang=en_US");
        routes.put("RequestListScreen", "requested?lang=en_US");
        for (Map.Entry<String, String> e : routes.entrySet()) {
            open(e.getKey());
            waitForRows();
            List<String> expected = server.ids(e.getValue());
            // A screen shows the first page of 20, or the whole list if the server has fewer rows.
            // The screen id is the failure message, so a mismatch names the screen.
            assertEquals(e.getKey(), expected.subList(0, Math.min(20, expected.size())), shownIds());
            // Each screen is destroyed before the next one opens, so that only one activity runs
            // at a time.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void popularShowsTheNextOfTheHomePagesFivePagesOnEachVisit() throws Exception {
        // Starting a second server points ServerConfig at it and clears the response cache. From
        // here on the app reads this catalog, which has no extra entries, so it has to hold at
        // least 100 home ids.
        ListsServer catalog = new ListsServer(0);
        try {
            List<String> home = catalog.ids("defaultrings?page=0&lang=en_US");
            for (int visit = 0; visit < 5; visit++) {
                open("PopularScreen");
                waitForRows();
                // Visit n shows home ids n*20 up to n*20+19. For example, visit 2 expects indexes
                // 40 to 59.
                assertEquals(home.subList(visit * 20, visit * 20 + 20), shownIds());
                controller.pause().stop().destroy();
                controller = null;
            }
        } finally {
            catalog.stop();
        }
    }

    @Test
    public void categoriesOpenACollectionAndBackShowsThemAgain() throws Exception {
        MainActivity activity = open("categoryScreen");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the list shows 2 s after loading
            return adapter() != null && adapter().getItemCount() > 0;
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) names.add(adapter().getCollection(i).getName());
        // The three collections come in the catalog's order.
        assertEquals(List.of("Wake Up", "Calm Down", "Party Time"), names);

        // The list is laid out so that position 0 has a CollectionViewHolder to click.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        ((RingtoneListAdapter.CollectionViewHolder) list().findViewHolderForAdapterPosition(0)).layout.performClick();
        waitForRows();
        // Tapping "Wake Up" loads the server's tag=morning search, and the top bar takes the
        // collection's name.
        assertEquals(server.ids("search?tag=morning&lang=en_US").subList(0, 20), shownIds());
        assertEquals("Wake Up", ((TextView) activity.findViewById(R.id.title_TopBar)).getText().toString());

        // Back from the collection goes back to the categories, with their rows still in the
        // adapter, and does not finish the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("categoryScreen", HomeListFragment.currentScreen);
        assertEquals("Calm Down", adapter().getCollection(1).getName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scrollingRevealsTheNextPageThenCollectionsAndMoreApps() throws Exception {
        open("TopTrendingScreen");
        waitForRows();
        // The first page is 20 rows. Scrolling to the end brings in the second page, for 40 in
        // all.
        assertEquals(20, shownIds().size());
        scrollToEnd();
        waitFor(() -> shownIds().size() == 40);
        // Two more scrolls past the last page bring in the collection rows and then the more-app
        // rows. The wait ends once the last item is an app.
        scrollToEnd();
        scrollToEnd();
        waitFor(() -> adapter().getApp(adapter().getItemCount() - 1) != null);
        // "Tone Cutter" is third from the end, so the more-app rows hold the last positions in the
        // catalog's order.
        assertEquals("Tone Cutter", adapter().getApp(adapter().getItemCount() - 3).getName());

        // A later page joins the pager as bindRingtones adds it; its row goes in before the collections.
        int first = adapter().getRingtones().size();
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(first, 0);
        // Lays the list out at the first row after the ringtones, then adds one cloned ringtone
        // through the pager and loadMore(false).
        row(0);
        adapter().getRingtonePager().addAll(List.of(adapter().getRingtone(0).clone()));
        adapter().loadMore(false);
        row(0);
        // Each collection holder in the next five positions has to be bound to the collection that
        // the adapter reports for that position. This shows that the added ringtone moved the
        // later rows along and did not leave stale bindings.
        for (int p = first; p < first + 5; p++) {
            RecyclerView.ViewHolder h = list().findViewHolderForAdapterPosition(p);
            if (h instanceof RingtoneListAdapter.CollectionViewHolder) {
                assertEquals(adapter().getCollection(p), ((RingtoneListAdapter.CollectionViewHolder) h).layout.getTag());
            }
        }
    }

    @Test
    public void aMoreAppRowOpensItsStorePage() throws Exception {
        // This server, with no extra rows, takes over from the one made in setUp, so the list runs
        // out after two pages.
        ListsServer small = new ListsServer(0);
        try {
            MainActivity activity = open("NewRingtoneScreen");
            waitForRows();
            scrollToEnd(); // the list's second page
            scrollToEnd();
            waitFor(() -> adapter().getApp(adapter().getItemCount() - 1) != null);
            scrollToEnd();
            row(0); // lays out the rows that the idle after the scroll changed
            // The last adapter position is a more-app row. Its install button starts an
            // ACTION_VIEW intent for that app's Play Store page.
            RecyclerView.ViewHolder last = list().findViewHolderForAdapterPosition(adapter().getItemCount() - 1);
            last.itemView.findViewById(R.id.btn_install).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.example.nightlight", store.getDataString());
        } finally {
            small.stop();
        }
    }

    @Test
    public void thePlayButtonPlaysAndPausesThePreview() throws Exception {
        open("TopTrendingScreen");
        Ringtone first = waitForRows().get(0);
        row(0).statusIcon.performClick();
        RingtonePlayer player = RingtonePlayer.getInstance();
        // The tap makes the player's current id the row's id, read as a number.
        assertEquals(Integer.parseInt(first.getId()), player.getCurrentId());
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the player runs on the looper clock; slower than its 10 s timeout
            return player.isPlayerPlaying();
        });
        row(0).statusIcon.performClick();
        // A second tap on the same row's icon pauses the preview.
        assertFalse(player.isPlayerPlaying());
    }

    @Test
    public void theDetailButtonOpensTheDetailScreenWithTheListAndPosition() throws Exception {
        MainActivity activity = open("NewRingtoneScreen");
        List<Ringtone> rows = waitForRows();
        row(2).detailClickLayout.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The intent carries the tapped position and the ringtone as Gson JSON.
        assertEquals(2, detail.getIntExtra("KeyPositionRingtone", -1));
        assertEquals(rows.get(2).getId(), new Gson().fromJson(detail.getStringExtra("KeyRingtone"), Ringtone.class).getId());
        // The detail screen gets the same list object that the adapter shows, not a copy.
        assertTrue(DetailActivity.ringtones == rows);
    }

    @Test
    public void favouritesFollowTheDetailScreensEvent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        open("TopTrendingScreen");
        Ringtone liked = waitForRows().get(1);
        // The trending screen is only used to get a ringtone to like. It is destroyed before the
        // favourites screen opens.
        controller.pause().stop().destroy();

        open("MyFavoriteScreen");
        waitFor(() -> adapter() != null);
        // Favourites start empty in a fresh test.
        assertTrue(shownIds().isEmpty());
        // The ringtone is first marked as a favourite in storage. Then the "UpdateFavorite" event
        // is sent to every registered listener, which is how the detail screen reports a change.
        AppUtils.toggleFavoriteStatus(context, liked);
        DetailActivity.currentPosition = 0;
        for (KeyEventListener<Ringtone> l : RingtoneListAdapter.getRingtoneUpdateListeners()) {
            l.onEvent(new BusEvent<>("UpdateFavorite", liked));
        }
        // Listeners may post their update, so the looper is run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(liked.getId()), shownIds());
    }

    @Test
    public void offlineTheHomeShowsTheBundledListThenMyDownloads() throws Exception {
        // With no active network and "getfulldata" off, the home screen falls back to the
        // ringtones bundled with the app.
        AppPreferences.getInstance().putValue("getfulldata", false);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        Ringtone downloaded = AppUtils.getDefaultRingtones(context).get(0);
        // The first bundled ringtone is stored as the only downloaded entry. downloadCache is
        // cleared so that the entry is read again from preferences.
        AppPreferences.getInstance().putStringSet("cached_data_down", Collections.singleton(downloaded.toString()));
        AppUtils.downloadCache = null;

        MainActivity activity = open("PopularScreen");
        List<Ringtone> rows = waitForRows();
        assertEquals(AppUtils.getDefaultRingtones(context).get(0).getId(), rows.get(0).getId());

        // Pausing and resuming while offline switches the screen to My Downloads, which lists the
        // one stored download under its own title.
        controller.pause().resume();
        waitFor(() -> "MyDownloadScreen".equals(HomeListFragment.currentScreen) && adapter() != null
                && shownIds().equals(Collections.singletonList(downloaded.getId())));
        assertEquals(activity.getString(R.string.my_downloads),
                ((TextView) activity.findViewById(R.id.title_TopBar)).getText().toString());
    }

    @Test
    public void thePolicyScreenShowsThePolicyText() {
        MainActivity activity = open("PolicyScreen");
        // The policy screen shows its scroll view with the policy text and hides the ringtone
        // list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollview_policy).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.text_info)).getText().toString().startsWith("Privacy policy"));
    }
}
