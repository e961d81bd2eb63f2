/*
 * Robolectric checks of the app's video, server-log, cookie and Google Analytics paths, each run
 * against a local HttpServer on a free loopback port. The server answers paths ending in .m3u8
 * with a one-segment HLS playlist and all other paths with "{}". It sets a sid cookie on each
 * reply and queues each exchange in mRequests after closing it, so request() can hand the
 * exchanges out in the order they were answered. Analytics checks cut off the network so hits stay
 * in the local database, restart the app through startAnalytics, and poll the stored hit strings
 * with assertHit.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.analytics.internal.zzf;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.ActivityVideoPlayer;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.testing.Pages;
import vn.lanlevia.testing.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class VideoLogAnalyticsTest {

    private BApplication mApp;
    private HttpServer mServer;
    /**
     * Server handler threads fill this queue and the test thread drains it, so it must be
     * thread-safe. An exchange is added only after its reply is closed, so its request headers can
     * be read without racing the handler.
     */
    private final BlockingQueue<HttpExchange> mRequests = new LinkedBlockingQueue<>();
    /**
     * Saved because startAnalytics installs a collecting handler; tearDown puts this one back.
     */
    private Thread.UncaughtExceptionHandler mOldHandler;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        mApp = (BApplication) RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Offline for Google Analytics, which then keeps its hits instead of uploading them.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Port 0 lets the system pick a free port, which serverUrl reads back after binding. A
        // backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // The playlist has a target duration of 1, one 1-second segment s0.ts and ENDLIST,
            // which marks it as complete.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".m3u8")
                    ? "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\ns0.ts\n#EXT-X-ENDLIST\n" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            // The exact body length is passed, so the reply carries a Content-Length header
            // instead of chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            mRequests.add(exchange);
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Undoes the property that the log and cookie checks set, so the next check does not start
        // with this server as the host.
        System.clearProperty(BHost.HOST_URL_PROPERTY);
        Thread.setDefaultUncaughtExceptionHandler(mOldHandler);
        mServer.stop(0);
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private ActivityController<ActivitySinglePage> page(String url) {
        return Pages.start(ActivitySinglePage.class, new Intent(mApp, ActivitySinglePage.class).putExtra("url", url));
    }

    /** The next request the server got, the main looper running meanwhile (Volley replies there). */
    private HttpExchange request() throws InterruptedException {
        // Up to 100 rounds, each waiting 50 ms for an exchange, so this fails after roughly five
        // seconds with no request.
        for (int i = 0; i < 100; i++) {
            HttpExchange exchange = mRequests.poll(50, TimeUnit.MILLISECONDS);
            Pages.idle();
            if (exchange != null) {
                return exchange;
            }
        }
        throw new AssertionError("no request");
    }

    @Test
    public void hlsCommandPlaysTheStreamThroughTheFactoryWithItsReferer() throws Exception {
        // The page sits under the app host, and that host is later expected as the playlist
        // request's Referer.
        ActivitySinglePage page = page(BHost.getHostUrl() + "/v").get();
        // The command points at the local server, so the player's playlist request shows up in
        // mRequests.
        page.getViewPageContainer().mWebAppBridge.executeCommand(
                "extended:{\"cmd\":\"hls\",\"value\":\"" + serverUrl() + "/v/x.m3u8\"}");
        ActivityController<ActivityVideoPlayer> video = Pages.startNext(page, ActivityVideoPlayer.class);
        // mPlayer is private, so it is read by reflection to get the player's own playback looper,
        // which is idled beside the main looper below.
        Field field = ActivityVideoPlayer.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        Looper playback = ((SimpleExoPlayer) field.get(video.get())).getPlaybackLooper();

        HttpExchange playlist = null;
        // Each round advances the main looper by 50 ms of simulated time, runs the playback
        // looper's pending work, then waits up to 50 ms of real time for a request. There are at
        // most 100 rounds.
        for (int i = 0; i < 100 && playlist == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shadowOf(playback).idle();
            playlist = mRequests.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(playlist);
        assertEquals("/v/x.m3u8", playlist.getRequestURI().getPath());
        assertEquals(BHost.getHostUrl() + "/", playlist.getRequestHeaders().getFirst("Referer"));
        video.pause().stop().destroy();
    }

    @Test
    public void serverLogSendsTheEncodedMessageAndServerLogWithTimeTheTime() throws Exception {
        // With the host at the local server, the app's /app/log requests land in mRequests.
        System.setProperty(BHost.HOST_URL_PROPERTY, serverUrl());
        ActivitySinglePage page = page(serverUrl() + "/p").get();
        // A voice command whose sub_cmd the app does not handle. The expected log message is
        // "Unknown command dance - " followed by the whole command JSON.
        String command = "{\"cmd\":\"voice\",\"sub_cmd\":\"dance\"}";
        page.getViewPageContainer().mWebAppBridge.executeCommand("extended:" + command);
        // The whole URI is compared, so key must be voice and d must be the URL-encoded message,
        // with no other parameters.
        assertEquals("/app/log?key=voice&d=" + URLEncoder.encode("Unknown command dance - " + command, "utf-8"),
                request().getRequestURI().toString());

        // serverLogWithTime is not public, so it is called by reflection. Invoking it on the page
        // works only because the page is a BaseActivity.
        Method withTime = BaseActivity.class.getDeclaredMethod("serverLogWithTime", String.class);
        withTime.setAccessible(true);
        withTime.invoke(page, "start");
        // Only the shape of t is checked, one or more digits, because its value depends on the
        // clock.
        assertTrue(request().getRequestURI().toString().matches("/app/log\\?key=start&t=[0-9]+"));
    }

    @Test
    public void cookieSetByAVolleyReplyIsInTheWebViewsStoreAndGoesBack() throws Exception {
        System.setProperty(BHost.HOST_URL_PROPERTY, serverUrl());
        ActivitySinglePage page = page(serverUrl() + "/p").get();
        // The reply to this first log carries "Set-Cookie: sid=abc; Path=/". request() waits for
        // that request and lets the reply be handled.
        page.serverLog("a", "1");
        request();
        String cookie = null;
        // The cookie is polled with real sleeps, up to 100 times 20 ms, in case it is not readable
        // right after the reply.
        for (int i = 0; i < 100 && cookie == null; i++) {
            Thread.sleep(20);
            cookie = CookieManager.getInstance().getCookie(serverUrl() + "/");
        }
        // getCookie returns only name=value pairs, so the Path attribute is absent.
        assertEquals("sid=abc", cookie);
        page.serverLog("b", "2");
        // The second log must send back the cookie that the first reply set.
        assertEquals("sid=abc", request().getRequestHeaders().getFirst("Cookie"));
    }

    /**
     * Reads hit strings straight from the database that analytics writes to while offline. It
     * returns an empty list while the file or the hits2 table does not exist yet.
     */
    private List<String> hits() {
        List<String> hits = new ArrayList<>();
        File db = mApp.getDatabasePath("google_analytics_v4.db");
        if (db.exists()) {
            // The database is opened read-only, and both it and the cursor are closed on each
            // call, because assertHit calls this repeatedly while hits are still being written.
            try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = d.rawQuery("SELECT hit_string FROM hits2", null)) {
                while (c.moveToNext()) {
                    hits.add(c.getString(0));
                }
            } catch (SQLiteException notYetMade) {
                // The table comes with the first hit.
            }
        }
        return hits;
    }

    /** Waits until a stored hit holds all the parts. */
    private void assertHit(String... parts) throws InterruptedException {
        // Up to 100 rounds. Each round checks every stored hit for all the parts, then idles the
        // main looper and sleeps 50 ms. A part ending in & pins where a value ends:
        // "utl=questions%2F12&" fails if the label continued after 12.
        for (int i = 0; i < 100; i++) {
            for (String hit : hits()) {
                int found = 0;
                for (String part : parts) {
                    found += hit.contains(part) ? 1 : 0;
                }
                if (found == parts.length) {
                    return;
                }
            }
            Pages.idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no hit with " + String.join(" ", parts) + " in " + hits());
    }

    /** The app starts (again) with a new Google Analytics (a static singleton) over a handler. */
    private List<Throwable> startAnalytics() {
        // Collects whatever reaches the default uncaught-exception handler installed below.
        // Uncaught exceptions are expected to arrive here after analytics has recorded them.
        List<Throwable> reached = new ArrayList<>();
        // Clears the static field zzQn on zzf so that onCreate builds its analytics again instead
        // of reusing the previous run's.
        Pages.setStatic(zzf.class, "zzQn", null);
        // Installed before onCreate, so this collector is the previous handler that analytics
        // hands exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reached.add(e));
        mApp.onCreate();
        return reached;
    }

    @Test
    public void pageLoadsSendScreenViewsTimingsFailuresAndJsErrors() throws Exception {
        startAnalytics();
        // The screen name keeps the path and query, "questions/12?x=1", while the timing label
        // drops the query, "questions/12". The host and leading slash are stripped in both.
        String url = BHost.getHostUrl() + "/questions/12?x=1";
        WebView web = Pages.webView(page(url).get());
        ShadowPageWebView shadow = Pages.shadow(web);
        shadow.finishLoading();
        // Load error -2 for the page's own URL. The failure event carries the full URL, encoded,
        // as its label.
        shadow.getWebViewClient().onReceivedError(web, -2, "offline", url);
        // A LOG-level console message must not become a hit; the loop at the end checks that no
        // hit contains "hello".
        shadow.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "https://s/x.js", 8, ConsoleMessage.MessageLevel.LOG));
        shadow.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("Uncaught ReferenceError: f", "https://s/x.js", 7, ConsoleMessage.MessageLevel.ERROR));

        assertHit("t=screenview", "cd=questions%2F12%3Fx%3D1&");
        assertHit("t=timing", "utc=LoadTime", "utv=pageFinish", "utl=questions%2F12&");
        assertHit("t=event", "ec=pageload", "ea=failed", "el=" + URLEncoder.encode(url, "utf-8") + "&");
        assertHit("t=event", "ec=Javascript%20Error", "ea=https%3A%2F%2Fs%2Fx.js%3A7&", "el=Uncaught%20ReferenceError%3A%20f&");
        for (String hit : hits()) {
            assertTrue(hit, !hit.contains("hello"));
        }
    }

    @Test
    public void exceptionsAreReportedNonFatalAndUncaughtOnesFatalBeforeThePreviousHandler() throws Exception {
        List<Throwable> reached = startAnalytics();
        // A reported exception is non-fatal (exf=0), with exd built as place, '>', message and
        // ','. Here that is "here>bad,".
        mApp.trackException(new IllegalStateException("bad"), "here");
        assertHit("t=exception", "exd=here%3Ebad%2C", "exf=0");

        RuntimeException boom = new RuntimeException("boom");
        // Thrown on its own thread so the exception goes to the default uncaught handler instead
        // of failing the test thread.
        Thread worker = new Thread(() -> {
            throw boom;
        });
        worker.start();
        worker.join(10_000);
        // The uncaught exception is recorded as fatal, with "unhandle" as its place.
        assertHit("t=exception", "exd=unhandle%3Eboom%2C", "exf=1");
        // Exactly the thrown object reaches the previous handler, and only once.
        assertEquals(List.of(boom), reached);
    }
}
