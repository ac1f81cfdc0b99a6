/*
 * Stand-in for the Weex SDK (not served): the bridge thread that modules post work to.
 */
package com.taobao.weex.bridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WXBridgeManager {
    private static final WXBridgeManager instance = new WXBridgeManager();
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();

    public static WXBridgeManager getInstance() {
        return instance;
    }

    public void post(Runnable task) {
        bridgeThread.execute(task);
    }
}
