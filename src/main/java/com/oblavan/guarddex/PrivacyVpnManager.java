package com.oblavan.guarddex;

import android.content.Context;
import android.util.Log;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Bring-up/teardown for the userspace-WireGuard privacy tunnel.
 * GoBackend runs WireGuard-Go in-process; the caller supplies a finished
 * wg-quick config string.
 */
public final class PrivacyVpnManager {

    private static final String TAG = "PrivacyVpn";
    public static final String TUNNEL_NAME = "guarddex-privacy";

    // One backend and one tunnel instance, shared across start/stop calls.
    private static Backend backend;
    /**
     * start and stop both pass this one instance, so both calls address the same tunnel.
     */
    private static final WgTunnel tunnel = new WgTunnel();
    private static volatile boolean up = false;

    private PrivacyVpnManager() {}

    /** Whether the tunnel is currently marked as up. */
    public static boolean isUp() { return up; }

    /** Stable-named tunnel wrapper (Tunnel is an interface; we only need a name + state sink). */
    private static final class WgTunnel implements Tunnel {
        @Override public String getName() { return TUNNEL_NAME; }
        @Override public void onStateChange(State newState) {
            // Backend state callbacks can also flip the flag, so isUp reflects the latest of
            // start, stop or a callback.
            up = (newState == State.UP);
            Log.i(TAG, "tunnel state -> " + newState);
        }
    }

    /**
     * Bring the tunnel up with the given wg-quick config text.
     */
    public static synchronized void start(Context ctx, String wgQuickConf) throws Exception {
        // A null or whitespace-only config is rejected before any backend is created.
        if (wgQuickConf == null || wgQuickConf.trim().isEmpty())
            throw new IllegalStateException("No WireGuard config available");

        // Created lazily from the application context and kept for later calls.
        if (backend == null) backend = new GoBackend(ctx.getApplicationContext());
        Config cfg = Config.parse(new BufferedReader(new StringReader(wgQuickConf)));
        // If parsing or setState throws, the exception propagates and up is left unchanged.
        backend.setState(tunnel, Tunnel.State.UP, cfg);
        up = true;
        Log.i(TAG, "Privacy VPN up");
    }

    /** Tear the tunnel down. */
    public static synchronized void stop(Context ctx) {
        try {
            // A backend is created here too, so stop works even when start was never called.
            if (backend == null) backend = new GoBackend(ctx.getApplicationContext());
            backend.setState(tunnel, Tunnel.State.DOWN, null);
        } catch (Exception e) {
            // The tunnel is marked down even if teardown fails.
            Log.w(TAG, "stop: " + e.getMessage());
        }
        up = false;
        Log.i(TAG, "Privacy VPN down");
    }
}
