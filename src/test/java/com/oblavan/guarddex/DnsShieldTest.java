/*
 * Tests DnsVpnService from end to end. DNS Shield is switched on from HomeActivity, and the test
 * plays the system's part: it grants VPN consent and starts the requested service by hand.
 * Hand-built IPv4/UDP DNS queries are then written into the device side of the shadowed tunnel,
 * and the replies read back are checked for addressing and RCODE. Blocked names get NXDOMAIN,
 * other names are forwarded over DoH, and an unreachable upstream gives SERVFAIL.
 * DnsVpnService.isRunning and the shared preferences are static state across tests, so each test
 * resets what it relies on.
 */
package com.oblavan.guarddex;

import static com.oblavan.guarddex.Support.configure;
import static com.oblavan.guarddex.Support.home;
import static com.oblavan.guarddex.Support.prefs;
import static com.oblavan.guarddex.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import server.GuardDexServer;
import shadows.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class DnsShieldTest {

    /**
     * RCODE values from the DNS standard: 3 is name error, 2 is server failure.
     */
    private static final int NXDOMAIN = 3, SERVFAIL = 2;
    private GuardDexServer server;
    /**
     * Kept so tearDown can destroy the service a test started. It stays null when a test never
     * starts one.
     */
    private ServiceController<DnsVpnService> service;

    @Before public void setUp() throws Exception {
        server = Support.startServer();
        Support.skipOnboarding();
    }

    @After public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    /** Plays the system's part: the service the app asked for is created and started. */
    private void startService(Intent intent) {
        assertEquals(DnsVpnService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1. Stop intents delivered later in the tests use start id 2.
        service = Robolectric.buildService(DnsVpnService.class, intent).create().startCommand(0, 1);
    }

    /** An IPv4/UDP packet from 10.0.0.1:40000 to the tunnel's DNS server, asking for name's A record. */
    private static byte[] query(int id, String name) {
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        // DNS header: id as high byte then low byte (write keeps the low 8 bits), so 0x1234
        // becomes 0x12 0x34. Flags 0x01 0x00 set recursion desired, and the counts below give one
        // question and no other records.
        dns.write(id >> 8); dns.write(id); dns.write(1); dns.write(0);
        dns.writeBytes(new byte[] {0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written with a length prefix, so "example.com" becomes 7 "example" 3
        // "com". The zero that follows ends the name, then come type 1 (A) and class 1 (IN).
        for (String label : name.split("\\.")) { dns.write(label.length()); dns.writeBytes(label.getBytes()); }
        dns.writeBytes(new byte[] {0, 0, 1, 0, 1});
        byte[] q = dns.toByteArray();
        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header, so the DNS id sits at offsets
        // 28–29 and its flags at 30–31.
        ByteBuffer p = ByteBuffer.allocate(28 + q.length);
        // 0x45 means IPv4 with a five-word header. Next come the total length, zeroed
        // identification and fragment fields, TTL 64, protocol 17 (UDP) and a zero header
        // checksum.
        p.put(new byte[] {0x45, 0}).putShort((short) (28 + q.length)).putInt(0).put(new byte[] {64, 17, 0, 0});
        p.put(new byte[] {10, 0, 0, 1, 10, 0, 0, 2}).putShort((short) 40000).putShort((short) 53);
        // The UDP length counts its own 8-byte header plus the DNS payload. A UDP checksum of 0
        // means none in IPv4.
        p.putShort((short) (8 + q.length)).putShort((short) 0).put(q);
        return p.array();
    }

    /** Writes one IP packet from the phone's side of the tunnel. */
    private static void send(byte[] packet) throws Exception {
        ShadowVpnServiceBuilder.deviceSide().write(ByteBuffer.wrap(packet));
    }

    private static byte[] exchange(byte[] packet) throws Exception {
        send(packet);
        DatagramChannel device = ShadowVpnServiceBuilder.deviceSide();
        // receive throws after 10 s rather than blocking forever when no reply comes. The reply is
        // trimmed to its real length.
        device.socket().setSoTimeout(10_000);
        DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
        device.socket().receive(reply);
        return Arrays.copyOf(reply.getData(), reply.getLength());
    }

    /** The reply answers the query: same id, addresses and ports swapped; returns its RCODE. */
    private static int rcode(byte[] query, byte[] reply) {
        // The source address of the reply must be the query's destination, and the other way
        // round. The ports must be 53 to 40000 (0x9c40 is 40000), and the DNS id must match. RCODE
        // is the low four bits of the second flags byte, at offset 31.
        assertArrayEquals(Arrays.copyOfRange(query, 16, 20), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(query, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        assertArrayEquals(new byte[] {0, 53, (byte) 0x9c, 0x40}, Arrays.copyOfRange(reply, 20, 24));
        assertArrayEquals(Arrays.copyOfRange(query, 28, 30), Arrays.copyOfRange(reply, 28, 30));
        return reply[31] & 0x0F;
    }

    private static String notificationText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 213 is the notification id both this helper and the turn-off test read the service's
        // notification from.
        return shadowOf(nm).getNotification(213).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void switchOnBlocksSyncedDomainsAndForwardsTheRestOverDoh() throws Exception {
        configure(server.url(), "demo-token");
        HomeActivity a = home();
        // Waiting for the sync timestamp means the server's configuration has been stored before
        // the shield starts.
        waitFor(() -> prefs().getLong("last_config_sync", 0) > 0);
        a.findViewById(R.id.switch_dns_shield).performClick();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Consent is granted by returning RESULT_OK to the activity that asked for it.
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("DNS Shield active", ShadowToast.getTextOfLatestToast());
        startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(DnsVpnService.isRunning);

        byte[] blocked = query(0x1234, "login.secure-paypa1.net");
        // The name is on the server's synced list. Each block raises the session counter in the
        // notification and is reported to the server as a dns_block record, which arrives
        // asynchronously.
        assertEquals(NXDOMAIN, rcode(blocked, exchange(blocked)));
        assertEquals("1 threat blocked this session", notificationText());
        waitFor(() -> server.records().stream().anyMatch(
                r -> r.kind.equals("dns_block") && r.url.equals("login.secure-paypa1.net")));

        byte[] allowed = query(0x2345, "example.com");
        byte[] answer = exchange(allowed);
        assertEquals(0, rcode(allowed, answer));
        // A forwarded answer ends with the A record's address, which the test DoH upstream gives
        // as 192.0.2.10.
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 10}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

        // A truncated packet and a packet that is not DNS get no reply; the next query still does.
        send(new byte[] {0x45, 0, 0, 10, 0, 0, 0, 0, 64, 17});
        byte[] web = query(0x3456, "example.com");
        // Byte 23 is the low byte of the destination port, so 53 becomes 80 and the packet is no
        // longer DNS.
        web[23] = 80;
        send(web);
        byte[] next = query(0x4567, "secure-paypa1.net");
        // exchange returns the first reply that arrives. An id match here therefore also shows
        // that neither of the two packets before it got a reply.
        assertEquals(NXDOMAIN, rcode(next, exchange(next)));

        a.findViewById(R.id.switch_dns_shield).performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DnsVpnService.ACTION_STOP, stop.getAction());
        // The stop intent from the switch is delivered to the service by hand.
        service.get().onStartCommand(stop, 0, 2);
        assertFalse(DnsVpnService.isRunning);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void bundledListAndServfailWithoutUpstreamThenTurnOffAction() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port. Closing it at once leaves nothing listening there, so
        // every DoH request fails.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        prefs().edit().putString("doh_url", "https://127.0.0.1:" + closedPort + "/dns-query").commit();
        // No synced list exists, so the block that follows must come from the list bundled with
        // the app.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gd_blocklist.txt").exists());
        startService(new Intent(RuntimeEnvironment.getApplication(), DnsVpnService.class));

        byte[] bundled = query(7, "netflix-billing-update.com");
        assertEquals(NXDOMAIN, rcode(bundled, exchange(bundled)));
        byte[] other = query(8, "example.com");
        assertEquals(SERVFAIL, rcode(other, exchange(other)));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action turnOff = shadowOf(nm).getNotification(213).actions[0];
        assertEquals("Turn off", turnOff.title.toString());
        // The saved intent behind the "Turn off" PendingIntent is delivered straight to the
        // service.
        service.get().onStartCommand(shadowOf(turnOff.actionIntent).getSavedIntent(), 0, 2);
        assertFalse(DnsVpnService.isRunning);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void refusedConsentTurnsTheSwitchOff() {
        HomeActivity a = home();
        SwitchCompat dns = a.findViewById(R.id.switch_dns_shield);
        dns.performClick();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertFalse(dns.isChecked());
        // The default is true, so this passes only when false was actually stored.
        assertFalse(prefs().getBoolean("dns_shield_enabled", true));
        assertEquals("VPN permission required for DNS Shield", ShadowToast.getTextOfLatestToast());
    }

    @Test public void guardianLinkAndSavedStateStartDnsShield() {
        // Cleared preferences mean nothing has been configured or onboarded.
        prefs().edit().clear().commit();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("auto_enable_dns", true);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        // Consent is asked for, and the onboarding screens are skipped.
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        // The consent request is the only activity started: no onboarding screen follows it.
        assertEquals(consent, shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(prefs().getBoolean("dns_shield_enabled", false));

        // A null prepare result means consent is already held, so the saved enabled flag starts
        // the service without a dialog.
        ShadowVpnService.setPrepareResult(null);
        home();
        startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(DnsVpnService.isRunning);
    }
}
