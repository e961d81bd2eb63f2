/*
 * Hosts one web page container in a screen of its own and ties it to the app's shared services for
 * the screen's lifetime. onCreate builds the container from the start URL and the intent extras,
 * adds it to the step pool, and puts a header with a back button over it; onDestroy pops that step
 * again. While resumed, the screen listens to the web socket and the voice call manager and
 * forwards their events to the page's bridge, and onPause detaches both. Header calls from the
 * page go straight to the header container.
 */
package vn.lanlevia.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import vn.lanlevia.android.model.StepPool;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.network.VoiceCallListener;
import vn.lanlevia.network.VoiceCallManager;
import vn.lanlevia.network.WebSocket;
import vn.lanlevia.network.WebSocketListener;

/**
 * One page in its own screen, with a header whose left button goes back. Reads the extras "url",
 * "runjs", "transaction", "external_link" and the opener's step id.
 */
public class ActivitySinglePage extends BaseActivity implements WebSocketListener, VoiceCallListener {
    public static final String TAG = "ActivitySinglePage";

    public ViewPageContainer mViewPageContainer;
    protected ViewHeaderContainer mViewHeaderContainer;

    /** Set for pages off the host: their links then load in place. */
    public boolean mRenderingExternalLink = false;
    /** While set, Back does not leave the page. */
    public boolean mTransactionWindow = false;
    /**
     * Set by setFinishOnNextResume; the next onResume then finishes the screen instead of showing
     * the page.
     */
    private boolean mFinishOnNextResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both flags come from the intent and are false when the extra is absent.
        mRenderingExternalLink = intent.getBooleanExtra("external_link", false);
        mTransactionWindow = intent.getBooleanExtra("transaction", false);

        // getStartUrl is read here, so an override such as the login page's decides what loads
        // first.
        mViewPageContainer = new ViewPageContainer(this, null, getStartUrl());
        // Joins the step pool as a tab page does, so "close" commands reach the page that opened
        // this one.
        mViewPageContainer.mPrevStepId = StepPool.getStepInfoId(intent.getExtras());
        // The returned step info holds the id that onDestroy pops, so the step stays in the pool
        // for as long as the screen exists.
        mViewPageContainer.mStepInfo = mAppController.getStepPool().addStep(mViewPageContainer);
        setContentView(mViewPageContainer.getView());

        mViewHeaderContainer = new ViewHeaderContainer(this, mViewPageContainer, mViewPageContainer.getView());
        mViewHeaderContainer.showLeftButton(ButtonInfo.getDefaultBackButton());

