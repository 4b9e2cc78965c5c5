/*
 * Drives the login screen, which offers three ways in: username and password, Google sign-in and
 * Facebook login. Each path ends in loginUser, which adds the device's Firebase token when one is
 * available and posts to the login endpoint. The social paths first turn the provider's profile
 * into email, first and last name through socialLogin. A successful response either hands the user
 * to PaymentFragment when payment_confirmation is No, or saves the user ID, profile and menu in
 * preferences and opens HomeActivity. Google and Facebook results both come back through
 * onActivityResult, which routes them by request code.
 */
package com.belvoria.prophawk.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.balysv.materialripple.MaterialRippleLayout;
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

public class LoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener{
    /**
     * Request code for the Google sign-in activity; onActivityResult treats any other code as a
     * Facebook result.
     */
    private static final int RC_SIGN_IN = 12;
    View view;
    EditText username;
    EditText password;
    MaterialRippleLayout login;
    /**
     * Created only when facebookLogin starts a new Facebook login, and used to pass activity
     * results back to the Facebook SDK.
     */
    CallbackManager callbackManager;
    /**
     * Rebuilt by initGoogle, connected in onStart and disconnected in onStop and onDestroy.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Editor for the UpdateGCM preferences; a successful login sets sendFirebaseToken to true
     * there.
     */
    SharedPreferences.Editor editorUpdateGCM;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fetched again on every call, even when the cached view below is reused.
        editorUpdateGCM = getActivity().getSharedPreferences("UpdateGCM", Context.MODE_PRIVATE).edit();

