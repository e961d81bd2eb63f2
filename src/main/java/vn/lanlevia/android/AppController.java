/*
 * Routes page navigation and script commands from embedded WebViews to native screens and
 * services. For each URL a page tries to load, onPageRequest either lets the WebView load it
 * (returns false) or handles it itself by opening a screen, an external app or the login flow
 * (returns true). executeJsCommand and executeExtendedJsCommand turn colon-separated or JSON
 * commands from page scripts into header buttons, sharing, voice calls, sockets, SMS and indicator
 * updates. Screens opened here are tagged with the opener's WebView through StepPool, so closing
 * one can run script or a refresh on the previous page. Login flags, kept indicator badges and a
 * registry of docked pager WebViews are shared across all these calls.
 */
package vn.lanlevia.android;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

import vn.lanlevia.android.model.StepInfo;
import vn.lanlevia.android.model.StepPool;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivityLogin;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.ActivitySinglePageNoTitle;
import vn.lanlevia.android.ui.ActivitySingletonPage1;
import vn.lanlevia.android.ui.ActivitySingletonPage2;
import vn.lanlevia.android.ui.ActivitySingletonPage3;
import vn.lanlevia.android.ui.ActivityVideoPlayer;
import vn.lanlevia.android.ui.BWebAppBridge;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.android.ui.BaseFragment;
import vn.lanlevia.android.ui.FragmentSinglePage;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.ResourceHelper;
import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.network.VoiceCallManager;
import vn.lanlevia.network.WebSocket;
import vn.lanlevia.utils.Logger;

/**
 * Holds the navigation and login state shared by every page whose WebView events are routed
 * through its methods.
 */
public class AppController {
	
	public static final String TAG = "AppController";
			
	public static boolean mNoTitleOnCreateQuestion = false;
	protected BApplication mApp;
	
	/**
	 * Set true once a URL carrying the logged-in signal passes through onPageRequest, and reset to
	 * false when a logout page is requested.
	 */
	public boolean mLoginFlowCompleted = false;
	/**
	 * Raised when the logged-in signal is seen in any screen other than the login screen; this
	 * class only sets it and never clears it.
	 */
	public boolean mShouldCloseLoginOnResume = false;
	public boolean mIsWantedToGoHome = false;
	/**
	 * While this is null, onNotifCountChanged does nothing at all, not even keeping the count in
	 * mIndicatorValue.
	 */
	public ActivityHome mHomeActivity = null;
	
	private String mUserFBId;  
	private String mUserFBAccessToken;
	
	/**
	 * closeAndExecuteOnPrevious looks up the previous page here, and refreshAllView marks every
	 * page recorded in its step table.
	 */
	private StepPool mStepPool = new StepPool();
	/**
	 * Current badge text per indicator name. A cleared indicator is absent rather than stored as
	 * "0" or null, because keepIndicatorValue removes the key instead; Hashtable rejects null
	 * values.
	 */
	public Hashtable<String, String> mIndicatorValue = new Hashtable<String, String>();  
	/**
	 * Maps each docked pager page to the WebView that shows it. onPageRequest scans it so a docked
	 * WebView may load its own registered page URL in place.
	 */
	private Hashtable<BHostPageInfo, WebView> mHashDock = new Hashtable<BHostPageInfo, WebView>();
	
	public AppController(BApplication app) {
		mApp = app;
	}
	
	/**
	 * Only the exact string "1" counts as true. A missing key and any other value, such as "0",
	 * "true" or "yes", return defaultVal.
	 */
	private boolean getBooleanVal(HashMap<String, String> params, String item, boolean defaultVal) {
		String param = params.get(item);
		if (param != null && param.equals("1"))
			return true;
		
		return defaultVal;
	}
	
