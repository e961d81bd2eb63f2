/*
 * Exercises the home screen's bottom tabs under Robolectric. It covers the four default tabs, tab
 * configurations pushed by a page, badges on tabs and header buttons, the installation-id
 * callback, and the stored user id and upgrade flag. Pages is reset before and after every test so
 * that screens, shadows and stored values from one test cannot leak into the next. Page commands
 * go through the tab page's bridge as "extended:" JSON strings. Rebuilds of home happen later, so
 * they are awaited by polling for a new activity instance.
 */
package vn.lanlevia.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanlevia.testing.Pages.assertShown;
import static vn.lanlevia.testing.Pages.bridge;
import static vn.lanlevia.testing.Pages.cmd;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bacsi.bibabo.R;
import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.FragmentSinglePage;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.testing.Pages;
import vn.lanlevia.testing.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * Header right-button command whose indicator name "notify" is the same name the third default
     * tab (index 2) shows, so one indicator value drives both badges.
     */
    private static final String INBOX_BUTTON =
            "extended:{'cmd':'show_right_button','label':'Inbox','on_click_url':'inbox()','indicator':'notify'}";

    /**
     * Set only by serveIcons and stopped in tearDown; the restart part of the tab-config test
     * stops it and sets it to null itself so tearDown does not stop it a second time.
     */
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
    }

    @After
    public void tearDown() {
        // Reset again after the test so state changed here, such as stored tabs or the user id,
        // does not reach the next test class.
        Pages.reset();
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void defaultTabsShowTheirIconTitleAndPageAndClicksRecolourTheTitles() {
        ActivityHome home = Pages.startHome().get();
        LinearLayout tabs = home.findViewById(R.id.tabs);
        int[] icons = {R.drawable.tab_home, R.drawable.tab_questions, R.drawable.tab_notifications, R.drawable.tab_account};
        String[] titles = {"Home", "Questions", "Notifications", "Account"};
        String[] paths = {"/", "/questions", "/notifications", "/user/account"};

        // Walking from the last tab back to the first ends with the first tab selected again.
        // Every pass checks all four title colours, so exactly one title has the selected colour
        // after each click.
        for (int i = 3; i >= 0; i--) {
            View tab = tabs.getChildAt(i);
            // The Robolectric drawable shadow reports the resource id the drawable was created
            // from, which is compared with the expected tab icon.
            assertEquals(icons[i], shadowOf(((ImageView) tab.findViewById(R.id.tab_image)).getDrawable()).getCreatedFromResId());
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tab_title)).getText().toString());

            tab.performClick();
            // Runs the main-looper work queued by the click, such as switching pages and loading
            // the tab's URL.
            Pages.idle();
            FragmentSinglePage page = Pages.tab(home, i);
            ShadowPageWebView web = Pages.shadow(Pages.webView(page));
            // The loaded URL is the host plus the tab path, e.g. i = 3 gives BHost.getHostUrl() +
            // "/user/account", and each load carries the X-App-Platform header set to "android".
            assertEquals(BHost.getHostUrl() + paths[i], web.getLastLoadedUrl());
            assertEquals("android", web.getLastAdditionalHttpHeaders().get("X-App-Platform"));
            // The native header shows the tab title upper-cased, e.g. "Notifications" becomes
            // "NOTIFICATIONS".
            assertEquals(titles[i].toUpperCase(), page.getViewHeader().mTitle.getText().toString());
            for (int j = 0; j < 4; j++) {
                TextView title = tabs.getChildAt(j).findViewById(R.id.tab_title);
                // Only the clicked tab (j == i) shows #1ba1e2; the other three show #b1b1b1.
                assertEquals(Color.parseColor(i == j ? "#1ba1e2" : "#b1b1b1"), title.getCurrentTextColor());
            }
        }
    }

    @Test
    public void newerTabConfigIsStoredItsIconsCachedAndHomeRebuiltAlsoAfterARestart() throws Exception {
        // Starts the local icon server; the icon URLs in the config point at it so the app must
        // download and cache both bitmaps.
        String icons = serveIcons();
        // Two tabs: "Feed" sets its own icons, title colours, indicator name and both header
        // buttons. The second takes its title from the tab_questions string resource instead of a
        // literal, turns the native header off and asks for a search box.
        String conf = "{'cmd':'tabs_conf','tab_ver':'5','tabs':[{'title':'Feed','url':'/feed',"
                + "'normal_icon_url':'" + icons + "/n.png','selected_icon_url':'" + icons + "/s.png',"
                + "'text_color_normal':'#111111','text_color_selected':'#222222','indicator':'msgs',"
                + "'header_right_button':{'label':'New','on_click_url':'newPost()'},"
                + "'header_left_button':{'icon':'ic_back','on_click_url':'back()'}},{'text_id':" + R.string.tab_questions + ",'url':'/topics',"
                + "'native_header':false,'search_box':{'placeholder':'Find','search_url':'find'}}]}";

        ActivityController<ActivityHome> controller = Pages.startHome();
        ActivityHome old = controller.get();
        // Any page bridge can deliver tabs_conf; tab 0's page is used here.
        cmd(bridge(Pages.tab(old, 0)), "extended:" + conf);
        // The new home appears only after the config is handled, so the test polls instead of
        // asserting right away.
        awaitRecreated(controller, old);
        // The whole accepted config is kept as JSON under TabAutomator.KEY_JSON_CACHE, and its
        // tab_ver records which version is stored.
        assertEquals("5", new JSONObject(storage().getStringVal(TabAutomator.KEY_JSON_CACHE)).getString("tab_ver"));
        assertTrue(ImageCacheManager.getInstance().hasBitmap(icons + "/n.png"));
        assertTrue(ImageCacheManager.getInstance().hasBitmap(icons + "/s.png"));
        assertNewTabs(controller.get());

        // The same version again changes nothing.
        ActivityHome home = controller.get();
        // Same tab_ver "5" with a different title: home keeps the same instance and the stored
        // JSON still holds "Feed", so an equal version is ignored.
        cmd(bridge(Pages.tab(home, 0)), "extended:" + conf.replace("Feed", "Other"));
        assertSame(home, controller.get());
        assertTrue(storage().getStringVal(TabAutomator.KEY_JSON_CACHE).contains("Feed"));
        // A newer version whose tabs do not parse is not stored and does not rebuild home.
        cmd(bridge(Pages.tab(home, 0)), "extended:{'cmd':'tabs_conf','tab_ver':'6','tabs':[]}");
        // An extra lifecycle pass before checking that neither the home instance nor the stored
        // tabs changed after the empty-tabs config.
        controller.pause().resume();
        assertSame(home, controller.get());
        assertTrue(storage().getStringVal(TabAutomator.KEY_JSON_CACHE).contains("Feed"));
        // Version 10 is newer than 5.
        cmd(bridge(Pages.tab(home, 0)), "extended:" + conf.replace("'5'", "'10'"));
        awaitRecreated(controller, home);
        assertEquals("10", new JSONObject(storage().getStringVal(TabAutomator.KEY_JSON_CACHE)).getString("tab_ver"));

        // A new start reads the stored tabs and the cached icons, with the server gone.
        mServer.stop(0);
        mServer = null;
        Pages.reset();
        assertNewTabs(Pages.startHome().get());
    }

    /**
     * Polls every 20 ms for up to 10 seconds, running queued main-looper work each round, until
     * the controller holds a different activity; fails with "home recreated" if the old one is
     * still there.
     */
    private static void awaitRecreated(ActivityController<ActivityHome> controller, ActivityHome old) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; controller.get() == old && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Pages.idle();
        }
        assertNotSame("home recreated", old, controller.get());
    }

    /**
     * Checks a home built from the config sent in the tab-config test. Feed is selected at start
     * and shows #222222. The second tab set no colours, so it falls back to the default unselected
     * #b1b1b1 and shows the string resource "Questions".
     */
    private void assertNewTabs(ActivityHome home) {
        LinearLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getChildCount());
        TextView feed = tabs.getChildAt(0).findViewById(R.id.tab_title);
        TextView topics = tabs.getChildAt(1).findViewById(R.id.tab_title);
        assertEquals("Feed", feed.getText().toString());
        assertEquals("Questions", topics.getText().toString());
        assertEquals(Color.parseColor("#222222"), feed.getCurrentTextColor());
        assertEquals(Color.parseColor("#b1b1b1"), topics.getCurrentTextColor());
        BHostPageInfo feedInfo = home.mTabDefs.mSubTabs[0];
        assertNotNull(feedInfo.mIconNormalBitmap);
        // The selected tab's image must be the very bitmap held as the selected icon, not a copy.
        assertSame(feedInfo.mIconSelectedBitmap, icon(tabs.getChildAt(0)));

        ViewHeaderContainer header = Pages.tab(home, 0).getViewHeader();
        assertEquals("FEED", header.mTitle.getText().toString());
        assertShown("New", header.mRightButton);
        // The config's icon name "ic_back" resolves to the R.drawable.ic_back resource.
        assertEquals(R.drawable.ic_back, shadowOf(header.mLeftButtonImage.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, header.mLeftButtonImage.getVisibility());

        // "msgs" is Feed's indicator name, so the value 2 appears as Feed's tab badge.
        cmd(bridge(Pages.tab(home, 0)), "extended:{'cmd':'indicator','name':'msgs','value':'2'}");
        assertShown("2", tabs.getChildAt(0).findViewById(R.id.tab_text));

        tabs.getChildAt(1).performClick();
        Pages.idle();
        // Once the second tab is selected, Feed switches to its normal-icon bitmap.
        assertSame(feedInfo.mIconNormalBitmap, icon(tabs.getChildAt(0)));
        header = Pages.tab(home, 1).getViewHeader();
        // native_header false hides the whole header, while the search box still shows its
        // placeholder "Find".
        assertEquals(View.GONE, header.mHeader.getVisibility());
        assertShown("Find", header.mSearchButton);
    }

    @Test
    public void indicatorsShowOnTabsAndHeaderButtonsZeroHidesAndValuesComeBackOnResume() {
        ActivityController<ActivityHome> controller = Pages.startHome();
        ActivityHome home = controller.get();
        FragmentSinglePage first = Pages.tab(home, 0);
        // Badge of the third default tab (index 2), the tab tied to the "notify" indicator.
        TextView tabBadge = ((LinearLayout) home.findViewById(R.id.tabs)).getChildAt(2).findViewById(R.id.tab_text);
        TextView buttonBadge = first.getViewHeader().mNotiRight;

        // The right button must exist before the indicator is sent, so its badge (mNotiRight)
        // shows the value too.
        cmd(bridge(first), INBOX_BUTTON);
        cmd(bridge(first), "extended:{'cmd':'indicator','name':'notify','value':'5'}");
        assertShown("5", tabBadge);
        assertShown("5", buttonBadge);

        // A count of "0" hides both badges instead of showing "0".
        bridge(first).onNotifCountChanged("0");
        Pages.idle();
        assertEquals(View.GONE, tabBadge.getVisibility());
        assertEquals(View.GONE, buttonBadge.getVisibility());
        bridge(first).onNotifCountChanged("3");
        Pages.idle();
        assertShown("3", tabBadge);

        // A page of another screen changes the value: its header shows it, and home shows it on resume.
        Pages.shadow(Pages.webView(first)).followLink(BHost.getHostUrl() + "/questions/12");
        controller.pause();
        ActivitySinglePage single = Pages.startNext(home, ActivitySinglePage.class).get();
        controller.stop();
        cmd(bridge(single), INBOX_BUTTON);
        cmd(bridge(single), "extended:{'cmd':'indicator','name':'notify','value':'9'}");
        assertShown("9", single.getViewHeader().mNotiRight);
        // Home is stopped, so its tab badge keeps the older value 3 while the other screen shows
        // 9.
        assertShown("3", tabBadge);

        // Coming back to the front, home picks up the value 9 set on the other screen.
        controller.restart().resume();
        Pages.idle();
        assertShown("9", tabBadge);
        bridge(first).onNotifCountChanged("4");
        // The value 4 is checked after a pause/resume cycle of home.
        controller.pause().resume();
        Pages.idle();
        assertShown("4", tabBadge);
    }

    @Test
    public void pageInitHandsThePageTheInstallationId() throws Exception {
        FragmentSinglePage page = Pages.tab(Pages.startHome().get(), 0);
        bridge(page).onPageInit();
        Pages.idle();

        // Only the last script run in the tab's WebView is checked; it must be the
        // onInstallationId callback with a Base64 JSON argument.
        List<String> scripts = Pages.shadow(Pages.webView(page)).getScripts();
        Matcher call = Pattern.compile("BApp\\.onAppCallbackBase64Json\\('onInstallationId','(.+)'\\);")
                .matcher(scripts.get(scripts.size() - 1));
        assertTrue(scripts.toString(), call.matches());
        // The captured group is Base64-decoded as UTF-8 JSON; with no push token available in the
        // test, deviceToken is JSON null while installId matches the Firebase instance id.
        JSONObject data = new JSONObject(new String(Base64.decode(call.group(1), Base64.DEFAULT), UTF_8));
        assertEquals(FirebaseInstanceId.getInstance().getId(), data.getString("installId"));
        assertTrue(data.isNull("deviceToken"));
        assertEquals("1", data.getString("provider"));
    }

    @Test
    public void userIdIsKeptTrimmedAcrossRestartsAndUpgradeFlagHoldsOnlyOnTheFirstStartOfAVersion() throws Exception {
        BApplication app = (BApplication) RuntimeEnvironment.getApplication();
        // A fresh test application has no stored version code, so its first start counts as new.
        assertTrue(app.isNewInstallOrUpgrade());

        // Surrounding spaces are dropped, so " u42 " is kept as "u42".
        bridge(Pages.tab(Pages.startHome().get(), 0)).setUserId(" u42 ");
        assertEquals("u42", app.getCurrentUserId());
        BApplication restarted = restart();
        assertEquals("u42", restarted.getCurrentUserId());
        assertFalse(restarted.isNewInstallOrUpgrade());

        // Storing a version code one below APP_CODE_BASE makes the next start look like an
        // upgrade; that start stores the current code, so the start after it no longer does.
        storage().setIntVal("app_vercode", BApplication.APP_CODE_BASE - 1);
        assertTrue(restart().isNewInstallOrUpgrade());
        assertFalse(restart().isNewInstallOrUpgrade());
    }

    /** A new start of the application on the same stored data. */
    private static BApplication restart() throws Exception {
        // attachBaseContext is protected on ContextWrapper, so it is called through reflection. It
        // binds the new instance to the running application's base context, and onCreate then
        // reads the same stored data.
        BApplication app = new BApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
        return app;
    }

    private static SimpleStorage storage() {
        // A new SimpleStorage over the application context on each call, used to read or change
        // what the app itself stored.
        return new SimpleStorage(RuntimeEnvironment.getApplication());
    }

    private static Bitmap icon(View tab) {
        // The cast fails with ClassCastException if the tab image is not a BitmapDrawable, e.g. a
        // vector or resource drawable.
        return ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.tab_image)).getDrawable()).getBitmap();
    }

    /** Serves a small PNG at every path; returns the server's base URL. */
    private String serveIcons() throws Exception {
        mServer = Pages.servePng();
        // Base URL on the loopback address with the port the server is bound to; icon paths are
        // appended to it.
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }
}
