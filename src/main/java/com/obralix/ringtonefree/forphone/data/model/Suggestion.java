package com.obralix.ringtonefree.forphone.data.model;

/**
 * A search suggestion from the server, or an entry of the local search history. searchkey is what
 * is searched, name what is shown, and type "collection" marks a collection hashtag.
 */
public class Suggestion {
    private String searchkey;
    private String name;
    private String type;

    public Suggestion() {
    }

    public Suggestion(String searchkey, String name, String type) {
        this.searchkey = searchkey;
        this.name = name;
        this.type = type;
    }

    public String getSearchkey() {
        return searchkey == null ? "" : searchkey;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
