/*
 * Turns LinkKit push and connection callbacks into calls on the client's OnReceiveListener and
 * OnConnectListener. Each payload is decoded to a String, and each connection state is reduced to
 * a boolean that subclasses can intercept.
 */
package com.allezo.component_mqtt.aliyun;

import android.os.RemoteException;

import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.allezo.component_log.Log;
import com.allezo.component_mqtt.OnConnectListener;
import com.allezo.component_mqtt.OnReceiveListener;

public class OnConnectNotifyAdapter implements IConnectNotifyListener {

    public static final String TAG = OnConnectNotifyAdapter.class.getSimpleName();
    private final OnReceiveListener onReceiveListener;
    private final OnConnectListener onConnectListener;

    public OnConnectNotifyAdapter(OnReceiveListener onReceiveListener, OnConnectListener onConnectListener) {
        this.onReceiveListener = onReceiveListener;
        this.onConnectListener = onConnectListener;
    }

    @Override
    public void onNotify(String connectId, String topic, AMessage aMessage) {
        String receive = null;
        // A byte[] payload is decoded as UTF-8 and a String is passed through. Anything else goes
        // through String.valueOf, so null data becomes "null". If decoding throws, receive stays
        // null and is still forwarded.
        if (aMessage.data instanceof byte[]) {
            try {
                receive = new String((byte[]) aMessage.data, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "接收信息 new String error ", e);
            }
        } else if (aMessage.data instanceof String) {
            receive = (String) aMessage.data;
        } else {
            receive = String.valueOf(aMessage.data);
        }

        Log.i(TAG, "receive : " + receive);
        try {
            // A RemoteException from the listener is only logged, so one failed delivery does not
            // stop later pushes.
            onReceiveListener.onReceive(topic, receive);
        } catch (RemoteException e) {
            Log.e(TAG, "接收信息", e);
        }
    }

    @Override
    public boolean shouldHandle(String connectId, String topic) {
        // Accepts every topic, so onNotify runs for all pushed messages.
        return true;
    }

    @Override
    public void onConnectStateChange(String connectId, ConnectState connectState) {
        // Every state other than CONNECTED, including null, maps to false.
        boolean connected = ConnectState.CONNECTED == connectState;

        onConnectStateChange(connected);
    }

    public void onConnectStateChange(boolean isConnected) {
        try {
            onConnectListener.onConnect(isConnected, "onConnectStateChange");
        } catch (RemoteException e) {
            Log.e(TAG, "链接状态改变", e);
        }
    }
}
