/*
 * Listens for UDP events by extending UdpReceiver, supplying its port through getPort and passing
 * the constructor's listener up to the superclass. connect then installs a different listener
 * through setListener, replacing the one given at construction.
 */
package jp.co.galrotra.daction360.util.device;

import android.content.Context;

public class CameraClient extends UdpReceiver {

    @Override
    protected int getPort() {
        return 34001;
    }

    public CameraClient(Context context, UdpEventListener listener) {
        super(listener);
    }

    public void connect() {
        super.setListener(new UdpEventListener() {
            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onPacket(DeviceInfo device) {

            }

            @Override
            public void onType2Received(byte[] data) {

            }

            @Override
            public void onType3Received(byte[] data) {

            }
        });
    }
}
