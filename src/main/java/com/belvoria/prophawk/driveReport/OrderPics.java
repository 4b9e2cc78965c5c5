/*
 * Takes a card payment for one property, ordering pictures, or title info when orderTitle is true.
 * A card typed into the CardInputWidget is first turned into a token with Stripe's createToken.
 * When a Stripe customer id was passed in, a saved-card button pays with that id instead. Both
 * routes end in syncToken, which posts the token or customer id with user and property ids, shows
 * the server's message, and goes back when status is true.
 */
package com.belvoria.prophawk.driveReport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvoria.prophawk.API.API;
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

public class OrderPics extends Fragment {

    View view;
    private String stripeKey;
    private String stripeCustomerId;
    private String cardNumber;
    private String propertyID;
    private TextView orderTextViewAmount;

    CardInputWidget mCardInputWidget;
    private LinearLayout container;
    /**
     * Public flag the caller sets before the view is created; it picks the orderTitleInfo endpoint
     * and the amount text.
     */
    public boolean orderTitle=false;

    public OrderPics() {
    }

    /**
     * Values are kept as plain fields, not in the argument bundle.
     */
    public static OrderPics newInstance(String propertyId, String stripeKey, String stripeCustomerId, String cardNumber) {
        OrderPics r = new OrderPics();
        r.stripeKey = stripeKey;
        r.cardNumber = cardNumber;
        r.propertyID = propertyId;
        r.stripeCustomerId = stripeCustomerId;

        return r;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuse the already inflated layout when the fragment is shown again
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_order_pics, container, false);
        container = (ViewGroup) view.findViewById(R.id.container);
        orderTextViewAmount=(TextView)view.findViewById(R.id.textView2);
        // Offer paying with the saved card when a Stripe customer already exists
        if (stripeCustomerId != null && !stripeCustomerId.isEmpty()) {
            container.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.card_number)).setText(cardNumber);
            view.findViewById(R.id.ripple_old_pay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No token is sent on this route; the server receives only the customer id.
                    syncToken(null,stripeCustomerId);
                }
            });
        }
        mCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        view.findViewById(R.id.ripple_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePayment();
            }
        });

        // Checked only when the view is first built; the cached view keeps whatever text it got
        // then.
        if(orderTitle){
            orderTextViewAmount.setText(R.string.order_title_info_amount);
        }
        return view;
    }

    void makePayment() {
        Card card = mCardInputWidget.getCard();
        // A null card means the widget's input did not form a valid card, so no token is
        // requested.
        if (card == null) {
            AMA.showAlert(getActivity(), "Invalid Card Data");
        } else {
            // The progress indicator stays up through tokenizing and is hidden in onError or in
            // syncToken's callbacks.
            ProgressBar.showProgress(getActivity());
            new Stripe(getActivity(), stripeKey)
                    .createToken(card, new TokenCallback() {
                        @Override
                        public void onSuccess(Token token) {
                            syncToken(token,null);
                        }

                        @Override
                        public void onError(Exception error) {
                            ProgressBar.hideProgress();
                            AMA.showAlert(getActivity(), error.getLocalizedMessage());
                        }
                    });
        }
    }

    /**
     * At each call site exactly one of token and stripeCustomerId is non-null; a null one is left
     * out of the params.
     */
    void syncToken(Token token,String stripeCustomerId) {
        RequestParams params = new RequestParams();
        if(token!=null)
            params.put("token",token.getId());
        if(stripeCustomerId!=null)
            params.put("stripe_customer_id", stripeCustomerId);

        params.put("user_id", AMA.User_ID);
        params.put("property_id",propertyID );
        API.post(orderTitle?"orderTitleInfo":"orderpicspayment", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressBar.hideProgress();
                String response = new String(bytes);
                try {
                    System.out.println(response);
                    JSONObject json = new JSONObject(response);
                    // The msg is shown for any answer that parses as JSON; only status true closes
                    // the screen through onBackPressed, and a non-JSON body is only logged.
                    AMA.showAlert(getActivity(), json.optString("msg"));
                    if(json.optBoolean("status")) getActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressBar.hideProgress();
                // Failures are only printed; the user sees no alert, only the progress indicator
                // closing.
                System.out.println("Error is: "+throwable.toString()+"\n"+(bytes == null ? "no response" : new String(bytes)));
            }
        });
    }

}
