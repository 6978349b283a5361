/*
 * Runs a Google sign-in flow for an AppCompat activity and reports the outcome to the callback
 * held by the base class. The constructor registers an activity-result launcher. initClient builds
 * a sign-in client that requests email and an ID token for the provider's client ID, and
 * startSignIn launches that client's intent through the launcher. The result comes back to the
 * registered callback, which either reports failure at once or passes the account task to
 * handleSignInResult. initClient must run before startSignIn or signOut, because only initClient
 * assigns the client.
 */
package com.tp.inappbilling.auth;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import com.tp.inappbilling.core.ClientIdProvider;

import timber.log.Timber;

import social.login.BaseSocialLogin;

public final class GoogleSignInHelper
extends BaseSocialLogin {

    private GoogleSignInClient signInClient;
    private final String appId;
    private ActivityResultLauncher<Intent> resultLauncher;

    public GoogleSignInHelper(AppCompatActivity activity, String appId) {
        super(activity);
        this.appId = appId;
        // AndroidX requires this registration before the activity reaches the started state, so
        // the helper must be constructed while the activity is being created.
        this.resultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>(){

            @Override
            public final void onActivityResult(ActivityResult activityResult) {
                // Any code other than RESULT_OK, including a user cancel, reports failure with a
                // null throwable.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(activityResult.getData());
                    GoogleSignInHelper.this.handleSignInResult(task);
                } else {
                    SignInCallback signInCallback = GoogleSignInHelper.this.getCallback();
                    if (signInCallback != null) {
                        signInCallback.onSignInFailure(null);
                    }
                }
            }
        });
    }

    /**
     * getResult throws ApiException when the task failed, so failed sign-ins land in the catch
     * block. The else branch covers a successful task that yields no account. Both paths report
     * failure only when a callback is set.
     */
    private final void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
            if (task.isSuccessful() && googleSignInAccount != null) {
                SignInCallback signInCallback = this.getCallback();
                if (signInCallback != null) {
                    signInCallback.onSignInSuccess();
                }
            } else {
                SignInCallback signInCallback = this.getCallback();
                if (signInCallback != null) {
                    signInCallback.onSignInFailure(task.getException());
                }
                // Only this branch signs the client out after reporting the failure; the catch
                // block only reports the failure and logs it.
                this.signOut();
            }
        }
        catch (Exception exception) {
            SignInCallback signInCallback = this.getCallback();
            if (signInCallback != null) {
                signInCallback.onSignInFailure(exception);
            }
            Timber.e(exception);
        }
    }

    public void initClient() {
        AppCompatActivity activity = this.getActivity();
        if (activity != null) {
            // Without an activity no client is built, so signInClient stays null.
            this.signInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(ClientIdProvider.instance.getClientId()).build());
        }
    }

    public void startSignIn() {
        AppCompatActivity activity = this.getActivity();
        if (activity != null) {
            // Any cached account is signed out before the intent is launched, so each call starts
            // a new sign-in. When getActivity returns null the call does nothing.
            if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
                this.signOut();
            }
            Intent intent = this.signInClient.getSignInIntent();
            this.resultLauncher.launch(intent);
        }
    }

    public void signOut() {
        this.signInClient.signOut();
    }
}
