/*
 * Stand-in for the Weex SDK (not served): how a page is laid out while it renders.
 */
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
