/*
 * One shared instance that turns Android connectivity events into Listener calls in two ways. One
 * is a broadcast receiver per listener and action, which reports the state read from
 * ConnectivityUtils.isConnected. The other is a NetworkCallback per listener, which reports true
 * on onAvailable and false on onLost. The maps remember what was registered so that unregister
 * calls can find it. All methods are synchronized on the instance, and all use the context stored
 * by AssetFiles.init.
 */
package com.inmobi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells listeners when the network comes or goes, through a broadcast of an action or a
 * network callback. A listener is registered once per action and once for callbacks.
 */
public final class ConnectivityMonitor {
    private static final ConnectivityMonitor INSTANCE = new ConnectivityMonitor();
    /**
     * Action to (listener to receiver); an inner map stays even after it empties.
     */
    private final Map<String, Map<Listener, BroadcastReceiver>> receivers = new HashMap<>();
    private final Map<Listener, ConnectivityManager.NetworkCallback> callbacks = new HashMap<>();

    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    public static ConnectivityMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void register(final Listener listener, String action) {
        Map<Listener, BroadcastReceiver> registered = this.receivers.computeIfAbsent(action, k -> new HashMap<>());
        // A repeat registration for the same action is ignored, so the listener is not called
        // twice per broadcast.
        if (registered.containsKey(listener)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's extras are not read; the state is queried afresh, so the value
                // reflects the active network when the broadcast arrives.
                listener.onConnectivityChanged(ConnectivityUtils.isConnected());
            }
        };
        // Registered on the application context, so the receiver lasts until unregister and is not
        // tied to any activity.
        AssetFiles.getContext().registerReceiver(receiver, new IntentFilter(action));
        registered.put(listener, receiver);
    }

    public synchronized void unregister(String action, Listener listener) {
        Map<Listener, BroadcastReceiver> registered = this.receivers.get(action);
        // An unknown action or listener is ignored.
        BroadcastReceiver receiver = registered == null ? null : registered.remove(listener);
        if (receiver != null) {
            AssetFiles.getContext().unregisterReceiver(receiver);
        }
    }

    public synchronized void registerNetworkCallback(final Listener listener) {
        if (this.callbacks.containsKey(listener)) {
            return;
        }
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onConnectivityChanged(true);
            }

            @Override
            public void onLost(Network network) {
                listener.onConnectivityChanged(false);
            }
        };
        // The request uses the builder's default capabilities; callbacks come per matching
        // network, so losing one of two networks still reports false.
        ConnectivityUtils.connectivityManager().registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        this.callbacks.put(listener, callback);
    }

    public synchronized void unregisterNetworkCallback(Listener listener) {
        // Removing first means a listener that was never registered leads to no system call at
        // all.
        ConnectivityManager.NetworkCallback callback = this.callbacks.remove(listener);
        if (callback != null) {
            ConnectivityUtils.connectivityManager().unregisterNetworkCallback(callback);
        }
    }
}
