/*
 * Follows WelcomeActivity from launch. It asks for coarse location and stores the last known
 * location in KeyStore, then asks for storage. After a one-second delay it starts WeexActivity,
 * passing on the NEXT_PAGE and NEXT_PAGE_DATA extras, and finishes. A denied or interrupted
 * request shows its toast and the start moves on to the next request. A push notice through
 * PopupPushActivity also starts WeexActivity, with CLEAR_TOP set.
 */
package com.jalredex.education;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.jalredex.education.cschool.activity.PopupPushActivity;
import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.cschool.activity.WelcomeActivity;
import com.jalredex.education.host.AppTestRunner;
import com.jalredex.education.host.Host;
import com.jalredex.education.weex.util.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen's way to the pages, and a push notice. */
@RunWith(AppTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WelcomeActivity welcome() {
        // These extras must reach WeexActivity unchanged, as assertOpensThePages checks.
        Intent intent = new Intent(app, WelcomeActivity.class)
                .putExtra(WeexActivity.Companion.getNEXT_PAGE(), "course/list.js")
                .putExtra(WeexActivity.Companion.getNEXT_PAGE_DATA(), "{\"id\":7}");
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private static String asked(WelcomeActivity welcome) {
        return shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0];
    }

    private static void assertOpensThePages(WelcomeActivity welcome) {
        // Nothing is started before the delay has passed.
        assertNull("the splash stays a second", shadowOf(welcome).getNextStartedActivity());
        // Idling one second of main-looper time releases the delayed start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("course/list.js", next.getStringExtra(WeexActivity.Companion.getNEXT_PAGE()));
        assertEquals("{\"id\":7}", next.getStringExtra(WeexActivity.Companion.getNEXT_PAGE_DATA()));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void locationThenStorageThenThePagesWithTheNextPage() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        // A last known network location is set so that a granted permission has something to
        // store.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        WelcomeActivity welcome = welcome();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked(welcome));
        Host.answerPermission(welcome, true);
        // The location is stored as JSON with latitude and longitude: 31.25 and 121.5.
        assertEquals("{\"latitude\":31.25,\"longitude\":121.5}", KeyStore.getInstance(app).get("location", ""));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked(welcome));
        Host.answerPermission(welcome, true);
        assertOpensThePages(welcome);
    }

    @Test
    public void aDeniedPermissionShowsItsToastAndTheStartGoesOn() {
        WelcomeActivity welcome = welcome();
        Host.answerPermission(welcome, false);
        assertEquals("获取定位权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
        // After a denial, no location is stored.
        assertFalse(KeyStore.getInstance(app).get("location", "").length() > 0);
        // The second answer goes to the storage request.
        Host.answerPermission(welcome, false);
        assertEquals("获取存储权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
        assertOpensThePages(welcome);
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsADenial() {
        WelcomeActivity welcome = welcome();
        // An interrupted request gets the same denial toast, and the storage request still
        // follows.
        Host.interruptPermission(welcome);
        assertEquals("获取定位权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked(welcome));
    }

    @Test
    public void aPushNoticeOpensThePagesOverWhatIsOnTop() {
        Intent notice = new Intent(app, PopupPushActivity.class).putExtra("title", "作业").putExtra("summary", "新作业");
        PopupPushActivity popup = Robolectric.buildActivity(PopupPushActivity.class, notice).setup().get();
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), next.getComponent().getClassName());
        // Masking checks that CLEAR_TOP is set, whatever other flags accompany it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