	/**
	 * Returns false to let the WebView load url itself and true when the request was handled here.
	 * Checks run in a fixed order: login signal, custom schema, foreign domains, login and logout
	 * pages, then the app's own pages. Those open in a new screen unless the target is the same
	 * page, is a docked page's own URL, or the current page has not finished a real first load.
	 */
	public boolean onPageRequest(BaseActivity activity, BaseFragment fragment, WebView webView, ViewPageContainer viewContainer, String url) {
		
		// On the login signal, login is marked done. Outside the home screen, every recorded page
		// is flagged to refresh and the current screen is asked to finish.
		if (BHost.isSignalUserLoggedIn(url)) {
			mLoginFlowCompleted = true;
			
			if (!(activity instanceof ActivityLogin))
				mShouldCloseLoginOnResume = true;
			
			// refreshAllView runs before askFinish, so earlier pages are already flagged to
			// refresh when they become visible again.
			if (!(activity instanceof ActivityHome)) {
				refreshAllView();
				activity.askFinish();
			}
			
			return true;
		}
		
		// A non-null map means url used the custom schema, and its "page" value is the target.
		HashMap<String, String> params = BHost.checkParseCustomizedSchema(url);
		if (params != null) {
			String page = params.get("page");
			
			// Without a page parameter, a custom-schema URL falls through to the domain checks
			// below.
			if (page != null) {
				boolean popup = getBooleanVal(params, "is_popup", false);
				boolean external_popup = getBooleanVal(params, "ext", false);
				boolean ignore_this = getBooleanVal(params, "is_ignore_this", false);
				boolean hide_header = getBooleanVal(params, "hide_header", false);
				boolean transaction = getBooleanVal(params, "transaction", false);
				
				String singleton = params.get("singleton");
				String runjs = params.get("runjs");
				
				// The ext flag wins over every other flag, including a page of close_this.
				if (external_popup) {
					openExternalApp(activity, viewContainer, page);
					return true;
				}
				
				// close_this finishes the current screen and queues runjs on the page that opened
				// it.
				if (page.equals("close_this")) {
					closeAndExecuteOnPrevious(activity, webView, runjs, false);
					return true;
				}
				
				// ignore_this makes the current single-page screen finish on its next resume. It
				// is set before the popup check, so it applies even when no popup opens and false
				// is returned.
				if (ignore_this && activity instanceof ActivitySinglePage) {
					ActivitySinglePage act = (ActivitySinglePage)activity;
					act.setFinishOnNextResume();
				}
				
				// Screen choice: hide_header wins over singleton, and singleton "1" to "3" picks
				// the matching singleton screen. For example, is_popup=1&singleton=2&hide_header=1
				// opens the no-title screen, and singleton=7 opens the plain single page.
				if (popup) {
					Intent intent;
					if (hide_header) {
						intent = new Intent(activity, ActivitySinglePageNoTitle.class);
					}
					else if (singleton != null) {
						if (singleton.equalsIgnoreCase("1")) {
							intent = new Intent(activity, ActivitySingletonPage1.class);
						}
						else if (singleton.equalsIgnoreCase("2")) {
							intent = new Intent(activity, ActivitySingletonPage2.class);
						}
						else if (singleton.equalsIgnoreCase("3")) {
							intent = new Intent(activity, ActivitySingletonPage3.class);
						}
						else {
							intent = new Intent(activity, ActivitySinglePage.class);
						}
					}
					else {
						intent = new Intent(activity, ActivitySinglePage.class);
					}
					
					if (runjs != null && runjs.trim().length() > 0)
						intent.putExtra("runjs", runjs);
					
					// The transaction extra is added only when the flag is true, so by default the
					// new screen gets no such extra.
					if (transaction)
						intent.putExtra("transaction", transaction);
					
					intent.putExtra("url", page);
					// Tags the intent with the opening WebView so a later close can find that page
					// as the previous step.
					StepPool.addStepInfo(intent, webView);
					activity.startActivity(intent);
					
					return true;
				}
				
				// A custom-schema page that is not a popup is left for the WebView to load.
				return false;
			}
		}
		
		// On a foreign domain, http and https links open in an in-app external-link screen, except
		// store links on play.google.com. Other schemes such as tel: or mailto:, and store links,
		// go to openExternalApp.
		if (!BHost.isLanleviaDomain(url)) {
			
			if (url.startsWith("http") && !url.startsWith("https://play.google.com") && !url.startsWith("http://play.google.com")) {
				
				// In a single-page screen with no content yet, or one already rendering an
				// external link, the WebView loads the link itself instead of stacking another
				// screen.
				if (activity != null && activity instanceof ActivitySinglePage) {
					if (!viewContainer.mPageHasData || ((ActivitySinglePage)activity).mRenderingExternalLink) {
						return false;
					}
				}
				
				Intent intent = new Intent(activity, ActivitySinglePage.class);
				intent.putExtra("url", url);
				intent.putExtra("external_link", true);
				
				activity.startActivity(intent);
				return true;
			}
			
			openExternalApp(activity, viewContainer, url);
			return true;
		}
		
		// The login page opens the login screen in popup mode through startLoginActivity, not
		// startActivity.
		if (BHost.isLoginPage(url)) {
			Intent intent = new Intent(activity, ActivityLogin.class);
			StepPool.addStepInfo(intent, webView);
			intent.putExtra("popup_mode", true);
			
			activity.startLoginActivity(intent);
			return true;
		}
		
		// Logout clears mLoginFlowCompleted first. Unlike the login case, the logout URL itself is
		// passed on as the "url" extra.
		if (BHost.isLogoutPage(url)) {
			mLoginFlowCompleted = false;
			
			Intent intent = new Intent(activity, ActivityLogin.class);
			intent.putExtra("url", url);
			intent.putExtra("popup_mode", true);
			StepPool.addStepInfo(intent, webView);
			
			activity.startLoginActivity(intent);
			return true;
		}
		
		// An activity-hosted page that has not loaded data yet loads the URL in place, so the
		// first load of an activity page stays in its own WebView.
		if (fragment == null && !viewContainer.mPageHasData) {
			return false;
		}
		
		// Nếu viewpagerdock: kiểm tra prerender/render
		Iterator<BHostPageInfo> iter=mHashDock.keySet().iterator();
		// Only a match on both the same WebView instance and its registered page URL loads in
		// place. The same WebView heading elsewhere continues to the checks below.
		while (iter.hasNext()) {
			BHostPageInfo pageInfo = iter.next();
			WebView dockWeb = mHashDock.get(pageInfo);
			
			if (dockWeb == webView) {
				if (pageInfo.mUrl.equals(url)) {
					// do nothing
					return false;
				}
			}
		}
		
		// mainUrl falls back to the container's URL while the WebView reports none. Links that
		// BHost.isInTheSamePage judges to be the same page load in place.
		if (webView != null) {
			String mainUrl = webView.getUrl();
			if (mainUrl == null) mainUrl = viewContainer.getUrl();
			
			if (mainUrl != null && mainUrl.trim().length() > 0 && BHost.isInTheSamePage(mainUrl, url)) {
				return false;
			}
			
			// A single-page fragment with pre-defined page info skips the deferral below, so its
			// links open new screens even before a real page has finished.
			boolean allowToCall = true;
			if (fragment != null && (fragment instanceof FragmentSinglePage)) {
				if (((FragmentSinglePage)fragment).hasPagePreDefinedInfo()) {
					allowToCall = false;
				}
			}
			
			if (allowToCall) {
				// Defer this one while nothing has been rendered yet
				if (mainUrl == null || mainUrl.trim().length() == 0 || mainUrl.startsWith("file://")) {
					return false;
				}
				
				String finishedUrl = viewContainer.getLastFinishedUrl();
				if (finishedUrl == null || finishedUrl.trim().length() == 0 || finishedUrl.startsWith("file://")) {
					return false;
				}
			}
		}
		
		// Opening a question view from the question-create page marks the create screen to finish
		// when it next resumes.
		if (activity instanceof ActivitySinglePage) {
			ActivitySinglePage aActivity = (ActivitySinglePage)activity;
			String mainUrl = aActivity.getUrl();
			
			boolean isCreate = false;
			if (mainUrl != null) {
				isCreate = BHost.isQuestionCreate(mainUrl);
			}
			
			boolean isShow = BHost.isQuestionShow(url);
			if (isCreate && isShow) {
				aActivity.setFinishOnNextResume();
			}
		}
		
		Intent intent;
		// Birth-date pages open without a title bar; every other own-domain page opens in a plain
		// single page.
		if (BHost.isBirthDate(url)) {
			intent = new Intent(activity, ActivitySinglePageNoTitle.class);
		}
		else {
			intent = new Intent(activity, ActivitySinglePage.class);
		}

		intent.putExtra("url", url);
		StepPool.addStepInfo(intent, webView);
		activity.startActivity(intent);
		
		return true;
	}
	
