/*
 * Stand-in for the Aliyun LinkKit device SDK (see stubs/pom.xml): only what 003_aliyun and
 * 004_aliyun use.
 */
package com.aliyun.alink.linkkit.api;

/**
 * The type that LinkKit.getInstance() is held as.
 */
public interface ILinkKit {
}
