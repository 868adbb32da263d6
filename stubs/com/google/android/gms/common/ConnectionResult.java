// Stand-in for Play services' ConnectionResult: why a client could not connect (never happens here).
package com.google.android.gms.common;

public final class ConnectionResult {
}
