/*
 * Walks the forgot-password screen through three answers: a malformed e-mail, an unknown one and a
 * known one. Only the known address navigates back to LoginFragment, and ForgotPassword stays on
 * top after the first two.
 */
package com.belvoria.prophawk.login;

import android.view.View;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.Login;
import com.belvoria.prophawk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    @Test
    public void knownEmailGetsTheServersAnswerAndGoesBack() {
        Login login = Flow.launch();
        Flow.click(Flow.top(login).getView(), R.id.forgetPassword);
        Flow.until(() -> Flow.top(login) instanceof ForgotPassword);
        View form = Flow.top(login).getView();
        // An address with no dot after the @ must be rejected as invalid.
        Flow.type(form, R.id.username, "agent@example");
        Flow.click(form, R.id.ripple_login);
        assertEquals("Please enter a valid email address", Flow.waitAlert());
        Flow.type(form, R.id.username, "nobody@example.com");
        Flow.click(form, R.id.ripple_login);
        assertEquals("No account found with this e-mail", Flow.waitAlert());
        assertTrue(Flow.top(login) instanceof ForgotPassword);
        // The success alert must repeat the address the instructions went to, and only then does
        // the screen return to LoginFragment.
        Flow.type(form, R.id.username, "agent@example.com");
        Flow.click(form, R.id.ripple_login);
        assertEquals("Password reset instructions have been sent to agent@example.com", Flow.waitAlert());
        Flow.until(() -> Flow.top(login) instanceof LoginFragment);
    }
}
