/*
 * Connects one WebView's page to the native app in both directions. Methods marked
 * @JavascriptInterface are called by page script and hand their work to AppController, to the host
 * fragment or activity, or to the ViewPageContainer stored as the WebView's tag. The other public
 * methods push native events back by loading "javascript:" URLs that call functions on the page's
 * BApp object, mostly with a Base64 payload. Web socket events go through only while
 * mDeliverWebSocketEvents is true. A script parked in mWaitExecution runs only when
 * checkExecutePendingJS is called.
 */
package vn.lanlevia.android.ui;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanlevia.android.AppController;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.utils.Logger;
import vn.lanlevia.utils.Utils;

public class BWebAppBridge {
    private static final String TAG = "BWebAppBridge";

    private BaseActivity mHostActivity;
    /**
     * May be null; doRetry checks it before asking the fragment to retry.
     */
    private BaseFragment mHostFragment;
    private AppController mAppController;

    private WebView mWebview;
    /**
     * Script held back for later; checkExecutePendingJS runs it once and then clears it.
     */
    public String mWaitExecution = null;

    /**
     * Starts false, so every web socket event is dropped until something sets this.
     */
    public boolean mDeliverWebSocketEvents = false;

    public BWebAppBridge(BaseActivity hostActivity, BaseFragment hostFragment, AppController appController, WebView view) {
        this.mHostActivity = hostActivity;
        this.mHostFragment = hostFragment;
        this.mAppController = appController;
        this.mWebview = view;
    }

    @JavascriptInterface
    public void onPageInit() {
        Logger.e(TAG, "onPageInit");
        // The WebView's tag is expected to hold its ViewPageContainer; any other tag, or none, is
        // ignored.
        Object tag = mWebview.getTag();
        if (tag != null && tag instanceof ViewPageContainer) {
            ((ViewPageContainer) tag).onBridgeConnected();
        }
    }

    @JavascriptInterface
    public void dump(String msg) {
        Logger.e(TAG, "Client dump");
    }

    @JavascriptInterface
    public String getDeviceOS() {
        Logger.e(TAG, "getDeviceOS");
        return "android";
    }

    @JavascriptInterface
    public void setUserId(String userId) {
        Logger.e(TAG, "setUserId:" + userId);
        mAppController.setUserId(mWebview, userId);
    }

    @JavascriptInterface
    public boolean getBooleanConfig(String name) {
        return true;
    }

    @JavascriptInterface
    public String getStringConfig(String scope) {
        return "";
    }

    @JavascriptInterface
    public void executeCommand(String command) {
        Logger.e(TAG, "executeCommand:" + command);
        // Splits at the first colon only, so "share:a:b" gives cmd "share" and data "a:b". A
        // command with no colon, or one that starts with a colon (indexOf 0), is dropped.
        int indexOf = command.indexOf(':');
        if (indexOf > 0) {
            String cmd = command.substring(0, indexOf);
            String data = command.substring(indexOf + 1);
            Logger.e(TAG, "executeCommand:" + cmd + " -> " + data);
            mAppController.executeJsCommand(mHostActivity, mHostFragment, mWebview, this, cmd, data);
        }
    }

    @JavascriptInterface
    public void onNotifCountChanged(String count) {
        Logger.e(TAG, "onNotifCountChanged:" + count);
        mAppController.onNotifCountChanged(count);
    }

    @JavascriptInterface
    public void doRetry() {
        Logger.e(TAG, "doRetry:");

        // Tries the fragment, then the activity, then the page container, and stops at the first
        // one that reports it handled the retry.
        boolean b = false;
        if (mHostFragment != null) {
            b = mHostFragment.onRetryLoadPage();
        }
        if (b) return;

        if (mHostActivity != null) {
            b = mHostActivity.onRetryLoadPage();
        }
        if (b) return;

        Object tag = mWebview.getTag();
        if (tag != null && tag instanceof ViewPageContainer) {
            ((ViewPageContainer) tag).retry();
        }
    }

    @JavascriptInterface
    public void pickAndUpload(String type, String title, String callback) {
        Logger.e(TAG, type + ":" + title + ":" + callback);
        mHostActivity.pickAndUpload(type, title, callback, this);
    }

    public void excuteJS(String js) {
        Logger.e(TAG, "Execute: " + js);
        if (mWebview != null) {
            // Loading a "javascript:" URL runs the script in the current page; with no WebView the
            // call does nothing.
            mWebview.loadUrl("javascript:" + js);
        }
    }

    /**
     * Returns true only when a waiting script was run, so callers can tell whether anything
     * happened.
     */
    public boolean checkExecutePendingJS() {
        Logger.e(TAG, "checkExecutePendingJS: ");
        boolean executed = false;
        if (mWaitExecution != null && mWebview != null) {
            mWebview.loadUrl("javascript:" + mWaitExecution);
            mWaitExecution = null;
            executed = true;
        }
        return executed;
    }

