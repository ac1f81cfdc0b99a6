/*
 * Stand-in for the Weex SDK (not served): one rendered page. It runs no JavaScript. renderByUrl fetches the page
 * file for real off the main thread and shows its text in a plain view; whatever plays the page (a test, the start)
 * calls the page's modules with callModule and hears its global events through a GlobalEventListener.
 */
package com.taobao.weex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WXSDKInstance {
    private static final AtomicInteger instanceIds = new AtomicInteger();
    private static final OkHttpClient client = new OkHttpClient();

    /** What a page hears of fireGlobalEventCallback. */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final String instanceId = String.valueOf(instanceIds.incrementAndGet());
    private final Map<String, WXModule> modules = new HashMap<>();
    private IWXRenderListener renderListener;
    private GlobalEventListener globalEventListener;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    public void setGlobalEventListener(GlobalEventListener listener) {
        globalEventListener = listener;
    }

    /**
     * Ignores pageName, options, jsonInitData and flag. Weex runs the fetched JavaScript bundle to
     * build native views, but this stub only puts the raw text in a TextView and reports a size of
     * 0 by 0.
     */
    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy flag) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new java.io.IOException("HTTP " + response.code() + " for " + url);
                }
                final String bundle = response.body().string();
                main.post(() -> {
                    TextView view = new TextView(context);
                    view.setText(bundle);
                    renderListener.onViewCreated(this, view);
                    renderListener.onRenderSuccess(this, 0, 0);
                });
            } catch (Exception e) {
                main.post(() -> renderListener.onException(this, "wx_network_error", e.getMessage()));
            }
        }, "weex-render-" + instanceId).start();
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (globalEventListener != null) {
            globalEventListener.onGlobalEvent(eventName, params);
        }
    }

    /** Calls a registered module's @JSMethod by name, making the module once for this page as the bridge does. */
    public Object callModule(String moduleName, String methodName, Object... args) throws Exception {
        WXModule module = modules.get(moduleName);
        if (module == null) {
            module = WXSDKEngine.createModule(moduleName);
            module.mWXSDKInstance = this;
            modules.put(moduleName, module);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(JSMethod.class)
                    && method.getParameterCount() == args.length) {
                return method.invoke(module, args);
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /**
     * This method, onActivityPause and onActivityStop are empty in this stub, whereas Weex passes
     * these activity lifecycle calls on to the page's modules and components.
     */
    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        for (WXModule module : modules.values()) {
            if (module instanceof WXSDKEngine.DestroyableModule) {
                ((WXSDKEngine.DestroyableModule) module).destroy();
            }
        }
        modules.clear();
    }
}
