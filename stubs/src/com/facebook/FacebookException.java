// Stand-in for the Facebook SDK (sign-in service): FacebookException.
package com.facebook;

public class FacebookException extends RuntimeException {
}
