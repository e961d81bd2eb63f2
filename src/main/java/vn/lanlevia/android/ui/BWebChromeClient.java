/*
 * Handles the browser-side events of a WebView: load progress, alert() calls, file picking and
 * console output. Progress goes to the page's ViewPageContainer when there is one, otherwise to
 * the host activity. File requests become an ACTION_GET_CONTENT chooser intent that the activity
 * launches. Console errors of chosen kinds are reported to the app's event tracking.
 */
package vn.lanlevia.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import bacsi.bibabo.R;

import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.utils.Logger;

public class BWebChromeClient extends WebChromeClient {

    public static final String TAG = "BWebChromeClient";

    /**
     * May be null, in which case progress goes to the host activity instead.
     */
    private ViewPageContainer mWebClientListener;
    private BaseActivity mHostActivity;

    public BWebChromeClient(BaseActivity activity, ViewPageContainer webClientListener) {
        super();

        mHostActivity = activity;
        mWebClientListener = webClientListener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mWebClientListener != null) {
            mWebClientListener.onPageLoadProgress(view, newProgress);
        } else if (mHostActivity != null) {
            // This branch runs only when the container is null, so the activity gets a null
            // holder.
            mHostActivity.onPageLoadProgress(view, mWebClientListener, newProgress);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog cannot be cancelled, so OK is the only way to close it, and OK calls
        // result.confirm(), which lets the page's alert() return.
        new AlertDialog.Builder(mHostActivity)
                .setTitle(R.string.dialog_title_alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();

        // Returning true tells the WebView the app shows the alert itself, so its own dialog is
        // not shown.
        return true;
    }

    /**
     * The three openFileChooser overloads are not overrides; each builds the same openable
     * GET_CONTENT chooser and passes the callback to the activity. acceptType and capture are
     * never read.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        Logger.e(TAG, "openFileChooser 1");
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        if (mHostActivity != null) {
            mHostActivity.onOpenFileChooser(uploadMsg, Intent.createChooser(i, "File Chooser"));
        }
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        Logger.e(TAG, "openFileChooser 2");
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Unlike the other overloads, this one offers every MIME type rather than images only.
        i.setType("*/*");

        if (mHostActivity != null) {
            mHostActivity.onOpenFileChooser(uploadMsg, Intent.createChooser(i, "File Chooser"));
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Logger.e(TAG, "openFileChooser 3");
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        if (mHostActivity != null) {
            mHostActivity.onOpenFileChooser(uploadMsg, Intent.createChooser(i, "File Chooser"));
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Logger.e(TAG, "openFileChooser for Lollipop");
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        if (mHostActivity != null) {
            mHostActivity.onOpenFileChooserLollipop(filePathCallback, Intent.createChooser(i, "File Chooser"));
        }

        // Returns true even when there is no activity, which tells the WebView that
        // filePathCallback now belongs to the app.
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Passes the message to the three-argument overload so there is one place that logs and
        // tracks it. Returning true marks the message as handled.
        onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId());
        return true;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Logger.e(TAG, "File: " + sourceID + " at: " + lineNumber + " ->: " + message);
        // Only messages starting with "ReferenceError" or "Uncaught" are tracked, labelled
        // "source:line", for example "app.js:42".
        if (message != null && (message.startsWith("ReferenceError") || message.startsWith("Uncaught"))) {
            mHostActivity.mApp.trackEvent("Javascript Error", sourceID + ":" + lineNumber, message);
        }
    }
}
