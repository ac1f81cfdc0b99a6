package com.jalredex.education;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.FrameLayout;

import com.jalredex.education.cschool.R;
import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.host.AppTestRunner;
import com.jalredex.education.host.Host;
import com.jalredex.education.weex.util.KeyStore;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Pages as the app shows them: WeexActivity on the local page server, a school chosen, and the page's part played
 * through the Weex stand-in (module calls in, callbacks and global events out).
 */
@RunWith(AppTestRunner.class)
public abstract class PageHost {
    protected Application app;
    protected MockWebServer pages;
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final List<Map<String, Object>> eventParams = new CopyOnWriteArrayList<>();

    @Before
    public void startPages() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // each test has its own folders, but the FileProvider keeps the first test's roots in a static cache
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        pages = Host.pageServer();
        KeyStore.getInstance(app).put("DOMAIN_NAME", pages.url("/").toString());
        KeyStore.getInstance(app).put("select_school", "12");
    }

    @After
    public void stopPages() throws Exception {
        pages.shutdown();
    }

    /** A WeexActivity showing its page (not the error layout), whose global events land in events / eventParams. */
    protected ActivityController<WeexActivity> open(Intent intent) {
        ActivityController<WeexActivity> controller = Robolectric.buildActivity(WeexActivity.class, intent).setup();
        Host.waitFor(() -> Host.showsPage(controller.get()));
        controller.get().getMWXSDKInstance().setGlobalEventListener((name, params) -> {
            events.add(name);
            eventParams.add(params);
        });
        return controller;
    }

    protected WeexActivity open() {
        return open(new Intent(app, WeexActivity.class)).get();
    }

    protected static Object shown(WeexActivity page) {
        return ((FrameLayout) page.findViewById(R.id.weex_content)).getChildAt(0);
    }

    protected static Object call(WeexActivity page, String method, Object... args) throws Exception {
        return page.getMWXSDKInstance().callModule("appModule", method, args);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** A page's function: keeps what it was called with. */
    protected static class Answer implements JSCallback {
        public final List<Object> values = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }

        public Object await() {
            Host.waitFor(() -> !values.isEmpty());
            return values.get(values.size() - 1);
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> awaitMap() {
            return (Map<String, Object>) await();
        }

        @SuppressWarnings("unchecked")
        public List<String> awaitList() {
            return new ArrayList<>((List<String>) await());
        }
    }
}
