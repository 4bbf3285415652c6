/*
 * Runs the app's home screen: it shows daily stats from a configured server, scans a typed URL,
 * asks a Guardian for help, and switches three protections (an ultrasonic detector service, a DNS
 * Shield VPN service and a WireGuard-based Privacy VPN). Every setting lives in one
 * SharedPreferences file reached through prefs(), and its server_url and jwt_token values gate
 * each network call. Network work runs on the executor or on plain threads, and results reach the
 * views through mainHandler or runOnUiThread. Each switch listener saves its pref and then starts
 * or stops its feature, while permission flows resume in onActivityResult and
 * onRequestPermissionsResult. onCreate must bind views and install listeners before any code sets
 * a switch, because setChecked fires those listeners.
 */
package com.oblavan.guarddex;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HomeActivity — home screen.
 *
 * Shows:
 *   1. Three stat counters (scans / blocks / threats) with server status and latency
 *   2. Recent blocked sites (last 5 from server)
 *   3. Quick action buttons: Browse, Dashboard, Ask Guardian, Help
 *   4. Default browser banner (dismissible)
 *   5. URL field → scan → open button
 *   6. Protection toggles: Ultrasonic Shield, DNS Shield, Privacy VPN
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Request codes tell the permission callbacks apart: 101 is checked in
     * onRequestPermissionsResult for the microphone, 102 in onActivityResult for DNS Shield VPN
     * consent, and 103 (declared further down) for Privacy VPN consent, so the three values must
     * stay distinct.
     */
    private static final int REQUEST_RECORD_AUDIO = 101;
    private static final int REQUEST_VPN = 102; // VpnService permission request code
    /**
     * These keys hold the user's switch choices. Launch code reads them back to restore the
     * switches, and permission or start failures reset them to false so a refused feature is not
     * retried on the next launch.
     */
    private static final String PREF_ULTRASONIC   = "ultrasonic_enabled";
    private static final String PREF_DNS_SHIELD   = "dns_shield_enabled";

    // ── Views ─────────────────────────────────────────────────────────────────
    private TextView           tvServerUrl, tvScans, tvBlocks, tvThreats,
                               tvOfflineBadge, tvNoBlocks,
                               tvScanVerdict, tvScanDetail, tvLatency;
    private View               statusDot;
    private LinearLayout       bannerDefaultBrowser,
                               containerRecentBlocks,
                               cardScanResult;
    private Button             btnOpenInBrowser;
    private EditText           etUrlInput;
    private SwitchCompat       switchUltrasonic;
    private SwitchCompat       switchDns;

    // ── State ──────────────────────────────────────────────────────────────────
    private static final String PREF_BANNER_DISMISSED = "banner_dismissed";
    /**
     * Set only by showScanResult. The open-in-browser button launches BrowserActivity with this
     * URL. After a failed server call it becomes null, so the button click does nothing.
     */
    private String  lastScannedUrl  = null;
    private boolean lastScanOpenable = false;

    /**
     * A cached pool runs the stats and scan requests, so overlapping refreshes each get a thread
     * instead of queueing. It is shut down in onDestroy, and tasks already running still finish.
     */
    private final ExecutorService executor    = Executors.newCachedThreadPool();
    /**
     * Background tasks post their view updates through this main-looper handler, since views may
     * only be touched on the UI thread. The same handler schedules autoRefresh.
     */
    private final Handler         mainHandler = new Handler(Looper.getMainLooper());

    /**
     * This task reschedules itself. onResume posts it for 60 s later, each run re-posts itself for
     * another 60 s, and onPause removes the pending run, so stats refresh once a minute only while
     * the screen is in front.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override public void run() {
            refreshStats();
            mainHandler.postDelayed(this, 60_000);
        }
    };

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before bindViews, or every findViewById would return null.
        setContentView(R.layout.activity_home);

        // Order matters here. The views must exist and the switch listeners must be installed
        // before the load calls below run setChecked, because those calls go through the
        // listeners. A saved ultrasonic=true, for example, checks the switch, and its listener
        // then calls enableUltrasonicDetection.
        bindViews();
        setupClickListeners();
        // Launches a background thread that may refresh DNS, WireGuard and blocklist data. Its
        // writes land later, so the Privacy VPN row checked two lines below may still reflect the
        // previous sync.
        syncProtectionConfig();  // fetch DNS Shield config + blocklist if server is set

        loadUltrasonicToggleState();
        // If DnsVpnService is already running, checking the switch here fires its listener, which
        // calls requestDnsVpn again and shows the "DNS Shield active" toast once more.
        loadDnsShieldToggleState();
        // Hides the Privacy VPN row until a wg_config has been stored by an earlier sync.
        refreshPrivacyVpnVisibility();
        checkDefaultBrowserBanner();
        // onResume runs straight after onCreate and calls refreshStats again, so two stats
        // requests go out on a fresh launch.
        refreshStats();

        // First-time users with no server URL: route to the setup screen.
        // Returning users who have a server configured get a one-time quick-start.
        maybeShowOnboarding();

        // Guardian onboarding deep-link: auto-enable DNS Shield
        handleAutoEnableDns();
    }

    /**
     * If the intent carries "auto_enable_dns" = true, fire requestDnsVpn() once.
     * Call this after bindViews / setupClickListeners so switchDns is ready.
     */
    private void handleAutoEnableDns() {
        // This must run after maybeShowOnboarding, which reads the same extra to skip onboarding.
        // Once the extra is removed here, a later read of the intent no longer sees it. Setting
        // both seen flags means a user who arrives through the link never gets the setup screen or
        // the quick-start afterward.
        if (getIntent() != null && getIntent().getBooleanExtra("auto_enable_dns", false)) {
            getIntent().removeExtra("auto_enable_dns"); // consume so it doesn't re-fire
            // Suppress onboarding when arriving via the Guardian link
            prefs().edit()
                    .putBoolean("seen_setup", true)
                    .putBoolean("seen_quickstart", true)
                    .apply();
            // Only auto-enable if it isn't already running
            if (!DnsVpnService.isRunning) {
                // When the service is not running, loadDnsShieldToggleState has left the switch
                // unchecked, so setChecked(true) is a real state change and the listener does
                // fire.
                prefs().edit().putBoolean(PREF_DNS_SHIELD, true).apply();
                // Checking the switch fires its listener, which calls requestDnsVpn().
                switchDns.setChecked(true);
            }
        }
    }

    /** First launch with no server → setup screen. Later, once → quick-start guide. */
    private void maybeShowOnboarding() {
        // Reads the extra before handleAutoEnableDns consumes it. Swapping the two calls in
        // onCreate would bring onboarding back for link arrivals.
        boolean launchedViaGuardianLink = getIntent() != null
                && getIntent().getBooleanExtra("auto_enable_dns", false);
        if (launchedViaGuardianLink) return; // Guardian link supersedes onboarding

        // An empty server URL means setup is not done. seen_setup is written before MainActivity
        // starts, so later launches without a server stay on this screen instead of reopening
        // setup. Once a server exists, the quick-start page opens exactly once.
        if (getServerUrl().isEmpty()) {
            if (!prefs().getBoolean("seen_setup", false)) {
                prefs().edit().putBoolean("seen_setup", true).apply();
                startActivity(new Intent(this, MainActivity.class));
            }
        } else if (!prefs().getBoolean("seen_quickstart", false)) {
            prefs().edit().putBoolean("seen_quickstart", true).apply();
            openHelp("quickstart.html");
        }
    }

    /**
     * HelpActivity is told which page to show through the EXTRA_PAGE extra, for example
     * "quickstart.html".
     */
    private void openHelp(String page) {
        Intent hi = new Intent(this, HelpActivity.class);
        hi.putExtra(HelpActivity.EXTRA_PAGE, page);
        startActivity(hi);
    }

    /**
     * Pull the protection config from the server:
     *   - DNS Shield DoH URL + fallbacks
     *   - Privacy VPN WireGuard config
     *   - Full blocklist (written to file)
     * Runs on a background thread; silently fails if offline, and then the next start retries.
     */
    private void syncProtectionConfig() {
        // Nothing can be fetched without a server, and the early return leaves the sync time
        // untouched.
        String serverUrl = getServerUrl();
        if (serverUrl.isEmpty()) return;

        File blocklistFile = new File(getFilesDir(), "gd_blocklist.txt");
        long now = System.currentTimeMillis();
        // Example: the blocklist file exists and the last sync was 20 h ago (72,000,000 ms), which
        // is under 86,400,000 ms, so the method returns. At 25 h it syncs. If the file is missing,
        // it syncs whatever the time.
        long lastSync = prefs().getLong("last_config_sync", 0);
        // Sync at most once per day; always sync if no blocklist exists yet
        if (blocklistFile.exists() && (now - lastSync) < 86_400_000L) return;

        // Runs on its own thread, not the executor, and writes prefs from that thread with
        // apply(). The outer catch only covers failures outside the two inner blocks.
        new Thread(() -> {
            try {
                // An empty token still lets the config request go out without an Authorization
                // header, but it skips the blocklist request below.
                String jwt = getJwtToken();
                boolean synced = true; // false once a fetch fails, so the sync time stays old

                // ── 1. Save DNS Shield + WireGuard config (always, even if blocklist fails) ──
                try {
                    // apiGet throws on any status other than 200 or on a body that is not JSON.
                    // The catch then drops this editor unapplied, so every earlier config value
                    // stays as it was.
                    JSONObject config = apiGet(serverUrl + "/api/v2/mobile/config", jwt);
                    SharedPreferences.Editor ed = prefs().edit();
                    JSONObject ds = config.optJSONObject("dns_shield");
                    if (ds != null) {
                        String dohUrl = ds.optString("doh_url", "");
                        if (dohUrl.startsWith("https://")) ed.putString("doh_url", dohUrl);
                        JSONArray fb = ds.optJSONArray("doh_fallbacks");
                        if (fb != null) {
                            // Fallbacks are stored as one comma-joined string. Example: ["a","b"]
                            // becomes "a,b", and an empty array stores "".
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < fb.length(); i++) {
                                if (i > 0) sb.append(",");
                                sb.append(fb.optString(i));
                            }
                            ed.putString("doh_fallbacks", sb.toString());
                        }
                    }
                    JSONObject wg = config.optJSONObject("privacy_vpn");
                    if (wg != null) {
                        // A privacy_vpn object without wg_config stores "", which hides the
                        // Privacy VPN row the next time refreshPrivacyVpnVisibility runs.
                        ed.putString("wg_config", wg.optString("wg_config", ""));
                    }
                    ed.apply();
                } catch (Exception e) { synced = false; }

                // ── 2. Fetch and write blocklist ──
                try {
                    // With no token, the blocklist is skipped without clearing synced, so the sync
                    // time is still recorded. If no blocklist file exists yet, the next launch
                    // syncs anyway because of the file check above.
                    if (!jwt.isEmpty()) {
                        JSONObject bl = apiGet(serverUrl + "/api/v2/mobile/blocklist", jwt);
                        JSONArray domains = bl.optJSONArray("domains");
                        // A missing or empty domains array leaves any existing blocklist file
                        // untouched.
                        if (domains != null && domains.length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            // The file gets one domain per line, each ending in a newline.
                            for (int i = 0; i < domains.length(); i++)
                                sb.append(domains.optString(i)).append("\n");
                            // The list is written to a temporary file and then renamed over
                            // gd_blocklist.txt, so the blocklist file is replaced whole rather
                            // than rewritten in place.
                            File tmp = new File(getFilesDir(), "gd_blocklist.tmp");
                            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                                fos.write(sb.toString().getBytes("UTF-8"));
                            }
                            tmp.renameTo(blocklistFile);
                        }
                    }
                } catch (Exception e) { synced = false; }  // blocklist unavailable

                // ── 3. Mark sync time ──
                if (synced) prefs().edit().putLong("last_config_sync", System.currentTimeMillis()).apply();
            } catch (Exception ignored) {} // Offline — silently continue
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on each resume because the user may have changed the default browser in the
        // role dialog or in Settings while away.
        checkDefaultBrowserBanner();
        refreshStats();
        // The DNS service may have started or stopped while the screen was hidden, so the switch
        // is reset to the live isRunning flag without triggering its listener.
        syncDnsToggle(); // restore toggle if service is still running
        refreshPrivacyVpnVisibility();
        // Starts the once-a-minute refresh loop that onPause cancels.
        mainHandler.postDelayed(autoRefresh, 60_000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending autoRefresh so no requests go out while the screen is hidden.
        mainHandler.removeCallbacks(autoRefresh);
    }

    @Override
    protected void onDestroy() {
        // Stops the pool taking new work. Requests already in flight still run, and their posted
        // updates reach the handler afterward.
        executor.shutdown();
        super.onDestroy();
    }

    // ── View binding ──────────────────────────────────────────────────────────

    private void bindViews() {
        // Every id here must exist in activity_home. switchPrivacyVpn and rowPrivacyVpn are fields
        // declared further down, near the Privacy VPN code.
        tvServerUrl          = findViewById(R.id.tv_server_url);
        tvScans              = findViewById(R.id.tv_scans);
        tvBlocks             = findViewById(R.id.tv_blocks);
        tvThreats            = findViewById(R.id.tv_threats);
        tvOfflineBadge       = findViewById(R.id.tv_offline_badge);
        tvNoBlocks           = findViewById(R.id.tv_no_blocks);
        tvScanVerdict        = findViewById(R.id.tv_scan_verdict);
        tvScanDetail         = findViewById(R.id.tv_scan_detail);
        tvLatency            = findViewById(R.id.tv_latency);
        statusDot            = findViewById(R.id.status_dot);
        bannerDefaultBrowser = findViewById(R.id.banner_default_browser);
        containerRecentBlocks= findViewById(R.id.container_recent_blocks);
        cardScanResult       = findViewById(R.id.card_scan_result);
        btnOpenInBrowser     = findViewById(R.id.btn_open_in_browser);
        etUrlInput           = findViewById(R.id.et_url_input);
        switchUltrasonic     = findViewById(R.id.switch_ultrasonic);
        switchDns            = findViewById(R.id.switch_dns_shield);
        switchPrivacyVpn     = findViewById(R.id.switch_privacy_vpn);
        rowPrivacyVpn        = findViewById(R.id.row_privacy_vpn);
    }

    private void setupClickListeners() {
        findViewById(R.id.btn_refresh).setOnClickListener(v -> refreshStats());
        findViewById(R.id.btn_settings).setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            // Settings opens MainActivity with a target extra of "setup.html". The Dashboard
            // button below opens MainActivity with no extra.
            i.putExtra("target", "setup.html");
            startActivity(i);
        });

        findViewById(R.id.btn_set_default).setOnClickListener(v -> requestDefaultBrowser());
        // The dismissal is saved, and checkDefaultBrowserBanner then keeps the banner hidden on
        // later launches even if another app stays the default browser.
        findViewById(R.id.btn_dismiss_banner).setOnClickListener(v -> {
            bannerDefaultBrowser.setVisibility(View.GONE);
            prefs().edit().putBoolean(PREF_BANNER_DISMISSED, true).apply();
        });

        findViewById(R.id.btn_browse).setOnClickListener(v -> {
            Intent i = new Intent(this, BrowserActivity.class);
            // Browse opens the in-app BrowserActivity at a fixed search start page.
            i.setData(Uri.parse("https://duckduckgo.com"));
            startActivity(i);
        });
        findViewById(R.id.btn_dashboard).setOnClickListener(v ->
                startActivity(new Intent(this, MainActivity.class)));
        findViewById(R.id.btn_ask_guardian).setOnClickListener(v -> askGuardianForHelp());
        findViewById(R.id.btn_help).setOnClickListener(v -> openHelp("quickstart.html"));
        findViewById(R.id.btn_quickstart).setOnClickListener(v -> openHelp("quickstart.html"));

        // Scan URL button
        findViewById(R.id.btn_scan_url).setOnClickListener(v -> {
            String raw = etUrlInput.getText().toString().trim();
            if (raw.isEmpty()) { Toast.makeText(this, "Enter a URL first", Toast.LENGTH_SHORT).show(); return; }
            String url = (raw.startsWith("http://") || raw.startsWith("https://")) ? raw : "https://" + raw;
            scanUrlFromHome(url);
        });

        // Editor action triggers scan
        etUrlInput.setOnEditorActionListener((v, actionId, event) -> {
            // Same scheme rule as the scan button, but empty input is silently ignored. Returning
            // true consumes every editor action, so the keyboard does not run its default action.
            String raw = etUrlInput.getText().toString().trim();
            if (!raw.isEmpty()) {
                String url = (raw.startsWith("http://") || raw.startsWith("https://")) ? raw : "https://" + raw;
                scanUrlFromHome(url);
            }
            return true;
        });

        // The pref is written before the feature starts, so permission or start failures must
        // write false back, as onRequestPermissionsResult does.
        switchUltrasonic.setOnCheckedChangeListener((v, checked) -> {
            prefs().edit().putBoolean(PREF_ULTRASONIC, checked).apply();
            if (checked) enableUltrasonicDetection();
            else         disableUltrasonicDetection();
        });

        // syncDnsToggle installs an identical listener after it resets the switch, so any change
        // here has to be made there as well.
        switchDns.setOnCheckedChangeListener((v, checked) -> {
            prefs().edit().putBoolean(PREF_DNS_SHIELD, checked).apply();
            if (checked) requestDnsVpn();
            else         stopDnsVpn();
        });

        // refreshPrivacyVpnVisibility reinstalls this same listener each time it runs, so both
        // copies must match.
        switchPrivacyVpn.setOnCheckedChangeListener((v, checked) -> {
            prefs().edit().putBoolean(PREF_PRIVACY_VPN, checked).apply();
            if (checked) requestPrivacyVpn();
            else         stopPrivacyVpn();
        });

        // The button is visible only after an openable scan result, and it opens whatever
        // showScanResult last stored.
        btnOpenInBrowser.setOnClickListener(v -> {
            if (lastScannedUrl != null) {
                Intent i = new Intent(this, BrowserActivity.class);
                i.setData(Uri.parse(lastScannedUrl));
                startActivity(i);
            }
        });
    }

    // ── Stats + recent blocks ─────────────────────────────────────────────────

    private void refreshStats() {
        String serverUrl = getServerUrl();
        // With no server, the counters show dashes and the server label shows the setup hint
        // instead of a host.
        if (serverUrl.isEmpty()) {
            showOffline("Server not configured — go to Settings to set up GuardDex");
            return;
        }
        tvServerUrl.setText(serverUrl.replaceFirst("https?://", ""));
        // The dot goes green before the request finishes, and showOffline turns it red if either
        // request fails.
        statusDot.setBackgroundResource(R.drawable.dot_green);

        executor.submit(() -> {
            try {
                String jwt  = getJwtToken();
                // The latency covers only the stats request, including connect and read, not the
                // recent-blocks call that follows.
                long   t0   = System.currentTimeMillis();
                JSONObject stats    = apiGet(serverUrl + "/api/v2/mobile/stats", jwt);
                long   latencyMs    = System.currentTimeMillis() - t0;
                // This endpoint returns a bare JSON array, so the raw body is parsed as a
                // JSONArray instead of going through apiGet. A failure here sends the whole
                // refresh to the offline path even when the stats succeeded.
                JSONArray recent    = new JSONArray(apiGetRaw(serverUrl + "/api/v2/mobile/recent-blocks?limit=5", jwt));

                mainHandler.post(() -> {
                    tvOfflineBadge.setVisibility(View.GONE);
                    statusDot.setBackgroundResource(R.drawable.dot_green);
                    // A missing counter shows 0 rather than a dash. Dashes appear only through
                    // showOffline.
                    tvScans.setText(String.valueOf(stats.optInt("scans_today",   0)));
                    tvBlocks.setText(String.valueOf(stats.optInt("blocks_today", 0)));
                    tvThreats.setText(String.valueOf(stats.optInt("threats_today", 0)));
                    tvLatency.setText(latencyMs + "ms");
                    tvLatency.setVisibility(View.VISIBLE);
                    renderRecentBlocks(recent);
                });
            } catch (Exception e) {
                // Passing null keeps the server host label, so only the badge, dot, latency and
                // counters change.
                mainHandler.post(() -> showOffline(null));
            }
        });
    }

    /**
     * Resets every stat to a dash and hides latency. A non-null message replaces the server label,
     * which is how the "not configured" hint is shown.
     */
    private void showOffline(String msg) {
        tvOfflineBadge.setVisibility(View.VISIBLE);
        statusDot.setBackgroundResource(R.drawable.dot_red);
        tvLatency.setVisibility(View.GONE);
        tvScans.setText("—"); tvBlocks.setText("—"); tvThreats.setText("—");
        if (msg != null) tvServerUrl.setText(msg);
    }

    private void renderRecentBlocks(JSONArray blocks) {
        // Keep the first child; remove rows from the previous render
        while (containerRecentBlocks.getChildCount() > 1) containerRecentBlocks.removeViewAt(1);
        // An empty array shows the "no blocks" text and adds no rows after the old ones are
        // cleared.
        if (blocks.length() == 0) {
            tvNoBlocks.setVisibility(View.VISIBLE);
            return;
        }
        tvNoBlocks.setVisibility(View.GONE);

        // Each entry becomes a clickable row. If one entry fails to parse, the catch skips it and
        // the remaining entries still render.
        for (int i = 0; i < blocks.length(); i++) {
            try {
                JSONObject block  = blocks.getJSONObject(i);
                String action     = block.optString("action", "block");
                String blockedUrl = block.optString("url", "");
                String createdAt  = block.optString("created_at", "");
                // Any action other than "block", including a missing one defaulted to "block" only
                // when absent, gets the warning icon.
                String icon       = "block".equals(action) ? "🚫" : "⚠";
                // Example: a 50-character URL shows its first 42 characters followed by an
                // ellipsis, while a 42-character URL is shown whole.
                String shortUrl   = blockedUrl.length() > 42 ? blockedUrl.substring(0, 42) + "…" : blockedUrl;
                String when       = relativeTime(createdAt);

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Ten density-independent pixels, converted to pixels and truncated. Example:
                // density 2.75 gives 27.5, which becomes 27 px.
                int pad = (int) (getResources().getDisplayMetrics().density * 10f);
                row.setPadding(pad, pad, pad, pad);
                row.setBackground(getDrawable(android.R.drawable.list_selector_background));
                row.setClickable(true);
                row.setFocusable(true);

                // Zero width with weight 1 lets the URL take all the space the time label leaves,
                // so only the URL is ellipsized.
                LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                TextView tvUrl = new TextView(this);
                tvUrl.setLayoutParams(urlParams);
                tvUrl.setText(icon + "  " + shortUrl);
                tvUrl.setTextColor(0xFFCDD9E5);
                tvUrl.setTextSize(13f);
                tvUrl.setSingleLine(true);
                tvUrl.setEllipsize(TextUtils.TruncateAt.END);

                TextView tvWhen = new TextView(this);
                tvWhen.setText(when);
                tvWhen.setTextColor(0xFF8B949E);
                tvWhen.setTextSize(12f);

                row.addView(tvUrl);
                row.addView(tvWhen);
                // Tapping a row opens the blocked URL itself in BrowserActivity. Rows with an
                // empty URL ignore the tap.
                row.setOnClickListener(v -> {
                    if (!blockedUrl.isEmpty()) {
                        Intent bi = new Intent(this, BrowserActivity.class);
                        bi.setData(Uri.parse(blockedUrl));
                        startActivity(bi);
                    }
                });
                containerRecentBlocks.addView(row);

                // Divider between rows
                if (i < blocks.length() - 1) {
                    // A 1-pixel divider goes only between rows, never after the last one.
                    View divider = new View(this);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    divider.setBackgroundColor(0xFF21262D);
                    containerRecentBlocks.addView(divider);
                }
            } catch (Exception ignored) {}
        }
    }

    /** "just now", "5m ago", "3h ago", "2d ago"; empty if the timestamp can't be parsed. */
    private String relativeTime(String timestamp) {
        try {
            // The pattern has no zone, so the time is read in the device's default time zone.
            // DateFormat.parse(String) stops after the seconds, so a trailing fraction or offset
            // such as ".123Z" is ignored rather than rejected.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(timestamp);
            if (date == null) return "";
            // A future timestamp gives a negative diff, which falls under "just now".
            long diff = System.currentTimeMillis() - date.getTime();
            if (diff < 60_000L)     return "just now";
            // Integer division floors each unit. Example: a diff of 200,000 ms gives "3m ago", and
            // 5,400,000 ms gives "1h ago".
            if (diff < 3_600_000L)  return diff / 60_000L + "m ago";
            if (diff < 86_400_000L) return diff / 3_600_000L + "h ago";
            return diff / 86_400_000L + "d ago";
        } catch (Exception e) {
            return "";
        }
    }

    // ── URL scanner ───────────────────────────────────────────────────────────

    private void scanUrlFromHome(String url) {
        // The card shows a grey "Scanning…" state at once, and the result replaces it when the
        // background request finishes.
        cardScanResult.setVisibility(View.VISIBLE);
        tvScanVerdict.setText("Scanning…");
        tvScanVerdict.setTextColor(0xFF8B949E);
        tvScanDetail.setText("");

        executor.submit(() -> {
            String serverUrl = getServerUrl();

            // Offline: show generic offline result
            if (serverUrl.isEmpty()) {
                // Without a server, the URL is still stored but the result is not openable, so the
                // open button stays hidden.
                mainHandler.post(() -> showScanResult("⚠ Offline — local check only", "", 0xFFF78166, url, false));
                return;
            }

            try {
                String jwt = getJwtToken();
                // Scanning posts {"url": …} to the v1 endpoint with 6-second connect and read
                // timeouts, which are longer than the 5 seconds apiGetRaw uses.
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(serverUrl + "/api/v1/scan/url").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setDoOutput(true);
                if (!jwt.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + jwt);

                String body = new JSONObject().put("url", url).toString();
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }

                StringBuilder sb = new StringBuilder();
                // getInputStream throws for error statuses of 400 and above, so a server rejection
                // ends in the "Could not reach server" result rather than a verdict.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }

                JSONObject result = new JSONObject(sb.toString());
                // A missing action counts as allow and a missing score as 0, so an empty JSON
                // object reads as "Looks safe" with a 0% risk score.
                String action   = result.optString("action", "allow");
                String brand    = result.optString("detected_brand", "");
                double score    = result.optDouble("risk_score", 0.0);

                // Example: a score of 0.873 formats as "Risk score: 87%", or with brand "X" as
                // "Impersonating X — risk 87%". Blocked results never show the open button.
                if ("block".equals(action)) {
                    String detail = brand.isEmpty()
                            ? String.format("Risk score: %.0f%%", score * 100)
                            : "Impersonating " + brand + String.format(" — risk %.0f%%", score * 100);
                    mainHandler.post(() -> showScanResult("🚫 Phishing site blocked", detail, 0xFFF78166, url, false));
                } else if ("challenge".equals(action)) {
                    String detail = brand.isEmpty()
                            ? String.format("Risk score: %.0f%%", score * 100)
                            : "Possible " + brand + " impersonation";
                    mainHandler.post(() -> showScanResult("⚠ Suspicious — verify before entering details", detail, 0xFFD29922, url, true));
                } else {
                    String detail = String.format("Risk score: %.0f%%", score * 100);
                    // Any action other than block or challenge is reported as safe, with its
                    // score.
                    mainHandler.post(() -> showScanResult("✓ Looks safe", detail, 0xFF3FB950, url, true));
                }
            } catch (Exception e) {
                // A null URL clears lastScannedUrl, and the open button is hidden.
                mainHandler.post(() -> showScanResult("⚠ Could not reach server", "Check connection", 0xFF8B949E, null, false));
            }
        });
    }

    /**
     * Called only through mainHandler posts, so it always runs on the UI thread. The openable flag
     * alone decides whether the open button shows.
     */
    private void showScanResult(String verdict, String detail, int color, String url, boolean openable) {
        tvScanVerdict.setText(verdict);
        tvScanVerdict.setTextColor(color);
        tvScanDetail.setText(detail);
        lastScannedUrl   = url;
        lastScanOpenable = openable;
        btnOpenInBrowser.setVisibility(openable ? View.VISIBLE : View.GONE);
    }

    // ── Default browser ───────────────────────────────────────────────────────

    private void checkDefaultBrowserBanner() {
        // A saved dismissal always wins. Otherwise the banner shows only while this app is not the
        // default browser.
        if (prefs().getBoolean(PREF_BANNER_DISMISSED, false)) {
            bannerDefaultBrowser.setVisibility(View.GONE);
            return;
        }
        bannerDefaultBrowser.setVisibility(isDefaultBrowser() ? View.GONE : View.VISIBLE);
    }

    private boolean isDefaultBrowser() {
        // On Android 10 and later the browser role answers the question directly. Earlier versions
        // resolve a VIEW of an https URL with MATCH_DEFAULT_ONLY, and when no default is chosen
        // the resolver returns the system chooser, whose package differs, so the method returns
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = getSystemService(RoleManager.class);
            return rm != null && rm.isRoleHeld(RoleManager.ROLE_BROWSER);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
        ResolveInfo ri = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && getPackageName().equals(ri.activityInfo.packageName);
    }

    private void requestDefaultBrowser() {
        // On Android 10 and later the role dialog is shown only if the role is not already held.
        // Earlier versions open the default-apps settings screen instead. No result is handled
        // here, and the onResume recheck hides the banner once the role is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = getSystemService(RoleManager.class);
            if (rm != null && !rm.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                startActivity(rm.createRequestRoleIntent(RoleManager.ROLE_BROWSER));
            }
        } else {
            Intent i = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    // ── Ask Guardian ──────────────────────────────────────────────────────────

    private void askGuardianForHelp() {
        // Both a server and a sign-in token are required. Without either, a toast explains and no
        // dialog appears.
        String serverUrl = getServerUrl();
        String jwt       = getJwtToken();
        if (serverUrl.isEmpty() || jwt.isEmpty()) {
            Toast.makeText(this, "Please finish setup and sign in first.", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the positive button sends the request. Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Ask your Guardian?")
                .setMessage("This sends a friendly message to your trusted family member letting them know you'd like help right now. They can call or check in with you.")
                .setPositiveButton("Yes, ask for help", (d, w) -> sendGuardianRequest())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The result has three states: -1 means a network failure or a status other than 200, 0 means
     * the server found no Guardian, and a positive count means someone was notified. Example:
     * {"sent":2} shows the notified toast, while {"sent":0} or a missing key shows the no-Guardian
     * toast.
     */
    private void sendGuardianRequest() {
        String serverUrl = getServerUrl();
        String jwt       = getJwtToken();
        Toast.makeText(this, "Letting your Guardian know…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            int sent = -1;
            try {
                URL url = new URL(serverUrl + "/api/v1/help/ask-guardian");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (!jwt.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + jwt);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);
                // The request body is fixed, with empty brand and url fields, because this help
                // request has no page context.
                byte[] body = "{\"brand\":\"\",\"url\":\"\"}".getBytes("UTF-8");
                conn.getOutputStream().write(body);
                // Any status other than 200 leaves sent at -1, which the UI reports as a server
                // failure.
                if (conn.getResponseCode() == 200) {
                    JSONObject resp = new JSONObject(apiReadBody(conn));
                    sent = resp.optInt("sent", 0);
                }
                conn.disconnect();
            } catch (Exception ignored) {}
            // The lambda below needs an effectively final copy of the mutable result.
            final int result = sent;
            runOnUiThread(() -> {
                if (result > 0) {
                    Toast.makeText(this, "✓ Your Guardian has been notified. Help is on the way.", Toast.LENGTH_LONG).show();
                } else if (result == 0) {
                    Toast.makeText(this, "No Guardian is set up yet. Ask a family member to add themselves as your Guardian.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Couldn't reach the server. Please try again.", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Joins the response lines with no separators. That is enough for JSON bodies, but newlines
     * inside the text are lost.
     */
    private String apiReadBody(HttpURLConnection conn) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    // ── DNS Shield ────────────────────────────────────────────────────────────

    private void loadDnsShieldToggleState() {
        // The switch shows the live service state, not the saved choice. A saved "on" with a
        // stopped service is taken as a request to start it again, which may bring up the system
        // VPN consent dialog at launch.
        boolean wasOn = prefs().getBoolean(PREF_DNS_SHIELD, false);
        // Restore toggle to reflect live service state
        switchDns.setChecked(DnsVpnService.isRunning);
        if (wasOn && !DnsVpnService.isRunning) {
            // Toggle is on but service isn't running — re-start it
            requestDnsVpn();
        }
    }

    /**
     * The listener is detached so that setChecked only reflects the service state and does not
     * start or stop it. The reinstalled lambda must match the one in setupClickListeners.
     */
    private void syncDnsToggle() {
        // Remove change listener temporarily to avoid recursive fires
        switchDns.setOnCheckedChangeListener(null);
        switchDns.setChecked(DnsVpnService.isRunning);
        switchDns.setOnCheckedChangeListener((v, checked) -> {
            prefs().edit().putBoolean(PREF_DNS_SHIELD, checked).apply();
            if (checked) requestDnsVpn();
            else         stopDnsVpn();
        });
    }

    private void requestDnsVpn() {
        // VpnService.prepare returns null once this app holds VPN consent. The same consent covers
        // both DNS Shield and Privacy VPN, so the system dialog appears only when neither has been
        // approved yet.
        Intent prepIntent = VpnService.prepare(this);
        if (prepIntent != null) {
            // System dialog shown — result delivered to onActivityResult
            startActivityForResult(prepIntent, REQUEST_VPN);
        } else {
            // Permission already granted
            startDnsVpn();
        }
    }

    private void startDnsVpn() {
        // stopPrivacyVpn also shows its "off" toast. The Privacy VPN switch is realigned with
        // PrivacyVpnManager.isUp() by refreshPrivacyVpnVisibility on the next resume.
        if (PrivacyVpnManager.isUp()) stopPrivacyVpn(); // only one VPN at a time
        Intent svcIntent = new Intent(this, DnsVpnService.class);
        // From Android 8 on, a service started from here goes through startForegroundService, and
        // that service must then call startForeground within the system time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svcIntent);
        } else {
            startService(svcIntent);
        }
        Toast.makeText(this, "DNS Shield active", Toast.LENGTH_SHORT).show();
    }

    private void stopDnsVpn() {
        Intent svcIntent = new Intent(this, DnsVpnService.class);
        // Stopping is sent as a start command carrying ACTION_STOP, so the service handles its own
        // shutdown rather than being stopped with stopService.
        svcIntent.setAction(DnsVpnService.ACTION_STOP);
        startService(svcIntent);
        Toast.makeText(this, "DNS Shield off", Toast.LENGTH_SHORT).show();
    }

    // ── Privacy VPN (WireGuard) ───────────────────────────────────────────────

    private SwitchCompat switchPrivacyVpn;
    /**
     * These fields are bound in bindViews along with the other views.
     */
    private LinearLayout rowPrivacyVpn;

    private static final String PREF_PRIVACY_VPN  = "privacy_vpn_enabled";
    private static final int    REQUEST_VPN_PRIVACY = 103;

    /**
     * Shows the row only when a WireGuard config is stored. It then sets the switch to the live
     * tunnel state with the listener detached, so refreshing never starts or stops the tunnel.
     */
    private void refreshPrivacyVpnVisibility() {
        String wgConfig = getWgConfig();
        rowPrivacyVpn.setVisibility(wgConfig.isEmpty() ? View.GONE : View.VISIBLE);
        switchPrivacyVpn.setOnCheckedChangeListener(null);
        switchPrivacyVpn.setChecked(PrivacyVpnManager.isUp());
        switchPrivacyVpn.setOnCheckedChangeListener((v, checked) -> {
            prefs().edit().putBoolean(PREF_PRIVACY_VPN, checked).apply();
            if (checked) requestPrivacyVpn();
            else         stopPrivacyVpn();
        });
    }

    /**
     * Filled by syncProtectionConfig. An empty value means Privacy VPN is not available.
     */
    private String getWgConfig() { return prefs().getString("wg_config", ""); }

    private void requestPrivacyVpn() {
        String cfg = getWgConfig();
        // With no config, setChecked(false) fires the switch listener, which saves false and calls
        // stopPrivacyVpn, so a "Privacy VPN off" toast follows the setup message.
        if (cfg.isEmpty()) {
            Toast.makeText(this, "Privacy VPN isn't set up for your account yet.", Toast.LENGTH_LONG).show();
            switchPrivacyVpn.setChecked(false);
            return;
        }
        // With consent already given, the tunnel starts at once. Otherwise onActivityResult
        // resumes with code 103.
        Intent prepIntent = VpnService.prepare(this);
        if (prepIntent != null) {
            startActivityForResult(prepIntent, REQUEST_VPN_PRIVACY);
        } else {
            startPrivacyVpn();
        }
    }

    private void startPrivacyVpn() {
        // Mirrors startDnsVpn: the DNS service is stopped before the tunnel comes up. Its switch and
        // saved flag go off too, so a later launch doesn't restart it over the tunnel.
        if (DnsVpnService.isRunning) { // only one VPN at a time
            prefs().edit().putBoolean(PREF_DNS_SHIELD, false).apply();
            if (switchDns.isChecked()) switchDns.setChecked(false); // its listener stops the service
            else stopDnsVpn();
        }
        // If start throws, the switch is unchecked, and its listener calls stopPrivacyVpn and
        // saves false before the explicit pref write below. The error toast then shows the
        // exception message.
        try {
            PrivacyVpnManager.start(this, getWgConfig());
            Toast.makeText(this, "Privacy VPN on — your traffic is now private", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            switchPrivacyVpn.setChecked(false);
            prefs().edit().putBoolean(PREF_PRIVACY_VPN, false).apply();
            Toast.makeText(this, "Couldn't start Privacy VPN: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void stopPrivacyVpn() {
        // Always shows the "off" toast, including when it is reached through failure paths that
        // just unchecked the switch.
        PrivacyVpnManager.stop(this);
        Toast.makeText(this, "Privacy VPN off", Toast.LENGTH_SHORT).show();
    }

    /** Handles the system VPN permission dialog result for DNS Shield and Privacy VPN. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code resumes its own feature. On refusal, unchecking the switch fires its
        // listener, so the stop call and its "off" toast run before the permission toast.
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) {
                startDnsVpn();
            } else {
                switchDns.setChecked(false);
                prefs().edit().putBoolean(PREF_DNS_SHIELD, false).apply();
                Toast.makeText(this, "VPN permission required for DNS Shield", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_VPN_PRIVACY) {
            if (resultCode == RESULT_OK) {
                startPrivacyVpn();
            } else {
                switchPrivacyVpn.setChecked(false);
                prefs().edit().putBoolean(PREF_PRIVACY_VPN, false).apply();
                Toast.makeText(this, "VPN permission required for Privacy VPN", Toast.LENGTH_LONG).show();
            }
        }
    }

    // ── Ultrasonic Shield ─────────────────────────────────────────────────────

    private void loadUltrasonicToggleState() {
        // A saved true fires the listener, so launching with the shield on starts the service or
        // asks for the microphone again.
        switchUltrasonic.setChecked(prefs().getBoolean(PREF_ULTRASONIC, false));
    }

    private void enableUltrasonicDetection() {
        // Without microphone access the switch stays checked while the request is pending, and
        // onRequestPermissionsResult either starts the service or unchecks the switch.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.RECORD_AUDIO },
                    REQUEST_RECORD_AUDIO);
            return;
        }
        // This is a plain started service, unlike DNS Shield, which uses startForegroundService on
        // Android 8 and later.
        startService(new Intent(this, UltrasonicDetectorService.class));
        Toast.makeText(this, "Ultrasonic Shield active", Toast.LENGTH_SHORT).show();
    }

    private void disableUltrasonicDetection() {
        // stopService is safe to call even if the service never started, since it simply returns
        // false in that case.
        stopService(new Intent(this, UltrasonicDetectorService.class));
        Toast.makeText(this, "Ultrasonic Shield off", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On grant, the service starts with no toast. On denial, unchecking the switch fires its
        // listener, which calls stopService and shows the "off" toast before the permission
        // message.
        if (requestCode == REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startService(new Intent(this, UltrasonicDetectorService.class));
            } else {
                switchUltrasonic.setChecked(false);
                prefs().edit().putBoolean(PREF_ULTRASONIC, false).apply();
                // If the permission is permanently blocked, the system won't show the
                // dialog again — send the user to Settings instead.
                boolean permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.RECORD_AUDIO);
                // Right after a denial, shouldShowRequestPermissionRationale returns false only
                // when the system will no longer show the dialog. In that case the app settings
                // page is the only place the user can grant access.
                if (permanentlyDenied) {
                    Toast.makeText(this,
                            "Microphone is blocked. Opening Settings — turn it on there to use ultrasonic detection.",
                            Toast.LENGTH_LONG).show();
                    openAppSettings();
                } else {
                    Toast.makeText(this, "Microphone permission required for ultrasonic detection",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Deep-link to this app's page in system Settings (for permanently-denied permissions). */
    private void openAppSettings() {
        // Opens this package's details page in system Settings. If no activity can handle it, the
        // toast gives the path to follow by hand.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this,
                    "Open Settings › Apps › GuardDex › Permissions to grant access",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ── Prefs + HTTP helpers ──────────────────────────────────────────────────

    private SharedPreferences prefs() {
        // Every call names the same file, and Android returns one shared instance per name within
        // the process, so edits made anywhere in this class are seen by all readers.
        return getSharedPreferences("GuardDexPrefs", MODE_PRIVATE);
    }

    private String getServerUrl() {
        // An empty string stands for "not configured", and each network path checks isEmpty() on
        // it before doing any work.
        return prefs().getString("server_url", "");
    }

    private String getJwtToken() {
        // An empty token means requests go out without an Authorization header.
        return prefs().getString("jwt_token", "");
    }

    private JSONObject apiGet(String urlStr, String jwt) throws Exception {
        // The body must be a JSON object. Endpoints that return arrays go through apiGetRaw
        // directly.
        return new JSONObject(apiGetRaw(urlStr, jwt));
    }

    /**
     * Uses 5-second connect and read timeouts. Any status other than 200 throws, with a message
     * such as "HTTP 404", before the body is read. Lines are joined with no separators, which is
     * enough for JSON.
     */
    private String apiGetRaw(String urlStr, String jwt) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        if (!jwt.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + jwt);
        int code = conn.getResponseCode();
        if (code != 200) throw new Exception("HTTP " + code);
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line; while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
