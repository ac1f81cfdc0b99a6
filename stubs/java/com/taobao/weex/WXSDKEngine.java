/*
 * Stand-in for the Weex SDK (not served): the engine that the application starts and registers its modules with.
 * It runs no JavaScript; WXSDKInstance.callModule makes a registered module for a page and calls it.
 */
package com.taobao.weex;

import android.app.Application;
import android.util.Log;

import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();

    /** A module that is told when its page goes away. */
    public static abstract class DestroyableModule extends WXModule {
        public abstract void destroy();
    }

    public static void initialize(Application application) {
        Log.i("WXSDKEngine", "engine started for " + application.getPackageName());
    }

    public static void registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        modules.put(moduleName, moduleClass);
    }

    static WXModule createModule(String moduleName) throws Exception {
        Class<? extends WXModule> moduleClass = modules.get(moduleName);
        if (moduleClass == null) {
            throw new IllegalArgumentException("no module registered as " + moduleName);
        }
        return moduleClass.getDeclaredConstructor().newInstance();
    }
}
