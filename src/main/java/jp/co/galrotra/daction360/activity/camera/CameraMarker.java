/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package jp.co.galrotra.daction360.activity.camera;

public interface CameraMarker {
}
