package com.obralix.ringtonefree.forphone.model;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    private String pageId;

    /**
     * Starts as an empty list, so the getter returns non-null until setRingtones stores another
     * reference.
     */
    private List<Ring> ringtones = new ArrayList<>();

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

    public List<Ring> getRingtones() {
        return ringtones;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRingtones(List<Ring> ringtones) {
        this.ringtones = ringtones;
    }
}
