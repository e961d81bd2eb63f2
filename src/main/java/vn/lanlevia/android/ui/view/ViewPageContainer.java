/*
 * Wraps a WebView together with its layout, web clients, JavaScript bridge, optional
 * pull-to-refresh and optional first-load spinner. Page requests and finish events are handed
 * first to the owning fragment, or to the activity when there is no fragment, and either may take
 * over a request. A load that is not taken over shows a loading state, is tracked as a screen view
 * and starts a timer. onPageFinished and onBridgeConnected report the elapsed time from that
 * timer. When built from page info, the WebView is registered with the app controller until
 * finish() is called.
 */
package vn.lanlevia.android.ui.view;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import bacsi.bibabo.R;

import vn.lanlevia.android.AppController;
import vn.lanlevia.android.BApplication;
import vn.lanlevia.android.model.StepInfo;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivityLogin;
import vn.lanlevia.android.ui.BWebAppBridge;
import vn.lanlevia.android.ui.BWebChromeClient;
import vn.lanlevia.android.ui.BWebViewClient;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.android.ui.BaseFragment;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.utils.Logger;

public class ViewPageContainer implements View.OnClickListener
				, SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = "ViewPageContainer";
	
	/**
	 * When non-null, the WebView is registered against this page info in the constructor and
	 * unregistered in finish().
	 */
	protected BHostPageInfo mHostPageInfo;

	protected String mUrl;
	/**
	 * One-shot flag: the next onGoVisible clears it and refreshes the page instead of only
	 * notifying it.
	 */
	public boolean mRefreshOnVisible = false;

	/**
	 * Set when a load error replaces the page, and cleared whenever a new load, request or refresh
	 * starts.
	 */
	protected boolean mOnShowingError = false;
	protected BaseActivity mActivity;
	protected BaseFragment mFragment;
	protected AppController mAppController;
	protected BApplication mApp;
	
	protected View mParentView;
	protected View mRootView;
	protected SwipeRefreshLayout mSwipeRefresher;
	protected ProgressBar mFirstLoadIndicator;
	public WebView mWebView;
	public BWebAppBridge mWebAppBridge;
	protected BWebViewClient mWebViewClient;
	protected BWebChromeClient mWebChromeClient;

	public StepInfo mStepInfo = null;
	/**
	 * Within this class it is only written to the log in onPageFinished.
	 */
	public long mPrevStepId = 0;
	public boolean mPageHasData = false;

	/**
	 * Wall-clock time in milliseconds when the current load began. 0 means no load has started
	 * yet, so timing reports are skipped.
	 */
	private long mStartLoadTime = 0;
	protected String mLastFinishedUrl;
	
	public ViewPageContainer(final BaseActivity act, final BaseFragment ft, final BHostPageInfo info) {
		this(act, ft, info, info.mUrl, null);
	}

	public ViewPageContainer(final BaseActivity act, final BaseFragment ft, final String url) {
		this(act, ft, null, url, null);
	}

	public ViewPageContainer(final BaseActivity act, final BaseFragment ft, final String url, final View parentView) {
		this(act, ft, null, url, parentView);
	}
	
	/**
	 * A supplied parent view is used as the root. Otherwise the fragment layout is inflated when
	 * there is a fragment, and the single-page layout when there is not. Whichever root is used
	 * must contain the webView id.
	 */
	public ViewPageContainer(final BaseActivity act, final BaseFragment ft, final BHostPageInfo info, final String url, final View parentView) {
		mHostPageInfo = info;
		mUrl = url;
		mActivity = act;
		mFragment = ft;
		mApp = (BApplication)mActivity.getApplication();
		mAppController = mApp.getAppController();

		if (parentView != null) {
			mParentView = parentView;
			mRootView = mParentView;
		}
		else if (mFragment != null) {
			mRootView = mActivity.getLayoutInflater().inflate(R.layout.fragment_webview, null);
		}
		else {
			mRootView = mActivity.getLayoutInflater().inflate(R.layout.singlepage_webview, null);
		}

		mWebView = (WebView)mRootView.findViewById(R.id.webView);
		mWebViewClient = new BWebViewClient(mActivity, this);
		mWebView.setWebViewClient(mWebViewClient);

		mWebAppBridge = new BWebAppBridge(act, ft, mAppController, mWebView);
		// Page scripts reach the bridge under the global name "MobileAppBridge".
		mWebView.addJavascriptInterface(mWebAppBridge, "MobileAppBridge");

		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);

		// The tag lets code that holds only the WebView get back to its container.
		mWebView.setTag(this);
		mWebChromeClient = new BWebChromeClient(act, this);
		mWebView.setWebChromeClient(mWebChromeClient);
		
		// Both pull-to-refresh and the first-load spinner are optional. A null field means the
		// layout lacks that view, and every use checks for null.
		View swipe = mRootView.findViewById(R.id.swipe_container);
		if (swipe != null) {
			mSwipeRefresher = (SwipeRefreshLayout) swipe;
			mSwipeRefresher.setOnRefreshListener(this);
			mSwipeRefresher.setColorSchemeResources( android.R.color.holo_blue_bright, android.R.color.holo_green_light
					, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		}

		if (mHostPageInfo != null) {
			mAppController.registerViewPagerHolder(mWebView, mHostPageInfo);
		}

		View indicator = mRootView.findViewById(R.id.firstLoadIndicator);
		if (indicator != null) {
			mFirstLoadIndicator = (ProgressBar) indicator;
		}
	}
	
	public void finish() {
		if (mHostPageInfo != null) {
			mAppController.unregisterViewPagerHolder(mHostPageInfo);
		}
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getLastFinishedUrl() {
		return mLastFinishedUrl;
	}


	/**
	 * The script is stored on the bridge to run later, when pending JavaScript is executed.
	 */
	public void setExecutionOnVisible(final String exe) {
		mWebAppBridge.mWaitExecution = exe;
	}

	/**
	 * A blank WebView URL means nothing has loaded yet, so mUrl is loaded. Otherwise a pending
	 * refresh flag causes a reload. With no flag, pending JavaScript runs and the page is told it
	 * is visible.
	 */
	public void onGoVisible() {
		final String url = mWebView.getUrl();
		Logger.e(TAG, "onGoVisible: url = " + url + " mUrl = " + mUrl + " mRefreshOnVisible = " + mRefreshOnVisible);

		if (url == null || url.trim().length() == 0) {
			mRefreshOnVisible = false;
			loadUrl(mUrl);
		}
		else {
			if (mRefreshOnVisible) {
				mRefreshOnVisible = false;
				onRefresh();
			}
			else {
				mWebAppBridge.checkExecutePendingJS();
				if (mWebView.getUrl() != null) {
					mWebAppBridge.excuteJS("BApp.onPageLoadedAndVisible();");
				}
			}
		}
	}

	public void onGoInvisible() {
		if (mWebView.getUrl() != null) {
			mWebAppBridge.excuteJS("BApp.onPageGoInvisible();");
		}
	}
	
	public View getView() {
		return mRootView;
	}
	
	public void showLoading() {
		Logger.e(TAG, "ShowLoading ...");
		final String url = mWebView.getUrl();

		if ((url == null || url.trim().length() == 0 || url.startsWith("file://"))
				&& mFirstLoadIndicator != null) {
			mFirstLoadIndicator.setVisibility(View.VISIBLE);
		}
		else if (mFirstLoadIndicator == null || mFirstLoadIndicator.getVisibility() != View.VISIBLE) {
			if (mSwipeRefresher != null) {
				mSwipeRefresher.setRefreshing(true);
			}
			else if (mFirstLoadIndicator != null) {
				mFirstLoadIndicator.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Both indicators are cleared, so this works whichever one showLoading chose.
	 */
	public void hideLoading() {
		if (mFirstLoadIndicator != null && mFirstLoadIndicator.getVisibility() == View.VISIBLE) {
			mFirstLoadIndicator.setVisibility(View.GONE);
		}
		if (mSwipeRefresher != null) {
			mSwipeRefresher.setRefreshing(false);
		}
	}

	/**
	 * The fragment and then the activity may consume the URL. If neither does, the page loads
	 * here.
	 */
	public void	requestLoadUrl(final WebView view, final String url) {
		Logger.e(TAG, "requestLoadUrl: " + url + " act: " + mActivity + " current: " + view.getUrl());

		if (mFragment != null && mFragment.onPageRequest(view, this, url)) {
			return;
		}
		if (mActivity != null && mActivity.onPageRequest(view, this, url)) {
			return;
		}
		mOnShowingError = false;
		showLoading();
		mStartLoadTime = System.currentTimeMillis();
		loadUrl(url);
	}

	/**
	 * Returns true when the owner consumed the URL. When a fragment exists, only the fragment is
	 * asked. With no owner it returns false after starting the loading state.
	 */
	public boolean onPageRequest(final WebView view, final String url) {
		Logger.e(TAG, "onPageRequest: " + url + " act: " + mActivity + " current: " + view.getUrl());
		mOnShowingError = false;

		if (mFragment != null) {
			boolean ret = mFragment.onPageRequest(view, this, url);
			if (!ret) {
				showLoading();
				mApp.trackScreenView(url);
				mStartLoadTime = System.currentTimeMillis();
			}
			return ret;
		}
		else if (mActivity != null) {
			boolean ret = mActivity.onPageRequest(view, this, url);
			if (!ret) {
				showLoading();
				mApp.trackScreenView(url);
				mStartLoadTime = System.currentTimeMillis();
			}
			return ret;
		}
		else {
			showLoading();
			mApp.trackScreenView(url);
			mStartLoadTime = System.currentTimeMillis();
			return false;
		}
	}
	/**
	 * Left empty; progress updates are ignored.
	 */
	public void onPageLoadProgress(final WebView view, final int progress) {

	}

	/**
	 * Only one owner is notified: the fragment if present, else the activity.
	 */
	public void onPageFinished(final WebView view, final String url) {
		Logger.e(TAG, "onPageFinished: " + url);
		hideLoading();

		if (mFragment != null) {
			mFragment.onPageFinished(view, this, url);
		}
		else if (mActivity != null) {
			mActivity.onPageFinished(view, this, url);
		}

		Logger.e(TAG, "onPageFinished: nowid = " + mStepInfo.mStepId + " prev = " + mPrevStepId);
		mPageHasData = true;
		mLastFinishedUrl = url;

		final long curTime = System.currentTimeMillis();
		// Example: a load started at 1000 ms and finished at 1450 ms reports 450 ms under
		// "pageFinish".
		if (mStartLoadTime > 0) {
			final long elp = curTime - mStartLoadTime;
			mApp.trackTiming("LoadTime", "pageFinish", url, elp);
		}
	}
	/**
	 * The installation lookup runs on the UI thread. If either returned field is non-empty, both
	 * are passed to the page. Otherwise the app is asked to create an id. The timing below is
	 * reported immediately on the calling thread.
	 */
	public void onBridgeConnected() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] info = mApp.getInstallationInfo();
				if ((info[0] != null && !info[0].equals(""))
						|| (info[1] != null && !info[1].equals(""))) {
					mWebAppBridge.onInstallationId(info[0], info[1]);
				}
				else {
					mApp.createInstallationId();
				}
			}
		});

		final long curTime = System.currentTimeMillis();
		if (mStartLoadTime > 0) {
			final long elp = curTime - mStartLoadTime;
			mApp.trackTiming("LoadTime", "bridgeConnected", getUrl(), elp);
		}
	}

	/**
	 * A remote page is reloaded in place. With no page or a local file page, such as the error
	 * page, mUrl is loaded again instead, so a refresh returns to the page that was intended.
	 */
	@Override
	public void onRefresh() {
		if (mWebView != null) {
			mOnShowingError = false;
			if (mWebView.getUrl() != null && !mWebView.getUrl().startsWith("file://")) {
				showLoading();
				mWebView.reload();
				mStartLoadTime = System.currentTimeMillis();
			}
			else {
				loadUrl(mUrl);
			}
		}
	}

	/**
	 * mUrl is overwritten even with null, but nothing loads in that case. Home and login
	 * activities send extra app-info headers with the request.
	 */
	public void loadUrl(String url) {
		Logger.e(TAG, "load: " + url);
		mUrl = url;
		if (mWebView != null && mUrl != null) {
			showLoading();
			mOnShowingError = false;

			mApp.trackScreenView(mUrl);
			mStartLoadTime = System.currentTimeMillis();
			if (mActivity != null && (mActivity instanceof ActivityHome || mActivity instanceof ActivityLogin)) {
				mWebView.loadUrl(url, BHost.getAppInfoHeaderParams(mActivity));
			}
			else {
				mWebView.loadUrl(url);
			}
		}
	}

	public void onReceivedError(WebView view, int errorCode,
									   String description, String url) {
		Logger.e(TAG, "onReceivedError: " + url);
		mOnShowingError = true;
		hideLoading();

		mApp.trackEvent("pageload", "failed", url);

		final String errPage = "file:///android_asset/error.html";
		mWebView.loadUrl(errPage);
	}

	/**
	 * onRefresh is posted to the UI thread so that retry can be called from another thread.
	 */
	public void retry() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onRefresh();
			}
		});

	}

	/**
	 * Turns the WebView's built-in pinch and zoom support on or off, applied on the UI thread.
	 */
	public void controlZoom(final boolean enable) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.getSettings().setBuiltInZoomControls(enable);
			}
		});
	}

	/**
	 * Only shows or hides the on-screen zoom buttons; whether zoom works at all is set by
	 * controlControlZoom's setting.
	 */
	public void controlZoomUI(final boolean enable) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.getSettings().setDisplayZoomControls(enable);
			}
		});
	}

	/**
	 * Any view that uses this container as its click listener triggers a refresh.
	 */
	@Override
	public void onClick(View v) {
		onRefresh();
	}
}
