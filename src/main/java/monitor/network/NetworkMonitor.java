/*
 * Turns connectivity broadcasts into calls on one static listener list. Nothing is heard until
 * registerReceiver() has been called. From then on, each broadcast classifies the active network
 * with getType() and tells every listener either onNetworkLost, when nothing is connected, or
 * onNetworkChanged with the type. The list copies itself on each write, so a listener added during
 * a delivery is first told at the next broadcast.
 */
package monitor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mob.adsdk.util.net.NetworkType;

import sdk.net.NetworkListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches connectivity broadcasts and tells its listeners of each change or loss. */
public class NetworkMonitor extends BroadcastReceiver {

    public static final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("deprecation")
    public static void registerReceiver(Context context) {
        // Each call registers another receiver instance, and each instance walks the same static
        // list, so every registration adds one more call per broadcast to each listener.
        context.registerReceiver(new NetworkMonitor(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("deprecation")
    public static NetworkType getType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service, no active network, or a network not yet connected all count as NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        // Any other transport, such as Ethernet, is OTHER.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NetworkType.MOBILE : NetworkType.OTHER;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkType type = getType(context);
        for (NetworkListener listener : listeners) {
            if (type == NetworkType.NONE) {
                listener.onNetworkLost(context);
            } else {
                listener.onNetworkChanged(context, type);
            }
        }
    }
}
