/*
 * Callback contract for passing a topic string on to a client.
 */
package com.allezo.component_mqtt;

public interface ITransport {
    void transport2Client(String topic);
}
