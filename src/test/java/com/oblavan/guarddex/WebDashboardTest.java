/*
 * Exercises MainActivity, whose Capacitor bridge hosts a WebView, under Robolectric. The call
 * helper invokes the ServerConfig and DeviceSecurity plugins the way page JavaScript does, through
 * the bridge's androidBridge interface, and reads back the answer the bridge evaluates into the
 * WebView. Other tests check how links and popups are split between the bridge's WebView and
 * BrowserActivity, and how a target extra, a guarddex: link and a denied camera request are
 * handled. setUp registers a WebView package and grants the camera before any activity is built.
 */
package com.oblavan.guarddex;

import static com.oblavan.guarddex.Support.configure;
import static com.oblavan.guarddex.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebDashboardTest {

    private static final String PKG = "com.oblavan.guarddex";
    /**
     * Numbers each plugin call so its answer can be matched. JUnit makes a new instance per test,
     * so ids restart in each test.
     */
    private int callbackId;

    @Before public void setUp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Gives Robolectric a current WebView package before any activity builds its WebView.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The camera is granted up front; targetExtraDeepLinkAndCamera delivers a denial to the
        // activity itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Calls a plugin method as a page does, and returns the bridge's answer (success, data or error). */
    private JSONObject call(MainActivity main, String plugin, String method, String options) throws Exception {
        WebView web = main.getBridge().getWebView();
        // Pre-increment makes the first id 1. The options text is inserted into the message
        // unparsed, so callers must pass valid JSON such as {}.
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        // The bridge answers by evaluating window.Capacitor.fromNative(<json>).
        String prefix = "window.Capacitor.fromNative(";
        // Waits until the latest evaluated script is an answer that carries this call's id; an
        // earlier answer has another id and doesn't match. String.valueOf keeps a null script,
        // when nothing has been evaluated yet, from breaking startsWith.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix)
                && shadowOf(web).getLastEvaluatedJavascript().contains("\"callbackId\":\"" + id + "\""));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Drops the 28-character prefix and the closing parenthesis, which leaves the JSON object
        // with success, data or error.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    private static Intent next(MainActivity main) {
        // Takes the most recent recorded start, or null when none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    private static WebResourceRequest request(String url) {
        // A request from the main frame, using GET, with a gesture and no redirect, so that
        // routing can only depend on the URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void serverConfigStoresUrlAndToken() throws Exception {
        MainActivity main = start();
        call(main, "ServerConfig", "setServerUrl", "{\"url\":\"http://127.0.0.1:8080\"}");
        assertEquals("http://127.0.0.1:8080",
                call(main, "ServerConfig", "getServerUrl", "{}").getJSONObject("data").getString("url"));
        call(main, "ServerConfig", "clearServerUrl", "{}");
        // After clearing, the getter answers with an empty string rather than leaving the field
        // out.
        assertEquals("", call(main, "ServerConfig", "getServerUrl", "{}").getJSONObject("data").getString("url"));
        JSONObject empty = call(main, "ServerConfig", "setServerUrl", "{\"url\":\"\"}");
        // An empty url is rejected with success false and an error message, instead of being
        // stored.
        assertFalse(empty.getBoolean("success"));
        assertEquals("url is required", empty.getJSONObject("error").getString("message"));

        call(main, "ServerConfig", "setJwtToken", "{\"token\":\"demo-token\"}");
        assertEquals("demo-token", call(main, "ServerConfig", "getJwtToken", "{}").getJSONObject("data").getString("token"));
        call(main, "ServerConfig", "clearJwtToken", "{}");
        assertEquals("", call(main, "ServerConfig", "getJwtToken", "{}").getJSONObject("data").getString("token"));
    }

    @Test public void serverConfigReportsAndOpensSystemScreens() throws Exception {
        MainActivity main = start();
        ContentResolver resolver = main.getContentResolver();
        assertFalse(call(main, "ServerConfig", "isNotificationAccessGranted", "{}").getJSONObject("data").getBoolean("granted"));
        // Notification access counts as granted once the secure setting lists this package with
        // the listener's full class name.
        Settings.Secure.putString(resolver, "enabled_notification_listeners",
                PKG + "/" + GuardDexNotificationListener.class.getName());
        assertTrue(call(main, "ServerConfig", "isNotificationAccessGranted", "{}").getJSONObject("data").getBoolean("granted"));
        call(main, "ServerConfig", "openNotificationSettings", "{}");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, next(main).getAction());

        assertFalse(call(main, "ServerConfig", "isDefaultBrowser", "{}").getJSONObject("data").getBoolean("isDefault"));
        call(main, "ServerConfig", "requestDefaultBrowser", "{}");
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, next(main).getAction());
        // Once the browser role is held, isDefault turns true.
        shadowOf(main.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_BROWSER);
        assertTrue(call(main, "ServerConfig", "isDefaultBrowser", "{}").getJSONObject("data").getBoolean("isDefault"));

        assertFalse(call(main, "ServerConfig", "isBatteryUnrestricted", "{}").getJSONObject("data").getBoolean("unrestricted"));
        // Exempting the package from battery optimization in the shadow makes
        // isBatteryUnrestricted answer true.
        shadowOf(main.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(PKG, true);
        assertTrue(call(main, "ServerConfig", "isBatteryUnrestricted", "{}").getJSONObject("data").getBoolean("unrestricted"));
        call(main, "ServerConfig", "requestDisableBatteryOptimization", "{}");
        Intent battery = next(main);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + PKG, battery.getDataString());

        // enableDnsShield opens HomeActivity with auto_enable_dns set to true, and that intent is
        // the next start.
        call(main, "ServerConfig", "enableDnsShield", "{}");
        Intent home = next(main);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("auto_enable_dns", false));
    }

    @Test public void deviceSecurityFindsStalkerwareAndUnknownAccessibility() throws Exception {
        // Installs a package that has an ApplicationInfo and no installer set, and lists one of
        // its services as an enabled accessibility service, in the short package/.Class form.
        PackageInfo spy = new PackageInfo();
        spy.packageName = "com.mspy.new";
        spy.applicationInfo = new ApplicationInfo();
        spy.applicationInfo.packageName = spy.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(spy);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.mspy.new/.Watcher");

        MainActivity main = start();
        JSONObject t = call(main, "DeviceSecurity", "collectTelemetry", "{}").getJSONObject("data");
        // The package shows up as an install event with source "unknown".
        JSONObject event = t.getJSONArray("install_events").getJSONObject(0);
        assertEquals("com.mspy.new", event.getString("pkg"));
        assertEquals("unknown", event.getString("source"));
        JSONObject a11y = t.getJSONArray("accessibility_services").getJSONObject(0);
        // The service name is kept in the short form used in the setting, and it is not marked as
        // known.
        assertEquals(".Watcher", a11y.getString("service"));
        assertFalse(a11y.getBoolean("is_known"));
        assertTrue(t.getJSONArray("installed_packages").toString().contains("\"com.mspy.new\""));

        JSONObject perms = call(main, "DeviceSecurity", "checkPermissions", "{}").getJSONObject("data");
        // checkPermissions must report these four aliases.
        for (String alias : new String[] {"phone", "location", "network", "wifi"}) assertTrue(perms.has(alias));
    }

    @Test public void linksAndPopupsAreRouted() {
        // The configured server's host is treated as first-party below.
        configure("https://guard.example.org", "");
        MainActivity main = start();
        WebView web = main.getBridge().getWebView();

        BrowserBridge bridge = (BrowserBridge) shadowOf(web).getJavascriptInterface("GuardDexNative");
        // openInBrowser refuses a javascript: URL and starts nothing.
        bridge.openInBrowser("javascript:alert(1)");
        assertNull(next(main));
        // Surrounding spaces are trimmed before the URL is opened.
        bridge.openInBrowser(" http://news.example.com/a ");
        Intent opened = next(main);
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://news.example.com/a", opened.getDataString());

        // A false result keeps the load in the WebView: this holds for localhost and for the
        // configured host, and neither starts an activity.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://localhost/setup.html")));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://guard.example.org/report")));
        assertNull(next(main));
        // A load to another host is taken over (true) and opened outside the WebView with the same
        // URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://news.example.com/b")));
        assertEquals("https://news.example.com/b", next(main).getDataString());

        for (String url : new String[] {"https://guard.example.org/popup", "https://ads.example.net/", "javascript:alert(1)"}) {
            WebView.WebViewTransport transport = web.new WebViewTransport();
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
            // onCreateWindow accepts the popup and puts a new WebView into the transport carried
            // by msg.
            assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
            WebView popup = transport.getWebView();
            // The popup's client takes over every load. A first-party URL is loaded in the main
            // WebView, and the others are passed on as started activities.
            assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url)));
        }
        // A URL whose host can't be read is not first-party: it goes to the browser, never the bridge's WebView.
        assertEquals("https://guard.example.org/popup", shadowOf(web).getLastLoadedUrl());
        // getNextStartedActivity returns the latest start first, so the javascript: URL comes out
        // before the ads URL even though it was opened after it.
        assertEquals("javascript:alert(1)", next(main).getDataString());
        assertEquals("https://ads.example.net/", next(main).getDataString());
    }

    @Test public void targetExtraDeepLinkAndCamera() {
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("target", "setup.html"));
        waitFor(() -> "https://localhost/setup.html".equals(shadowOf(main.getBridge().getWebView()).getLastLoadedUrl()));

        // A denied camera result shows a toast that starts with "Camera is off".
        main.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera is off"));

        // The link's query holds quotes, to check that they are escaped when the URL is passed to
        // the page.
        ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("guarddex://setup.html?from=\"qr\""))).setup();
        WebView web = linked.get().getBridge().getWebView();
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("appUrlOpen"));
        // The quotes arrive as \" inside the appUrlOpen event's JSON.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("{\"url\":\"guarddex://setup.html?from=\\\"qr\\\"\"}"));
        // The link is delivered once: coming back to the app does not repeat it.
        web.evaluateJavascript("0", null);
        // The script "0" just evaluated replaces the appUrlOpen call as the last script, so an
        // appUrlOpen seen after this stop and restart would be a new delivery.
        linked.pause().stop().restart().start();
        // settle runs for 100 ms, so a delivery posted after the restart would be seen before the
        // check.
        Support.settle(100);
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("appUrlOpen"));
    }
}
