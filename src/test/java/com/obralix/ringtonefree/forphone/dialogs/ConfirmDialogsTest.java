/*
 * Opens each confirm dialog as an activity and records what its buttons send back. Before each
 * test a receiver on the application context starts listening for the two actions the dialogs
 * broadcast, and every received Intent is kept in results. open builds a dialog through its whole
 * lifecycle with the given extras. click presses a button, runs the main looper, then requires
 * that the dialog is finishing and that exactly one result arrived. Two of the dialogs are checked
 * to send nothing: one starts the system settings and one only closes.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.obralix.ringtonefree.forphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The confirm dialogs: what each shows, and the one result its buttons broadcast to the screen that opened it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfirmDialogsTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test and holds
     * only that test's broadcasts.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void listenAsTheOpeningScreenDoes() {
        // Both actions go into one filter, so a dialog that sends the wrong action still lands in
        // results, and the tests then check the action itself.
        IntentFilter filter = new IntentFilter("CloseDetailActivity");
        filter.addAction("confirmResetRingtone");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from inside the app, as the
        // dialogs send them.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * setClass points the caller's Intent, extras included, at the dialog class. setup() takes the
     * activity through create, start and resume, so its views can be found and clicked.
     */
    private <T extends Activity> T open(Class<T> dialog, Intent intent) {
        return Robolectric.buildActivity(dialog, intent.setClass(RuntimeEnvironment.getApplication(), dialog)).setup().get();
    }

    private Intent click(Activity dialog, int id) {
        dialog.findViewById(id).performClick();
        // Clicks may post their broadcast to the main looper, so the looper is drained before the
        // results are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        // Requiring exactly one result catches a dialog that sends twice, for example from both
        // the click and finishing.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private String text(Activity dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Visibility is checked first, so a hidden view that holds the right text still fails.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    @Test
    public void resetRingtonesYesIsApproved() {
        DialogConfirmResetRingtone dialog = open(DialogConfirmResetRingtone.class, new Intent());
        assertEquals(dialog.getString(R.string.msg_confirm_reset_ringtone), text(dialog, R.id.second_message));
        Intent result = click(dialog, R.id.btn_yes);
        assertEquals("confirmResetRingtone", result.getAction());
        assertTrue(result.getBooleanExtra("isApproved", false));
    }

    @Test
    public void backSendsOneRefusal() {
        DialogConfirmResetRingtone dialog = open(DialogConfirmResetRingtone.class, new Intent());
        // After back, the refusal is read with a default of true, so a result with no isApproved
        // extra fails the test.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertFalse(results.get(0).getBooleanExtra("isApproved", true));
    }

    @Test
    public void permissionDenyComesFromDialog() {
        DialogPermissionConfirm dialog = open(DialogPermissionConfirm.class, new Intent());
        assertEquals(dialog.getString(R.string.permission_set_ring_title), text(dialog, R.id.title1));
        assertEquals(dialog.getString(R.string.allow), text(dialog, R.id.btn_yes));
        Intent result = click(dialog, R.id.btn_no);
        // This dialog reports the generic sender "Dialog", while the contact and success dialogs
        // report their own class names.
        assertEquals("Dialog", result.getStringExtra("SendFrom"));
        assertFalse(result.getBooleanExtra("isApproved", true));
    }

    @Test
    public void contactPermissionAllowNamesItsDialog() {
        DialogContactPermissionConfirm dialog = open(DialogContactPermissionConfirm.class, new Intent());
        assertEquals(dialog.getString(R.string.permission_contact), text(dialog, R.id.description2));
        Intent result = click(dialog, R.id.btn_yes);
        assertEquals("CloseDetailActivity", result.getAction());
        assertEquals("DialogContactPermissionConfirm", result.getStringExtra("SendFrom"));
        assertTrue(result.getBooleanExtra("isApproved", false));
    }

    @Test
    public void settingSuccessShowsTheAlarmAndOffersTheTry() {
        DialogSettingRingtoneSuccess dialog = open(DialogSettingRingtoneSuccess.class,
                new Intent().putExtra("confirm_setting_success", "alarm"));
        assertEquals(dialog.getString(R.string.title_popup_set_alarm_succes), text(dialog, R.id.first_message));
        assertEquals(dialog.getString(R.string.msg_popup_set_alarm_succes), text(dialog, R.id.second_message));
        Intent result = click(dialog, R.id.btn_yes);
        assertEquals("DialogSettingRingtoneSuccess", result.getStringExtra("SendFrom"));
        assertTrue(result.getBooleanExtra("isApproved", false));
    }

    @Test
    public void requireInternetYesOpensSettingsWithoutResult() {
        DialogRequireInternet dialog = open(DialogRequireInternet.class, new Intent());
        assertEquals(dialog.getString(R.string.internet_disconnected), text(dialog, R.id.first_message));
        dialog.findViewById(R.id.btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is read from the dialog's shadow, and results stays empty: yes opens
        // settings but does not broadcast.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void downloadLimitOkOnlyCloses() {
        DialogWarnDownloadLimited dialog = open(DialogWarnDownloadLimited.class, new Intent());
        // OK only finishes the dialog, and no broadcast is sent.
        dialog.findViewById(R.id.btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        assertTrue(results.isEmpty());
    }
}
