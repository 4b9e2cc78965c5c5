/*
 * Plain one-line-per-string list adapter whose whole contents are replaced at once.
 */
package com.belvoria.prophawk.drawer;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class DayOnsiteAdapter extends ArrayAdapter<String> {

    public DayOnsiteAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    public void reloadData(ArrayList<String> data) {
        // Clears first so reloading adds to nothing; duplicates within data are kept.
        clear();
        addAll(data);
    }
}
