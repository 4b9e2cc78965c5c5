/*
 * Register screen tests: the field checks in their order, staying put offline, storing a new user
 * and refusing its e-mail a second time, and Facebook sign-up from the signin.facebook.* system
 * properties. Names and e-mails come from NewUser.unique, so users left by earlier runs do not
 * collide.
 */
package com.belvoria.prophawk.login;

import android.view.View;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.Login;
import com.belvoria.prophawk.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Test
    public void formChecksEachFieldInOrder() {
        Login login = NewUser.registerScreen();
        View form = Flow.top(login).getView();
        // Each row fills one more field correctly than the row before and expects the alert of the
        // first field still wrong. Together the rows prove the check order: first name, last name,
        // e-mail, password, then the confirm match.
        String[][] cases = {
                {"", "", "bad", "", "x", "Please enter your first name"},
                {"Nina", "", "bad", "", "x", "Please enter your last name"},
                {"Nina", "New", "bad", "", "x", "Please enter a valid email address"},
                {"Nina", "New", "nina@example.com", "", "x", "Please enter a password"},
                {"Nina", "New", "nina@example.com", "pw1", "pw2", "Password and confirm password didn't match"}};
        for (String[] c : cases) {
            NewUser.fill(form, c[0], c[1], c[2], c[3], c[4]);
            Flow.click(form, R.id.ripple_login);
            assertEquals(c[5], Flow.waitAlert());
        }
    }

    @Test
    public void noNetworkLeavesTheFormOpen() {
        Login login = NewUser.registerScreen();
        View form = Flow.top(login).getView();
        NewUser.fill(form, "Nina", "New", NewUser.unique("off") + "@example.com", "pw", "pw");
        // Flow.offline wraps only the click, and the form must still be on top afterwards.
        Flow.offline(() -> Flow.click(form, R.id.ripple_login));
        assertTrue(Flow.top(login) instanceof Register);
    }

    @Test
    public void newUserIsStoredAndSignsInToThePaymentScreen() {
        String name = NewUser.unique("reg");
        Login login = NewUser.register(name, "pw-" + name);
        JsonObject u = Flow.backend().find("users", "username", name);
        // The user on the payment screen must be the row just stored under that username.
        assertEquals(u.get("user_id").getAsString(), ((PaymentFragment) Flow.top(login)).userObject.optString("user_id"));

        // A fresh launch signing in with the same username and password must also reach
        // PaymentFragment.
        Login again = Flow.launch();
        Flow.signIn(again, name, "pw-" + name);
        Flow.until(() -> Flow.top(again) instanceof PaymentFragment);

        Login twice = NewUser.registerScreen();
        View form = Flow.top(twice).getView();
        // The username field is left as the fresh screen has it. The alert must still be about the
        // e-mail, which repeats the one register() used.
        NewUser.fill(form, "Nina", "New", name + "@example.com", "pw", "pw");
        Flow.click(form, R.id.ripple_login);
        assertEquals("This e-mail is already registered", Flow.waitAlert());
    }

    @Test
    public void facebookSignUpSendsTheAccountOfTheSetting() {
        String email = NewUser.unique("fb") + "@example.com";
        Login login = NewUser.registerScreen();
        Flow.click(Flow.top(login).getView(), R.id.ripple_login_fb);
        Flow.idle(100);
        // With no properties set, the tap must neither navigate nor raise an alert.
        assertTrue(Flow.top(login) instanceof Register);
        assertNull(Flow.alert());

        System.setProperty("signin.facebook.email", email);
        System.setProperty("signin.facebook.name", "Fay Book");
        // The properties are cleared in finally, so a failed wait cannot leak them into later
        // tests.
        try {
            Flow.click(Flow.top(login).getView(), R.id.ripple_login_fb);
            Flow.until(() -> Flow.top(login) instanceof PaymentFragment);
        } finally {
            System.clearProperty("signin.facebook.email");
            System.clearProperty("signin.facebook.name");
        }
        JsonObject u = Flow.backend().find("users", "email", email);
        assertEquals("facebook", u.get("user_signin_type").getAsString());
        assertEquals("Fay", u.get("first_name").getAsString());
        assertEquals("Book", u.get("last_name").getAsString());
    }
}
