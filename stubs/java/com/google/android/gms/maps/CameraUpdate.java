// Stand-in for Google Maps (com.google.android.gms.maps), which is a map renderer and a remote
// service that cannot run here. Only the members that the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either a target with a zoom level, or bounds to fit with a padding in pixels.
 * Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The point the camera looks at: the target, or the centre of the bounds.
     */
    public LatLng getTarget() {
        return bounds != null ? bounds.getCenter() : target;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Null for a move to a single point.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
