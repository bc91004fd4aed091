/*
 * Stand-in for ConnectionBuddy: watches the system's connectivity broadcasts for each registered
 * object and tells its listener when the connection changes.
 */
package com.zplesac.connectionbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;
import com.zplesac.connectionbuddy.models.ConnectivityStrength;
import com.zplesac.connectionbuddy.models.ConnectivityType;

import java.util.HashMap;
import java.util.Map;

public class ConnectionBuddy {

    private static ConnectionBuddy instance;

    private ConnectionBuddyConfiguration configuration;
    private final Map<Object, BroadcastReceiver> receivers = new HashMap<Object, BroadcastReceiver>();

    public static synchronized ConnectionBuddy getInstance() {
        if (instance == null) {
            instance = new ConnectionBuddy();
        }
        return instance;
    }

    public void init(ConnectionBuddyConfiguration configuration) {
        this.configuration = configuration;
    }

    public void registerForConnectivityEvents(Object object, final ConnectivityChangeListener listener) {
        if (receivers.containsKey(object)) {
            return;
        }
        final ConnectivityEvent[] last = {currentEvent()};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = activeNetwork();
                // A network still connecting or disconnecting is not a reliable state.
                if (configuration.onlyReliableEvents && info != null && info.isConnectedOrConnecting() != info.isConnected()) {
                    return;
                }
                ConnectivityEvent event = currentEvent();
                if (event.getType() == ConnectivityType.WIFI && !configuration.wifiChanges
                        || event.getType() == ConnectivityType.MOBILE && !configuration.mobileChanges) {
                    return;
                }
                if (event.getType() == last[0].getType() && event.getState() == last[0].getState()
                        && event.getStrength() == last[0].getStrength()) {
                    return;
                }
                last[0] = event;
                listener.onConnectionChange(event);
            }
        };
        receivers.put(object, receiver);
        configuration.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterFromConnectivityEvents(Object object) {
        BroadcastReceiver receiver = receivers.remove(object);
        if (receiver != null) {
            configuration.context.unregisterReceiver(receiver);
        }
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) configuration.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    private ConnectivityEvent currentEvent() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return new ConnectivityEvent(ConnectivityType.NONE, ConnectivityState.DISCONNECTED, ConnectivityStrength.UNDEFINED);
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifi = (WifiManager) configuration.context.getSystemService(Context.WIFI_SERVICE);
            int level = WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 3);
            return new ConnectivityEvent(ConnectivityType.WIFI, ConnectivityState.CONNECTED, ConnectivityStrength.values()[level]);
        }
        ConnectivityType type = info.getType() == ConnectivityManager.TYPE_MOBILE ? ConnectivityType.MOBILE : ConnectivityType.UNDEFINED;
        return new ConnectivityEvent(type, ConnectivityState.CONNECTED, ConnectivityStrength.UNDEFINED);
    }
}
