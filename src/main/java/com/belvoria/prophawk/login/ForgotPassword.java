/*
 * Handles the password-reset screen. It inflates a single email form once and checks the address
 * locally on each tap. It then posts the address to the forgotPassword endpoint. The server's msg
 * is shown in an alert, and when the response status is true the screen is closed with a back
 * press, returning to the previous fragment.
 */
package com.belvoria.prophawk.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Acts as the listener for its own submit button, so every tap goes through onClick to submitForm.
 */
public class ForgotPassword extends Fragment implements View.OnClickListener{
    View view;
    EditText email;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept in a field and inflated only on the first call, so returning from the
        // back stack reuses it, keeping typed text and attaching the listener just once.
        if (view==null)
        {
            view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
            email = (EditText) view.findViewById(R.id.username);
            View login = view.findViewById(R.id.ripple_login);
            login.setOnClickListener(this);

        }
        return view;
    }

    @Override
    public void onClick(View view) {
        submitForm();
    }


    void submitForm()
    {
        if (!validate())
            return ;

        // The progress dialog stays up until one of the response callbacks hides it.
        ProgressBar.showProgress(getActivity());

        RequestParams params = new RequestParams();
        params.put("Email",email.getText().toString());

        API.post("forgotPassword", params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                String result = new String(bytes);

                try {

                    System.out.println(result);
                    JSONObject jo = new JSONObject(result);
                    AMA.showAlert(getActivity(), jo.optString("msg"));
                    // Only a true status leaves the screen; otherwise the alert above is the only
                    // feedback and the form stays for another try.
                    if (jo.optBoolean("status"))
                    {
                        getActivity().onBackPressed();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressBar.hideProgress();
                System.out.println("Error is: "+throwable.toString()+"\n"+(bytes!=null?new String(bytes):""));
            }
        });


    }

    boolean validate()
    {
        // An empty message means no check failed; a failing check sets a non-empty message, which
        // is then shown instead of sending the request.
        String message="";
        if (!AMA.isValidEmail(email.getText().toString()))
        {
            message=getResources().getString(R.string.invalidEmail);
        }


        if (message.equals("")) {
            return true;
        } else {
            AMA.showAlert(getActivity(), message);
            return false;
        }
    }

}
