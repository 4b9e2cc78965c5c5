/*
 * Test helpers for the drive list screens, driven through Robolectric. They set the GPS fix that
 * the location service reports, read list rows and grid items as text, click them, and run one
 * photo through the camera and upload path. Each action that starts work ends with Flow.until or
 * Flow.idle, so the next read sees the result. Rows and cells are read by inflating a fresh view
 * from the adapter with getView(i, null, parent), so every adapter position can be read, not just
 * the views the widget holds.
 */
package com.belvoria.prophawk.driveList;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.camera.NewCamera;
import com.belvoria.prophawk.propertyInfo.Owned;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the drive list tests: the device's location fix (the host's part), list rows and grid buttons. */
public final class Drives {
    /**
     * Only static helpers, so no instances are made.
     */
    private Drives() {}

    /**
     * Sets the GPS provider to enabled and always disables the network provider, so any fix can
     * come only from GPS. When lat is null, no last-known location is stored and lng is ignored.
     * Otherwise lng must also be non-null, because it is unboxed for setLongitude.
     */
    public static void location(boolean enabled, Double lat, Double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        if (lat == null) return;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A Location built this way has time 0 until it is set, so it gets the current clock
        // instead.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Runs a user action and waits until the list shows a new answer. */
    public static void reload(ListView list, Runnable action) {
        // The check compares adapters by identity. The wait ends only when the screen installs a
        // different adapter object, and new data put into the old adapter never satisfies it.
        Adapter old = list.getAdapter();
        action.run();
        Flow.until(() -> list.getAdapter() != old);
        // After the swap, Flow.idle(200) lets follow-up work on the new list run before the caller
        // reads it.
        Flow.idle(200);
    }

    /**
     * Each row's Flow.texts output is followed by '|', so two rows A and B give "A|B|". The
     * adapter is checked for null on every pass, so a list without one yields an empty string.
     */
    public static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            sb.append(Flow.texts(list.getAdapter().getView(i, null, list))).append("|");
        return sb.toString();
    }

    /**
     * Returns the index of the first row whose texts contain text as a substring, so a short text
     * also matches a longer row. Throws an AssertionError if no row matches. Unlike rows, this
     * needs a non-null adapter.
     */
    public static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Flow.texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        throw new AssertionError("no row " + text);
    }

    public static void open(ListView list, String text) {
        int i = row(list, text);
        // Goes through the list's item-click path with the freshly inflated row as the view and 0
        // as the id, then idles so the screen change can run.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        Flow.idle(50);
    }

    /**
     * Returns the grid items in adapter order, each followed by a comma, e.g. "A,B,".
     */
    public static String buttons(Fragment f) {
        GridView grid = (GridView) f.getView().findViewById(R.id.gridView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) sb.append(grid.getAdapter().getItem(i)).append(",");
        return sb.toString();
    }

    /**
     * Needs an exact equals match on the item, unlike the substring match in row. The click lands
     * on the ripple_login view inside that cell. Throws if no item matches.
     */
    public static void tap(Fragment f, String label) {
        GridView grid = (GridView) f.getView().findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (!label.equals(grid.getAdapter().getItem(i))) continue;
            Flow.click(grid.getAdapter().getView(i, null, grid), R.id.ripple_login);
            Flow.idle(50);
            return;
        }
        throw new AssertionError("no button " + label);
    }

    /** Takes one photo with the app's camera screen for the Picture App and saves it; returns the upload's message. */
    public static String photo(HomeActivity home, Fragment pictures, String desc) {
        // The image tap is made only once the pictures screen is visible, because that tap asks
        // the home activity to start the camera for a result.
        Flow.until(() -> pictures.getView().getVisibility() == View.VISIBLE);
        Flow.click(pictures.getView(), R.id.image);
        Owned.photo(0);
        // Robolectric records the camera start instead of running it, so the camera activity is
        // built by hand from the recorded intent.
        ShadowActivity.IntentForResult shot = shadowOf(home).getNextStartedActivityForResult();
        NewCamera camera = Robolectric.buildActivity(NewCamera.class, shot.intent).setup().get();
        Flow.click(camera.findViewById(R.id.button1));
        File dir = new File(Environment.getExternalStorageDirectory(), "MyCameraApp");
        // The capture counts as done once the first file in the folder has non-zero length.
        // listFiles is null while the folder does not exist, hence the null check.
        Flow.until(() -> dir.listFiles() != null && dir.listFiles().length > 0 && dir.listFiles()[0].length() > 0);
        Flow.idle(50);
        Flow.click(camera.findViewById(R.id.ok));
        // The camera's result intent is delivered to the home activity under the recorded request,
        // as if the camera had returned with RESULT_OK.
        shadowOf(home).receiveResult(shot.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Flow.type(pictures.getView(), R.id.desc, desc);
        Flow.click(pictures.getView(), R.id.ripple_login);
        String msg = Owned.upload();
        Flow.idle(50);
        return msg;
    }

    /** Paths of the pictures a drive report grid shows. */
    public static String grid(Fragment report) {
        GridView grid = (GridView) report.getView().findViewById(R.id.gridView);
        // The adapter is only set once the report has loaded, so reading the count earlier would
        // fail on null.
        Flow.until(() -> grid.getAdapter() != null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Only items that are Maps contribute. Their "path" entry is appended with a trailing
            // comma, and items of any other type are skipped.
            if (item instanceof java.util.Map) sb.append(((java.util.Map<?, ?>) item).get("path")).append(",");
        }
        return sb.toString();
    }

    /**
     * Returns the first child of the map view container, or null when the container has no
     * children.
     */
    public static View infoWindow(Fragment map) {
        return ((android.view.ViewGroup) map.getView().findViewById(R.id.map)).getChildAt(0);
    }
}
