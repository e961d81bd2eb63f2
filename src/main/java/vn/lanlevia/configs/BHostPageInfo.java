package vn.lanlevia.configs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;

import vn.lanlevia.android.ui.view.ButtonInfo;

/**
 * One page of the host: a home tab or a sub-header tab, with its icon, title, colours and header
 * setup.
 */
public class BHostPageInfo {
    public int mIconId;
    public int mTitleTextId;
    public String mUrl;
    public String mTitleText = null;

    public String mDefaultIconResourceName;
    public String mIconNormalUrl;
    public String mIconSelectedUrl;
    public Bitmap mIconNormalBitmap;
    public Bitmap mIconSelectedBitmap;
    public StateListDrawable mIconDrawable;

    public String mBackgroundColor;
    public String mTextColorNomal;
    public String mTextColorSelected;
    public String mIndicator;
    public boolean mNativeHeader = true;

    public ButtonInfo mRightButtonInfo;
    public ButtonInfo mLeftButtonInfo;
    public ButtonInfo mSearchBox;
    public BHostPageInfo[] mSubHeaderTab;

    public BHostPageInfo(int iconId, int titleTextId, String url) {
        mIconId = iconId;
        mTitleTextId = titleTextId;
        mUrl = url;
    }

    /**
     * The title text when one is set, else the string of mTitleTextId.
     */
    public String getTitleText(Resources resources) {
        if ((mTitleText == null || mTitleText.length() == 0) && mTitleTextId > 0) {
            return resources.getString(mTitleTextId);
        }
        return mTitleText;
    }
}
