/*
 * Runs as a foreground service that records microphone audio on a background thread and passes
 * each block read to a Goertzel check across the fixed beacon frequencies. onStartCommand posts
 * the ongoing notification and starts capture; the running flag keeps capture from starting twice.
 * onDestroy clears that flag, interrupts the thread and releases the recorder. A positive check,
 * limited by a one-minute cooldown, posts an alert notification. On a separate thread it also
 * POSTs a JSON event to the server URL stored by ServerConfigPlugin, sending the stored JWT as a
 * bearer token when one is present.
 */
package com.oblavan.guarddex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Foreground service that continuously captures microphone audio and checks for
 * ultrasonic tracking beacons (18–22 kHz).
 *
 * Detection approach:
 *   - Capture 44100 Hz mono audio via AudioRecord
 *   - Apply a Goertzel filter to blocks of up to 4096 samples at each of the 9 beacon frequencies
 *   - If ≥2 frequencies exceed the energy threshold, flag a beacon
 *   - Emit a local notification to the user
 *   - POST an event to the active server (if configured)
 */
public class UltrasonicDetectorService extends Service {

    private static final String TAG = "GD-Ultrasonic";
    private static final String CHANNEL_ID = "guarddex_ultrasonic";
    /**
     * Alert IDs fall in 9100 to 9199, so an alert never replaces the ongoing notification at 9001.
     */
    private static final int FOREGROUND_NOTIF_ID = 9001;
    private static final int ALERT_NOTIF_ID_BASE = 9100;

    // Audio capture settings
    private static final int SAMPLE_RATE = 44100;
    /**
     * Samples per read and per analysis block; at 44100 Hz one full block is about 93 ms of audio.
     */
    private static final int BLOCK_SIZE = 4096;

    // Beacon frequency targets (Hz)
    private static final double[] BEACON_FREQS = {
        18000, 18500, 19000, 19500, 20000, 20500, 21000, 21500, 22000
    };

    // Goertzel energy threshold
    private static final double ENERGY_THRESHOLD = 1_000_000.0;
    /**
     * With two frequencies required over the threshold, one loud tone at a single target does not
     * raise an alert.
     */
    private static final int MIN_ACTIVE_FREQS = 2; // at least 2 active freqs

    // Cooldown: don't fire more than one alert per N milliseconds
    private static final long COOLDOWN_MS = 60_000;
    /**
     * Only analyzeBlock on the capture thread reads and writes this. Starting at 0 lets the first
     * detection pass the cooldown check.
     */
    private long lastAlertTime = 0;

    private AudioRecord audioRecord;
    private Thread captureThread;
    /**
     * volatile so the capture thread sees the false set by onDestroy and leaves its loop.
     */
    private volatile boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        Log.i(TAG, "UltrasonicDetectorService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request. Repeat calls re-post the same ongoing notification, and
        // startCapture returns early, so no second recorder is created.
        startForeground(FOREGROUND_NOTIF_ID, buildForegroundNotification());
        startCapture();
        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // calls onStartCommand again with a null intent, which this method does not use.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (captureThread != null) captureThread.interrupt();
        if (audioRecord != null) {
            // stop and release are wrapped separately so a failing stop still lets release run.
            try { audioRecord.stop(); } catch (Exception ignored) {}
            try { audioRecord.release(); } catch (Exception ignored) {}
        }
        Log.i(TAG, "UltrasonicDetectorService stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ── Audio capture ────────────────────────────────────────────────────────

    private void startCapture() {
        if (running) return;
        running = true;

        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat);
        // BLOCK_SIZE * 2 is the byte size of one block of 16-bit samples (8192 bytes), so the
        // buffer holds a full block even when the platform minimum is smaller.
        int bufSize = Math.max(minBuf, BLOCK_SIZE * 2);

        // Building the recorder without the RECORD_AUDIO permission can throw, and the service
        // then stops itself instead of running with no input.
        try {
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, channelConfig, audioFormat, bufSize
            );
        } catch (SecurityException e) {
            Log.e(TAG, "RECORD_AUDIO permission not granted: " + e.getMessage());
            stopSelf();
            return;
        }

        // A recorder can be constructed yet unusable, for example with an unsupported
        // configuration, so its state is checked before startRecording.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord failed to initialize");
            stopSelf();
            return;
        }

        audioRecord.startRecording();
        Log.i(TAG, "Audio capture started at " + SAMPLE_RATE + " Hz");

