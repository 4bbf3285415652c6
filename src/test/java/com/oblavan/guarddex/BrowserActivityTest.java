/*
 * Runs BrowserActivity against a local GuardDexServer that is started for each test and stored in
 * preferences with no token. Each test opens the activity with a URL as intent data, then checks
 * the overlay text, the buttons, and the last URL the shadow WebView was asked to load. Verdicts
 * arrive from a worker thread, so waitFor polls until the expected state appears.
 */
package com.oblavan.guarddex;

import static com.oblavan.guarddex.Support.configure;
import static com.oblavan.guarddex.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GuardDexServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private GuardDexServer server;

    @Before public void setUp() throws Exception {
        server = Support.startServer();
        // An empty token means no Authorization header is sent.
        configure(server.url(), "");
    }

    @After public void tearDown() {
        server.stop();
    }

    private BrowserActivity open(String url) {
        // setup() runs onCreate, which starts the verdict check for the intent's URL.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).setData(Uri.parse(url));
        return Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
    }

    private static WebView web(BrowserActivity a) {
        // The activity adds its WebView in code as the container's only child, so index 0 finds
        // it.
        return (WebView) ((ViewGroup) a.findViewById(R.id.webview_container)).getChildAt(0);
    }

    private static String text(BrowserActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void blockedUrlShowsOverlayAndLoadsNothing() {
        BrowserActivity a = open("https://login.paypal-login-secure.com/signin");
        waitFor(() -> a.findViewById(R.id.verdict_overlay).getVisibility() == View.VISIBLE);
        assertTrue(text(a, R.id.verdict_title).contains("blocked"));
        // The expected text follows the format for a blocked verdict with a brand, so the server's
        // score here is 0.9.
        assertEquals("Impersonating PayPal — risk 90%", text(a, R.id.verdict_body));
        assertEquals("Go back", text(a, R.id.btn_primary));
        assertEquals(View.GONE, a.findViewById(R.id.btn_secondary).getVisibility());
        // Null means load() never ran, so the blocked page was never requested.
        assertNull(shadowOf(web(a)).getLastLoadedUrl());

        a.findViewById(R.id.btn_primary).performClick();   // no page before it: the browser closes
        assertTrue(a.isFinishing());
    }

    @Test public void challengedUrlLoadsOnlyAfterContinue() {
        String url = "https://paypal.account-help.net/";
        BrowserActivity a = open(url);
        waitFor(() -> a.findViewById(R.id.verdict_overlay).getVisibility() == View.VISIBLE);
        assertEquals("Possible PayPal impersonation", text(a, R.id.verdict_body));
        // Nothing loads while the challenge is shown. Continue then loads the exact URL without
        // asking the server again.
        assertNull(shadowOf(web(a)).getLastLoadedUrl());

        a.findViewById(R.id.btn_secondary).performClick();
        assertEquals(url, shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.verdict_overlay).getVisibility());
    }

    @Test public void allowedAndTypedUrlsLoad() {
        BrowserActivity a = open("https://example.com/");
        waitFor(() -> "https://example.com/".equals(shadowOf(web(a)).getLastLoadedUrl()));

        EditText bar = a.findViewById(R.id.url_bar);
        bar.setText("www.paypal.com");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> "https://www.paypal.com".equals(shadowOf(web(a)).getLastLoadedUrl()));
    }

    @Test public void unreachableServerLoadsWithoutVerdict() {
        // With the server stopped before the activity opens, the request fails and the catch path
        // loads the page without an overlay.
        server.stop();
        BrowserActivity a = open("https://paypal-login-secure.com/");
        waitFor(() -> "https://paypal-login-secure.com/".equals(shadowOf(web(a)).getLastLoadedUrl()));
    }
}
