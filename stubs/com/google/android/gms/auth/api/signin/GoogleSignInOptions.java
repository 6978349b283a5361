// Stand-in for Play services' GoogleSignInOptions: what a sign-in asks for (kept, not used by the stand-in).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {}

        public Builder requestEmail() { return this; }

        public Builder requestIdToken(String serverClientId) { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
