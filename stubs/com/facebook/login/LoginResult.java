// Stand-in for the Facebook SDK (a sign-in service that is not rebuilt): a successful sign-in.
package com.facebook.login;

public class LoginResult {
}
