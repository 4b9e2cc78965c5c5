// Stand-in for Stripe's Android SDK (a billing service that is not rebuilt): the answer to a token request.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}
