// Stand-in for Google Play services (a sign-in service that is not rebuilt): the client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
