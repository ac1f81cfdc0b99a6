/*
 * The start: the app launched as Android would launch it, with Robolectric as the host and a local server in place
 * of the school's. The server address goes in through the app's own setting (DOMAIN_NAME, as DebugActivity's confirm
 * saves it). Prints each activity reached and saves its screen under target/screens.
 * Run: mvn -q test -Dtest=StartApp
 */
package com.jalredex.education.host;

import android.app.Activity;
import android.content.Intent;

import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.cschool.activity.WelcomeActivity;
import com.jalredex.education.weex.util.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MockWebServer server = Host.pageServer();
        KeyStore.getInstance(RuntimeEnvironment.getApplication()).put("DOMAIN_NAME", server.url("/").toString());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        reached(welcome);
        // location, then storage: each dialog answered with "allow" while the splash's second runs
        while (!welcome.isFinishing()) {
            Host.answerPermission(welcome, true);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        Intent next = shadowOf(welcome).getNextStartedActivity();
        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, next).setup().get();
        Host.waitFor(() -> Host.showsPage(page));
        reached(page);
        server.shutdown();
    }

    private static void reached(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        if (activity instanceof WeexActivity) {
            name += " " + ((WeexActivity) activity).getPageUrl();
        }
        System.out.println("reached " + name + ", screen " + Host.screenshot(activity, activity.getClass().getSimpleName()));
    }
}
