/*
 * Builds the home screen's tab descriptions from a JSON config kept in SimpleStorage.
 * getCachedTabData reads the stored string, parses its "tabs" array through parseTabData,
 * parsePageInfo and parseFullInfo into BHostPageInfo objects, then fills icons through
 * doLoadTabMaterialsFromCache and wraps the result in a BHomeTabInfo with the stored version.
 * doLoadTabMaterials follows the same path, but its loadImage downloads icons missing from the
 * image cache, scales them to the default tab icon size and caches them. prepareResource, run
 * after either loader, resolves titles and turns the icon bitmaps into state drawables. The static
 * mApp is set by the constructor and is only used to report icons missing from the cache.
 */
package vn.lanlevia.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.util.Pair;
import android.util.StateSet;

import bacsi.bibabo.R;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.lanlevia.android.BApplication;
import vn.lanlevia.android.SimpleStorage;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.configs.BHomeTabInfo;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.ResourceHelper;
import vn.lanlevia.utils.Logger;

/**
* Tự động build tab cho ActivityHome từ dữ liệu config tab.
*/

public class TabAutomator {
	/**
	 * Storage key of the whole tab config JSON, read by both getCachedTabData and
	 * getCachedTabDataVersion.
	 */
	public static final String KEY_JSON_CACHE = "tab_configs3_8";
	public static final String KEY_JSON_CACHE_AT = "tab_configs3_at_8";
	public static final String TAG = "TabAutomator";
	/**
	 * Static and shared by every instance, so the most recently constructed TabAutomator decides
	 * which application receives tracking events; while it is null no events are sent.
	 */
	public static BApplication mApp;

	public TabAutomator(ActivityHome mContext) {
		mApp = (BApplication) mContext.getApplication();
	}

	/**
	 * Returns null when nothing is stored, the text is blank or not valid JSON, or the "tabs"
	 * array is missing or empty, since parseTabData returns null in those cases. The version is
	 * read by parsing the same stored string a second time.
	 */
	public static BHomeTabInfo getCachedTabData(BaseActivity mContext) {
		BHostPageInfo[] mHostPageInfos = null;
		String mTabData = new SimpleStorage(mContext).getStringVal(KEY_JSON_CACHE);
		
		// check
		if (mTabData != null && mTabData.trim().length() > 0) {

			try {
				JSONObject mJSON = new JSONObject(mTabData);

				// parse
				mHostPageInfos = TabAutomator.parseTabData(mContext, mJSON.optJSONArray("tabs"));
			} catch (Throwable mThrow) {
				mThrow.printStackTrace();
			}
			
			// parse ok <3
			if (mHostPageInfos != null) {
				doLoadTabMaterialsFromCache(mContext, mHostPageInfos);
				
				BHomeTabInfo mHomeTabInfo = new BHomeTabInfo(mHostPageInfos);
				mHomeTabInfo.mTabsVer = getCachedTabDataVersion(mContext);
				
				return mHomeTabInfo;
			}
		}
		
		return null;
	}
	
	/**
	 * Versions are whole numbers kept as strings: a longer one is newer, so "10" is newer than "9".
	 */
	public static boolean isNewerVersion(String version, String than) {
		// Both arguments must be non-null because length() is called on each. With equal lengths
		// the string comparison matches numeric order, so "12" against "11" gives true and equal
		// versions give false.
		if (version.length() != than.length()) {
			return version.length() > than.length();
		}
		return version.compareTo(than) > 0;
	}

	/**
	 * Gives "0" for empty storage or unparsable JSON. optString also gives "0" when "tab_ver" is
	 * absent and returns the text form of a numeric value, so 8 becomes "8".
	 */
	public static String getCachedTabDataVersion(BaseActivity mContext) {
		String mTabData = new SimpleStorage(mContext).getStringVal(KEY_JSON_CACHE);

		// check
		if (mTabData != null && mTabData.trim().length() > 0) {

			try {
				JSONObject mJSON = new JSONObject(mTabData);
				
				// get the version
				return mJSON.optString("tab_ver", "0");
			} catch (Throwable mThrow) {
				
			}
		}
		
		// invalid
		return "0";
	}
	
	/**
	 * Same lookup for callers that hold only a plain Context; the BaseActivity overload is picked
	 * whenever the argument is typed as a BaseActivity.
	 */
	public static String getCachedTabDataVersion(Context mContext) {
		String mTabData = new SimpleStorage(mContext).getStringVal(KEY_JSON_CACHE);

		// check
		if (mTabData != null && mTabData.trim().length() > 0) {

			try {
				JSONObject mJSON = new JSONObject(mTabData);
				
				// get the version
				return mJSON.optString("tab_ver", "0");
			} catch (Throwable mThrow) {
				
			}
		}
		
		// invalid
		return "0";
	}

