/*
 * Static helpers shared across screens. A private SharedPreferences file named "AMA" holds string
 * preferences, the signed-in user ID and a Gson snapshot of the LocationStore singleton; the other
 * helpers build dialogs, date strings, notifications, distance text and server URLs from
 * API.IMAGE_URL. User_ID is process-wide state that LoadStringPreferences refreshes whenever the
 * "User_ID" key is read with a non-empty value. setLocationObject writes the singleton as JSON and
 * getLocationObject reads it back into that same instance instead of creating a new object.
 */
package com.belvoria.prophawk.Utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.location.LocationStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AMA {

    /**
     * Empty means no user is signed in; Login and LoadStringPreferences fill it.
     */
    public static String User_ID = "";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * One channel id for every notification posted by showNotification.
     */
    private static final String CHANNEL_ID = "AMA";

    /**
     * Every preference helper goes through this one file, so a key written by one helper can be
     * read by any other.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("AMA", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing for a null context or a finishing activity, because a dialog on an activity
     * being torn down has no window to attach to.
     */
    public static void showAlert(Context context, String message) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return;
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Returns null rather than throwing for malformed or null text, so callers must check for
     * null.
     */
    public static JSONObject getJson(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            Log.e("getJson", "not JSON: " + json);
            return null;
        }
    }

    /**
     * Only logs; the user sees nothing. A null body is logged as "no response".
     */
    public static void showErrorRequestFailed(byte[] responseBody, Throwable error) {
        Log.e("RequestFailed", responseBody == null ? "no response" : new String(responseBody), error);
    }

    public static void SaveStringPreferences(String key, String value, Context context) {
        // apply writes to disk in the background, but a read made right afterwards already sees
        // the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String LoadStringPreferences(String key, Context context) {
        // A missing key yields "", never null.
        String value = prefs(context).getString(key, "");
        // Reading "User_ID" also updates the static field, but an empty stored value leaves the
        // field as it was.
        if (key.equals("User_ID") && !value.isEmpty())
            User_ID = value;
        return value;
    }

    public static void RemovePreference(String key, Context context) {
        prefs(context).edit().remove(key).apply();
    }

    public static String getDate(String format) {
        // A null format falls back to yyyy-MM-dd; Locale.US keeps ASCII digits whatever the device
        // locale.
        return new SimpleDateFormat(format == null ? DATE_FORMAT : format, Locale.US).format(new Date());
    }

    public static String getCurrentTime(String format) {
        return new SimpleDateFormat(format == null ? TIME_FORMAT : format, Locale.US).format(new Date());
    }

    public static void showdatepicker(final EditText editText, Activity activity) {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        final Calendar calendar = Calendar.getInstance();
        try {
            // If the field holds no parseable yyyy-MM-dd date, the calendar stays at the current
            // time and the picker opens on today.
            calendar.setTime(sdf.parse(editText.getText().toString()));
        } catch (ParseException e) {
            Log.e("showdatepicker", "no date in field, using today");
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The dialog's month is zero-based like Calendar's, so it passes through
                // unchanged.
                calendar.set(year, month, day);
                editText.setText(sdf.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either the GPS or the network provider is on; a missing manager counts as off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void showSettingAlert(final Context context) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle("Location is off")
                .setMessage("Please enable location services to continue.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static Gson locationGson() {
        // A fresh Gson on each call. The InstanceCreator makes Gson fill the existing
        // LocationStore singleton instead of constructing a new one, serializeNulls writes null
        // fields out as well, and Location objects go through LocationAdapter.
        return new GsonBuilder().serializeNulls()
                .registerTypeAdapter(LocationStore.class, new InstanceCreator<LocationStore>() {
                    @Override
                    public LocationStore createInstance(Type type) {
                        return LocationStore.getInstance();
                    }
                })
                .registerTypeAdapter(Location.class, new LocationAdapter())
                .create();
    }

    public static synchronized void getLocationObject(Context context) {
        // The fromJson result is discarded on purpose: the data lands in the singleton through the
        // InstanceCreator. With nothing saved the singleton is left untouched.
        String json = prefs(context).getString("locationInfo", null);
        if (json != null)
            locationGson().fromJson(json, LocationStore.class);
    }

    public static synchronized void setLocationObject(Context context) {
        prefs(context).edit().putString("locationInfo", locationGson().toJson(LocationStore.getInstance())).apply();
    }

    public static void openPDFUrl(Context context, String tableName, String bidId) {
        // For example tableName "bids" and bidId "42" give IMAGE_URL followed by
        // "pdf/bids/42.pdf", opened by whatever app handles the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(API.IMAGE_URL + "pdf/" + tableName + "/" + bidId + ".pdf"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showAlert(context, "No application found to open the PDF.");
        }
    }

    public static void imageDialog(Context context, String path) {
        final Dialog dialog = new Dialog(context);
        ImageView imageView = new ImageView(context);
        // Keeps the picture's aspect ratio; a tap on the image or outside the dialog closes it.
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        dialog.setCanceledOnTouchOutside(true);
        Picasso.get().load(API.IMAGE_URL + path).into(imageView);
        dialog.show();
    }

    public static boolean isValidEmail(String email) {
        // Null or empty input is rejected before the pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getAttributeString(Context context, HashMap<String, String> map, List<String> keys,
                                            List<String> labels, List<String> separators) {
        StringBuilder sb = new StringBuilder();
        // Joins "label : value" pairs, with separators.get(i) between pair i and pair i+1, so
        // labels must match keys in length and separators need at least keys.size()-1 entries.
        // keys [beds, baths], labels [Beds, Baths], separators [", "] and map {beds=3} give "Beds
        // : 3, Baths : ".
        for (int i = 0; i < keys.size(); i++) {
            String value = map.get(keys.get(i));
            sb.append(labels.get(i)).append(" : ").append(value == null ? "" : value);
            if (i < keys.size() - 1)
                sb.append(separators.get(i));
        }
        return sb.toString();
    }

    public static String stringifyDistance(float metres) {
        // 1609.344 metres make a mile, and anything under 0.1 mile is shown in feet: 100 m is
        // 0.062 miles, so it becomes round(328.084) = "328 ft", while 500 m gives "0.31 miles".
        double miles = metres / 1609.344;
        if (miles < 0.1)
            return Math.round(metres * 3.28084) + " ft";
        return String.format(Locale.US, "%.2f miles", miles);
    }

    public static void showNotification(Context context, String message, String title, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from Android 8 on; creating one again with the same id does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        // Posting with an id already in use replaces that notification, and auto-cancel removes it
        // when tapped.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Keeps only provider, latitude and longitude, so a restored Location has no time, accuracy or
     * altitude.
     */
    private static class LocationAdapter implements JsonSerializer<Location>, JsonDeserializer<Location> {
        @Override
        public JsonElement serialize(Location src, Type type, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("provider", src.getProvider());
            o.addProperty("lat", src.getLatitude());
            o.addProperty("lng", src.getLongitude());
            return o;
        }

        @Override
        public Location deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            // All three keys must be present; a missing key makes o.get return null and the call
            // throws.
            Location location = new Location(o.get("provider").getAsString());
            location.setLatitude(o.get("lat").getAsDouble());
            location.setLongitude(o.get("lng").getAsDouble());
            return location;
        }
    }
}
