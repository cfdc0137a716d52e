/*
 * init reads the current network type and registers a connectivity broadcast receiver. Every
 * broadcast rereads the active network. Only when its type differs from the stored one does it
 * call each registered listener with connected, disconnected or type-changed. Listener
 * registration is synchronized on the manager.
 */
package com.ksyun.media.rtc.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the device's connectivity and tells its listeners when the network comes up, goes down
 * or changes type.
 */
public class RtcSdkManager {
    public static final int NETWORK_NONE = -1;

    public interface NetworkListener {
        void onNetworkConnected();
        void onNetworkTypeChanged();
        void onNetworkDisconnected();
    }

    private static final RtcSdkManager INSTANCE = new RtcSdkManager();
    private final List<NetworkListener> listeners = new ArrayList<>();
    private Context context;
    private int networkType = NETWORK_NONE;

    public static RtcSdkManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Only the first init counts; later calls, with any context, are ignored.
        if (this.context != null) {
            return;
        }
        this.context = context;
        // Read before registering, so a first broadcast that reports the same network notifies
        // nobody.
        networkType = readNetworkType();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectivityChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The ConnectivityManager type of the active network, or NETWORK_NONE.
     */
    public int getNetworkType() {
        return networkType;
    }

    public synchronized void addNetworkListener(NetworkListener listener) {
        // Null and already-added listeners are ignored, so each listener is called once per
        // change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeNetworkListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    private int readNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as NETWORK_NONE.
        return info != null && info.isConnected() ? info.getType() : NETWORK_NONE;
    }

    private void onConnectivityChanged() {
        int old = networkType;
        networkType = readNetworkType();
        // Example: Wi-Fi to mobile gives two different ConnectivityManager types, so listeners get
        // onNetworkTypeChanged. A lost network gives NETWORK_NONE and onNetworkDisconnected, and
        // NETWORK_NONE to Wi-Fi gives onNetworkConnected.
        if (old == networkType) {
            return;
        }
        List<NetworkListener> copy;
        // The list is copied under the lock and called outside it, so a listener may add or remove
        // listeners during its callback.
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (NetworkListener l : copy) {
            if (networkType == NETWORK_NONE) {
                l.onNetworkDisconnected();
            } else if (old == NETWORK_NONE) {
                l.onNetworkConnected();
            } else {
                l.onNetworkTypeChanged();
            }
        }
    }
}
