/*
 * A named collection with an id, name, hashtag, image url and notification title, parsed with Gson
 * through the TypeTokens this class provides. Its JSON form comes from toString. Equality is
 * loose: a match on either id or hashtag makes two collections equal, which is why hashCode
 * returns a constant.
 */
package com.obralix.ringtonefree.forphone.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Collection {
    private String id;
    private String name;
    private String hashtag;
    private String url;
    private String ntfTitle;

    /**
     * The anonymous TypeToken subclass keeps the generic type List<Collection>, which erasure
     * would otherwise drop, so Gson can build typed elements.
     */
    public static Type getListType() {
        return new TypeToken<List<Collection>>() {
        }.getType();
    }

    public static Type getType() {
        return new TypeToken<Collection>() {
        }.getType();
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals is Object identity, so the same instance is equal to itself before any
        // field is read.
        if (super.equals(obj)) return true;
        if (obj instanceof Collection) {
            Collection collection = (Collection) obj;
            // A single shared field is enough. For example, ids "1" and "2" with the same hashtag
            // compare equal.
            return id.equals(collection.id) || hashtag.equals(collection.hashtag);
        }
        return false;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNtfTitle() {
        return ntfTitle;
    }

    public String getUrlImg() {
        // Null becomes "", so callers always get a non-null string for the image url.
        return url == null ? "" : url;
    }

    @Override
    public int hashCode() {
        // Equal collections may share only their id or only their hashtag, so all hash alike.
        return 0;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    /**
     * Returns this so a call can be chained, unlike the other setters, which return void.
     */
    public Collection setId(String id) {
        this.id = id;
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNtfTitle(String ntfTitle) {
        this.ntfTitle = ntfTitle;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, getType());
    }
}
