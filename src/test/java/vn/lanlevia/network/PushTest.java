/*
 * Robolectric tests of the push path: FCM messages handed to BFirebaseMessagingService, taps and
 * dismissals of the resulting notifications, cleanup of old entries by BBackgroundService, cron
 * polling through AlarmManager alarms that start BackgroundPoolService, and the background
 * service's logger and image actions. Each test gets a fresh HttpServer on a loopback port that
 * plays the web site: it records every request's path with its Cookie header and answers from a
 * queue of scripted replies. setUp clears static app state through Pages.reset before the server
 * starts. Assertions read the shadow NotificationManager and the per-item entries that
 * SimpleStorage keeps.
 */
package vn.lanlevia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import vn.lanlevia.android.BBackgroundService;
import vn.lanlevia.android.SimpleStorage;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.BWebAppBridge;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.firebase.BFirebaseInstanceIdService;
import vn.lanlevia.firebase.BFirebaseMessagingService;
import vn.lanlevia.testing.Pages;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * JUnit builds a new instance for each test method, so these initialisers run again for each
     * test; the shadow lets tests count posted notifications and read them by id.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private HttpServer server;
    /** Requests seen ("path Cookie") and the replies to give, in order ("code body"); else 404. */
    private final List<String> requests = new ArrayList<>();
    private final LinkedList<String> replies = new LinkedList<>();
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler runs on the server's own thread while the test thread adds replies and
            // reads requests.
            synchronized (requests) {
                // A request without a Cookie header is recorded with the text "null", as in "/log
                // null".
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            }
            byte[] body = new byte[0];
            int code = 404;
            // /img.png is answered from png without using up a scripted reply, so polls and
            // callbacks keep their order in replies.
            if (path.equals("/img.png")) {
                code = 200;
                body = png;
            } else if (!replies.isEmpty()) {
                String reply = replies.poll();
                // A reply is a three-digit code, one separator character, then the body: "500
                // oops" gives code 500 and body "oops".
                code = Integer.parseInt(reply.substring(0, 3));
                body = reply.substring(4).getBytes("UTF-8");
            }
            // A length of -1 tells HttpServer that no body follows; a positive length is sent as
            // Content-Length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** FCM delivers a message: the service starts with it in the intent's extras. */
    private void fcm(String... keysAndValues) {
        // Arguments are read as key/value pairs, so their count must be even. The stub
        // FirebaseMessagingService passes the extras to onMessageReceived as a RemoteMessage.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(BFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * A standard push for module q whose text is "T" plus the item and whose url points at the
     * local server.
     */
    private void push(String item) {
        fcm("from", "sender", "type", "push", "module", "q", "item_id", item, "text", "T" + item, "url", url("/q/" + item));
    }

    /**
     * The tests treat an entry as "<id>:<millis>": the notification id of the item (1, 2, 3 for
     * the first three items) and 0 once it has been cancelled.
     */
    private String stored(String item) {
        return new SimpleStorage(app).getStringVal("PUSH_MGR_ID_q_" + item);
    }

    /**
     * String.valueOf turns a missing extra into "null", so the assertion reports a mismatch
     * instead of throwing.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * The first push gets notification id 1, with "from" as title and "text" as body. A repeated
     * item_id and a type other than "push" post nothing. Item 3 has no text, so "alert" becomes
     * the body and "title" the title, under id 2, because the ignored messages used no id.
     */
    @Test
    public void fcmPushPostsOneNotificationPerItem() {
        fcm("from", "sender", "google.message_id", "m1", "type", "push", "module", "q", "item_id", "1",
                "alert", "A", "text", "T", "url", url("/q/1"));
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(1);
        assertEquals("sender", text(n, Notification.EXTRA_TITLE));
        assertEquals("T", text(n, Notification.EXTRA_TEXT));

        fcm("from", "sender", "type", "push", "module", "q", "item_id", "1", "text", "again", "url", "u");
        fcm("from", "sender", "type", "message", "module", "q", "item_id", "2", "text", "T", "url", "u");
        assertEquals(1, notifications.size());

        fcm("from", "sender", "type", "push", "module", "q", "item_id", "3", "title", "Hi", "alert", "A", "url", "u");
        n = notifications.getNotification(2);
        assertEquals("Hi", text(n, Notification.EXTRA_TITLE));
        assertEquals("A", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void tapOpensTheUrlAndCancelsTheNotification() throws Exception {
        // A url on the app's own host, which the tap is expected to open in ActivitySinglePage.
        String page = BHost.getHostUrl() + "/question/5";
        fcm("from", "sender", "type", "push", "module", "q", "item_id", "5", "text", "T", "url", page);
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent, and that
        // intent starts ActivityHome.
        Intent tap = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();

        ActivityHome home = Pages.startHome(tap).get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivitySinglePage.class.getName(), opened.getComponent().getClassName());
        assertEquals(page, opened.getStringExtra("url"));
        assertEquals(0, notifications.size());
        // A tap cancels the notification but keeps its entry, with the id set to 0.
        assertTrue(stored("5").startsWith("0:"));
    }

    @Test
    public void dismissCancelsButKeepsTheItemDeduplicated() throws Exception {
        push("1");
        notifications.getNotification(1).deleteIntent.send();
        // The delete intent is handled through the main looper, so it must be idled before
        // checking.
        Pages.idle();
        assertEquals(0, notifications.size());
        assertTrue(stored("1").matches("0:\\d+"));

        // The kept entry makes a second push of item 1 post nothing.
        push("1");
        assertEquals(0, notifications.size());
    }

    @Test
    public void cleanupDropsEntriesOlderThanTwoWeeks() {
        push("1");
        push("2");
        push("3");
        // 15 days is 15 × 24 × 3600 × 1000 = 1,296,000,000 ms before now, beyond the two-week
        // limit, while items 1 and 2 stay fresh.
        long old = System.currentTimeMillis() - 15L * 24 * 3600 * 1000;
        new SimpleStorage(app).setStringVal("PUSH_MGR_ID_q_3", "3:" + old);

        // Empty JSON data gives the background service no work beyond the cleanup.
        runBackground(BBackgroundService.class, new Intent().putExtra(BBackgroundService.INTENT_KEY_DATA, "{}"));
        assertNull(stored("3"));
        assertNull(notifications.getNotification(3));
        assertEquals(2, notifications.size());
        // Once item 3 is dropped, the highest id in use falls back to 2, so the next push of item
        // 3 can take id 3 again.
        assertEquals(2, new SimpleStorage(app).getIntVal(UniversalPushManager.PUSH_MGR_MAX_ID, -1));

        push("3");
        assertNotNull(notifications.getNotification(3));
    }

    private ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** The alarm goes off: its PendingIntent starts BackgroundPoolService. */
    private void fire(ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BackgroundPoolService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(BackgroundPoolService.class, intent).create().handleIntent();
    }

    /**
     * The alarm must fall between when scheduling began plus the delay and now plus the delay,
     * which allows for time passing between the two.
     */
    private static void assertDue(ScheduledAlarm alarm, long before, long delay) {
        assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
    }

    /**
     * With interval 60000 and finish F this sends
     * extended:{"cmd":"cron","url":"<pollUrl>","interval":60000,"finish":F}.
     */
    private void cron(BWebAppBridge bridge, String pollUrl, long interval, long finish) {
        bridge.executeCommand("extended:{\"cmd\":\"cron\",\"url\":\"" + pollUrl + "\",\"interval\":" + interval
                + ",\"finish\":" + finish + "}");
    }

    /**
     * The first poll is due 5 s after the cron command. A 500 reply posts nothing but sets the
     * next alarm one interval later. A 200 reply with isOk posts one notification for each push
     * item in data and skips the "other" item; its title is "Lanlevia" because the item has no
     * from or title. requests.get(1) is the second poll, which carries the WebView's cookie.
     */
    @Test
    public void cronPollsWithTheWebViewCookiesUntilFinish() {
        ActivityHome home = Pages.startHome().get();
        BWebAppBridge bridge = (BWebAppBridge) Pages.shadow(Pages.webView(Pages.tab(home, 0)))
                .getJavascriptInterface("MobileAppBridge");
        CookieManager.getInstance().setCookie(url("/"), "sid=abc");
        long now = System.currentTimeMillis();
        cron(bridge, url("/poll"), 60000, now + 3600000);

        ScheduledAlarm alarm = nextAlarm();
        assertDue(alarm, now, 5000);
        replies.add("500 oops");
        now = System.currentTimeMillis();
        fire(alarm);
        assertEquals(0, notifications.size());
        alarm = nextAlarm();
        assertDue(alarm, now, 60000);

        replies.add("200 {\"isOk\":1,\"data\":[{\"type\":\"push\",\"module\":\"q\",\"item_id\":\"7\","
                + "\"alert\":\"Hello\",\"url\":\"u\"},{\"type\":\"other\"}]}");
        fire(alarm);
        assertEquals(1, notifications.size());
        assertEquals("Lanlevia", text(notifications.getNotification(1), Notification.EXTRA_TITLE));
        assertTrue(requests.get(1), requests.get(1).matches("/poll .*sid=abc.*"));
        assertNotNull(nextAlarm());

        // A new cron command's url is polled from then on.
        cron(bridge, url("/poll2"), 60000, System.currentTimeMillis() - 1000);
        // The finish time has already passed, so after this single poll of /poll2 (a 404, with no
        // replies left) no further alarm is set.
        fire(nextAlarm());
        assertNull(nextAlarm());
        assertEquals(3, requests.size());
        assertTrue(requests.get(2), requests.get(2).startsWith("/poll2 "));
    }

    private void runBackground(Class<? extends BBackgroundService> type, Intent intent) {
        // handleIntent runs the IntentService's work at once on the test thread, so results can be
        // checked right after.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    /**
     * Builds the background service's input: an action, a URL for that action, a callback on the
     * local server, and a push for the given item.
     */
    private Intent background(String action, String imageUrl, String item) {
        return new Intent().putExtra(BBackgroundService.INTENT_KEY_ACTION, action)
                .putExtra(BBackgroundService.INTENT_KEY_URL, imageUrl)
                .putExtra(BBackgroundService.INTENT_KEY_CALLBACK, url("/cb"))
                .putExtra(BBackgroundService.INTENT_KEY_DATA, "{\"type\":\"push\",\"module\":\"q\",\"item_id\":\""
                        + item + "\",\"text\":\"T\",\"url\":\"u\"}");
    }

    @Test
    public void backgroundServiceLogsOrCachesTheImageCallsBackAndPushes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a 4×4 bitmap as PNG, which the server returns for /img.png.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();

        // The logger action only requests its URL: it makes no callback and posts no notification.
        runBackground(BBackgroundService.class, background("logger", url("/log"), "1"));
        assertEquals("[/log null]", requests.toString());
        assertEquals(0, notifications.size());

        String image = url("/img.png");
        // The doctor subclass fetches the image into the cache, calls /cb and pushes item 2.
        runBackground(vn.lanlevia.android.doctor.BBackgroundService.class, background("image", image, "2"));
        assertTrue(ResourceHelper.getImageCacheManager(app).hasBitmap(image));
        assertNotNull(notifications.getNotification(1));

        runBackground(BBackgroundService.class, background("image", image, "3"));
        // /img.png appears only once, so the second image action uses the cached image but still
        // calls back and pushes item 3.
        assertEquals("[/log null, /img.png null, /cb null, /cb null]", requests.toString());
        assertEquals(2, notifications.size());
    }

    @Test
    public void tokenRefreshServiceIsRegisteredAndRuns() {
        // resolveService proves the manifest registers the service for the token-refresh action.
        // Through the stub, starting the service then calls onTokenRefresh.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        assertEquals(BFirebaseInstanceIdService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Robolectric.buildService(BFirebaseInstanceIdService.class, event).create().startCommand(0, 1);
    }
}
