// Stand-in for Stripe's Android SDK (a billing service that is not rebuilt): the card typed into CardInputWidget.
package com.stripe.android.model;

public class Card {
    final String number;
    final int expMonth;
    final int expYear;
    final String cvc;

    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }
}
