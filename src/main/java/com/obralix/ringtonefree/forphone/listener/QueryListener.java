/*
 * Receives the current query text each time it changes.
 */
package com.obralix.ringtonefree.forphone.listener;

public interface QueryListener {
    void onQueryChanged(String query);
}
