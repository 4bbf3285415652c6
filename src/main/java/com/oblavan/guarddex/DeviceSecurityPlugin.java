/*
 * Gathers a one-time snapshot of device-state signals and returns it to the web layer through
 * Capacitor as a single JSON object. The snapshot covers root-related file paths, installed
 * packages, listed packages installed outside listed stores, debugging settings, accessibility and
 * input-method services, overlay and sensitive-permission requests, SIM identifiers, cell towers
 * and the active network. collectTelemetry does the work in one pass and fetches the package list
 * once, reusing it across several sections. The SIM and tower sections only read data when the
 * matching permissions are already granted, so requestPermissions should resolve first for those
 * fields to be filled. checkPermissions and the permission callback report the four declared
 * aliases in the same shape.
 */
package com.oblavan.guarddex;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor native plugin for device security telemetry collection.
 */
@CapacitorPlugin(
    name = "DeviceSecurity",
    permissions = {
        @Permission(alias = "phone", strings = { Manifest.permission.READ_PHONE_STATE }),
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "network", strings = { Manifest.permission.ACCESS_NETWORK_STATE }),
        @Permission(alias = "wifi", strings = { Manifest.permission.ACCESS_WIFI_STATE })
    }
)
public class DeviceSecurityPlugin extends Plugin {