	/**
	 * Hands url to whichever app handles ACTION_VIEW; failures, such as no matching app, are
	 * caught and only printed. A single-page screen that has shown no content is then asked to
	 * finish, so no empty screen is left behind.
	 */
	public void openExternalApp(BaseActivity activity, ViewPageContainer viewContainer, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
		}
		catch (Throwable exx) {
			exx.printStackTrace();
		}
		
		if (activity != null && (activity instanceof ActivitySinglePage)) {
			if (!viewContainer.mPageHasData)
				((ActivitySinglePage)activity).askFinish();
		}
	}
	
	/**
	 * Parses json as an object whose "cmd" and "value" default to empty strings, so a missing cmd
	 * matches no branch. Header and page containers come from the fragment when one is given, else
	 * from the activity. Any exception inside the try, including malformed JSON, is caught and
	 * only logged.
	 */
	public void executeExtendedJsCommand(final BaseActivity activity, BaseFragment fragment, final WebView webView, final BWebAppBridge bridge, String json) {
		ViewHeaderContainer viewHeader = null;
		ViewPageContainer viewContainer = null;
		if (fragment != null) {
			// Precondition: a given fragment must be a FragmentSinglePage, and this cast sits
			// outside the try block.
			FragmentSinglePage f = (FragmentSinglePage)fragment;
			
			viewHeader = f.getViewHeader();
			viewContainer = f.getViewHolder();
		}
		else if (activity != null) {
			viewHeader = activity.getViewHeader();
			
			if (activity instanceof ActivitySinglePage) {
				viewContainer = ((ActivitySinglePage)activity).getViewPageContainer();
			}
		}
		
		ImageCacheManager cacheManager = ResourceHelper.getImageCacheManager(activity);
		
		Logger.e(TAG, "e:" + json);
		
		try {
			JSONObject root = new JSONObject(json);
			
			String cmd = root.optString("cmd", "");
			String value = root.optString("value", "");
			
			Logger.e(TAG, "c:" + cmd);
			
			// Header commands run only when a header exists and do not end the method. A cmd
			// matches at most one branch in total anyway.
			if (viewHeader != null) {
				// Xử lý riêng các nút
				if (cmd.equals("show_left_button")) {
					ButtonInfo buttonInfo = ButtonInfo.getNormalButton(cacheManager, activity, root);
					viewHeader.showLeftButton(buttonInfo);
				}
				else if (cmd.equals("hide_left_button")) {
					viewHeader.hideLeftButton();
				}
				else if (cmd.equals("show_right_button")) {
					ButtonInfo buttonInfo = ButtonInfo.getNormalButton(cacheManager, activity, root);
					viewHeader.showRightButton(buttonInfo);
				}
				else if (cmd.equals("hide_right_button")) {
					viewHeader.hideRightButton();
				}
				else if (cmd.equals("show_search_box")) {
					viewHeader.overrideSearchBox(ButtonInfo.getSearchBox(activity, root));
				}
				else if (cmd.equals("hide_search_box")) {
					viewHeader.overrideSearchBox(null);
				}
			}
			
			// Only "yes" or "no" change the transaction flag; any other value leaves it as it was.
			if (activity instanceof ActivitySinglePage) {
				ActivitySinglePage act = (ActivitySinglePage)activity;
				
				if (cmd.equals("transaction")) {
					if (value.equals("yes"))
						act.mTransactionWindow = true;
					else
					if (value.equals("no"))
						act.mTransactionWindow = false;
				}
			}
			
			// websocket turns on event delivery on the bridge, then points the shared WebSocket at
			// the server URL in value. Without a fragment, the activity must be an
			// ActivitySinglePage.
			if (cmd.equals("websocket") && (value.trim().length() > 0)) {
				bridge.mDeliverWebSocketEvents = true;
				
				if (fragment != null)
					WebSocket.getInstance().setWebSocketServerUrl((FragmentSinglePage)fragment, value);
				else
					WebSocket.getInstance().setWebSocketServerUrl((ActivitySinglePage)activity, value);
			}
			else if (cmd.equals("sendmsg") && (value.trim().length() > 0)) {
				WebSocket.getInstance().sendMessage(value);
			}
			else if (cmd.equals("force_load") && (value.trim().length() > 0)) {
				webView.loadUrl(value);
			}
			else if (cmd.equals("tabs_conf")) {
				activity.checkUpgradeTabs(root);
			}
			else if (cmd.equals("ask_upgrade")) {
				activity.askUpgradeApp(root);
			}
			else if (cmd.equals("share")) {
				String url = root.optString("url", "");
				String text = root.optString("text", "");
				String packageName = root.optString("package", ""); 
				
				activity.shareTextOrUrl(url, text, packageName);
			}
			else if (cmd.equals("fb_share")) {
				final String url = root.optString("url", "");
				final String title = root.optString("title", "");
				final String text = root.optString("text", ""); 
				final String image = root.optString("package", "");
				
				activity.shareViaFacebook(viewContainer, url, title, text, image);
			}
			else if (cmd.equals("fb_invite")) {
				final String title = root.optString("url", "");
				final String destinationId = root.optString("text", ""); 
				final String text = root.optString("image", "");
				final String image = root.optString("package", "");
				
				activity.inviteViaFacebook(viewContainer, title, destinationId, text, image);
			}
			else if (cmd.equals("fb_event")) {
				// The "data" value must be a JSON object; a string, array or number is ignored.
				if (root.has("data")) {
					Object obj = root.get("data");
					if (obj != null && (obj instanceof JSONObject) && (activity != null)) {
						activity.logFacebookEvent((JSONObject)obj);
					}
				}
			}
			else if (cmd.equals("zoom")) {
				// zoom and zoom_ui need a page container, so they do nothing in an activity that
				// is not a single page.
				if (viewContainer != null) {
					if (value.equals("enable"))
						viewContainer.controlZoom(true);
					else if (value.equals("disable"))
						viewContainer.controlZoom(false);
				}
			}
			else if (cmd.equals("zoom_ui")) {
				if (viewContainer != null) {
					if (value.equals("enable"))
						viewContainer.controlZoomUI(true);
					else if (value.equals("disable"))
						viewContainer.controlZoomUI(false);
				}
			}
			else if (cmd.equals("voice")) {
				
				// In call and call_fast, target_name defaults to the target itself; for example,
				// {"target":"42"} gives the name "42". An unknown sub_cmd or a missing manager is
				// reported through serverLog with the full json.
				VoiceCallManager manager = VoiceCallManager.getInstance(activity);
				if (manager != null) {
					String sub_cmd = root.optString("sub_cmd", "");
					
					if (sub_cmd.equals("init")) {
						String url = root.optString("url", "");
						String token = root.optString("token", "");
						
						manager.initTwilio(url, token);
					}
					else if (sub_cmd.equals("call")) {
						String to = root.optString("target", "");
						String target_name = root.optString("target_name", to);
						String target_url = root.optString("target_url", "");
						String token = root.optString("token", "");
						
						manager.callTo(token, to, target_name, target_url);
					}
					else if (sub_cmd.equals("call_fast")) {
						String to = root.optString("target", "");
						String target_name = root.optString("target_name", to);
						String target_url = root.optString("target_url", "");
						String token_url = root.optString("token_url", "");
						
						manager.callToFast(token_url, to, target_name, target_url);
					}
					else if (sub_cmd.equals("hangup")) {
						manager.hangupCurrentCall();
					}
					else {
						activity.serverLog("voice", "Unknown command " + sub_cmd + " - " + json);	
					}
				}
				else {
					activity.serverLog("voice", "Manager not found - " + json);
				}
			}
			else if (cmd.equals("send_sms")) {
				// optString with a null fallback yields null when the key is absent, so a missing
				// receiver or content reports failure through the bridge instead of sending.
				if (viewContainer != null) {
					String phone = root.optString("receiver", null);
					String content = root.optString("content", null);
					
					if ((phone == null) || (content == null)) {
						bridge.onSendSmsFailed(phone, content, "");
					}
					else {
						activity.sendSms(phone, content, null, null, bridge);
					}
				}
			}
			else if (cmd.equals("cron")) {
				// All three fields are required, with interval and finish above zero; for example,
				// interval 0 or a missing url starts no job.
				String url = root.optString("url", null);
				long interval = root.optLong("interval", 0);
				long finish = root.optLong("finish", 0);
				
				if ((url != null) && (interval > 0) && (finish > 0)) {
					UniversalPushManager.startCronJob(activity.getApplicationContext(), url, interval, finish);
				}
			}
			else if (cmd.equals("indicator")) {
				if (viewContainer != null) {
					String key = root.optString("name", null);
					
					// A value of "0" means clear. It is passed on as null, so the screen gets null
					// and the key is dropped from the kept values. A missing or empty name is
					// ignored.
					if (value != null && value.equals("0"))
						value = null;
					
					if (key != null && key.length() > 0) {
						activity.onIndicatorChanged(key, value);
						keepIndicatorValue(key, value);
					}
				}
			}
			else if (cmd.equals("hls")) {
				// A blank value is ignored; any other value is handed to the video player screen
				// as its URL.
				if (value != null && value.trim().length() > 0) {
					playHlsVideo(activity, value);
				}
			}
		}
		catch (Throwable ex) {
			Logger.e(TAG, "Error: " + ex.getMessage());
		}
	}
	
	/**
	 * Any failure to start the player is swallowed without logging.
	 */
	private void playHlsVideo(BaseActivity activity, String url) {
		try {
			Intent intent = new Intent(activity, ActivityVideoPlayer.class);
			intent.putExtra("url", url);
			activity.startActivity(intent);
		}
		catch (Throwable ex) {
		}
	}
	
	/**
	 * Looks up the step that opened the page in webView. Non-blank script is queued to run when
	 * that previous page becomes visible; otherwise refresh requests a reload on visible, so
	 * script wins when both are given. The current activity finishes even when no step is found or
	 * the lookup throws.
	 */
	private void closeAndExecuteOnPrevious(final BaseActivity activity, final WebView webView, String jsToExecute, boolean refresh) {
		try {
			StepInfo stepInfo = mStepPool.getPrevStepInfoFromWebView(webView);
			if (stepInfo != null) {
				if (stepInfo.mViewPageContainer != null) {
					if (jsToExecute != null && jsToExecute.trim().length() > 0) {
						stepInfo.mViewPageContainer.setExecutionOnVisible(jsToExecute);
					}
					else if (refresh) {
						stepInfo.mViewPageContainer.mRefreshOnVisible = true;	
					}
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		if (activity != null) {
			activity.askFinish();
		}
	}
	
	/**
	 * Flags every recorded page to refresh when it next becomes visible; errors are only printed.
	 */
	private void refreshAllView() {
		try {
			for (StepInfo stepInfo : mStepPool.mHashSteps.values()) {
				if (stepInfo.mViewPageContainer != null) {
					stepInfo.mViewPageContainer.mRefreshOnVisible = true;
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public void onAuthenFacebookSuccess(String userFBId, String userFBAccessToken) {
		mUserFBId = userFBId;
		mUserFBAccessToken = userFBAccessToken;	
	}
	
	/**
	 * Null and empty are treated alike, so going from no user to "" changes nothing. Only a real
	 * change stores the id and calls checkSaveParseInstallation.
	 */
	public void setUserId(WebView webView, String userId) {
		String oldUserId = mApp.getCurrentUserId();
		if (oldUserId == null) oldUserId = "";
		if (userId == null) userId = "";
		
		if (oldUserId.equals(userId)) return;
		
		Logger.e(TAG, "UID=" + userId);
		
		mApp.setUserId(userId);
		mApp.checkSaveParseInstallation();
	}

	public StepPool getStepPool() {
		return mStepPool;
	}
	
	/**
	 * cmd is matched case-insensitively by lowercasing it, and params is split into at most three
	 * arguments. The extended command receives the whole params string, unsplit, as its JSON.
	 */
	public void executeJsCommand(final BaseActivity activity, final BaseFragment fragment, final WebView webView, final BWebAppBridge bridge, String cmd, String params) {
		if (cmd == null) cmd = "";
		cmd = cmd.toLowerCase();
		
		String param_1 = null;
		String param_2 = null;
		String param_3 = null;
		
		// The colons of a "scheme://host:port" URL do not split, so button commands can take URL icons and actions
		String[] parts = params.split(":(?!//)(?!(?<=//[^/:]{1,255}:)\\d)");
		// Only the first three parts are kept. An empty params still yields one empty part, so
		// param_1 becomes "" rather than null.
		if (parts.length > 0) {
			param_1 = parts[0];
			
			if (parts.length > 1)
				param_2 = parts[1];
					
			if (parts.length > 2)
				param_3 = parts[2];	
		}
		
		if (cmd.equals("extended")) {
			executeExtendedJsCommand(activity, fragment, webView, bridge, params);
		}
		else if (cmd.equals("close")) {
			closeAndExecuteOnPrevious(activity, webView, param_1, false);
		}
		else if (cmd.equals("close_refresh")) {
			closeAndExecuteOnPrevious(activity, webView, null, true);
		}
		else if (cmd.equals("showbutton") && (param_1 != null) && (param_2 != null)) {
			ButtonInfo buttonInfo = new ButtonInfo();
			buttonInfo.mText = param_1;
			buttonInfo.mOnClickJS = param_2;
			
			activity.showRightButton(buttonInfo);
		}
		else if (cmd.equals("hidebutton")) {
			activity.hideRightButton();
		}
		else if (cmd.equals("settitle") && (param_1 != null)) {
			activity.setTitle(param_1);
		}
		else if (cmd.equals("header") && (param_1 != null)) {
			if (fragment != null) {
				if (param_1.equalsIgnoreCase("show"))
					fragment.controlHeader(true);
				else
					fragment.controlHeader(false);
			}
			else {
				if (param_1.equalsIgnoreCase("show"))
					activity.controlHeader(true);
				else
					activity.controlHeader(false);
			}
		}
		else if (cmd.equals("rightbutton") && (param_1 != null) && (param_2 != null)) {
			// param_2 is required even to hide, as in "hide:x". Otherwise param_1 is passed as
			// both the first and second createButton text arguments, and param_2 as the third.
			if (param_1.equalsIgnoreCase("hide")) {
				if (fragment != null)
					fragment.hideRightButton();
				else
					activity.hideRightButton();
			}
			else {
				ButtonInfo buttonInfo = ButtonInfo.createButton(ResourceHelper.getImageCacheManager(activity), activity.getApplicationContext(), param_1, param_1, param_2, null);
				if (fragment != null)
					fragment.showRightButton(buttonInfo);
				else
					activity.showRightButton(buttonInfo);
			}
		}
		else if (cmd.equals("leftbutton") && (param_1 != null) && (param_2 != null)) {
			if (param_1.equalsIgnoreCase("hide")) {
				if (fragment != null)
					fragment.hideLeftButton();
				else
					activity.hideLeftButton();
			}
			else {
				ButtonInfo buttonInfo = ButtonInfo.createButton(ResourceHelper.getImageCacheManager(activity), activity.getApplicationContext(), param_1, param_1, param_2, null);
				if (fragment != null)
					fragment.showLeftButton(buttonInfo);
				else
					activity.showLeftButton(buttonInfo);
			}
		}
		else if (cmd.equals("keyboard")) {
			// The argument is trimmed and compared ignoring case; values other than show or hide
			// are ignored.
			if (param_1 != null && param_1.trim().length() > 0) {
				String keyboardCommand = param_1.trim();
				
				if (keyboardCommand.equalsIgnoreCase("show")) {
					activity.showKeyboard(fragment);
				}
				else if (keyboardCommand.equalsIgnoreCase("hide")) {
					activity.hideKeyboard(fragment);
				}	
			}
		}
		else if (cmd.equals("has_ask_fb_perms") && (param_1 != null)) {
			// Async
			final String callback = param_1;
			
			// Always answers 1 by running the named callback on the UI thread; for example,
			// "onPerm" runs "onPerm(1);".
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					bridge.excuteJS(callback + "(1);");
				}
				
			});
		}
		else if (cmd.equals("ask_read_perms") && param_1 != null && param_2 != null) {
			// Read perms
			String[] perms = param_1.split(",");
			
			// param_1 is a comma-separated list, so "email,user_friends" becomes two entries. The
			// boolean is false here for read permissions and true in the branch below for publish
			// permissions.
			activity.askFacebookPermission(false, Arrays.asList(perms), bridge, param_2);
		}
		else if (cmd.equals("ask_publish_perms") && param_1 != null && param_2 != null) {
			// Publish perms
			String[] perms = param_1.split(",");
			
			activity.askFacebookPermission(true, Arrays.asList(perms), bridge, param_2);
		}
	}
	
	/**
	 * A count of "0" is turned into null, which clears the badge and removes the kept "notify"
	 * value. Errors from the home screen are swallowed.
	 */
	public void onNotifCountChanged(String count) {
		Logger.e(TAG, "onNotificationCountChanged: " + count + " home = " + mHomeActivity);
		
		if (mHomeActivity != null) {
			try {
				String notifyCount = count;
				if (notifyCount != null && notifyCount.equals("0"))
					notifyCount = null;
				
				mHomeActivity.onIndicatorChanged("notify", notifyCount);
				keepIndicatorValue("notify", notifyCount);
			}
			catch (Throwable ex) {
			}
		}
	}
	
	/** Kept values are shown again when a screen resumes; null removes the key. */
	private void keepIndicatorValue(String key, String value) {
		if (value != null) {
			mIndicatorValue.put(key, value);
		}
		else {
			mIndicatorValue.remove(key);
		}
	}
	
	/**
	 * Holds one WebView per page info, so registering the same page info again replaces the
	 * earlier WebView. Hashtable throws on a null key or value.
	 */
	public void registerViewPagerHolder(WebView webView, BHostPageInfo pageInfo) {
		mHashDock.put(pageInfo, webView);
	}
	
	/**
	 * Removing a page info that was never registered leaves the map unchanged.
	 */
	public void unregisterViewPagerHolder(BHostPageInfo pageInfo) {
		mHashDock.remove(pageInfo);
	}
	
	public void onPageFinished(BaseActivity activity, BaseFragment fragment, WebView webView, String url) {
		
	}
}
