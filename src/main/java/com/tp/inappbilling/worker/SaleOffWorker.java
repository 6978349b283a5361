/*
 * Ends a running sale off when WorkManager runs this worker: doWork clears the running flag in
 * BillingPrefs and returns success, so WorkManager schedules no retry.
 */
package com.tp.inappbilling.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tp.inappbilling.prefs.BillingPrefs;

/**
 * Runs 6 hours after a sale off started and ends it.
 */
public final class SaleOffWorker extends Worker {
    public SaleOffWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        BillingPrefs.getInstance(getApplicationContext()).setRunningSaleOff(false);
        return Result.success();
    }
}
