package com.oblavan.guarddex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app documentation viewer.
 * Loads the bundled manual pages (assets/public/*.html) in a full-screen
 * WebView. Page links navigate inside the WebView; pages can call
 * GuardDexHelp.close() (JS bridge) to return to the app, and the system
 * back button walks back through the page history first.
 */
public class HelpActivity extends Activity {

    public static final String EXTRA_PAGE = "page";
    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient()); // keep navigation inside the help WebView
        web.addJavascriptInterface(new HelpBridge(), "GuardDexHelp");
        setContentView(web);

        String page = getIntent().getStringExtra(EXTRA_PAGE);
        // Only a bare file name ending in ".html" is accepted. Anything with "/" or ".." falls
        // back to quickstart, e.g. "faq.html" loads but "../x.html" does not.
        if (page == null || page.isEmpty()) page = "quickstart.html";
        // Only ever load real bundled manual pages.
        if (!page.contains("/") && !page.contains("..") && page.endsWith(".html")) {
            // ok
        } else {
            page = "quickstart.html";
        }
        web.loadUrl("file:///android_asset/public/" + page);
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    private final class HelpBridge {
        @JavascriptInterface public void close() {
            // JavascriptInterface methods run on a WebView background thread, so finish is posted
            // to the UI thread.
            runOnUiThread(HelpActivity.this::finish);
        }
    }
}
