/*
 * Drives the app's launch path under Robolectric with no assertions. The intent the splash starts
 * is read from its shadow and used to build the next activity, whose visible texts are then
 * printed. Both waits advance the main looper in steps and sleep briefly, so results posted from
 * other threads get a chance to arrive.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralix.ringtonefree.forphone.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.RingtoneServer;

/**
 * The README's start command, not a test: starts the replacement server where config_default
 * points (127.0.0.2:8765), lets Robolectric build the app from its manifest, sends the launcher
 * intent to SplashActivity, runs the main looper until the home screen shows, prints it and stops
 * the server. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RingtoneServer server = new RingtoneServer().start("127.0.0.2", 8765);
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            Intent next = null;
            // Polls for up to 20 s of wall time. Each round advances the main looper's clock by
            // 500 ms, so delayed posts run without waiting for them in real time.
            for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                next = shadowOf(splash).getNextStartedActivity();
                Thread.sleep(50);
            }
            if (next == null) throw new IllegalStateException("the splash did not open the home screen");
            Activity home = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Runs 40 rounds of 100 ms of looper time (4 s) with 50 ms real sleeps (about 2 s of
            // wall time), letting the home screen load before it is printed.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
            }
            System.out.println("Showing: " + home.getClass().getName());
            print(home.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // Hidden views are skipped along with their whole subtree; isShown is false when the view
        // or any ancestor is not visible.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
