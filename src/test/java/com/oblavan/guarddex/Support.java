package com.oblavan.guarddex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.GuardDexServer;

/** Test helpers: the stand-in server in-process, the app's prefs, and bounded waits on the main looper. */
final class Support {

    private Support() {}

    /** Starts the stand-in server on free ports. */
    static GuardDexServer startServer() throws Exception {
        GuardDexServer server = new GuardDexServer(Paths.get("stubs/server"), 0, 0);
        server.start();
        return server;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GuardDexPrefs", Context.MODE_PRIVATE);
    }

    /** Stores the server URL and token as the setup page does (ServerConfig.setServerUrl / setJwtToken). */
    static void configure(String serverUrl, String token) {
        prefs().edit().putString("server_url", serverUrl).putString("jwt_token", token).commit();
    }

    /** Marks the first-start screens as seen; onboarding is tested on its own. */
    static void skipOnboarding() {
        prefs().edit().putBoolean("seen_setup", true).putBoolean("seen_quickstart", true).commit();
    }

    /** The home screen, started as the launcher starts it. */
    static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not met within 10 s");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper for the given time, for checks that something does not happen. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
