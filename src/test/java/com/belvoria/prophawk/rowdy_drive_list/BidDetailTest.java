/*
 * Robolectric tests drive the bid detail screen that opens from a row of the FLS auctions drive
 * list, signing in through Flow.home and reaching the list through travis or
 * FlsDriveListTest.open. Each test opens a property by the address that FlsDriveListTest.address
 * reads from the backend, taps the detail's buttons by label, and checks alerts, the activities it
 * starts, the fragment on top and the backend's records. No fields are shared between tests. The
 * one test that replaces the static Stripe.gateway puts it back in a finally block.
 */
package com.belvoria.prophawk.rowdy_drive_list;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.driveList.Drives;
import com.belvoria.prophawk.driveReport.FlsDriveReport;
import com.belvoria.prophawk.driveReport.OrderPics;
import com.belvoria.prophawk.propertyInfo.Owned;
import com.belvoria.prophawk.propertyInfo.StatusInfoTest;

import com.stripe.android.Stripe;
import com.stripe.android.model.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static com.belvoria.prophawk.rowdy_drive_list.FlsDriveListTest.address;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BidDetailTest {
    /**
     * Sets the test location before the list loads, then picks Travis county and every month, and
     * returns the list view so callers can open rows by address.
     */
    static ListView travis(HomeActivity home) {
        Drives.location(true, 30.27, -97.74);
        return FlsDriveListTest.open(home, "Roddy FLS Auctions Drive List", "Travis").driveListView.listView;
    }

    /**
     * Concatenates the texts of the grid cells whose adapter item is null, in adapter order, and
     * skips the cells that carry an item; a report with no drive order yields "No drive ordered
     * for this property\n".
     */
    static String header(View report) {
        GridView grid = (GridView) report.findViewById(R.id.gridView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItem(i) == null) sb.append(Flow.texts(grid.getAdapter().getView(i, null, grid)));
        return sb.toString();
    }

    @Test
    public void skipCompleteTheProfileSheetAndOrderDriveThroughTheUnpaidBilling() throws Exception {
        HomeActivity home = Flow.home("contractor", "build123");
        ListView list = travis(home);
        Drives.open(list, address("133"));
        BidDetail detail = (BidDetail) Flow.top(home);
        // Labels come back joined with a trailing comma, in screen order; this full set is what a
        // contractor sees on a property without a drive order.
        assertEquals("Skipped,Complete,Picture App,Drive Report,Roddy Profile Sheet,Order Drive,", Drives.buttons(detail));

        // Neither the new-card path nor the saved-card path succeeds with the default gateway, and
        // each one ends in its own alert.
        Drives.tap(detail, "Order Drive");
        View pay = Flow.top(home).getView();
        assertTrue(Flow.top(home) instanceof OrderPics);
        assertTrue(Flow.texts(pay).contains("Visa ending in 4242"));
        Flow.fillCard(pay);
        Flow.click(pay, R.id.ripple_login);
        assertEquals("Card payments are not available", Flow.waitAlert());
        Flow.click(pay, R.id.ripple_old_pay);
        assertEquals("Your saved card was declined, please pay with a new card", Flow.waitAlert());
        // Back leaves the payment screen, and idling lets the fragment change finish so the next
        // tap reaches the detail again.
        home.onBackPressed();
        Flow.idle(50);

        Drives.tap(detail, "Roddy Profile Sheet");
        // The profile sheet is a PDF under API.IMAGE_URL named by the property id, opened by
        // starting an activity with that URL as its data.
        String url = shadowOf(home).getNextStartedActivity().getDataString();
        assertEquals(API.IMAGE_URL + "pdf/fls_auctions/133.pdf", url);
        // ISO-8859-1 maps every byte to one char, so the PDF bytes decode without errors and the
        // plain-text address field can be searched.
        assertTrue(new String(Owned.fetch(url), "ISO-8859-1").contains("property_address: " + address("133")));

        // Property 133 is skipped and 132 is completed; afterwards reloading with btn drops both,
        // while btnTwo brings both back.
        Drives.tap(detail, "Skipped");
        assertEquals("Bid skipped", Flow.waitAlert());
        home.onBackPressed();
        Flow.idle(50);
        Drives.open(list, address("132"));
        Drives.tap(Flow.top(home), "Complete");
        assertEquals("Bid marked as complete", Flow.waitAlert());
        home.onBackPressed();
        Flow.idle(50);

        // After the back press the drive list is on top again, and its buttons choose which rows
        // the reload returns.
        FlsDriveList f = (FlsDriveList) Flow.top(home);
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btn));
        assertFalse(Drives.rows(list).contains(address("133")) || Drives.rows(list).contains(address("132")));
        Drives.reload(list, () -> Flow.click(f.getView(), R.id.btnTwo));
        assertTrue(Drives.rows(list).contains(address("133")) && Drives.rows(list).contains(address("132")));
    }

    @Test
    public void pictureAppUploadsToMyPicturesAndTheCarIconOpensTheOrderedDrive() {
        HomeActivity home = Flow.home("contractor", "build123");
        Drives.open(travis(home), address("134"));
        BidDetail detail = (BidDetail) Flow.top(home);
        Drives.tap(detail, "Picture App");
        // Drives.photo returns the upload status text after taking one picture with the given
        // caption.
        assertEquals("1 picture uploaded", Drives.photo(home, Flow.top(home), "Side of 134"));
        Drives.tap(detail, "Drive Report");
        FlsDriveReport report = (FlsDriveReport) Flow.top(home);
        assertTrue(Drives.grid(report).contains("uploads/"));
        assertTrue(header(report.getView()).contains("pictures taken by you"));
        // Property 134 has no ordered drive, so button2 answers with the explanation alert and the
        // header then reports no drive.
        Flow.click(report.getView(), R.id.button2);
        assertTrue(Flow.waitAlert().startsWith("Our experts will go visit the properties"));
        assertEquals("No drive ordered for this property\n", header(report.getView()));

        // Moves the location to Harris county, where property 105 already has a drive order
        // reached through its car icon.
        Drives.location(true, 29.76, -95.37);
        ListView list = FlsDriveListTest.open(home, "Roddy FLS Auctions Drive List", "Harris").driveListView.listView;
        View row = list.getAdapter().getView(Drives.row(list, address("105")), null, list);
        Flow.click(row, R.id.car_icon);
        Flow.idle(50);
        report = (FlsDriveReport) Flow.top(home);
        Drives.grid(report);
        Flow.click(report.getView(), R.id.button2);
        Flow.idle(50);
        // With a drive order, button2 raises no alert and the header points to the order.
        assertTrue(header(report.getView()).contains("your drive order"));
        assertEquals(null, Flow.alert());
    }

    @Test
    public void aPaidDriveOrderIsTakenOnceAndTheListThenShowsItsCar() {
        HomeActivity home = Flow.home("agent", "agent123");
        ListView list = travis(home);
        Drives.open(list, address("132"));
        BidDetail detail = (BidDetail) Flow.top(home);
        // Saves the unpaid gateway and puts in one that hands back a fresh token for every card;
        // the finally block restores it for later tests.
        Stripe.Gateway unpaid = Stripe.gateway;
        Stripe.gateway = card -> new Token("tok_" + UUID.randomUUID());
        try {
            // The same order is paid twice: the first payment is accepted and the second is
            // refused as a duplicate.
            for (String reply : new String[]{"Thank you, your drive is ordered. Our experts will visit the property soon.",
                    "You have already ordered a drive for this property"}) {
                Drives.tap(detail, "Order Drive");
                View pay = Flow.top(home).getView();
                // For this agent the view with id container stays GONE on the payment screen.
                assertEquals(View.GONE, pay.findViewById(R.id.container).getVisibility());
                Flow.fillCard(pay);
                Flow.click(pay, R.id.ripple_login);
                assertEquals(reply, Flow.waitAlert());
                // The payment screen may already have closed itself, so back is pressed only while
                // it is still on top; otherwise back would also leave the detail.
                if (Flow.top(home) instanceof OrderPics) home.onBackPressed();
                Flow.idle(50);
            }
        } finally {
            Stripe.gateway = unpaid;
        }
        // Back from the detail to the list; the reload then shows the car icon on 132 and the
        // detail no longer offers Order Drive.
        home.onBackPressed();
        Flow.idle(50);
        Drives.reload(list, () -> Flow.click(Flow.top(home).getView(), R.id.btn));
        View row = list.getAdapter().getView(Drives.row(list, address("132")), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.car_icon).getVisibility());
        Drives.open(list, address("132"));
        assertFalse(Drives.buttons(Flow.top(home)).contains("Order Drive"));
    }

    @Test
    public void aPictureAppRecreatedByTheSystemStillUploadsForItsFlsProperty() {
        HomeActivity home = Flow.home("contractor", "build123");
        Drives.open(travis(home), address("134"));
        Drives.tap(Flow.top(home), "Picture App");
        // Waits until the Picture App view is shown before recreating, so the recreated fragment
        // starts from a displayed screen.
        Flow.until(() -> Flow.top(home).getView().getVisibility() == View.VISIBLE);
        assertEquals("1 picture uploaded", Drives.photo(home, StatusInfoTest.recreate(home), "Gate of 134"));
    }
}
