package com.allezo.component_mqtt;

interface OnConnectListener {
    void onConnect(boolean isConnected, String msg);
}
