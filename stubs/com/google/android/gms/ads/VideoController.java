// Stand-in for Google Mobile Ads (play-services-ads), no ad service: blank ads hold no video.
package com.google.android.gms.ads;

public final class VideoController {
    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() { }
    }
}
