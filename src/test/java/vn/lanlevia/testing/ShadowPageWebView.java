package vn.lanlevia.testing;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, except that "javascript:" URLs run scripts as a real WebView does: they
 * are recorded and leave the page's URL alone. Registered for every test in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    @RealObject
    private WebView mWebView;

    private final List<String> mScripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            mScripts.add(url.substring("javascript:".length()));
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    /** The scripts run on the page, in order, without their "javascript:" prefix. */
    public List<String> getScripts() {
        return mScripts;
    }

    /** The page follows a link: the WebViewClient decides; true when the app took it over. */
    public boolean followLink(String url) {
        return getWebViewClient().shouldOverrideUrlLoading(mWebView, url);
    }

    /** The current page has finished loading. */
    public void finishLoading() {
        getWebViewClient().onPageFinished(mWebView, mWebView.getUrl());
    }
}
