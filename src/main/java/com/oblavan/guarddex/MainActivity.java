package com.oblavan.guarddex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URL;

public class MainActivity extends BridgeActivity {

    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private static final int REQ_CAMERA = 101;

    /**
     * JavaScript injected into every page loaded inside the WebView.
     * Gives web pages a bridge to open URLs in GuardDex Browser.
     *
     * • openInGuardDexBrowser(url) → opens url in BrowserActivity if the
     *   native bridge is present, otherwise falls back to window.open().
     * • Clicks on links to a host other than the current page's host are
     *   intercepted and routed through the GuardDexNative bridge when
     *   available; same-host links navigate normally.
     */
    private static final String BROWSER_BRIDGE_JS =
        "(function(){" +
        "if(window._gdBridgeReady)return;" +
        "window._gdBridgeReady=true;" +
        // Helper: true if GuardDexNative is available
        "function gdn(){return typeof window.GuardDexNative!=='undefined';}" +
        // Expose an API for the web app to open a link in GuardDex Browser
        "window.openInGuardDexBrowser=function(u){" +
        "  if(gdn()){window.GuardDexNative.openInBrowser(u);return true;}" +
        "  window.open(u,'_blank','noopener');return false;" +
        "};" +
        // Intercept normal link clicks on external domains → route through GuardDex
        "document.addEventListener('click',function(e){" +
        "  if(!gdn())return;" +
        "  var a=e.target;" +
        "  while(a&&a.tagName!=='A')a=a.parentElement;" +
        "  if(!a||!a.href)return;" +
        "  var h=a.href;" +
        "  if(!h.startsWith('http'))return;" +
        // Same host — let it navigate normally
        "  try{if(new URL(h).hostname===window.location.hostname)return;}catch(x){return;}" +
        // External link — open in GuardDex Browser
        "  e.preventDefault();e.stopPropagation();" +
        "  window.GuardDexNative.openInBrowser(h);" +
        "},true);" +
        "})();";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins BEFORE super.onCreate()
        registerPlugin(DeviceSecurityPlugin.class);
        registerPlugin(ServerConfigPlugin.class);
        super.onCreate(savedInstanceState);

        // Inject browser bridge — available in every page loaded inside WebView
        bridge.getWebView().addJavascriptInterface(new BrowserBridge(this), "GuardDexNative");

        // Intercept link navigation at the Android level so external links
        // open in GuardDex Browser.
        bridge.getWebView().setWebViewClient(new GuardDexWebViewClient(bridge));

        // Enable window.open() / target="_blank", handled by our chrome client.
        bridge.getWebView().getSettings().setSupportMultipleWindows(true);
        bridge.getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows supported, window.open and target="_blank" reach onCreateWindow on
        // this client instead of loading in place.
        bridge.getWebView().setWebChromeClient(new GuardDexWebChromeClient(bridge));

        // Request CAMERA so the web app can scan setup QR codes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The call does not wait for the user. The outcome arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }

