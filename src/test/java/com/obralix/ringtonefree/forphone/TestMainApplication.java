package com.obralix.ringtonefree.forphone;

import android.content.pm.ProviderInfo;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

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
}