        // SDK setup and view wiring run only on first inflation; later calls return the cached
        // view with its listeners and typed text.
        if (view==null)
        {
            initFB();
            initGoogle();
            view = inflater.inflate(R.layout.fragment_login, container, false);
            username = (EditText) view.findViewById(R.id.username);
            password = (EditText) view.findViewById(R.id.password);

            login = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both fields must be non-empty and no other client-side check is made;
                    // user_signin_type marks these as email credentials for the server.
                    if(username.getText().toString().length()>0&&password.getText().toString().length()>0)
                    {
                        RequestParams params = new RequestParams();
                        params.add("username",username.getText().toString());
                        params.add("password",password.getText().toString());
                        params.put("user_signin_type", "email");
                        loginUser(params);
                    }
                    else
                    {
                        AMA.showAlert(getActivity(),"Please provide username and password!");
                    }
                }
            });


            View tev = view.findViewById(R.id.forgetPassword);
            tev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Login)getActivity()).addFragment(new ForgotPassword(), false);
                }
            });

            tev = view.findViewById(R.id.register);
            tev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Login)getActivity()).addFragment(new Register(), false);
                }
            });

            View lv_gplus = view.findViewById(R.id.ripple_login_google);
            lv_gplus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleLogIn();
                }
            });

            View lv_fb = view.findViewById(R.id.ripple_login_fb);
            lv_fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    facebookLogin();
                }
            });

        }
        return view;
    }

    void loginUser(RequestParams params)
    {
        // The progress dialog stays up until one of the response callbacks hides it.
        ProgressBar.showProgress(getActivity());
        try {
            // The token and device type are added only when the token is non-null; if the lookup
            // throws, the progress is hidden but the request is still sent without them.
            String mToken = FirebaseInstanceId.getInstance().getToken();
            if (mToken != null){
                params.add("gcm_id", mToken); params.add("device_type", "Android");
            }
        } catch (Exception e){
            ProgressBar.hideProgress();
            e.printStackTrace();
        }

        API.post("login", params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                String result = new String(bytes);

                try {

                    Log.e("user",result);
                    JSONObject jo = new JSONObject(result);
                    // A false status keeps the user on this screen and shows the server's msg.
                    if (jo.optBoolean("status"))
                    {
                        // The flag is written on every successful login, before the payment branch
                        // is chosen.
                        editorUpdateGCM.putBoolean("sendFirebaseToken", true);
                        editorUpdateGCM.apply();

                        JSONObject user=jo.optJSONObject("user");
                        // An unpaid account is not saved locally here; PaymentFragment receives
                        // the user object and saves it only after a successful payment.
                        if (user.optString("payment_confirmation").equals("No"))
                        {
                            PaymentFragment paymentFragment=new PaymentFragment();
                            paymentFragment.userObject=user;
                            ((Login)getActivity()).addFragment(paymentFragment,true);
                        }
                        else {
                            // User_ID is kept both in a static field and in preferences, alongside
                            // the user JSON and the menu array stored as strings.
                            AMA.User_ID = user.optString("user_id");
                            AMA.SaveStringPreferences("User_ID", AMA.User_ID, getActivity());
                            AMA.SaveStringPreferences("userInfo", user.toString(), getActivity());
                            AMA.SaveStringPreferences("menu", jo.optJSONArray("menu").toString(), getActivity());
                            startActivity(new Intent(getActivity(), HomeActivity.class));
                            // Finishing the login activity keeps it off the back stack once
                            // HomeActivity is open.
                            getActivity().finish();
                        }
                    }
                    else
                    {
                        AMA.showAlert(getActivity(),jo.optString("msg"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressBar.hideProgress();
                System.out.println("Error is: "+throwable.toString());
                if (bytes!=null&&bytes.length>0)
                    System.out.println(new String(bytes));
            }
        });


    }

    void initFB()
    {
        // Runs once per view creation; logging out straight after means a new view starts without
        // a Facebook token left from an earlier session, so facebookLogin shows the login dialog.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        fbLogOut();
    }

    void fbLogOut()
    {
        LoginManager.getInstance().logOut();
    }

    /**
     * Shown when Facebook login succeeds without the email grant; pressing OK asks again for the
     * same three read permissions, and that result reaches the callback registered in
     * facebookLogin.
     */
    void showAlert()
    {
        /****we didn't have permission for email*****/
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage("OOPS! You didn't allow Prophawk to access " +
                "your email address, Please provide facebook email permission to logged in you in Facebook" );

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        /******ask for email permission**********/
                        LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                                Arrays.asList("public_profile", "email", "user_birthday"));
                    }
                });
        alertDialog.show();
    }

    public void facebookLogin() {
        // With a current token the login dialog is skipped and the profile is fetched straight
        // away.
        if (AccessToken.getCurrentAccessToken() == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager loginmanager = LoginManager.getInstance();
            // WEB_ONLY makes the SDK use its web login dialog rather than an installed Facebook
            // app.
            loginmanager.setLoginBehavior(LoginBehavior.WEB_ONLY);
            loginmanager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                public void onSuccess(LoginResult loginResult) {
                    System.out.println("Inside of on success"+": "+loginResult);
                    Set<String> permissionList=AccessToken.getCurrentAccessToken().getPermissions();
                    System.out.println("Permission list : "+permissionList);

                    // Email is required because socialLogin posts it to the login endpoint;
                    // without it the user is asked to grant it.
                    if (!permissionList.contains("email"))/*****check email permissions********/
                    {
                        showAlert();
                    }
                    else/*****in case of email permission is allowed then fetch the facebook information*****/
                    {
                        getFacebookInfo();
                    }

                }

                public void onCancel() {
                    //control comes here in case of pressing cancel button
                }

                public void onError(FacebookException exception) {
                    //control comes here in case of any error while login
                    System.out.println("Inside of on error"+": "+exception);
                }
            });
            // Passing the fragment makes the result arrive in this fragment's onActivityResult,
            // which forwards it to callbackManager.
            loginmanager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
        }
        else
        {
            getFacebookInfo();
        }
    }

    void getFacebookInfo()
    {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    public void onCompleted(JSONObject object,
                                            GraphResponse response) {
                        // A null object means the Graph request returned no profile; nothing is
                        // shown and the login stops here.
                        if (object == null)
                            return;
                        System.out.println(object.toString());
                        socialLogin(object.optString("email"),object.optString("name"),"facebook");

                    }
                });
        Bundle parameters = new Bundle();
        // id and gender are requested, but only email and name are passed on to socialLogin.
        parameters.putString("fields", "id,name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent is ignored for both providers, so a flow that returns no data does
        // nothing.
        if (data!=null) {
            if (requestCode == RC_SIGN_IN)
            {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
            else
            {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * A previous client is released first, because auto-manage id 1 on the same activity can be
     * held by only one client at a time.
     */
    synchronized void initGoogle()
    {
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

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).enableAutoManage(getActivity(), 1, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects only when a client exists and is not already connected, so repeated starts do
        // not reconnect.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.stopAutoManage(getActivity());
        if (mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.disconnect();
        }

    }

    public void googleLogIn()
    {
        // Signing out first makes Google show the account chooser each time instead of reusing the
        // last account.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A failed or cancelled sign-in is dropped without any message.
        if (result != null && result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();

            socialLogin(acct.getEmail(),acct.getDisplayName(),"google");
        }
    }

    void socialLogin(String email,String fullName,String type)
    {
        // First name is the first space-separated word and last name the last one: "Mary Jane Doe"
        // gives Mary and Doe, and a single word such as "Mary" is sent as both first and last
        // name.
        String[] names=fullName.split(" ");
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("first_name", names[0]);
        params.put("last_name", names[names.length - 1]);
        params.put("user_signin_type", type);
        loginUser(params);
    }

    /**
     * Connection failures reported by the auto-managed client are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