        // A "runjs" extra is queued on the container rather than run now; onPageFinished later
        // lets the bridge run it.
        String runJs = intent.getStringExtra("runjs");
        if (runJs != null) {
            mViewPageContainer.setExecutionOnVisible(runJs);
        }
    }

    protected String getStartUrl() {
        return getIntent().getStringExtra("url");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The internal broadcast receiver is live only between onStart and onStop.
        registerInternalBroadcastReceiver(3);
    }

    @Override
    protected void onStop() {
        unregisterInternalBroadcastReceiver();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here skips onGoVisible and the listener registration, so a screen that is
        // about to close never takes web socket or call events.
        if (mFinishOnNextResume) {
            askFinish();
            return;
        }
        mViewPageContainer.onGoVisible();
        // Registration happens on every resume and is undone in onPause, so only a resumed screen
        // receives these events.
        WebSocket.getInstance().addWebSocketListener(this, mApp.getCurrentUserId());
        VoiceCallManager.getInstance(this).setVoiceCallListener(this);
    }

    @Override
    protected void onPause() {
        WebSocket.getInstance().removeWebSocketListener(this);
        VoiceCallManager.getInstance(this).removeVoiceCallListener(this);
        mViewPageContainer.onGoInvisible();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The step is popped by the id it was added under, before the container is finished.
        mAppController.getStepPool().popStepWithId(mViewPageContainer.mStepInfo.mStepId);
        mViewPageContainer.finish();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mTransactionWindow) {
            return;
        }
        // askFinish is the one exit path, used both by Back and by a finish pending on resume.
        askFinish();
    }

    /**
     * The "runjs" script waits until the page has loaded.
     */
    @Override
    public void onPageFinished(WebView view, ViewPageContainer vpc, String url) {
        super.onPageFinished(view, vpc, url);
        // After the base handling, the bridge gets a chance to run scripts queued for this page,
        // such as the "runjs" extra.
        mViewPageContainer.mWebAppBridge.checkExecutePendingJS();
    }

    public String getUrl() {
        return mViewPageContainer.getUrl();
    }

    public ViewPageContainer getViewPageContainer() {
        return mViewPageContainer;
    }

    public void setFinishOnNextResume() {
        mFinishOnNextResume = true;
    }

    @Override
    public ViewHeaderContainer getViewHeader() {
        return mViewHeaderContainer;
    }

    @Override
    public void showLeftButton(ButtonInfo buttonInfo) {
        mViewHeaderContainer.showLeftButton(buttonInfo);
    }

    @Override
    public void hideLeftButton() {
        mViewHeaderContainer.hideLeftButton();
    }

    @Override
    public void showRightButton(ButtonInfo buttonInfo) {
        mViewHeaderContainer.showRightButton(buttonInfo);
    }

    @Override
    public void hideRightButton() {
        mViewHeaderContainer.hideRightButton();
    }

    @Override
    public void setTitle(String title) {
        mViewHeaderContainer.setTitle(title);
    }

    @Override
    public void controlHeader(boolean visible) {
        if (visible) {
            mViewHeaderContainer.showHeader();
        } else {
            mViewHeaderContainer.hideHeader();
        }
    }

    @Override
    public boolean onRetryLoadPage() {
        // The page container retries itself.
        return false;
    }

    @Override
    public void onInstallationIdAvailable(String installationId, String deviceToken) {
        mViewPageContainer.mWebAppBridge.onInstallationId(installationId, deviceToken);
    }

    @Override
    public void onIndicatorChanged(String key, String value) {
        // shouldUpdateIndicatorUI may drop an update; otherwise each header button whose indicator
        // key matches gets the new value.
        if (!shouldUpdateIndicatorUI(key, value)) {
            return;
        }
        ButtonInfo left = mViewHeaderContainer.mLeftButtonInfo;
        // A button is shown again after its value changes so the header redraws it; both buttons
        // are checked, so one key can update both.
        if (left != null && key.equals(left.mIndicator)) {
            left.mIndicatorValue = value;
            mViewHeaderContainer.showLeftButton(left);
        }
        ButtonInfo right = mViewHeaderContainer.mRightButtonInfo;
        if (right != null && key.equals(right.mIndicator)) {
            right.mIndicatorValue = value;
            mViewHeaderContainer.showRightButton(right);
        }
    }

    @Override
    public boolean isCurrentVisibleFragment(BaseFragment fragment, int pageIndex) {
        // The screen holds only one page, so every fragment counts as the visible one.
        return true;
    }

    @Override
    public void onWebSocketLive() {
        // Each web socket and voice call event is posted to the UI thread before the bridge sees
        // it, whatever thread the callback arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPageContainer.mWebAppBridge.onWebSocketLive();
            }
        });
    }

    @Override
    public void onWebSocketMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPageContainer.mWebAppBridge.onWebSocketMsg(message);
            }
        });
    }

    @Override
    public void onWebSocketBroken() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPageContainer.mWebAppBridge.onWebSocketBroken();
            }
        });
    }

    @Override
    public void onWebSocketError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPageContainer.mWebAppBridge.onWebSocketError();
            }
        });
    }

    @Override
    public void onVoiceCallOutgoingFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed outgoing call is reported to the page as the "callout_failed" event
                // with an empty payload.
                mViewPageContainer.mWebAppBridge.onVoiceCallEvent("callout_failed", "");
            }
        });
    }
}
