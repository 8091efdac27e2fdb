/*
 * Runs the whole client path once the way an app would: AlinkImp and an IotListener that records
 * each callback go into IotConfig, the service is created and started under Robolectric, and
 * Heard.connectAndEcho drives connect, subscribe, publish and disconnect through the bound IMqtt.
 */
package com.allezo.component_mqtt.aliyun;

import android.content.Intent;

import com.allezo.component_mqtt.AllezoMqttService;
import com.allezo.component_mqtt.IMqtt;
import com.allezo.component_mqtt.IotConfig;
import com.allezo.component_mqtt.IotListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Version A as an app uses it, with Robolectric as the Android host; the README's start command
 * runs it, the tests don't. -Ddevice (the device JSON), -Dtopic and -Dmessage set what it does.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionAExample {

    @Test
    public void run() throws Exception {
        String device = System.getProperty("device", "{\"productKey\":\"demo\",\"deviceName\":\"robot-a\","
                + "\"deviceSecret\":\"secret\",\"reportTopic\":\"demo/robot-a/report\"}");
        String topic = System.getProperty("topic", "demo/robot-a/chat");
        String message = System.getProperty("message", "hello robot");
        Heard heard = new Heard();

        // IotConfig must hold the mqtt implementation and listener before the service is created;
        // VersionATest shows create throwing a NullPointerException when mqtt is null.
        IotConfig.setMqttImp(new AlinkImp(RuntimeEnvironment.getApplication()));
        IotConfig.setIotListener(new IotListener() {
            @Override
            public boolean onReceive(IMqtt mqtt, String topic, String msg) {
                heard.add("iotListener.onReceive " + topic + " " + msg);
                // Returning false lets each received message through to the client's own onReceive
                // listener, which connectAndEcho waits for.
                return false;
            }

            @Override
            public void onSend(IMqtt mqtt, String topic, String msg) {
                heard.add("iotListener.onSend " + topic + " " + msg);
            }

            @Override
            public void onSent(IMqtt mqtt, String topic, String msg, boolean isSucc) {
                heard.add("iotListener.onSent " + topic + " " + msg + " " + isSucc);
            }

            @Override
            public void onConnected(IMqtt mqtt) {
                heard.add("iotListener.onConnected");
            }

            @Override
            public void onServiceStartCommand() {
                heard.add("iotListener.onServiceStartCommand");
            }
        });
        // create then startCommand brings the service up as a started service; the binder from
        // onBind, wrapped by asInterface, is the IMqtt the app calls.
        AllezoMqttService service = Robolectric.buildService(AllezoMqttService.class).create().startCommand(0, 1).get();
        heard.connectAndEcho(IMqtt.Stub.asInterface(service.onBind(new Intent())), device, topic, message);
    }
}
