/*
 * Answers whether the device has an active Wi-Fi, cellular or VPN network and can tell the user
 * when it has none. isNetworkAvailable and checkNetwork both go through isConnected, which reads
 * the active network's transports on Android 6 and later and its legacy type below that. When
 * offline and asked to, checkNetwork posts work to the main thread. That work opens the
 * DialogRequireInternet screen the first five times in the process and shows a toast after that.
 */
package com.obralix.ringtonefree.forphone.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.dialogs.DialogRequireInternet;

public class NetworkUtils {

    private static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service means the device is reported offline.
        if (connectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // Any other transport, such as Ethernet or Bluetooth, is counted as offline.
            if (networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                return true;
            }
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                    activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ||
                            activeNetwork.getType() == ConnectivityManager.TYPE_VPN)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        return checkNetwork(context, false);
    }

    public static boolean checkNetwork(Context context, boolean showDialogIfOffline) {
        try {
            boolean isConnected = isConnected(context);
            if (!isConnected) {
                if (showDialogIfOffline) {
                    showNoInternetDialog(context);
                }
            }
            return isConnected;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return false;
    }

    /**
     * Counts launches of the offline screen made by showNoInternetDialog. Once it reaches 5, only
     * toasts are shown.
     */
    public static int noInternetDialogCount;
    /**
     * Set to 1 by a screen once it has handled starting offline, so later resumes skip it.
     */
    public static int networkStatus;

    private static void showNoInternetDialog(Context appContext) {
        // Posting to the main looper lets checkNetwork be called from any thread, because starting
        // the activity and showing a toast happen on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (noInternetDialogCount < 5) {
                    noInternetDialogCount++;
                    AppUtils.logDebug("noInternetDialogCount = " + noInternetDialogCount);
                    try {
                        Intent intent = new Intent(appContext, DialogRequireInternet.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.getApplicationContext().startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Toast.makeText(appContext, appContext.getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
