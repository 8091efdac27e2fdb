/*
 * Adapts LinkKit init callbacks to the client's OnInitListener and picks the retry delay after a
 * failure. Subclasses supply reInit to schedule another attempt and connectNormal to act after
 * success. Error codes 514 and 1101020 are checked against LinkKit's own initialised flag, and are
 * treated as success when that flag is set.
 */
package com.allezo.component_mqtt.aliyun;

import android.os.RemoteException;

import com.aliyun.alink.linkkit.api.ILinkKitConnectListener;
import com.aliyun.alink.linkkit.api.LinkKit;
import com.aliyun.alink.linksdk.tools.AError;
import com.allezo.component_log.Log;
import com.allezo.component_mqtt.OnInitListener;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public class OnInitListenerAdapter implements ILinkKitConnectListener {
    private OnInitListener onInitListener;

    public OnInitListenerAdapter(OnInitListener onInitListener) {
        this.onInitListener = onInitListener;
    }

    /**
     * Reads LinkKit's private isInited AtomicBoolean by reflection. If the field is missing or
     * cannot be accessed, it returns false, which sends 514 and 1101020 down the retry path.
     */
    private boolean isInited() {
        try {
            Field fieldIsInited = LinkKit.class.getDeclaredField("isInited");
            fieldIsInited.setAccessible(true);
            AtomicBoolean isInited = (AtomicBoolean) fieldIsInited.get(LinkKit.getInstance());
            return isInited != null && isInited.get();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onError(AError error) {
        // A null error is only logged: no retry is scheduled and onInitError is not called.
        String errorMsg = error == null ? "" : "{code = " + error.getCode() + ",msg = " + error.getMsg() + "}";
        Log.e("初始化失败 " + errorMsg);
        if (error != null) {
            final long delayMillis;
            // Delay per code: -33 waits 10000 ms; 514 or 1101020 waits 10000 ms unless LinkKit is
            // already initialised; any other code, for example 7, waits DELAY_MILLIS_DEF = 5000
            // ms.
            switch (error.getCode()) {
                case -33:
                    delayMillis = 10 * 1000;
                    break;
                case 514:
                case 1101020:
                    // If the SDK already reports itself initialised, the error is treated as
                    // success (onInitDone, which runs connectNormal) and onInitError is not called.
                    if (isInited()) {
                        onInitDone("");
                        return;
                    } else {
                        delayMillis = 10 * 1000;
                        break;
                    }
                default:
                    delayMillis = AlinkImp.DELAY_MILLIS_DEF;
                    break;
            }
            if (delayMillis > -1) {
                // The retry is scheduled before the client hears of the error, so a failing
                // onInitError callback cannot prevent it.
                reInit(delayMillis);
            }
            try {
                if (onInitListener != null) {
                    onInitListener.onInitError(error.getCode(), error.getMsg());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e("init错误回调", e);
            }
        }
    }

    /**
     * Empty here; AlinkImp overrides it to post its re-init task.
     */
    protected void reInit(long delayMillis) {
    }

    @Override
    public void onInitDone(Object o) {
        // Exceptions from the client callback are caught so that connectNormal still runs.
        try {
            if (onInitListener != null) {
                onInitListener.onInitDone();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("init错误回调", e);
        }

        connectNormal();
    }

    public void connectNormal() {
    }
}
