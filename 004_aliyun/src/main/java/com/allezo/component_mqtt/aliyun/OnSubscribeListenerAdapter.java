/*
 * Forwards LinkKit subscribe results to the caller's OnSubscribeListener. A success sends
 * "success"; a failure sends the error as text such as "{code = 4201,msg = ...}", or an empty
 * string when the error is null. The listener is not null-checked, so callers must pass one;
 * subscribe in AlinkImp passes its caller's listener straight through.
 */
package com.allezo.component_mqtt.aliyun;

import android.os.RemoteException;

import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSubscribeListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.allezo.component_log.Log;
import com.allezo.component_mqtt.OnSubscribeListener;

public class OnSubscribeListenerAdapter implements IConnectSubscribeListener {
    public static final String TAG = OnSubscribeListenerAdapter.class.getSimpleName();
    private final OnSubscribeListener onSubscribeListener;

    public OnSubscribeListenerAdapter(OnSubscribeListener onSubscribeListener) {
        this.onSubscribeListener = onSubscribeListener;
    }

    @Override
    public void onSuccess() {
        try {
            onSubscribeListener.onSubscribe(true, "success");
        } catch (RemoteException e) {
            Log.e(TAG, "订阅成功", e);
        }
    }

    @Override
    public void onFailure(AError error) {
        String errorMsg = error == null ? "" : "{code = " + error.getCode() + ",msg = " + error.getMsg() + "}";
        try {
            onSubscribeListener.onSubscribe(false, errorMsg);
        } catch (RemoteException e) {
            Log.e(TAG, "订阅失败", e);
        }
    }
}
