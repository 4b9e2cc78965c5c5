/*
 * Tests the add-property form reached from Search's add_property button. A complete save as agent
 * must make the property searchable with its chosen status and store it with the picked date,
 * status, commission and the agent's user id. The saved property must then show on Property On
 * Map, where tapping its marker opens its details. An incomplete save must alert for the first
 * field still missing, in form order. form() opens Search through Props.open, taps the button and
 * returns the view of the AddPropertyFragment then on top.
 */
package com.belvoria.prophawk.propertyInfo;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.driveList.Drives;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddPropertyFragmentTest {
    static View form(HomeActivity home) {
        Search s = Props.open(home);
        Flow.click(s.getView(), R.id.add_property);
        Flow.idle(50);
        return ((AddPropertyFragment) Flow.top(home)).getView();
    }

    @Test
    public void savedPropertyIsFoundInTheList() {
        HomeActivity home = Flow.home("agent", "agent123");
        View f = form(home);
        // nanoTime makes the address unique, so the search can match only this run's property.
        String address = "42 Quail Run " + System.nanoTime();
        Flow.type(f, R.id.address, address);
        Flow.type(f, R.id.city, "Austin");
        Flow.type(f, R.id.state, "TX");
        Flow.type(f, R.id.zip, "78746");
        Flow.type(f, R.id.salesPrice, "250000");
        Flow.click(f, R.id.date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so the field shows the month one higher than the
        // value passed.
        picker.updateDate(2019, 7, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.idle(50);
        assertEquals("2019-08-09", ((EditText) f.findViewById(R.id.date)).getText().toString());
        ((Spinner) f.findViewById(R.id.year)).setSelection(3);
        ((Spinner) f.findViewById(R.id.status)).setSelection(3);
        ((Spinner) f.findViewById(R.id.salesCommission)).setSelection(2);
        // Before saving, the year and status spinners are set to position 3 and the commission
        // spinner to position 2. The backend row must then hold status_id 3 and commission 3.5.
        Flow.click(f, R.id.save);
        Flow.until(() -> Flow.top(home) instanceof Search);

        Search s = (Search) Flow.top(home);
        Flow.settle();
        Props.search(s, address);
        // The wait ends only when the address column lists exactly this one address, not while
        // other rows still show.
        Flow.until(() -> Props.column(s, "property_location_address").equals(Arrays.asList(address)));
        assertEquals("Listed", Props.column(s, "status_name").get(0));
        JsonObject p = Flow.backend().find("properties", "property_location_address", address);
        assertEquals("2019-08-09", p.get("purchase_date").getAsString());
        assertEquals("3", p.get("status_id").getAsString());
        assertEquals("3.5", p.get("real_estate_commission").getAsString());
        // The stored owner id must be that of the agent account that saved the property.
        assertEquals("3", p.get("user_id").getAsString());

        // placed where the seed property of its zip stands, it shows on Property On Map and opens its details
        Drives.location(true, 30.29, -97.79);
        Fragment map = Flow.menu(home, "Property On Map");
        // mMap is private to the map fragment, so it is read by reflection until it exists and has
        // markers.
        Flow.until(() -> ReflectionHelpers.getField(map, "mMap") != null && !((GoogleMap) ReflectionHelpers.getField(map, "mMap")).getMarkers().isEmpty());
        GoogleMap g = ReflectionHelpers.getField(map, "mMap");
        Marker added = null;
        // The saved property's marker is picked out by the exact coordinates it is expected to
        // carry.
        for (Marker m : g.getMarkers())
            if (m.getPosition().latitude == 30.2904 && m.getPosition().longitude == -97.7898) added = m;
        g.tapMarker(added);
        Flow.idle(50);
        assertEquals(p.get("property_id").getAsString(), ((PropertyDetails) Flow.top(home)).getArguments().getString("p_id"));
    }

    @Test
    public void starredFieldsAndEverySpinnerAreRequired() {
        View f = form(Flow.home("agent", "agent123"));
        // Each step first fills the field named in its second column, then saves, and expects the
        // alert for the next field still missing. For example, step 2 fills address and expects
        // the City alert.
        String[][] steps = {{"Please enter Address", null}, {"Please enter City", "address"}, {"Please enter State", "city"},
                {"Please enter Zip", "state"}, {"Please choose Year build", "zip"}, {"Please choose Status*", "year"},
                {"Please choose Sales Commission", "status"}};
        for (String[] step : steps) {
            // The two spinners are set to position 1 instead of being typed into. Every other
            // named field gets "x1", with its id found through getIdentifier from the step's name.
            if ("year".equals(step[1]) || "status".equals(step[1]))
                ((Spinner) f.findViewById("year".equals(step[1]) ? R.id.year : R.id.status)).setSelection(1);
            else if (step[1] != null)
                Flow.type(f, f.getResources().getIdentifier(step[1], "id", f.getContext().getPackageName()), "x1");
            Flow.click(f, R.id.save);
            assertEquals(step[0], Flow.waitAlert());
        }
    }
}
