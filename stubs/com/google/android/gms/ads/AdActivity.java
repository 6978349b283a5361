// Stand-in for Google Mobile Ads' AdActivity, declared in the manifest as the SDK's is: a plain full-screen screen
// for the blank full-screen ad handed to it. It reports the ad shown (with a rewarded ad's reward), closes itself
// after a second and reports the ad dismissed, so the screen under it pauses and resumes as under a real ad.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {
    static BlankFullScreenAd next;
    private BlankFullScreenAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        setContentView(view);
        ad = next;
        next = null;
        if (ad != null) ad.shown();
        view.postDelayed(this::finish, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null) ad.dismissed();
    }
}
