// Stand-in for Google's sign-in screen (a sign-in service that is not rebuilt): finishes at once with the account named by
// the system properties signin.google.email / signin.google.name, or cancelled when none is set.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty("signin.google.email", "");
        if (email.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("email", email)
                    .putExtra("name", System.getProperty("signin.google.name", "")));
        }
        finish();
    }
}
