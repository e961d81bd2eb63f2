/*
 * Base for fragments that show web pages. When attached, it caches the host BaseActivity, the
 * BApplication and its AppController. Each BWebClientListener event is logged and passed to the
 * activity. Subclasses supply header controls, the page container and retry handling.
 */
package vn.lanlevia.android.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import vn.lanlevia.android.AppController;
import vn.lanlevia.android.BApplication;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.utils.Logger;

public abstract class BaseFragment extends Fragment implements BWebClientListener {
    public static final String TAG = "BaseFragment";

    protected BaseActivity mActivity;
    protected AppController mAppController;
    protected BApplication mApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both the host activity and its Application must be BaseActivity and BApplication, or the
        // casts throw ClassCastException.
        mActivity = (BaseActivity) activity;
        mApp = (BApplication)mActivity.getApplication();
        mAppController = mApp.getAppController();
    }

    /**
     * Sets the same three fields as the Activity overload, so they are filled whichever attach
     * callback runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (BaseActivity)getActivity();
        mApp = (BApplication)mActivity.getApplication();
        mAppController = mApp.getAppController();
    }

    public abstract void showLeftButton(ButtonInfo info);
    public abstract void hideLeftButton();
    public abstract void showRightButton(ButtonInfo info);
    public abstract void hideRightButton();
    public abstract void controlHeader(boolean visible);
    public abstract void setTitle(String title);
    public abstract ViewPageContainer getViewHolder();
    /**
     * Returns true when the fragment handled the retry; BWebAppBridge.doRetry then stops instead
     * of asking the activity.
     */
    public abstract boolean onRetryLoadPage();

    @Override
    public boolean onPageRequest(WebView view, ViewPageContainer holder, String url) {
        Logger.e(TAG, "onPageRequest: " + url);
        if (mActivity != null) {
            // Passes itself along so the activity knows which fragment the request came from.
            return mActivity.onPageRequest(this, view, holder, url);
        }
        // Before attach, or when there is no activity, the URL is not taken over and the WebView
        // loads it.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, ViewPageContainer holder, String url) {
        Logger.e(TAG, "onPageFinished: " + url);
        if (mActivity != null) {
            mActivity.onPageFinished(view, holder, url);
        }
    }

    @Override
    public void onPageLoadProgress(WebView view, ViewPageContainer holder, int newProgress) {
        Logger.e(TAG, "onPageLoadProgress: ");
        if (mActivity != null) {
            mActivity.onPageLoadProgress(view, holder, newProgress);
        }
    }

    @Override
    public void onReceivedError(WebView view, ViewPageContainer holder, int errorCode, String description, String failingUrl) {
        Logger.e(TAG, "onReceivedError: ");
        if (mActivity != null) {
            mActivity.onReceivedError(view, holder, errorCode, description, failingUrl);
        }
    }
}
