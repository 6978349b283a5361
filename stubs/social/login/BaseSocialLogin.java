// Replacement of the maker's social-login base class: holds the activity (weakly) and the
// callback of a sign-in helper; release() lets both go when the activity is destroyed.
package social.login;

import androidx.appcompat.app.AppCompatActivity;

import com.tp.inappbilling.auth.SignInCallback;

import java.lang.ref.WeakReference;

public abstract class BaseSocialLogin {
    private WeakReference<AppCompatActivity> activity;
    private SignInCallback callback;

    protected BaseSocialLogin(AppCompatActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public AppCompatActivity getActivity() {
        return activity.get();
    }

    public SignInCallback getCallback() {
        return callback;
    }

    public void setCallback(SignInCallback callback) {
        this.callback = callback;
    }

    /** Was the obfuscated c() (BaseActivity.onDestroy). */
    public void release() {
        activity.clear();
        callback = null;
    }
}