	/**
	 * Uses only cached images and never opens a connection. The array must be non-null, and each
	 * page gets its bitmaps before prepareResource builds drawables from them.
	 */
	public static void doLoadTabMaterialsFromCache(Context mContext, BHostPageInfo[] mHostPageInfos) {
		ImageCacheManager mImgCache = ResourceHelper.getImageCacheManager(mContext);
		for (BHostPageInfo mHostInfo : mHostPageInfos) {
			loadPageInfoFromCache(mContext, mImgCache, mHostInfo);
			prepareResource(mContext, mHostInfo);
		}
	}
	
	private static void loadPageInfoFromCache(Context mContext, ImageCacheManager mImgCache, BHostPageInfo mHostInfo) {
		Pair<Integer, Integer> mDrawableSize = ResourceHelper.getDrawableSize(mContext, R.drawable.tab_home_icon_normal);
		
		// Only icons that have a URL and no bitmap yet are looked up, so bitmaps already loaded
		// are kept. A cache miss leaves the bitmap null and reports the URL as a
		// "TabIcon"/"LoadFailed" event.
		if (mHostInfo.mIconNormalUrl != null && mHostInfo.mIconNormalBitmap == null) {
			mHostInfo.mIconNormalBitmap = loadImageFromCache(mDrawableSize, mImgCache, mHostInfo.mIconNormalUrl);
			
			if (mHostInfo.mIconNormalBitmap == null && mApp != null) {
				mApp.trackEvent("TabIcon", "LoadFailed", mHostInfo.mIconNormalUrl);
			}
		}
		
		if (mHostInfo.mIconSelectedUrl != null && mHostInfo.mIconSelectedBitmap == null) {
			mHostInfo.mIconSelectedBitmap = loadImageFromCache(mDrawableSize, mImgCache, mHostInfo.mIconSelectedUrl);
			
			if (mHostInfo.mIconSelectedBitmap == null && mApp != null) {
				mApp.trackEvent("TabIcon", "LoadFailed", mHostInfo.mIconSelectedUrl);
			}
		}
	}
	
	/**
	 * Gives null for a null URL or a cache miss; unlike loadImage it never downloads.
	 */
	private static Bitmap loadImageFromCache(Pair<Integer, Integer> mDrawableSize, ImageCacheManager mImgCache, String mImgUrl) {
		Bitmap mBitmap = null;

		if (mImgUrl != null) {
			
			// get from cache
			if (mImgCache.hasBitmap(mImgUrl)) {
				mBitmap = mImgCache.getBitmap(mImgUrl);
			}
		}
		
		return mBitmap;
	}

	/**
	 * An exception on any element throws away the whole result. For example, in a three-item array
	 * whose second item is a plain string, getJSONObject fails and the method returns null. A null
	 * or empty array also gives null.
	 */
	public static BHostPageInfo[] parseTabData(Context mContext, JSONArray mTabsJSONArray) {
		BHostPageInfo[] mHostPageInfos = null;
		ImageCacheManager mImgCache = ResourceHelper.getImageCacheManager(mContext);

		if (mTabsJSONArray != null && mTabsJSONArray.length() > 0) {
			try {
				mHostPageInfos = new BHostPageInfo[mTabsJSONArray.length()];

				for (int lnIndex = 0; lnIndex < mHostPageInfos.length; lnIndex++) {
					mHostPageInfos[lnIndex] = parsePageInfo(mImgCache, mContext, mTabsJSONArray.getJSONObject(lnIndex));
				}
			} catch (Throwable mThrow) {
				mHostPageInfos = null;
			}
		}

		return mHostPageInfos;
	}

