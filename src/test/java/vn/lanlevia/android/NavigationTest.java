package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bacsi.bibabo.R;
import vn.lanlevia.android.model.StepPool;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivityLogin;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.ActivitySinglePageNoTitle;
import vn.lanlevia.android.ui.ActivitySingletonPage1;
import vn.lanlevia.android.ui.ActivitySingletonPage2;
import vn.lanlevia.android.ui.ActivitySingletonPage3;
import vn.lanlevia.android.ui.FragmentSinglePage;
import vn.lanlevia.configs.BConsts;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.testing.Pages;
import vn.lanlevia.testing.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Host of the app's own pages; q5 is the question page used as the usual link target.
     */
    private final String host = BHost.getHostUrl();
    private final String q5 = host + "/questions/5";
    private ActivityController<ActivityHome> homeCtl;
    private ActivityHome home;
    private FragmentSinglePage tab;
    private WebView tabWeb;

    @Before
    public void setUp() {
        Pages.reset();
        homeCtl = Pages.startHome();
        home = homeCtl.get();
        tab = Pages.tab(home, 0);
        tabWeb = Pages.webView(tab);
        // Marks tab 0's page as loaded; a page still loading handles links differently (see the
        // still-loading test).
        web(tabWeb).finishLoading();
    }

    private static ShadowPageWebView web(WebView webView) {
        return Pages.shadow(webView);
    }

    private static ShadowPageWebView web(ActivitySinglePage page) {
        return Pages.shadow(Pages.webView(page));
    }

    /** The page follows url, the app takes it over and starts the screen it returns. */
    private static Intent follow(Activity from, WebView webView, String url) {
        // followLink must report the link taken over, and the opener must have started a screen.
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // the next one.
        assertTrue(url, web(webView).followLink(url));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(url, next != null);
        return next;
    }

    private static String target(Intent intent) {
        // Works only for explicit intents; ACTION_VIEW hand-offs are checked through getAction and
        // getDataString instead.
        return intent.getComponent().getClassName();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), target(intent));
        ActivityController<T> controller = Pages.start(type, intent);
        // The cast holds for every type passed here: the login, no-title and singleton screens are
        // all used as single pages.
        web((ActivitySinglePage) controller.get()).finishLoading();
        return controller;
    }

    /** A single page opened by a link on the first tab. */
    private ActivityController<ActivitySinglePage> open(String url) {
        return start(ActivitySinglePage.class, follow(home, tabWeb, url));
    }

    private static String app(String params, String page) {
        return "bbapp://open?" + params + "&page=" + Uri.encode(page);
    }

    private TextView tabTitle(int index) {
        return ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(index).findViewById(R.id.tab_title);
    }

    private void resumeHome() {
        // A pause/resume cycle followed by idle; the opener's pending scripts and reloads are
        // checked after it.
        homeCtl.pause().resume();
        Pages.idle();
    }

    @Test
    public void hostLinksOpenSinglePagesWithTheOpenersStep() {
        Intent next = follow(home, tabWeb, q5);
        // The opener's step id travels as an extra; 0 is the default when it is missing.
        assertEquals(tab.getViewHolder().mStepInfo.mStepId, next.getLongExtra(StepPool.KEY_STEP_INFO_ID, 0));
        ActivitySinglePage page = start(ActivitySinglePage.class, next).get();
        assertEquals(q5, web(page).getLastLoadedUrl());

        // /user/birthdate opens the no-title screen with its headers hidden.
        ActivitySinglePage birth = start(ActivitySinglePageNoTitle.class, follow(home, tabWeb, host + "/user/birthdate")).get();
        assertEquals(View.GONE, birth.findViewById(R.id.headers).getVisibility());

        // A same-page anchor stays in the WebView and starts no screen.
        assertFalse(web(tabWeb).followLink(host + "/#top"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void appSchemeLinksPickTheScreenAndCarryScriptAndTransaction() {
        ActivitySinglePage popup = start(ActivitySinglePage.class,
                follow(home, tabWeb, app("is_popup=1&runjs=hello()&transaction=1", q5))).get();
        assertEquals(q5, web(popup).getLastLoadedUrl());
        assertTrue(web(popup).getScripts().contains("hello()"));
        assertTrue(popup.mTransactionWindow);

        Class<?>[] singletons = {ActivitySingletonPage1.class, ActivitySingletonPage2.class, ActivitySingletonPage3.class};
        for (int i = 0; i < 3; i++) {
            // singleton=1..3 picks ActivitySingletonPage1..3 in order.
            assertEquals(singletons[i].getName(), target(follow(home, tabWeb, app("is_popup=1&singleton=" + (i + 1), q5))));
        }
        // ext=1 hands the decoded page URL to another app with ACTION_VIEW.
        Intent view = follow(home, tabWeb, app("ext=1", "https://other.example/x"));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());

        ActivityController<ActivitySinglePageNoTitle> hidden = start(ActivitySinglePageNoTitle.class,
                follow(home, tabWeb, app("is_popup=1&hide_header=1", q5)));
        // is_ignore_this opens the next page but leaves the hidden-header screen open until its
        // next resume.
        follow(hidden.get(), Pages.webView(hidden.get()), app("is_popup=1&is_ignore_this=1", host + "/questions/6"));
        assertFalse(hidden.get().isFinishing());
        hidden.pause().resume();
        assertTrue(hidden.get().isFinishing());

        // The special page "close_this" closes the popup, and its runjs script bye() runs on the
        // opener, home, after home resumes.
        assertTrue(web(popup).followLink(app("runjs=bye()", "close_this")));
        assertTrue(popup.isFinishing());
        resumeHome();
        assertTrue(web(tabWeb).getScripts().contains("bye()"));
    }

    @Test
    public void outsideLinksOpenAnExternalPageOrAnotherApp() {
        Intent next = follow(home, tabWeb, "https://other.example/a");
        // Outside-host links open in-app as an external page; inside it, further outside links
        // stay in its WebView.
        assertTrue(next.getBooleanExtra("external_link", false));
        ActivitySinglePage external = start(ActivitySinglePage.class, next).get();
        assertFalse(web(external).followLink("https://other.example/b"));
        assertNull(shadowOf(external).getNextStartedActivity());

        // Store and mail links are handed to other apps through ACTION_VIEW with the URL
        // unchanged.
        for (String url : new String[]{"https://play.google.com/store/apps/details?id=x", "mailto:a@other.example"}) {
            Intent view = follow(home, tabWeb, url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void loginOpensTheLoginScreenWhoseSignalClosesItAndReloadsPages() {
        AppController controller = home.getAppController();
        Intent next = follow(home, tabWeb, host + "/user/login");
        // Login opens as a popup and loads BHost.getLoginUrl() rather than the followed URL.
        assertTrue(next.getBooleanExtra("popup_mode", false));
        ActivityLogin login = start(ActivityLogin.class, next).get();
        assertEquals(BHost.getLoginUrl(), web(login).getLastLoadedUrl());

        // The "/user/logged-in" signal marks the login flow complete, closes the login screen with
        // the trans_top_in animation, and makes home reload once on resume.
        assertTrue(web(login).followLink(host + "/user/logged-in"));
        assertTrue(controller.mLoginFlowCompleted);
        assertTrue(login.isFinishing());
        assertEquals(R.anim.trans_top_in, shadowOf(login).getPendingTransitionEnterAnimationResourceId());
        resumeHome();
        assertEquals(1, web(tabWeb).getReloadInvocations());

        // Logout also targets the login screen, passing the followed URL as "url", and clears the
        // completed-login flag.
        next = follow(home, tabWeb, host + "/user/logout");
        assertEquals(ActivityLogin.class.getName(), target(next));
        assertEquals(host + "/user/logout", next.getStringExtra("url"));
        assertFalse(controller.mLoginFlowCompleted);
    }

    @Test
    public void aLoginFinishedOnAnotherPageClosesTheLoginScreenWhenItShows() {
        ActivityController<ActivityLogin> login = start(ActivityLogin.class, follow(home, tabWeb, host + "/user/login"));
        ActivitySinglePage register = start(ActivitySinglePage.class,
                follow(login.get(), Pages.webView(login.get()), host + "/user/register")).get();
        // The logged-in signal on the register page closes that page; the login screen under it
        // closes only on its next resume.
        assertTrue(web(register).followLink(host + "/user/logged-in"));
        assertTrue(register.isFinishing());
        assertFalse(login.get().isFinishing());
        login.pause().resume();
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void aPageStillLoadingKeepsRedirectsInPlaceAndClosesWhenHandingOff() {
        // Started with Pages.start rather than start, so the page never finishes loading.
        ActivitySinglePage page = Pages.start(ActivitySinglePage.class, follow(home, tabWeb, q5)).get();
        // While loading, host and outside links stay in the WebView and start nothing.
        assertFalse(web(page).followLink(host + "/questions/6"));
        assertFalse(web(page).followLink("https://other.example/a"));
        assertNull(shadowOf(page).getNextStartedActivity());
        // A market link still hands off through ACTION_VIEW, and the still-loading page closes as
        // it does.
        Intent view = follow(page, Pages.webView(page), "market://details?id=x");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(page.isFinishing());
    }

    @Test
    public void showingAQuestionFromTheCreatePageFinishesItOnResume() {
        ActivityController<ActivitySinglePage> create = open(host + "/questions/create");
        // Showing a question from the create page opens it as a new single page; the create page
        // closes on its next resume.
        Intent show = follow(create.get(), Pages.webView(create.get()), host + "/questions/12");
        assertEquals(ActivitySinglePage.class.getName(), target(show));
        assertFalse(create.get().isFinishing());
        create.pause().resume();
        assertTrue(create.get().isFinishing());
    }

    @Test
    public void closeCommandsFinishThePageAndActOnTheOpener() {
        ActivitySinglePage page = open(q5).get();
        // "close:" with a script closes the page, and done() runs on home after it resumes.
        page.mViewPageContainer.mWebAppBridge.executeCommand("close:done()");
        assertTrue(page.isFinishing());
        resumeHome();
        assertTrue(web(tabWeb).getScripts().contains("done()"));

        page = open(host + "/questions/6").get();
        // "close_refresh:" closes the page and makes home reload once on resume.
        page.mViewPageContainer.mWebAppBridge.executeCommand("close_refresh:");
        assertTrue(page.isFinishing());
        resumeHome();
        assertEquals(1, web(tabWeb).getReloadInvocations());
    }

    @Test
    public void aSingletonPageOpenedAgainLoadsTheNewUrlInTheOpenScreen() throws Exception {
        ActivityController<ActivitySingletonPage1> single = start(ActivitySingletonPage1.class,
                follow(home, tabWeb, app("is_popup=1&singleton=1", q5)));
        Intent again = follow(home, tabWeb, app("is_popup=1&singleton=1&runjs=openThread(2)&transaction=1", host + "/questions/6"));
        // The manifest's singleTask launch mode makes a second open deliver a new intent to the
        // open screen.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                home.getPackageManager().getActivityInfo(again.getComponent(), 0).launchMode);
        single.pause().newIntent(again).resume();
        assertEquals(host + "/questions/6", web(single.get()).getLastLoadedUrl());
        // The runjs script waits for the new URL to finish loading before it runs.
        assertFalse(web(single.get()).getScripts().contains("openThread(2)"));
        web(single.get()).finishLoading();
        assertTrue(web(single.get()).getScripts().contains("openThread(2)"));
        single.get().onBackPressed();
        // transaction=1 from the second intent blocks back.
        assertFalse(single.get().isFinishing());

        // A later intent without transaction replaces that setting, so back closes the screen.
        single.pause().newIntent(follow(home, tabWeb, app("is_popup=1&singleton=1", q5))).resume();
        single.get().onBackPressed();
        assertTrue(single.get().isFinishing());
    }

    @Test
    public void aLoadErrorShowsTheErrorPageWhoseRetryAndPullToRefreshReload() throws Exception {
        ActivitySinglePage page = open(q5).get();
        WebView webView = Pages.webView(page);
        // A load error replaces the page with the bundled error page.
        web(webView).getWebViewClient().onReceivedError(webView, -2, "offline", q5);
        assertEquals("file:///android_asset/error.html", web(webView).getLastLoadedUrl());
        // Reads the whole asset in one token: the "\\A" delimiter matches only at input start.
        String error = new Scanner(page.getAssets().open("error.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(error.contains("MobileAppBridge.doRetry()"));

        // doRetry loads the failed URL q5 again.
        page.mViewPageContainer.mWebAppBridge.doRetry();
        Pages.idle();
        assertEquals(q5, web(webView).getLastLoadedUrl());

        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // fires a pull-to-refresh, which reloads the page once.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipe_container))).onRefresh();
        assertEquals(1, web(webView).getReloadInvocations());
    }

    @Test
    public void backDoesNotLeaveAPageInATransaction() {
        // Back does nothing while a transaction is open; the "transaction" command with "no" ends
        // it and "yes" starts one on an ordinary page.
        ActivitySinglePage page = start(ActivitySinglePage.class, follow(home, tabWeb, app("is_popup=1&transaction=1", q5))).get();
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.mViewPageContainer.mWebAppBridge.executeCommand("extended:{\"cmd\":\"transaction\",\"value\":\"no\"}");
        page.onBackPressed();
        assertTrue(page.isFinishing());

        page = open(host + "/questions/6").get();
        page.mViewPageContainer.mWebAppBridge.executeCommand("extended:{\"cmd\":\"transaction\",\"value\":\"yes\"}");
        page.onBackPressed();
        assertFalse(page.isFinishing());
    }

    @Test
    public void theInternalBroadcastGoesToTheTopPageOnly() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> lower = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BConsts.getInternalPushReceiver());
        // A receiver with priority 1 for the same action; lower stays empty after both broadcasts,
        // so neither broadcast reached it.
        filter.setPriority(1);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                lower.add(intent);
            }
        }, filter);
        Intent push = new Intent(BConsts.getInternalPushReceiver()).putExtra("url", host + "/questions/7");

        ActivityController<ActivitySinglePage> question = open(q5);
        context.sendOrderedBroadcast(push, null);
        Pages.idle();
        // A question screen on top loads the pushed URL in place and starts nothing.
        assertEquals(host + "/questions/7", web(question.get()).getLastLoadedUrl());
        assertNull(shadowOf(question.get()).getNextStartedActivity());

        question.pause().stop();
        ActivitySinglePage other = open(host + "/articles/1").get();
        context.sendOrderedBroadcast(push, null);
        Pages.idle();
        // With a non-question page on top, the push opens a new single page carrying the URL, and
        // home starts nothing.
        Intent next = shadowOf(other).getNextStartedActivity();
        assertEquals(ActivitySinglePage.class.getName(), target(next));
        assertEquals(host + "/questions/7", next.getStringExtra("url"));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(lower.isEmpty());
    }

    @Test
    public void deepLinksSelectTheirTabOrOpenThePageAndCancelTheNotification() {
        // A deep link to /questions selects tab 1 in the pager and colours its title as selected.
        homeCtl.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbapp://open?page=" + Uri.encode(host + "/questions")))).resume();
        Pages.idle();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.tabspager)).getCurrentItem());
        assertEquals(Color.parseColor("#1ba1e2"), tabTitle(1).getCurrentTextColor());
        homeCtl.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbapp://open?page=" + Uri.encode(host + "/questions/9")))).resume();
        Pages.idle();
        // A deep link to a single question keeps tab 0 selected and opens the page with tab 0's
        // step id.
        assertEquals(Color.parseColor("#1ba1e2"), tabTitle(0).getCurrentTextColor());
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(host + "/questions/9", page.getStringExtra("url"));
        assertEquals(Pages.tab(home, 0).getViewHolder().mStepInfo.mStepId, page.getLongExtra(StepPool.KEY_STEP_INFO_ID, 0));

        Context context = RuntimeEnvironment.getApplication();
        // Posts one notification; its content intent is then used to start a fresh home.
        UniversalPushManager.createAndSendNotification(context, "q", "7", host + "/questions/7", "Title", "Text");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        ActivityHome other = Pages.startHome(tap).get();
        Intent next = shadowOf(other).getNextStartedActivity();
        assertEquals(ActivitySinglePage.class.getName(), target(next));
        assertEquals(host + "/questions/7", next.getStringExtra("url"));
        // Opening home from the notification's intent opens the page and cancels the notification,
        // leaving none.
        assertEquals(0, shadowOf(manager).size());
    }
}