        captureThread = new Thread(() -> {
            short[] buffer = new short[BLOCK_SIZE];
            while (running && !Thread.interrupted()) {
                int read = audioRecord.read(buffer, 0, BLOCK_SIZE);
                // read returns the number of samples filled, which may be fewer than BLOCK_SIZE,
                // or a negative error code. Only positive counts are analyzed, and only over that
                // many samples.
                if (read > 0) analyzeBlock(buffer, read);
            }
        }, "gd-ultrasonic-capture");
        captureThread.setPriority(Thread.MIN_PRIORITY);
        captureThread.start();
    }

    // ── Goertzel frequency detector ──────────────────────────────────────────

    private void analyzeBlock(short[] samples, int length) {
        int activeCount = 0;
        for (double targetFreq : BEACON_FREQS) {
            // Each block costs nine passes over the samples, one for each target frequency.
            double energy = goertzel(samples, length, targetFreq, SAMPLE_RATE);
            if (energy > ENERGY_THRESHOLD) activeCount++;
        }

        if (activeCount >= MIN_ACTIVE_FREQS) {
            long now = System.currentTimeMillis();
            // Detections within 60 000 ms of the last alert are dropped without logging. For
            // example, an alert at t=0 suppresses everything up to t=60 000, and the next
            // qualifying block after that fires.
            if (now - lastAlertTime > COOLDOWN_MS) {
                lastAlertTime = now;
                Log.w(TAG, "Ultrasonic beacon detected! Active freqs: " + activeCount);
                onBeaconDetected(activeCount);
            }
        }
    }

    /**
     * Standard Goertzel algorithm for energy at a single target frequency.
     * Returns the squared magnitude of the DFT component at targetFreq.
     */
    private static double goertzel(short[] samples, int n, double targetFreq, int sampleRate) {
        // k is the phase step per sample of the target tone. For 18000 Hz it is 2π·18000/44100 ≈
        // 2.565 rad, which gives coeff = 2·cos(k) ≈ -1.676.
        double k = (2.0 * Math.PI * targetFreq) / sampleRate;
        double coeff = 2.0 * Math.cos(k);
        double q0 = 0, q1 = 0, q2 = 0;
        for (int i = 0; i < n; i++) {
            // Second-order recurrence: each sample plus coeff times the previous state, minus the
            // state before that, so only two prior values are kept.
            q0 = samples[i] + coeff * q1 - q2;
            q2 = q1;
            q1 = q0;
        }
        // Combines the last two states into the squared magnitude without computing phase. Raw
        // sample scale is kept, so the value compared with ENERGY_THRESHOLD grows with block
        // length and loudness.
        return q1 * q1 + q2 * q2 - coeff * q1 * q2;
    }

    // ── On beacon detected ───────────────────────────────────────────────────

    private void onBeaconDetected(int activeFreqCount) {
        // 1. Local notification
        NotificationManager nm = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            Notification notif = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Ultrasonic tracking beacon detected")
                .setContentText("A SilverPush-style cross-device tracking signal was detected nearby.")
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText("An ultrasonic beacon (18–22 kHz) was detected, typically used by TV ads or store PA systems to track your device across screens.\n\nActive frequencies: " + activeFreqCount + " of " + BEACON_FREQS.length))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .build();
            // The ID follows the current millisecond modulo 100, so successive alerts usually
            // appear as separate notifications, though two alerts can share an ID and replace each
            // other.
            nm.notify(ALERT_NOTIF_ID_BASE + (int)(System.currentTimeMillis() % 100), notif);
        }

        // 2. Report to server if configured
        new Thread(() -> reportToServer(activeFreqCount)).start();
    }

    private void reportToServer(int activeFreqCount) {
        String serverUrl = getServerUrl();
        // An empty URL, which is also what an unset or cleared setting yields, skips reporting
        // entirely.
        if (serverUrl.isEmpty()) return;
        HttpURLConnection conn = null;
        try {
            // The stored URL is used as a base, with the event path appended verbatim.
            URL url = new URL(serverUrl + "/api/v2/mobile/event");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);

            String jwtToken = getJwtToken();
            if (!jwtToken.isEmpty())
                conn.setRequestProperty("Authorization", "Bearer " + jwtToken);

            JSONObject body = new JSONObject();
            body.put("event_type", "ultrasonic_beacon");
            body.put("active_freqs", activeFreqCount);
            body.put("total_freqs", BEACON_FREQS.length);
            body.put("timestamp", System.currentTimeMillis());

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request. The code is only logged, and
            // network or JSON errors are logged at debug level and dropped without retry.
            int code = conn.getResponseCode();
            Log.d(TAG, "Event logged to server: HTTP " + code);
        } catch (Exception e) {
            Log.d(TAG, "Failed to report beacon event: " + e.getMessage());
        } finally {
            // Disconnect runs on both success and failure so the connection is not left open.
            if (conn != null) conn.disconnect();
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setContentTitle("GuardDex — Ultrasonic Shield active")
            .setContentText("Monitoring for cross-device tracking beacons")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The ongoing notification and the alerts share this high-importance channel, so the
            // ongoing notification's low priority takes effect only before API 26.
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "GuardDex Ultrasonic Shield",
                NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("Alerts when an ultrasonic tracking beacon is detected");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    /**
     * These file and key literals must match PREFS_NAME, KEY_SERVER_URL and KEY_JWT_TOKEN in
     * ServerConfigPlugin, which writes the values.
     */
    private String getServerUrl() {
        return getSharedPreferences("GuardDexPrefs", MODE_PRIVATE)
            .getString("server_url", "");
    }

    private String getJwtToken() {
        return getSharedPreferences("GuardDexPrefs", MODE_PRIVATE)
            .getString("jwt_token", "");
    }
}
