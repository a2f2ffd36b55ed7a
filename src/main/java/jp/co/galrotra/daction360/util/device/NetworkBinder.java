/*
 * Watches for Wi-Fi networks and binds the whole process to one when it becomes available, so
 * sockets created afterwards use it. It forwards availability and loss to an optional listener.
 * The callback is registered in the constructor. On loss the binder clears the process binding and
 * unregisters itself, so no further events arrive after the first loss. The owner can also call
 * unregister() to release both the binding and the callback.
 */
package jp.co.galrotra.daction360.util.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

/**
 * Wi-Fiネットワークにプロセスを結び付け、接続状態をリスナーへ通知するクラス
 */

public class NetworkBinder {

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback callback;
    private NetworkListener listener;

    public interface NetworkListener {
        void onAvailable(Network n);
        void onLost(Network n);
    }

    public NetworkBinder(Context context, NetworkListener listener) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
        // listener is assigned first, so a callback that fires right after registration already
        // sees it.
        registerCallback();
    }

    private void registerCallback() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only networks with the Wi-Fi transport trigger this callback.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network n) {
                super.onAvailable(n);

                // プロセスをこのネットワークに結び付ける
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager.bindProcessToNetwork(n);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(n);
                }
                if (listener != null) {
                    listener.onAvailable(n);
                }
            }

            @Override
            public void onLost(Network n) {
                super.onLost(n);
                // 接続が途切れたら登録を解除
                unregister();
                if (listener != null) {
                    listener.onLost(n);
                }
            }
        };
        try {
            connectivityManager.registerNetworkCallback(request, callback);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void unregister() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The binding is cleared only if one exists, but the callback is unregistered in
            // either case.
            Network n = connectivityManager.getBoundNetworkForProcess();
            if (n != null) {
                connectivityManager.bindProcessToNetwork(null);
            }
        } else {
            Network n = ConnectivityManager.getProcessDefaultNetwork();
            if (n != null) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
        if (callback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

}
