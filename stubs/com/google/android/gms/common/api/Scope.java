// Stand-in for Google Play services (a sign-in service that is not rebuilt): a requested scope, not needed here.
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String scopeUri) {
    }
}
