/*
 * Callbacks through which a fragment gets its pages' load events, each with the ViewPageContainer
 * that holds the WebView.
 */
package vn.lanlevia.android.ui;

import android.webkit.WebView;

import vn.lanlevia.android.ui.view.ViewPageContainer;

public interface BWebClientListener {
    /**
     * The result is what the WebView client returns from shouldOverrideUrlLoading: true means the
     * app deals with the URL itself, false lets the WebView load it.
     */
    boolean onPageRequest(WebView view, ViewPageContainer holder, String url);

    void onPageFinished(WebView view, ViewPageContainer holder, String url);

    void onPageLoadProgress(WebView view, ViewPageContainer holder, int newProgress);

    void onReceivedError(WebView view, ViewPageContainer holder, int errorCode, String description, String failingUrl);
}