    public void onInstallationId(String intallationId, String deviceToken) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("installId", intallationId);
        params.put("deviceToken", deviceToken);
        // The provider value is always "1"; the three keys reach the page as Base64 JSON.
        params.put("provider", "1");

        try {
            onAppCallbackBase64Json("onInstallationId", params);
        } catch (Throwable t) {

        }
    }

    public void onWebSocketMsg(String msg) {
        if (!mDeliverWebSocketEvents) return;

        try {
            Logger.e(TAG, "onWebSocketMsg:" + msg);

            // Must encode to hold UTF-8 character
            String newMsg = Base64.encodeToString(msg.getBytes("UTF-8"), Base64.NO_WRAP);
            // NO_WRAP keeps the encoding on one line, and Base64 holds only letters, digits, '+',
            // '/' and '=', so it cannot close the single-quoted JS argument.
            excuteJS("BApp.onWebSocketMsg('" + newMsg + "');");
        } catch (Throwable t) {

        }
    }

    public void onWebSocketError() {
        if (!mDeliverWebSocketEvents) return;

        try {
            Logger.e(TAG, "onWebSocketError:");
            excuteJS("BApp.onWebSocketError();");
        } catch (Throwable t) {

        }
    }

    public void onWebSocketBroken() {
        if (!mDeliverWebSocketEvents) return;

        try {
            Logger.e(TAG, "onWebSocketBroken:");
            excuteJS("BApp.onWebSocketBroken();");
        } catch (Throwable t) {

        }
    }

    public void onWebSocketLive() {
        if (!mDeliverWebSocketEvents) return;

        try {
            Logger.e(TAG, "onWebSocketLive:");
            excuteJS("BApp.onWebSocketLive();");
        } catch (Throwable t) {

        }
    }

    public void onVoiceCallEvent(String phone, String event) {
        try {
            Logger.e(TAG, "onVoiceCallEvent:");

            // The event text is Base64 of its UTF-8 bytes and the phone is escaped, so quotes and
            // non-ASCII text stay inside the single-quoted JS arguments.
            String newData = Base64.encodeToString(event.getBytes("UTF-8"), Base64.NO_WRAP);
            // Any failure, such as a null event, is swallowed and the page gets no call.
            excuteJS("BApp.onVoiceCallEvent('" + Utils.escapeJavascriptString(phone) + "','" + newData + "');");
        } catch (Throwable t) {

        }
    }

    public void onSendSmsSuccess(String to, String text) {
        onSendSmsEvent("success", to, text, "");
    }

    public void onSendSmsCancel(String to, String text) {
        onSendSmsEvent("cancel", to, text, "");
    }

    public void onSendSmsManual(String to, String text) {
        onSendSmsEvent("manual", to, text, "");
    }

    public void onSendSmsFailed(String to, String text, String msg) {
        onSendSmsEvent("failed", to, text, msg);
    }

    private void onSendSmsEvent(String event, String to, String text, String msg) {
        // Fallback payload holding only the event name, used if building the full JSON object
        // fails.
        String content = "{\"event\":\"" + event + "\"}";
        try {
            JSONObject obj = new JSONObject();
            obj.put("event", event);
            obj.put("receiver", to);
            obj.put("content", text);
            obj.put("desc", msg);

            // For example, a success for "123" with text "hi" gives
            // {"event":"success","receiver":"123","content":"hi","desc":""}. Key order is whatever
            // JSONObject produces.
            content = obj.toString();
        } catch (Throwable t) {

        }

        try {
            String newContent = Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP);
            // The page gets the event name "sms" and the Base64 of the JSON text, not the raw
            // JSON.
            onAppCallback("sms", newContent);
        } catch (Throwable t) {

        }
    }

    public void onAppCallback(String eventName, String eventData) {
        try {
            Logger.e(TAG, "onAppCallback:" + eventName + ": " + eventData);
            // Both values go into the script unchanged; the callers in this class pass either a
            // fixed name or Base64 text as data.
            excuteJS("BApp.onAppCallback('" + eventName + "','" + eventData + "');");
        } catch (Throwable t) {

        }
    }

    public void onAppCallbackBase64Json(String eventName, HashMap<String, String> params) {
        try {
            JSONObject json = new JSONObject();

            // Copies each map entry into a JSON object, then hands it to the JSONObject overload
            // for encoding and delivery.
            for (String key : params.keySet()) {
                json.put(key, params.get(key));
            }

            onAppCallbackBase64Json(eventName, json);
        } catch (JSONException e) {

        }
    }

    public void onAppCallbackBase64Json(String eventName, JSONObject dataObj) {
        try {
            // The JSON text is turned into UTF-8 bytes and then Base64, so the page must decode
            // the Base64 and then the UTF-8 to read it.
            String newContent = Base64.encodeToString(dataObj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            Logger.e(TAG, "onAppCallbackBase64Json:" + eventName + ": " + newContent);
            excuteJS("BApp.onAppCallbackBase64Json('" + eventName + "','" + newContent + "');");
        } catch (Throwable t) {

        }
    }
}
