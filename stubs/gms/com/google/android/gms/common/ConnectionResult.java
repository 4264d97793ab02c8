/*
 * Stand-in for Google Play services' ConnectionResult (not served by the registries here):
 * only the type that DrawWatchFace names.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
