/*
 * Receives BusEvent instances, each an action name with a typed payload.
 */
package com.obralix.ringtonefree.forphone.listener;

public interface KeyEventListener<T> {
    void onEvent(BusEvent<T> event);
}
