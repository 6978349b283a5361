/*
 * A generic response envelope with a status, a message and a list of items of type T. Erasure
 * removes T at runtime, so getType maps each known element class to a TypeToken for the matching
 * concrete ObjectJson type, which lets Gson build typed list items.
 */
package com.obralix.ringtonefree.forphone.model;

import com.obralix.ringtonefree.forphone.data.model.Suggestion;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ObjectJson<T> {
    private String status;
    private String message;
    private List<T> data;

    public static Type getType(Class<?> tClass) {
        // The classes are compared with ==, so a subclass of a listed class does not match and
        // drops through to the wildcard type.
        if (tClass == Ringtone.class) {
            return new TypeToken<ObjectJson<Ringtone>>() {
            }.getType();
        } else if (tClass == Settings.class) {
            return new TypeToken<ObjectJson<Settings>>() {
            }.getType();
        } else if (tClass == Collection.class) {
            return new TypeToken<ObjectJson<Collection>>() {
            }.getType();
        } else if (tClass == Notify.class) {
            return new TypeToken<ObjectJson<Notify>>() {
            }.getType();
        } else if (tClass == App.class) {
            return new TypeToken<ObjectJson<App>>() {
            }.getType();
        } else if (tClass == Category.class) {
            return new TypeToken<ObjectJson<Category>>() {
            }.getType();
        } else if (tClass == Suggestion.class) {
            return new TypeToken<ObjectJson<Suggestion>>() {
            }.getType();
        }
        // For a class not listed above, the element type is unknown to Gson, so list items come
        // back as Gson's generic map structures rather than typed objects.
        return new TypeToken<ObjectJson<?>>() {
        }.getType();
    }

    public List<T> getData() {
        // When data is null, each call returns a new empty list, so items added to that list are
        // not kept.
        return data == null ? new ArrayList<>() : data;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
