/*
 * Callbacks for a change of network type and for losing the network.
 */
package sdk.net;

import android.content.Context;

import com.mob.adsdk.util.net.NetworkType;

public interface NetworkListener {

    void onNetworkChanged(Context context, NetworkType type);

    void onNetworkLost(Context context);
}
