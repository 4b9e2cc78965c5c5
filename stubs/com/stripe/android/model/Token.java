// Stand-in for Stripe's Android SDK (a billing service that is not rebuilt): a card token, which only a paid answer gives.
package com.stripe.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
