package com.obralix.ringtonefree.forphone.listener;

/**
 * An action name with its payload, handed to a KeyEventListener.
 */
public class BusEvent<T> {
    private final String action;
    private final T payload;

    public BusEvent(String action, T payload) {
        this.action = action;
        this.payload = payload;
    }

    public String getAction() {
        return action;
    }

    public T getPayload() {
        return payload;
    }
}
