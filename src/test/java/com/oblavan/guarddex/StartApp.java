package com.oblavan.guarddex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, with Robolectric as the phone: the launcher activity that the
 * manifest's MAIN/LAUNCHER intent resolves to is launched, the main looper idled, and the text the screen
 * shows is printed, with the activity it opened next. Not part of the default test run:
 *   mvn -q test -Dtest=StartApp [-Dguarddex.server=http://127.0.0.1:8080 -Dguarddex.token=demo-token]
 * A server URL and token given are stored as the setup page stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String server = System.getProperty("guarddex.server", "");
        if (!server.isEmpty()) {
            ctx.getSharedPreferences("GuardDexPrefs", Context.MODE_PRIVATE).edit()
                    .putString("server_url", server)
                    .putString("jwt_token", System.getProperty("guarddex.token", "")).commit();
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The screen's requests run in the background and post their results to the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("── " + activity.getClass().getSimpleName() + " ──");
        print(activity.getWindow().getDecorView());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("── opened next: " + (next == null ? "nothing" : next.getComponent() != null
                ? next.getComponent().getShortClassName() + " " + next.getExtras() : next));
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[on]  " : "[off] ")
                    : v.isClickable() && !(v instanceof android.widget.EditText) ? "[" : "")
                    + ((TextView) v).getText()
                    + (v.isClickable() && !(v instanceof CompoundButton) && !(v instanceof android.widget.EditText) ? "]" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
