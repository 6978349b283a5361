/*
 * Wraps a cause in a checked exception whose message starts with the stored country setting, "OT"
 * by default, followed by the cause's message.
 */
package com.obralix.ringtonefree.forphone;

import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

public class CountryException extends Exception {
    public CountryException(String msg, Throwable throwable) {
        super("Country: " + AppPreferences.getInstance().getString("setting_country", "OT") +
                " msg: " + msg + " " + throwable.getMessage(), throwable);
    }
}
