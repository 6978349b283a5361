// Replacement of the maker's metrics SDK ("tpmonitoring", obfuscated d.e.a.g_2): a set of tags
// ("k=v,k=v") under which counts and timed values are recorded.
package metrics;

public final class Metric {
    private final MetricsTracker tracker;
    private final String tags;

    Metric(MetricsTracker tracker, String tags) {
        this.tracker = tracker;
        this.tags = tags;
    }

    /** Was d.e.a.g_2.b(String, int). */
    public void count(String name, int amount) {
        tracker.add(name, tags, "count", amount, null);
    }

    /** Was d.e.a.g_2.a(String, double, p). */
    public void time(String name, double value, MetricUnit unit) {
        tracker.add(name, tags, "time", value, unit);
    }
}
