/*
 * Tests the home screen's Privacy VPN switch under Robolectric. The switch's row only shows once
 * the config has been synced from the server. Clicking the switch starts a consent request for a
 * result, and the answer given to that request decides whether the tunnel comes up and what is
 * saved. The shared steps run in this order: syncedHome, then a click, then answerConsent.
 * tearDown stops PrivacyVpnManager after every test, because the test reaches it through static
 * calls and its state would otherwise outlive the test.
 */
package com.oblavan.guarddex;

import static com.oblavan.guarddex.Support.configure;
import static com.oblavan.guarddex.Support.prefs;
import static com.oblavan.guarddex.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import server.GuardDexServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyVpnTest {

    private GuardDexServer server;

    @Before public void setUp() throws Exception {
        server = Support.startServer();
        // Marks the first-start screens as seen, so building HomeActivity gives the home screen
        // itself.
        Support.skipOnboarding();
    }

    @After public void tearDown() {
        PrivacyVpnManager.stop(RuntimeEnvironment.getApplication());
        server.stop();
    }

    /** Home with the server's config synced, so the Privacy VPN row shows. */
    private HomeActivity syncedHome() {
        configure(server.url(), "demo-token");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // last_config_sync stays at its default of 0 until a sync completes; the wait gives up
        // after waitFor's 10 s.
        waitFor(() -> prefs().getLong("last_config_sync", 0) > 0);
        // The row is expected to be visible only after a pause and resume, so the synced config is
        // checked after the screen has passed through onResume.
        home.pause().resume();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.row_privacy_vpn).getVisibility());
        return home.get();
    }

    private static void answerConsent(HomeActivity a, int result) {
        // Answers the latest startActivityForResult, which is the consent request the switch click
        // made, with the given result code and no data. Calling this without such a request fails
        // on a null intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, result, null);
    }

    @Test public void switchBringsTheTunnelUpAndDown() {
        // A home screen built before any sync must not show the row.
        HomeActivity unsynced = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, unsynced.findViewById(R.id.row_privacy_vpn).getVisibility());
        HomeActivity a = syncedHome();
        SwitchCompat vpn = a.findViewById(R.id.switch_privacy_vpn);
        vpn.performClick();
        answerConsent(a, Activity.RESULT_OK);
        // The click alone does not start the tunnel; it is up only after consent is answered with
        // RESULT_OK.
        assertTrue(PrivacyVpnManager.isUp());
        assertEquals("Privacy VPN on — your traffic is now private", ShadowToast.getTextOfLatestToast());

        // A second click turns the tunnel off without another consent round. The getBoolean
        // default of true means a missing key would fail the check.
        vpn.performClick();
        assertFalse(PrivacyVpnManager.isUp());
        assertFalse(prefs().getBoolean("privacy_vpn_enabled", true));
    }

    @Test public void refusedConsentTurnsTheSwitchOff() {
        HomeActivity a = syncedHome();
        SwitchCompat vpn = a.findViewById(R.id.switch_privacy_vpn);
        vpn.performClick();
        // A cancelled consent must leave the switch off, the flag false and the tunnel down.
        answerConsent(a, Activity.RESULT_CANCELED);
        assertFalse(vpn.isChecked());
        assertFalse(prefs().getBoolean("privacy_vpn_enabled", true));
        assertFalse(PrivacyVpnManager.isUp());
    }

    @Test public void brokenConfigIsReported() {
        HomeActivity a = syncedHome();
        // Replaces the synced wg_config, whose PrivateKey is not a valid key, after the sync, so
        // the failure comes from the config contents rather than from a missing config.
        prefs().edit().putString("wg_config", "[Interface]\nPrivateKey = not-a-key\n").commit();
        SwitchCompat vpn = a.findViewById(R.id.switch_privacy_vpn);
        vpn.performClick();
        answerConsent(a, Activity.RESULT_OK);
        // Only the prefix is fixed; the rest of the message carries the error text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't start Privacy VPN: "));
        assertFalse(vpn.isChecked());
        assertFalse(prefs().getBoolean("privacy_vpn_enabled", true));
        assertFalse(PrivacyVpnManager.isUp());
    }

    @Test public void privacyVpnStopsDnsShieldFirst() {
        // startCommand runs onStartCommand with flags 0 and start id 1, so DNS Shield is running
        // before the switch is used.
        ServiceController<DnsVpnService> dns = Robolectric.buildService(DnsVpnService.class).create().startCommand(0, 1);
        assertTrue(DnsVpnService.isRunning);
        HomeActivity a = syncedHome();
        a.findViewById(R.id.switch_privacy_vpn).performClick();
        answerConsent(a, Activity.RESULT_OK);
        assertTrue(PrivacyVpnManager.isUp());
        // DNS Shield's switch and saved flag go off, so the next launch doesn't restart it.
        assertFalse(((SwitchCompat) a.findViewById(R.id.switch_dns_shield)).isChecked());
        assertFalse(prefs().getBoolean("dns_shield_enabled", true));

        // Robolectric only records the stop intent, so the test hands it to the service itself to
        // check that the service shuts down.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DnsVpnService.ACTION_STOP, stop.getAction());
        dns.get().onStartCommand(stop, 0, 2);
        assertFalse(DnsVpnService.isRunning);
        // Destroying the controller ends the service's lifecycle, so it does not outlive this
        // test.
        dns.destroy();
    }
}
