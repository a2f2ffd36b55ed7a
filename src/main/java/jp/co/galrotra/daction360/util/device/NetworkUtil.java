/*
 * Decides whether the device can reach the network. isConnected asks ConnectivityManager for an
 * active, connected network, and isOnline then also requires hasDnsServer to find a usable DNS
 * server.
 */
package jp.co.galrotra.daction360.util.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.InetAddress;
import java.util.List;

public class NetworkUtil {

    public static boolean hasDnsServer(Context context) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT < 21) {
            ret = true;
        } else {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
            if (manager != null) {
                Network[] networks = manager.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo info = manager.getNetworkInfo(network);
                    if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                        LinkProperties prop = manager.getLinkProperties(network);
                        if (prop == null) {
                            continue;
                        }
                        List<InetAddress> dnsServers = prop.getDnsServers();
                        if (dnsServers != null) {
                            for (int i = 0; i < dnsServers.size(); i++) {
                                String address = prop.getDnsServers().get(i).toString();
                                if (address.equals("0.0.0.0") ||
                                    address.equals("/0.0.0.0") || address.equals("")) {
                                    // 不正なDNS
                                } else {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public static boolean isOnline(Context context) {
        boolean ret = isConnected(context);
        if (ret) {
            ret = hasDnsServer(context);
        }
        return ret;
    }

    /**
     * Returns false when the connectivity service or the active network is missing.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = null;
        if (cm != null) {
            net = cm.getActiveNetworkInfo();
        }
        if (net != null && net.isConnected()) {
            return true;
        }
        return false;
    }

}
