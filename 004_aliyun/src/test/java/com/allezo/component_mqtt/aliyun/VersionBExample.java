/*
 * Runs the whole client path once the way an app would: AlinkImp, a trace directory and an
 * IotListener that records each callback go into IotConfig, the service is created and started
 * under Robolectric, and Heard.connectAndEcho drives connect, subscribe, publish and disconnect
 * through the bound IMqtt.
 */
package com.allezo.component_mqtt.aliyun;

import android.content.Context;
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

import java.io.File;

/**
 * Version B as an app uses it, with Robolectric as the Android host; the README's start command
 * runs it, the tests don't. -Ddevice (the device JSON), -Dtopic and -Dmessage set what it does.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionBExample {

    @Test
    public void run() throws Exception {
        // Unlike VersionAExample's default, this device JSON carries no reportTopic.
        String device = System.getProperty("device", "{\"productKey\":\"demo\",\"deviceName\":\"robot-b\","
                + "\"deviceSecret\":\"secret\"}");
        String topic = System.getProperty("topic", "demo/robot-b/chat");
        String message = System.getProperty("message", "hello robot");
        Heard heard = new Heard();

        Context context = RuntimeEnvironment.getApplication();
        IotConfig.setMqttImp(new AlinkImp(context));
        // The trace directory must be set before create, which throws without it; here it sits
        // under the app's files directory.
        IotConfig.setTraceDir(new File(context.getFilesDir(), "traces"));
        IotConfig.setIotListener(new IotListener() {
            @Override
            public void onConnected() {
                heard.add("iotListener.onConnected");
            }

            @Override
            public void onSent(String topic, String payload) {
                heard.add("iotListener.onSent " + topic + " " + payload);
            }

            @Override
            public boolean onReceive(String topic, String payload) {
                heard.add("iotListener.onReceive " + topic + " " + payload);
                // Returning false lets each received message through to the client's onReceive
                // listener, which connectAndEcho waits for.
                return false;
            }
        });
        AllezoMqttService service = Robolectric.buildService(AllezoMqttService.class).create().startCommand(0, 1).get();
        heard.connectAndEcho(IMqtt.Stub.asInterface(service.onBind(new Intent())), device, topic, message);
    }
}
