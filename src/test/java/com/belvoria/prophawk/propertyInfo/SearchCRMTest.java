/*
 * Runs one flow end to end as the agent user: it searches CRM Properties by name and opens the
 * single match in PictureApp, then takes one photo with NewCamera. It then sets a known GPS
 * location, types a description, saves, runs the UploadFiles service and finds the stored picture
 * row by that description.
 */
package com.belvoria.prophawk.propertyInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.PictureApp.PictureApp;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.UploadFiles;
import com.belvoria.prophawk.camera.NewCamera;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchCRMTest {
    @Test
    public void searchByNameThenTakePhotosWhoseUploadIsStored() throws Exception {
        HomeActivity home = Flow.home("agent", "agent123");
        SearchCRM crm = (SearchCRM) Flow.menu(home, "CRM Properties");
        SearchView box = (SearchView) crm.getView().findViewById(R.id.searchView1);
        ListView list = (ListView) crm.getView().findViewById(R.id.listview);
        // The second query replaces the first, so only results for "oak hollow" may remain in the
        // list.
        box.setQuery("a", false);
        box.setQuery("oak hollow", false);
        Flow.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Flow.idle(300);
        // The count is checked again after Flow.idle(300), so a later result that changed the list
        // would be caught.
        assertEquals(1, list.getAdapter().getCount());
        // The list's items are HashMaps, and the address is read under the "address" key.
        assertEquals("1204 Oak Hollow Dr, Austin, TX 78704", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("address"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Flow.idle(50);
        PictureApp pics = (PictureApp) Flow.top(home);
        // A PictureApp opened from CRM hides its category control.
        assertEquals(View.GONE, pics.getView().findViewById(R.id.category).getVisibility());
        Flow.click(pics.getView(), R.id.image);
        // Item 0 of the latest dialog starts the camera for a result.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult shot = shadowOf(home).getNextStartedActivityForResult();
        NewCamera cam = Robolectric.buildActivity(NewCamera.class, shot.intent).setup().get();
        Flow.click(cam.findViewById(R.id.button1));
        // Waits on NewCamera's private imageList field, read by reflection, until it holds the
        // shot.
        Flow.until(() -> !((List<?>) ReflectionHelpers.getField(cam, "imageList")).isEmpty());
        Flow.click(cam.findViewById(R.id.ok));
        shadowOf(home).receiveResult(shot.intent, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        // The result handed back to the home activity updates PictureApp's count label.
        assertEquals("1 Images selected", ((TextView) pics.getView().findViewById(R.id.total)).getText().toString());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(-97.76);
        // The last known GPS location is set before saving, so the picture is saved with a known
        // position.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // System.nanoTime makes the description unique, so the stored row can be told apart from
        // others in the shared pictures table.
        String desc = "crm front " + System.nanoTime();
        Flow.type(pics.getView(), R.id.desc, desc);
        Flow.click(pics.getView(), R.id.ripple_login);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(UploadFiles.class, upload).create().handleIntent();
        Flow.until(() -> "1 picture uploaded".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject stored = null;
        for (JsonElement e : Flow.backend().table("pictures"))
            if (desc.equals(String.valueOf(e.getAsJsonObject().get("description")).replace("\"", ""))) stored = e.getAsJsonObject();
        // The row is expected to carry property 1, user 3 and a path under "uploads/".
        assertEquals("1", stored.get("property_id").getAsString());
        assertEquals("3", stored.get("user_id").getAsString());
        assertTrue(stored.get("path").getAsString().startsWith("uploads/"));
    }
}
