/*
 * Callback reporting either a chosen camera listener or a cancelled choice.
 */
package jp.co.galrotra.daction360.activity;

public interface SelectionListener {
    void onItemSelected(CameraConnection.CameraListener cameraListener);
    void onCancel();
}
