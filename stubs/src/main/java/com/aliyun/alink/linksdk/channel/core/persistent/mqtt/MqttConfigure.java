/*
 * Stand-in for the Aliyun LinkKit device SDK (see stubs/pom.xml): only what 003_aliyun and
 * 004_aliyun use.
 */
package com.aliyun.alink.linksdk.channel.core.persistent.mqtt;

public class MqttConfigure {
    /**
     * Whether the broker drops the device's session (subscriptions, queued messages) on connect.
     */
    public static boolean cleanSession = true;
}
