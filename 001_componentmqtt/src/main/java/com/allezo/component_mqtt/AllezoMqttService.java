/*
 * Runs an Android service that hands the MQTT client stored in IotConfig.mqtt to bound components
 * and reconnects that client when the network returns. onCreate needs the static client to be set,
 * keeps a reference to it and registers a network receiver, which onDestroy unregisters.
 */
package com.allezo.component_mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.allezo.component_log.Log;
import com.allezo.component_utils.CompatUtils;

public class AllezoMqttService extends Service {

    private IMqtt mqtt;
    private String channelName = "IOT";
    /**
     * Reads IotConfig.mqtt when the callback fires rather than the cached field, and a failed
     * reconnect is only printed.
     */
    NetStatusReceiver netStatusReceiver = new NetStatusReceiver() {
        @Override
        public void onNetConnected() {
            if (IotConfig.mqtt != null) {
                try {
                    IotConfig.mqtt.reconnect();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Log.i("onNetConnected : ");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Fails at creation because onBind would otherwise return a null binder.
        if (IotConfig.mqtt == null) {
            throw new NullPointerException("IotConfig.mqtt must be set ");
        }
        CompatUtils.foregroundServiceByAndroidO(this);
        mqtt = IotConfig.mqtt;
        netStatusReceiver.register(getApplicationContext());
        Log.i("iot create");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("iot onStartCommand");
        if (IotConfig.iotListener != null) {
            IotConfig.iotListener.onServiceStartCommand();
        }
        // Lets the system recreate the service after it is killed, which repeats onStartCommand.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("iot onBind");
        // the configured IMqtt implementation is expected to be a binder
        return (IBinder) mqtt;
    }

    @Override
    public void onDestroy() {
        // Uses the same application context the receiver was registered with in onCreate.
        getApplicationContext().unregisterReceiver(netStatusReceiver);
        super.onDestroy();
    }


}
