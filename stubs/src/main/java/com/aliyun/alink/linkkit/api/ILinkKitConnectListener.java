/*
 * Stand-in for the Aliyun LinkKit device SDK (see stubs/pom.xml): only what 003_aliyun and
 * 004_aliyun use.
 */
package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.linksdk.tools.AError;

/**
 * Hears how LinkKit.init ended.
 */
public interface ILinkKitConnectListener {
    void onError(AError error);

    void onInitDone(Object data);
}
