/*
 * Helpers that carry a test user through sign-up. They open the Register screen, fill it, submit
 * and wait for PaymentFragment, then pay and build the HomeActivity that Login started. pay swaps
 * the static Stripe.gateway for one that returns a fresh token and puts the previous gateway back
 * in finally, so the swap lasts only for that click. home must run after pay, because it takes the
 * activity start that pay waits for.
 */
package com.belvoria.prophawk.login;

import android.view.View;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.Login;
import com.belvoria.prophawk.R;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a new user signs up on the Register screen, and pays with a test-only paid billing answer. */
public final class NewUser {
    private NewUser() {}

    /**
     * Appends System.nanoTime(), so names and e-mails differ between calls and runs. unique("") is
     * a bare number.
     */
    public static String unique(String tag) {
        return tag + System.nanoTime();
    }

    public static Login registerScreen() {
        Login login = Flow.launch();
        Flow.click(Flow.top(login).getView(), R.id.register);
        Flow.until(() -> Flow.top(login) instanceof Register);
        return login;
    }

    /**
     * Fills the five sign-up fields. The username field is not among them, and register types it
     * separately.
     */
    public static void fill(View form, String first, String last, String email, String pass, String confirm) {
        Flow.type(form, R.id.firstname, first);
        Flow.type(form, R.id.lastname, last);
        Flow.type(form, R.id.email, email);
        Flow.type(form, R.id.password, pass);
        Flow.type(form, R.id.cpassword, confirm);
    }

    /** Registers username with e-mail username@example.com; returns Login on the payment screen. */
    public static Login register(String username, String pass) {
        Login login = registerScreen();
        View form = Flow.top(login).getView();
        fill(form, "Nina", "New", username + "@example.com", pass, pass);
        Flow.type(form, R.id.username, username);
        Flow.click(form, R.id.ripple_login);
        Flow.until(() -> Flow.top(login) instanceof PaymentFragment);
        return login;
    }

    public static void pay(Login login) {
        Flow.fillCard(Flow.top(login).getView());
        Stripe.Gateway unpaid = Stripe.gateway;
        // The token id is "tok_" plus a nanoTime value, so each payment gets its own token.
        Stripe.gateway = card -> new Token("tok_" + unique(""));
        try {
            Flow.click(Flow.top(login).getView(), R.id.ripple_login);
            // peek rather than get leaves the started activity in place for home() to consume.
            Flow.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        } finally {
            Stripe.gateway = unpaid;
        }
    }

    public static HomeActivity home(Login login) {
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }
}
