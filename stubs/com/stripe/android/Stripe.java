// Stand-in for Stripe's Android SDK (a billing service that is not rebuilt): always answers unpaid.
// gateway is a seam for test code only; its default reports that card payments are not available.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
    public interface Gateway {
        Token createToken(Card card) throws Exception;
    }

    public static Gateway gateway = card -> {
        throw new Exception("Card payments are not available");
    };

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Token token;
            try {
                token = gateway.createToken(card);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(token);
        });
    }
}
