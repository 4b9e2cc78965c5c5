// Stand-in for Google+ (a sign-in service that is not rebuilt): only the API name the client adds.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api();
}