	/**
	 * Missing keys fall back to the defaults given here. The icon URLs default to null, so the
	 * icon loaders skip tabs without remote icons.
	 */
	private static void parseFullInfo(ImageCacheManager mImgCache, Context mContext, BHostPageInfo mHostPageInfo, JSONObject mChildPageInfoJSON) {
		mHostPageInfo.mDefaultIconResourceName = mChildPageInfoJSON.optString("icon_res_name", "");
		mHostPageInfo.mIconId = mChildPageInfoJSON.optInt("icon_id", 0);
		mHostPageInfo.mTitleTextId = mChildPageInfoJSON.optInt("text_id", 0);
		mHostPageInfo.mUrl = mChildPageInfoJSON.optString("url", "");
		mHostPageInfo.mTitleText = mChildPageInfoJSON.optString("title", "");
		mHostPageInfo.mIconSelectedUrl = mChildPageInfoJSON.optString("selected_icon_url", null);
		mHostPageInfo.mIconNormalUrl = mChildPageInfoJSON.optString("normal_icon_url", null);
		mHostPageInfo.mBackgroundColor = mChildPageInfoJSON.optString("background_color", "#FAFAFA");
		mHostPageInfo.mTextColorSelected = mChildPageInfoJSON.optString("text_color_selected", "#1ba1e2");
		mHostPageInfo.mTextColorNomal = mChildPageInfoJSON.optString("text_color_normal", "#b1b1b1");
		mHostPageInfo.mIndicator = mChildPageInfoJSON.optString("indicator", null);
		mHostPageInfo.mNativeHeader = mChildPageInfoJSON.optBoolean("native_header", true);
		
		// A plain "right_button" text builds a button first; a "header_right_button" object, read
		// below, replaces it when both are present.
		String mRightButtonText = mChildPageInfoJSON.optString("right_button", null);
		
		// right button
		if (mRightButtonText != null && mRightButtonText.trim().length() > 0) {
			mHostPageInfo.mRightButtonInfo = ButtonInfo.createButton(mImgCache, mContext, null, mRightButtonText, mChildPageInfoJSON.optString("right_button_cmd", ""), null);
		}
		
		JSONObject mSearchJSON = mChildPageInfoJSON.optJSONObject("search_box");
		if (mSearchJSON != null) {
			mHostPageInfo.mSearchBox = ButtonInfo.getSearchBox(mContext, mSearchJSON);
		}
			
		JSONObject mRightButtonJSON = mChildPageInfoJSON.optJSONObject("header_right_button");
		if (mRightButtonJSON != null) {
			mHostPageInfo.mRightButtonInfo = ButtonInfo.getNormalButton(mImgCache, mContext, mRightButtonJSON);
		}
		
		JSONObject mLeftButtonJSON = mChildPageInfoJSON.optJSONObject("header_left_button");
		if (mLeftButtonJSON != null) {
			mHostPageInfo.mLeftButtonInfo = ButtonInfo.getNormalButton(mImgCache, mContext, mLeftButtonJSON);
		}
		
		// sub header tabs
		if (mChildPageInfoJSON.has("header_tabs")) {
			JSONArray mSubTabsJSON = mChildPageInfoJSON.optJSONArray("header_tabs");
			
			if (mSubTabsJSON != null) {
				ArrayList<BHostPageInfo> mSubTabData = new ArrayList<BHostPageInfo>();
				
				for (int lnIndex = 0; lnIndex < mSubTabsJSON.length(); lnIndex++) {
					
					// Each sub tab is parsed in its own try, so one malformed entry is skipped
					// without losing the others.
					try {
						JSONObject mSubTabItemJSON = mSubTabsJSON.getJSONObject(lnIndex);
						BHostPageInfo mSubTabItem = new BHostPageInfo(0, 0, null);
						mSubTabItem.mTitleTextId = mSubTabItemJSON.optInt("text_id", 0);
						mSubTabItem.mUrl = mSubTabItemJSON.optString("url", "");
						mSubTabItem.mTitleText = mSubTabItemJSON.optString("title", "");
						
						// the tab-data is valid
						if (mSubTabItem.mTitleTextId > 0 || mSubTabItem.mTitleText.length() > 0) {
							
							// must contain url also
							if (mSubTabItem.mUrl.length() > 0) {
								mSubTabData.add(mSubTabItem);
							}
						}
						
					} catch (Throwable mThrow) {
						
					}
				}
				
				// sub-tabs available
				if (mSubTabData.size() > 0) {
					BHostPageInfo[] mTabArray = new BHostPageInfo[mSubTabData.size()];
					
					for (int lnIndex = 0; lnIndex < mTabArray.length; lnIndex++) {
						mTabArray[lnIndex] = mSubTabData.get(lnIndex);
					}
					
					mHostPageInfo.mSubHeaderTab = mTabArray;
				}
			} 
		}
	}

	private static BHostPageInfo parsePageInfo(ImageCacheManager mImgCache, Context mContext, JSONObject mChildPageInfoJSON) {
		BHostPageInfo mHostPageInfo = new BHostPageInfo(0, 0, null);

		parseFullInfo(mImgCache, mContext, mHostPageInfo, mChildPageInfoJSON);

		return mHostPageInfo;
	}

