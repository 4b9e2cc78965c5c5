// Stand-in for Stripe's Android SDK (a billing service that is not rebuilt): fields for card number, expiry (MM/YY)
// and CVC; getCard() gives the typed card, or null when it is incomplete or invalid.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardInputWidget extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        number = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 2);
        expiry = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1);
        cvc = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER, 1);
    }

    private EditText addField(Context context, String hint, int inputType, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public Card getCard() {
        String n = number.getText().toString().replaceAll("[ -]", "");
        String c = cvc.getText().toString().trim();
        Matcher m = Pattern.compile("(\\d{1,2})\\s*/\\s*(\\d{2})").matcher(expiry.getText().toString().trim());
        // Any CVC of 3 or 4 digits passes here, whatever the card number, while Stripe's own card
        // check wants 4 digits for American Express and 3 for other brands.
        if (!n.matches("\\d{12,19}") || !luhn(n) || !c.matches("\\d{3,4}") || !m.matches()) {
            return null;
        }
        int month = Integer.parseInt(m.group(1));
        int year = 2000 + Integer.parseInt(m.group(2));
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return null;
        }
        return new Card(n, month, year, c);
    }

    private static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
