package com.allezo.component_mqtt;

import com.allezo.component_mqtt.OnConnectListener;
import com.allezo.component_mqtt.OnInitListener;
import com.allezo.component_mqtt.OnReceiveListener;
import com.allezo.component_mqtt.OnSendListener;
import com.allezo.component_mqtt.OnSubscribeListener;

interface IMqtt {
    void connect(String paramsJson, OnInitListener onInitListener, OnConnectListener onConnectListener);

    void subscribe(String topic, OnSubscribeListener onSubscribeListener);

    void publish(String topic, String payload, OnSendListener onSendListener);

    void publishWillReach(String topic, String payload, OnSendListener onSendListener);

    boolean isConnected();

    void disconnect();

    void setOnReceiveListener(OnReceiveListener onReceiveListener);

    void reconnect();
}
