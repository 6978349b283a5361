/*
 * Storage settings with a language, a supported folder and two storage addresses, read through a
 * Gson TypeToken and written back to JSON by toString.
 */
package com.obralix.ringtonefree.forphone.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OriginStorage {
    private String lang, folderSupport, storageNCVN, storageOrigin;

    public static Type getType() {
        return new TypeToken<OriginStorage>() {
        }.getType();
    }

    public String getFolderSupport() {
        return folderSupport;
    }

    public String getLang() {
        // Null or empty falls back to "en_OT", the same string MyLocale.getLocale gives for its
        // initial "en" and "OT".
        return TextUtils.isEmpty(lang) ? "en_OT" : lang;
    }

    public String getStorageNCVN() {
        return storageNCVN;
    }

    public String getStorageOrigin() {
        return storageOrigin;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, getType());
    }

}
