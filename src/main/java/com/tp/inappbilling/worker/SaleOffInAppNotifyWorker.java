package com.tp.inappbilling.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tp.inappbilling.prefs.BillingPrefs;

/**
 * Raises the in-app sale off alert: marks it pending and sends the "sale_off_in_app" broadcast that the open screen
 * turns into the sale popup.
 */
public final class SaleOffInAppNotifyWorker extends Worker {
    public SaleOffInAppNotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        BillingPrefs.getInstance(context).setPendingSaleOffAlert(true);
        context.sendBroadcast(new Intent("sale_off_in_app").setPackage(context.getPackageName()));
        return Result.success();
    }
}
