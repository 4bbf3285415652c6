/*
 * Smoke test that starts two activities. HomeActivity must come up with empty preferences and show
 * its setup prompt. MainActivity must come up and expose a WebView through its bridge.
 */
package com.oblavan.guarddex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void homeAndDashboardStart() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Server not configured — go to Settings to set up GuardDex",
                ((TextView) home.findViewById(R.id.tv_server_url)).getText().toString());

        // A WebView provider package is registered with Robolectric's WebView shadow before
        // MainActivity is built, so one is present when the activity sets up its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.getBridge().getWebView());
    }
}
