// Stand-in for Google Play services ConnectionResult: the type handed to
// OnConnectionFailedListener. The stand-in client never fails to connect, so it carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
