/*
 * Holds the tracking state shared by the location service and its listener in one process-wide
 * mutable instance: the last fix, pending log entries, distances and timecard details. getInstance
 * creates the instance lazily with an empty entry list. remove drops it, so the next getInstance
 * starts again with zero distance and no timecard.
 */
package com.belvoria.prophawk.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationStore {

    private static LocationStore instance=null;
    public Location oldLoc;
    public ArrayList<HashMap<String,String>> locations;
    public int interval;
    /**
     * Metres gathered since the last successful upload; total_distance keeps growing across
     * uploads.
     */
    public float distance;
    public float total_distance;
    /**
     * Null means no timecard is active, and saveInfo then does nothing.
     */
    public String timecardID;
    public String user_id;
    public String cin_time;
    public int sposition;
    public String p_id;
    public String p_name;
    public String c_name;
    public String catergory_id;



    private LocationStore()
    {

    }

    public static LocationStore getInstance() {

        if(instance==null)
        {
            instance=new LocationStore();
            // Only locations is set up here; the other fields keep their defaults of null and
            // zero.
            instance.locations = new ArrayList<>();
        }
        return instance;
    }

    public static void remove()
    {
        instance=null;
    }
}
