/*
 * Pairs one CommonInfo with a list of Settings. getType supplies the TypeToken that Gson needs to
 * parse the whole object.
 */
package com.obralix.ringtonefree.forphone.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting {
    private CommonInfo commonInfo;
    /**
     * By default Gson uses the field name as the JSON key, so this capitalised name is the key
     * "ServerInfo". Renaming the field would change that key.
     */
    private List<Settings> ServerInfo;

    public static Type getType() {
        return new TypeToken<JsonSetting>() {
        }.getType();
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    public List<Settings> getServerInfo() {
        return ServerInfo;
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }

    public void setServerInfo(List<Settings> serverInfo) {
        ServerInfo = serverInfo;
    }

}
