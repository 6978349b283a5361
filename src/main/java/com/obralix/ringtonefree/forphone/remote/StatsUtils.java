package com.obralix.ringtonefree.forphone.remote;

/**
 * Reports usage counts to the server's stats endpoint, off the calling thread.
 */
public class StatsUtils {

    public static void recordNotificationShown() {
        final String url = ServerConfig.getInstance().newStatsUrl()
                .setCategory("notification").setAction("show").build();
        new Thread(() -> NetworkClient.fetchString(url)).start();
    }
}
