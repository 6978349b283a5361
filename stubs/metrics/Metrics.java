// Replacement of the maker's metrics SDK ("tpmonitoring", obfuscated d.e.a.k_2): the entry point.
// It is set up from the System properties tpmonitoring.endpoint, tpmonitoring.flush.interval
// (seconds), tpmonitoring.keepFile and tpmonitoring.maxKeep, and flushes on that interval.
package metrics;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Metrics {
    private static MetricsTracker tracker;
    private static ScheduledExecutorService flusher;

    private Metrics() { }

    /** Was d.e.a.k_2.l(Context, String, String, String). */
    public static synchronized void init(Context context, String channel, String productKey, String deviceId) {
        close();
        File keepFile = Boolean.parseBoolean(System.getProperty("tpmonitoring.keepFile", "false"))
                ? new File(context.getFilesDir(), "metrics-pending.json") : null;
        tracker = new MetricsTracker(channel, productKey, deviceId, System.getProperty("tpmonitoring.endpoint", ""),
                keepFile, Integer.parseInt(System.getProperty("tpmonitoring.maxKeep", "50")));
        long interval = Long.parseLong(System.getProperty("tpmonitoring.flush.interval", "30"));
        final MetricsTracker current = tracker;
        flusher = Executors.newSingleThreadScheduledExecutor();
        flusher.scheduleWithFixedDelay(current::flush, interval, interval, TimeUnit.SECONDS);
    }

    /** Was d.e.a.k_2.k(). */
    public static synchronized MetricsTracker tracker() {
        if (tracker == null) throw new IllegalStateException("Metrics.init was not called");
        return tracker;
    }

    /** Was d.e.a.k_2.t(String). */
    public static synchronized void setUserId(String userId) {
        if (tracker != null) tracker.setUserId(userId);
    }

    /** Was d.e.a.k_2.d(): stops the periodic flush and sends what is pending, off the caller's thread. */
    public static synchronized void close() {
        if (flusher == null) return;
        flusher.shutdown();
        flusher = null;
        final MetricsTracker last = tracker;
        new Thread(last::flush, "metrics-close").start();
    }

    /** Was d.e.a.k_2.p(): closes and forgets the tracker. */
    public static synchronized void shutdown() {
        close();
        tracker = null;
    }
}
