// Stand-in for the image picker library (not served here): a small picker of image files under Pictures and DCIM that reports their paths.
package net.yazeed44.imagepicker.util;

import android.content.Context;
import android.content.Intent;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.util.ArrayList;

/**
 * Stores the listener in a static field and starts PickerActivity with the theme and limit; the
 * limit defaults to Integer.MAX_VALUE.
 */
public class Picker {

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    static PickListener listener;
    private final Builder builder;

    private Picker(Builder builder) {
        this.builder = builder;
    }

    public void startActivity() {
        listener = builder.listener;
        builder.context.startActivity(new Intent(builder.context, PickerActivity.class)
                .putExtra("theme", builder.theme).putExtra("limit", builder.limit));
    }

    public static class Builder {
        private final Context context;
        private final PickListener listener;
        private final int theme;
        private int limit = Integer.MAX_VALUE;

        public Builder(Context context, PickListener listener, int theme) {
            this.context = context;
            this.listener = listener;
            this.theme = theme;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
