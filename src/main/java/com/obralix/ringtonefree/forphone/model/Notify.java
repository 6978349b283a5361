/*
 * A notification record with an id, type, description, object id, countries, name and two time
 * strings. It is serialised to JSON by toString using the TypeToken from getGsonType. The setters
 * return this for chaining, and the copy constructor relies on them to duplicate every field.
 */
package com.obralix.ringtonefree.forphone.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Notify {
    private String id, description, objectId, countries, name;
    /**
     * Initial values: type is "normal" and both time strings are "", while the other fields start
     * as null.
     */
    private String type = "normal";

    private String time = "", timeOrigin = "";

    public Notify() {
    }

    /**
     * Copies every field through its setter, so a field added to the class must also be added here
     * or copies will drop it. A null argument gives an instance with only the initial values, for
     * example type "normal".
     */
    public Notify(Notify notify) {
        if (notify != null) {
            setId(notify.getId());
            setType(notify.getType());
            setDescription(notify.getDescription());
            setObjectId(notify.getObjectId());
            setCountries(notify.getCountries());
            setTime(notify.getTime());
            setTimeOrigin(notify.getTimeOrigin());
            setName(notify.getName());
        }
    }

    public static Type getGsonType() {
        return new TypeToken<Notify>() {
        }.getType();
    }

    public String getCountries() {
        return countries;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTime() {
        return time;
    }

    public String getTimeOrigin() {
        return timeOrigin;
    }

    public String getType() {
        return type;
    }

    public Notify setCountries(String countries) {
        this.countries = countries;
        return this;
    }

    public Notify setDescription(String description) {
        this.description = description;
        return this;
    }

    public Notify setId(String id) {
        this.id = id;
        return this;
    }

    public Notify setName(String name) {
        this.name = name;
        return this;
    }

    public Notify setObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    public Notify setTime(String time) {
        this.time = time;
        return this;
    }

    public Notify setTimeOrigin(String timeOrigin) {
        this.timeOrigin = timeOrigin;
        return this;
    }

    public Notify setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        // Passes the explicit Type from getGsonType instead of relying on the runtime class.
        return gson.toJson(this, getGsonType());
    }
}
