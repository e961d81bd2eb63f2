/*
 * Shows one web page with a native header inside a pager and relays header, permission, socket and
 * voice call events between the host activity and the page's web bridge. onCreate reads a page
 * index from the fragment arguments and, when hosted by ActivityHome, fetches that page's info.
 * onCreateView then picks a URL, builds the page container, registers it in the app's step pool
 * and builds the header around it from the same info. Each onResume registers this fragment as the
 * socket and voice call listener and each onPause removes it, so only a resumed page receives
 * those events. Socket and outgoing-call events are posted to the UI thread before they reach the
 * bridge.
 */
package vn.lanlevia.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bacsi.bibabo.R;

import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.VoiceCallListener;
import vn.lanlevia.network.VoiceCallManager;
import vn.lanlevia.network.WebSocket;
import vn.lanlevia.network.WebSocketListener;
import vn.lanlevia.utils.Logger;

public class FragmentSinglePage extends BaseFragment implements BWebClientListener, WebSocketListener, VoiceCallListener
{
    public static final String TAG = FragmentSinglePage.class.getSimpleName();

    /**
     * Argument key for the page's position; onCreate reads it with a default of -1, and only a
     * value of 0 or more triggers a page info lookup.
     */
    public static final String KEY_PAGEINFO_INDEX = "pageinfo_index";

    /**
     * Stays null when there are no arguments, the index is negative, or the host is not
     * ActivityHome; hasPagePreDefinedInfo reports whether it was found.
     */
    protected BHostPageInfo mPageInfo;
    protected int mPageIndex;

    protected ViewPageContainer mViewPageContainer;
    protected ViewHeaderContainer mViewHeaderContainer;

