/*
 * Contract for popups that can be shown, dismissed and destroyed.
 */
package com.tp.inappbilling.ui.popup;

public interface Popup {
    void show();

    void dismiss();

    void destroy();
}
