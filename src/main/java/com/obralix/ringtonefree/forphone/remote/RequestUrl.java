package com.obralix.ringtonefree.forphone.remote;

/**
 * Request whose string form is the URL returned by {@link #build()}.
 */
public abstract class RequestUrl {
    public abstract String build();

    /**
     * Each call rebuilds the URL; nothing is cached here.
     */
    @Override
    public String toString() {
        return build();
    }
}
