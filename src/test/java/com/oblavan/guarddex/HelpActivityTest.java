/*
 * Checks three things about HelpActivity. It loads only pages named by a bare file name from the
 * bundled public assets, and falls back to quickstart.html for anything else. Its JavaScript
 * bridge, registered as "GuardDexHelp", can close the activity. The page names used elsewhere
 * really exist in the assets.
 */
package com.oblavan.guarddex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static HelpActivity open(String page) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra(HelpActivity.EXTRA_PAGE, page);
        return Robolectric.buildActivity(HelpActivity.class, i).setup().get();
    }

    private static WebView web(HelpActivity a) {
        // The help WebView is found as the first child of the activity's content root.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void opensOnlyBundledPageNames() {
        String quickstart = "file:///android_asset/public/quickstart.html";
        // Null, a "../" path and a name that already starts with "public/" all fall back to
        // quickstart. Only "setup.html" maps to its own asset URL.
        assertEquals(quickstart, shadowOf(web(open(null))).getLastLoadedUrl());
        assertEquals(quickstart, shadowOf(web(open("../index.html"))).getLastLoadedUrl());
        assertEquals(quickstart, shadowOf(web(open("public/setup.html"))).getLastLoadedUrl());
        assertEquals("file:///android_asset/public/setup.html", shadowOf(web(open("setup.html"))).getLastLoadedUrl());
    }

    @Test public void pageCanCloseTheViewer() throws Exception {
        HelpActivity a = open("quickstart.html");
        // The bridge's class is unknown to the test, so close is looked up by reflection, and
        // setAccessible allows the call even if the class is not public.
        Object bridge = shadowOf(web(a)).getJavascriptInterface("GuardDexHelp");
        Method close = bridge.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(bridge);
        // Runs pending main-looper work before checking whether the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test public void namedPagesAreBundled() throws Exception {
        for (String page : new String[] {"index.html", "setup.html", "quickstart.html"}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("public/" + page)) {
                // Each named page must open from assets and contain an <html> tag.
                assertTrue(new String(in.readAllBytes()).contains("<html>"));
            }
        }
    }
}