        // Deep link from widget or notification: load specified page
        if (getIntent() != null) {
            String target = getIntent().getStringExtra("target");
            if (target != null && !target.isEmpty()) {
                final String url = "https://localhost/" + target;
                // Posted to the WebView's message queue, so the load runs after onCreate returns.
                bridge.getWebView().post(() -> bridge.getWebView().loadUrl(url));
            }
        }
    }

    // ---------------------------------------------------------------
    // Camera permission result
    // ---------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return; // in-page QR scanning can use the camera now
        }
        // Denied and the OS won't ask again: point the user to Settings.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.CAMERA)) {
            Toast.makeText(this,
                "Camera is off — to scan setup QR codes, enable it in " +
                "Settings › Apps › GuardDex › Permissions",
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onStart's getIntent() see this intent. handleDeepLink consumes the link,
        // so onStart does not deliver it again.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        handleDeepLink(getIntent());
    }

    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        if (uri == null) return;
        // Only the guarddex scheme is forwarded to JS. Every other URI is ignored.
        if ("guarddex".equals(uri.getScheme())) {
            // Notify the JS side with an "appUrlOpen" event. triggerJSEvent
            // embeds the third argument directly into evaluated JS, so the
            // URL is escaped into a JSON string literal.
            String json = "{\"url\":\"" + uri.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            bridge.triggerJSEvent("appUrlOpen", "window", json);
            intent.setData(null); // delivered once; a later start doesn't repeat it
        }
    }

    // ---------------------------------------------------------------
    // Host classification for links opened from the WebView.
    // Unknown/unparseable URLs are treated as third-party.
    // ---------------------------------------------------------------

    /**
     * True if {@code url} is GuardDex's own origin (localhost or the
     * configured server_url host). False if its host can't be determined.
     */
    private boolean isGuardDexDomain(String url) {
        // Like isSavedServerHost, this check fails to false when the host can't be read.
        try {
            String host = new URL(url).getHost();
            if (host == null) return false; // no host -> treated as third-party
            if ("localhost".equals(host) || "127.0.0.1".equals(host)) return true;

            String serverUrl = getSharedPreferences("GuardDexPrefs", MODE_PRIVATE)
                .getString("server_url", "");
            if (serverUrl.isEmpty()) return false; // no server configured -> treat everything as third-party
            String serverHost = new URL(serverUrl).getHost();
            // The host must match exactly, ignoring case. The port, the scheme and subdomains of
            // the server host are not considered.
            return serverHost != null && serverHost.equalsIgnoreCase(host);
        } catch (Exception e) {
            // Can't determine -> treat it as third-party.
            return false;
        }
    }

    /**
     * True if {@code candidateHost} is the host of the saved {@code server_url}.
     * Anything that can't be confirmed as that host returns false.
     */
    private boolean isSavedServerHost(String candidateHost) {
        // A null host (e.g. a URL without one) is never the server.
        if (candidateHost == null) return false;
        try {
            String serverUrl = getSharedPreferences("GuardDexPrefs", MODE_PRIVATE)
                .getString("server_url", "");
            if (serverUrl.isEmpty()) return false;
            String serverHost = new URL(serverUrl).getHost();
            if (serverHost != null && serverHost.equalsIgnoreCase(candidateHost)) return true;
        } catch (Exception ignored) {
            // Can't prove this is the server host, so it isn't.
        }
        return false;
    }

    // ---------------------------------------------------------------
    // WebViewClient — routes external URLs through GuardDex Browser.
    // ---------------------------------------------------------------

    private class GuardDexWebViewClient extends BridgeWebViewClient {

        GuardDexWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();

            // Only HTTP/HTTPS navigations are routed; everything else goes
            // to the default handling.
            boolean isWebUrl = url.startsWith("http://") || url.startsWith("https://");
            // Non-web schemes keep the bridge's default handling and never reach the GuardDex
            // Browser.
            if (!isWebUrl) return super.shouldOverrideUrlLoading(view, request);

            String host = uri.getHost();

            // Local app content keeps the default handling
            if ("localhost".equals(host) || "127.0.0.1".equals(host))
                return super.shouldOverrideUrlLoading(view, request);

            // The user's own configured GuardDex server stays in the app.
            if (isSavedServerHost(host))
                return false;

            // Every other destination opens in the separate GuardDex Browser.
            Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
            // The full URI, including path and query, is passed to BrowserActivity. NEW_TASK is
            // set to match the flags used when starting it from a notification.
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.this.startActivity(intent);
            return true;  // don't load in this WebView
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page finish. The script's _gdBridgeReady flag turns repeated
            // injections into the same document into no-ops.
            super.onPageFinished(view, url);
            // Inject the GuardDex browser bridge into every loaded page.
            view.evaluateJavascript(BROWSER_BRIDGE_JS, null);
        }
    }

    // ---------------------------------------------------------------
    // WebChromeClient — new windows (window.open / target="_blank")
    // ---------------------------------------------------------------

    private class GuardDexWebChromeClient extends BridgeWebChromeClient {

        GuardDexWebChromeClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest req) {
                    String url = req.getUrl().toString();
                    // GuardDex's own origin loads in the main WebView;
                    // anything else opens in GuardDex Browser.
                    if (isGuardDexDomain(url)) {
                        // First-party targets load in the opener WebView, not in the popup.
                        view.loadUrl(url);
                    } else {
                        // Third-party target="_blank" link — GuardDex Browser.
                        Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
                        intent.setData(req.getUrl());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(intent);
                    }
                    // The popup WebView is used only to capture the first navigation. It is
                    // destroyed once that URL has been routed.
                    newWebView.destroy();
                    return true;
                }
            });
            // For onCreateWindow, resultMsg.obj is a WebViewTransport. Handing it the new WebView
            // and sending the message makes WebView load the popup's target there, which the
            // client above intercepts.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }
    }
}
