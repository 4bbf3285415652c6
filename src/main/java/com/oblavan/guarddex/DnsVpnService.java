package com.oblavan.guarddex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DnsVpnService extends VpnService {

    private static final String TAG        = "DnsVpnService";
    private static final String CHANNEL_ID = "guarddex_dns_shield";
    private static final int    NOTIF_ID   = 213;

    public static final String ACTION_STOP = "com.oblavan.guarddex.DNS_VPN_STOP";

    // Virtual VPN addresses. The DNS server is inside our own tunnel so we
    // can see every query, and we carry no traffic except DNS.
    private static final String VPN_ADDR     = "10.0.0.1";
    private static final String VPN_DNS      = "10.0.0.2";
    private static final int    VPN_PREFIX   = 30;      // /30 — tiny subnet, just us
    private static final int    MTU          = 1500;
    private static final int    DNS_PORT     = 53;
    private static final int    DOH_TIMEOUT  = 5000;    // ms — fail fast vs hanging the app

    private static final String DEFAULT_DOH =
        "https://family.cloudflare-dns.com/dns-query";   // 1.1.1.1-for-families

    /**
     * A static copy of running that other components can read without binding.
     */
    public static volatile boolean isRunning;

    private volatile boolean running = false;

    // TUN interface fd owned by THIS service.
    private ParcelFileDescriptor vpnIface;
    private FileOutputStream     tunOut;

    private Thread vpnThread;

    // Fixed-size pool owned by this service so stopVpn() can shutdownNow() it.
    private ExecutorService pool;

    // Config loaded from prefs + blocklist files.
    private String  dohUrl      = DEFAULT_DOH;
    private String[] dohFallbacks = new String[0];
    private final Set<String> blocked = new HashSet<>();

    /**
     * The count starts at zero for each service instance.
     */
    private final AtomicInteger blockCount = new AtomicInteger(0);

    private final Object writeLock = new Object();

    // Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        loadConfig();
        loadBlocklist();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY a restart by the system delivers a null intent. That case falls
        // through and starts the VPN.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopVpn();
            stopForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Runs before startVpn() so the service is in the foreground even if establish() fails.
        startForeground(NOTIF_ID, buildNotification("DNS Shield is on",
                "Protecting every app on your phone"));

        if (!running) {
            startVpn();
        }

        return START_STICKY;   // restart the VPN if the OS kills us
    }

    @Override
    public void onRevoke() {
        // User tapped "disconnect" in the system VPN settings.
        stopVpn();
        stopForegroundCompat();
        // The base implementation stops the service.
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    // VPN Setup

    private void startVpn() {
        try {
            Builder builder = new Builder();
            builder.setSession("GuardDex DNS Shield");
            builder.addAddress(VPN_ADDR, VPN_PREFIX);

            // Point every DNS lookup at OUR virtual DNS server (VPN_DNS).
            builder.addDnsServer(VPN_DNS);

            // Route ONLY our virtual DNS server through the tunnel so we can
            // see (and proxy) every DNS query. We deliberately do NOT route
            // 0.0.0.0/0, so no other traffic is carried by this tunnel.
            builder.addRoute(VPN_DNS, 32);

            builder.setMtu(MTU);

            // Never let the VPN route its own upstream traffic.
            try {
                // Keeps this app's own DoH and event uploads out of the tunnel. Without it they
                // would be routed back into the tunnel.
                builder.addDisallowedApplication(getPackageName());
            } catch (Exception ignored) {}

            // Returns null if the user has not granted VPN consent, which is handled below.
            vpnIface = builder.establish();
        } catch (Exception e) {
            Log.e(TAG, "establish() failed: " + e.getMessage());
            stopSelf();
            return;
        }

        if (vpnIface == null) {
            Log.e(TAG, "VPN interface is null after establish()");
            stopSelf();
            return;
        }

        running   = true;
        isRunning = true;

        // Fresh pool for this VPN session.
        pool = Executors.newFixedThreadPool(8);

        // Only the write stream is needed at top-level; the read loop opens
        // its own InputStream over the fd inside packetLoop().
        tunOut = new FileOutputStream(vpnIface.getFileDescriptor());

        vpnThread = new Thread(this::packetLoop, "guarddex-dns-vpn");
        vpnThread.setDaemon(true);
        vpnThread.start();

        Log.i(TAG, "DNS Shield started — " + blocked.size() + " blocked domains, upstream=" + dohUrl);
    }

    /**
     * running is cleared first so the loop and in-flight tasks stop logging the errors the closes
     * below cause. The pool is interrupted before the fd is closed.
     */
    private void stopVpn() {
        running   = false;
        isRunning = false;

        // Shut down the pool first so no new packet tasks are started.
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }

        try { if (tunOut     != null) { tunOut.close();     tunOut     = null; } } catch (IOException ignored) {}
        try { if (vpnIface   != null) { vpnIface.close();   vpnIface   = null; } } catch (IOException ignored) {}

        if (vpnThread != null) {
            vpnThread.interrupt();
            vpnThread = null;
        }

        Log.i(TAG, "DNS Shield stopped");
    }

    // Packet Loop

    private void packetLoop() {
        FileInputStream tunIn =
            new FileInputStream(vpnIface.getFileDescriptor());

        byte[] buf = new byte[MTU];

        while (running) {
            try {
                int len = tunIn.read(buf);
                if (len <= 0) continue;

                // buf is reused by the next read, so each task needs its own copy.
                byte[] packet = Arrays.copyOf(buf, len);

                // Each packet handled in parallel so one slow DoH lookup
                // never stalls every other DNS query on the device.
                if (pool != null && !pool.isShutdown()) {
                    pool.submit(() -> {
                        try {
                            handlePacket(packet);
                        } catch (Exception e) {
                            if (running) Log.w(TAG, "handle: " + e.getMessage());
                        }
                    });
                }
            } catch (IOException e) {
                if (running) Log.w(TAG, "Read error: " + e.getMessage());
                // Closing the fd in stopVpn() makes the blocking read fail, and this break is what
                // ends the loop. The running check keeps that expected failure out of the log.
                break;
            } catch (Exception e) {
                if (running) Log.w(TAG, "Packet error: " + e.getMessage());
            }
        }
    }

    private void handlePacket(byte[] packet) throws IOException {
        // Minimum: 20-byte IPv4 header + 8-byte UDP header
        if (packet.length < 28) return;

        int ipVer = (packet[0] >> 4) & 0xF;
        if (ipVer != 4) return;  // IPv6 not supported

        // IHL counts 32-bit words, so the usual value 5 gives a 20-byte header and options push it
        // up to 60.
        int ipHdrLen = (packet[0] & 0xF) * 4;

        int udpPayloadOffset = ipHdrLen + 8;
        if (packet.length < udpPayloadOffset) return;

        // Is this UDP?
        if ((packet[9] & 0xFF) != 17) return;

        // Destination port bytes 2-3 of the UDP header.
        int dstPort = ((packet[ipHdrLen + 2] & 0xFF) << 8)
                    |  (packet[ipHdrLen + 3] & 0xFF);
        if (dstPort != DNS_PORT) return;

        // Need the 12-byte DNS header plus at least one QNAME byte.
        if (packet.length <= ipHdrLen + 20) return;

        byte[] dnsQuery = Arrays.copyOfRange(packet, udpPayloadOffset, packet.length);

        // The question name starts right after the 12-byte DNS header. A root query yields an
        // empty name and is dropped below.
        String domain = extractQName(dnsQuery, 12);
        if (domain == null || domain.isEmpty()) return;

        byte[] response;

        if (isBlocked(domain)) {
            Log.i(TAG, "Blocked: " + domain);
            response = nxDomain(dnsQuery);
            blockCount.incrementAndGet();
            updateNotification();
            postBlockEvent(domain);
        } else {
            // Real DNS answer from upstream DoH.
            byte[] reply = forwardDoh(dnsQuery);
            // If every upstream fails, the client gets SERVFAIL at once instead of waiting for its
            // own timeout.
            response = (reply != null) ? reply : servfail(dnsQuery);
        }

        byte[] outPacket = buildIpUdpResponse(packet, ipHdrLen, response);
        if (outPacket == null) return;

        // Pool threads reply concurrently. The lock keeps each packet as one whole write on the
        // TUN fd.
        synchronized (writeLock) {
            if (tunOut != null) tunOut.write(outPacket);
        }
    }

    // DNS Helpers

    // Read the QNAME from a DNS query (labels starting at offset).
    private String extractQName(byte[] dns, int offset) {
        try {
            StringBuilder name = new StringBuilder();
            int pos = offset;
            while (pos < dns.length) {
                int len = dns[pos] & 0xFF;
                if (len == 0) break;
                // A compression pointer ends the walk, and only the labels read so far are kept.
                if ((len & 0xC0) == 0xC0) break;    // pointer — stop
                pos++;
                // A label that runs past the end makes the whole name null, so a truncated query
                // gets no reply.
                if (pos + len > dns.length) return null;
                if (name.length() > 0) name.append('.');
                name.append(new String(dns, pos, len, "UTF-8"));
                pos += len;
            }
            // Lowercased to match the blocklist, which ingest() also lowercases.
            return name.toString().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The walk goes up to the last label, so an entry like "com" blocks every name under it.
     */
    private boolean isBlocked(String domain) {
        if (blocked.contains(domain)) return true;
        // Walk up the labels: sub.evil.com -> check "sub.evil.com",
        // "evil.com", "com".
        while (domain.contains(".")) {
            domain = domain.substring(domain.indexOf('.') + 1);
            if (blocked.contains(domain)) return true;
        }
        return false;
    }

    // Upstream DNS over HTTPS

    private byte[] forwardDoh(byte[] query) {
        // Try primary, then any fallbacks in order.
        byte[] result = dohPost(dohUrl, query);
        if (result != null) return result;

        for (String fallback : dohFallbacks) {
            result = dohPost(fallback, query);
            if (result != null) return result;
        }
        return null;
    }

    private byte[] dohPost(String url, byte[] query) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",   "application/dns-message");
            conn.setRequestProperty("Accept",         "application/dns-message");
            // Connect and read each get 5 s, so one dead upstream can hold a pool thread for about
            // 10 s before the next fallback is tried.
            conn.setConnectTimeout(DOH_TIMEOUT);
            conn.setReadTimeout(DOH_TIMEOUT);
            conn.setDoOutput(true);

            conn.getOutputStream().write(query);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int n;
            while ((n = is.read(chunk)) != -1) bos.write(chunk, 0, n);
            is.close();

            byte[] resp = bos.toByteArray();
            // An empty body counts as a failure, so the next upstream is tried.
            return resp.length > 0 ? resp : null;

        } catch (Exception e) {
            Log.w(TAG, "DoH " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Build an NXDOMAIN reply: flip the QR bit, clear answer counts,
     * set RCODE=3 and keep the same transaction ID.
     */
    private byte[] nxDomain(byte[] query) {
        // The question section is copied unchanged and QDCOUNT is kept. The max() guarantees that
        // indexes 2 to 11 exist.
        byte[] resp = Arrays.copyOf(query, Math.max(query.length, 12));
        resp[2] = (byte) 0x81;   // QR=1, OPCODE=0, AA=0, TC=0, RD=1
        resp[3] = (byte) 0x83;   // RA=1, Z=0, RCODE=3 (NXDOMAIN)
        resp[7] = 0; resp[6]  = 0;   // ANCOUNT=0
        resp[9] = 0; resp[8]  = 0;   // NSCOUNT=0
        resp[11] = 0; resp[10] = 0;  // ARCOUNT=0
        return resp;
    }

    /** Build a SERVFAIL reply for upstream failures. */
    private byte[] servfail(byte[] query) {
        byte[] resp = Arrays.copyOf(query, Math.max(query.length, 12));
        resp[2] = (byte) 0x81;   // QR=1, RD=1
        resp[3] = (byte) 0x82;   // RA=1, RCODE=2 (SERVFAIL)
        resp[7] = 0; resp[6]  = 0;
        resp[9] = 0; resp[8]  = 0;
        resp[11] = 0; resp[10] = 0;
        return resp;
    }

    // IP + UDP Response Builder

    /**
     * Wrap a DNS response in an IPv4/UDP header so the kernel can deliver
     * it back to the requesting app via the TUN file descriptor.
     */
    private byte[] buildIpUdpResponse(byte[] original, int ipHdrLen, byte[] dnsResponse) {
        int ipLen    = ipHdrLen + 8 + dnsResponse.length;
        int udpLen   = 8 + dnsResponse.length;
        // The copy keeps the original IP header, options included, and then is cut or zero-padded
        // to the new length. With a 20-byte header and a 45-byte DNS reply, udpLen is 53 and ipLen
        // is 73.
        byte[] out   = Arrays.copyOf(original, ipLen);

        // --- IPv4 header ---
        System.arraycopy(original, 12, out, 16, 4);   // dst = original src
        System.arraycopy(original, 16, out, 12, 4);   // src = original dst

        out[2] = (byte) (ipLen >> 8);
        out[3] = (byte) (ipLen & 0xFF);
        // The checksum field must be zero while summing, or the old checksum would be folded into
        // the new one.
        out[11] = 0; out[10] = 0;                      // zero checksum field first
        int ipCs = ipChecksum(out, ipHdrLen);
        out[10] = (byte) (ipCs >> 8);
        out[11] = (byte) (ipCs & 0xFF);

        // --- UDP header ---
        int srcPort = ((original[ipHdrLen] & 0xFF) << 8) | (original[ipHdrLen+1] & 0xFF);
        // The original destination port becomes the source port and srcPort, the original source
        // port, becomes the destination, so the app's socket accepts the reply as coming from port
        // 53.
        out[ipHdrLen]   = (byte) ((((original[ipHdrLen+2]&0xFF)<<8)|(original[ipHdrLen+3]&0xFF)) >> 8);
        out[ipHdrLen+1] = (byte) ((((original[ipHdrLen+2]&0xFF)<<8)|(original[ipHdrLen+3]&0xFF)) & 0xFF);
        out[ipHdrLen+2] = (byte) (srcPort >> 8);
        out[ipHdrLen+3] = (byte) (srcPort & 0xFF);
        out[ipHdrLen+4] = (byte) (udpLen >> 8);
        out[ipHdrLen+5] = (byte) (udpLen & 0xFF);
        out[ipHdrLen+7] = 0; out[ipHdrLen+6] = 0;     // zero UDP checksum (optional)

        // --- DNS payload ---
        System.arraycopy(dnsResponse, 0, out, ipHdrLen + 8, dnsResponse.length);

        return out;
    }

    /** RFC 791 one's-complement 16-bit IP header checksum. */
    private int ipChecksum(byte[] hdr, int len) {
        int sum = 0;
        // len is the IHL times 4, so always even and never past the header. At most 30 words of up
        // to 0xFFFF each cannot overflow an int before folding.
        for (int i = 0; i < len; i += 2) {
            sum += ((hdr[i] & 0xFF) << 8) | (hdr[i + 1] & 0xFF);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (~sum) & 0xFFFF;
    }

    // Config & Blocklist

    private void loadConfig() {
        try {
            SharedPreferences prefs =
                getSharedPreferences("GuardDexPrefs", MODE_PRIVATE);
            String url = prefs.getString("doh_url", null);
            if (url != null && url.startsWith("https://")) dohUrl = url;

            String fallbacks = prefs.getString("doh_fallbacks", "");
            if (!fallbacks.isEmpty()) dohFallbacks = fallbacks.split(",");
        } catch (Exception ignored) {}
    }

    /**
     * Load the blocklist: a downloaded copy in app-internal storage if
     * present, otherwise the bundled assets/gd_phishing.txt.
     */
    private void loadBlocklist() {
        blocked.clear();

        // Prefer a live list if one has been downloaded. Fall back to the
        // bundled asset so DNS Shield works offline.
        File live = new File(getFilesDir(), "gd_blocklist.txt");
        // If the live file fails partway, the entries already read stay and the bundled list is
        // added to them.
        if (live.exists() && live.length() > 0) {
            try (InputStream is = new FileInputStream(live)) {
                ingest(is);
                Log.i(TAG, "Loaded live blocklist: " + blocked.size());
                return;
            } catch (Exception e) {
                Log.w(TAG, "live blocklist: " + e.getMessage());
            }
        }

        try (InputStream is = getAssets().open("gd_phishing.txt")) {
            ingest(is);
            Log.i(TAG, "Loaded bundled blocklist: " + blocked.size());
        } catch (Exception e) {
            Log.w(TAG, "Could not load any blocklist: " + e.getMessage());
        }
    }

    /** Stream a domain-per-line blocklist into the in-memory set. */
    private void ingest(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) != -1) bos.write(chunk, 0, n);
        // Splitting on \n and trimming also handles \r\n files. Blank lines and lines starting
        // with # are skipped.
        for (String line : bos.toString("UTF-8").split("\n")) {
            String d = line.trim().toLowerCase(Locale.ROOT);
            if (!d.isEmpty() && !d.startsWith("#")) blocked.add(d);
        }
    }

    // Notification Helpers

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "DNS Shield",
                NotificationManager.IMPORTANCE_LOW   // silent
            );
            ch.setDescription("Keeps the DNS Shield running to protect every app.");
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String title, String body) {
        Intent tapIntent = new Intent(this, HomeActivity.class);
        // The request codes 0 and 1 keep the tap and stop PendingIntents from replacing each
        // other.
        PendingIntent tap = PendingIntent.getActivity(
            this, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent  = new Intent(this, DnsVpnService.class)
                                 .setAction(ACTION_STOP);
        PendingIntent stop = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(tap)
            .setOngoing(true)                    // can't be swiped away by the user
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Turn off", stop)
            .build();
    }

    private void updateNotification() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                int n = blockCount.get();
                // Reusing NOTIF_ID replaces the foreground notification in place. For example, a
                // count of 1 shows "1 threat blocked this session".
                nm.notify(NOTIF_ID, buildNotification(
                    "DNS Shield is on",
                    n + (n == 1 ? " threat blocked" : " threats blocked") + " this session"
                ));
            }
        } catch (Exception ignored) {}
    }

    private void stopForegroundCompat() {
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
    }

    // Event Upload

    private void postBlockEvent(String domain) {
        // One short-lived thread per blocked query. Nothing is sent until both a token and a
        // server URL are stored.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs =
                    getSharedPreferences("GuardDexPrefs", MODE_PRIVATE);
                String token     = prefs.getString("jwt_token", null);
                String serverUrl = prefs.getString("server_url", null);
                if (token == null || serverUrl == null || serverUrl.isEmpty()) return;

                String json = "{"
                    + "\"event_type\":\"dns_block\","
                    + "\"details\":{\"domain\":\""
                    + domain.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"
                    + "}";

                conn = (HttpURLConnection)
                    new URL(serverUrl + "/api/v2/mobile/event").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",  "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.getOutputStream().write(json.getBytes("UTF-8"));
                conn.getInputStream().close();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
