/*
 * Runs HomeActivity against a local GuardDexServer, with onboarding skipped unless a test clears
 * preferences. Configuring a server and token through Support and then building a fresh
 * HomeActivity drives each case: the stats card going offline, the URL scan card, the Ask Guardian
 * flow, the once-a-day config sync, the quick-action buttons with the default-browser banner, and
 * first-launch onboarding. Network work finishes on other threads, so results are awaited with
 * waitFor.
 */
package com.oblavan.guarddex;

import static com.oblavan.guarddex.Support.configure;
import static com.oblavan.guarddex.Support.home;
import static com.oblavan.guarddex.Support.prefs;
import static com.oblavan.guarddex.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.GuardDexServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private GuardDexServer server;

    @Before public void setUp() throws Exception {
        server = Support.startServer();
        Support.skipOnboarding();
    }

    @After public void tearDown() {
        server.stop();
    }

    private static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void scan(HomeActivity a, String url) {
        ((EditText) a.findViewById(R.id.et_url_input)).setText(url);
        a.findViewById(R.id.btn_scan_url).performClick();
    }

    @Test public void statsShowServerCountsThenOffline() {
        HomeActivity a0 = home();
        // With no server configured, the status line shows a fixed setup prompt.
        assertEquals("Server not configured — go to Settings to set up GuardDex", text(a0, R.id.tv_server_url));

        configure(server.url(), "demo-token");
        HomeActivity a = home();
        // One blocked scan is made, so the counters fetched after the refresh each read 1.
        scan(a, "https://paypal-login-secure.com/");
        waitFor(() -> text(a, R.id.tv_scan_verdict).startsWith("🚫"));
        a.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> text(a, R.id.tv_scans).equals("1"));
        assertEquals("1", text(a, R.id.tv_blocks));
        assertEquals("1", text(a, R.id.tv_threats));
        assertTrue(text(a, R.id.tv_latency).matches("\\d+ms"));
        LinearLayout recent = a.findViewById(R.id.container_recent_blocks);
        // Child 1 of the recent-blocks container is the row for the scanned URL, and that row's
        // first child holds its text.
        assertEquals(2, recent.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.tv_no_blocks).getVisibility());
        assertTrue(((TextView) ((LinearLayout) recent.getChildAt(1)).getChildAt(0)).getText().toString()
                .equals("🚫  https://paypal-login-secure.com/"));

        // Refreshing after the server stops shows the offline badge and a red dot, and the
        // counters are replaced by a dash.
        server.stop();
        a.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> a.findViewById(R.id.tv_offline_badge).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.dot_red,
                shadowOf(a.findViewById(R.id.status_dot).getBackground()).getCreatedFromResId());
        assertEquals("—", text(a, R.id.tv_scans));
    }

    @Test public void scanShowsVerdicts() {
        configure(server.url(), "");
        HomeActivity a = home();
        scan(a, "  ");
        // Whitespace-only input shows a toast and sends no request.
        assertEquals("Enter a URL first", ShadowToast.getTextOfLatestToast());

        scan(a, "paypal-login-secure.com/login");
        waitFor(() -> text(a, R.id.tv_scan_verdict).equals("🚫 Phishing site blocked"));
        assertEquals("Impersonating PayPal — risk 90%", text(a, R.id.tv_scan_detail));
        // "Open in browser" stays hidden for a blocked site.
        assertEquals(View.GONE, a.findViewById(R.id.btn_open_in_browser).getVisibility());

        scan(a, "example.com");
        waitFor(() -> text(a, R.id.tv_scan_verdict).equals("✓ Looks safe"));
        a.findViewById(R.id.btn_open_in_browser).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://example.com", open.getDataString());

        server.stop();
        scan(a, "example.com");
        waitFor(() -> text(a, R.id.tv_scan_verdict).equals("⚠ Could not reach server"));
    }

    @Test public void askGuardian() {
        configure(server.url(), "");
        HomeActivity a = home();
        a.findViewById(R.id.btn_ask_guardian).performClick();
        // With no token, a toast is shown and no confirmation dialog opens.
        assertEquals("Please finish setup and sign in first.", ShadowToast.getTextOfLatestToast());

        configure(server.url(), "demo-token");
        a.findViewById(R.id.btn_ask_guardian).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "✓ Your Guardian has been notified. Help is on the way.".equals(ShadowToast.getTextOfLatestToast()));

        // The test server answers this token as having no Guardian.
        configure(server.url(), "solo-token");
        a.findViewById(R.id.btn_ask_guardian).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("No Guardian is set up yet."));
    }

    @Test public void configSyncWritesConfigOncePerDay() throws Exception {
        configure(server.url(), "demo-token");
        home();
        File blocklist = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gd_blocklist.txt");
        waitFor(() -> prefs().getLong("last_config_sync", 0) > 0);
        // The sync stores the DoH URL and a WireGuard-style config that starts with "[Interface]",
        // and writes the blocklist file with one name per line.
        assertEquals(server.dohUrl(), prefs().getString("doh_url", ""));
        assertTrue(prefs().getString("wg_config", "").startsWith("[Interface]"));
        assertTrue(new String(Files.readAllBytes(blocklist.toPath())).contains("secure-paypa1.net\n"));

        // Within the day nothing is fetched again, even when the server now hands out other values.
        prefs().edit().remove("doh_url").commit();
        HomeActivity again = home();
        // Stats reading "0" shows the second HomeActivity has finished its startup requests.
        // settle gives a late sync time to appear before the check.
        waitFor(() -> text(again, R.id.tv_scans).equals("0"));
        Support.settle(300);
        assertEquals("", prefs().getString("doh_url", ""));
    }

    @Test public void quickActionsAndBanner() {
        HomeActivity a = home();
        assertEquals(View.VISIBLE, a.findViewById(R.id.banner_default_browser).getVisibility());
        a.findViewById(R.id.btn_set_default).performClick();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btn_dismiss_banner).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.banner_default_browser).getVisibility());
        // A new HomeActivity also hides the banner, so dismissing it is stored rather than kept
        // only in the view.
        assertEquals(View.GONE, home().findViewById(R.id.banner_default_browser).getVisibility());

        a.findViewById(R.id.btn_browse).performClick();
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("https://duckduckgo.com", browse.getDataString());
        a.findViewById(R.id.btn_dashboard).performClick();
        Intent dashboard = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), dashboard.getComponent().getClassName());
        // Dashboard opens MainActivity with no target. Settings opens it with setup.html as the
        // target.
        assertNull(dashboard.getStringExtra("target"));
        a.findViewById(R.id.btn_settings).performClick();
        assertEquals("setup.html", shadowOf(a).getNextStartedActivity().getStringExtra("target"));
        // Help and Quick start both open HelpActivity on quickstart.html.
        for (int button : new int[] {R.id.btn_help, R.id.btn_quickstart}) {
            a.findViewById(button).performClick();
            Intent help = shadowOf(a).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
            assertEquals("quickstart.html", help.getStringExtra("page"));
        }
    }

    @Test public void onboardingRunsOnce() {
        prefs().edit().clear().commit();
        HomeActivity first = home();
        // With cleared preferences, the first launch opens MainActivity. The second opens nothing,
        // so the first launch is recorded.
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(home()).getNextStartedActivity());

        configure(server.url(), "");
        // Once a server is configured, the next launch opens the quickstart page once, and the
        // launch after that opens nothing.
        Intent quickstart = shadowOf(home()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), quickstart.getComponent().getClassName());
        assertEquals("quickstart.html", quickstart.getStringExtra("page"));
        assertNull(shadowOf(home()).getNextStartedActivity());
        assertFalse(DnsVpnService.isRunning);
    }
}
