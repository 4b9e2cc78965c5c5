/*
 * Lets the user change their password. The save button checks the three fields locally, then posts
 * the old and new password to the "updateProfile" endpoint while a progress indicator is shown. If
 * the server reports success, it replaces AMA.User_ID and the stored "userInfo" JSON with the
 * returned user. Otherwise it shows the server's "msg".
 */
package com.belvoria.prophawk.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.balysv.materialripple.MaterialRippleLayout;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ChangePassword extends Fragment {

    /**
     * Old, new and confirm password inputs, bound in onCreateView. updateProfile reads them, so it
     * can only run after the view exists.
     */
    EditText opass, npass, cpass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        ((HomeActivity) getActivity()).setMysTitle("Change Password");
        opass = (EditText) view.findViewById(R.id.fname);
        npass = (EditText) view.findViewById(R.id.lname);
        cpass = (EditText) view.findViewById(R.id.email);

        MaterialRippleLayout save = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order: send, then mismatch, then empty. Example: old "", new
                // "a", confirm "a" fails the first test only because old is empty; the passwords
                // match, so the "all fields" alert shows. New "a" with confirm "b" gives the
                // mismatch alert whatever old holds. Confirm needs no empty check of its own,
                // since it must equal a non-empty new password.
                if (opass.getText().toString().length() > 0 && npass.getText().toString().length() > 0
                        && npass.getText().toString().equals(cpass.getText().toString()))
                    updateProfile();
                else if (!npass.getText().toString().equals(cpass.getText().toString()))
                    AMA.showAlert(getActivity(), "New password & confirm password are not matching.");
                else
                    AMA.showAlert(getActivity(), "Please provide all fields info");
            }
        });
        return view;
    }

    void updateProfile() {
        // Both callbacks hide the progress indicator, so it is dismissed on success and failure
        // alike.
        ProgressBar.showProgress(getActivity());
        RequestParams params = new RequestParams();
        // Only the old and new passwords are sent; the confirm field is checked only on the
        // device.
        params.put("opassword", opass.getText().toString());
        params.put("password", npass.getText().toString());
        // Uses the same endpoint as ProfileInfo, with the current AMA.User_ID.
        API.post("updateProfile", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                JSONObject jsonObject = AMA.getJson(new String(responseBody));
                // A missing or false "status" counts as failure and shows the server's "msg" text.
                if (jsonObject.optBoolean("status")) {

                    JSONObject user = jsonObject.optJSONObject("user");
                    // Saving the returned user under "userInfo" keeps ProfileInfo's pre-filled
                    // values in step with the server.
                    AMA.User_ID = user.optString("user_id");
                    AMA.SaveStringPreferences("userInfo", user.toString(), getActivity());
                    AMA.showAlert(getActivity(), "Profile updated successfully!");
                } else {
                    AMA.showAlert(getActivity(), jsonObject.optString("msg"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                AMA.showErrorRequestFailed(responseBody, error);
            }
        });
    }
}