	/**
	 * Runs after the bitmaps are loaded; an existing mIconDrawable is never rebuilt.
	 */
	private static void prepareResource(Context mContext, BHostPageInfo mHostPageInfo) {
		// parseFullInfo defaults the title to "", so an empty title also takes the text resource.
		if ((mHostPageInfo.mTitleText == null || mHostPageInfo.mTitleText.length() == 0) && mHostPageInfo.mTitleTextId > 0) {
			mHostPageInfo.mTitleText = mContext.getResources().getString(mHostPageInfo.mTitleTextId);
		}

		// Bitmap based icons
		if (mHostPageInfo.mIconDrawable == null && (mHostPageInfo.mIconNormalBitmap != null || mHostPageInfo.mIconSelectedBitmap != null)) {
			mHostPageInfo.mIconDrawable = new StateListDrawable();

			// icon state
			if (mHostPageInfo.mIconSelectedBitmap != null) {
				// StateListDrawable uses the first state set that matches, so the selected and
				// pressed states must be added before the wildcard entry, which matches every
				// state.
				mHostPageInfo.mIconDrawable.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(mContext.getResources(), mHostPageInfo.mIconSelectedBitmap));
				mHostPageInfo.mIconDrawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(mContext.getResources(), mHostPageInfo.mIconSelectedBitmap));
			}

			if (mHostPageInfo.mIconNormalBitmap != null) {
				mHostPageInfo.mIconDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(mContext.getResources(), mHostPageInfo.mIconNormalBitmap));
			}

		}
	}

	/**
	 * loadImage may open a URL connection, so on Android this has to run off the main thread.
	 * Unlike the cache variant, no tracking event is sent when an icon cannot be loaded.
	 */
	public static void doLoadTabMaterials(Context mContext, BHostPageInfo[] mHostPageInfos) {
		ImageCacheManager mImgCache = ResourceHelper.getImageCacheManager(mContext);

		for (BHostPageInfo mHostInfo : mHostPageInfos) {
			loadPageInfo(mContext, mImgCache, mHostInfo);
			prepareResource(mContext, mHostInfo);
		}
	}

	private static void loadPageInfo(Context mContext, ImageCacheManager mImgCache, BHostPageInfo mHostInfo) {
		// Downloaded icons are scaled to the size of the built-in tab_home_icon_normal drawable.
		Pair<Integer, Integer> mDrawableSize = ResourceHelper.getDrawableSize(mContext, R.drawable.tab_home_icon_normal);

		if (mHostInfo.mIconNormalUrl != null && mHostInfo.mIconNormalBitmap == null) {
			mHostInfo.mIconNormalBitmap = loadImage(mDrawableSize, mImgCache, mHostInfo.mIconNormalUrl);
		}

		if (mHostInfo.mIconSelectedUrl != null && mHostInfo.mIconSelectedBitmap == null) {
			mHostInfo.mIconSelectedBitmap = loadImage(mDrawableSize, mImgCache, mHostInfo.mIconSelectedUrl);
		}
	}

	/**
	 * A cache hit returns the stored bitmap as is. On a miss the icon is downloaded, decoded and
	 * resized, and only a non-null result is put into the cache. Any failure, including a stream
	 * that cannot be decoded (decodeStream then returns null and getWidth throws), is caught and
	 * the method returns null.
	 */
	public static Bitmap loadImage(Pair<Integer, Integer> mDrawableSize, ImageCacheManager mImgCache, String mImgUrl) {
		Bitmap mBitmap = null;
		InputStream mDataStream = null;

		if (mImgUrl != null) {
			// get from cache
			if (mImgCache.hasBitmap(mImgUrl) == false) {	
				try {
					Logger.e(TAG, "Downloading from server: " + mImgUrl);
					mDataStream = new URL(mImgUrl).openConnection().getInputStream();
					Bitmap mImageDecoded = BitmapFactory.decodeStream(mDataStream);

					// keep the decoded image if scaling fails
					mBitmap = mImageDecoded;

					// must convert to correct size
					if (mImageDecoded.getWidth() != mDrawableSize.first || mImageDecoded.getHeight() != mDrawableSize.second) {
						mBitmap = ResourceHelper.getScaledImage(mImageDecoded, mDrawableSize.first, mDrawableSize.second);
					} else {
						mBitmap = mImageDecoded;
					}

					// save to cache
					if (mBitmap != null) {
						mImgCache.putBitmap(mImgUrl, mBitmap);
					} else {
						Logger.e(TAG, "loadImage failed, download failed");
					}

				} catch (Throwable mThrow) {
					mThrow.printStackTrace();
					Logger.e(TAG, "loadImage failed: " + mThrow.getMessage());
				} finally {
					// The stream is closed whether decoding succeeded or threw.
					if (mDataStream != null) {
						try {
							mDataStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				mBitmap = mImgCache.getBitmap(mImgUrl);
			}
		}

		if (mBitmap != null) {
			Logger.e(TAG, "loadImage ok");
		} else {
			Logger.e(TAG, "loadImage failed, no bitmap image");
		}

		return mBitmap;
	}
}
