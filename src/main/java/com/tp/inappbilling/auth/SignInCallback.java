/*
 * Receives a sign-in outcome: success, or failure with a possibly null cause.
 */
package com.tp.inappbilling.auth;

public interface SignInCallback {

    public void onSignInSuccess() throws InterruptedException;

    public void onSignInFailure(Throwable throwable);
}
