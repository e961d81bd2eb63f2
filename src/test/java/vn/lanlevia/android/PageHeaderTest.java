/*
 * Robolectric tests that drive a page's header and related screen features by sending bridge
 * command strings, either "name:arg:arg" or "extended:" followed by JSON, and then checking the
 * header views, the scripts and URLs the WebView shadow recorded, the dialogs shown and the
 * intents started. Each test calls Pages.reset() first and gets its page from ActivitySinglePage
 * or from the first tab fragment of ActivityHome. Only the icon-download check starts a local HTTP
 * server; it keeps that server in mServer so tearDown can stop it.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanlevia.testing.Pages.assertShown;
import static vn.lanlevia.testing.Pages.bridge;
import static vn.lanlevia.testing.Pages.cmd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bacsi.bibabo.R;
import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.BWebAppBridge;
import vn.lanlevia.android.ui.FragmentSinglePage;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.testing.Pages;

@RunWith(RobolectricTestRunner.class)
public class PageHeaderTest {

    private static final String HOST = BHost.getHostUrl();
    private static final String APK = "https://cdn.example/app.apk";
    private static final String STORE = "market://details?id=bacsi.bibabo";

    /**
     * Stays null unless serveIcon ran in the current test.
     */
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            // A delay of zero closes the server at once, without waiting for open exchanges.
            mServer.stop(0);
        }
    }

    @Test
    public void headerButtonsShowTextIconOrDownloadedIconAndRunTheirActions() throws Exception {
        ActivitySinglePage page = singlePage();
        ViewHeaderContainer header = page.getViewHeader();
        BWebAppBridge bridge = bridge(page);

        // The label after the first colon goes on the text button, and the rest is the script that
        // runs when it is clicked; lastScript shows that "send()" was evaluated.
        cmd(bridge, "showbutton:Send:send()");
        assertShown("Send", header.mRightButton);
        header.mRightButton.performClick();
        assertEquals("send()", lastScript(page));
        cmd(bridge, "hidebutton:");
        assertEquals(View.GONE, header.mRightButton.getVisibility());

        // A drawable name in the label slot shows the image button instead; getCreatedFromResId
        // proves the drawable came from R.drawable.ic_add.
        cmd(bridge, "rightbutton:ic_add:add()");
        assertEquals(View.VISIBLE, header.mRightButtonImage.getVisibility());
        assertEquals(R.drawable.ic_add, shadowOf(header.mRightButtonImage.getDrawable()).getCreatedFromResId());
        header.mRightButtonImage.performClick();
        assertEquals("add()", lastScript(page));

        cmd(bridge, "leftbutton:Menu:menu()");
        assertShown("Menu", header.mLeftButton);
        header.mLeftButton.performClick();
        assertEquals("menu()", lastScript(page));

        cmd(bridge, "leftbutton:ic_back:http://127.0.0.1:8080/questions/7");
        assertEquals("http://127.0.0.1:8080/questions/7", header.mLeftButtonInfo.mOnClickUrl);
        cmd(bridge, "rightbutton:https://cdn.example:8443/go.png:" + HOST + "/questions/3");
        assertEquals("https://cdn.example:8443/go.png", header.mRightButtonInfo.mIconUrl);
        header.mRightButtonImage.performClick();
        assertEquals(HOST + "/questions/3", Pages.shadow(Pages.webView(page)).getLastLoadedUrl());

        // The icon load runs at once, on this thread, instead of on AsyncTask's pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Because an icon is given, the text button stays GONE even though a label is set, and the
        // downloaded bitmap must be the very object stored in mIconBitmap, not just an equal copy.
        cmd(bridge, "extended:{'cmd':'show_right_button','label':'Go','icon':'" + serveIcon()
                + "','on_click_url':'" + HOST + "/questions/2'}");
        assertEquals(View.GONE, header.mRightButton.getVisibility());
        assertSame(header.mRightButtonInfo.mIconBitmap, ((BitmapDrawable) header.mRightButtonImage.getDrawable()).getBitmap());
        header.mRightButtonImage.performClick();
        assertEquals(HOST + "/questions/2", Pages.shadow(Pages.webView(page)).getLastLoadedUrl());

        cmd(bridge, "extended:{'cmd':'hide_right_button'}");
        cmd(bridge, "extended:{'cmd':'hide_left_button'}");
        assertEquals(View.GONE, header.mRightButtonImage.getVisibility());
        assertEquals(View.GONE, header.mLeftButton.getVisibility());
        // performClick fires the listener even on a GONE view; the left button's default action
        // ends the activity once the looper has run.
        header.mLeftButton.performClick();
        Pages.idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void titleAndHeaderCommandsOnASinglePageAndATabPage() {
        ActivitySinglePage page = singlePage();
        ViewHeaderContainer header = page.getViewHeader();
        // The title is set while the header is hidden and must still read "Hello".
        cmd(bridge(page), "settitle:Hello");
        cmd(bridge(page), "header:hide");
        assertEquals("Hello", header.mTitle.getText().toString());
        assertEquals(View.GONE, header.mHeader.getVisibility());
        cmd(bridge(page), "header:show");
        assertEquals(View.VISIBLE, header.mHeader.getVisibility());

        // The same header:hide and header:show commands are repeated on the first tab fragment of
        // the home screen.
        FragmentSinglePage tab = Pages.tab(Pages.startHome().get(), 0);
        cmd(bridge(tab), "header:hide");
        assertEquals(View.GONE, tab.getViewHeader().mHeader.getVisibility());
        cmd(bridge(tab), "header:show");
        assertEquals(View.VISIBLE, tab.getViewHeader().mHeader.getVisibility());
    }

    @Test
    public void searchBoxRunsItsScriptsOrOpensItsUrlAndHidingItRestoresTheTitle() {
        ActivityHome home = Pages.startHome().get();
        FragmentSinglePage tab = Pages.tab(home, 0);
        ViewHeaderContainer header = tab.getViewHeader();
        List<String> scripts = Pages.shadow(Pages.webView(tab)).getScripts();

        // placeholder labels the search button, preset fills the query, on_input_js receives the
        // raw query, search_url is called as a function with the form-encoded query, on_cancel_js
        // runs on close, and clear_on_submit empties the box.
        cmd(bridge(tab), "extended:{'cmd':'show_search_box','placeholder':'Find','preset':'flu',"
                + "'search_url':'doSearch','on_input_js':'typed','on_cancel_js':'cancelled()','clear_on_submit':true}");
        assertEquals(View.GONE, header.mTitle.getVisibility());
        assertShown("Find", header.mSearchButton);
        header.mSearchButton.performClick();
        assertEquals(View.VISIBLE, header.mSearchView.getVisibility());
        assertEquals("flu", header.mSearchView.getQuery().toString());
        header.mSearchView.setQuery("a b", true);
        // A query of "a b" reaches the input script quoted as "a b", and the search function as
        // "a+b".
        assertTrue(scripts.contains("typed(\"a b\")"));
        assertTrue(scripts.contains("doSearch(\"a+b\")"));
        assertEquals("", header.mSearchView.getQuery().toString());
        // The close button is found by the framework's own id, because the SearchView builds it
        // internally.
        header.mSearchView.findViewById(header.mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null)).performClick();
        assertEquals("cancelled()", scripts.get(scripts.size() - 1));

        // With no other keys, the script is run exactly as "go(1)", with no query appended.
        cmd(bridge(tab), "extended:{'cmd':'show_search_box','search_url':'go(1)'}");
        header.mSearchView.setQuery("x", true);
        assertEquals("go(1)", scripts.get(scripts.size() - 1));

        // A search_url on HOST opens a new screen rather than running a script: "flu & cold #2" is
        // form-encoded to "flu+%26+cold+%232" (space to +, & to %26, # to %23) and appended, and
        // the result is passed as the "url" extra.
        cmd(bridge(tab), "extended:{'cmd':'show_search_box','search_url':'" + HOST + "/search?q='}");
        header.mSearchView.setQuery("flu & cold #2", true);
        Pages.idle();
        assertEquals(HOST + "/search?q=flu+%26+cold+%232", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

        cmd(bridge(tab), "extended:{'cmd':'hide_search_box'}");
        assertEquals(View.VISIBLE, header.mTitle.getVisibility());
        assertEquals(View.GONE, header.mSearchButton.getVisibility());
    }

    @Test
    public void tappingASubHeaderTabLoadsItsUrlAndHighlightsIt() {
        // Single quotes keep the JSON readable here; they are turned into double quotes before
        // storing, so the home screen builds its first tab with three header tabs from this cache.
        String subTabs = "{'tab_ver':'1','tabs':[{'title':'Topics','url':'/topics','header_tabs':[{'title':'Hot',"
                + "'url':'" + HOST + "/topics#hot'},{'title':'New','url':'" + HOST + "/topics#new'},{'title':'Top',"
                + "'url':'" + HOST + "/topics#top'}]}]}";
        new SimpleStorage(RuntimeEnvironment.getApplication())
                .setStringVal(TabAutomator.KEY_JSON_CACHE, subTabs.replace('\'', '"'));
        FragmentSinglePage tab = Pages.tab(Pages.startHome().get(), 0);
        ViewHeaderContainer header = tab.getViewHeader();
        WebView webView = Pages.webView(tab);
        // At start the first header tab's URL is loaded and item 0 is highlighted.
        assertEquals(HOST + "/topics#hot", Pages.shadow(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, header.mThirdLayer.getVisibility());
        TextView[] items = {header.mHeaderItem1, header.mHeaderItem2, header.mHeaderItem3};
        assertEquals("Top", items[2].getText().toString());
        assertHighlighted(0, items);

        items[2].performClick();
        Pages.idle();
        assertEquals(HOST + "/topics#top", Pages.shadow(webView).getLastLoadedUrl());
        assertHighlighted(2, items);
    }

    /**
     * Every item must be visible, and only the selected one may have a background, made from
     * bg_bottom_white_nine; a missing background counts as null.
     */
    private static void assertHighlighted(int selected, TextView[] items) {
        for (int i = 0; i < items.length; i++) {
            assertEquals(View.VISIBLE, items[i].getVisibility());
            // Boxing the id with Integer.valueOf makes this assertEquals(Object, Object), so the
            // resource id and null are compared in one call.
            assertEquals(i == selected ? Integer.valueOf(R.drawable.bg_bottom_white_nine) : null,
                    items[i].getBackground() == null ? null : shadowOf(items[i].getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void keyboardZoomAndForceLoadCommandsActOnATabPage() {
        ActivityHome home = Pages.startHome().get();
        FragmentSinglePage tab = Pages.tab(home, 0);
        // The shadowed InputMethodManager records whether the soft keyboard is showing, which the
        // keyboard commands toggle.
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) home.getSystemService(InputMethodManager.class));
        WebView webView = Pages.webView(tab);

        cmd(bridge(tab), "keyboard:show");
        assertTrue(keyboard.isSoftInputVisible());
        cmd(bridge(tab), "keyboard:hide");
        assertFalse(keyboard.isSoftInputVisible());

        // zoom turns on the built-in zoom controls, zoom_ui controls whether they are drawn, and
        // force_load loads the given URL at once.
        cmd(bridge(tab), "extended:{'cmd':'zoom','value':'enable'}");
        cmd(bridge(tab), "extended:{'cmd':'zoom_ui','value':'disable'}");
        cmd(bridge(tab), "extended:{'cmd':'force_load','value':'" + HOST + "/forced'}");
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        assertFalse(webView.getSettings().getDisplayZoomControls());
        assertEquals(HOST + "/forced", Pages.shadow(webView).getLastLoadedUrl());
    }

    @Test
    public void askUpgradeShowsADialogWhoseGoOpensTheApkElseTheStoreUrl() {
        ActivitySinglePage page = singlePage();
        BWebAppBridge bridge = bridge(page);
        // Without apk_url or store_url there is nothing to open, so no dialog appears.
        cmd(bridge, "extended:{'cmd':'ask_upgrade','title':'T'}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no title, message or required key, the dialog falls back to "New version" and
        // update_message, cannot be cancelled, and hides its negative button.
        cmd(bridge, "extended:{'cmd':'ask_upgrade','apk_url':'" + APK + "','store_url':'" + STORE + "'}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        assertEquals(page.getString(R.string.update_message), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        Intent go = shadowOf(page).getNextStartedActivity();
        // Action and data are joined into one string, so a failure shows both; apk_url wins over
        // store_url, and the page finishes afterwards.
        assertEquals(Intent.ACTION_VIEW + " " + APK, go.getAction() + " " + go.getDataString());
        assertTrue(page.isFinishing());

        // required false makes the dialog cancelable and shows "Later"; with only store_url, Go
        // opens the store link.
        cmd(bridge, "extended:{'cmd':'ask_upgrade','title':'T','message':'M','store_url':'" + STORE + "','required':false}");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle().toString());
        assertEquals("M", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        assertShown("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        assertEquals(STORE, shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOpensTheSendChooserWithTextSubjectAndPackage() {
        ActivitySinglePage page = singlePage();
        // The url becomes the shared text, text becomes the subject, and package limits the share
        // target.
        cmd(bridge(page), "extended:{'cmd':'share','url':'" + HOST
                + "/questions/1','text':'Look','package':'com.example.chat'}");

        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(HOST + "/questions/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.example.chat", send.getPackage());
    }

    private static ActivitySinglePage singlePage() {
        // Opens a single page on HOST/questions/1 and returns the running activity.
        return Pages.start(ActivitySinglePage.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivitySinglePage.class).putExtra("url", HOST + "/questions/1")).get();
    }

    private static String lastScript(ActivitySinglePage page) {
        // Expects at least one script to have been evaluated; the last one is the result of the
        // most recent click or command.
        List<String> scripts = Pages.shadow(Pages.webView(page)).getScripts();
        return scripts.get(scripts.size() - 1);
    }

    /** Serves a small PNG; returns its URL. */
    private String serveIcon() throws Exception {
        mServer = Pages.servePng();
        // The port is read back from the bound address, so the URL always points at the server
        // just started.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/icon.png";
    }
}
