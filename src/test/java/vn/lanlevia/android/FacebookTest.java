/*
 * Drives bridge commands through the first home tab's page and checks what the app does with the
 * Facebook SDK: login for read and publish permissions, the share dialog, the invite fallback, app
 * event logging and app link handling. Results come back either as scripts the app runs on the
 * page's shadow WebView or as activities the home screen starts, whose answers the tests feed back
 * with receiveResult. The current access token and the SDK logging flags are global, so setUp and
 * tearDown reset them.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import bacsi.bibabo.R;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.testing.Pages;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private ActivityHome mHome;
    private ViewPageContainer mPage;

    @Before
    public void setUp() {
        Pages.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Each test starts with no current access token, so permission commands begin logged out
        // unless a test sets one.
        AccessToken.setCurrentAccessToken(null);
        mHome = Pages.startHome().get();
        mPage = Pages.tab(mHome, 0).getViewHolder();
    }

    @After
    public void tearDown() {
        // The token and the logging settings are static SDK state that would leak into later
        // tests.
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    /** The page runs a bridge command; returns the scripts the app ran on the page since. */
    private List<String> run(String command) {
        List<String> scripts = Pages.shadow(mPage.mWebView).getScripts();
        // The list is cleared in place and returned as is, so scripts the app runs later, such as
        // after a login result, also show up in it.
        scripts.clear();
        mPage.mWebAppBridge.executeCommand(command);
        Pages.idle();
        return scripts;
    }

    private static AccessToken token(Date expires, String... perms) {
        // Token "tok" for user "1234" with the given permissions and expiry; callbacks report it
        // as cb(1,1234,'tok').
        return new AccessToken("tok", FacebookSdk.getApplicationId(), "1234", Arrays.asList(perms),
                null, null, expires, null, null);
    }

    private static Date in(long millis) {
        // A negative offset gives a past date, as used for an expired token.
        return new Date(System.currentTimeMillis() + millis);
    }

    private IntentForResult nextForResult() {
        // Every login and share screen the app opens is expected to be the SDK's FacebookActivity.
        IntentForResult next = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /** Facebook's login screen answers with LoginClient.Result.createXxxResult(request, args...). */
    private void loginResult(IntentForResult login, int resultCode, String factory, Object... args) throws Exception {
        Intent data = null;
        // A null factory sends back no data, as a cancelled screen does; otherwise the original
        // request, taken from the launch intent, is put before the arguments.
        if (factory != null) {
            Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
            Object[] all = new Object[args.length + 1];
            all[0] = request;
            System.arraycopy(args, 0, all, 1, args.length);
            // The factory is private, so it is found by name and argument count and opened with
            // setAccessible; for createTokenResult the call is (request, token).
            for (Method m : result.getDeclaredMethods()) {
                if (m.getName().equals(factory) && m.getParameterTypes().length == all.length) {
                    m.setAccessible(true);
                    data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) m.invoke(null, all));
                }
            }
        }
        // The result goes to the home activity, which started the login screen.
        shadowOf(mHome).receiveResult(login.intent, resultCode, data);
        Pages.idle();
    }

    @Test
    public void askReadPermsWithoutTokenLogsInAndCallsBackWithTheToken() throws Exception {
        run("ask_read_perms:email,public_profile:cb");
        IntentForResult login = nextForResult();
        // The test pins the request code the SDK's login screen is started with.
        assertEquals(64206, login.requestCode);

        // While the login screen is still open, has_ask_fb_perms answers 1 at once.
        List<String> scripts = run("has_ask_fb_perms:hcb");
        assertEquals(Arrays.asList("hcb(1);"), scripts);

        loginResult(login, Activity.RESULT_OK, "createTokenResult", token(in(3600_000), "email", "public_profile"));
        // The login callback lands in the list returned by the has_ask_fb_perms run, since run
        // returns one shared list.
        assertEquals("cb(1,1234,'tok');", scripts.get(scripts.size() - 1));
        assertEquals("tok", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void permissionTokenRulesAndLoginCancelAndError() throws Exception {
        // A current token holding the permissions answers at once.
        AccessToken.setCurrentAccessToken(token(in(3600_000), "email", "public_profile"));
        assertEquals(Arrays.asList("ok(1,1234,'tok');"), run("ask_read_perms:email:ok"));
        assertNull(shadowOf(mHome).getNextStartedActivityForResult());

        // A token missing one of them starts the login screen; cancelling it calls cb(0).
        assertTrue(run("ask_publish_perms:publish_actions:pub").isEmpty());
        loginResult(nextForResult(), Activity.RESULT_CANCELED, null);
        assertEquals("pub(0);", Pages.shadow(mPage.mWebView).getScripts().get(0));

        // An expired token also logs in again; an error comes back as cb(-1).
        AccessToken.setCurrentAccessToken(token(in(-1000), "email"));
        run("ask_read_perms:email:rd");
        // createErrorResult takes the request plus an error type and message; the page gets rd(-1)
        // and nothing else.
        loginResult(nextForResult(), Activity.RESULT_OK, "createErrorResult", "denied", "no");
        assertEquals(Arrays.asList("rd(-1);"), Pages.shadow(mPage.mWebView).getScripts());
    }

    private void shareResult(int resultCode, Bundle results, FacebookException error) {
        IntentForResult dialog = nextForResult();
        shadowOf(mHome).receiveResult(dialog.intent, resultCode,
                NativeProtocol.createProtocolResultIntent(dialog.intent, results, error));
        Pages.idle();
    }

    @Test
    public void fbShareOpensTheShareDialogWithTheLinkAndReportsItsOutcome() {
        String share = "extended:{\"cmd\":\"fb_share\",\"url\":\"https://x.example/a\",\"title\":\"T\",\"text\":\"D\"}";
        run(share);
        // peek leaves the dialog in the queue so that shareResult can take it next.
        IntentForResult dialog = shadowOf(mHome).peekNextStartedActivityForResult();
        Bundle args = dialog.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals("feed", args.getString("action"));
        assertEquals("https://x.example/a", args.getBundle("params").getString("link"));
        List<String> scripts = Pages.shadow(mPage.mWebView).getScripts();
        // Each run clears the shared list, so every assertion sees only the outcome of the latest
        // share: success, a cancel exception, or any other exception.
        shareResult(Activity.RESULT_OK, new Bundle(), null);
        assertEquals(Arrays.asList("share_success();"), scripts);

        run(share);
        shareResult(Activity.RESULT_CANCELED, null, new FacebookOperationCanceledException());
        assertEquals(Arrays.asList("share_cancelled();"), scripts);

        run(share);
        shareResult(Activity.RESULT_OK, null, new FacebookException("failed"));
        assertEquals(Arrays.asList("share_failed();"), scripts);
    }

    @Test
    public void fbInviteFallsBackToTheTextShareChooser() {
        // The invite command is answered by a chooser around a text/plain send intent limited to
        // the given package, with the URL as text and the text as subject.
        run("extended:{\"cmd\":\"fb_invite\",\"url\":\"https://x.example/app\",\"text\":\"Join\",\"image\":\"https://x.example/i.png\",\"package\":\"com.example.chat\"}");
        Intent chooser = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://x.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Join", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.example.chat", send.getPackage());
        assertEquals("text/plain", send.getType());
    }

    private JSONObject lastEvent() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FacebookSDK.AppEvents");
        // Scans the SDK's app event log from newest to oldest and parses the JSON between the
        // first and last quote of the newest "Created app event" line; it needs debug mode and
        // APP_EVENTS logging turned on.
        for (int i = logs.size() - 1; ; i--) {
            String msg = logs.get(i).msg;
            if (msg.startsWith("Created app event '")) {
                return new JSONObject(msg.substring(msg.indexOf('\'') + 1, msg.lastIndexOf('\'')));
            }
        }
    }

    @Test
    public void fbEventLogsTheEventWithItsTypedParametersValueAndPurchase() throws Exception {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        // The string, int, long and double parameters come back as strings, the boolean is left
        // out, and amount becomes _valueToSum.
        run("extended:{\"cmd\":\"fb_event\",\"data\":{\"event\":\"view_item\",\"data\":{\"s\":\"a\",\"i\":3,"
                + "\"l\":12345678901,\"d\":1.5,\"b\":true},\"amount\":2.5,\"currency\":\"USD\"}}");
        JSONObject event = lastEvent();
        assertEquals("view_item", event.getString("_eventName"));
        assertEquals(2.5, event.getDouble("_valueToSum"), 0);
        assertEquals("a", event.getString("s"));
        assertEquals("3", event.getString("i"));
        assertEquals("12345678901", event.getString("l"));
        assertEquals("1.5", event.getString("d"));
        assertFalse(event.has("b"));

        // Without an amount, no value to sum is logged.
        run("extended:{\"cmd\":\"fb_event\",\"data\":{\"event\":\"search\",\"data\":{\"q\":\"x\"}}}");
        event = lastEvent();
        assertEquals("search", event.getString("_eventName"));
        assertFalse(event.has("_valueToSum"));

        // For the purchase event the currency is logged as fb_currency next to the amount.
        run("extended:{\"cmd\":\"fb_event\",\"data\":{\"event\":\"fb_mobile_purchase\",\"data\":{},\"amount\":9.5,\"currency\":\"VND\"}}");
        event = lastEvent();
        assertEquals("fb_mobile_purchase", event.getString("_eventName"));
        assertEquals(9.5, event.getDouble("_valueToSum"), 0);
        assertEquals("VND", event.getString("fb_currency"));
    }

    private static Intent appLink(String target) {
        Bundle data = new Bundle();
        data.putString("target_url", target);
        // The home intent carries app link data whose target_url is the link that opened the app.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityHome.class).putExtra("al_applink_data", data);
    }

    @Test
    public void appLinkTargetsOpenInHome() {
        // A "bb" target opens its page parameter: here a tab's page, which is shown.
        String tab = BHost.getHostUrl() + "/questions";
        ActivityHome home = Pages.startHome(appLink("bbapp://open?page=" + Uri.encode(tab))).get();
        // The questions page is the second built-in tab, so the pager moves to index 1.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.tabspager)).getCurrentItem());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Any other target is opened itself.
        home = Pages.startHome(appLink("https://other.example/p?x=1")).get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivitySinglePage.class.getName(), next.getComponent().getClassName());
        assertEquals("https://other.example/p?x=1", next.getStringExtra("url"));
    }
}
