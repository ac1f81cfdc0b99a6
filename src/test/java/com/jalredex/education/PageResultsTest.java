/*
 * Drives a WeexActivity page through calls that start other activities for a result, hands a
 * result back, and checks what reaches the page. The result can come back as an Answer value, a
 * started installer, a toast, or an entry in events and eventParams. Each test keeps the same
 * order: call the page method, take the started intent with getNextStartedActivityForResult, then
 * pass that same intent to receiveResult so the request code matches. The upgrade tests serve the
 * package from a MockWebServer and read it back from the app's external cache directory.
 */
package com.jalredex.education;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What comes back to a page from other screens: crop, scan, upgrade, a closing page. */
public class PageResultsTest extends PageHost {

    @Test
    public void aCroppedPictureComesBackToThePage() throws Exception {
        WeexActivity page = open();
        File picture = new File(app.getExternalCacheDir(), "photo.jpg");
        Answer answer = new Answer();
        // The 1 passed after the path reappears as the crop intent's aspectX extra, asserted
        // below.
        call(page, "cropImage", picture.getPath(), 1, answer);
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        // The data URI has the content scheme, so the picture reaches the crop screen as a content
        // URI rather than a raw file path.
        assertEquals("content", crop.intent.getData().getScheme());

        // An empty Intent is enough as result data, because the page answers with its own
        // getCropImagePath rather than anything read from the returned intent.
        shadowOf(page).receiveResult(crop.intent, WeexActivity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList(page.getCropImagePath()), answer.awaitList());
        // The cropped output is written under the external cache directory with a CropImage name
        // prefix.
        assertTrue(page.getCropImagePath().startsWith(app.getExternalCacheDir() + "/CropImage"));
    }

    @Test
    public void theScannedTextComesBackToThePage() throws Exception {
        WeexActivity page = open();
        Answer answer = new Answer();
        call(page, "scanQRCode", answer);
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        // The scan must be started with IntentIntegrator.REQUEST_CODE for the page to treat the
        // returned result as a scan.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The scanned text travels in the Intents.Scan.RESULT extra and comes back to the Answer
        // unchanged.
        shadowOf(page).receiveResult(scan.intent, WeexActivity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "SCHOOL-42"));
        assertEquals("SCHOOL-42", answer.await());

        // The same Answer is reused. A cancelled scan with no data still answers, with null,
        // instead of leaving the page's callback unanswered.
        call(page, "scanQRCode", answer);
        scan = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(scan.intent, WeexActivity.RESULT_CANCELED, null);
        assertNull(answer.await());
    }

    @Test
    public void anUpgradeAsksToInstallThenDownloadsAndStartsTheInstaller() throws Exception {
        MockWebServer download = new MockWebServer();
        download.enqueue(new MockResponse().setBody("new package"));
        WeexActivity page = open();
        Map<String, Object> params = new HashMap<>();
        params.put("url", download.url("/cschool.apk").toString());
        params.put("isForce", false);
        call(page, "versionUpgrade", params);

        // The first thing the upgrade does is prompt for the install permission; no download has
        // been made yet at this point.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级新版本，请赋予安装应用权限！", shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's click handler run before the started activity
        // is read.
        ShadowLooper.idleMainLooper();
        // The settings screen is started for a result, and its intent is kept so the answer can be
        // fed back later. The same start is read again through getNextStartedActivity to check its
        // action.
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page).getNextStartedActivity().getAction());

        // Package installs become allowed before the settings result returns, so the page goes on
        // to download once it gets that result.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(page).receiveResult(settings.intent, WeexActivity.RESULT_OK, null);
        // The download runs off the main thread, so the test polls until the installer's start
        // shows up.
        Host.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent installer = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(app.getExternalCacheDir(), "upgrade.apk");
        // The package is saved as upgrade.apk in the external cache directory, and its bytes equal
        // the mock body.
        assertEquals("new package", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        assertEquals("/cschool.apk", download.takeRequest().getPath());
        download.shutdown();
    }

    @Test
    public void aFailedDownloadStopsTheUpgradeWithAToast() throws Exception {
        // Installs are allowed before the call, so this test goes straight to awaiting the
        // download's outcome.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MockWebServer download = new MockWebServer();
        // A 404 reply is the failing download.
        download.enqueue(new MockResponse().setResponseCode(404));
        WeexActivity page = open();
        Map<String, Object> params = new HashMap<>();
        params.put("url", download.url("/cschool.apk").toString());
        call(page, "versionUpgrade", params);
        // The failure is reported only as this toast, which appears asynchronously after the
        // request ends.
        Host.waitFor(() -> "下载新版本失败，升级终止！".equals(ShadowToast.getTextOfLatestToast()));
        // No installer is started after a failed download.
        assertNull(shadowOf(page).getNextStartedActivity());
        download.shutdown();
    }

    @Test
    public void aClosingPageHandsItsDataToThePageBefore() throws Exception {
        WeexActivity first = open();
        Map<String, Object> data = new HashMap<>();
        data.put("id", 5);
        call(first, "openPage", "course/detail.js", data);
        ShadowActivity.IntentForResult opened = shadowOf(first).getNextStartedActivityForResult();
        // The next page is started with REQUEST_BACK_PAGE, which is how the first page recognises
        // the result when the second one closes.
        assertEquals(WeexActivity.Companion.getREQUEST_BACK_PAGE(), opened.requestCode);
        // The id put in as the integer 5 reads back as 5.0, so page data crosses the intent in a
        // form where numbers come back as Double.
        WeexActivity second = Robolectric.buildActivity(WeexActivity.class, opened.intent).setup().get();
        assertEquals(5.0, second.getPageData().get("id"));

        Map<String, Object> back = new HashMap<>();
        back.put("score", 90);
        // backPage with false finishes the second page and leaves its data as the activity result.
        call(second, "backPage", back, false);
        assertTrue(second.isFinishing());
        // Robolectric does not carry a result between separately built activities, so the second
        // page's result code and intent are handed to the first by hand.
        shadowOf(first).receiveResult(opened.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        // The first page raises TO_BACK_PAGE with the returned map; score 90 arrives as 90.0.
        assertEquals(WeexActivity.Companion.getTO_BACK_PAGE(), events.get(0));
        assertEquals(90.0, eventParams.get(0).get("score"));

        // With true, the same data comes back under ONLY_REFRESH_DATA instead, recorded as the
        // second event.
        call(second, "backPage", back, true);
        shadowOf(first).receiveResult(opened.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertEquals(WeexActivity.Companion.getONLY_REFRESH_DATA(), events.get(1));
    }
}
