package com.allezo.component_mqtt.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.aliyun.alink.linkkit.api.LinkKit;
import com.allezo.component_mqtt.IMqtt;
import com.allezo.component_mqtt.IotConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The jobs that both versions' AlinkImp answer alike, through the IMqtt that VersionATest and
 * VersionBTest bind from their service; their IotListener consumes "consumed". 003's build compiles
 * this file too.
 */
public abstract class AlinkImpJobs {
    protected final Heard heard = new Heard();
    protected final String deviceName = "robot-" + UUID.randomUUID();
    protected final String topic = "test/" + deviceName;
    protected IMqtt mqtt;

    /**
     * Connects with this test's device and waits until the version's callbacks for it are heard.
     */
    protected abstract void connect() throws Exception;

    @After
    public void tearDown() throws Exception {
        // also drops AlinkImp's push listener, which LinkKit keeps across tests
        mqtt.disconnect();
        IotConfig.mqtt = null;
        IotConfig.iotListener = null;
        System.clearProperty(LinkKit.BROKER_PROPERTY);
    }

    @Test
    public void bindHandsOutTheConfiguredAlinkImp() {
        assertSame(IotConfig.mqtt, mqtt);
    }

    @Test
    public void subscribeIsGranted() throws Exception {
        connect();
        mqtt.subscribe(topic, heard.onSubscribe);
        assertEquals("onSubscribe true success", heard.await("onSubscribe"));
    }

    @Test
    public void receivedMessageGoesToIotListenerFirst() throws Exception {
        connect();
        mqtt.setOnReceiveListener(heard.onReceive);
        mqtt.subscribe(topic, heard.onSubscribe);
        heard.await("onSubscribe true");
        mqtt.publish(topic, "consumed", null);
        mqtt.publish(topic, "passed on", null);
        assertEquals("iot.onReceive consumed", heard.await("iot.onReceive"));
        assertEquals("onReceive " + topic + " passed on", heard.await("onReceive"));
    }

    @Test
    public void disconnectEndsTheLinkAndTheProcess() throws Exception {
        connect();
        assertTrue(mqtt.isConnected());
        mqtt.disconnect();
        mqtt.publish(topic, "hello", heard.onSend);
        assertTrue(heard.await("onSend").startsWith("onSend false"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
