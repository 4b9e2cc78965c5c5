/*
 * Collects payment from a user whose login response marked payment as not confirmed, using the
 * user object that LoginFragment sets before showing it. An optional coupon is checked with
 * validateoffer, and an accepted one replaces planId with the plan ID the server returns. On pay,
 * the card from the Stripe widget is turned into a token. syncToken then posts that token with the
 * user ID and planId to makePayment. Success saves the user to preferences and opens HomeActivity.
 */
package com.belvoria.prophawk.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PaymentFragment extends Fragment{
    View view;
    CardInputWidget mCardInputWidget;
    EditText coupon;
    /**
     * Must be set before the buttons are used, since both requests read user_id from it.
     */
    JSONObject userObject;
    /**
     * Plan sent with the payment; it stays "0" unless a coupon is accepted, and a later accepted
     * coupon overwrites it.
     */
    String planId="0";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated once and reused, so coupon text and card input survive a return from the back
        // stack.
        if (view==null)
        {
            view = inflater.inflate(R.layout.fragment_payment, container, false);

            mCardInputWidget=(CardInputWidget)view.findViewById(R.id.card_input_widget);
            coupon=(EditText) view.findViewById(R.id.coupon);
            coupon.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    String value=s.toString();
                    // setText fires afterTextChanged again, but the new text is already upper
                    // case, so this check ends the loop: typing "ab1" becomes "AB1" after one
                    // extra pass.
                    if(!value.equals(value.toUpperCase()))
                    {
                        value=value.toUpperCase();
                        coupon.setText(value);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyCoupon();
                }
            });

            view.findViewById(R.id.ripple_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makePayment();
                }
            });
        }
        return view;
    }

    void applyCoupon()
    {
        // Only an empty code is rejected locally; the server decides whether a code is valid.
        if (coupon.getText().toString().isEmpty())
        {
            AMA.showAlert(getActivity(),"Please enter valid coupon code");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("offer_code", coupon.getText().toString());
        params.put("user_id",userObject.optString("user_id"));

        API.post("validateoffer", params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                String result = new String(bytes);

                try {

                    System.out.println(result);
                    JSONObject jo = new JSONObject(result);
                    if (jo.optBoolean("status"))
                    {
                        JSONObject user=jo.optJSONObject("user");
                        // Coupon details come back under the user key; Stripe_Plan_ID becomes the
                        // plan for the next payment and Description is shown to the user.
                        planId=user.optString("Stripe_Plan_ID");
                       AMA.showAlert(getActivity(),user.optString("Description"));
                    }
                    else {
                        AMA.showAlert(getActivity(),jo.optString("msg"));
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

    void makePayment()
    {
        // getCard returns null when the widget's card data is incomplete or invalid, and in that
        // case no token is requested.
        Card card=mCardInputWidget.getCard();
        if (card==null)
            AMA.showAlert(getActivity(),"Invalid Card Data");
        else
        {
            // The progress stays up through token creation and is hidden only in onError or in
            // syncToken's response callbacks.
            ProgressBar.showProgress(getActivity());
            Stripe stripe = new Stripe(getActivity(),"YOUR_STRIPE_PUBLISHABLE_KEY");
            stripe.createToken(
                    card,
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            // Send token to your server
                            syncToken(token);
                        }
                        public void onError(Exception error) {

                            ProgressBar.hideProgress();

                            AMA.showAlert(getActivity(),error.getLocalizedMessage());
                        }
                    }
            );
        }
    }

    /**
     * Only the Stripe token ID is sent to the server, not the card data itself.
     */
    void syncToken(Token tok)
    {
        RequestParams params = new RequestParams();
        params.put("tok", tok.getId());
        params.put("user_id",userObject.optString("user_id"));
        params.put("Stripe_Plan_ID",planId);


        API.post("makePayment", params, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                String result = new String(bytes);

                try {

                    System.out.println(result);
                    JSONObject jo = new JSONObject(result);
                    // On success the same records LoginFragment saves for paid users are written,
                    // using the user object from login and the menu array from this response.
                    if (jo.optBoolean("status"))
                    {
                        AMA.User_ID=userObject.optString("user_id");
                        AMA.SaveStringPreferences("User_ID",AMA.User_ID,getActivity());
                        AMA.SaveStringPreferences("userInfo", userObject.toString(),getActivity());
                        AMA.SaveStringPreferences("menu", jo.optJSONArray("menu").toString(),getActivity());
                        startActivity(new Intent(getActivity(), HomeActivity.class));
                        // Finishing the host activity removes the login flow from the back stack.
                        getActivity().finish();
                    }
                    else {
                        AMA.showAlert(getActivity(),jo.optString("msg"));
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

}
