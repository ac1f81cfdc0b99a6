/*
 * Stand-in for the Weex SDK (not served): the base of native modules; the bridge sets the page instance.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
