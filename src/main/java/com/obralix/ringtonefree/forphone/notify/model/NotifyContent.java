/*
 * Holds one notification text pair that Gson fills from JSON, with the body under key "c" and the
 * title under "t", read back through the two getters. Equality and hashing both cover the two
 * fields, with two nulls counting as equal and a null hashing to 0, so instances behave
 * consistently as list elements and map keys.
 */
package com.obralix.ringtonefree.forphone.notify.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class NotifyContent {
    @SerializedName("c")
    @Expose
    private String content;
    @SerializedName("t")
    @Expose
    private String title;

    public final String getContent() {
        return this.content;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public int hashCode() {
        String content = this.content;
        int titleHash = 0;
        // Content hash times 31 plus title hash; with both fields null the result is 0.
        int hashCode = (content != null ? content.hashCode() : 0) * 31;
        String title = this.title;
        if (title != null) {
            titleHash = title.hashCode();
        }
        return hashCode + titleHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof NotifyContent) {
                NotifyContent notifyContent = (NotifyContent) obj;
                if (Objects.equals(this.content, notifyContent.content) && Objects.equals(this.title, notifyContent.title)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "NotifyContent(content=" + this.content + ", title=" + this.title + ")";
    }
}
