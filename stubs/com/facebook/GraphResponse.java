// Stand-in for the Facebook SDK (a sign-in service that is not rebuilt): the profile answer's envelope, not read.
package com.facebook;

public class GraphResponse {
}
