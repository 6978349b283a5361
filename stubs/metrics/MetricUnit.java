// Replacement of the maker's metrics SDK ("tpmonitoring", obfuscated d.e.a.p): unit of a timed value.
package metrics;

public enum MetricUnit {
    NONE
}
