package com.obralix.ringtonefree.forphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.obralix.ringtonefree.forphone.utils.AppUtils;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Robolectric runs this in place of MainApplication (its Test* naming rule). It first does what Android does
 * before an app's onCreate and Robolectric doesn't: it starts the manifest's providers, ProcessLifecycleOwner's
 * initializer and WorkManager's start-up initializer. Then the app starts as it is.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        new ProcessLifecycleOwnerInitializer().attachInfo(this, new ProviderInfo());
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
        super.onCreate();
    }

    /**
     * Waits (about 10 s at most), running the main looper, until the app's own start-up config load (its
     * ConfigLoadTask) has applied a config and ended, so a test's own settings and ServerConfig aren't overwritten.
     */
    public static void awaitConfigLoad() throws InterruptedException {
        ThreadPoolExecutor loader = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && (AppUtils.commonInfo == null || loader.getActiveCount() > 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
