/*
 * Describes one notification entry as Gson reads it from JSON: "a" gives the click action, "id"
 * the id and "nc" a list of NotifyContent texts. Only the click action and the text list have
 * getters; the id takes part just in equality, hashing and toString. Equality compares all three
 * fields null-safely, and the list compares element by element through NotifyContent.equals.
 */
package com.obralix.ringtonefree.forphone.notify.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public final class NotifyData {
    @SerializedName("a")
    @Expose
    private String clickAction;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("nc")
    @Expose
    private List<NotifyContent> notifyContent;

    public final String getClickAction() {
        return this.clickAction;
    }

    public final List<NotifyContent> getNotifyContent() {
        return this.notifyContent;
    }

    @Override
    public int hashCode() {
        String clickAction = this.clickAction;
        int idHash = 0;
        int hashCode = (clickAction != null ? clickAction.hashCode() : 0) * 31;
        List<NotifyContent> list = this.notifyContent;
        // Chains as (clickAction*31 + list)*31 + id, with nulls counting 0; the list hash builds
        // on each NotifyContent hash.
        int hashCode2 = (hashCode + (list != null ? list.hashCode() : 0)) * 31;
        String id = this.id;
        if (id != null) {
            idHash = id.hashCode();
        }
        return hashCode2 + idHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof NotifyData) {
                NotifyData notifyData = (NotifyData) obj;
                if (Objects.equals(this.clickAction, notifyData.clickAction) && Objects.equals(this.notifyContent, notifyData.notifyContent) && Objects.equals(this.id, notifyData.id)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "NotifyData(clickAction=" + this.clickAction + ", notifyContent=" + this.notifyContent + ", id=" + this.id + ")";
    }
}
