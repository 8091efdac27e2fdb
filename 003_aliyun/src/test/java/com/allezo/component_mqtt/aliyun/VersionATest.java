/*
 * Drives the AlinkImp-backed service end to end under Robolectric: before each test, startAndBind
 * fills IotConfig with AlinkImp and a recording IotListener, then creates, starts and binds the
 * service, and AlinkImpJobs' tearDown clears that static state afterwards. Tests call the bound
 * IMqtt and await the lines Heard records from both listeners, with the app's lines prefixed
 * "iot.". Broken links come from pointing LinkKit.BROKER_PROPERTY at a closed port or an
 * unresolvable host, and retries run when the main looper is advanced by
 * AlinkImp.DELAY_MILLIS_DEF.
 */
package com.allezo.component_mqtt.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.aliyun.alink.linkkit.api.LinkKit;
import com.allezo.component_mqtt.AllezoMqttService;
import com.allezo.component_mqtt.IMqtt;
import com.allezo.component_mqtt.ITransport;
import com.allezo.component_mqtt.IotConfig;
import com.allezo.component_mqtt.IotListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/**
 * Version A's jobs, as an app runs them: AlinkImp in IotConfig, AllezoMqttService started and
 * bound, IMqtt called; LinkKit's stand-in talks to mosquitto on this machine. The jobs that
 * both versions answer alike are in AlinkImpJobs.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionATest extends AlinkImpJobs {
    private AllezoMqttService service;

    @Before
    public void startAndBind() {
        IotConfig.setMqttImp(new AlinkImp(RuntimeEnvironment.getApplication()));
        IotConfig.setIotListener(new IotListener() {
            @Override
            public boolean onReceive(IMqtt mqtt, String topic, String msg) {
                heard.add("iot.onReceive " + msg);
                // Only a body of exactly "consumed" is kept from the client's onReceive listener,
                // which receivedMessageGoesToIotListenerFirst relies on.
                return "consumed".equals(msg);
            }

            @Override
            public void onSend(IMqtt mqtt, String topic, String msg) {
                heard.add("iot.onSend " + msg);
            }

            @Override
            public void onSent(IMqtt mqtt, String topic, String msg, boolean isSucc) {
                heard.add("iot.onSent " + msg + " " + isSucc);
            }

            @Override
            public void onConnected(IMqtt mqtt) {
                heard.add("iot.onConnected");
            }

            @Override
            public void onServiceStartCommand() {
                heard.add("iot.onServiceStartCommand");
            }
        });
        // IotConfig must be filled before create, which throws when the mqtt implementation is
        // missing.
        service = Robolectric.buildService(AllezoMqttService.class).create().startCommand(0, 1).get();
        mqtt = IMqtt.Stub.asInterface(service.onBind(new Intent()));
    }

    private String device() {
        return "{\"productKey\":\"test\",\"deviceName\":\"" + deviceName + "\",\"deviceSecret\":\"secret\","
                + "\"reportTopic\":\"report/" + deviceName + "\"}";
    }

    @Override
    protected void connect() throws Exception {
        mqtt.connect(device(), heard.onInit, heard.onConnect);
        assertEquals("onConnect true onConnectStateChange", heard.await("onConnect"));
        // the init listener's onInitDone and onConnected come after the push listener's
        heard.await("iot.onConnected");
    }

    @Test
    public void serviceStartsInTheForeground() throws Exception {
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("iot.onServiceStartCommand", heard.await("iot.onServiceStartCommand"));
        // A later start command, even with a null intent, returns START_STICKY, which asks the
        // system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }

    @Test
    public void serviceRefusesToStartWithoutMqtt() {
        // Clearing mqtt after startAndBind makes a fresh create fail with this exact message,
        // trailing space included.
        IotConfig.mqtt = null;
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> Robolectric.buildService(AllezoMqttService.class).create());
        assertEquals("IotConfig.mqtt must be set ", e.getMessage());
    }

    @Test
    public void connectInitsAndConnects() throws Exception {
        mqtt.connect(device(), heard.onInit, heard.onConnect);
        // Each await drops the lines before its match, so these three checks pass only when the
        // lines arrive in this order.
        assertEquals("iot.onConnected", heard.await("iot.onConnected"));
        assertEquals("onInitDone", heard.await("onInitDone", "onInitError"));
        assertEquals("onConnect true onConnectStateChange", heard.await("onConnect"));
        assertTrue(mqtt.isConnected());
    }

    @Test
    public void connectWithEmptyJsonIsAnInitError() throws Exception {
        // An empty device string gives no device info, so the init listener hears code -1;
        // onConnect is not awaited.
        mqtt.connect("", heard.onInit, heard.onConnect);
        assertEquals("onInitError -1 deviceInfo == null", heard.await("onInitError"));
    }

    @Test
    public void initErrorWithoutLinkIsReportedAndRetried() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so LinkKit's connection attempt is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(LinkKit.BROKER_PROPERTY, "tcp://localhost:" + closed.getLocalPort());
        }
        mqtt.connect(device(), heard.onInit, heard.onConnect);
        // the reportTopic probe can't be sent either
        assertEquals("onInitError 32104 Client is not connected (32104)", heard.await("onInitDone", "onInitError"));
        // Advancing the main looper by the retry delay runs the scheduled re-init, which fails and
        // reports again.
        ShadowLooper.idleMainLooper(AlinkImp.DELAY_MILLIS_DEF, TimeUnit.MILLISECONDS);
        assertTrue(heard.await("onInitDone", "onInitError").startsWith("onInitError"));
    }

    @Test
    public void unknownHostOnlyLogs() throws Exception {
        System.setProperty(LinkKit.BROKER_PROPERTY, "tcp://no-such-host.invalid:1883");
        mqtt.connect(device(), heard.onInit, heard.onConnect);
        // The unknown-host report arrives asynchronously, so the log is polled every 100 ms for up
        // to 30 s.
        for (int i = 0; i < 300 && !logged("onUnknownHostException"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("onUnknownHostException"));
        ShadowLooper.idleMainLooper(AlinkImp.DELAY_MILLIS_DEF, TimeUnit.MILLISECONDS);
        // No init callback is heard even after the retry delay, and the count below shows connect
        // was logged only once, so connect was not retried.
        heard.assertNone("onInit");
        assertEquals(1, ShadowLog.getLogsForTag(AlinkImp.TAG).stream().filter(log -> log.msg.startsWith("connect : ")).count());
    }

    private static boolean logged(String prefix) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    @Test
    public void failedSubscribeIsReportedAndRetried() throws Exception {
        // Subscribing without connecting fails, and the retry after DELAY_MILLIS_DEF fails again.
        mqtt.subscribe(topic, heard.onSubscribe);
        assertEquals("onSubscribe false {code = 32104,msg = Client is not connected (32104)}", heard.await("onSubscribe"));
        ShadowLooper.idleMainLooper(AlinkImp.DELAY_MILLIS_DEF, TimeUnit.MILLISECONDS);
        assertTrue(heard.await("onSubscribe").startsWith("onSubscribe false"));
    }

    @Test
    public void publishIsAcknowledged() throws Exception {
        connect();
        // Because the awaits run in order, the app's onSend must come before the client's onSend,
        // and the app's onSent after it.
        mqtt.publish(topic, "hello", heard.onSend);
        assertEquals("iot.onSend hello", heard.await("iot.onSend"));
        assertEquals("onSend true hello", heard.await("onSend"));
        assertEquals("iot.onSent hello true", heard.await("iot.onSent"));
    }

    @Test
    public void publishWithoutLinkFails() throws Exception {
        // Without a link, publishWillReach still tells the IotListener first, then reports failure
        // to the caller and to onSent with false.
        mqtt.publishWillReach(topic, "hello", heard.onSend);
        assertEquals("iot.onSend hello", heard.await("iot.onSend"));
        assertEquals("onSend false code : 32104,msg : Client is not connected (32104)", heard.await("onSend"));
        assertEquals("iot.onSent hello false", heard.await("iot.onSent"));
    }

    @Test
    public void transport2ClientReachesTheClientAsOffline() throws Exception {
        // The cast holds because asInterface returns the in-process AlinkImp itself, as
        // bindHandsOutTheConfiguredAlinkImp checks; transport2Client hands the text to the
        // client's listener under the topic offline.
        mqtt.setOnReceiveListener(heard.onReceive);
        ((ITransport) mqtt).transport2Client("queued");
        assertEquals("onReceive offline queued", heard.await("onReceive"));
    }

    @Test
    public void networkBackReplaysTheLastConnect() throws Exception {
        connect();
        // The broadcast is delivered once the main looper idles, and the service then replays the
        // last connect.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // LinkKit is initialised already; the reportTopic probe tells that the link works
        assertEquals("onInitDone", heard.await("onInitDone", "onInitError"));
    }
}
