/*
 * Gives Weex JavaScript a WebSocket client built on OkHttp: script registers callbacks with
 * onopen, onmessage, onclose and onerror, connects with WebSocket(url) and writes text with
 * send(). All callbacks sit on one shared listener, whose onOpen stores the socket that send() and
 * the heartbeat both use. The first text message received starts a timer that sends a heartbeat
 * every minute. destroy() closes the socket, drops the listener and stops the timer.
 */
package com.jalredex.education.weex.module;

import android.os.Looper;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.websocket.WebSocketCloseCodes;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.utils.WXLogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class AppWebSocketModule extends WXSDKEngine.DestroyableModule {

    private static final String TAG = "AppWebSocketModule";
    private static final String KEY_CODE = "code";
    private static final String KEY_REASON = "reason";
    private static final String KEY_DATA = "data";
    private static final int READYSTATE =0;
    /**
     * Set only in onOpen, so send() calls made before the connection opens are dropped. destroy()
     * clears it from another thread than the heartbeat's, which reads it once and skips a cleared one.
     */
    private volatile WebSocket mSocket;
    /**
     * Created and scheduled lazily on the first text message; destroy() cancels and clears both
     * timer and task.
     */
    private Timer mTimer=null;
    private TimerTask mTimerTask=null;

    /**
     * One listener serves every connection this module opens; once destroy() sets it to null, the
     * callback setters store nothing.
     */
    EchoWebSocketListener socketListener = new EchoWebSocketListener();


    @JSMethod(uiThread = false)
    public void WebSocket(String url)
    {
        System.out.println("WebSocket Url = "+url);

        OkHttpClient client = new OkHttpClient.Builder().readTimeout(600, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder().url(url).build();
                client.newWebSocket(request, socketListener);
                // Shutting down the executor refuses new work but lets the connect already
                // enqueued by newWebSocket finish; the client is not used again.
                client.dispatcher().executorService().shutdown();
    }
    // 连接成功后的回调
    @JSMethod(uiThread = false)
    public void onopen(JSCallback callback)
    {
        // Each callback is read from the listener when its event fires, so registering again
        // replaces the previous one, even after connecting.
        if(null!=socketListener)
            socketListener.onOpen=callback;
    }
    // 接收到消息后的回调
    @JSMethod(uiThread = false)
    public void onmessage(JSCallback callback)
    {
        if(null!=socketListener)
            socketListener.onMessage=callback;
    }
    // 连接断开后的回调
    @JSMethod(uiThread = false)
    public void onclose(JSCallback callback)
    {
        if(null!=socketListener)
            socketListener.onClose=callback;
    }
    // 连接失败后的回调
    @JSMethod(uiThread = false)
    public void onerror(JSCallback callback)
    {
        if(null!=socketListener)
            socketListener.onError=callback;
    }
    // 发送消息
    @JSMethod(uiThread = false)
    public void send(String msg)
    {
        // Messages are also dropped after destroy() clears the socket.
        if(null!=mSocket){
            mSocket.send(msg);
        }
    }
    private final class EchoWebSocketListener extends WebSocketListener
    {
        /**
         * onOpen and onClose are fired with invoke, which Weex uses for a single call, while
         * onMessage and onError use invokeAndKeepAlive so one JS function can receive every event.
         */
        private JSCallback onOpen;
        private JSCallback onMessage;
        private JSCallback onClose;
        private JSCallback onError;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            System.out.println("连接成功！");
            // Stored before the callback runs so a send() made in reaction to it already finds the
            // socket.
            mSocket=webSocket;
            if(null!=onOpen) {
                Map<String, Object> result = new HashMap<>(1);
                // JS gets a fixed {code: 200}, not the handshake response's status code.
                result.put(KEY_CODE, 200);
                onOpen.invoke(result);
            }

            super.onOpen(webSocket, response);
        }

        /**
         * Binary frames are only logged; JS never sees them.
         */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // 客户端接收到服务器端消息
            System.out.println("receive bytes:" + bytes.hex());
            super.onMessage(webSocket, bytes);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            System.out.println("receive text:" + text);
            if(null!=onMessage){
                Map<String, Object> result = new HashMap<>(1);
                result.put(KEY_DATA, text);
                onMessage.invokeAndKeepAlive(result);
            }
            // One timer and one task per module: the null checks mean only the first text message
            // schedules them, and later messages leave them running.
            if(null==mTimer){
                mTimer=new Timer();
            }
            if(null==mTimerTask){
                mTimerTask=new TimerTask() {
                    @Override
                    public void run() {
                        WebSocket socket = mSocket;
                        if (socket != null) {
                            socket.send("{mtype:9,content:\"heartbeat\"}");
                        }
                    }
                };
                // Fixed-delay schedule on the Timer's own thread: a first message at t gives
                // heartbeats near t+60 s, t+120 s, and so on.
                if(null!=mTimer&&null!=mTimerTask)
                    mTimer.schedule(mTimerTask,60000, 60000);
            }
            super.onMessage(webSocket, text);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if(null!=onClose){
                // JS gets the code and reason from the close frame, for example code 1000 for a
                // normal close.
                Map<String, Object> result = new HashMap<>(3);
                result.put(KEY_CODE, code);
                result.put(KEY_REASON,reason);
                onClose.invoke(result);
            }
            super.onClosed(webSocket, code, reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            System.out.println("closing:" + reason);
            // The closing handshake ends, and onClosed follows, only once this side closes too.
            webSocket.close(1000, null);
            super.onClosing(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // OkHttp makes no further listener calls after a failure, so JS gets onerror with the
            // exception message, which may be null, but no onclose.
            System.out.println("failure:" + t.getMessage());
            if(null!=onError){
                Map<String, Object> result = new HashMap<>(1);
                result.put(KEY_DATA, t.getMessage());
                onError.invokeAndKeepAlive(result);
            }
            super.onFailure(webSocket, t, response);
        }
    }

    @Override
    public void destroy() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                WXLogUtils.w(TAG, "close session with instance id " + mWXSDKInstance.getInstanceId());
                if (mSocket != null) {
                    try {
                        // Sends the going-away close code with the enum's name as reason; any
                        // exception from close is printed so the cleanup below still runs.
                        mSocket.close(WebSocketCloseCodes.CLOSE_GOING_AWAY.getCode(), WebSocketCloseCodes.CLOSE_GOING_AWAY.name());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mSocket = null;
                socketListener = null;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer=null;
                }
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                    mTimerTask=null;
                }
            }
        };
        // On the main thread the cleanup is posted to the Weex bridge's thread and runs later; on
        // any other thread it runs at once, before destroy() returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            WXBridgeManager.getInstance().post(task);
        } else {
            task.run();
        }
    }
}
