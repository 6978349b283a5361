/*
 * Holds the settings for one country: the country code, a page id that has only a getter here, and
 * a list of ringtones.
 */
package com.obralix.ringtonefree.forphone.model;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    private String pageId;

    /**
     * Starts as an empty list, so getRingtones returns a list, not null, until setRingtones
     * replaces it.
     */
    private List<Ringtone> ringtones = new ArrayList<>();

    private String country;


    public Settings(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getPageId() {
        return pageId;
    }

    public List<Ringtone> getRingtones() {
        return ringtones;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRingtones(List<Ringtone> ringtones) {
        this.ringtones = ringtones;
    }
}
