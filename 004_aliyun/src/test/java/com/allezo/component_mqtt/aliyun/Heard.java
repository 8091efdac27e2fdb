package com.allezo.component_mqtt.aliyun;

import com.allezo.component_mqtt.IMqtt;
import com.allezo.component_mqtt.OnConnectListener;
import com.allezo.component_mqtt.OnInitListener;
import com.allezo.component_mqtt.OnReceiveListener;
import com.allezo.component_mqtt.OnSendListener;
import com.allezo.component_mqtt.OnSubscribeListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The client's listeners, which print what they hear and keep it, one line a callback, for the
 * tests and examples to wait for. The listener AIDL and the IMqtt calls here are the same in both
 * versions, so 003's build compiles this file too.
 */
public class Heard {
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public void add(String line) {
        System.out.println(line);
        lines.add(line);
    }

    /**
     * The next line within 10 s that starts with one of the prefixes; the lines before it are
     * dropped.
     */
    public String await(String... prefixes) throws InterruptedException {
        for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null; ) {
            for (String prefix : prefixes) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
        }
        throw new AssertionError("nothing heard of " + String.join(", ", prefixes));
    }

    /**
     * Fails if a line heard so far starts with the prefix.
     */
    public void assertNone(String prefix) {
        for (String line; (line = lines.poll()) != null; ) {
            if (line.startsWith(prefix)) {
                throw new AssertionError("heard " + line);
            }
        }
    }

    /**
     * The examples' part of the app once IMqtt is bound: connect, subscribe to the topic, publish
     * the message to it and wait for it to come back, then disconnect.
     */
    public void connectAndEcho(IMqtt mqtt, String device, String topic, String message) throws Exception {
        mqtt.setOnReceiveListener(onReceive);
        mqtt.connect(device, onInit, onConnect);
        if (await("onInitDone", "onInitError").startsWith("onInitError")) {
            return;
        }
        mqtt.subscribe(topic, onSubscribe);
        await("onSubscribe");
        mqtt.publish(topic, message, onSend);
        await("onReceive");
        add("isConnected " + mqtt.isConnected());
        mqtt.disconnect();
        add("disconnected");
    }

    public final OnInitListener.Stub onInit = new OnInitListener.Stub() {
        @Override
        public void onInitDone() {
            add("onInitDone");
        }

        @Override
        public void onInitError(int code, String msg) {
            add("onInitError " + code + " " + msg);
        }
    };

    public final OnConnectListener.Stub onConnect = new OnConnectListener.Stub() {
        @Override
        public void onConnect(boolean isConnected, String msg) {
            add("onConnect " + isConnected + " " + msg);
        }
    };

    public final OnReceiveListener.Stub onReceive = new OnReceiveListener.Stub() {
        @Override
        public void onReceive(String topic, String msg) {
            add("onReceive " + topic + " " + msg);
        }
    };

    public final OnSendListener.Stub onSend = new OnSendListener.Stub() {
        @Override
        public void onSend(boolean isSucc, String msg) {
            add("onSend " + isSucc + " " + msg);
        }
    };

    public final OnSubscribeListener.Stub onSubscribe = new OnSubscribeListener.Stub() {
        @Override
        public void onSubscribe(boolean isSucc, String msg) {
            add("onSubscribe " + isSucc + " " + msg);
        }
    };
}
