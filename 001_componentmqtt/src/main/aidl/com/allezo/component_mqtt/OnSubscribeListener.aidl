package com.allezo.component_mqtt;

interface OnSubscribeListener {
    void onSubscribe(boolean isSucc, String msg);
}
