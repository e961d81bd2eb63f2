/*
 * Helpers that drive the app under Robolectric the way the app itself moves between screens. reset
 * clears static singletons left over from earlier tests. The start methods build an activity
 * through its full lifecycle and then idle the main looper, so work the activity posts while
 * starting has run before the test checks it. The remaining helpers reach a page's WebView, bridge
 * and shadow, or send bridge commands, so a test can act as the web page.
 */
package vn.lanlevia.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.BWebAppBridge;
import vn.lanlevia.android.ui.FragmentSinglePage;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.network.VoiceCallManager;
import vn.lanlevia.network.WebSocket;

/**
 * Starts the app's screens as the app does and reaches their pages.
 */
public final class Pages {

    private Pages() {
    }

    /**
     * Clears what the app keeps in static fields, which outlive a test under Robolectric.
     */
    public static void reset() {
        // Each of these holds a singleton or a saved value that would otherwise carry over into
        // the next test.
        BHost.sTabInfo = null;
        setStatic(WebSocket.class, "sInstance", null);
        setStatic(VoiceCallManager.class, "sInstance", null);
        setStatic(ActivityHome.class, "mExpectedUrl", null);
        // The image cache is a singleton too: it initialises again in this test's cache folder.
        try {
            Field directory = ImageCacheManager.class.getDeclaredField("mDirectory");
            directory.setAccessible(true);
            // Clearing mDirectory makes the cache report that it is not initialised, so the app
            // initialises it again in the current cache folder.
            directory.set(ImageCacheManager.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reflection reaches private statics (the null target selects the static field); a missing
     * field fails the test with an AssertionError instead of a checked exception.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a server on 127.0.0.1 that answers every path with a small PNG. */
    public static HttpServer servePng() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Unlike PushTest's server, this one ignores the path and records nothing.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The size is known in advance, so it is sent as Content-Length; close ends the
            // exchange.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void idle() {
        // Runs every task queued on the main looper that is due now, including work posted by
        // intents, bridges and callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<ActivityHome> startHome() {
        return startHome(new Intent(RuntimeEnvironment.getApplication(), ActivityHome.class));
    }

    public static ActivityController<ActivityHome> startHome(Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class, intent).setup();
        idle();
        return controller;
    }

    /** The page of home tab i. */
    public static FragmentSinglePage tab(ActivityHome home, int i) {
        // Tabs are the fragments in the manager's order; the cast fails if the fragment at that
        // index is not a FragmentSinglePage.
        return (FragmentSinglePage) home.getSupportFragmentManager().getFragments().get(i);
    }

    public static WebView webView(FragmentSinglePage page) {
        return page.getViewHolder().mWebView;
    }

    public static WebView webView(ActivitySinglePage page) {
        return page.mViewPageContainer.mWebView;
    }

    public static BWebAppBridge bridge(FragmentSinglePage page) {
        return page.getViewHolder().mWebAppBridge;
    }

    public static BWebAppBridge bridge(ActivitySinglePage page) {
        return page.mViewPageContainer.mWebAppBridge;
    }

    /** The page runs a command; its JSON may use ' for ". */
    public static void cmd(BWebAppBridge bridge, String command) {
        // For example, {'cmd':'x'} is sent as {"cmd":"x"}; the idle lets the command's posted UI
        // work finish.
        bridge.executeCommand(command.replace('\'', '"'));
        idle();
    }

    public static void assertShown(String text, TextView view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
    }

    public static ShadowPageWebView shadow(WebView webView) {
        // The returned shadow is a ShadowPageWebView only while that class is the shadow
        // registered for WebView.
        return Shadow.extract(webView);
    }

    /** Starts the screen that this intent, started by another screen, names. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The next screen the activity started, checked to be of this type and started. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // checked only once.
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + next);
        }
        return start(type, next);
    }
}
