/*
 * Registers a user through a sign-up form, Facebook login or Google sign-in, and all three paths
 * build request parameters that end in registerUser, which posts them to the "registeruser"
 * endpoint. On success the reply picks the next screen: a payment fragment when payment is
 * unconfirmed, or saved preferences plus the home activity otherwise. The view is built once per
 * fragment instance, and that first build also starts the Facebook SDK and the Google client. The
 * Google client connects in onStart and disconnects in onStop. Sign-in results come back through
 * onActivityResult, where the RC_SIGN_IN code tells the Google result apart from Facebook's.
 */
package com.belvoria.prophawk.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.Login;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

public class Register extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to send the result
     * to handleSignInResult, and any other code goes to the Facebook callbackManager.
     */
    private static final int RC_SIGN_IN = 12;
    /**
     * Cached root view; once it is non-null, onCreateView returns it as is, so the SDK setup and
     * click listeners are not repeated when the fragment is shown again.
     */
    View view;
    EditText email, password, cpassword, name, lastName, username;
    /**
     * Created only in facebookLogin when no access token exists; onActivityResult forwards every
     * non-Google result to it.
     */
    CallbackManager callbackManager;
    /**
     * Built in initGoogle and connected or disconnected by onStart, onStop and onDestroy.
     */
    GoogleApiClient mGoogleApiClient;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view == null) {
            // initFB also logs out of Facebook, so a session left from an earlier visit is dropped
            // before the user picks a method.
            initFB();
            initGoogle();
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_register, container, false);
            email=(EditText)view.findViewById(R.id.email);
            password=(EditText)view.findViewById(R.id.password);
            cpassword=(EditText)view.findViewById(R.id.cpassword);
            name=(EditText)view.findViewById(R.id.firstname);
            lastName=(EditText)view.findViewById(R.id.lastname);
            username=(EditText)view.findViewById(R.id.username);

            view.findViewById(R.id.ripple_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitForm();
                }
            });

            view.findViewById(R.id.ripple_login_fb).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    facebookLogin();
                }
            });

            view.findViewById(R.id.ripple_login_google).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleLogIn();
                }
            });

        }
        return view;
    }

    void submitForm() {
        // validate shows its own alert on failure, so nothing is sent and no message is needed
        // here; the confirm-password field is only compared and never sent.
        if(validate())
        {
            RequestParams params=new RequestParams();
            params.put("email",email.getText().toString());
            params.put("first_name",name.getText().toString());
            params.put("last_name",lastName.getText().toString());
            params.put("password",password.getText().toString());
            // Marks this as a form sign-up; socialLogin sends "facebook" or "google" under the
            // same key to the same endpoint.
            params.put("user_signin_type","email");
            params.put("username",username.getText().toString());
            registerUser(params);
        }

    }


    /**
     * Shared endpoint for all three sign-up paths; the caller fills the profile fields and this
     * adds the push token before posting.
     */
    void registerUser(RequestParams params)
    {
        String token=FirebaseInstanceId.getInstance().getToken();
        // The messaging token can still be null, for example before it has been issued; then both
        // gcm_id and device_type are left out rather than sent empty.
        if (token!=null)
        {
            params.add("gcm_id",token);
            params.add("device_type","Android");
        }
        // Passes null where the map screen passes the stored user id.
        API.post("registeruser", params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ProgressBar.hideProgress();
                String s = new String(response);
                try {
                    Log.e("user",s);
                    JSONObject jsonObject = new JSONObject(s);
                    // optBoolean gives false for a missing or non-boolean status, so such replies
                    // fall through to the alert with the server's "msg".
                    if (jsonObject.optBoolean("status")) {
                        JSONObject object=jsonObject.optJSONObject("user");

                        // Only the exact value "No" routes to payment, and the user JSON goes to
                        // that fragment without saving the user id; any other value, including a
                        // missing one (optString gives ""), counts as paid.
                        if (object.optString("payment_confirmation").equals("No"))
                        {
                            PaymentFragment fragment=new PaymentFragment();
                            fragment.userObject=object;
                            ((Login)getActivity()).addFragment(fragment,true);


                        }
                        else
                        {
                            // The id is kept both in the static field and in preferences; the user
                            // object and menu are stored as JSON text for later screens.
                            AMA.User_ID=object.optString("user_id");
                            AMA.SaveStringPreferences("User_ID",AMA.User_ID,getActivity());
                            AMA.SaveStringPreferences("userInfo",object.toString(),getActivity());
                            AMA.SaveStringPreferences("menu",jsonObject.optJSONArray("menu").toString(),getActivity());
                            startActivity(new Intent(getActivity(),HomeActivity.class));
                            // Finishing the login activity keeps the back button from returning to
                            // sign-up after entering the home screen.
                            getActivity().finish();
                        }

                    }  else {
                        AMA.showAlert(getActivity(), jsonObject.optString("msg"));

                    }
                } catch (Exception e) {
                    // Parse errors are only printed; the user sees no message, though the progress
                    // indicator is already hidden.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ProgressBar.hideProgress();
                System.out.println("Error is: " + error.toString() + "\n" + (responseBody == null ? "" : new String(responseBody)));
            }
        });
    }
    /**
     * Checks run in order and only the first failure is reported; for example, an empty first name
     * with a malformed email shows only the invalid-name message. Returns true exactly when no
     * check set a message. The username is not checked.
     */
    boolean validate() {
        String errorMessage = "";
        if (name.getText().toString().isEmpty()) {
            errorMessage = getResources().getString(R.string.invalidName);
        } else if (lastName.getText().toString().isEmpty()) {
            errorMessage = getResources().getString(R.string.invalidLastName);
        } else if (!AMA.isValidEmail(email.getText().toString())) {
            errorMessage = getResources().getString(R.string.invalidEmail);
        } else if (password.getText().toString().isEmpty()) {
            errorMessage = getResources().getString(R.string.invalidPassword);
        } else if (!password.getText().toString().equals(cpassword.getText().toString())) {
            errorMessage = "Password and confirm password didn't match";
        }

        if (errorMessage.equals("")) return true;
        AMA.showAlert(getActivity(), errorMessage);

        return false;
    }
    void initFB() {
        // The SDK is started with the application context so it does not hold a reference to the
        // activity.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        fbLogOut();
    }

    void fbLogOut() {
        LoginManager.getInstance().logOut();

    }

    /**
     * Tells the user the email permission was refused; pressing OK asks again for the same three
     * read permissions, and that login reports back to the callback registered in facebookLogin.
     */
    void showAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage("OOPS! You didn't allow Linked Phone to access your email address, Please provide facebook email permission to logged in you in Freeboo");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LoginManager.getInstance().logInWithReadPermissions(
                                getActivity(),
                                Arrays.asList("public_profile", "email", "user_birthday"));
                    }
                });
        alertDialog.show();
    }

    /**
     * Without a current token, registers a login callback and starts a login; with one, goes
     * straight to the profile request.
     */
    public void facebookLogin() {


        if (AccessToken.getCurrentAccessToken() == null) {

            callbackManager = CallbackManager.Factory.create();
            final LoginManager loginManager = LoginManager.getInstance();
            // Forces the web login dialog instead of the installed Facebook app.
            loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);

            loginManager.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            System.out.println("Inside of on success: " + loginResult);
                            // The user can decline single permissions, so the granted set is
                            // checked; without "email" the user is asked again instead of
                            // registering without an address.
                            Set<String> set = AccessToken.getCurrentAccessToken().getPermissions();
                            System.out.println("Permission list : " + set);
                            if (!set.contains("email")) {
                                showAlert();
                            } else {
                                getFacebookInfo();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException e) {
                            System.out.println("Inside of on error: " + e);
                        }

                    });
            // Starting the login from this fragment sends the result to the fragment's
            // onActivityResult, which hands it to callbackManager.
            loginManager.logInWithReadPermissions(
                    this,
                    Arrays.asList("public_profile", "email", "user_birthday"));


        } else {
            getFacebookInfo();

        }
    }

    void getFacebookInfo() {
        // Asks the Graph API for the logged-in user's own profile and passes the email and full
        // name to socialLogin as a "facebook" sign-up.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        // A null object means the request failed, and nothing happens then.
                        if (object == null)
                            return;
                        System.out.println(object.toString());

                        socialLogin(object.optString("email"), object.optString("name"),"facebook");
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the reply to these profile fields; only email and name are used.
        parameters.putString("fields", "id,name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that carries no intent data is ignored for both providers.
        if (data!=null) {
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Requests the email and the plus.login scope. Any earlier client is released from
     * auto-management and disconnected first, because the library allows only one auto-managed
     * client per id on an activity, and id 2 is reused here.
     */
    synchronized void initGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestEmail()
                .build();


        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(getActivity());
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
        // Auto-management ties the client to the activity lifecycle; connection failures are
        // reported to this fragment.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), 2, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API).build();




    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected each time the fragment starts, so the sign-in intent in
        // googleLogIn has a client to use.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing auto-management lets the same activity build a new client with id 2 later.
        mGoogleApiClient.stopAutoManage(getActivity());
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

    }

    public void googleLogIn() {
        // The chosen account comes back through onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Only a successful result goes on to socialLogin; a failed or null result is dropped without
     * a message.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null) {
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                socialLogin(acct.getEmail(), acct.getDisplayName(), "google");
            }
        }
    }

    /**
     * Splits the display name on single spaces: the first part becomes first_name and the last
     * becomes last_name. For example, "Ana Maria Lopez" gives "Ana" and "Lopez", dropping the
     * middle part, and "Cher" gives "Cher" for both. The password is sent empty and no username is
     * sent.
     */
    void socialLogin(String email, String name,String type) {
        String[] names = name.split(" ");
        RequestParams params = new RequestParams();


        params.put("email", email);
        params.put("first_name", names[0]);
        params.put("last_name", names[names.length - 1]);
        params.put("password","");
        params.put("user_signin_type",type);
        registerUser(params);
    }
}
