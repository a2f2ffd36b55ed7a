// Stand-in for Google Maps (com.google.android.gms.maps), which is a map renderer and a remote
// service that cannot run here. Only the members that the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map object that MapFragment hands out. It draws nothing: it keeps the padding, the markers,
 * the polylines and the camera moves it is given, in order, so that they can be read back.
 */
public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<CameraUpdate> cameraMoves = new ArrayList<>();

    GoogleMap() {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraMoves.add(update);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * Left, top, right, bottom.
     */
    public int[] getPadding() {
        return padding.clone();
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public List<CameraUpdate> getCameraMoves() {
        return Collections.unmodifiableList(cameraMoves);
    }

    /**
     * The last camera move, or null before the first one.
     */
    public CameraUpdate getCamera() {
        return cameraMoves.isEmpty() ? null : cameraMoves.get(cameraMoves.size() - 1);
    }
}
