package com.allezo.component_mqtt;

interface OnReceiveListener {
    void onReceive(String topic, String msg);
}
