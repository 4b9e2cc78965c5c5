/*
 * Login screen tests run through the Flow helpers. A missing field or a wrong password must each
 * give its alert and keep LoginFragment on top. Google sign-in must create a user from the account
 * set in the signin.google.* system properties. googleSignIn clicks the Google button, builds the
 * sign-in activity from the intent started for a result, and delivers that activity's result back
 * to Login, as the system would.
 */
package com.belvoria.prophawk.login;

import android.app.Activity;
import android.content.Intent;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.Login;
import com.belvoria.prophawk.R;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Test
    public void signInNeedsBothFieldsAndTheRightPassword() {
        Login login = Flow.launch();
        Flow.signIn(login, "agent", "");
        assertEquals("Please provide username and password!", Flow.waitAlert());
        Flow.signIn(login, "", "agent123");
        assertEquals("Please provide username and password!", Flow.waitAlert());
        Flow.signIn(login, "agent", "agent321");
        assertEquals("Invalid username or password", Flow.waitAlert());
        assertTrue(Flow.top(login) instanceof LoginFragment);
    }

    @Test
    public void googleSignInSendsTheAccountOfTheSetting() {
        String email = NewUser.unique("g") + "@example.com";
        Login login = Flow.launch();
        // With no properties set, the round trip must neither navigate nor raise an alert.
        googleSignIn(login);
        Flow.idle(100);
        assertTrue(Flow.top(login) instanceof LoginFragment);
        assertNull(Flow.alert());

        System.setProperty("signin.google.email", email);
        System.setProperty("signin.google.name", "Gina Mae Gold");
        // The properties are cleared in finally, so a failed wait cannot leave them set for later
        // tests in the same JVM.
        try {
            googleSignIn(login);
            Flow.until(() -> Flow.top(login) instanceof PaymentFragment);
        } finally {
            System.clearProperty("signin.google.email");
            System.clearProperty("signin.google.name");
        }
        JsonObject u = Flow.backend().find("users", "email", email);
        assertEquals("google", u.get("user_signin_type").getAsString());
        // The stored first and last names are the first and last words of the name property, so a
        // middle word is not kept.
        assertEquals("Gina", u.get("first_name").getAsString());
        assertEquals("Gold", u.get("last_name").getAsString());
    }

    private static void googleSignIn(Login login) {
        Flow.click(Flow.top(login).getView(), R.id.ripple_login_google);
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity google = Robolectric.buildActivity(SignInActivity.class, started).setup().get();
        ShadowActivity s = shadowOf(google);
        // Delivers unchanged whatever result code and intent the sign-in activity set during
        // setup.
        shadowOf(login).receiveResult(started, s.getResultCode(), s.getResultIntent());
    }
}
