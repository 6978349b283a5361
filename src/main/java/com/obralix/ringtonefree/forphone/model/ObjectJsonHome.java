/*
 * Extends the response envelope with a pageId. getType always gives Ringtone as the element type.
 */
package com.obralix.ringtonefree.forphone.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ObjectJsonHome<T> extends ObjectJson<T> {
    private String pageId;

    public static Type getType() {
        return new TypeToken<ObjectJsonHome<Ringtone>>() {
        }.getType();
    }

    public String getPageId() {
        return pageId;
    }
}
