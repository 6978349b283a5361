/*
 * Handles uncaught exceptions by restarting the app. For anything but UnsatisfiedLinkError, it
 * records the throwable with Crashlytics, starts MainActivity in a cleared task, and sets an alarm
 * to start it again 800 ms later. An UnsatisfiedLinkError goes to the wrapped handler instead,
 * unless that handler is null or another CrashRestartHandler. Every path ends by exiting the
 * process with status 2.
 */
package com.obralix.ringtonefree.forphone;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashRestartHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashRestartHandler(Thread.UncaughtExceptionHandler defaultExceptionHandler) {
        defaultHandler = defaultExceptionHandler;
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        try {
            if (e instanceof UnsatisfiedLinkError) {
                if (defaultHandler != null && !(defaultHandler instanceof CrashRestartHandler)) {
                    defaultHandler.uncaughtException(t, e);
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);

                Application application = MainApplication.getInstance();

                // Relaunch the main screen right away and schedule it again shortly after exit
                if (application != null) {
                    Context context = application.getApplicationContext();
                    Intent restartIntent = new Intent(context, MainActivity.class);
                    int requestCode = 0;
                    // NEW_TASK is needed to start an activity from the application context, and
                    // CLEAR_TASK removes the crashed task's screens.
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The extra holds the string "true", not a boolean.
                    restartIntent.putExtra("restart", "true");
                    application.getApplicationContext().startActivity(restartIntent);

                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(context, requestCode, restartIntent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC uses wall-clock time and does not wake a sleeping device.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 800, pendingIntent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even when reporting or restarting threw an exception, so the process always
            // ends.
            System.exit(2);
        }
    }
}
