/*
 * Turns connectivity broadcasts into one callback: register subscribes this receiver to
 * CONNECTIVITY_ACTION, and each broadcast then runs the subclass's onNetConnected only if the
 * active network reports itself connected.
 */
package com.allezo.component_mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Listens for connectivity changes and calls onNetConnected whenever the device has a connected
 * network again.
 */
public abstract class NetStatusReceiver extends BroadcastReceiver {

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null here; that broadcast, and one for a network not yet
        // connected, is dropped.
        if (networkInfo != null && networkInfo.isConnected()) {
            onNetConnected();
        }
    }

    public abstract void onNetConnected();
}
