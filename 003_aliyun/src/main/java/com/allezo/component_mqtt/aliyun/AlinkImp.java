/*
 * Bridges a client-facing IMqtt binder interface onto the LinkKit SDK, so that other processes can
 * connect, subscribe, publish and receive over an MQTT long connection. connect parses the JSON
 * parameters into device credentials and registers an OnConnectNotifyAdapter for incoming messages
 * and connection changes. It then starts LinkKit.init with an OnInitListenerAdapter, whose probe
 * failures schedule reInitTask on the main-thread handler to replay connect. Incoming messages
 * pass through IotConfig.iotListener before reaching the client listener, and outgoing messages
 * are reported to it as well. Subscribe failures are retried, and disconnect ends the process.
 */
package com.allezo.component_mqtt.aliyun;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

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
import com.allezo.component_mqtt.ITransport;
import com.allezo.component_mqtt.IotConfig;
import com.allezo.component_mqtt.OnConnectListener;
import com.allezo.component_mqtt.OnInitListener;
import com.allezo.component_mqtt.OnReceiveListener;
import com.allezo.component_mqtt.OnSendListener;
import com.allezo.component_mqtt.OnSubscribeListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class AlinkImp extends IMqtt.Stub implements ITransport {
    /**
     * Set by parserJson on each connect from the "reportTopic" field, and read by
     * OnInitListenerAdapter.checkConnected as its probe topic; it is empty when the field is
     * absent.
     */
    public static String reportTopic;
    /**
     * Delay in milliseconds used both for subscribe retries and for re-initialisation after a
     * failed connection probe.
     */
    public static final long DELAY_MILLIS_DEF = 5000;
    private final Context appContext;
    /**
     * Bound to the main looper, so delayed reconnects and resubscribes run on the main thread, and
     * reInitTask can be cancelled through this same handler.
     */
    private final Handler handler;
    private OnReceiveListener onReceiveListener;
    private OnInitListener onInitListener;
    private OnConnectListener onConnectListener;
    /**
     * Kept so that reconnect can replay connect; reconnect does nothing while this is still empty.
     */
    private String paramsJson;
    /**
     * Written only by the connection-state callback registered in connect, and returned by
     * isConnected().
     */
    private boolean isConnected;

    /**
     * Gives IotConfig.iotListener the first look at each message; if it returns true, the message
     * is consumed and the client listener never sees it.
     */
    private final OnReceiveListener.Stub internalOnReceiveListener = new OnReceiveListener.Stub() {
        @Override
        public void onReceive(String topic, String receive) throws RemoteException {
            if (IotConfig.iotListener != null) {
                if (IotConfig.iotListener.onReceive(AlinkImp.this, topic, receive)) {
                    return;
                }
            }
            if (onReceiveListener != null) {
                onReceiveListener.onReceive(topic, receive);
            }
        }
    };

    public AlinkImp(Context appContext) {
        this.appContext = appContext;
        handler = new Handler(appContext.getMainLooper());
    }


    public static final String TAG = AlinkImp.class.getSimpleName();

    /**
     * 长链连接成功的时候调用
     */
    public void onConnected() {
        if (IotConfig.iotListener != null)
            IotConfig.iotListener.onConnected(this);
    }

    /**
     * A single Runnable instance, so that handler.removeCallbacks(reInitTask) on a successful
     * connection cancels any pending retry.
     */
    private final Runnable reInitTask = () -> {
        reconnect();
    };

    /**
     * Reuses the parameters and listeners from the most recent connect call.
     */
    public void reconnect() {
        if (TextUtils.isEmpty(paramsJson))
            return;
        try {
            connect(paramsJson, onInitListener, onConnectListener);
            Log.i(TAG, "重新初始化");
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "重新初始化失败", e);
        }
    }

    @Override
    public void connect(String paramsJson, OnInitListener onInitListener, OnConnectListener onConnectListener) throws RemoteException {
        Log.i(TAG, "connect : " + paramsJson);
        // Stored before parsing, so a later reconnect replays exactly these arguments.
        this.paramsJson = paramsJson;
        this.onInitListener = onInitListener;
        this.onConnectListener = onConnectListener;
        //linkKit的初始化参数
        LinkKitInitParams params = new LinkKitInitParams();
        //三元素
        DeviceInfo deviceInfo = parserJson(paramsJson);
        // parserJson returns null for empty input or a JsonSyntaxException; the caller then gets
        // code -1, and neither a listener nor init is set up.
        if (deviceInfo == null) {
            //解析json出错
            onInitListener.onInitError(-1, "deviceInfo == null");
            return;
        }
        //不清除会话,重连时保持订阅关系
        MqttConfigure.cleanSession = false;
        //connect mqtt server with productKey, deviceName and deviceSecret
        IoTMqttClientConfig clientConfig = new IoTMqttClientConfig(deviceInfo.productKey, deviceInfo.deviceName, deviceInfo.deviceSecret);
        // Together with cleanSession = false, this asks the broker to keep the session and deliver
        // messages queued while offline.
        clientConfig.receiveOfflineMsg = true;
        params.deviceInfo = deviceInfo;
        params.propertyValues = Collections.emptyMap();
        params.mqttClientConfig = clientConfig;


        //注册监听后在init之前就可以收到长链连接成功的回调
        if (onConnectNotifyAdapter != null) {
            LinkKit.getInstance().unRegisterOnPushListener(onConnectNotifyAdapter);
            onConnectNotifyAdapter = null;
        }
        onConnectNotifyAdapter = new OnConnectNotifyAdapter(internalOnReceiveListener, onConnectListener) {
            @Override
            public void onConnectStateChange(boolean isConnected) {
                // On CONNECTED the order is: notify iotListener, cancel any pending reInitTask,
                // and report onInitDone. super then forwards the state to onConnectListener.
                // onInitDone can therefore reach the caller from here and from the init adapter.
                AlinkImp.this.isConnected = isConnected;
                if (isConnected) {
                    onConnected();
                    handler.removeCallbacks(reInitTask);
                    try {
                        if (onInitListener != null) {
                            onInitListener.onInitDone();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("init错误回调", e);
                    }
                }
                super.onConnectStateChange(isConnected);
            }
        };
        LinkKit.getInstance().registerOnPushListener(onConnectNotifyAdapter);

        //linkKit初始化
        LinkKit.getInstance().init(appContext, params, new OnInitListenerAdapter(onInitListener) {
            @Override
            protected void onUnknownHostException() {
                //初始化异常
                //短时间内请求会重试三次 很慢 之后回调该错误
                Log.w("onUnknownHostException. Waiting for network connection");
            }

            @Override
            protected void reInit(long delayMillis) {
                super.reInit(delayMillis);
                // Each failed probe schedules another connect after delayMillis, so retries
                // continue until the connection callback removes reInitTask.
                handler.postDelayed(reInitTask, delayMillis);
            }

            @Override
            public void connectNormal() {
                // Reached after init succeeds or after a probe publish succeeds, and tells
                // iotListener the link is up.
                AlinkImp.this.onConnected();
            }
        });
    }

    @Override
    public void subscribe(String topic, OnSubscribeListener onSubscribeListener) throws RemoteException {
        MqttSubscribeRequest subscribeRequest = new MqttSubscribeRequest();
        subscribeRequest.topic = topic;
        subscribeRequest.isSubscribe = true;
        // The subscribe request is rebuilt on each call, so a retry sends the same topic and
        // listener again.
        LinkKit.getInstance().subscribe(subscribeRequest, new OnSubscribeListenerAdapter(onSubscribeListener) {
            @Override
            public void onFailure(AError aError) {
                super.onFailure(aError);
                // Error code 4201 kills the current process. Any other failure, including a null
                // error, schedules another subscribe after 5000 ms, and this repeats on each
                // failure.
                if (aError != null && 4201 == aError.getCode()) {
                    Log.w(TAG, "客户端内部错误 重启物联网服务");
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    handler.postDelayed(() -> {
                        Log.d(TAG, "重新订阅 : " + topic);
                        try {
                            AlinkImp.this.subscribe(topic, onSubscribeListener);
                        } catch (RemoteException e) {
                            Log.e(TAG, "重新订阅失败", e);
                        }
                    }, DELAY_MILLIS_DEF);
                }
            }
        });
    }

    @Override
    public void publish(String topic, String payload, OnSendListener onSendListener) throws RemoteException {
        publishWillReach(topic, payload, onSendListener);
    }

    @Override
    public void publishWillReach(String topic, String payload, OnSendListener onSendListener) throws RemoteException {
        // Both public publish entry points end here with qos 1, so delivery is at least once.
        publish(topic, payload, 1, onSendListener);
    }

    /**
     * @param topic
     * @param payload
     * @param qos              0 发一次 1 发至少一次
     * @param onSendListener
     */
    private void publish(String topic, String payload, int qos, OnSendListener onSendListener) {
        // iotListener sees every outgoing payload before the request is built, whether or not the
        // send later succeeds.
        if (IotConfig.iotListener != null) {
            IotConfig.iotListener.onSend(this, topic, payload);
        }
        MqttPublishRequest request = new MqttPublishRequest();
        request.isRPC = false;
        request.qos = qos;
        request.topic = topic;
        request.payloadObj = payload;
        LinkKit.getInstance().publish(request, new OnSendListenerAdapter(onSendListener) {
            @Override
            public void onResponse(ARequest aRequest, AResponse aResponse) {
                super.onResponse(aRequest, aResponse);
                // A null response has just been reported as a failure by super.onResponse.
                if (aResponse == null) {
                    return;
                }
                if (IotConfig.iotListener != null) {
                    IotConfig.iotListener.onSent(AlinkImp.this, topic, payload, true);
                }
                Log.i(TAG, "publish success : " + payload);
            }

            @Override
            public void onFailure(ARequest aRequest, AError aError) {
                Log.e(TAG, "publish failed : code : " + (aError == null ? -1 : aError.getCode()) +
                        ",msg : " + (aError == null ? "" : aError.getMsg()) + " ," + payload);
                super.onFailure(aRequest, aError);
                if (IotConfig.iotListener != null) {
                    IotConfig.iotListener.onSent(AlinkImp.this, topic, payload, false);
                }
            }
        });
    }

    @Override
    public boolean isConnected() throws RemoteException {
        return isConnected;
    }


    private OnConnectNotifyAdapter onConnectNotifyAdapter;

    /**
     * @Description:登出平台，请根据实际场景适时调用。 断开收不到消息,需要杀进程重联
     */
    @Override
    public void disconnect() throws RemoteException {
        try {
            if (onConnectNotifyAdapter != null) {
                LinkKit.getInstance().unRegisterOnPushListener(onConnectNotifyAdapter);
            }
            // Whether deinit succeeds or throws, the finally block still kills the process 3 s
            // later.
            LinkKit.getInstance().deinit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.e(TAG, "disconnect ,重启物联网进程");
                android.os.Process.killProcess(android.os.Process.myPid());
            }, 3000);
        }
    }

    @Override
    public void setOnReceiveListener(OnReceiveListener onReceiveListener) throws RemoteException {
        this.onReceiveListener = onReceiveListener;
    }

    /**
     * 解析json,得到reportTopic和三元素
     */
    private DeviceInfo parserJson(String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        try {
            //解析reportTopic
            JSONObject jsonObject = new JSONObject(message);
            // optString yields "" when the key is missing; if the JSON is invalid, reportTopic
            // keeps its previous value.
            reportTopic = jsonObject.optString("reportTopic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DeviceInfo deviceInfo = null;
        try {
            // Gson fills DeviceInfo from the matching top-level fields of the same JSON, such as
            // productKey, deviceName and deviceSecret.
            deviceInfo = new Gson().fromJson(message, DeviceInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.e(TAG, "解析阿里物联网三要素失败", e);
        }
        return deviceInfo;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        try {
            // A RemoteException is logged and then rethrown, so the binder caller still receives
            // it.
            return super.onTransact(code, data, reply, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "onTransact (line 268): ", e);
            throw e;
        }
    }


    @Override
    public void transport2Client(String message) {
        // Delivers straight to the client listener under the fixed topic "offline", without
        // passing through iotListener.
        if (onReceiveListener != null) {
            try {
                onReceiveListener.onReceive("offline", message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
