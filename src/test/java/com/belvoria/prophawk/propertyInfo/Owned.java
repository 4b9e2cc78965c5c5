package com.belvoria.prophawk.propertyInfo;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** A new property of the admin's, with the contractor as its service tech, opened on its details page. */
public final class Owned {
    public final String id, address = "77 " + UUID.randomUUID().toString().substring(0, 8) + " Inspect Ln";
    public final HomeActivity home = Flow.home("admin", "admin123");
    public final PropertyDetails details;

    public Owned() {
        JsonObject p = new JsonObject();
        id = String.valueOf(Flow.backend().nextId("properties"));
        p.addProperty("property_id", id);
        p.addProperty("user_id", "1");
        p.addProperty("assigned_user_id", "2");
        p.addProperty("property_location_address", address);
        p.addProperty("status_id", "1");
        p.addProperty("status_name", "Purchased");
        Flow.backend().table("properties").add(p);
        details = Props.details(home, address);
    }

    /** Opens the property's details page again through the menu and the list. */
    public PropertyDetails reopen() {
        return Props.details(home, address);
    }

    /** Taps a button of the details page and returns the screen it opened. */
    public Fragment tap(String label) {
        GridView g = details.listView;
        Flow.click(g.getAdapter().getView(Arrays.asList(details.values).indexOf(label), null, g), R.id.ripple_login);
        Flow.idle(50);
        return Flow.top(home);
    }

    /** Chooses an item of the "Photo" dialog (Take Photo, Choose from Gallery). */
    public static void photo(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        Flow.idle(20);
    }

    /** Runs the upload service the screen started (the host's part) and returns the message it shows. */
    public static String upload() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ShadowToast.reset();
        Robolectric.buildIntentService(com.belvoria.prophawk.Utils.UploadFiles.class, i).create().handleIntent();
        Flow.until(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals("Uploading images..."));
        return ShadowToast.getTextOfLatestToast();
    }

    public List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : Flow.backend().table(table))
            if (String.valueOf(e.getAsJsonObject().get("property_id")).equals('"' + id + '"')) out.add(e.getAsJsonObject());
        return out;
    }

    public static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0; ) out.write(c);
            return out.toByteArray();
        }
    }

    /** A small JPEG as a device's camera or gallery holds it (made on the host). */
    public static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), jpeg()).toFile();
    }
}
