/*
 * Holds static settings; the service reads mqtt and traceDir once in its onCreate, so the setters
 * must run before it starts. traceDir defaults to a traces folder on external storage, while mqtt
 * has no default.
 */
package com.allezo.component_mqtt;

import android.os.Environment;

import java.io.File;

/**
 * Static settings read by AllezoMqttService when it is created.
 */
public class IotConfig {


    public static IotListener iotListener;
    public static IMqtt mqtt;
    public static File traceDir = new File(Environment.getExternalStorageDirectory(), "traces");

    public static void setMqttImp(IMqtt mqtt) {
        IotConfig.mqtt = mqtt;
    }


    public static void setTraceDir(File traceDir) {
        IotConfig.traceDir = traceDir;
    }

    public static void setIotListener(IotListener iotListener) {
        IotConfig.iotListener = iotListener;
    }
}
