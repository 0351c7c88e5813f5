/*
 * A receiver that, on each connectivity broadcast, checks the active network and calls one of its
 * two listener methods. register sets the listener before registering, so a broadcast always finds
 * one. unregister must follow a register, because Android throws when asked to unregister a
 * receiver it does not hold.
 */
package com.ralnozo.sdkjar.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells PushService when the network comes up or goes away.
 */
class NetworkMonitor extends BroadcastReceiver {
    interface NetworkListener {
        void onNetworkAvailable();

        void onNetworkLost();
    }

    private final Context context;
    private NetworkListener listener;

    NetworkMonitor(Context context) {
        this.context = context;
    }

    void register(NetworkListener listener) {
        this.listener = listener;
        // The connectivity broadcast is sticky, so the listener hears the current state soon after
        // registering.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not connected yet, counts as lost.
        if (info != null && info.isConnected()) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkLost();
        }
    }
}
