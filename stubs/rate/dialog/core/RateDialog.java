// Replacement of the maker's rate-dialog library: the dialog shown when the user leaves the app.
// "Rate" opens the app's store page and "Exit" closes the activity; both end the activity. While it
// is up, and when it is cancelled, it tells the activity through a "CLOSE_WAIT" broadcast (extra
// "showRater": false while shown, true once cancelled). It shows no ad itself.
package rate.dialog.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import lib.common.utils.LinkUtils;
import rate.dialog.core.config.RateConfig;

public final class RateDialog {
    private final RateConfig config;
    private boolean showAds;
    private boolean leaving;

    private RateDialog(RateConfig config) {
        this.config = config;
    }

    public static RateDialog with(RateConfig config) {
        return new RateDialog(config);
    }

    public RateDialog setShowAds(boolean showAds) {
        this.showAds = showAds;
        return this;
    }

    public void show() {
        final Activity activity = config.getActivity();
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying the app?")
                .setMessage("Rate it on the store before you go.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    LinkUtils.openStorePage(activity, activity.getPackageName());
                    leave(activity);
                })
                .setNegativeButton("Exit", (dialog, which) -> leave(activity))
                .setNeutralButton("Cancel", null)
                .setOnDismissListener(dialog -> {
                    if (!leaving) closeWait(activity, true);
                })
                .show();
        closeWait(activity, false);
    }

    private void leave(Activity activity) {
        leaving = true;
        activity.finish();
    }

    private static void closeWait(Activity activity, boolean showRater) {
        activity.sendBroadcast(new Intent("CLOSE_WAIT").putExtra("showRater", showRater));
    }
}
