// Stand-in for Google Play services (a sign-in service that is not rebuilt): names an API added to a client.
package com.google.android.gms.common.api;

public final class Api {
}
