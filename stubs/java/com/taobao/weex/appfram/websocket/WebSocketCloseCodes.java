/*
 * Stand-in for the Weex SDK (not served): the web socket close code a page's socket is closed with.
 */
package com.taobao.weex.appfram.websocket;

public enum WebSocketCloseCodes {
    CLOSE_GOING_AWAY(1001);

    private final int code;

    WebSocketCloseCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
