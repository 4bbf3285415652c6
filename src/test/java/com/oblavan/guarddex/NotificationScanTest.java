/*
 * Drives the app's notification listener under Robolectric. Each test posts notifications that
 * look as if they came from other apps, runs the main looper, then checks two outputs: the
 * warnings the app posted through NotificationManager and the requests the in-process server
 * recorded. A fresh server and listener are made before each test and torn down after it, so
 * records and checks don't carry over between tests. Each test stores the server URL and token
 * first, because the token decides whether a scam check is sent.
 */
package com.oblavan.guarddex;

import static com.oblavan.guarddex.Support.configure;
import static com.oblavan.guarddex.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GuardDexServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationScanTest {

    private GuardDexServer server;
    private GuardDexNotificationListener listener;

    /**
     * The server is started before the listener exists, so a request from the very first
     * notification can already reach it.
     */
    @Before public void setUp() throws Exception {
        server = Support.startServer();
        // The system starts the listener once notification access is granted.
        listener = Robolectric.buildService(GuardDexNotificationListener.class).create().get();
    }

    @After public void tearDown() {
        // Only the listener instance was kept from buildService, not its controller, so it is
        // destroyed by calling onDestroy on it directly, before the server stops.
        listener.onDestroy();
        server.stop();
    }

    /** Another app's notification reaching the listener. */
    private void post(String pkg, String title, String text) {
        // Only the title and text are set, because those are the fields the scanning tests vary.
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setContentText(text).build();
        // Wraps the notification as if pkg had posted it, with id 1 and this process's user. The
        // listener is then called directly, as the system would call it for a new notification.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private static Notification warning(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Searches every notification this process posted and matches on the exact title.
        // String.valueOf turns a missing title into "null", so such a notification never matches a
        // real warning title.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        // Null means no warning with that title has been posted yet; waitFor polls on this and
        // assertNull relies on it.
        return null;
    }

    private long requests(String kind, String url) {
        // Counting records, rather than testing whether one exists, lets a test tell a single
        // request apart from repeated requests for the same link.
        return server.records().stream().filter(r -> r.kind.equals(kind) && r.url.equals(url)).count();
    }

    @Test public void phishingLinkRaisesWarningThatOpensTheBrowser() {
        configure(server.url(), "");
        String link = "https://paypal-login-secure.com/verify";
        post("com.example.chat", "Parcel", "Confirm your payment: " + link);
        // The check answers off the main thread, so the test polls until the warning appears
        // instead of asserting at once.
        waitFor(() -> warning("⚠ Fake PayPal site detected") != null);
        Notification n = warning("⚠ Fake PayPal site detected");
        assertEquals("Phishing site detected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent that the warning's PendingIntent fires. It must open
        // BrowserActivity with the flagged link as its data.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getDataString());

        // The same link within the debounce window, and the app's own notifications, are not checked.
        post("com.example.chat", "Again", link);
        post("com.oblavan.guarddex", "Own", "https://own.example.org/");
        post("com.example.mail", "Other", "https://example.com/other");
        // Seeing the allow record for the third, unrelated link shows the listener got through all
        // three posts. settle then gives any late request 200 ms to arrive before counting.
        waitFor(() -> requests("allow", "https://example.com/other") == 1);
        Support.settle(200);
        // A count of exactly 1 shows that the repeated link was not sent for checking a second
        // time.
        assertEquals(1, requests("block", link));
        assertEquals(0, requests("allow", "https://own.example.org/"));
    }

    @Test public void scamTextsRaiseWarningsByRisk() {
        configure(server.url(), "demo-token");
        post("com.example.sms", "Bank", "URGENT: your account suspended. Pay with a gift card to restore it");
        waitFor(() -> warning("🚨 This looks like a scam message") != null);
        String plain = warning("🚨 This looks like a scam message").extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The quoted phrases come in a different order from the one they have in the message, so
        // this exact string pins the order in which the app lists matches.
        assertEquals("This message uses words scammers rely on (\"gift card\", \"account suspended\", \"urgent\")."
                + " Don't send money, gift cards or codes, and check with someone you trust first.", plain);

        // This message has milder wording and gets the lower-risk title instead of the scam title.
        post("com.example.chat", "Lottery", "Act now to collect the prize waiting for you");
        waitFor(() -> warning("⚠ Be careful with this message") != null);
    }

    @Test public void noTokenNoScamRequest() {
        configure(server.url(), "");
        post("com.example.sms", "Bank", "URGENT: your account suspended. Pay with a gift card to restore it");
        // settle runs for 300 ms, so a late request or warning would still be caught by the checks
        // below.
        Support.settle(300);
        assertEquals(0, requests("scam_check", "com.example.sms"));
        assertNull(warning("🚨 This looks like a scam message"));
    }
}
