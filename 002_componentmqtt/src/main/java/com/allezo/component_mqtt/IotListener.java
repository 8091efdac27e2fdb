/*
 * Callbacks for a connection, and for each sent or received message by topic and payload.
 */
package com.allezo.component_mqtt;

public interface IotListener {
    void onConnected();

    void onSent(String topic, String payload);

    boolean onReceive(String topic, String payload);
}
