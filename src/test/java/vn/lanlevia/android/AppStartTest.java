/*
 * Starts the home screen under Robolectric and checks that four tabs appear, with the first titled
 * Home, and that the first tab's WebView loads the host root with the app's platform and version
 * headers.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import bacsi.bibabo.R;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.FragmentSinglePage;
import vn.lanlevia.configs.BHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void homeShowsTheDefaultTabsAndLoadsTheFirstWithAppHeaders() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Idling the main looper runs the work that setup posted, so the tabs and the first page
        // load exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getChildCount());
        assertEquals("Home", ((TextView) tabs.getChildAt(0).findViewById(R.id.tab_title)).getText().toString());

        FragmentSinglePage first = (FragmentSinglePage) home.getSupportFragmentManager().getFragments().get(0);
        ShadowWebView webView = shadowOf(first.getViewHolder().mWebView);
        assertEquals(BHost.getHostUrl() + "/", webView.getLastLoadedUrl());
        assertEquals("android", webView.getLastAdditionalHttpHeaders().get("X-App-Platform"));
        // The version header carries the package's version name, expected here to be 3.8.
        assertEquals("3.8", webView.getLastAdditionalHttpHeaders().get("X-App-Version"));
    }
}
