/*
 * Robolectric tests check the two Setting screens, the profile form at row 0 and the password form
 * at row 1. Each test registers and pays for a new unique user, opens a row, and submits it with
 * save, which fills the fname, lname and email fields and taps ripple_login. The server's answer
 * is then checked by relaunching Login without the stored User_ID and signing in again.
 */
package com.belvoria.prophawk.setting;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.Login;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.login.NewUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void profileChangesComeBackAtTheNextSignIn() {
        // A unique name means each run registers a fresh user whose email is built from the name.
        String name = NewUser.unique("prof");
        HomeActivity home = paidHome(name);
        View form = open(home, 0).getView();
        assertEquals("Nina", ((EditText) form.findViewById(R.id.fname)).getText().toString());
        assertEquals(name + "@example.com", ((EditText) form.findViewById(R.id.email)).getText().toString());
        // A malformed email is refused with the same message as a missing field.
        save(form, "Pia", "Pruitt", "not-an-email");
        assertEquals("Please provide all fields info", Flow.waitAlert());
        save(form, "Pia", "Pruitt", name + "@example.org");
        assertEquals("Profile updated successfully!", Flow.waitAlert());

        // After the new sign-in, the userInfo preference holds the user's JSON as returned by the
        // server, so the edited fields must come back from it.
        JSONObject user = AMA.getJson(AMA.LoadStringPreferences("userInfo", signIn(home, name, "pw1")));
        assertEquals("Pia", user.optString("first_name"));
        assertEquals("Pruitt", user.optString("last_name"));
        assertEquals(name + "@example.org", user.optString("email"));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndAMatchingNewOne() {
        String name = NewUser.unique("pass");
        HomeActivity home = paidHome(name);
        View form = open(home, 1).getView();
        // Each case is old password, new, confirm and the expected alert; only the last case
        // changes the password, so the earlier cases are still checked against pw1.
        String[][] cases = {{"pw1", "n1", "n2", "New password & confirm password are not matching."},
                {"", "n1", "n1", "Please provide all fields info"}, {"pw9", "n1", "n1", "Old password is incorrect"},
                {"pw1", "n1", "n1", "Profile updated successfully!"}};
        for (String[] c : cases) {
            // The password form reuses the fname, lname and email ids for old, new and confirm.
            save(form, c[0], c[1], c[2]);
            assertEquals(c[3], Flow.waitAlert());
        }
        // The old password must now be refused; the sign-in with n1 must then get through.
        Flow.signIn(relaunch(home), name, "pw1");
        assertEquals("Invalid username or password", Flow.waitAlert());
        signIn(home, name, "n1");
    }

    private static HomeActivity paidHome(String name) {
        Login login = NewUser.register(name, "pw1");
        NewUser.pay(login);
        return NewUser.home(login);
    }

    /**
     * The row's own view is passed with the row as both position and id, then the opened fragment
     * is returned.
     */
    private static Fragment open(HomeActivity home, int row) {
        ListView list = (ListView) Flow.menu(home, "Setting").getView().findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Flow.idle(50);
        return Flow.top(home);
    }

    private static void save(View form, String a, String b, String c) {
        Flow.type(form, R.id.fname, a);
        Flow.type(form, R.id.lname, b);
        Flow.type(form, R.id.email, c);
        Flow.click(form, R.id.ripple_login);
    }

    private static Login relaunch(HomeActivity home) {
        // Drops the stored User_ID before launching Login, so the launch starts without the saved
        // user id.
        AMA.RemovePreference("User_ID", home);
        return Flow.launch();
    }

    private static Login signIn(HomeActivity home, String name, String pass) {
        Login login = relaunch(home);
        Flow.signIn(login, name, pass);
        // Sign-in is done once Login has started its next activity.
        Flow.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }
}
