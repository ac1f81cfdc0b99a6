/*
 * Robolectric tests of DebugActivity. Confirming writes the typed host, page file and parameter to
 * KeyStore, then restarts at WelcomeActivity carrying the page and its data. A fresh activity
 * shows the saved values again. Clearing data empties both KeyStore and the cached page folder.
 */
package com.jalredex.education;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalredex.education.cschool.R;
import com.jalredex.education.cschool.activity.DebugActivity;
import com.jalredex.education.cschool.activity.WeexActivity;
import com.jalredex.education.cschool.activity.WelcomeActivity;
import com.jalredex.education.host.AppTestRunner;
import com.jalredex.education.weex.util.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server settings screen. */
@RunWith(AppTestRunner.class)
public class DebugActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(DebugActivity debug, int id) {
        return ((EditText) debug.findViewById(id)).getText().toString();
    }

    private static void type(DebugActivity debug, int id, String text) {
        ((EditText) debug.findViewById(id)).setText(text);
    }

    @Test
    public void confirmSavesTheFieldsAndRestartsWithThem() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // With nothing saved, the screen shows the built-in host with https ticked.
        assertEquals("app.learning.example/apppro", text(debug, R.id.inputPage));
        assertTrue(((CheckBox) debug.findViewById(R.id.inputPageHttps)).isChecked());

        debug.findViewById(R.id.configPage).performClick();
        assertEquals(View.VISIBLE, debug.findViewById(R.id.configPageMore).getVisibility());
        assertFalse("https is off while the panel shows", ((CheckBox) debug.findViewById(R.id.inputPageHttps)).isChecked());
        type(debug, R.id.inputPage, "school.test/app");
        type(debug, R.id.inputPagePath, "course/list.js");
        type(debug, R.id.inputPageParam, "{\"id\":3}");
        debug.findViewById(R.id.confirm).performClick();

        KeyStore keyStore = KeyStore.getInstance(app);
        // The saved domain is the scheme from the checkbox joined to the typed host.
        assertEquals("http://school.test/app", keyStore.get("DOMAIN_NAME", ""));
        assertEquals("course/list.js", keyStore.get("DOMAIN_NAME_serve_file", ""));
        assertEquals("{\"id\":3}", keyStore.get("DOMAIN_NAME_serve_param", ""));
        Intent restart = shadowOf(debug).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("course/list.js", restart.getStringExtra(WeexActivity.Companion.getNEXT_PAGE()));
        assertEquals("{\"id\":3}", restart.getStringExtra(WeexActivity.Companion.getNEXT_PAGE_DATA()));

        DebugActivity again = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertEquals("school.test/app", text(again, R.id.inputPage));
        assertFalse(((CheckBox) again.findViewById(R.id.inputPageHttps)).isChecked());
        assertEquals("course/list.js", text(again, R.id.inputPagePath));
        assertEquals("{\"id\":3}", text(again, R.id.inputPageParam));

        again.findViewById(R.id.testPage).performClick();
        // The test button stores its own fixed https address whatever the fields hold.
        assertEquals("https://app.learning.example/apppro-test", keyStore.get("DOMAIN_NAME", ""));
    }

    @Test
    public void clearDataEmptiesTheSettingsAndThePageCache() throws Exception {
        // The file sits in cache/weex, the folder FileCache uses, so the test shows that clearing
        // data reaches the page cache.
        File cached = new File(new File(app.getCacheDir(), "weex"), "page");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        KeyStore.getInstance(app).put("DOMAIN_NAME", "http://school.test/app");

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.clearData).performClick();
        // The "gone" default comes back only when the key is absent, which proves the key was
        // removed rather than emptied.
        assertEquals("gone", KeyStore.getInstance(app).get("DOMAIN_NAME", "gone"));
        assertFalse(cached.exists());
    }
}
