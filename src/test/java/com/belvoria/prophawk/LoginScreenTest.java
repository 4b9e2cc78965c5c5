/*
 * Checks that the manifest's launcher activity is Login and that its first fragment holds username
 * and password EditTexts, with both the sign-in and register controls visible.
 */
package com.belvoria.prophawk;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @Test
    public void launcherOpensTheSignInForm() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());

        // Flow.launch opens the app the same way, and the form is read from the view of its top
        // fragment.
        Login login = Flow.launch();
        View form = Flow.top(login).getView();
        assertTrue(form.findViewById(R.id.username) instanceof EditText);
        assertTrue(form.findViewById(R.id.password) instanceof EditText);
        assertEquals(View.VISIBLE, form.findViewById(R.id.ripple_login).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.register).getVisibility());
    }
}