    public FragmentSinglePage()
    {
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null)
        {
            // The -1 default marks a missing index, so the lookup below is skipped.
            mPageIndex = bundle.getInt(KEY_PAGEINFO_INDEX, -1);

            if (mPageIndex >= 0)
            {
                // Page info comes only from ActivityHome; under any other host activity mPageInfo
                // stays null.
                if (mActivity != null && mActivity instanceof ActivityHome)
                {
                    ActivityHome home = (ActivityHome) mActivity;
                    mPageInfo = home.getPageInfoAtIndex(mPageIndex);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        try
        {
            // Empty default is passed to the container when no page info was found.
            String url = "";

            if (mPageInfo != null)
            {
                // Example: with three sub-tabs, the first tab's URL is loaded rather than mUrl,
                // which matches the tab selected by setSelectTabUI(0) below.
                if (mPageInfo.mSubHeaderTab != null && mPageInfo.mSubHeaderTab.length > 0)
                {
                    url = mPageInfo.mSubHeaderTab[0].mUrl;
                }
                else
                {
                    url = mPageInfo.mUrl;
                }
            }

            mViewPageContainer = new ViewPageContainer(mActivity, this, url, view);

            //addToStack
            mViewPageContainer.mPrevStepId = 0;
            // The previous step id is set to 0 before the container is added to the step pool, and
            // the step info the pool returns is kept on the container.
            mViewPageContainer.mStepInfo = mAppController.getStepPool().addStep(mViewPageContainer);

            // Built after the page container because the header is given the container.
            mViewHeaderContainer = new ViewHeaderContainer(mActivity, mViewPageContainer, view);

            String titleText = mPageInfo.mTitleText;

            // Literal title text wins; the string resource is used only when the text is null and
            // the id is positive.
            if (titleText == null && mPageInfo.mTitleTextId > 0)
                titleText = getResources().getString(mPageInfo.mTitleTextId);

            // The title is shown upper-cased; with no title text and no valid resource id,
            // setTitle is not called.
            if (titleText != null)
                mViewHeaderContainer.setTitle(titleText.toUpperCase());

            if (mPageInfo.mRightButtonInfo != null)
                mViewHeaderContainer.showRightButton(mPageInfo.mRightButtonInfo);

            if (mPageInfo.mLeftButtonInfo != null)
                mViewHeaderContainer.showLeftButton(mPageInfo.mLeftButtonInfo);

            // Passed through even when mSearchBox is unset, so the header always receives the
            // page's search box setting.
            mViewHeaderContainer.overrideSearchBox(mPageInfo.mSearchBox);

            // SubHeader tabs
            if (mPageInfo.mSubHeaderTab != null && mPageInfo.mSubHeaderTab.length > 0)
            {
                mViewHeaderContainer.showSubHeaderTab(mPageInfo.mSubHeaderTab);
                mViewHeaderContainer.setSelectTabUI(0);
            }

            // Hidden only after every header element is configured, so controlHeader(true) can
            // later show a fully set-up header.
            if (!mPageInfo.mNativeHeader)
                mViewHeaderContainer.hideHeader();
        }
        catch (Exception e)
        {
            // A failure here is printed and tracked, but the inflated view is still returned, so
            // the page may show with a partly built header or container.
            e.printStackTrace();
            if (mApp != null)
                mApp.trackException(e, "fragment.createview");
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        super.onSaveInstanceState(saveInstanceState);
        Logger.e(TAG, "onSaveInstanceState");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Logs the configured page URL, which is not necessarily the URL loaded when sub-tabs
            // exist.
            if (mPageInfo != null)
                Logger.e(TAG, "onResume: " + mPageInfo.mUrl);
            else
                Logger.e(TAG, "onResume: PageInfo not found !");

            // Only the fragment currently shown by the activity goes visible
            if (mActivity.isCurrentVisibleFragment(this, mPageIndex))
                onGoVisible();
            else
                mActivity.hideKeyboard(this);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (mApp != null)
                mApp.trackException(e, "fragment.resume");
        }
        // Registration sits outside the try block, so it still happens when the visibility check
        // above throws; the socket listener is registered with the current user's id.
        WebSocket.getInstance().addWebSocketListener(this, mApp.getCurrentUserId());
        VoiceCallManager.getInstance(getContext()).setVoiceCallListener(this);
    }

    @Override
    public void onPause()
    {
        // Listeners are removed before super.onPause, mirroring their registration after
        // super.onResume.
        WebSocket.getInstance().removeWebSocketListener(this);
        VoiceCallManager.getInstance(getContext()).removeVoiceCallListener(this);
        super.onPause();
    }


    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        // FragmentStatePagerAdapter passes false here for pages that are not the current item;
        // only that case is handled, and becoming visible goes through onGoVisible instead.
        super.setMenuVisibility(menuVisible);
        if (!menuVisible && mViewPageContainer != null)
        {
            mViewPageContainer.onGoInvisible();
        }
    }

    @Override
    public void onPageFinished(WebView view, ViewPageContainer viewPageContainer, String url)
    {
        super.onPageFinished(view, viewPageContainer, url);
    }

    /**
     * Hides the keyboard, tells the page container it is visible, then re-lays out the header
     * buttons; onResume calls it when the activity reports this page as current.
     */
    public void onGoVisible()
    {
        if (mActivity != null)
            mActivity.hideKeyboard(this);

        if (mViewPageContainer != null)
            mViewPageContainer.onGoVisible();

        if (mViewHeaderContainer != null)
            mViewHeaderContainer.ajustButtonLayout();
    }

    @Override
    public ViewPageContainer getViewHolder()
    {
        // The same container registered in the step pool in onCreateView; null before onCreateView
        // runs.
        return mViewPageContainer;
    }

    public ViewHeaderContainer getViewHeader()
    {
        return mViewHeaderContainer;
    }

    @Override
    public void controlHeader(boolean show)
    {
        // The header is null before onCreateView or when its setup threw before it was created, so
        // the call is dropped.
        if (mViewHeaderContainer != null)
        {
            if (show)
                mViewHeaderContainer.showHeader();
            else
                mViewHeaderContainer.hideHeader();
        }
    }

    public boolean hasPagePreDefinedInfo()
    {
        return mPageInfo != null;
    }

    @Override
    public void hideRightButton()
    {
        if (mViewHeaderContainer != null)
            mViewHeaderContainer.hideRightButton();
    }

    @Override
    public void showRightButton(ButtonInfo buttonInfo)
    {
        if (mViewHeaderContainer != null)
            mViewHeaderContainer.showRightButton(buttonInfo);
    }

    @Override
    public void hideLeftButton()
    {
        if (mViewHeaderContainer != null)
            mViewHeaderContainer.hideLeftButton();
    }

    @Override
    public void showLeftButton(ButtonInfo buttonInfo)
    {
        if (mViewHeaderContainer != null)
            mViewHeaderContainer.showLeftButton(buttonInfo);
    }

    @Override
    public void setTitle(String title)
    {
        if (mViewHeaderContainer != null)
            mViewHeaderContainer.setTitle(title);
    }

    @Override
    public boolean onRetryLoadPage()
    {
        // Always reports false to the caller.
        return false;
    }

    @Override
    public void onWebSocketMessage(final String msg)
    {
        // The null checks run inside the posted runnable, so they see the container's state at the
        // time the UI thread handles the message.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mViewPageContainer != null && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge.onWebSocketMsg(msg);
            }
        });
    }

    @Override
    public void onWebSocketLive()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mViewPageContainer != null && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge.onWebSocketLive();
            }
        });
    }

    @Override
    public void onWebSocketError()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mViewPageContainer != null && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge.onWebSocketError();
            }
        });
    }

    @Override
    public void onWebSocketBroken()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mViewPageContainer != null && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge.onWebSocketBroken();
            }
        });
    }

    @Override
    public void askForPermission(int requestCode, String permission)
    {
        // Dropped silently when the fragment has no activity.
        if (mActivity != null)
            mActivity.askForPermission(requestCode, permission);
    }

    /*
     * Voice Call
     */

    @Override
    public void onVoiceCallInitFailed()
    {
        if (mActivity != null)
        {
            // Forwarded on the calling thread, unlike the outgoing-failure event below, which is
            // posted to the UI thread.
            mActivity.onVoiceCallInitFailed();
        }
    }

    @Override
    public void onVoiceCallOutgoingFailed()
    {
        // Reported to the web page as the event "callout_failed" with an empty payload.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mViewPageContainer != null
                        && mViewPageContainer.mWebAppBridge != null)
                    mViewPageContainer.mWebAppBridge
                            .onVoiceCallEvent(
                                    "callout_failed",
                                    "");
            }
        });
    }

    @Override
    public void serverLog(String type, String msg)
    {
        if (mActivity != null)
        {
            // Forwarded to the activity; dropped when there is none.
            mActivity.serverLog(type, msg);
        }
    }
}
