/*
 * Holds the app's language and country in shared static fields. getLocale formats them as a tag,
 * and setLocale applies them as the default Locale and to the application's resources.
 */
package com.obralix.ringtonefree.forphone.model;

import android.content.Context;
import android.content.res.Configuration;

import com.obralix.ringtonefree.forphone.MainApplication;

import java.util.Locale;

public class MyLocale {
    public static String language = "en";
    public static String country = "OT";

    public static String getLocale() {
        // The country is upper-cased. For example, "en" and "ot" give "en_OT".
        return language + "_" + country.toUpperCase();
    }

    public static void setLocale() {
        // "OT" is replaced by "US" only here. The defaults "en" and "OT" therefore give the Locale
        // en_US, while getLocale still reports "en_OT".
        String countryStr = "OT".equals(country) ? "US" : country;
        Locale locale = new Locale(language, countryStr);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        Context context = MainApplication.getInstance().getApplicationContext();
        context.getResources().updateConfiguration(configuration, null);
    }
}
