// Stand-in for Fabric (a crash-reporting service that is not rebuilt): a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
