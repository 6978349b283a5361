/*
 * Carries one ringtone through JSON parsing, list display, playback and the saved download and
 * favorite sets, with chained setters that return this. Its identity is the id when it has one and
 * otherwise the url; equals, hashCode and the saved-set lookups in AppUtils all rely on that rule.
 * Rows with neither a url nor a file stand for headers or keywords rather than audio.
 */
package com.obralix.ringtonefree.forphone.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A ringtone as the API serves it (JSON names are the field names) and as the lists, the player
 * and the saved downloads use it. The transient fields are playback state only.
 */
public class Ringtone implements Cloneable {
    /**
     * Id, name and file start as empty strings rather than null, so Gson, which builds the object
     * through this no-argument constructor, keeps those values when the JSON lacks the field.
     */
    private String id = "";
    private String name = "";
    private String url;
    private String file = "";
    private long createdDate;
    private int vipNumber;
    private String homeType;
    private boolean online;
    private boolean favorite;
    private boolean requestedRing;
    /**
     * Ordering key: AppUtils sorts saved downloads by it, highest first.
     */
    private int index;

    /**
     * Gson skips transient fields, so this playback state never appears in toString or in the
     * saved sets.
     */
    private transient String status;
    private transient boolean loading;
    private transient long loadingTime;
    private transient int duration;
    private transient int currentPosition;

    public Ringtone() {
    }

    public static Ringtone newRingtone(String id, String name, String url) {
        Ringtone ringtone = new Ringtone();
        ringtone.id = id;
        ringtone.name = name;
        ringtone.url = url;
        return ringtone;
    }

    public static Type getListType() {
        return new TypeToken<List<Ringtone>>() {
        }.getType();
    }

    /**
     * Ad rows, headers and keyword rows are not ringtones and are left out of play and download
     * logs.
     */
    public boolean checkHomepageTypeNotRecord() {
        // A row that has a url but the id "nativeAd" still counts as not recorded.
        return !isRingtone() || "nativeAd".equals(id);
    }

    /**
     * A row with neither a url nor a local file (a header or a keyword) is not a ringtone.
     */
    public boolean isRingtone() {
        // A row with a null url and file "x.mp3" is a ringtone; a row with an empty url and an
        // empty file is not.
        return (url != null && !url.isEmpty()) || (file != null && !file.isEmpty());
    }

    @Override
    public Ringtone clone() {
        try {
            // Every field is a primitive or an immutable String, so this shallow copy shares no
            // mutable state with the original.
            return (Ringtone) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Ringtone)) return false;
        Ringtone other = (Ringtone) obj;
        // When this row has a non-empty id, only the ids are compared. Otherwise the urls are
        // compared, so two rows with empty ids and the same url are equal, and a null url never
        // equals anything.
        if (id != null && !id.isEmpty()) return id.equals(other.id);
        return url != null && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: it uses the id's hash when the id is present, otherwise the url's, with
        // String.valueOf turning a null url into "null".
        return id != null && !id.isEmpty() ? id.hashCode() : String.valueOf(url).hashCode();
    }

    @Override
    public String toString() {
        // AppUtils stores this JSON as the favorite-set entry, so its form is the saved format.
        return new Gson().toJson(this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public Ringtone file(String file) {
        this.file = file;
        return this;
    }

    /**
     * Does the same as file(String).
     */
    public Ringtone setFile(String file) {
        return file(file);
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public int getVipNumber() {
        return vipNumber;
    }

    public String getHomeType() {
        return homeType;
    }

    public Ringtone setHomeType(String homeType) {
        this.homeType = homeType;
        return this;
    }

    public boolean isOnline() {
        return online;
    }

    public Ringtone online(boolean online) {
        this.online = online;
        return this;
    }

    /**
     * Despite its name, this is the getter; favorite(boolean) is the setter.
     */
    public boolean favorite() {
        return favorite;
    }

    public Ringtone favorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public Ringtone setRequestedRing(boolean requestedRing) {
        this.requestedRing = requestedRing;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public Ringtone setIndex(int index) {
        this.index = index;
        return this;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isLoading() {
        return loading;
    }

    public Ringtone setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    public long getLoadingTime() {
        return loadingTime;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }
}
