/*
 * Builds the home screen: a bottom tab bar made from tab definitions loaded through BHost, each
 * tab paired with a page in a ViewPager that cannot be swiped, plus routing of incoming links to a
 * tab or page. onCreate loads mTabDefs, maps each tab index to a view id, builds the adapter and
 * the tab views, then reads the launch intent. processIntent only stores a target in the static
 * mExpectedUrl; onResume consumes it by selecting a matching tab or handing it to the app
 * controller for the first page. setUpHeaderForTab is called next to every setCurrentItem so tab
 * colours and icons follow the selected page, while badges come from onIndicatorChanged and icon
 * bitmaps are refreshed by ReloadImage.
 */
package vn.lanlevia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bacsi.bibabo.R;

import bolts.AppLinks;

import java.util.HashMap;

import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BHomeTabInfo;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.utils.Logger;
import vn.lanlevia.utils.Utils;

public class ActivityHome extends BaseActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	/**
	 * Pending navigation target, written by processIntent and cleared by the runnable posted in
	 * onResume; being static, it is shared by every instance of this activity, so a value set
	 * before a recreate is still seen afterwards.
	 */
	private static String mExpectedUrl;
	public static final String TAG = "ActivityHome";

	private LinearLayout rootTabs;
	/**
	 * Tab index to view id, taken from id resources named "tab0", "tab1" and so on; onClick and
	 * setUpHeaderForTab find tab views only through these ids, and getIdentifier yields 0 when no
	 * such resource exists.
	 */
	private HashMap<Integer, Integer> mIds = new HashMap<Integer, Integer>();
	public BHomeTabInfo mTabDefs;

	private NonSwipeViewPager mTabViewPager;
	private SimpleFragmentPagerAdapter mTabsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			setContentView(R.layout.activity_home);
			rootTabs = (LinearLayout) findViewById(R.id.tabs);
			mTabViewPager = (NonSwipeViewPager) findViewById(R.id.tabspager);

			mTabDefs = BHost.getTabDefs(this);

			for (int i = 0; i < mTabDefs.mSubTabs.length; i++) {
				String tab = "tab" + i;
				int id = getResources().getIdentifier(tab, "id",
						getPackageName());
				mIds.put(i, id);
			}

			setupTabConfig(savedInstanceState);

			// With swiping off, pages change only through tab clicks or code that calls
			// setCurrentItem.
			mTabViewPager.mAllowSwipe = false;
			mTabViewPager.addOnPageChangeListener(this);
			// A limit of tab count minus one keeps every page attached; for example 4 tabs give a
			// limit of 3, and with a single tab the value 0 is raised by ViewPager to its minimum
			// of 1.
			mTabViewPager.setOffscreenPageLimit(mTabDefs.mSubTabs.length - 1);

			if (mAppController != null)
				mAppController.mHomeActivity = this;

			// Only records the target here; the actual navigation waits for onResume, which
			// follows onCreate.
			processIntent(getIntent());

			setUpHeaderForTab(0);
			mTabViewPager.setCurrentItem(0);

		} catch (Exception err) {
			err.printStackTrace();

			mApp.trackException(err, "home.create");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		processIntent(intent);
	}

	/**
	 * Sources are checked in order: a VIEW intent's "page" query parameter, otherwise the extras'
	 * "url" (which also cancels the push notification named by its key), and only if nothing is
	 * pending yet, the App Links target URL. A source that supplies no value leaves any earlier
	 * pending target unchanged.
	 */
	private void processIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();

			String urlToOpen = uri.getQueryParameter("page");
			if (urlToOpen != null) {
				mExpectedUrl = urlToOpen;
			}

			Logger.e(TAG, "on Intent: expected url = " + mExpectedUrl);
		} else if (bundle != null) {
			String url = bundle.getString("url", null);
			if (url != null)
				mExpectedUrl = url;
			String key = bundle.getString(UniversalPushManager.PUSH_MGR_INTENT_KEY, null);
			if (key != null)
				UniversalPushManager.cancelNotification(this, key);
			Logger.e(TAG, "on Intent: expected url = " + mExpectedUrl);
		}

		if (mExpectedUrl == null) {
			Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);
			if (targetUrl != null) {
				String scheme = targetUrl.getScheme();
				// The prefix test is case-insensitive after lowercasing, so a scheme such as
				// "BBapp" takes the "page" parameter, while an http link is kept whole by the else
				// branch.
				if (scheme != null && scheme.toLowerCase().startsWith("bb")) {			// our schema
					String u = targetUrl.getQueryParameter("page");
					if (u != null) {
						mExpectedUrl = u;
					}
				} else {
					mExpectedUrl = targetUrl.toString();
				}
				
				Logger.e(TAG, "on Intent: expected url = " + mExpectedUrl);
			}
		}
	}

	/**
	 * Version of the tab definitions currently loaded; onResume compares it against the cached
	 * version to decide on recreate.
	 */
	public String getTabVer() {
		return mTabDefs.mTabsVer;
	}

	private void setupTabConfig(Bundle savedInstanceState) {
		mTabsAdapter = new SimpleFragmentPagerAdapter(this,
				savedInstanceState, getSupportFragmentManager(), mTabDefs);

		mTabViewPager.setAdapter(mTabsAdapter);

		createView(this);
	}

	/**
	 * For each tab, adds an equal-width cell (width 0, weight 1, 56dp high) holding a
	 * RelativeLayout with a 16dp badge pinned to the right and a vertical column of icon and
	 * title. The child ids tab_image, tab_title and tab_text repeat in every tab, so lookups must
	 * start from the tab view found through mIds.
	 */
	private void createView(Context context) {

		for (int i = 0; i < mTabDefs.mSubTabs.length; i++) {
			LinearLayout mTab = new LinearLayout(context);

			LayoutParams params = new LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1f);
			params.height = (int) Utils.convertDpToPixel(56.0f, context);
			params.gravity = Gravity.CENTER_VERTICAL;
			mTab.setLayoutParams(params);
			mTab.setId(mIds.get(i));
			mTab.setOnClickListener(this);

			RelativeLayout rl_main = new RelativeLayout(context);
			RelativeLayout.LayoutParams relative_params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			relative_params.addRule(RelativeLayout.CENTER_VERTICAL);
			rl_main.setLayoutParams(relative_params);

			LinearLayout content = new LinearLayout(context);
			LayoutParams mainContainerParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			content.setGravity(Gravity.CENTER_VERTICAL);
			content.setLayoutParams(mainContainerParams);
			content.setPadding(0, (int) Utils.convertDpToPixel(5.0f, context),
					0, (int) Utils.convertDpToPixel(5.0f, context));
			content.setOrientation(LinearLayout.VERTICAL);

			LayoutParams contentParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			TextView txtTitle = new TextView(context);
			// Placeholder text and the ic_add icon below remain only if the tab info supplies no
			// title or icon.
			txtTitle.setText("Tab" + i);
			txtTitle.setTextSize(11.0f);
			txtTitle.setGravity(Gravity.CENTER);
			txtTitle.setLayoutParams(contentParams);
			txtTitle.setTextColor(getResources().getColor(
					android.R.color.white));
			txtTitle.setId(R.id.tab_title);

			ImageView imgIcon = new ImageView(context);
			LayoutParams imgParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			imgParams.width = (int) Utils.convertDpToPixel(22.0f, context);
			imgParams.height = (int) Utils.convertDpToPixel(22.0f, context);
			imgParams.gravity = Gravity.CENTER;
			imgIcon.setLayoutParams(imgParams);
			imgIcon.requestLayout();
			imgIcon.setImageResource(R.drawable.ic_add);
			imgIcon.setId(R.id.tab_image);

			TextView txtBadge = new TextView(context);
			RelativeLayout.LayoutParams badge_params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			badge_params.setMargins(0, // left
					0, // top
					(int) Utils.convertDpToPixel(5.0f, context), // right
					0); // bottom
			badge_params.height = (int) Utils.convertDpToPixel(16.0f, context);
			badge_params.width = (int) Utils.convertDpToPixel(16.0f, context);
			badge_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			txtBadge.setGravity(Gravity.CENTER);
			txtBadge.setLayoutParams(badge_params);
			txtBadge.setTextSize(10.0f);
			txtBadge.setText("1");
			// Badge starts hidden; onIndicatorChanged shows it with the indicator value.
			txtBadge.setVisibility(View.GONE);
			txtBadge.setTextColor(getResources().getColor(
					android.R.color.white));
			txtBadge.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.red_circle));
			txtBadge.setId(R.id.tab_text);

			BHostPageInfo tabInfo = mTabDefs.mSubTabs[i];
			// A failure here, such as parseColor throwing on a malformed colour string, is tracked
			// and the tab is still added with its defaults.
			try {
				setTabImage(imgIcon, tabInfo, false);
				if (tabInfo.mTitleText != null) {
					txtTitle.setText(tabInfo.mTitleText);
				} else if (tabInfo.mTitleTextId > 0) {
					txtTitle.setText(tabInfo.mTitleTextId);
				}
				// Every title starts in its selected colour; the setUpHeaderForTab(0) call in
				// onCreate then switches all tabs but the first to their normal colour.
				if (tabInfo.mTextColorSelected != null) {
					txtTitle.setTextColor(Color
							.parseColor(tabInfo.mTextColorSelected));
				}
			} catch (Exception ex) {
				mApp.trackException(ex, "init_tab");
			}

			content.addView(imgIcon);
			content.addView(txtTitle);
			rl_main.addView(txtBadge);
			rl_main.addView(content);

			mTab.addView(rl_main);
			rootTabs.addView(mTab);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < mIds.size(); i++) {
			if (mIds.get(i) == v.getId()) {
				setUpHeaderForTab(i);
				mTabViewPager.setCurrentItem(i);
			}
		}
	}

	/**
	 * Applies the selected colour and icon to the tab at index and the normal ones to all others;
	 * a null colour leaves that title's current colour in place.
	 */
	private void setUpHeaderForTab(int index) {

		if (mTabDefs == null || mTabDefs.mSubTabs == null)
			return;

		for (int i = 0; i < mTabDefs.mSubTabs.length; i++) {

			BHostPageInfo tabInfo = mTabDefs.mSubTabs[i];

			View v = findViewById(mIds.get(i));
			ImageView img_icon = (ImageView) v.findViewById(R.id.tab_image);
			TextView txt_title = (TextView) v.findViewById(R.id.tab_title);

			if (txt_title != null) {
				String textColor = null;
				if (index == i) {
					textColor = tabInfo.mTextColorSelected;
				} else {
					textColor = tabInfo.mTextColorNomal;
				}
				if (textColor != null) {
					txt_title.setTextColor(Color.parseColor(textColor));
				}
			}
			if (img_icon != null) {
				setTabImage(img_icon, tabInfo, (index == i));
				img_icon.requestLayout();
				img_icon.invalidate();
			}
		}
	}

	/**
	 * Picks the first available source: the downloaded bitmap for the given state, then the
	 * drawable, the resource id, and finally a resource looked up by name. For example, a selected
	 * tab with only a normal bitmap and an mIconId shows mIconId; with no source at all the icon
	 * is left as it is.
	 */
	private void setTabImage(ImageView img_icon, BHostPageInfo tabInfo,
			boolean isSelected) {

		if (isSelected && tabInfo.mIconSelectedBitmap != null) {
			img_icon.setImageBitmap(tabInfo.mIconSelectedBitmap);
		} else if (!isSelected && tabInfo.mIconNormalBitmap != null) {
			img_icon.setImageBitmap(tabInfo.mIconNormalBitmap);
		} else if (tabInfo.mIconDrawable != null) {
			img_icon.setImageDrawable(tabInfo.mIconDrawable);
		} else if (tabInfo.mIconId > 0) {
			img_icon.setImageResource(tabInfo.mIconId);
		} else if (tabInfo.mDefaultIconResourceName != null
				&& tabInfo.mDefaultIconResourceName.trim().length() > 0) {
			int drawableId = Utils.getResourceIdByName(this,
					tabInfo.mDefaultIconResourceName);
			if (drawableId > 0)
				img_icon.setImageResource(drawableId);
		}
	}

	@Override
	public ViewHeaderContainer getViewHeader() {
		// This method not support here
		return null;
	}

	@Override
	public void controlHeader(boolean visible) {
		// This method not support here
	}

	@Override
	public void setTitle(String title) {
		// This method not support here
	}

	/**
	 * Runs the badge update on the UI thread for every tab whose mIndicator equals the name, where
	 * a null value hides the badge. It also updates the left and right header buttons of each
	 * tab's page that watch the same indicator.
	 */
	@Override
	public void onIndicatorChanged(final String indicatorName,
			final String indicatorValue) {

		Logger.e(TAG, "onIndicatorChanged: " + indicatorName + " -> "
				+ indicatorValue);

		if (!shouldUpdateIndicatorUI(indicatorName, indicatorValue))
			return;

		Runnable mRunnableRefreshView = new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < mTabDefs.mSubTabs.length; i++) {
						BHostPageInfo tabInfo = mTabDefs.mSubTabs[i];
						if (indicatorName.equals(tabInfo.mIndicator)) {
							View v = findViewById(mIds.get(i));
							TextView txtBadge = (TextView) v
									.findViewById(R.id.tab_text);
							if (indicatorValue == null)
								txtBadge.setVisibility(View.GONE);
							else {
								txtBadge.setText(indicatorValue);
								txtBadge.setVisibility(View.VISIBLE);
								txtBadge.invalidate();
							}
							v.invalidate();
							ActivityHome.this.getWindow().getDecorView()
									.findViewById(android.R.id.content)
									.invalidate();
						}

						// The cast assumes every page the adapter returns is a FragmentSinglePage.
						FragmentSinglePage pageContainer = (FragmentSinglePage) mTabViewPager
								.getAdapter().instantiateItem(mTabViewPager, i);
						if (pageContainer.mViewHeaderContainer
								.mLeftButtonInfo != null
								&& indicatorName
										.equals(pageContainer.mViewHeaderContainer
												.mLeftButtonInfo.mIndicator)) {
							pageContainer.mViewHeaderContainer
									.mLeftButtonInfo.mIndicatorValue = indicatorValue;
							pageContainer.mViewHeaderContainer
									.showLeftButton(pageContainer.mViewHeaderContainer
											.mLeftButtonInfo);
						}
						if (pageContainer.mViewHeaderContainer
								.mRightButtonInfo != null
								&& indicatorName
										.equals(pageContainer.mViewHeaderContainer
												.mRightButtonInfo.mIndicator)) {
							pageContainer.mViewHeaderContainer
									.mRightButtonInfo.mIndicatorValue = indicatorValue;
							pageContainer.mViewHeaderContainer
									.showRightButton(pageContainer.mViewHeaderContainer
											.mRightButtonInfo);
						}
					}
				} catch (Throwable ignore) {
				}
			}
		};

		runOnUiThread(mRunnableRefreshView);
	}

	@Override
	public void showLeftButton(ButtonInfo btnInfo) {
		// This method not support here
	}

	@Override
	public void hideLeftButton() {
		// This method not support here
	}

	@Override
	public void showRightButton(ButtonInfo btnInfo) {
		// This method not support here
	}

	@Override
	public void hideRightButton() {
		// This method not support here
	}

	@Override
	public boolean onRetryLoadPage() {
		// This method not support here
		return false;
	}

	/**
	 * First starts a background reload when any tab has an icon URL but no decoded bitmap. Then it
	 * recreates the activity if the cached tab data is newer than what is loaded, and finally acts
	 * on a pending target URL.
	 */
	@Override
	protected void onResume() {
		if (mTabDefs != null && mTabDefs.mSubTabs != null
				&& mTabDefs.mSubTabs.length > 0) {
			boolean bNeedReloadImg = false;
			for (int i = 0; i < mTabDefs.mSubTabs.length; i++) {
				BHostPageInfo tabInfo = mTabDefs.mSubTabs[i];
				if ((tabInfo.mIconNormalUrl != null && tabInfo.mIconNormalBitmap == null)
						|| (tabInfo.mIconSelectedUrl != null && tabInfo.mIconSelectedBitmap == null)) {
					// call to update from the cache now
					bNeedReloadImg = true;
					break;
				}
			}
			if (bNeedReloadImg) {
				new ReloadImage(this).execute();
			}
		}

		try {
			Logger.e(TAG, "onResume");

			String storedTabVer = TabAutomator.getCachedTabDataVersion(this);
			// recreate runs onCreate again, which reloads mTabDefs from BHost.
			if (mTabDefs != null && TabAutomator.isNewerVersion(storedTabVer, mTabDefs.mTabsVer)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						recreate();
					}
				});
			}

			if (mAppController != null) {
				mAppController.mHomeActivity = this;
				mAppController.mIsWantedToGoHome = false;
				mAppController.mShouldCloseLoginOnResume = false;
			}

			if (mExpectedUrl != null) {
				// Switches to the first tab before the URL is handled, so the fallback below opens
				// it in that page.
				if (mTabViewPager.getCurrentItem() > 0) {
					setUpHeaderForTab(0);
					mTabViewPager.setCurrentItem(0);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The field is cleared before handling, so a later onResume does not open
						// the same target again.
						final String expectedUrl = mExpectedUrl;
						mExpectedUrl = null;

						if (!activateTab(expectedUrl)) {
							// Falls back to the first page's fragment and web view and lets the
							// app controller open the URL there.
							BaseFragment currentFrag = (BaseFragment) mTabsAdapter
									.instantiateItem(mTabViewPager, 0);
							ViewPageContainer vph = (currentFrag instanceof FragmentSinglePage ? ((FragmentSinglePage) currentFrag).mViewPageContainer
									: null);
							WebView webView = vph != null ? vph.mWebView : null;
							mAppController.onPageRequest(ActivityHome.this,
									currentFrag,
									webView, vph,
									expectedUrl);
						}

					}
				});
			}

		} catch (Exception ex) {
			ex.printStackTrace();

			mApp.trackException(ex, "home.onresume");
		}

		// super.onResume is called only after the work above is done.
		super.onResume();
	}

	/**
	 * Selects the first tab whose URL is the same page as url according to BHost.isInTheSamePage;
	 * returns false when there are no definitions or no tab matches.
	 */
	private boolean activateTab(String url) {
		if (mTabDefs != null && mTabDefs.mSubTabs != null) {
			for (int i = 0; i < mTabDefs.mSubTabs.length; i++) {
				if (BHost.isInTheSamePage(mTabDefs.mSubTabs[i].mUrl, url)) {
					setUpHeaderForTab(i);
					mTabViewPager.setCurrentItem(i);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Loads the definitions on demand if they are missing; returns null for an index outside the
	 * range, for example index 3 when there are 3 tabs.
	 */
	public BHostPageInfo getPageInfoAtIndex(int index) {

		if (mTabDefs == null) {
			mTabDefs = BHost.getTabDefs(this);
		}
		if (mTabDefs != null && mTabDefs.mSubTabs != null && index >= 0
				&& index < mTabDefs.mSubTabs.length)
			return mTabDefs.mSubTabs[index];
		return null;
	}

	/**
	 * Loads tab icon materials through TabAutomator off the main thread, then in onPostExecute,
	 * back on the UI thread, reapplies the header for the current tab so that new bitmaps appear.
	 */
	public class ReloadImage extends AsyncTask<Void, Void, Void> {
		public Context context;

		public ReloadImage(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mTabDefs.mSubTabs.length > 0) {
				TabAutomator.doLoadTabMaterials(ActivityHome.this,
						mTabDefs.mSubTabs);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			int index = mTabViewPager.getCurrentItem();
			setUpHeaderForTab(index);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered in onStart and unregistered in onStop, so broadcasts are received only while
		// the activity is visible.
		registerInternalBroadcastReceiver(2);
	}

	@Override
	protected void onStop() {
		unregisterInternalBroadcastReceiver();

		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void hideKeyboard(BaseFragment fragment) {
		if (fragment == mTabsAdapter.instantiateItem(mTabViewPager,
				mTabViewPager.getCurrentItem())) {
			super.hideKeyboard(fragment);
		}
	}

	@Override
	public void showKeyboard(BaseFragment fragment) {
		if (fragment == mTabsAdapter.instantiateItem(mTabViewPager,
				mTabViewPager.getCurrentItem()))
			super.showKeyboard(fragment);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {

		Logger.e(TAG, "onPageSelected: " + position);
		((FragmentSinglePage) mTabViewPager.getAdapter().instantiateItem(
				mTabViewPager, position)).onGoVisible();
	}

	@Override
	public boolean isCurrentVisibleFragment(BaseFragment fragment, int pageIndex) {
		return pageIndex == mTabViewPager.getCurrentItem();

	}

	@Override
	public void onInstallationIdAvailable(final String deviceId, final String deviceToken) {

		Runnable mRunnableRefreshView = new Runnable() {
			@Override
			public void run() {
				int ix = mTabViewPager.getCurrentItem();
				if (ix >= 0) {
					Fragment c = mTabsAdapter.getItem(ix);
					if (c != null && c instanceof BaseFragment) {
						ViewPageContainer vph = ((BaseFragment) c).getViewHolder();
						if (vph != null && vph.mWebAppBridge != null)
							vph.mWebAppBridge.onInstallationId(deviceId,
									deviceToken);
					}
				}
			}
		};
		runOnUiThread(mRunnableRefreshView);
	}
}
