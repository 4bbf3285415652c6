/*
 * Exposes to the Capacitor web layer, under the name ServerConfig, calls that either read and
 * write two string settings in the private GuardDexPrefs preferences file or query and open
 * Android system screens. UltrasonicDetectorService reads the server URL and JWT token back from
 * the same file and keys, and treats an empty string as unset. The status calls for notification
 * access, default browser and battery only report state. The matching request calls launch a
 * system screen and resolve at once, so the web side must query again to learn what the user
 * chose.
 */
package com.oblavan.guarddex;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Set;

@CapacitorPlugin(name = "ServerConfig")
public class ServerConfigPlugin extends Plugin {

    /**
     * UltrasonicDetectorService repeats these file and key names as literals, so renaming one side
     * alone breaks the link between them.
     */
    static final String KEY_JWT_TOKEN  = "jwt_token";
    static final String PREFS_NAME    = "GuardDexPrefs";
    static final String KEY_SERVER_URL = "server_url";

    @PluginMethod
    public void setServerUrl(PluginCall call) {
        // A missing url argument defaults to empty, so an absent value and an empty value both
        // reach the reject branch; any non-empty string is stored without further checks.
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a following getServerUrl in this process sees the new value.
        prefs.edit().putString(KEY_SERVER_URL, url).apply();
        call.resolve();
    }

    @PluginMethod
    public void getServerUrl(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An unset key comes back as an empty string rather than null, so the web side gets url ""
        // after clearServerUrl or before any set.
        String url = prefs.getString(KEY_SERVER_URL, "");
        JSObject result = new JSObject();
        result.put("url", url);
        call.resolve(result);
    }

    @PluginMethod
    public void clearServerUrl(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_SERVER_URL).apply();
        call.resolve();
    }

    /** Returns true if this app has been granted Notification Listener access. */
    @PluginMethod
    public void isNotificationAccessGranted(PluginCall call) {
        // True only when this app's package name is among the packages with enabled notification
        // listeners.
        Set<String> enabledPackages = NotificationManagerCompat.getEnabledListenerPackages(getContext());
        boolean granted = enabledPackages.contains(getContext().getPackageName());
        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    /** Opens the system Notification Access settings screen. */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // The plugin context need not be an Activity, so the new-task flag is required to start
        // the settings screen from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    // ── JWT Token storage ─────────────────────────────────────────────────────

    @PluginMethod
    public void setJwtToken(PluginCall call) {
        // Unlike setServerUrl, a missing token is not rejected. It is stored as an empty string,
        // which the service treats as no token, so it sends no Authorization header.
        String token = call.getString("token", "");
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_JWT_TOKEN, token != null ? token : "").apply();
        call.resolve();
    }

    @PluginMethod
    public void getJwtToken(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_JWT_TOKEN, "");
        JSObject result = new JSObject();
        result.put("token", token);
        call.resolve(result);
    }

    @PluginMethod
    public void clearJwtToken(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_JWT_TOKEN).apply();
        call.resolve();
    }

    // ── Default Browser ───────────────────────────────────────────────────────

    /**
     * Returns true if GuardDex is the current default browser.
     * Uses RoleManager.isRoleHeld() on Android 10+ (API 29).
     * Falls back to resolveActivity on older APIs.
     */
    @PluginMethod
    public void isDefaultBrowser(PluginCall call) {
        boolean isDefault;
        // On API 29 and up the browser role answers directly; a missing RoleManager counts as not
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29+ — ask RoleManager
            RoleManager rm = getContext().getSystemService(RoleManager.class);
            isDefault = rm != null && rm.isRoleHeld(RoleManager.ROLE_BROWSER);
        } else {
            // Pre-API 29 fallback: check which app handles https:// VIEW intents
            ResolveInfo resolved = getContext().getPackageManager()
                .resolveActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://example.com")
                ), PackageManager.MATCH_DEFAULT_ONLY);
            // The https VIEW intent is resolved against default handlers only; no resolution, or
            // any resolved package other than this one, gives false.
            isDefault = resolved != null && getContext().getPackageName().equals(resolved.activityInfo.packageName);
        }
        JSObject result = new JSObject();
        result.put("isDefault", isDefault);
        call.resolve(result);
    }

    /**
     * Opens the OS default-browser role request dialog (API 29+) or the
     * system Default Apps settings page (fallback for older APIs).
     */
    @PluginMethod
    public void requestDefaultBrowser(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Starting from the Activity needs no new-task flag; when the role is already held
            // nothing is launched and the call still resolves.
            RoleManager rm = getActivity().getSystemService(RoleManager.class);
            if (rm != null && !rm.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                Intent intent = rm.createRequestRoleIntent(RoleManager.ROLE_BROWSER);
                getActivity().startActivity(intent);
            }
        } else {
            // On older Android send to Settings so the user can set it manually
            Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        // Resolves without waiting for the user's choice, so isDefaultBrowser must be called again
        // to learn the outcome.
        call.resolve();
    }

    // ── Battery Optimization ──────────────────────────────────────────────────

    /** Returns true if the app is exempt from battery optimization. */
    @PluginMethod
    public void isBatteryUnrestricted(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as unrestricted, so the web side would not prompt in
        // that case.
        boolean unrestricted = pm == null || pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        JSObject result = new JSObject();
        result.put("unrestricted", unrestricted);
        call.resolve(result);
    }

    /** Opens the battery optimization exemption request dialog. */
    @PluginMethod
    public void requestDisableBatteryOptimization(PluginCall call) {
        // The direct request targets this package through a package: URI. If starting it throws,
        // for example because no activity handles it, the general optimization settings list opens
        // instead.
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            // If the request intent fails, fall back to the settings list
            Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fallback);
        }
        call.resolve();
    }

    /**
     * Launches HomeActivity with an extra flag telling it to auto-enable the DNS shield.
     */
    @PluginMethod
    public void enableDnsShield(PluginCall call) {
        // Only starts HomeActivity with auto_enable_dns set to true; nothing is switched here, and
        // the call resolves as soon as the activity is started.
        Intent intent = new Intent(getContext(), HomeActivity.class);
        intent.putExtra("auto_enable_dns", true);
        // NEW_TASK is needed because the plugin context may not be an Activity; CLEAR_TOP closes
        // activities above an existing HomeActivity instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
        call.resolve();
    }
}
