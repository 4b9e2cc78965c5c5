// Stand-in for the Facebook SDK (a sign-in service that is not rebuilt): the sign-in behaviour the code picks.
package com.facebook.login;

public enum LoginBehavior {
    WEB_ONLY
}