    // Known root paths
    private static final String[] ROOT_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su",
        "/data/local/xbin/su", "/data/local/bin/su",
        "/system/xbin/busybox", "/data/local/tmp/busybox",
        "/system/app/Superuser.apk", "/system/app/SuperSU.apk",
        "/sbin/.magisk", "/data/adb/magisk",
        "/system/framework/XposedBridge.jar",
    };

    // Known root packages
    private static final String[] ROOT_PACKAGES = {
        "com.topjohnwu.magisk", "eu.chainfire.supersu",
        "com.koushikdutta.superuser", "com.noshufou.android.su",
    };

    // Known stalkerware packages
    private static final String[] STALKERWARE_PACKAGES = {
        "com.retina-x.android", "com.flexispy.android", "com.mspy.new",
        "com.hoverwatch.android", "com.ikeymonitoandroid.app",
        "com.spyzie", "com.android.kidsguard", "net.surveymonster",
        "com.thetruthspy", "com.trackview.full", "com.highster.mobile",
        "com.spapp", "com.clevguard.xnspy", "com.cocospy",
        "com.spybubble", "com.mobiletracker.app",
    };

    // Each section appends its own keys to one JSObject, and the call is resolved only once at the
    // end. The sections are independent of each other, except that the package list fetched below
    // feeds the inventory, overlay, permission and service sections. If any exception escapes a
    // section, the whole call is rejected and no partial object is returned.
    @PluginMethod
    public void collectTelemetry(PluginCall call) {
        try {
            Context ctx = this.getContext();
            JSObject telemetry = new JSObject();

            // Device ID
            String deviceId = getDeviceId(ctx);
            // ANDROID_ID comes from getDeviceId, which reads the setting fresh on every call
            // instead of caching it.
            telemetry.put("device_id", deviceId);

            // --- ROOT CHECK ---
            JSONArray presentPaths = new JSONArray();
            // Only existence is tested, so present_paths is the subset of ROOT_PATHS found on
            // disk, in the same order as the array.
            for (String path : ROOT_PATHS) {
                if (new File(path).exists()) {
                    presentPaths.put(path);
                }
            }
            telemetry.put("present_paths", presentPaths);

            // --- APP INVENTORY ---
            JSONArray installedPackages = new JSONArray();
            JSONArray installEvents = new JSONArray();

            PackageManager pm = ctx.getPackageManager();
            // The flags fill requestedPermissions and services on each PackageInfo. Without
            // GET_PERMISSIONS, the overlay and granted-permission sections would see null and skip
            // every package. Without GET_SERVICES, pi.services stays null and running_services
            // would always be empty.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);

            // The same list is sent back under known_stores, so the receiver can see which
            // installers were treated as recognised.
            List<String> knownStores = Arrays.asList(
                "com.android.vending", "com.amazon.venezia", "com.sec.android.app.samsungapps",
                "com.huawei.appmarket", "org.fdroid.fdroid", "com.apkpure.agent"
            );

            for (PackageInfo pi : packages) {
                installedPackages.put(pi.packageName);

                // Check installer source
                String installer = null;
                // A failed lookup is swallowed and treated like a null installer, which counts as
                // an unknown source below.
                try {
                    installer = pm.getInstallerPackageName(pi.packageName);
                } catch (Exception ignored) {}

                // Check if non-system and from unknown source
                boolean isSystem = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                // An event is recorded only when all three conditions hold: the app is not a
                // system app, its installer is missing or absent from knownStores, and its name
                // exactly matches an entry in STALKERWARE_PACKAGES. For example, com.mspy.new
                // installed by com.android.vending yields no event, while the same package with no
                // installer yields source "unknown".
                if (!isSystem && (installer == null || !knownStores.contains(installer))) {
                    boolean isSpyware = false;
                    for (String spyPkg : STALKERWARE_PACKAGES) {
                        if (spyPkg.equals(pi.packageName)) {
                            isSpyware = true;
                            break;
                        }
                    }
                    if (isSpyware) {
                        JSONObject evt = new JSONObject();
                        evt.put("pkg", pi.packageName);
                        evt.put("source", installer != null ? installer : "unknown");
                        // This is seconds as a double, so 12345 ms from currentTimeMillis becomes
                        // 12.345.
                        evt.put("timestamp", System.currentTimeMillis() / 1000.0);
                        evt.put("apk_hash", "");
                        installEvents.put(evt);
                    }
                }
            }
            telemetry.put("installed_packages", installedPackages);
            telemetry.put("install_events", installEvents);
            telemetry.put("known_stores", new JSONArray(knownStores));

            // --- USB / DEV SETTINGS ---
            boolean adbEnabled = Settings.Global.getInt(ctx.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;
            // Both settings are read as ints with a default of 0, so only an exact 1 counts as
            // enabled, and a missing setting reads as false.
            boolean devEnabled = Settings.Global.getInt(ctx.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;

            telemetry.put("usb_debugging", adbEnabled);
            telemetry.put("developer_mode", devEnabled);
            telemetry.put("adb_connected", adbEnabled); // simplified

            // --- ACCESSIBILITY SERVICES ---
            JSONArray a11yServices = new JSONArray();
            // The setting holds colon-separated component names in package/class form. Each entry
            // becomes one object, split on "/" into package and service; an entry without a slash
            // gets an empty service.
            String a11yList = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null or empty setting leaves the array empty rather than producing a blank entry.
            if (a11yList != null && !a11yList.isEmpty()) {
                for (String svc : a11yList.split(":")) {
                    String[] parts = svc.split("/");
                    JSONObject a11y = new JSONObject();
                    a11y.put("package", parts.length > 0 ? parts[0] : svc);
                    a11y.put("service", parts.length > 1 ? parts[1] : "");
                    a11y.put("enabled", true);
                    // The check is a plain string-prefix test, so for example
                    // com.google.android.marvin.talkback counts as known. This app's own package
                    // also counts as known.
                    boolean known = parts[0].startsWith("com.google") ||
                        parts[0].startsWith("com.samsung") ||
                        parts[0].startsWith("com.android") ||
                        parts[0].equals(ctx.getPackageName());
                    a11y.put("is_known", known);
                    a11yServices.put(a11y);
                }
            }
            telemetry.put("accessibility_services", a11yServices);

            // --- IME SERVICES ---
            JSONArray imeServices = new JSONArray();
            // The active input method is compared by exact string against each enabled entry to
            // set the active flag.
            String activeIme = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
            String enabledImes = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_INPUT_METHODS);
            // Unlike the accessibility branch, there is only a null check here, so an empty
            // setting yields one entry whose id is empty.
            if (enabledImes != null) {
                for (String ime : enabledImes.split(":")) {
                    JSONObject imeObj = new JSONObject();
                    imeObj.put("id", ime);
                    imeObj.put("active", ime.equals(activeIme));
                    // is_system uses the same prefix test as the accessibility section, but
                    // without the own-package match.
                    boolean isKnown = ime.startsWith("com.google") ||
                        ime.startsWith("com.android") || ime.startsWith("com.samsung");
                    imeObj.put("is_system", isKnown);
                    imeServices.put(imeObj);
                }
            }
            telemetry.put("ime_services", imeServices);

            // --- OVERLAY EVENTS (simplified) ---
            JSONArray overlays = new JSONArray();
            // Each non-system app that requests SYSTEM_ALERT_WINDOW adds one entry. Only the
            // request in its manifest is checked, not whether the permission was granted, and
            // in_foreground is always put as false.
            for (PackageInfo pi : packages) {
                if (pi.requestedPermissions != null) {
                    for (String perm : pi.requestedPermissions) {
                        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(perm)) {
                            boolean isSys = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            if (!isSys) {
                                JSONObject ow = new JSONObject();
                                ow.put("pkg", pi.packageName);
                                ow.put("permission", "SYSTEM_ALERT_WINDOW");
                                ow.put("in_foreground", false);
                                overlays.put(ow);
                            }
                            // The break stops scanning after the first match, so a package
                            // contributes at most one entry. A system package also breaks here
                            // without adding anything.
                            break;
                        }
                    }
                }
            }
            telemetry.put("overlay_events", overlays);

            // --- TELEPHONY IDs ---
            String ICCID = "";
            String IMSI = "";
            // Both IDs stay empty strings unless READ_PHONE_STATE is granted. A SecurityException
            // is swallowed and keeps whichever values were already set; for example, if only
            // getSubscriberId throws, the ICCID read before it is still sent.
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                try {
                    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        ICCID = tm.getSimSerialNumber();
                        // A null value is normalised to an empty string, so both keys are always
                        // present as strings.
                        if (ICCID == null) ICCID = "";
                        IMSI = tm.getSubscriberId();
                        if (IMSI == null) IMSI = "";
                    }
                } catch (SecurityException ignored) {}
            }
            telemetry.put("iccid", ICCID);
            telemetry.put("imsi", IMSI);

            // --- TOWER INFO ---
            JSONArray towers = new JSONArray();
            // Towers need both permissions to be granted. Any exception ends the loop early, but
            // towers already added to the array are kept.
            if (hasPermission(Manifest.permission.READ_PHONE_STATE) &&
                hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                try {
                    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        List<CellInfo> cells = tm.getAllCellInfo();
                        if (cells != null) {
                            for (CellInfo cell : cells) {
                                JSONObject tower = new JSONObject();
                                // getLevel gives the platform's coarse signal bucket (0 to 4), not
                                // a dBm reading.
                                tower.put("signal_strength", cell.getCellSignalStrength().getLevel());
                                tower.put("registered", cell.isRegistered());
                                // Only LTE, GSM and WCDMA cells get type and identity fields. Any
                                // other cell type is still added, carrying only signal_strength
                                // and registered.
                                if (cell instanceof CellInfoLte) {
                                    CellInfoLte lte = (CellInfoLte) cell;
                                    tower.put("type", "LTE");
                                    tower.put("mcc", lte.getCellIdentity().getMccString());
                                    tower.put("mnc", lte.getCellIdentity().getMncString());
                                    tower.put("cell_id", lte.getCellIdentity().getCi());
                                    // For LTE cells the tracking area code is stored under lac, so
                                    // every type shares the same key name.
                                    tower.put("lac", lte.getCellIdentity().getTac());
                                    tower.put("encryption", 1);
                                } else if (cell instanceof CellInfoGsm) {
                                    CellInfoGsm gsm = (CellInfoGsm) cell;
                                    tower.put("type", "GSM");
                                    tower.put("mcc", gsm.getCellIdentity().getMccString());
                                    tower.put("mnc", gsm.getCellIdentity().getMncString());
                                    tower.put("cell_id", gsm.getCellIdentity().getCid());
                                    tower.put("lac", gsm.getCellIdentity().getLac());
                                    tower.put("encryption", 0);
                                } else if (cell instanceof CellInfoWcdma) {
                                    CellInfoWcdma wcdma = (CellInfoWcdma) cell;
                                    tower.put("type", "WCDMA");
                                    tower.put("mcc", wcdma.getCellIdentity().getMccString());
                                    tower.put("mnc", wcdma.getCellIdentity().getMncString());
                                    tower.put("cell_id", wcdma.getCellIdentity().getCid());
                                    tower.put("lac", wcdma.getCellIdentity().getLac());
                                    tower.put("encryption", 1);
                                }
                                towers.put(tower);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            telemetry.put("towers", towers);

            // --- ACTIVE CONNECTIONS ---
            JSONArray connections = new JSONArray();
            // Only the single active network is reported, so the array holds zero or one element.
            ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo active = cm.getActiveNetworkInfo();
                if (active != null) {
                    JSONObject conn = new JSONObject();
                    conn.put("type", active.getTypeName());
                    conn.put("connected", active.isConnected());
                    connections.put(conn);
                }
            }
            telemetry.put("active_connections", connections);

            // --- GRANTED PERMISSIONS ---
            JSONObject grantedPerms = new JSONObject();
            // Names are matched in their full form and stored with the prefix removed, so
            // "android.permission.READ_SMS" becomes "READ_SMS".
            String[] checkPermissions = {
                "android.permission.READ_CONTACTS",
                "android.permission.READ_SMS",
                "android.permission.RECORD_AUDIO",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA",
                "android.permission.READ_CALL_LOG",
                "android.permission.PROCESS_OUTGOING_CALLS",
            };
            // For non-system apps, a permission is listed only when it is both requested and
            // granted according to pm.checkPermission. Packages with no matches are left out of
            // the object entirely.
            for (PackageInfo pi : packages) {
                if (pi.requestedPermissions == null) continue;
                boolean isSys = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (isSys) continue;
                List<String> granted = new ArrayList<>();
                for (String perm : pi.requestedPermissions) {
                    for (String check : checkPermissions) {
                        if (check.equals(perm)) {
                            int result = pm.checkPermission(perm, pi.packageName);
                            if (result == PackageManager.PERMISSION_GRANTED) {
                                granted.add(perm.replace("android.permission.", ""));
                            }
                        }
                    }
                }
                if (!granted.isEmpty()) {
                    JSONArray arr = new JSONArray();
                    for (String g : granted) arr.put(g);
                    grantedPerms.put(pi.packageName, arr);
                }
            }
            telemetry.put("granted_permissions", grantedPerms);

            // --- LAUNCHER ICONS ---
            JSONObject launcherIcons = new JSONObject();
            // getPackageInfo serves as an installed test: NameNotFoundException skips the package.
            // Each installed listed package maps to whether it has a launch intent, regardless of
            // its system flag or installer.
            for (String spyPkg : STALKERWARE_PACKAGES) {
                try {
                    pm.getPackageInfo(spyPkg, 0);
                    launcherIcons.put(spyPkg, pm.getLaunchIntentForPackage(spyPkg) != null);
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
            telemetry.put("has_launcher_icon", launcherIcons);

            // --- RUNNING SERVICES (simplified) ---
            JSONArray runningServices = new JSONArray();
            // The service class names come from the manifest declarations fetched with
            // GET_SERVICES, for every installed package that matches the list.
            for (PackageInfo pi : packages) {
                for (String spyPkg : STALKERWARE_PACKAGES) {
                    if (spyPkg.equals(pi.packageName) && pi.services != null) {
                        for (ServiceInfo svc : pi.services) {
                            runningServices.put(svc.name);
                        }
                    }
                }
            }
            telemetry.put("running_services", runningServices);

            // --- NETWORK CONNECTIONS (placeholder) ---
            telemetry.put("network_connections", new JSONArray());

            // Return the full telemetry object
            call.resolve(telemetry);

        } catch (Exception e) {
            // If the exception has no message, string concatenation makes the text end in "null".
            call.reject("Telemetry collection failed: " + e.getMessage(), e);
        }
    }

    // All four aliases declared in the annotation are requested at once. Capacitor invokes
    // permissionsCallback by this string name once the user answers, so renaming that method also
    // means changing the string.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        super.requestAllPermissions(call, "permissionsCallback");
    }

    // Each alias's state is sent in its string form, in the same shape as checkPermissions, so
    // callers can handle both responses the same way.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        JSObject result = new JSObject();
        result.put("phone", this.getPermissionState("phone").toString());
        result.put("location", this.getPermissionState("location").toString());
        result.put("network", this.getPermissionState("network").toString());
        result.put("wifi", this.getPermissionState("wifi").toString());
        call.resolve(result);
    }

    // Reads the current states without prompting the user, so it is safe to call before deciding
    // whether to request permissions.
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        result.put("phone", this.getPermissionState("phone").toString());
        result.put("location", this.getPermissionState("location").toString());
        result.put("network", this.getPermissionState("network").toString());
        result.put("wifi", this.getPermissionState("wifi").toString());
        call.resolve(result);
    }

    // A setting with no value comes back as null from Settings.Secure.getString and is passed
    // through unchanged.
    private String getDeviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(),
            Settings.Secure.ANDROID_ID);
    }
}
