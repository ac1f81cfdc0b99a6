/*
 * The host's part of running the app under Robolectric: the school's server replaced by a local one serving
 * stubs/pages, permission dialogs answered, the main thread run until something has happened, screens saved.
 */
package com.jalredex.education.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalredex.education.cschool.R;
import com.jalredex.education.weex.util.ThreadPool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** A local server answering each path with the file of that path under stubs/pages, or 404. */
    public static MockWebServer pageServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                File page = new File("stubs/pages", request.getPath());
                try {
                    return new MockResponse().setBody(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        return server;
    }

    /** Answers the activity's last permission request, as the user would in the system dialog. */
    public static void answerPermission(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // the system dialog was started as an activity: it is done with now
        Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        endPermissionRequest(activity, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Ends the activity's last permission request as the system ends an interrupted one: with no answer at all. */
    public static void interruptPermission(Activity activity) {
        endPermissionRequest(activity, Activity.RESULT_CANCELED, null);
    }

    /** The way the system's answer comes back: through dispatchActivityResult, which ends the request. */
    private static void endPermissionRequest(Activity activity, int resultCode, Intent answer) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, answer),
                ClassParameter.from(String.class, "permission answer"));
    }

    /** WeexActivity shows its page: the rendered text, not the error layout (a TextView too) nor the waiting one. */
    public static boolean showsPage(Activity page) {
        return ((FrameLayout) page.findViewById(R.id.weex_content)).getChildAt(0) instanceof TextView
                && page.findViewById(R.id.weex_no_data) == null;
    }

    /** Runs the main thread, while other threads work, until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(10);
        }
    }

    /** Keeps both threads of ThreadPool's last-in-first-out pool busy until the latch it returns is counted down. */
    public static CountDownLatch occupyLastInFirstOut() throws InterruptedException {
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            ThreadPool.executeLastInFirstOut(() -> {
                started.countDown();
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
        }
        started.await();
        return busy;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Saves what the activity shows as target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
