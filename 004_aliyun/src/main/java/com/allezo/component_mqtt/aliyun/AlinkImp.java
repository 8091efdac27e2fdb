/*
 * Wraps the LinkKit SDK as an IMqtt binder service. connect reads the device credentials from a
 * JSON string, registers a push listener that forwards messages and connection changes, and then
 * starts LinkKit init. If init fails, reInitTask is posted on the main-thread handler and calls
 * connect again with the stored config and listeners. Incoming messages go to
 * IotConfig.iotListener first, and reach the client's OnReceiveListener only when that listener is
 * absent or returns false. Every publish is sent at QoS 1. A failed subscribe is retried every
 * five seconds; error 4201 and disconnect both end by killing this process.
 */
package com.allezo.component_mqtt.aliyun;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.linkkit.api.IoTMqttClientConfig;
import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linkkit.api.LinkKitInitParams;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttSubscribeRequest;
import com.aliyun.alink.linksdk.cmp.core.base.ARequest;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.tools.AError;
import com.allezo.component_log.Log;
import com.allezo.component_mqtt.IMqtt;
import com.allezo.component_mqtt.IotConfig;
import com.allezo.component_mqtt.OnConnectListener;
import com.allezo.component_mqtt.OnInitListener;
import com.allezo.component_mqtt.OnReceiveListener;
import com.allezo.component_mqtt.OnSendListener;
import com.allezo.component_mqtt.OnSubscribeListener;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class AlinkImp extends IMqtt.Stub {
    public static final String TAG = AlinkImp.class.getSimpleName();
    /**
     * Default retry delay: 5 * 1000 = 5000 ms. Used for subscribe retries and for init errors that
     * have no delay of their own.
     */
    public static final long DELAY_MILLIS_DEF = 5 * 1000L;
    private final Context appContext;
    /**
     * Bound to the main looper, so reInitTask and the resubscribe retries run on the main thread;
     * a successful connection removes any pending reInitTask from it.
     */
    private final Handler handler;
    /**
     * Kept so that reInitTask can repeat connect with the same configuration.
     */
    private String paramsJson;
    private OnInitListener onInitListener;
    private OnConnectListener onConnectListener;
    /**
     * Only one adapter is registered at a time, because connect unregisters the previous one
     * before it registers a new one.
     */
    private OnConnectNotifyAdapter onConnectNotifyAdapter;
    private OnReceiveListener onReceiveListener;
    /**
     * Written by the connection-state callback and returned as-is by isConnected().
     */
    private boolean isConnected;

    public AlinkImp(Context context) {
        appContext = context;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Gives IotConfig.iotListener the first chance at each message; a true return consumes it, so
     * the client listener is skipped.
     */
    private final OnReceiveListener.Stub internalOnReceiveListener = new OnReceiveListener.Stub() {
        @Override
        public void onReceive(String topic, String message) throws RemoteException {
            if (IotConfig.iotListener == null || !IotConfig.iotListener.onReceive(topic, message)) {
                if (onReceiveListener != null) {
                    onReceiveListener.onReceive(topic, message);
                }
            }
        }
    };

    /**
     * Reached both when the connection state turns true and when init completes, so the global
     * listener can be notified more than once per connect.
     */
    public void onConnected() {
        if (IotConfig.iotListener != null) {
            IotConfig.iotListener.onConnected();
        }
    }

    /**
     * Also called by reInitTask. Each call replaces the stored config and listeners and
     * re-registers the push listener before starting init.
     */
    @Override
    public void connect(String config, OnInitListener onInitListener, OnConnectListener onConnectListener)
            throws RemoteException {
        Log.i(TAG, "connect : " + config);
        paramsJson = config;

        this.onInitListener = onInitListener;
        this.onConnectListener = onConnectListener;
        LinkKitInitParams params = new LinkKitInitParams();
        // If the JSON is invalid, parserJson logs the error and returns a DeviceInfo with its
        // fields unset, and init goes ahead with those values.
        DeviceInfo deviceInfo = parserJson(config);
        //不清除session
        MqttConfigure.cleanSession = false;

        // receiveOfflineMsg together with the persistent session set above lets the broker deliver
        // messages that were queued while the device was offline.
        IoTMqttClientConfig mqttClientConfig = new IoTMqttClientConfig(deviceInfo.productKey, deviceInfo.deviceName, deviceInfo.deviceSecret);
        mqttClientConfig.receiveOfflineMsg = true;

        params.deviceInfo = deviceInfo;
        // No property values are reported at init.
        params.propertyValues = Collections.emptyMap();
        params.mqttClientConfig = mqttClientConfig;

        // Removing the old adapter first stops repeated connects or re-inits from stacking push
        // listeners, which would deliver each message more than once.
        if (onConnectNotifyAdapter != null) {
            LinkKit.getInstance().unRegisterOnPushListener(onConnectNotifyAdapter);
            onConnectNotifyAdapter = null;
        }
        onConnectNotifyAdapter = new OnConnectNotifyAdapter(internalOnReceiveListener, onConnectListener) {
            @Override
            public void onConnectStateChange(boolean isConnected) {
                // Records the state before super forwards it to the client OnConnectListener.
                AlinkImp.this.isConnected = isConnected;
                if (isConnected) {
                    onConnected();
                    // The link is up, so a re-init that is still scheduled would only reconnect
                    // for no reason.
                    handler.removeCallbacks(reInitTask);
                }
                super.onConnectStateChange(isConnected);
            }
        };
        LinkKit.getInstance().registerOnPushListener(onConnectNotifyAdapter);
        LinkKit.getInstance().init(appContext, params, new OnInitListenerAdapter(onInitListener) {
            @Override
            protected void reInit(long delayMillis) {
                super.reInit(delayMillis);
                // super.reInit is an empty hook; the actual retry is this delayed post of
                // reInitTask.
                handler.postDelayed(reInitTask, delayMillis);
            }

            @Override
            public void connectNormal() {
                // Also reached through onInitDone for codes 514 and 1101020 when LinkKit already
                // reports itself initialised.
                onConnected();
            }
        });
    }

    @Override
    public void subscribe(String topic, OnSubscribeListener onSubscribeListener) throws RemoteException {
        MqttSubscribeRequest subscribeRequest = new MqttSubscribeRequest();
        subscribeRequest.topic = topic;
        subscribeRequest.isSubscribe = true;

        LinkKit.getInstance().subscribe(subscribeRequest, new OnSubscribeListenerAdapter(onSubscribeListener) {
            @Override
            public void onFailure(AError error) {
                super.onFailure(error);
                if (error != null && 4201 == error.getCode()) {
                    Log.w(TAG, "客户端内部错误 重启物联网服务");
                    Process.killProcess(Process.myPid());
                } else {
                    handler.postDelayed(() -> {
                        Log.d(TAG, "重新订阅 : " + topic);

                        try {
                            subscribe(topic, onSubscribeListener);
                        } catch (RemoteException e) {
                            Log.e(TAG, "重新订阅失败", e);
                        }
                    }, DELAY_MILLIS_DEF);
                }
            }
        });
    }

    @Override
    public void publish(String topic, String message, OnSendListener onSendListener) throws RemoteException {
        // publish and publishWillReach both end in the private overload at QoS 1.
        publishWillReach(topic, message, onSendListener);
    }

    @Override
    public void publishWillReach(String topic, String message, OnSendListener onSendListener) throws RemoteException {
        publish(topic, message, 1, onSendListener);
    }

    private void publish(String topic, String payload, int qos, OnSendListener onSendListener) {
        MqttPublishRequest request = new MqttPublishRequest();
        request.isRPC = false;
        request.qos = qos;
        request.topic = topic;
        request.payloadObj = payload;
        LinkKit.getInstance().publish(request, new OnSendListenerAdapter(onSendListener) {
            @Override
            public void onResponse(ARequest aRequest, AResponse aResponse) {
                // super converts the response and reports it to the caller's listener. For a null
                // response it reports a -1101 failure, which also runs the onFailure override
                // below.
                super.onResponse(aRequest, aResponse);
                // A null response has just been reported as a failure by super.onResponse.
                if (aResponse == null) {
                    return;
                }
                if (IotConfig.iotListener != null) {
                    IotConfig.iotListener.onSent(topic, payload);
                }
                Log.i(TAG, "publish success : " + payload);
            }

            @Override
            public void onFailure(ARequest aRequest, AError aError) {
                Log.e(TAG, "publish failed : code : " + (aError == null ? -1 : aError.getCode()) + ",msg : " + (aError == null ? "" : aError.getMsg()) + " ," + payload);
                super.onFailure(aRequest, aError);
            }
        });
    }

    @Override
    public boolean isConnected() throws RemoteException {
        return isConnected;
    }

    @Override
    public void disconnect() throws RemoteException {
        try {
            if (onConnectNotifyAdapter != null) {
                LinkKit.getInstance().unRegisterOnPushListener(onConnectNotifyAdapter);
            }
            LinkKit.getInstance().deinit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.e(TAG, "disconnect ,重启物联网进程");
                Process.killProcess(Process.myPid());
            }, 3000);
        }
    }

    @Override
    public void setOnReceiveListener(OnReceiveListener onReceiveListener) throws RemoteException {
        this.onReceiveListener = onReceiveListener;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Logs a binder dispatch error and rethrows it, so the caller still sees the exception.
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "onTransact (line 268): ", e);
            throw e;
        }
    }

    /**
     * 解析json参数中需要的三要素
     */
    private DeviceInfo parserJson(String paramsJson) {
        // optString returns an empty string for a missing key, so a JSON object that lacks a
        // credential yields an empty field rather than null.
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            JSONObject jsonObject = new JSONObject(paramsJson);
            deviceInfo.productKey = jsonObject.optString("productKey");
            deviceInfo.deviceName = jsonObject.optString("deviceName");
            deviceInfo.deviceSecret = jsonObject.optString("deviceSecret");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "解析阿里物联网三要素失败", e);
        }
        return deviceInfo;
    }

    /**
     * Runs connect again with the last config and listeners, which replaces the push listener and
     * starts a new init.
     */
    private final Runnable reInitTask = () -> {
        try {
            Log.i(TAG, "重新初始化");
            connect(paramsJson, onInitListener, onConnectListener);
        } catch (RemoteException e) {
            Log.e(TAG, "重新初始化失败", e);
        }
    };
}
