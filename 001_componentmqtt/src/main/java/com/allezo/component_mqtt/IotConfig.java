package com.allezo.component_mqtt;

/**
 * Static holders; set mqtt before AllezoMqttService starts, since onCreate throws without it.
 */
public class IotConfig {
    public static IMqtt mqtt;
    public static IotListener iotListener;

    public static void setMqttImp(IMqtt mqtt) {
        IotConfig.mqtt = mqtt;
    }

    public static void setIotListener(IotListener iotListener) {
        IotConfig.iotListener = iotListener;
    }
}
