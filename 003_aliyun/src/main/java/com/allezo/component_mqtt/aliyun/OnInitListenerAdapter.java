/*
 * Maps the result of LinkKit initialisation onto the client's OnInitListener. An
 * UnknownHostException is handed to the subclass. Any other error leads to a probe publish on
 * AlinkImp.reportTopic: if the probe succeeds, the link counts as ready; if it fails, a delayed
 * re-init is requested and the error is reported. reInit and connectNormal are no-op hooks for
 * subclasses.
 */
package com.allezo.component_mqtt.aliyun;

import android.os.RemoteException;
import android.text.TextUtils;

import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;
import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.tools.AError;
import com.allezo.component_log.Log;
import com.allezo.component_mqtt.OnInitListener;

public abstract class OnInitListenerAdapter implements ILinkKitConnectListener {

    private OnInitListener onInitListener;

    public OnInitListenerAdapter(OnInitListener onInitListener) {
        this.onInitListener = onInitListener;
    }

    @Override
    public void onError(AError aError) {
        String errorMsg = aError == null ? "" : "{code = " + aError.getCode() + ",msg = " + aError.getMsg() + "}";
        Log.e("初始化失败 " + errorMsg);
        // Matching is by substring of the error message. In this case no probe, re-init or
        // onInitError happens here, and handling is left to the subclass.
        if (aError != null && aError.getMsg() != null && aError.getMsg().contains("UnknownHostException")) {
            onUnknownHostException();
            return;
        }

        // An init error does not prove the link is down, so a test publish decides. Success goes
        // through onInitDone(""), the same path as a normal init.
        checkConnected(new IConnectSendListener() {
            @Override
            public void onResponse(ARequest aRequest, AResponse aResponse) {
                Log.i("onError check connected success");
                onInitDone("");
            }

            @Override
            public void onFailure(ARequest aRequest, AError aError) {
                Log.e("check connected failed reInit");
                // reInit is asked for first and the error is reported afterwards. With a null
                // error from an empty reportTopic, the caller gets code -1 and message "aError ==
                // null".
                reInit(AlinkImp.DELAY_MILLIS_DEF);
                //重新初始化也需要回调初始化失败
                try {
                    if (onInitListener != null) {
                        onInitListener.onInitError(aError == null ? -1 : aError.getCode(),
                                aError == null ? "aError == null" : aError.getMsg());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("init错误回调", e);
                }
            }
        });

    }

    /**
     * 初始化时捕获到了UnknownHostException
     */
    protected abstract void onUnknownHostException();

    /**
     * 延时重新init
     *
     * @param delayMillis
     */
    protected void reInit(long delayMillis) {

    }

    /**
     * Called by the SDK on success or by a successful probe, so onInitDone and connectNormal run
     * in both cases.
     */
    @Override
    public void onInitDone(Object o) {
        try {
            if (onInitListener != null) {
                onInitListener.onInitDone();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("init错误回调", e);
        }
        connectNormal();
    }

    /**
     * 初始化codeError错误等信息却长链接正常可以调用这个函数
     */
    public void connectNormal() {

    }

    /**
     * <h3>检测长链接能否接收到消息</h3>
     * 该方法需要在{@link AlinkImp#reportTopic}不为null并且能接受到消息的情况下才起作用
     *
     * @param connectSendListener
     */
    private void checkConnected(IConnectSendListener connectSendListener) {

        // With no reportTopic configured, there is nothing to publish to, so onFailure(null, null)
        // is called synchronously and the re-init path follows.
        if (TextUtils.isEmpty(AlinkImp.reportTopic)) {
            connectSendListener.onFailure(null, null);
        } else {
            MqttPublishRequest request = new MqttPublishRequest();
            request.topic = AlinkImp.reportTopic;
            request.payloadObj = "{}";
            LinkKit.getInstance().publish(request, connectSendListener);
        }
    }
}
