// Stand-in for Play services' account picker: it signs in with the first Google account made on the device
// (AccountManager, type com.google) and answers RESULT_OK with it, or RESULT_CANCELED when the device has none.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            String email = accounts[0].name;
            GoogleSignInAccount account = new GoogleSignInAccount(email, email.split("@")[0]);
            GoogleSignIn.store(this, account);
            setResult(RESULT_OK, new Intent().putExtra("email", email).putExtra("name", account.getDisplayName()));
        }
        finish();
    }
}
