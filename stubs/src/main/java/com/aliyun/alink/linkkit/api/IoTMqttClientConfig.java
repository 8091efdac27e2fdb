/*
 * Stand-in for the Aliyun LinkKit device SDK (see stubs/pom.xml): only what 003_aliyun and
 * 004_aliyun use.
 */
package com.aliyun.alink.linkkit.api;

/**
 * The device that LinkKit connects as.
 */
public class IoTMqttClientConfig {
    public final String productKey;
    public final String deviceName;
    public final String deviceSecret;
    /**
     * Taken as given: with MqttConfigure.cleanSession false the broker keeps the messages queued
     * while the device was offline and delivers them on connect.
     */
    public boolean receiveOfflineMsg;

    public IoTMqttClientConfig(String productKey, String deviceName, String deviceSecret) {
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.deviceSecret = deviceSecret;
    }
}
