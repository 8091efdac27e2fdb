/*
 * Adapts LinkKit publish callbacks to the client's OnSendListener, reporting each outcome as a
 * success flag plus text. A response payload is decoded to a String on success, and a null
 * response is turned into a failure with code -1101. Exceptions thrown by the client callback are
 * logged rather than propagated.
 */
package com.allezo.component_mqtt.aliyun;

import android.os.RemoteException;

import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.allezo.component_log.Log;
import com.allezo.component_mqtt.OnSendListener;

public class OnSendListenerAdapter implements IConnectSendListener {


    public static final String TAG = OnSendListenerAdapter.class.getSimpleName();
    private final OnSendListener onSendListener;

    public OnSendListenerAdapter(OnSendListener onSendListener) {
        this.onSendListener = onSendListener;
    }

    @Override
    public void onResponse(ARequest aRequest, AResponse aResponse) {
        if (aResponse != null) {
            String response = null;
            // Payload decoding follows the same rules as incoming messages: UTF-8 for byte[],
            // as-is for String, and String.valueOf otherwise.
            if (aResponse.data instanceof byte[]) {
                try {
                    response = new String((byte[]) aResponse.data, "UTF-8");
                } catch (Exception e) {
                    AError aError = new AError();
                    aError.setCode(-1100);
                    aError.setMsg("onResponse success but new String((byte[]) aResponse.data, \"UTF-8\") Error");
                    onFailure(aRequest, aError);
                }
            } else if (aResponse.data instanceof String) {
                response = (String) aResponse.data;
            } else {
                response = String.valueOf(aResponse.data);
            }
            try {
                if (onSendListener != null) {
                    onSendListener.onSend(true, response);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "发送成功", e);
            }
        } else {
            // A null response is sent to onFailure, which subclasses may override, as with
            // AlinkImp's publish adapter.
            AError aError = new AError();
            aError.setCode(-1101);
            aError.setMsg("onResponse success but onReceiveListener == null || aResponse == null Error");
            onFailure(aRequest, aError);
        }
    }

    @Override
    public void onFailure(ARequest aRequest, AError aError) {
        try {
            if (onSendListener != null) {
                // The failure text has the form "code : X,msg : Y"; for example, code 4 and
                // message "timeout" give "code : 4,msg : timeout". A null error gives "code :
                // -1,msg : ".
                onSendListener.onSend(false, "code : " + (aError == null ? -1 : aError.getCode()) +
                        ",msg : " + (aError == null ? "" : aError.getMsg()));
            }
        } catch (RemoteException e) {
            Log.e(TAG, "发送失败", e);
        }
    }
}
