/*
 * Entry screen that either goes straight to the home screen when a saved user ID exists or hosts
 * the sign-in fragments. onCreate reads the saved ID through AMA, copies it into AMA.User_ID and
 * starts HomeActivity; otherwise it inflates the layout and puts a LoginFragment into
 * container_body. addFragment swaps screens in that container using a back stack keyed by each
 * fragment's class name, and onActivityResult forwards results to whichever fragment is showing.
 */
package com.belvoria.prophawk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.login.LoginFragment;

public class Login extends AppCompatActivity {

    /**
     * Assigned only on the sign-in path of onCreate, so addFragment must not be called after the
     * early return to HomeActivity.
     */
    FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = AMA.LoadStringPreferences("User_ID", this);
        // Null and empty both count as signed out; LoadStringPreferences returns "" for a missing
        // key.
        if (userId != null && userId.length() > 0) {
            AMA.User_ID = userId;
            startActivity(new Intent(this, HomeActivity.class));
            // finish takes Login out of the task so Back from the home screen does not come here,
            // and return skips inflating a layout that is never shown.
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the existing fragment; adding again would
        // stack a second LoginFragment in the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container_body, new LoginFragment()).commit();
        }
    }

    public void addFragment(Fragment fragment, Boolean clearStack) {
        if (fragment != null) {
            // The keyboard is hidden before switching so it does not stay open over the next
            // screen.
            View focus = getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }

            // clearStack pops from the first back stack entry inclusive, which leaves only the
            // first LoginFragment, since that one was added without a back stack entry.
            if (clearStack && fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            String backStateName = fragment.getClass().getSimpleName();
            // If a fragment of the same class is already on the back stack, popping to it with
            // flags 0 keeps that entry and shows the old instance, and the passed fragment is
            // dropped. For LoginFragment, then A, then B, adding a new A pops B and shows the
            // first A.
            if (!fragmentManager.popBackStackImmediate(backStateName, 0)) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container_body, fragment, backStateName);
                transaction.addToBackStack(backStateName);
                transaction.commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests started by a fragment itself are routed by super; the rest go to the current fragment
        if ((requestCode >> 16) == 0) {
            // Zero upper 16 bits mean the activity itself started the request; the fragment
            // currently in container_body receives the result, whatever screen it is.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_body);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
