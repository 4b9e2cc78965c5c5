/*
 * Checks the payment screen of a newly registered user. Each coupon input gives its own alert. An
 * empty card and a refused filled card both start no activity and store no payment row. Only the
 * gateway swapped in by NewUser.pay stores a payment, with a plan taken from the coupon, and opens
 * HomeActivity on Search.
 */
package com.belvoria.prophawk.login;

import android.view.View;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.Login;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.propertyInfo.Search;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {
    @Test
    public void couponSetsThePlanAndOnlyAPaidBillingAnswerOpensHome() {
        Login login = NewUser.register(NewUser.unique("pay"), "pw");
        // The user id comes from the screen's userObject, so backend rows and saved preferences
        // can be matched to this user.
        String id = ((PaymentFragment) Flow.top(login)).userObject.optString("user_id");
        View screen = Flow.top(login).getView();
        String[][] coupons = {{"", "Please enter valid coupon code"}, {"NOSUCH", "Invalid coupon code"},
                {"SPRING2020", "This coupon has expired"}, {"field50", "Coupon applied: 50% off, $24.99 a month"}};
        // The coupons run in order on the same field. The last one is the valid one, so it is
        // still applied when the payment is made below.
        for (String[] c : coupons) {
            Flow.type(screen, R.id.coupon, c[0]);
            Flow.click(screen, R.id.btn);
            assertEquals(c[1], Flow.waitAlert());
        }

        // The card checks come next. An empty card fails with "Invalid Card Data". A filled card
        // reaches the gateway in place, which answers that card payments are not available.
        Flow.click(screen, R.id.ripple_login);
        assertEquals("Invalid Card Data", Flow.waitAlert());
        Flow.fillCard(screen);
        Flow.click(screen, R.id.ripple_login);
        assertEquals("Card payments are not available", Flow.waitAlert());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(Flow.backend().find("payments", "user_id", id));

        NewUser.pay(login);
        JsonObject payment = Flow.backend().find("payments", "user_id", id);
        // The plan id is "plan_" plus the applied coupon code, so field50 gives plan_field50.
        assertEquals("plan_field50", payment.get("Stripe_Plan_ID").getAsString());
        HomeActivity home = NewUser.home(login);
        // The new HomeActivity must find the user id in saved preferences, so the signed-in state
        // carries over from Login.
        assertEquals(id, AMA.LoadStringPreferences("User_ID", home));
        assertTrue(Flow.top(home) instanceof Search);
    }
}
