/*
 * Hosts the app's main screen and its navigation drawer. onCreate parses the saved "menu"
 * preference into a list of maps keyed by "title", gives it to the drawer fragment and opens the
 * first entry. onDrawerItemSelected turns a title string into a screen, and addFragment swaps that
 * fragment into container_body, naming each back stack entry after the fragment's class. Back
 * stack changes switch the toolbar between the drawer icon and an Up arrow. The activity also
 * registers the Firebase token with the server until that succeeds once, and its logout dialog
 * clears the stored user data and returns to Login.
 */
package com.belvoria.prophawk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.belvoria.prophawk.auctionFull.AuctionFullActivity;
import com.belvoria.prophawk.bidLive.BidLive;
import com.belvoria.prophawk.bidManagment.BidManagement;
import com.belvoria.prophawk.check.CheckTransfer;
import com.belvoria.prophawk.drawer.FragmentDrawer;
import com.belvoria.prophawk.driveList.DriveList;
import com.belvoria.prophawk.map.Map;
import com.belvoria.prophawk.propertyInfo.Search;
import com.belvoria.prophawk.propertyInfo.SearchCRM;
import com.belvoria.prophawk.rowdy_bid_live.RowdyBidLive;
import com.belvoria.prophawk.rowdy_drive_list.FlsDriveList;
import com.belvoria.prophawk.setting.Settings;
import com.belvoria.prophawk.timecard.TimeCard;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import permission.auron.com.marshmallowpermissionhelper.ActivityManagePermission;
import permission.auron.com.marshmallowpermissionhelper.PermissionResult;

