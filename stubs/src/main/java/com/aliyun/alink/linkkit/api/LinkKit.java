/*
 * Stand-in for the Aliyun LinkKit device SDK (see stubs/pom.xml): only what 003_aliyun and
 * 004_aliyun use. The MQTT work is Eclipse Paho's; the broker that the system property
 * linkkit.broker names (by default mosquitto on this machine) stands in for the IoT platform.
 */
package com.aliyun.alink.linkkit.api;

import android.content.Context;

import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttSubscribeRequest;
import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSubscribeListener;
import com.aliyun.alink.linksdk.tools.AError;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One MQTT link of the device, shared by all callers. Callbacks run on Paho's threads.
 */
public class LinkKit {
    public static final String BROKER_PROPERTY = "linkkit.broker";
    public static final String DEFAULT_BROKER = "tcp://localhost:1883";
    /**
     * The code that init answers with while LinkKit is initialised already.
     */
    public static final int CODE_INITED = 514;
    private static final LinkKit INSTANCE = new LinkKit();

    /**
     * True from a successful init until deinit.
     */
    private final AtomicBoolean isInited = new AtomicBoolean(false);
    private final List<IConnectNotifyListener> pushListeners = new CopyOnWriteArrayList<>();
    private volatile MqttAsyncClient client;

    public static LinkKit getInstance() {
        return INSTANCE;
    }

    /**
     * Connects as the device of params.mqttClientConfig, reconnecting by itself whenever the link
     * drops; a second init before deinit does not connect again and fails with CODE_INITED.
     */
    public void init(Context context, LinkKitInitParams params, ILinkKitConnectListener listener) {
        if (client != null) {
            AError error = new AError();
            error.setCode(CODE_INITED);
            error.setMsg("LinkKit is initialised already");
            listener.onError(error);
            return;
        }
        IoTMqttClientConfig config = params.mqttClientConfig;
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(MqttConfigure.cleanSession);
        options.setAutomaticReconnect(true);
        options.setUserName(config.deviceName + "&" + config.productKey);
        // Unlike the Aliyun IoT platform's MQTT login, where the password is an HMAC signature
        // computed from the device secret, this stub sends the device secret itself as the
        // password, and it sends no password at all when the secret is null.
        if (config.deviceSecret != null) {
            options.setPassword(config.deviceSecret.toCharArray());
        }
        try {
            MqttAsyncClient mqttClient = new MqttAsyncClient(System.getProperty(BROKER_PROPERTY, DEFAULT_BROKER),
                    config.productKey + "." + config.deviceName, new MemoryPersistence());
            client = mqttClient;
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // the first connect is told by the connect listener below
                    if (reconnect) {
                        notifyConnectState(mqttClient, ConnectState.CONNECTED);
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    notifyConnectState(mqttClient, ConnectState.DISCONNECTED);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    AMessage aMessage = new AMessage();
                    aMessage.data = message.getPayload();
                    for (IConnectNotifyListener pushListener : pushListeners) {
                        if (pushListener.shouldHandle(mqttClient.getClientId(), topic)) {
                            pushListener.onNotify(mqttClient.getClientId(), topic, aMessage);
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    isInited.set(true);
                    notifyConnectState(mqttClient, ConnectState.CONNECTED);
                    listener.onInitDone(null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    initFailed(mqttClient, e, listener);
                }
            });
        } catch (MqttException e) {
            initFailed(client, e, listener);
        }
    }

    private void initFailed(MqttAsyncClient mqttClient, Throwable e, ILinkKitConnectListener listener) {
        if (client == mqttClient) {
            deinit();
        }
        listener.onError(toError(e));
    }

    private void notifyConnectState(MqttAsyncClient mqttClient, ConnectState state) {
        for (IConnectNotifyListener pushListener : pushListeners) {
            pushListener.onConnectStateChange(mqttClient.getClientId(), state);
        }
    }

    public void registerOnPushListener(IConnectNotifyListener listener) {
        pushListeners.add(listener);
    }

    public void unRegisterOnPushListener(IConnectNotifyListener listener) {
        pushListeners.remove(listener);
    }

    /**
     * Sends payloadObj as UTF-8 text; onResponse comes once the broker has the message at the
     * request's qos, with the bytes sent as its data.
     */
    public void publish(MqttPublishRequest request, IConnectSendListener listener) {
        byte[] payload = ((String) request.payloadObj).getBytes(StandardCharsets.UTF_8);
        try {
            connectedClient().publish(request.topic, payload, request.qos, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    AResponse response = new AResponse();
                    response.data = payload;
                    listener.onResponse(request, response);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    listener.onFailure(request, toError(e));
                }
            });
        } catch (MqttException e) {
            listener.onFailure(request, toError(e));
        }
    }

    /**
     * Subscribes at QoS 1 (unsubscribes when isSubscribe is false); a topic that the broker
     * refuses fails with MqttException.REASON_CODE_SUBSCRIBE_FAILED.
     */
    public void subscribe(MqttSubscribeRequest request, IConnectSubscribeListener listener) {
        IMqttActionListener actionListener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                if (request.isSubscribe && token.getGrantedQos()[0] == MqttException.REASON_CODE_SUBSCRIBE_FAILED) {
                    onFailure(token, new MqttException(MqttException.REASON_CODE_SUBSCRIBE_FAILED));
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable e) {
                listener.onFailure(toError(e));
            }
        };
        try {
            if (request.isSubscribe) {
                connectedClient().subscribe(request.topic, 1, null, actionListener);
            } else {
                connectedClient().unsubscribe(request.topic, null, actionListener);
            }
        } catch (MqttException e) {
            listener.onFailure(toError(e));
        }
    }

    /**
     * Disconnects and closes the link; a later init connects afresh.
     */
    public void deinit() {
        MqttAsyncClient mqttClient = client;
        client = null;
        isInited.set(false);
        if (mqttClient == null) {
            return;
        }
        try {
            if (mqttClient.isConnected()) {
                mqttClient.disconnect().waitForCompletion();
            }
            mqttClient.close(true);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private MqttAsyncClient connectedClient() throws MqttException {
        MqttAsyncClient mqttClient = client;
        if (mqttClient == null) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        return mqttClient;
    }

    /**
     * The client's reason code, and a message that carries the cause's text (such as
     * "java.net.UnknownHostException: …").
     */
    private static AError toError(Throwable e) {
        AError error = new AError();
        error.setCode(e instanceof MqttException ? ((MqttException) e).getReasonCode() : -1);
        error.setMsg(e.toString());
        return error;
    }
}
