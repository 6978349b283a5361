/*
 * Runs AppUtils.init under a class-wide lock, discarding any exception it throws.
 */
package com.obralix.ringtonefree.forphone.analytics;

import com.obralix.ringtonefree.forphone.utils.AppUtils;

public class StartupHelper {


    public static void initSafely() {
        try {
            synchronized (StartupHelper.class) {
                AppUtils.init();
            }
        } catch (Exception e) {
        }
    }
}
