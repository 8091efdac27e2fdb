package com.allezo.component_mqtt;

interface OnSendListener {
    void onSend(boolean isSucc, String msg);
}
