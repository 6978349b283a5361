/*
 * Callbacks that a rate view fires, each carrying the mode it was bound with.
 */
package com.obralix.ringtonefree.forphone.ui.rate;

import android.os.Bundle;

public interface RateListener {
    void onDismiss(int mode);
    void onClose(int mode);
    void onSend(int mode, Bundle feedback);
}
