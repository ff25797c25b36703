/*
 * Stand-in for Google Play services (not served by any registry here; push messaging is a
 * service these machines lack): only the constant Authenticate checks.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
