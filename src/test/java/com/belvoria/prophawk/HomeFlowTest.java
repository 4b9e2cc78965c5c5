/*
 * Drives the signed-in home screen under Robolectric, with every test starting from Flow.home
 * using the same agent credentials. The tests compare the drawer against the backend's "menu"
 * table and check the screen each menu title opens, the tablet-only auction launch, up and back
 * navigation, device-token registration and log-out. Backend rows come from Flow.backend() tables,
 * and the tests that delete "devices" rows change that shared data. Stored preferences such as
 * User_ID, userInfo and menu are read through AMA.
 */
package com.belvoria.prophawk;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.auctionFull.AuctionFullActivity;
import com.belvoria.prophawk.bidLive.BidLive;
import com.belvoria.prophawk.bidManagment.BidManagement;
import com.belvoria.prophawk.check.CheckTransfer;
import com.belvoria.prophawk.drawer.FragmentDrawer;
import com.belvoria.prophawk.driveList.DriveList;
import com.belvoria.prophawk.login.LoginFragment;
import com.belvoria.prophawk.login.NewUser;
import com.belvoria.prophawk.map.Map;
import com.belvoria.prophawk.propertyInfo.Search;
import com.belvoria.prophawk.propertyInfo.SearchCRM;
import com.belvoria.prophawk.rowdy_bid_live.RowdyBidLive;
import com.belvoria.prophawk.rowdy_drive_list.FlsDriveList;
import com.belvoria.prophawk.setting.ProfileInfo;
import com.belvoria.prophawk.setting.Settings;
import com.belvoria.prophawk.timecard.TimeCard;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFlowTest {
    @Test
    public void paidUserReachesHomeWithTheServersMenu() {
        HomeActivity home = Flow.home("agent", "agent123");
        // After sign-in the top fragment must be Search, the same class that the "Mobile Property
        // Info" title opens below.
        assertTrue(Flow.top(home) instanceof Search);
        List<String> expected = new ArrayList<>();
        for (JsonElement e : Flow.backend().table("menu")) expected.add(e.getAsJsonObject().get("title").getAsString());
        // The server menu includes "Auction Full", but in this default screen size the drawer must
        // leave it out; only the sw600dp test below opens it.
        expected.remove("Auction Full");
        ListView drawer = (ListView) drawer(home).getView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            shown.add(String.valueOf(((java.util.Map<?, ?>) drawer.getAdapter().getItem(i)).get("title")));
        assertEquals(expected, shown);
        // The agent account must be stored under user id "3", and the raw userInfo string must
        // parse through AMA.getJson to the same username.
        assertEquals("3", AMA.LoadStringPreferences("User_ID", home));
        assertEquals("agent", AMA.getJson(AMA.LoadStringPreferences("userInfo", home)).optString("username"));
    }

    @Test
    public void eachDrawerTitleOpensItsScreen() {
        HomeActivity home = Flow.home("agent", "agent123");
        // Title and class pairs. Both Roddy drive list titles open FlsDriveList and differ only in
        // isAdmin, which is checked after the loop.
        Object[][] screens = {{"CRM Properties", SearchCRM.class}, {"Check Transfer", CheckTransfer.class},
                {"Bid Live", BidLive.class}, {"Drive List", DriveList.class}, {"Timecard", TimeCard.class},
                {"Setting", Settings.class}, {"Bid Managment", BidManagement.class}, {"Property On Map", Map.class},
                {"Roddy FLS Auctions Drive List", FlsDriveList.class}, {"Roddy FLS Auctions Bid Live", RowdyBidLive.class},
                {"Roddy FLS Auctions Admin Drive List", FlsDriveList.class}, {"Mobile Property Info", Search.class}};
        for (Object[] s : screens) {
            // The title is the assertion message, so a failure names the menu entry that opened
            // the wrong screen.
            assertEquals((String) s[0], s[1], Flow.menu(home, (String) s[0]).getClass());
            // The back stack holds one entry after every pick, so each menu choice replaces the
            // previous screen rather than stacking on it.
            assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        }
        assertTrue(((FlsDriveList) Flow.menu(home, "Roddy FLS Auctions Admin Drive List")).isAdmin);
        assertFalse(((FlsDriveList) Flow.menu(home, "Roddy FLS Auctions Drive List")).isAdmin);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void auctionFullOpensOnTablets() {
        HomeActivity home = Flow.home("agent", "agent123");
        Flow.menu(home, "Auction Full");
        // With the tablet qualifier the entry starts a separate AuctionFullActivity instead of
        // showing a fragment.
        assertEquals(AuctionFullActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upAndBackFollowTheBackStack() {
        HomeActivity home = Flow.home("agent", "agent123");
        ListView list = (ListView) Flow.menu(home, "Setting").getView().findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Flow.until(() -> Flow.top(home) instanceof ProfileInfo);
        // On the nested ProfileInfo screen the drawer toggle shows the up arrow instead of the
        // drawer icon.
        assertFalse(drawer(home).mDrawerToggle.isDrawerIndicatorEnabled());
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        Flow.until(() -> Flow.top(home) instanceof Settings);
        assertTrue(drawer(home).mDrawerToggle.isDrawerIndicatorEnabled());
        // With only the root screen left, back must finish the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void deviceTokenIsSentOnce() {
        // A fresh unique user is registered and paid, so the home screen is reached through the
        // registration path and not through a stored login.
        Login login = NewUser.register(NewUser.unique("gcm"), "pw");
        NewUser.pay(login);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Deleting any existing row for this token first means the later find can only succeed
        // through a new registration.
        Flow.backend().table("devices").remove(Flow.backend().find("devices", "gcm_id", token));
        NewUser.home(login);
        Flow.until(() -> Flow.backend().find("devices", "gcm_id", token) != null);
        // With the row deleted again, a second HomeActivity must not send the token again. The 300
        // ms idle is the window in which an unwanted send would show up.
        Flow.backend().table("devices").remove(Flow.backend().find("devices", "gcm_id", token));
        Robolectric.buildActivity(HomeActivity.class).setup();
        Flow.idle(300);
        assertNull(Flow.backend().find("devices", "gcm_id", token));
    }

    @Test
    public void logOutAsksThenClearsTheUserAndShowsSignIn() {
        HomeActivity home = Flow.home("agent", "agent123");
        String token = FirebaseInstanceId.getInstance().getToken();
        Flow.menu(home, "Log Out");
        // Log out first asks for confirmation, and only the positive button goes on to clear the
        // user.
        assertEquals("Are you sure?", Flow.alert());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming must delete this token's device row on the backend.
        Flow.until(() -> Flow.backend().find("devices", "gcm_id", token) == null);
        assertEquals("", AMA.User_ID);
        // Each stored key must read back as an empty string after log-out.
        for (String key : new String[]{"User_ID", "userInfo", "menu"}) assertEquals("", AMA.LoadStringPreferences(key, home));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Both the started Login intent and a fresh launch must show LoginFragment, so the cleared
        // state also holds at the next app start.
        assertTrue(Flow.top(Robolectric.buildActivity(Login.class, next).setup().get()) instanceof LoginFragment);
        assertTrue(Flow.top(Flow.launch()) instanceof LoginFragment);
    }

    /**
     * Finds the navigation drawer fragment by its layout id in the activity's fragment manager.
     */
    private static FragmentDrawer drawer(HomeActivity home) {
        return (FragmentDrawer) home.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
    }
}
