/*
 * Checks the helpers the screens rest on, each used directly without a page. KeyStore must give
 * back stored values in their own type, or the given default. ThreadPool must run a named method
 * on a worker thread and call back on the main looper, and its last-in-first-out queue must run
 * the newest job first. ConfirmDialog must map its buttons to the values 1 and 0. The tests run
 * under AppTestRunner against the Robolectric application.
 */
package com.jalredex.education;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.jalredex.education.host.AppTestRunner;
import com.jalredex.education.host.Host;
import com.jalredex.education.weex.dialog.ConfirmDialog;
import com.jalredex.education.weex.util.KeyStore;
import com.jalredex.education.weex.util.ThreadPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the screens rest on: settings, background work, the confirm dialog. */
@RunWith(AppTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keyStoreGivesBackTheTypeItWasGivenOrTheDefault() {
        // getInstance gives a shared store: values put through keyStore read back through fresh
        // getInstance calls.
        KeyStore keyStore = KeyStore.getInstance(app);
        keyStore.put("DOMAIN_NAME", "http://school.test/");
        keyStore.put("read", true);
        keyStore.put("count", 3);
        // A stored key returns the stored value, not the default; the default's type decides the
        // type read back, for example 3 rather than 0 for count.
        assertEquals("http://school.test/", keyStore.get("DOMAIN_NAME", "https://other/"));
        assertEquals(true, keyStore.get("read", false));
        assertEquals(Integer.valueOf(3), keyStore.get("count", 0));
        // A key that was never put returns the default as given.
        assertEquals("null", KeyStore.getInstance(app).get("select_school", "null"));
        // Even with a null default, the stored Boolean true comes back.
        assertEquals(true, KeyStore.getInstance(app).get("read", null));
        keyStore.clear();
        // After clear, read falls back to its default of false.
        assertFalse(keyStore.get("read", false));
    }

    /** Stands for HttpRequest: a protected method taking a possibly null argument. */
    static class Target {
        /**
         * Volatile because it is written on a worker thread and read on the test thread after the
         * wait.
         */
        volatile Thread ranOn;

        protected String work(Object argument) {
            ranOn = Thread.currentThread();
            return "done " + argument;
        }
    }

    @Test
    public void executorMethodCallsTheNamedMethodOffTheMainThreadAndCallsBackOnIt() {
        Target target = new Target();
        List<Object> results = new ArrayList<>();
        // The callback receives the method name and its return value, and asserts it runs on the
        // main looper.
        ThreadPool.executorMethod((methodName, o) -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            results.add(methodName + ": " + o);
        }, target, "work", (Object) null);
        Host.waitFor(() -> !results.isEmpty());
        assertEquals("work: done null", results.get(0));
        // work ran on a thread other than the main one.
        assertTrue(target.ranOn != Looper.getMainLooper().getThread());
    }

    @Test
    public void lastInFirstOutRunsTheNewestQueuedJobFirst() throws Exception {
        // Until the returned latch is counted down, the jobs below wait in the queue, so their
        // running order is decided by the queue alone.
        CountDownLatch busy = Host.occupyLastInFirstOut();
        List<String> order = new CopyOnWriteArrayList<>();
        for (String row : Arrays.asList("first", "second", "third")) {
            ThreadPool.executeLastInFirstOut(() -> order.add(row));
        }
        busy.countDown();
        Host.waitFor(() -> order.size() == 3);
        // Queued first, second, third, the jobs run newest first: third, second, first.
        assertEquals(Arrays.asList("third", "second", "first"), order);
    }

    @Test
    public void confirmDialogAnswersOneForConfirmAndZeroForCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> which = new ArrayList<>();
        DialogInterface.OnClickListener listener = (dialog, w) -> which.add(w);

        // With two labels, the dialog shows both buttons, and the positive one carries the first
        // label.
        new ConfirmDialog(activity, "升级？", false, "去设置", "暂不升级", listener).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("去设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click reach the listener. The listener receives 1 for the positive
        // button and 0 for the negative, not the platform's button constants.
        ShadowLooper.idleMainLooper();
        new ConfirmDialog(activity, "升级？", false, "去设置", "暂不升级", listener).show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(1, 0), which);

        // Without labels, the dialog shows one button: the positive one labelled 确定, with the
        // negative hidden and the dialog not cancelable.
        new ConfirmDialog(activity, "打开相机失败", true, listener).show();
        AlertDialog single = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定", single.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(single).isCancelable());
    }
}
