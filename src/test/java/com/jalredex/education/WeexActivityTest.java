/*
 * Runs WeexActivity against local servers in place of the school's. It covers which page a fresh
 * start loads, the waiting and error layouts, a second page opened from NEXT_PAGE extras, back-key
 * interception and how permission answers are routed by request code. The DOMAIN_NAME entry in
 * KeyStore decides which server a page is fetched from, so each test sets it before building the
 * activity.
 */
package com.jalredex.education;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalredex.education.cschool.R;
import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.host.Host;
import com.jalredex.education.weex.util.KeyStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pages from the school's server. */
public class WeexActivityTest extends PageHost {

    private static String text(WeexActivity page) {
        return ((TextView) shown(page)).getText().toString();
    }

    @Test
    public void theLoginPageUntilASchoolIsChosenThenTheHomePage() throws Exception {
        // With no chosen school, a fresh start loads the login page.
        KeyStore.getInstance(app).put("select_school", null);
        CountDownLatch serve = new CountDownLatch(1);
        MockWebServer slow = new MockWebServer();
        slow.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The response is held back until the test has seen the waiting layout, so the
                // ProgressBar check cannot race the page load.
                serve.await();
                return new MockResponse().setBody("login page at " + request.getPath());
            }
        });
        KeyStore.getInstance(app).put("DOMAIN_NAME", slow.url("/school").toString());

        WeexActivity login = Robolectric.buildActivity(WeexActivity.class).setup().get();
        assertTrue("waiting while the page loads",
                ((FrameLayout) shown(login)).getChildAt(0) instanceof ProgressBar);
        serve.countDown();
        Host.waitFor(() -> shown(login) instanceof TextView);
        // The page URL is the domain's path with dist/app/account/login.js appended.
        assertEquals("login page at /school/dist/app/account/login.js", text(login));
        slow.shutdown();

        KeyStore.getInstance(app).put("DOMAIN_NAME", pages.url("/").toString());
        // Storing a school through the page's setStorage call makes the next page open the home
        // page instead of login.
        call(login, "setStorage", "select_school", "12");
        WeexActivity home = open();
        assertTrue(home.getPageUrl().endsWith("/dist/app/index.js"));
        // The stub served for dist/app/index.js contains the home page title.
        assertTrue(text(home).contains("首页"));
        call(home, "showLoading", "正在提交");
        // showLoading shows a dialog, and hideLoading hides that same latest dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        call(home, "hideLoading");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailingServerShowsTheErrorLayoutAndATapLoadsAgain() throws Exception {
        MockWebServer flaky = new MockWebServer();
        // The responses are used in order: the first load gets a 500, and the reload after the tap
        // gets the page.
        flaky.enqueue(new MockResponse().setResponseCode(500));
        flaky.enqueue(new MockResponse().setBody("home page"));
        KeyStore.getInstance(app).put("DOMAIN_NAME", flaky.url("/").toString());

        WeexActivity page = Robolectric.buildActivity(WeexActivity.class).setup().get();
        // The error layout is found by its weex_no_data id, and a tap on it requests the page
        // again.
        Host.waitFor(() -> page.findViewById(R.id.weex_no_data) != null);
        page.findViewById(R.id.weex_no_data).performClick();
        Host.waitFor(() -> shown(page) instanceof TextView && text(page).equals("home page"));
        flaky.shutdown();
    }

    @Test
    public void aNextPageOpensASecondPageWithItsData() {
        // NEXT_PAGE and NEXT_PAGE_DATA make the opened page start a second one at once, passing
        // them on as PAGE and DATA under REQUEST_BACK_PAGE.
        Intent intent = new Intent(app, WeexActivity.class)
                .putExtra(WeexActivity.Companion.getNEXT_PAGE(), "course/list.js")
                .putExtra(WeexActivity.Companion.getNEXT_PAGE_DATA(), "{\"id\":7}");
        WeexActivity home = open(intent).get();
        ShadowActivity.IntentForResult second = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(WeexActivity.Companion.getREQUEST_BACK_PAGE(), second.requestCode);
        assertEquals("course/list.js", second.intent.getStringExtra(WeexActivity.Companion.getPAGE()));
        assertEquals("{\"id\":7}", second.intent.getStringExtra(WeexActivity.Companion.getDATA()));

        WeexActivity list = Robolectric.buildActivity(WeexActivity.class, second.intent).setup().get();
        assertTrue(list.getPageUrl().endsWith("/dist/app/course/list.js"));
        // The JSON number 7 in the data comes back as the Double 7.0.
        assertEquals(7.0, list.getPageData().get("id"));
    }

    @Test
    public void backGoesToThePageWhileItInterceptsBack() throws Exception {
        WeexActivity page = open();
        // While back is intercepted, a full down and up press sends one toBack event to the page
        // and leaves the activity open.
        call(page, "interceptBack", true);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("toBack", events.get(0));
        assertFalse(page.isFinishing());

        call(page, "interceptBack", false);
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With interception off, the same press finishes the activity and sends no further event.
        assertEquals(1, events.size());
        assertTrue(page.isFinishing());
    }

    @Test
    public void permissionAnswersGoToTheJobThatOwnsTheirCodeRange() {
        WeexActivity page = open();
        int[] denied = {-1};
        // 0x1000 + 2 is 4098 and 256 + 2 is 258, and they reach different denial messages, for
        // camera use and for camera recording, while plain 3 reaches the audio one.
        page.onRequestPermissionsResult(0x1000 + 2, new String[]{"camera"}, denied);
        assertEquals("获取相机使用权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
        page.onRequestPermissionsResult(256 + 2, new String[]{"camera"}, denied);
        assertEquals("获取相机录像权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
        page.onRequestPermissionsResult(3, new String[]{"audio"}, denied);
        assertEquals("获取录音权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());

        // an interrupted request answers with no results: a denial too
        page.onRequestPermissionsResult(0x1000 + 6, new String[0], new int[0]);
        assertEquals("获取存储读写权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
        page.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals("获取存储权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast());
    }
}
