package jp.co.galrotra.daction360.util.device;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Receives the camera's event datagrams on the local port that SessionOpen names. A datagram of
 * 64, 68 or 80 bytes is a status record, handed on as a DeviceInfo through onPacket; one that
 * starts with the JPEG marker FF D8 is a preview or playback frame (onType2Received); anything
 * else goes to onType3Received. Listeners are called on the receiving thread.
 */
public class UdpReceiver {
    private static final String TAG = "UdpReceiver";

    public interface UdpEventListener {
        void onError(Exception e);

        void onPacket(DeviceInfo info);

        void onType2Received(byte[] data);

        void onType3Received(byte[] data);
    }

    private volatile UdpEventListener listener;
    private DatagramSocket socket;

    public UdpReceiver(UdpEventListener listener) {
        this.listener = listener;
    }

    public UdpReceiver(Context context, UdpEventListener listener) {
        this(listener);
    }

    protected int getPort() {
        // The port CameraConnection sends in SessionOpen.
        return 34001;
    }

    public void setListener(UdpEventListener listener) {
        this.listener = listener;
    }

    /**
     * Binds the port and starts the receiving thread. The port is bound with reuse, since the
     * camera tab and the settings screen bind it one after the other.
     */
    public synchronized void start() {
        if (socket != null) return;
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(getPort()));
        } catch (SocketException e) {
            AppLog.error(TAG, "bind: " + e);
            socket = null;
            if (listener != null) listener.onError(e);
            return;
        }
        final DatagramSocket receiving = socket;
        new Thread(() -> receive(receiving), TAG).start();
    }

    private void receive(DatagramSocket receiving) {
        byte[] buffer = new byte[65536];
        while (!receiving.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                receiving.receive(packet);
            } catch (Exception e) {
                // Closing the socket ends the loop; other failures are reported.
                if (!receiving.isClosed() && listener != null) listener.onError(e);
                continue;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            UdpEventListener current = listener;
            if (current == null) continue;
            if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
                current.onType2Received(data);
            } else if (data.length == 64 || data.length == 68 || data.length == 80) {
                current.onPacket(new DeviceInfo(data));
            } else {
                current.onType3Received(data);
            }
        }
    }

    public synchronized void stopReceiving() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void close() {
        stopReceiving();
    }
}
