// Replacement of the maker's rate-dialog library: the settings of a RateDialog.
package rate.dialog.core.config;

import android.app.Activity;

public final class RateConfig {
    private Activity activity;
    private String appId;
    private String storage;

    private RateConfig() { }

    public static RateConfig builder() {
        return new RateConfig();
    }

    public RateConfig setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public RateConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public RateConfig setStorage(String storage) {
        this.storage = storage;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }
}
