/*
 * Turns every URL the browser is asked to open into a server check before the page loads. Links
 * tapped in a page, text typed in the URL bar and the launching intent's data all pass through
 * checkAndLoad. checkAndLoad reads the server address and token from shared preferences, sends the
 * URL to the server on a worker thread, and posts the parsed answer back to the main thread. There
 * showVerdict either calls load or sets up the overlay, whose buttons later call load or dismiss
 * it. The WebView is built in code rather than taken from the layout, and the overlay views are
 * shared by every check.
 */
package com.oblavan.guarddex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * BrowserActivity — the GuardDex Browser.
 *
 * Opens the intent's URL in a WebView. Before the first page and before each main-frame
 * http(s) navigation the configured GuardDex server is asked for a verdict:
 *   allow     → the page loads
 *   block     → verdict overlay, "Go back" only
 *   challenge → verdict overlay, "Go back" or "Continue anyway"
 * With no server configured, or when the server can't be reached, the page loads.
 */
public class BrowserActivity extends AppCompatActivity {

    /**
     * Created in onCreate and added as the only child of the webview_container FrameLayout, so
     * every other method assumes onCreate has already run.
     */
    private WebView  web;
    private EditText urlBar;
    private View     verdictOverlay;
    private TextView verdictTitle, verdictBody, verdictUrl;
    private Button   btnPrimary, btnSecondary;

    /**
     * Each check runs on its own pooled thread. When two checks overlap, the one whose response
     * arrives last decides what the overlay or WebView shows.
     */
    private final ExecutorService executor    = Executors.newCachedThreadPool();
    /**
     * Views and the WebView may only be touched on the main thread, so worker results are posted
     * back through this handler.
     */
    private final Handler         mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        urlBar         = findViewById(R.id.url_bar);
        verdictOverlay = findViewById(R.id.verdict_overlay);
        verdictTitle   = findViewById(R.id.verdict_title);
        verdictBody    = findViewById(R.id.verdict_body);
        verdictUrl     = findViewById(R.id.verdict_url);
        btnPrimary     = findViewById(R.id.btn_primary);
        btnSecondary   = findViewById(R.id.btn_secondary);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Sub-frames and other schemes keep the WebView's own handling.
                if (!request.isForMainFrame()
                        || !(url.startsWith("http://") || url.startsWith("https://"))) return false;
                // Returning true cancels the WebView's own navigation. The page loads later only
                // if load() is called after the verdict.
                checkAndLoad(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Replaces the URL that checkAndLoad wrote into the bar with the one the WebView
                // reports once the page has finished.
                urlBar.setText(url);
            }
        });
        ((FrameLayout) findViewById(R.id.webview_container)).addView(web,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Back, forward and refresh act on the WebView directly and do not go through
        // checkAndLoad.
        findViewById(R.id.btn_back).setOnClickListener(v -> { if (web.canGoBack()) web.goBack(); });
        findViewById(R.id.btn_forward).setOnClickListener(v -> { if (web.canGoForward()) web.goForward(); });
        findViewById(R.id.btn_refresh).setOnClickListener(v -> web.reload());
        urlBar.setOnEditorActionListener((v, actionId, event) -> {
            String raw = urlBar.getText().toString().trim();
            if (!raw.isEmpty()) {
                checkAndLoad((raw.startsWith("http://") || raw.startsWith("https://")) ? raw : "https://" + raw);
            }
            return true;
        });

        // Unlike tapped links, the intent's URL is not filtered by scheme before it is checked.
        // With no data, the WebView stays empty.
        if (getIntent() != null && getIntent().getData() != null) {
            checkAndLoad(getIntent().getData().toString());
        }
    }

    @Override
    protected void onDestroy() {
        // No new checks are accepted after this, but checks already running are not interrupted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    // ── Verdict before loading ────────────────────────────────────────────────

    private void checkAndLoad(String url) {
        // The bar shows the requested URL at once, while the verdict is still pending.
        urlBar.setText(url);
        String serverUrl = getSharedPreferences("GuardDexPrefs", MODE_PRIVATE).getString("server_url", "");
        // With no server set, the page loads straight away and no request is made.
        if (serverUrl.isEmpty()) { load(url); return; }
        String jwt = getSharedPreferences("GuardDexPrefs", MODE_PRIVATE).getString("jwt_token", "");

        executor.submit(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(serverUrl + "/api/v1/scan/url").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Connecting and reading may each wait up to 6 s before the catch path loads the
                // page anyway.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setDoOutput(true);
                if (!jwt.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + jwt);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(new JSONObject().put("url", url).toString().getBytes(StandardCharsets.UTF_8));
                }
                StringBuilder sb = new StringBuilder();
                // getInputStream throws on an HTTP error status, which also ends in the catch
                // block, so the page loads. Lines are joined without separators, which does not
                // change how the JSON parses.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                JSONObject result = new JSONObject(sb.toString());
                // Missing fields fall back to "allow", no brand and a score of 0. Malformed JSON
                // throws and the page loads through the catch block.
                String action = result.optString("action", "allow");
                String brand  = result.optString("detected_brand", "");
                double score  = result.optDouble("risk_score", 0.0);
                mainHandler.post(() -> showVerdict(url, action, brand, score));
            } catch (Exception e) {
                // Server unreachable: the page loads without a verdict.
                mainHandler.post(() -> load(url));
            }
        });
    }

    private void showVerdict(String url, String action, String brand, double score) {
        boolean block = "block".equals(action);
        // Only "block" and "challenge" stop the load. Any other action, including an unknown one,
        // loads the page.
        if (!block && !"challenge".equals(action)) { load(url); return; }

        verdictTitle.setText(block ? "🚫 Phishing site blocked" : "⚠ Suspicious — verify before entering details");
        // %.0f rounds the fraction as a percentage. With no brand, a score of 0.42 gives "Risk
        // score: 42%". A block for brand "PayPal" at 0.9 gives "Impersonating PayPal — risk 90%".
        // A challenge with a brand shows no score.
        verdictBody.setText(brand.isEmpty()
                ? String.format("Risk score: %.0f%%", score * 100)
                : (block ? "Impersonating " + brand + String.format(" — risk %.0f%%", score * 100)
                         : "Possible " + brand + " impersonation"));
        verdictUrl.setText(url);
        btnPrimary.setText("Go back");
        // The listeners are set again for each verdict, so the buttons always act on the most
        // recent URL.
        btnPrimary.setOnClickListener(v -> {
            // The verdict page never loaded, so the WebView still shows the previous page.
            if (web.getUrl() == null) { finish(); return; }
            // Otherwise the overlay is hidden and the bar goes back to the page that is still
            // loaded.
            verdictOverlay.setVisibility(View.GONE);
            urlBar.setText(web.getUrl());
        });
        btnSecondary.setText("Continue anyway");
        // A block offers only "Go back". A challenge also shows "Continue anyway".
        btnSecondary.setVisibility(block ? View.GONE : View.VISIBLE);
        // Continuing loads the URL directly, with no second check.
        btnSecondary.setOnClickListener(v -> load(url));
        verdictOverlay.setVisibility(View.VISIBLE);
    }

    private void load(String url) {
        // Hides any earlier verdict first, so it cannot cover the page now loading.
        verdictOverlay.setVisibility(View.GONE);
        web.loadUrl(url);
    }
}
