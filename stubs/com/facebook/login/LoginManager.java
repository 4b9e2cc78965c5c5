// Stand-in for the Facebook SDK (a sign-in service that is not rebuilt): signs in the account named by the system property
// signin.facebook.email (granting the permissions asked for), or reports cancelled when none is set; answers on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void setLoginBehavior(LoginBehavior behavior) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(final Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        final boolean signedIn = !System.getProperty("signin.facebook.email", "").isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    AccessToken.setCurrentAccessToken(new AccessToken(new HashSet<>(permissions)));
                    cb.onSuccess(new LoginResult());
                } else {
                    cb.onCancel();
                }
            }
        });
    }
}
