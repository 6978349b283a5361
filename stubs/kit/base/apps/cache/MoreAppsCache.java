// Replacement of the maker's more-apps cache: keeps the last more-apps response received.
package kit.base.apps.cache;

public final class MoreAppsCache {
    private static volatile String data;

    private MoreAppsCache() { }

    public static void save(String json) {
        data = json;
    }
}
