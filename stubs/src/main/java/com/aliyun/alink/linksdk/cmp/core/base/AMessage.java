/*
 * Stand-in for the Aliyun LinkKit device SDK (see stubs/pom.xml): only what 003_aliyun and
 * 004_aliyun use.
 */
package com.aliyun.alink.linksdk.cmp.core.base;

public class AMessage {
    public Object data;
}
