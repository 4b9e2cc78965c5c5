/*
 * List adapter showing each settings string on a single-line text row.
 */
package com.belvoria.prophawk.setting.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SettingAdapter extends ArrayAdapter<String> {

    public SettingAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
