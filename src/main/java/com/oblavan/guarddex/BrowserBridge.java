/*
 * Exposes one JavaScript-callable method that takes a URL from web content and opens it in
 * BrowserActivity as a new task, but only when the trimmed string is an http or https address.
 */
package com.oblavan.guarddex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class BrowserBridge {

    private final Context ctx;

    BrowserBridge(Context ctx) {
        this.ctx = ctx;
    }

    @JavascriptInterface
    public void openInBrowser(String url) {
        if (url == null) return;
        String trimmed = url.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return;

        Intent intent = new Intent(ctx, BrowserActivity.class);
        intent.setData(Uri.parse(trimmed));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
