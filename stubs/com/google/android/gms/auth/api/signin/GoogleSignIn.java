// Stand-in for Play services' GoogleSignIn. Signing in gives an account made on the device (AccountManager, type
// com.google, e.g. added from the device's settings); the signed-in account is kept in the stand-in's own preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
    }

    static void store(Context context, GoogleSignInAccount account) {
        prefs(context).edit()
            .putString("email", account == null ? null : account.getEmail())
            .putString("name", account == null ? null : account.getDisplayName())
            .apply();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email, prefs.getString("name", null));
    }

    /**
     * The options are ignored here, so requested scopes or tokens never reach the account, unlike
     * Play services.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(12501))); // SIGN_IN_CANCELLED
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra("name")));
    }
}
