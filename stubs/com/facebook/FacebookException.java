// Stand-in for the Facebook SDK (a sign-in service that is not rebuilt): the error type of the sign-in callback.
package com.facebook;

public class FacebookException extends RuntimeException {
}
