/*
 * Marker interface with no members; FirmwareUpdater implements it.
 */
package jp.co.galrotra.daction360.activity;

public interface CameraTarget {
}
