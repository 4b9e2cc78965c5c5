// Stand-in for Crashlytics (a crash-reporting service that is not rebuilt): does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
