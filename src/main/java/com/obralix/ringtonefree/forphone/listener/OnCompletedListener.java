/*
 * Completion callback; AppUtils.deleteFile runs it on the main thread.
 */
package com.obralix.ringtonefree.forphone.listener;

public interface OnCompletedListener {
    void onCompleted();
}
