/*
 * Drives the AlinkImp-backed service under Robolectric together with its crash handler: before
 * each test, startAndBind sets AlinkImp, a per-device trace directory and a recording IotListener
 * in IotConfig, then creates, starts and binds the service. Tests call the bound IMqtt and await
 * the lines Heard records. Creating the service installs its own default uncaught-exception
 * handler, so restoreCrashHandler puts back the one captured when the test object was built.
 */
package com.allezo.component_mqtt.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linksdk.tools.AError;
import com.allezo.component_mqtt.AllezoMqttService;
import com.allezo.component_mqtt.IMqtt;
import com.allezo.component_mqtt.IotConfig;
import com.allezo.component_mqtt.IotListener;
import com.allezo.component_mqtt.UncaughtExceptionHandlerImp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/**
 * Version B's jobs, as an app runs them: AlinkImp and traceDir in IotConfig, AllezoMqttService
 * started and bound, IMqtt called; LinkKit's stand-in talks to mosquitto on this machine. The
 * jobs that both versions answer alike are in AlinkImpJobs.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionBTest extends AlinkImpJobs {
    /**
     * Captured at construction, before startAndBind's service replaces the default handler.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private File traceDir;
    private AllezoMqttService service;

    @Before
    public void startAndBind() {
        Context context = RuntimeEnvironment.getApplication();
        // Named after the device, so each test gets a fresh directory that the service's create
        // has to make.
        traceDir = new File(context.getFilesDir(), "traces-" + deviceName);
        IotConfig.setMqttImp(new AlinkImp(context));
        IotConfig.setTraceDir(traceDir);
        IotConfig.setIotListener(new IotListener() {
            @Override
            public void onConnected() {
                heard.add("iot.onConnected");
            }

            @Override
            public void onSent(String topic, String payload) {
                heard.add("iot.onSent " + payload);
            }

            @Override
            public boolean onReceive(String topic, String payload) {
                heard.add("iot.onReceive " + payload);
                // Only a body of exactly "consumed" is kept from the client's onReceive listener.
                return "consumed".equals(payload);
            }
        });
        service = Robolectric.buildService(AllezoMqttService.class).create().startCommand(0, 1).get();
        mqtt = IMqtt.Stub.asInterface(service.onBind(new Intent()));
    }

    @After
    public void restoreCrashHandler() {
        // the service's crash handler ends the process: it must not outlive the test
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private String device() {
        return "{\"productKey\":\"test\",\"deviceName\":\"" + deviceName + "\",\"deviceSecret\":\"secret\"}";
    }

    @Override
    protected void connect() throws Exception {
        mqtt.connect(device(), heard.onInit, heard.onConnect);
        assertEquals("onConnect true onConnectStateChange", heard.await("onConnect"));
        // the init listener's onInitDone and onConnected come after the push listener's
        heard.await("onInitDone");
    }

    @Test
    public void serviceStartsInTheForegroundWithItsCrashHandler() {
        // After create, the directory exists and the default handler has been replaced.
        assertTrue(traceDir.isDirectory());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandlerImp);
    }

    @Test
    public void serviceRefusesToStartWithoutMqttOrTraceDir() {
        IotConfig.traceDir = null;
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> Robolectric.buildService(AllezoMqttService.class).create());
        assertEquals("IotConfig.traceDir must be set ", e.getMessage());
        // With both fields null, the mqtt message is the one thrown, so create checks mqtt before
        // traceDir.
        IotConfig.mqtt = null;
        e = assertThrows(NullPointerException.class, () -> Robolectric.buildService(AllezoMqttService.class).create());
        assertEquals("IotConfig.mqtt must be set ", e.getMessage());
    }

    @Test
    public void connectInitsAndConnects() throws Exception {
        connect();
        // iot.onConnected arrives after the onInitDone that connect already consumed, so it is
        // still in the queue.
        assertEquals("iot.onConnected", heard.await("iot.onConnected"));
        assertTrue(mqtt.isConnected());
    }

    @Test
    public void initErrorWhileInitialisedCountsAsDone() throws Exception {
        connect();
        // LinkKit answers a second init with 514
        mqtt.connect(device(), heard.onInit, heard.onConnect);
        assertEquals("onInitDone", heard.await("onInitDone", "onInitError"));
    }

    @Test
    public void initErrorIsReportedAndRetried() throws Exception {
        // A port that was bound and then closed has no listener, so init fails with code 32103 on
        // the first try and again after the retry delay.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(LinkKit.BROKER_PROPERTY, "tcp://localhost:" + closed.getLocalPort());
        }
        mqtt.connect(device(), heard.onInit, heard.onConnect);
        assertTrue(heard.await("onInitDone", "onInitError").startsWith("onInitError 32103 "));
        ShadowLooper.idleMainLooper(AlinkImp.DELAY_MILLIS_DEF, TimeUnit.MILLISECONDS);
        assertTrue(heard.await("onInitDone", "onInitError").startsWith("onInitError 32103 "));
    }

    @Test
    public void initRetryWaitsLongerForSomeCodes() throws Exception {
        // A one-element array lets the anonymous subclass record the delay passed to reInit
        // instead of scheduling a real retry.
        long[] delay = new long[1];
        OnInitListenerAdapter adapter = new OnInitListenerAdapter(heard.onInit) {
            @Override
            protected void reInit(long delayMillis) {
                delay[0] = delayMillis;
            }
        };
        // Both codes make the adapter ask for a 10 s retry, and the client's init listener still
        // hears the error with its code and message.
        for (int code : new int[]{-33, 514}) {
            AError error = new AError();
            error.setCode(code);
            error.setMsg("failed");
            adapter.onError(error);
            assertEquals(10 * 1000, delay[0]);
            assertEquals("onInitError " + code + " failed", heard.await("onInitError"));
        }
    }

    @Test
    public void publishIsAcknowledged() throws Exception {
        connect();
        mqtt.publish(topic, "hello", heard.onSend);
        // The app's onSent is awaited after the client's onSend, so it must arrive later; this
        // listener's onSent carries only the topic and payload.
        assertEquals("onSend true hello", heard.await("onSend"));
        assertEquals("iot.onSent hello", heard.await("iot.onSent"));
    }
}
