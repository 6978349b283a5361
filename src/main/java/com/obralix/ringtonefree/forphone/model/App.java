package com.obralix.ringtonefree.forphone.model;

/**
 * Another app offered in the "more apps" rows; url is its store link, urlImg its icon.
 */
public class App {
    private String id;
    private String name;
    private String url;
    private String urlImg;

    public String getId() {
        return id;
    }

    public App setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlImg() {
        return urlImg;
    }
}
