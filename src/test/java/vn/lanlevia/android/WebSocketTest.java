/*
 * Robolectric checks of the app's shared web socket, driven by pages' "websocket" and "sendmsg"
 * bridge commands. A WebSocketServer on a free loopback port records each opened resource path in
 * mOpened, and each text message, prefixed by its connection's path, in mReceived. What the app
 * tells pages is read from the scripts their shadowed WebViews were asked to run: LIVE on connect,
 * onWebSocketMsg with base64 text for each message, and onWebSocketError and onWebSocketBroken on
 * failures. waitFor idles the main looper while polling for these effects.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.testing.Pages;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    /**
     * Matched by count() as a prefix and by contains() as an exact script.
     */
    private static final String LIVE = "BApp.onWebSocketLive();";

    /**
     * Server threads append to these lists while the test thread reads them.
     */
    private final List<String> mOpened = new CopyOnWriteArrayList<>();
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private WebSocketServer mServer;
    private ActivityController<ActivityHome> mHome;
    private WebView mPage;

    @Before
    public void setUp() {
        Pages.reset();
        mServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                mOpened.add(handshake.getResourceDescriptor());
            }

            public void onMessage(WebSocket conn, String message) {
                mReceived.add(conn.getResourceDescriptor() + " " + message);
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

            public void onError(WebSocket conn, Exception ex) { }

            public void onStart() { }
        };
        mServer.start();
        // Waits up to 5 s until the server reports a non-zero port, meaning it has bound, before
        // any url() is built.
        waitFor(() -> mServer.getPort() > 0, 5);
        mHome = Pages.startHome();
        mPage = Pages.webView(Pages.tab(mHome.get(), 0));
    }

    @After
    public void tearDown() throws Exception {
        mHome.pause().stop().destroy();
        mServer.stop(1000);
    }

    @Test
    public void websocketCommandConnectsKeepsTheSameUrlAndReconnectsToAnother() {
        command(mPage, "websocket", url("/a"));
        waitFor(() -> scripts(mPage).contains(LIVE), 5);
        // After clearing, the same URL is sent again. The page is told it is live exactly once
        // more, while the socket itself is kept, since mOpened later lists /a only once.
        scripts(mPage).clear();
        command(mPage, "websocket", url("/a"));
        assertEquals(1, count(mPage, LIVE));

        // A different URL opens a new connection; the live count reaches 2, and sendmsg then goes
        // over the /b connection.
        command(mPage, "websocket", url("/b"));
        waitFor(() -> mOpened.contains("/b") && count(mPage, LIVE) == 2, 5);
        command(mPage, "sendmsg", "hi");
        waitFor(() -> mReceived.contains("/b hi"), 5);
        // Exactly two opens, in order, so /a was never reopened.
        assertEquals("[/a, /b]", mOpened.toString());
    }

    @Test
    public void serverMessagesReachTheListeningPagesAndSendmsgReachesTheServer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySinglePage.class);
        intent.putExtra("url", "https://app-host.example/single");
        WebView single = Pages.webView(Pages.start(ActivitySinglePage.class, intent).get());
        // The second tab never sends websocket, so it must get no WebSocket script at all.
        WebView silent = Pages.webView(Pages.tab(mHome.get(), 1));
        command(mPage, "websocket", url("/"));
        command(single, "websocket", url("/"));
        waitFor(() -> scripts(mPage).contains(LIVE) && scripts(single).contains(LIVE), 5);

        // Messages are trimmed and blank ones dropped: "  xin chào\n" arrives as the base64 of
        // "xin chào", and "   " produces no call. Each listening page therefore sees exactly two
        // onWebSocketMsg calls, the first just before end.
        mServer.broadcast("  xin chào\n");
        mServer.broadcast("   ");
        mServer.broadcast("end");
        // Base64 over the UTF-8 bytes with NO_WRAP, so the expected scripts match exactly, with no
        // line breaks.
        String first = "BApp.onWebSocketMsg('" + base64("xin chào") + "');";
        String end = "BApp.onWebSocketMsg('" + base64("end") + "');";
        waitFor(() -> scripts(mPage).contains(end) && scripts(single).contains(end), 5);
        for (WebView page : new WebView[] {mPage, single}) {
            assertEquals(2, count(page, "BApp.onWebSocketMsg("));
            assertEquals(first, scripts(page).get(scripts(page).indexOf(end) - 1));
        }
        assertFalse(scripts(silent).stream().anyMatch(s -> s.contains("WebSocket")));

        command(single, "sendmsg", "ping");
        waitFor(() -> mReceived.contains("/ ping"), 5);
    }

    @Test
    public void pagesHearErrorsAndLossAndTheSocketReconnects() throws Exception {
        int closedPort;
        // A port is bound and then released so nothing listens there, and connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        command(mPage, "websocket", "ws://127.0.0.1:" + closedPort + "/");
        // A refused connection must report both an error and a broken socket.
        waitFor(() -> scripts(mPage).contains("BApp.onWebSocketError();")
                && scripts(mPage).contains("BApp.onWebSocketBroken();"), 5);

        command(mPage, "websocket", url("/"));
        waitFor(() -> mOpened.size() == 1 && scripts(mPage).contains(LIVE), 5);
        scripts(mPage).clear();
        // The server closes the only connection. The page must hear broken, and then the socket
        // must reconnect to the same URL within 15 s, giving a second open and a new live call.
        mServer.connections().iterator().next().close();
        waitFor(() -> scripts(mPage).contains("BApp.onWebSocketBroken();"), 5);
        waitFor(() -> mOpened.size() == 2 && scripts(mPage).contains(LIVE), 15);
    }

    private String url(String path) {
        return "ws://127.0.0.1:" + mServer.getPort() + path;
    }

    private static void command(WebView page, String cmd, String value) {
        // The value is placed into the JSON unescaped, so it must contain no quote or backslash.
        String json = "{\"cmd\":\"" + cmd + "\",\"value\":\"" + value + "\"}";
        ((vn.lanlevia.android.ui.view.ViewPageContainer) page.getTag()).mWebAppBridge.executeCommand("extended:" + json);
        Pages.idle();
    }

    private static List<String> scripts(WebView page) {
        // Checks clear this list to forget earlier scripts, so it is expected to be the shadow's
        // own list.
        return Pages.shadow(page).getScripts();
    }

    private static long count(WebView page, String script) {
        // Counts scripts starting with the given text, such as LIVE or "BApp.onWebSocketMsg(".
        return scripts(page).stream().filter(s -> s.startsWith(script)).count();
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static void waitFor(BooleanSupplier condition, int seconds) {
        // Polls within the given real-time limit. Each round advances the main looper by 10 ms of
        // simulated time and then parks for 10 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(10_000_000);
        }
    }
}
