/*
 * Hooks called with the MQTT client on receive, send, send result and connection, plus one for
 * each service start.
 */
package com.allezo.component_mqtt;

public interface IotListener {

    boolean onReceive(IMqtt mqtt, String topic, String msg);

    void onSend(IMqtt mqtt, String topic, String msg);

    void onSent(IMqtt mqtt, String topic, String msg, boolean isSucc);

    void onConnected(IMqtt mqtt);

    void onServiceStartCommand();


}