public class HomeActivity extends ActivityManagePermission implements FragmentDrawer.FragmentDrawerListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Set in onCreate; every back stack method below reads it, and this activity is registered as
     * its back stack listener.
     */
    FragmentManager fragmentManager;
    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;
    /**
     * Drawer entries read from the stored menu; only the "title" value of each map is used here.
     */
    ArrayList<HashMap<String, String>> menuArray;
    /**
     * The editor and the reader both point at the "UpdateGCM" preferences file; the editor is
     * written from the token request's success callback.
     */
    SharedPreferences.Editor editorUpdateGCM;
    SharedPreferences prefsUpdateGCM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_home);

        fragmentManager = getSupportFragmentManager();
        // After every push or pop, onBackStackChanged runs so the toolbar icon matches the new
        // stack depth.
        fragmentManager.addOnBackStackChangedListener(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Kept for setMysTitle, which fragments use to set the visible title, since the toolbar's
        // own title is hidden below.
        titleText = (TextView) findViewById(R.id.title);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        editorUpdateGCM = getSharedPreferences("UpdateGCM", MODE_PRIVATE).edit();
        prefsUpdateGCM = getSharedPreferences("UpdateGCM", MODE_PRIVATE);
        // The flag turns true only after a successful server reply, so a failed or rejected
        // attempt is retried on the next onCreate.
        if (!prefsUpdateGCM.getBoolean("sendFirebaseToken", false)) {
            sendFirebaseToken();
        }
        String menuStr = AMA.LoadStringPreferences("menu", HomeActivity.this);

        menuArray = new ArrayList<>();
        try {


            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            // If parsing throws, the empty list created above is kept.
            menuArray = gson.fromJson(menuStr, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("menu", menuArray.toString());

        // On phones the "Auction Full" entry is removed; the loop stops at the first match, so
        // only one such entry goes, and tablets keep it.
        if (!getResources().getBoolean(R.bool.isTab)) {
            for (int i = 0; i < menuArray.size(); i++) {
                if (menuArray.get(i).get("title").equals("Auction Full")) {
                    menuArray.remove(i);
                    break;
                }
            }
        }

        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // The drawer gets this same list object, so the removal above also hides the entry there.
        drawerFragment.titles = menuArray;
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        drawerFragment.setDrawerListener(this);

        // Opens entry 0 as the start screen by calling the selection handler directly; the content
        // root is passed only so the keyboard can be hidden.
        onDrawerItemSelected(findViewById(android.R.id.content), 0);
        // Only a denial shows an alert; a grant or a permanent denial does nothing further.
        if (!isPermissionGranted(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            askCompactPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionResult() {
                @Override
                public void permissionGranted() {
                }

                @Override
                public void permissionDenied() {
                    AMA.showAlert(HomeActivity.this, "Please allow AMA app to access your location!");

                }

                @Override
                public void permissionForeverDienid() {
                }
            });


        }
        // MyFirebaseMessagingService sets this extra when a message has type TimeCard, so tapping
        // that notification lands on the TimeCard screen.
        String fragtitle = getIntent().getStringExtra("notification_fragment");
        if (fragtitle != null && fragtitle.equals("TimeCard")) {
            addFragment(new TimeCard(), true);

        }
    }

    /**
     * Does nothing for a null fragment. A menu selection first empties the back stack. If an entry
     * named after the fragment's class is already on the stack, the stack is popped back to it and
     * the new instance is dropped; otherwise the fragment replaces the container content and is
     * pushed under that name.
     */
    public void addFragment(Fragment fragment, Boolean isFromMenuItem) {

        if (fragment != null) {

            hidekeyboard(getCurrentFocus());

            if (isFromMenuItem) {
                clearBackStack();
            }
            String backStateName = fragment.getClass().getSimpleName();
            // With flag 0 this pops every entry above the named one and keeps the named one on
            // top; it returns false when no entry has that name.
            boolean fragmentPoppedFromBackStack = getSupportFragmentManager().popBackStackImmediate(backStateName, 0);
            if (!fragmentPoppedFromBackStack) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container_body, fragment, backStateName);
                transaction.addToBackStack(backStateName);
                transaction.commit();
            } else {
                Log.e("fragment", "demofragment Fragment is not null");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("Option item select", "id is :" + item.getItemId());
        // The toolbar's Up arrow behaves exactly like the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }

    TextView titleText;

    /**
     * Asks for confirmation before logging out; "No" just closes the dialog.
     */
    void showAlert() {
        new AlertDialog.Builder(HomeActivity.this, R.style.AppCompatAlertDialogStyle)
                .setTitle("Logout")
                .setMessage("Are you sure?")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The logout request's callbacks are empty, and the local session is
                        // cleared straight after the request is queued, whatever the server
                        // replies.
                        API.post("logout", null, AMA.User_ID, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            }
                        });
                        AMA.User_ID = "";
                        AMA.RemovePreference("User_ID", HomeActivity.this);
                        AMA.RemovePreference("userInfo", HomeActivity.this);
                        // Removing "menu" matters because onCreate rebuilds the drawer from it
                        // after the next login.
                        AMA.RemovePreference("menu", HomeActivity.this);
                        Intent mainIntent = new Intent(HomeActivity.this, Login.class);
                        startActivity(mainIntent);
                        HomeActivity.this.finish();
                    }
                })
                .setNegativeButton("No", null).show();
    }


    /**
     * Matches the title at the given position against fixed strings, exactly and case-sensitively,
     * so the stored menu must use the same spelling (including "Bid Managment"). A title that
     * matches nothing does nothing. "Auction Full" starts a separate activity and leaves the back
     * stack alone, and "Log Out" only opens the confirmation dialog.
     */
    @Override
    public void onDrawerItemSelected(View view, int position) {
        hidekeyboard(view);
        if (drawerFragment.itemTitle(position).equals("Mobile Property Info")) {
            addFragment(new Search(), true);

        } else if (drawerFragment.itemTitle(position).equals("CRM Properties")) {
            addFragment(new SearchCRM(), true);
        } else if (drawerFragment.itemTitle(position).equals("Check Transfer")) {
            addFragment(new CheckTransfer(), true);
        } else if (drawerFragment.itemTitle(position).equals("Bid Live")) {
            addFragment(new BidLive(), true);
        } else if (drawerFragment.itemTitle(position).equals("Drive List")) {
            addFragment(new DriveList(), true);
        } else if (drawerFragment.itemTitle(position).equals("Timecard")) {
            addFragment(new TimeCard(), true);
        } else if (drawerFragment.itemTitle(position).equals("Setting")) {
            addFragment(new Settings(), true);
        } else if (drawerFragment.itemTitle(position).equals("Bid Managment")) {
            addFragment(new BidManagement(), true);
        } else if (drawerFragment.itemTitle(position).equals("Property On Map")) {
            addFragment(new Map(), true);
        } else if (drawerFragment.itemTitle(position).equals("Log Out")) {
            showAlert();
        } else if (drawerFragment.itemTitle(position).equals("Auction Full")) {
            startActivity(new Intent(this, AuctionFullActivity.class));
        } else if (drawerFragment.itemTitle(position).equals("Roddy FLS Auctions Drive List") || drawerFragment.itemTitle(position).equals("Roddy FLS Auctions Admin Drive List")) {
            FlsDriveList fls = new FlsDriveList();
            fls.isAdmin = drawerFragment.itemTitle(position).equals("Roddy FLS Auctions Admin Drive List");
            addFragment(fls, true);
        } else if (drawerFragment.itemTitle(position).equals("Roddy FLS Auctions Bid Live")) {
            addFragment(new RowdyBidLive(), true);
        }

    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }


    public void shouldDisplayHomeUp() {
        //Enable Up button only if there is more than one entry in the back stack
        int count = fragmentManager.getBackStackEntryCount();
        Log.e("backstack cout", "count: " + count);
        // Example: after a menu choice the stack holds 1 entry, so the drawer icon shows; opening
        // a detail screen from it makes 2, which shows the Up arrow instead.
        if (count <= 1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerFragment.mDrawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            drawerFragment.mDrawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }


    @Override
    public void onBackPressed() {
        // At one entry, popping would leave container_body empty, so the activity finishes
        // instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();

        } else
            super.onBackPressed();

    }


    /**
     * Popping the first entry inclusively removes every entry above it too, which empties the
     * stack; popBackStack is asynchronous, so the change is queued rather than applied at once.
     */
    private void clearBackStack() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }
    }

    /**
     * A null view, such as when nothing has focus, leaves the keyboard as it is.
     */
    public void hidekeyboard(android.view.View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    public void setMysTitle(String title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Pops everything from index 1 upward, leaving only the first entry, the screen chosen from
     * the menu; it needs at least two entries, since it reads index 1.
     */
    public void popTORoot() {
        if (fragmentManager != null) {
            int id = fragmentManager.getBackStackEntryAt(1).getId();
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Compares the class name of each running service the system reports with the given class and
     * returns true on the first match.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("HOMEACTIVITY", "ON RESUME CALLED");
        AMA.LoadStringPreferences("User_ID", HomeActivity.this);
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Log.e("HOMEACTIVITY", "ON ATTACH FRAGMENT CALLED");
        AMA.LoadStringPreferences("User_ID", HomeActivity.this);
    }

    /**
     * Posts the current Firebase token with device_type "Android" and no user id. Only a JSON
     * reply whose "status" is true stores the sendFirebaseToken flag; a missing status reads as
     * false, an unparsable body is printed and ignored, and a failure does nothing, so in each of
     * those cases onCreate tries again next time.
     */
    private void sendFirebaseToken() {

        RequestParams params = new RequestParams();
        params.add("gcm_id", FirebaseInstanceId.getInstance().getToken());
        params.add("device_type", "Android");

        API.post("updateGCM", params, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                String str = new String(responseBody);
                Log.e("updateGCM", str);
                try {
                    JSONObject json = new JSONObject(str);

                    if (json.optBoolean("status")) {
                        editorUpdateGCM.putBoolean("sendFirebaseToken", true);

                        editorUpdateGCM.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }
}
