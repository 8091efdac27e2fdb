/*
 * Bridges LinkKit push callbacks to the AIDL listeners. Each payload is turned into a string and
 * passed to the receive listener, and each connection state is reduced to a boolean for the
 * connect listener. shouldHandle accepts every topic. The boolean onConnectStateChange is the hook
 * AlinkImp overrides to record the state before forwarding it.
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
    public void onNotify(String connectId, String topic, AMessage amsg) {
        String receive = null;
        // byte[] data is decoded as UTF-8; if decoding fails, receive stays null and null is
        // forwarded. Data of any other type goes through String.valueOf, so null data becomes the
        // text "null".
        if (amsg.data instanceof byte[]) {
            try {
                receive = new String((byte[]) amsg.data, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "接收信息 new String error ", e);
            }
        } else if (amsg.data instanceof String) {
            receive = (String) amsg.data;
        } else {
            receive = String.valueOf(amsg.data);
        }
        Log.i(TAG, "receive : " + receive);
        try {
            // Not null-checked; AlinkImp always passes its internal receive listener here.
            onReceiveListener.onReceive(topic, receive);
        } catch (RemoteException e) {
            Log.e(TAG, "接收信息", e);
        }
    }

    @Override
    public boolean shouldHandle(String connectId, String topic) {
        return true;
    }

    @Override
    public void onConnectStateChange(String cid, ConnectState state) {
        // Every state other than CONNECTED, including connecting states, is reported as
        // disconnected.
        boolean isConnected = ConnectState.CONNECTED == state;
        onConnectStateChange(isConnected);
    }

    public void onConnectStateChange(boolean isConnected) {
        // The reason string is fixed, so the client cannot tell what caused the change.
        try {
            onConnectListener.onConnect(isConnected, "onConnectStateChange");
        } catch (RemoteException e) {
            Log.e(TAG, "链接状态改变", e);
        }
    }
}
