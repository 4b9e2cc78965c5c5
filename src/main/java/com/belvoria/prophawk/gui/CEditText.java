/*
 * Adds text checks to an EditText: whether it is empty, whether it is an email address per
 * Android's EMAIL_ADDRESS pattern, and whether it is a phone number per Android's PHONE pattern.
 * Each check reads the current text when it is called, so results follow what the user has typed
 * so far.
 */
package com.belvoria.prophawk.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;

public class CEditText extends EditText {

        public CEditText(Context context) {
            super(context);

            init(null);
        }

        public CEditText(Context context, AttributeSet attrs) {
            super(context, attrs);

            init(attrs);
        }

        public CEditText(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            init(attrs);
        }

        /**
         * Unlike the other three constructors, this one skips init, whose body is empty, so the
         * result is the same.
         */
        public CEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
            super(context, attrs, defStyle, defStyleRes);
        }

        private void init(AttributeSet attrs) {
        }

    public boolean isValidEmail()
    {
        String value = getText().toString();

        if(isEmpty())
            return false;
        else {
            return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
        }
    }

        public boolean isEmpty()
        {
            // Whitespace counts as content, so "  " is not empty.
            if ((getText().toString()).isEmpty())
                return true;
            else
                return false;
        }

        public boolean isValidMobile()
        {
            String phone = getText().toString();

            if(phone.isEmpty())
            {
                return false;
            }
            else {
                // PHONE accepts digits with optional +, parentheses, dashes, dots and spaces, so
                // "+1 (555) 010-0000" matches; it checks no country format.
                return android.util.Patterns.PHONE.matcher(phone).matches();
            }
        }

        public String realText()
        {
            return getText().toString();
        }
}
