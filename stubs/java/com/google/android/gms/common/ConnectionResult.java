/* Stand-in for Play services' ConnectionResult: the stand-in client never fails, so it is never made. */
package com.google.android.gms.common;

/**
 * Empty here, while Play services' ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
