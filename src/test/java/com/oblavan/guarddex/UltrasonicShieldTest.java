/*
 * Tests the Ultrasonic Shield. The home switch asks for the microphone permission and starts
 * UltrasonicDetectorService once it is granted. The service reads made-up audio through
 * Robolectric's ShadowAudioRecord; when it hears beacon tones it raises one alert and reports them
 * to the server, and on silence it does neither. hear must install the audio source before the
 * service is built, so the service gets those samples from its first read. The service field keeps
 * the controller so that tearDown can destroy it.
 */
package com.oblavan.guarddex;

import static com.oblavan.guarddex.Support.configure;
import static com.oblavan.guarddex.Support.home;
import static com.oblavan.guarddex.Support.prefs;
import static com.oblavan.guarddex.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import server.GuardDexServer;

@RunWith(RobolectricTestRunner.class)
public class UltrasonicShieldTest {

    /**
     * The array is compared element by element with assertArrayEquals, so the click must request
     * exactly this one permission.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    private GuardDexServer server;
    private ServiceController<UltrasonicDetectorService> service;

    @Before public void setUp() throws Exception {
        server = Support.startServer();
        Support.skipOnboarding();
    }

    @After public void tearDown() {
        // Only the audio tests build the service, so in the other tests this field is still null.
        if (service != null) service.destroy();
        server.stop();
    }

    private static String nextService() {
        // getNextStartedService removes what it returns, so each call sees the next start in turn.
        // With nothing left it returns null, and this call then throws.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName();
    }

    @Test public void switchAsksForTheMicrophoneThenStartsDetection() {
        HomeActivity a = home();
        a.findViewById(R.id.switch_ultrasonic).performClick();
        assertArrayEquals(MIC, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The shadow is granted the permission before the result is delivered, so any permission
        // check made inside the callback also sees it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        // Delivers the grant the way the system does after the permission dialog.
        a.onRequestPermissionsResult(101, MIC, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(UltrasonicDetectorService.class.getName(), nextService());

        // Once granted, the switch starts detection at once.
        a.findViewById(R.id.switch_ultrasonic).performClick();
        // The first click turns the switch off and this one turns it on again. With the permission
        // already held, that starts the service directly, with no new request.
        a.findViewById(R.id.switch_ultrasonic).performClick();
        assertEquals(UltrasonicDetectorService.class.getName(), nextService());
        assertEquals("Ultrasonic Shield active", ShadowToast.getTextOfLatestToast());
    }

    @Test public void microphoneDeniedForGoodOpensAppSettings() {
        HomeActivity a = home();
        SwitchCompat ultrasonic = a.findViewById(R.id.switch_ultrasonic);
        ultrasonic.performClick();
        // A denial must switch off, save false, and open the app's details page in Settings.
        a.onRequestPermissionsResult(101, MIC, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(ultrasonic.isChecked());
        assertFalse(prefs().getBoolean("ultrasonic_enabled", true));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page is addressed with a package: URI for this app.
        assertEquals("package:com.oblavan.guarddex", settings.getDataString());
    }

    /** Two beacon tones, or silence, as the microphone hears them. */
    private static void hear(double amplitude) {
        // t is a one-element array so the anonymous class can keep a sample counter across reads.
        // Carrying t on keeps both sine waves continuous from one buffer to the next.
        int[] t = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each sample is the sum of an 18000 Hz and a 19500 Hz sine at a 44100 Hz sample
                // rate, scaled by amplitude. With 6000 the sum stays within ±12000, which fits in
                // a short; with 0 every sample is 0.
                for (int i = 0; i < size; i++, t[0]++) {
                    data[offset + i] = (short) (amplitude * (Math.sin(2 * Math.PI * 18000 * t[0] / 44100.0)
                            + Math.sin(2 * Math.PI * 19500 * t[0] / 44100.0)));
                }
                // Every read is filled in full, so a read never comes back short.
                return size;
            }
        });
    }

    private static long alerts() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts only alerts whose exact title is the beacon title, so other notifications are not
        // counted.
        return shadowOf(nm).getAllNotifications().stream().filter(n -> "Ultrasonic tracking beacon detected"
                .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).count();
    }

    @Test public void beaconTonesRaiseOneAlertAndReportIt() {
        configure(server.url(), "demo-token");
        hear(6000);
        // The source is already set, and startCommand runs onStartCommand with flags 0 and start
        // id 1.
        service = Robolectric.buildService(UltrasonicDetectorService.class).create().startCommand(0, 1);
        waitFor(() -> server.records().stream().anyMatch(r -> r.kind.equals("ultrasonic_beacon")));
        // The report must carry an active_freqs field.
        assertTrue(server.records().stream().anyMatch(r -> r.body.contains("\"active_freqs\"")));
        // A further 300 ms lets more detections of the still-playing tones arrive; a count of 1
        // shows they don't raise a second alert.
        Support.settle(300);
        assertEquals(1, alerts());
    }

    @Test public void silenceRaisesNothing() {
        configure(server.url(), "demo-token");
        hear(0);
        service = Robolectric.buildService(UltrasonicDetectorService.class).create().startCommand(0, 1);
        // After 500 ms of zero samples there must be no alert and no server record of any kind.
        Support.settle(500);
        assertEquals(0, alerts());
        assertTrue(server.records().isEmpty());
    }
}
