package com.obralix.ringtonefree.forphone;

import static com.obralix.ringtonefree.forphone.RingtonePlayerTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obralix.ringtonefree.forphone.dialogs.DialogConfirmInviteAppCut;
import com.obralix.ringtonefree.forphone.dialogs.DialogConfirmWatchAds;
import com.obralix.ringtonefree.forphone.dialogs.DialogExitActivity;
import com.obralix.ringtonefree.forphone.dialogs.DialogInviteRewarded;
import com.obralix.ringtonefree.forphone.dialogs.DialogRingtoneQuestion;
import com.obralix.ringtonefree.forphone.model.CommonInfo;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.ui.rate.PopupFeedbackThankyou;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.RingtoneServer;

/** The dialogs that report to a screen, the rate flow and the request form, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DialogFlowsTest {
    private RingtoneServer server;
    private String api;
    /**
     * Intents from the receiver in arrival order; JUnit makes a new test instance per test, so
     * each test starts with an empty list.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The app's start-up config load (its ConfigLoadTask) makes its own ServerConfig: let it end first.
        TestMainApplication.awaitConfigLoad();
        // Port 0 lets the server pick a free port, read back through port().
        server = new RingtoneServer().start("127.0.0.2", 0);
        // Ends in a slash so route names such as "feedback" append directly.
        api = "http://127.0.0.2:" + server.port() + "/ringtonegz/rest/";
        IntentFilter filter = new IntentFilter("confirmWatchAds");
        filter.addAction("UnlockItem");
        // Registered on the application, so broadcasts sent from any of the dialog activities
        // reach it; RECEIVER_NOT_EXPORTED limits it to this app's broadcasts.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
        AppUtils.commonInfo = null; // the next test's app loads its own
    }

    /** Points the app, whose own config load has ended (setUp), at the test server. */
    private void pointAtServer() {
        // Builds a ServerConfig whose server is the test api, with language "en" and country "US";
        // tests call it after opening their screen and before the step that posts.
        ServerConfig.create(new CommonInfo().setServer(api), "en", "US");
    }

    private JsonArray kept(String route) {
        // GETs the route from the test server and returns the "data" array of its JSON reply;
        // failures are rethrown unchecked so this can run inside the idleUntil lambda.
        try (Reader in = new InputStreamReader(new URL(api + route).openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("data");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject firstKept(String route) {
        // The app posts off the main thread, so this polls until the server has kept at least one
        // entry, then returns the first.
        idleUntil(() -> kept(route).size() > 0);
        return kept(route).get(0).getAsJsonObject();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each click lets posted work and broadcasts arrive before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest dialog after the click, which is a new one when the click opened it.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void inviteCutInstallOpensTheCutterFromTheScreenBelow() {
        RequestRingtoneActivity screen = open(RequestRingtoneActivity.class);
        click(open(DialogConfirmInviteAppCut.class), R.id.layout_btn_invite_cut);
        // The dialog is opened over a request screen, and the store page is started from the
        // screen below it, so that screen's shadow records it.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertTrue(store.getDataString().contains("id=com.techpro.cutringtone"));
    }

    @Test
    public void inviteCutInstallOpensTheStoreAppOnADeviceWithoutABrowser() {
        RequestRingtoneActivity screen = open(RequestRingtoneActivity.class);
        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(store, market);
        // With activity checks on, starting an intent nothing handles throws; here only the market
        // scheme has a handler, registered just above.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(open(DialogConfirmInviteAppCut.class), R.id.layout_btn_invite_cut);
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("market://details?id=com.techpro.cutringtone"));
    }

    @Test
    public void rewardedInviteYesIsAnApprovedInvite() {
        // Yes on the rewarded invite sends one broadcast with isApproved and inviteRewarded both
        // true.
        click(open(DialogInviteRewarded.class), R.id.btn_yes);
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra("isApproved", false));
        assertTrue(results.get(0).getBooleanExtra("inviteRewarded", false));
    }

    @Test
    public void watchAdsNoIsARefusalWithoutInvite() {
        DialogConfirmWatchAds dialog = open(DialogConfirmWatchAds.class);
        assertTrue(((TextView) dialog.findViewById(R.id.first_message)).getText().toString().contains("for free"));
        click(dialog, R.id.btn_no);
        assertEquals(1, results.size());
        // The default of true makes a missing extra fail the check, so the refusal must be sent
        // explicitly.
        assertFalse(results.get(0).getBooleanExtra("isApproved", true));
        assertFalse(results.get(0).hasExtra("inviteRewarded"));
    }

    @Test
    public void rightSumUnlocks() {
        DialogRingtoneQuestion dialog = open(DialogRingtoneQuestion.class);
        // The question text is split on spaces and tokens 0 and 2 are parsed as operands; for a
        // text such as "3 + 4 = ?" the answer typed is 7.
        String[] sum = ((TextView) dialog.findViewById(R.id.question_txt)).getText().toString().split(" ");
        ((EditText) dialog.findViewById(R.id.answer)).setText(String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[2])));
        click(dialog, R.id.answer_btn);
        assertTrue(results.get(0).getBooleanExtra("isApproved", false));
        assertTrue(results.get(0).getBooleanExtra("isCorrect", false));
    }

    @Test
    public void noAndBackAreOneRefusalEach() {
        // Runs two fresh dialogs, one closed with the no button and one with back.
        for (boolean back : new boolean[]{false, true}) {
            ActivityController<DialogRingtoneQuestion> dialog = Robolectric.buildActivity(DialogRingtoneQuestion.class).setup();
            if (back) dialog.get().onBackPressed();
            else click(dialog.get(), R.id.btn_no);
            // Driving each dialog to destroy checks that closing sends no second broadcast: two in
            // all means one per dialog.
            dialog.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, results.size());
        // The second broadcast, from back, is a refusal too.
        assertFalse(results.get(1).getBooleanExtra("isApproved", true));
    }

    @Test
    public void exitFeedbackReachesTheServer() {
        DialogExitActivity dialog = open(DialogExitActivity.class);
        pointAtServer();
        // Answering no to the rate question shows the feedback form with its send button.
        click(dialog, R.id.btn_rate_no);
        ((EditText) dialog.findViewById(R.id.feedbackForm)).setText("More ringtones of birds");
        click(dialog, R.id.btn_rate_send);
        assertTrue(dialog.isFinishing());
        JsonObject feedback = firstKept("feedback");
        assertEquals("More ringtones of birds", feedback.get("content").getAsString());
        // This dialog posts its feedback with the type "exit".
        assertEquals("exit", feedback.get("type").getAsString());
    }

    /** The flow that the detail screen arms by broadcast after a ringtone is set, on the screen below it. */
    private ActivityController<RequestRingtoneActivity> inviteToRate() {
        // The resumed screen that receives the arming broadcast and shows the invite dialog.
        ActivityController<RequestRingtoneActivity> screen = Robolectric.buildActivity(RequestRingtoneActivity.class).setup();
        pointAtServer();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("ShowDialogInviteReceiver").putExtra("TypeFeedbackKey", "ringtone_102"));
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming the armed screen makes it show the invite, and the 600 ms idled on
        // the clock let the dialog appear.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        clickInDialog(R.id.btn_like_invite);
        return screen;
    }

    private static void rate(int stars) {
        ViewGroup bar = ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
        // The rating bar's children are its stars in order, so star n is child n minus 1.
        bar.getChildAt(stars - 1).performClick();
        clickInDialog(R.id.btn_rate);
    }

    @Test
    public void fiveStarsOpenTheStorePage() {
        ActivityController<RequestRingtoneActivity> screen = inviteToRate();
        rate(5);
        // After five stars the next dialog's rate button starts the store page for this app's own
        // package.
        clickInDialog(R.id.btn_rate);
        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        assertTrue(store.getDataString().contains(screen.get().getPackageName()));
    }

    @Test
    public void fewerStarsPostTheFeedbackThenThank() {
        inviteToRate();
        rate(3);
        // Picks the first preset feedback line, whose text must then appear in the posted content.
        clickInDialog(R.id.feedback_default_1);
        Dialog thanks = clickInDialog(R.id.btn_send);
        // The thank-you popup is the third ancestor of its send button.
        assertTrue(thanks.findViewById(R.id.btn_send).getParent().getParent().getParent() instanceof PopupFeedbackThankyou);
        JsonObject feedback = firstKept("feedback");
        assertEquals("ringtone_102", feedback.get("type").getAsString());
        // The posted feedback keeps the three stars chosen.
        assertEquals(3, feedback.get("star").getAsInt());
        assertTrue(feedback.get("content").getAsString().contains(thanks.getContext().getString(R.string.send_feedback_1)));
    }

    @Test
    public void emptyNameAndBadEmailAreRefused() {
        RequestRingtoneActivity form = open(RequestRingtoneActivity.class);
        ((EditText) form.findViewById(R.id.edt_mail)).setText("not-an-email");
        // Only a malformed email is entered and the name is left empty, so both errors must show.
        click(form, R.id.btn_submit);
        assertEquals(View.VISIBLE, form.findViewById(R.id.name_error).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.email_error).getVisibility());
        // A refused form stays open.
        assertFalse(form.isFinishing());
    }

    @Test
    public void requestReachesTheServerAndCloses() {
        RequestRingtoneActivity form = open(RequestRingtoneActivity.class);
        pointAtServer();
        ((EditText) form.findViewById(R.id.edt_name)).setText("Old Phone");
        ((EditText) form.findViewById(R.id.edt_siger)).setText("Leo Marsh");
        ((EditText) form.findViewById(R.id.edt_mail)).setText("fan@example.com");
        click(form, R.id.btn_submit);
        JsonObject request = firstKept("request");
        assertEquals("Old Phone", request.get("title").getAsString());
        assertEquals("fan@example.com", request.get("email").getAsString());
        // A request sent from this form is kept with the type "new".
        assertEquals("new", request.get("type").getAsString());
        // The form closes once the server has answered, so the test idles until it is finishing.
        idleUntil(form::isFinishing);
        assertTrue(form.isFinishing());
        // Closing is followed by a toast with the after-request message.
        assertEquals(form.getString(R.string.msg_after_request), ShadowToast.getTextOfLatestToast());
    }
}
