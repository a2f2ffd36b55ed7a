// Stand-in for Google Maps (com.google.android.gms.maps), which is a map renderer and a remote
// service that cannot run here. Only the members that the app calls.
package com.google.android.gms.maps;

/**
 * Called by MapFragment once its map object is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
