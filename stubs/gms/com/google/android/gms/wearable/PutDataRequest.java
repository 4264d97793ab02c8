/*
 * Stand-in for Google Play services' PutDataRequest (not served by the registries here):
 * only the type that DrawWatchFace names.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
}
