/*
 * Sends a WebView's navigation, page-finished and load-error events to one of two targets. The
 * page's ViewPageContainer gets them if one was given, otherwise the host activity does. Each
 * event goes to only one of the two.
 */
package vn.lanlevia.android.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.utils.Logger;

public class BWebViewClient extends WebViewClient {
    private static final String TAG = "BWebViewClient";

    public ViewPageContainer mWebClientListener;
    public BaseActivity mHostActivity;

    public BWebViewClient(BaseActivity activity, ViewPageContainer webClientListener) {
        super();

        mHostActivity = activity;
        mWebClientListener = webClientListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.d(TAG, "shouldOverrideUrlLoading:" + url);
        // Stays false when neither target exists, so the WebView then loads the URL itself.
        boolean result = false;

        if (mWebClientListener != null) {
            result = mWebClientListener.onPageRequest(view, url);
        } else if (mHostActivity != null) {
            // In this branch the container is null, so the activity gets a null holder.
            result = mHostActivity.onPageRequest(view, mWebClientListener, url);
        }

        Logger.d(TAG, "shouldOverrideUrlLoading:" + url + " -> " + result);
        return result;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.d(TAG, "onPageFinished:" + url);

        if (mWebClientListener != null) {
            mWebClientListener.onPageFinished(view, url);
        } else if (mHostActivity != null) {
            mHostActivity.onPageFinished(view, mWebClientListener, url);
        }
        // The base implementation runs after the event has been sent on.
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Logger.e(TAG, "onReceivedError: " + errorCode + " msg: " + description + " url: " + failingUrl);

        if (mWebClientListener != null) {
            mWebClientListener.onReceivedError(view, errorCode, description, failingUrl);
        } else if (mHostActivity != null) {
            mHostActivity.onReceivedError(view, mWebClientListener, errorCode, description, failingUrl);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
