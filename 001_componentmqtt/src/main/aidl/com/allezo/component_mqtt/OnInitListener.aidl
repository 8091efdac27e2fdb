package com.allezo.component_mqtt;

interface OnInitListener {
    void onInitDone();

    void onInitError(int code, String msg);
}
