// Stand-in for Fabric (a crash-reporting service that is not rebuilt): does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
