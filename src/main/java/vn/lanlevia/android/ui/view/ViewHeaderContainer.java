/*
 * Runs a page's header bar: a title, left and right buttons that show text or an icon with an
 * optional badge, a search box, and an optional row of up to three sub tabs. Public show, hide and
 * set methods store their ButtonInfo or tab data in fields and then post the view changes to the
 * UI thread through the host activity. updateTitlePadding reads those fields to choose between the
 * two title views. Remote icons are fetched by an AsyncTask that writes the bitmap into the
 * ButtonInfo and configures the button again. Clicks and search events go to the
 * ViewPageContainer, which either loads a URL in its web view or runs JavaScript through its
 * bridge.
 */
package vn.lanlevia.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import bacsi.bibabo.R;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

import java.net.URLEncoder;

import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.ResourceHelper;
import vn.lanlevia.utils.Logger;
import vn.lanlevia.utils.Utils;

/**
 * One instance listens for clicks on every header view, for the SearchView closing and for its
 * query text changing or being submitted.
 */
public class ViewHeaderContainer implements View.OnClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    public BaseActivity mHostActivity;
    public ViewPageContainer mViewPageContainer;
    public View mHeader;
    public TextView mTitle;
    public TextView mTitleAlternative;
    public Button mRightButton;
    public ImageButton mRightButtonImage;
    public Button mLeftButton;
    public ImageButton mLeftButtonImage;
    public TextView mNotiLeft;
    public TextView mNotiRight;
    public Button mSearchButton;
    public SearchView mSearchView;
    public boolean mHasPresetTitle = false;
    /**
     * A null ButtonInfo means that side or the search box is not in use; updateTitlePadding,
     * ajustButtonLayout, onClick and onClose all branch on these three fields.
     */
    public ButtonInfo mRightButtonInfo;
    public ButtonInfo mLeftButtonInfo;
    public ButtonInfo mSearchBoxInfo;
    /**
     * Set only by showSubHeaderTab, and only with a non-empty array; entries after index 2 get no
     * header item.
     */
    public BHostPageInfo[] mHeaderSubTabs;

    /**
     * These layers stay null when the layout has no first_layer view, and other methods test
     * mThirdLayer to detect that. The third layer holds the sub tabs, and the first two are shown
     * together while searching.
     */
    public View mFirstLayer;
    public View mSecondLayer;
    public View mThirdLayer;

    public TextView mHeaderItem1;
    public TextView mHeaderItem2;
    public ImageView mHeaderItem2Left;
    public TextView mHeaderItem3;
    public ImageView mHeaderItem3Left;
    public ImageView mHeaderIcon;
    public ImageButton mHeaderSearchTrigger;

    /**
     * The layer fields must have been bound by the constructor, so this needs the layered layout.
     * Null or empty input returns before anything, including mHeaderSubTabs, is changed.
     */
    public void showSubHeaderTab(BHostPageInfo[] headerSubTabs)
    {
        if( headerSubTabs == null || headerSubTabs.length <= 0)
        {
            return;
        }
        mHeaderSubTabs = headerSubTabs;

        // INVISIBLE, not GONE, so the first two layers keep their space while the tab row covers
        // them.
        mFirstLayer.setVisibility(View.INVISIBLE);
        mSecondLayer.setVisibility(View.INVISIBLE);
        mThirdLayer.setVisibility(View.VISIBLE);

        // Item 1 is always filled, item 2 only for two or more tabs, and item 3 for three or more.
        // A five-entry array shows three items, and items shown by an earlier call are not hidden
        // again here.
        mHeaderItem1.setText(headerSubTabs[0].getTitleText(mHostActivity.getResources()));

        if( headerSubTabs.length > 1)
        {
            mHeaderItem2.setText(headerSubTabs[1].getTitleText(mHostActivity.getResources()));
            mHeaderItem2.setVisibility(View.VISIBLE);
            mHeaderItem2Left.setVisibility(View.VISIBLE);

            if( headerSubTabs.length > 2)
            {
                mHeaderItem3.setText(headerSubTabs[2].getTitleText(mHostActivity.getResources()));
                mHeaderItem3.setVisibility(View.VISIBLE);
                mHeaderItem3Left.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Marks the selected tab with the bottom white nine-patch and clears the other two with
     * resource 0. The guard returns when there are no tabs or the index is past the end. A
     * negative index, or an index above 2 with a longer array, passes the guard but matches no
     * branch, so nothing changes.
     */
    public void setSelectTabUI(int selectedIndex)
    {
        if( mHeaderSubTabs == null || mHeaderSubTabs.length <= selectedIndex)
        {
            return;
        }
        if( selectedIndex == 0)
        {
            mHeaderItem1.setBackgroundResource(R.drawable.bg_bottom_white_nine);
            mHeaderItem2.setBackgroundResource(0);
            mHeaderItem3.setBackgroundResource(0);
        }
        else
        if( selectedIndex == 1)
        {
            mHeaderItem1.setBackgroundResource(0);
            mHeaderItem2.setBackgroundResource(R.drawable.bg_bottom_white_nine);
            mHeaderItem3.setBackgroundResource(0);
        }
        else
        if( selectedIndex == 2)
        {
            mHeaderItem1.setBackgroundResource(0);
            mHeaderItem2.setBackgroundResource(0);
            mHeaderItem3.setBackgroundResource(R.drawable.bg_bottom_white_nine);
        }
    }

    /**
     * The field is set before posting, so the runnable and any later updateTitlePadding call see
     * the new button. The posted config first shows whatever is ready, such as text or a resource
     * icon, and the ImageLoader swaps in the remote bitmap once it arrives. Null is not accepted
     * here because the URL check below reads the argument directly; hideRightButton clears the
     * side instead.
     */
    public void showRightButton(final ButtonInfo rightButtonInfo) {
        mRightButtonInfo = rightButtonInfo;
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRightButtonInfo != null) {
                    configButton(mRightButtonInfo, mRightButtonImage, mRightButton, mNotiRight);
                }
                ajustButtonLayout();
            }
        });
        // A bitmap already present on the ButtonInfo skips the network and cache lookup.
        if (rightButtonInfo.mIconUrl != null && rightButtonInfo.mIconBitmap == null) {
            new ImageLoader(mHostActivity,
                    mRightButtonInfo, mRightButtonImage, mRightButton, mNotiRight).execute();
        }
    }

    /**
     * The field is cleared before the posted runnable so updateTitlePadding treats the right side
     * as empty.
     */
    public void hideRightButton() {
        mRightButtonInfo = null;
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRightButton.setVisibility(View.GONE);
                mRightButtonImage.setVisibility(View.GONE);
                if (mNotiRight != null) {
                    mNotiRight.setVisibility(View.GONE);
                }
                updateTitlePadding();
                ajustButtonLayout();
            }
        });
     }
    /**
     * Loads a button's remote icon off the UI thread and writes the result into the shared
     * ButtonInfo. doInBackground runs on a worker thread and onPostExecute on the UI thread, so
     * view changes happen only in the latter.
     */
    public class ImageLoader extends AsyncTask<Void, Void, Void> {
        private ButtonInfo mButtonInfo;
        private ImageButton mImageButton;
        private Button      mButton;
        private TextView    mIndicator;
        public Context context;

        public ImageLoader(Context context,
                           ButtonInfo buttonInfo, ImageButton imageButton,Button button, TextView indicator) {
            this.context = context;
            mButtonInfo = buttonInfo;
            mImageButton = imageButton;
            mButton = button;
            mIndicator = indicator;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final ImageCacheManager mImageCacheManager = ResourceHelper.getImageCacheManager(mHostActivity.getApplicationContext());
            // First stage is the image cache. The repeated condition below is true only when the
            // cache had no bitmap for this URL.
            if( mButtonInfo.mIconUrl != null && mButtonInfo.mIconBitmap == null)
            {
                mButtonInfo.mIconBitmap = mImageCacheManager.getBitmap(mButtonInfo.mIconUrl);
            }

            if( mButtonInfo.mIconUrl != null && mButtonInfo.mIconBitmap == null)
            {
                // The second stage hands loadImage the size of the tab_home_icon_normal drawable
                // along with the cache manager and URL.
                Pair<Integer, Integer> size = ResourceHelper.getDrawableSize(context, R.drawable.tab_home_icon_normal);
                mButtonInfo.mIconBitmap = TabAutomator.loadImage(size, mImageCacheManager, mButtonInfo.mIconUrl);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // When neither stage produced a bitmap, nothing is reconfigured and the button keeps
            // its earlier text or resource icon.
            if (mButtonInfo.mIconUrl != null && mButtonInfo.mIconBitmap != null) {
                configButton(mButtonInfo, mImageButton, mButton, mIndicator);

            }
        }
    }
    /**
     * Picks one look in priority order: a loaded bitmap, then a positive resource id, then text.
     * If all three are missing, neither button view is touched. For example, mIconId 0 with mText
     * set shows the text button and hides the image button. Each branch ends with
     * updateTitlePadding so the title choice follows the change.
     */
    private void configButton(ButtonInfo buttonInfo, ImageButton imageButton, Button button, TextView indicator) {
        if( buttonInfo.mIconBitmap != null)
        {
            imageButton.setImageBitmap(buttonInfo.mIconBitmap);
            imageButton.setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
            updateTitlePadding();
        }
        else
        if( buttonInfo.mIconId > 0)
        {
            imageButton.setImageResource(buttonInfo.mIconId);
            imageButton.setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
            updateTitlePadding();
        }
        else {
            if (buttonInfo.mText != null) {
                button.setText(buttonInfo.mText);
                button.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.GONE);
                updateTitlePadding();
            }
        }
        // The badge is changed only when the layout has a badge view and the ButtonInfo has an
        // mIndicator. A null mIndicatorValue then hides the badge; any other value is shown as its
        // text.
        if( indicator != null && buttonInfo.mIndicator != null ) {

            if( buttonInfo.mIndicatorValue == null ) {
                indicator.setVisibility(View.GONE);
            }
            else {
                indicator.setVisibility(View.VISIBLE);
                indicator.setText(buttonInfo.mIndicatorValue);
                updateTitlePadding();
            }
        }
    }

    /**
     * Works like showRightButton, but the posted runnable does not call ajustButtonLayout, so
     * image sizing on the left is only redone when something else calls it. Null is likewise not
     * accepted here.
     */
    public void showLeftButton(final ButtonInfo leftButtonInfo) {
        mLeftButtonInfo = leftButtonInfo;
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLeftButtonInfo != null) {
                    configButton(mLeftButtonInfo, mLeftButtonImage, mLeftButton, mNotiLeft);
                }
            }
        });

        if (leftButtonInfo.mIconUrl != null && leftButtonInfo.mIconBitmap == null) {
            new ImageLoader(mHostActivity,
                    mLeftButtonInfo, mLeftButtonImage, mLeftButton, mNotiLeft).execute();
        }
    }

    /**
     * Clears the field before posting, for the same reason as hideRightButton; ajustButtonLayout
     * is not called here.
     */
    public void hideLeftButton() {
        mLeftButtonInfo = null;
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLeftButton.setVisibility(View.GONE);
                mLeftButtonImage.setVisibility(View.GONE);
                if (mNotiLeft != null) {
                    mNotiLeft.setVisibility(View.GONE);
                }
                updateTitlePadding();
            }
        });
    }

    /**
     * Each call starts a new thread that sleeps one second and then posts to the UI thread, giving
     * the views time to be laid out so their heights are non-zero. The posted work makes the
     * visible image buttons square, picks the search button background and sizes the tab row. An
     * interrupted sleep is swallowed, and the layout work still runs.
     */
    public void ajustButtonLayout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (Throwable e) {
                }
                mHostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A height of 0 means the view has not been measured yet, so it is skipped
                        // rather than given a width of 0.
                        if (mLeftButtonImage.getVisibility() == View.VISIBLE && mLeftButtonImage.getHeight() > 0) {
                            ViewGroup.LayoutParams params_left = mLeftButtonImage.getLayoutParams();
                            // Width is set equal to height, so a 48 px tall button becomes 48 by
                            // 48.
                            params_left.width = mLeftButtonImage.getHeight();
                            mLeftButtonImage.setLayoutParams(params_left);
                        }

                        if (mRightButtonImage.getVisibility() == View.VISIBLE && mRightButtonImage.getHeight() > 0) {
                            ViewGroup.LayoutParams params_right = mRightButtonImage.getLayoutParams();
                            params_right.width = mRightButtonImage.getHeight();
                            mRightButtonImage.setLayoutParams(params_right);
                        }

                        if( mHeaderSearchTrigger != null && mHeaderSearchTrigger.getVisibility() == View.VISIBLE
                                && mHeaderSearchTrigger.getHeight() > 0) {
                            ViewGroup.LayoutParams params = mHeaderSearchTrigger.getLayoutParams();
                            params.width = mHeaderSearchTrigger.getHeight();
                            mHeaderSearchTrigger.setLayoutParams(params);
                        }

                        // Chooses the inset drawable and left padding (in pixels) by which side
                        // buttons are set: both gives inset_none and 20, right only gives
                        // inset_left and 40, left only gives inset_right and 20, and neither gives
                        // inset_all and 40.
                        if( mSearchBoxInfo != null ) {
                            if( mRightButtonInfo != null && mLeftButtonInfo != null)
                            {
                                mSearchButton.setBackgroundResource(R.drawable.inset_none);
                                mSearchButton.setPadding(20,0,0,0);
                            }
                            else
                            if( mRightButtonInfo != null)
                            {
                                mSearchButton.setBackgroundResource(R.drawable.inset_left);
                                mSearchButton.setPadding(40,0,0,0);
                            }
                            else
                            if( mLeftButtonInfo != null)
                            {
                                mSearchButton.setBackgroundResource(R.drawable.inset_right);
                                mSearchButton.setPadding(20,0,0,0);
                            }
                            else {
                                mSearchButton.setBackgroundResource(R.drawable.inset_all);
                                mSearchButton.setPadding(40,0,0,0);
                            }

                        }

                        // The tab row takes the search trigger's height, and its items and icon
                        // one pixel less; a 48 px trigger gives a 48 px row and 47 px items. The
                        // new values are written into the views' existing LayoutParams objects.
                        if( mThirdLayer != null) {
                            int height = mHeaderSearchTrigger.getHeight();

                            ViewGroup.LayoutParams params = mThirdLayer.getLayoutParams();
                            params.height = height;

                            mHeaderItem1.getLayoutParams().height = height - 1;

                            mHeaderItem2.getLayoutParams().height = height - 1;
                            mHeaderItem2Left.getLayoutParams().height = height - 1;

                            mHeaderItem3.getLayoutParams().height = height - 1;
                            mHeaderItem3Left.getLayoutParams().height = height - 1;

                            mHeaderIcon.getLayoutParams().width = height - 1;
                            mHeaderIcon.getLayoutParams().height = height - 1;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A non-null ButtonInfo replaces the title with a tappable search button that shows the
     * placeholder; the SearchView itself stays hidden until showSearchBox runs. Null hides both
     * search views and brings back the title.
     */
    public void overrideSearchBox(final ButtonInfo searchBox) {

        mSearchBoxInfo = searchBox;
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSearchBoxInfo != null) {
                    mTitle.setVisibility(View.GONE);
                    mSearchButton.setVisibility(View.VISIBLE);
                    mSearchView.setVisibility(View.GONE);
                    mSearchView.setQueryHint(mSearchBoxInfo.mPlaceHolder);
                    mSearchButton.setText(mSearchBoxInfo.mPlaceHolder);
                    if( mSearchBoxInfo.mText != null)
                    {
                        // The false argument puts preset text into the field without calling
                        // onQueryTextSubmit.
                        mSearchView.setQuery(mSearchBoxInfo.mText, false);
                    }
                } else {
                    mSearchView.setVisibility(View.GONE);
                    mSearchButton.setVisibility(View.GONE);
                    mTitle.setVisibility(View.VISIBLE);
                }
                updateTitlePadding();
            }
        });

    }
    /**
     * Show and hide are posted to the UI thread, so both can be called from any thread.
     */
    public void showHeader() {
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHeader.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideHeader() {
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHeader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the view directly, so a show or hide still waiting on the UI thread is not reflected
     * yet.
     */
    public boolean isHeaderVisible() {
        return mHeader.getVisibility() == View.VISIBLE;
    }

    public void setTitle(String title, boolean hasPresetTitle) {
        mHasPresetTitle = hasPresetTitle;
        setTitle(title);
    }

    /**
     * Despite its name, this only decides which title view is visible. Rules apply in order: an
     * active search box hides both, ActivityHome always uses mTitle, and a left button, with or
     * without a right one, switches to mTitleAlternative. A right button alone, or no button,
     * keeps mTitle.
     */
    private void updateTitlePadding() {
        if( mSearchBoxInfo != null )
        {
            mTitleAlternative.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
            return;

        }
        if( mHostActivity instanceof ActivityHome)
        {
            mTitleAlternative.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
            return;
        }
        if( mLeftButtonInfo != null && mRightButtonInfo != null) {
            mTitleAlternative.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
        }
        else
        if( mLeftButtonInfo != null) {
            mTitle.setVisibility(View.GONE);
            mTitleAlternative.setVisibility(View.VISIBLE);
        }
        else {
            mTitleAlternative.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both title views get the same text, so a later visibility switch in updateTitlePadding never
     * shows a stale title.
     */
    public void setTitle(final String title) {

        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTitle.setText(title);
                mTitleAlternative.setText(title);
                updateTitlePadding();
            }
        });
    }

    /**
     * Binds every header view from the given root and starts all buttons and the SearchView
     * hidden. This must run before any other method, since they all use these fields.
     */
    public ViewHeaderContainer(BaseActivity hostActivity, ViewPageContainer viewPageContainer, View root) {

        mHostActivity = hostActivity;
        mViewPageContainer = viewPageContainer;

        mHeader = root.findViewById(R.id.headers);
        mTitle = (TextView) root.findViewById(R.id.header_title);
        mTitleAlternative = (TextView) root.findViewById(R.id.header_title_alternative);
        mTitleAlternative.setVisibility(View.GONE);

        mRightButton = (Button) root.findViewById(R.id.btn_right_text);
        mRightButtonImage = (ImageButton) root.findViewById(R.id.btn_right_img);
        mLeftButton = (Button) root.findViewById(R.id.btn_left_text);
        mLeftButtonImage = (ImageButton) root.findViewById(R.id.btn_left_img);
        mNotiLeft = (TextView) root.findViewById(R.id.text_noti_left);
        mNotiRight = (TextView) root.findViewById(R.id.text_noti_right);

        mLeftButton.setOnClickListener(this);
        mLeftButton.setVisibility(View.GONE);
        mLeftButtonImage.setOnClickListener(this);
        mLeftButtonImage.setVisibility(View.GONE);

        mRightButton.setOnClickListener(this);
        mRightButton.setVisibility(View.GONE);
        mRightButtonImage.setOnClickListener(this);
        mRightButtonImage.setVisibility(View.GONE);

        mSearchButton = (Button) root.findViewById(R.id.btn_search_img);
        mSearchButton.setOnClickListener(this);
        mSearchButton.setVisibility(View.GONE);

        mSearchView = (SearchView)root.findViewById(R.id.header_search);
        mSearchView.setVisibility(View.GONE);
        // The framework's internal SearchView parts are looked up by name at run time. Each lookup
        // is checked for null, so the styling is skipped if a part is not found.
        int plateId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_plate",null,null);

        View searchPlate = mSearchView.findViewById(plateId);
        if( searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.bg_white_rounded);

            int searchTextId = searchPlate.getContext().getResources()
                    .getIdentifier("android:id/search_src_text",null,null);


            TextView searchText = (TextView)searchPlate.findViewById(searchTextId);
            if( searchText != null)
            {
                searchText.setTextColor(Color.DKGRAY);
                searchText.setHintTextColor(Color.LTGRAY);
                // 16 is in scaled pixels, so the search text follows the user's font size setting.
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
        }

        // The tab and layer views are bound only when the layout has first_layer; otherwise they
        // stay null.
        if( root.findViewById(R.id.first_layer) != null) {
            mFirstLayer = root.findViewById(R.id.first_layer);
            mSecondLayer = root.findViewById(R.id.second_layer);
            mThirdLayer = root.findViewById(R.id.third_layer);
            // The tab row stays GONE until showSubHeaderTab makes it visible.
            mThirdLayer.setVisibility(View.GONE);

            mHeaderItem1 = (TextView) root.findViewById(R.id.header_item1);
            mHeaderItem1.setOnClickListener(this);

            mHeaderItem2 = (TextView) root.findViewById(R.id.header_item2);
            mHeaderItem2.setOnClickListener(this);

            mHeaderItem2Left = (ImageView) root.findViewById(R.id.header_item2_left);

            mHeaderItem3 = (TextView) root.findViewById(R.id.header_item3);
            mHeaderItem3.setOnClickListener(this);

            mHeaderItem3Left = (ImageView) root.findViewById(R.id.header_item3_left);

            mHeaderIcon = (ImageView) root.findViewById(R.id.header_icon);

            mHeaderSearchTrigger = (ImageButton) root.findViewById(R.id.btn_search_open);
            mHeaderSearchTrigger.setOnClickListener(this);

        }

        // These register this object for the SearchView's close, search-icon click and query text
        // events.
        mSearchView.setOnCloseListener(this);
        mSearchView.setOnSearchClickListener(this);
        mSearchView.setOnQueryTextListener(this);
    }

    /**
     * Dispatches by view id. Each side button prefers its URL, then its JavaScript. The left
     * button falls back to askFinish whenever it has neither, or has no ButtonInfo at all. The
     * right button does nothing in that case.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_left_text || id == R.id.btn_left_img) {
            if (mLeftButtonInfo != null) {
                if (mLeftButtonInfo.mOnClickUrl != null) {
                    mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, mLeftButtonInfo.mOnClickUrl);
                } else if (mLeftButtonInfo.mOnClickJS != null) {
                    mViewPageContainer.mWebAppBridge.excuteJS(mLeftButtonInfo.mOnClickJS);
                } else {
                    mHostActivity.askFinish();
                }
            } else {
                mHostActivity.askFinish();
            }

        } else if (id == R.id.btn_right_text || id == R.id.btn_right_img) {
            if (mRightButtonInfo != null) {
                if (mRightButtonInfo.mOnClickUrl != null) {
                    mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, mRightButtonInfo.mOnClickUrl);
                } else if (mRightButtonInfo.mOnClickJS != null) {
                    mViewPageContainer.mWebAppBridge.excuteJS(mRightButtonInfo.mOnClickJS);
                }
            }
        } else if (id == R.id.btn_search_img) {
            // The text search button and the tab row's search trigger both open the same search
            // box.
            showSearchBox();
        }
        else
        if( id == R.id.header_item1)
        {
            // Tab items can be tapped only after showSubHeaderTab has made the tab row visible,
            // which also sets mHeaderSubTabs. A tab with a null URL neither loads nor moves the
            // selection mark.
            if( mThirdLayer != null && mHeaderSubTabs.length > 0) {

                BHostPageInfo pageInfo = mHeaderSubTabs[0];
                if (pageInfo.mUrl != null) {
                    mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, pageInfo.mUrl);
                    setSelectTabUI(0);
                }
            }
        }
        else
        if( id == R.id.header_item2)
        {
            if( mThirdLayer != null && mHeaderSubTabs.length > 1) {

                BHostPageInfo pageInfo = mHeaderSubTabs[1];
                if (pageInfo.mUrl != null) {
                    mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, pageInfo.mUrl);
                    setSelectTabUI(1);
                }
            }
        }
        else
        if( id == R.id.header_item3)
        {
            if( mThirdLayer != null && mHeaderSubTabs.length > 2) {

                BHostPageInfo pageInfo = mHeaderSubTabs[2];
                if (pageInfo.mUrl != null) {
                    mViewPageContainer.requestLoadUrl(mViewPageContainer.mWebView, pageInfo.mUrl);
                    setSelectTabUI(2);
                }
            }
        }
        else
        if( id == R.id.btn_search_open)
        {
            // The trigger exists only in the layered layout, so mThirdLayer is checked first.
            if( mThirdLayer != null) {
                showSearchBox();
            }
        }
    }

    /**
     * Runs from onClick, already on the UI thread, so nothing is posted. When tabs exist, the tab
     * row is swapped for the first two layers, and onClose swaps them back. Everything else in the
     * bar is hidden so the expanded SearchView has the whole width; setIconified(false) opens it
     * ready for input.
     */
    private void showSearchBox() {
        if( mThirdLayer != null && mHeaderSubTabs != null && mHeaderSubTabs.length > 0) {
            mThirdLayer.setVisibility(View.INVISIBLE);
            mFirstLayer.setVisibility(View.VISIBLE);
            mSecondLayer.setVisibility(View.VISIBLE);
        }
        mSearchButton.setVisibility(View.GONE);
        mTitle.setVisibility(View.GONE);
        mTitleAlternative.setVisibility(View.GONE);
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.setIconified(false);
        mLeftButton.setVisibility(View.GONE);
        mLeftButtonImage.setVisibility(View.GONE);
        mRightButton.setVisibility(View.GONE);
        mRightButtonImage.setVisibility(View.GONE);
        mNotiLeft.setVisibility(View.GONE);
        mNotiRight.setVisibility(View.GONE);
    }

    /**
     * Undoes showSearchBox. Which side button comes back depends only on mText: text set shows the
     * text button, otherwise the image button. A ButtonInfo with both an icon and text was shown
     * as an image by configButton but comes back as text here. Badges come back by mIndicatorValue
     * alone.
     */
    @Override
    public boolean onClose() {
        mSearchView.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.VISIBLE);

        if(mRightButtonInfo != null){
            if( mRightButtonInfo.mText != null) {
                mRightButton.setVisibility(View.VISIBLE);
            }
            else {
                mRightButtonImage.setVisibility(View.VISIBLE);
            }
            if( mRightButtonInfo.mIndicatorValue != null) {
                mNotiRight.setVisibility(View.VISIBLE);
            }
            else {
                mNotiRight.setVisibility(View.GONE);
            }
        }
        if(mLeftButtonInfo != null){
            if( mLeftButtonInfo.mText != null) {
                mLeftButton.setVisibility(View.VISIBLE);
            }
            else {
                mLeftButtonImage.setVisibility(View.VISIBLE);
            }
            if( mLeftButtonInfo.mIndicatorValue != null) {
                mNotiLeft.setVisibility(View.VISIBLE);
            }
            else {
                mNotiLeft.setVisibility(View.GONE);
            }
        }

        // The page is told about the cancel only when the search box config has a cancel script.
        if( mSearchBoxInfo != null && mSearchBoxInfo.mOnSearchCancelJS != null)
        {
            mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnSearchCancelJS);
        }

        if( mThirdLayer != null && mHeaderSubTabs != null && mHeaderSubTabs.length > 0) {
            mThirdLayer.setVisibility(View.VISIBLE);
            mSecondLayer.setVisibility(View.GONE);
            mFirstLayer.setVisibility(View.GONE);
        }
        // Returning false keeps the SearchView's default close handling, which clears the text and
        // collapses the view.
        return false;
    }

    /**
     * A search script wins over a search URL. A script containing "(" is run as written and
     * ignores the query. Otherwise it is treated as a function name and called with the
     * URL-encoded query in double quotes, so doSearch with the query "a b" runs doSearch("a+b").
     * If encoding throws, the raw query is used.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Logger.e("ViewHeaderContainer", "onQueryTextSubmit: " + query);
        if( mSearchBoxInfo != null && mSearchBoxInfo.mOnClickJS != null)
        {
            if( mSearchBoxInfo.mOnClickJS.contains("("))
            {
                mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnClickJS);
            }
            else {
                try {
                    query = URLEncoder.encode(query, "UTF-8");
                } catch (Throwable e) {
                }
                mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnClickJS + "(\"" + query + "\")");
            }
        }
        else
        if( mSearchBoxInfo != null && mSearchBoxInfo.mOnClickUrl != null)
        {
            // A URL ending in "=" gets the encoded query appended, so "search?q=" with "a b"
            // requests "search?q=a+b". Any other URL is requested unchanged and the query is
            // dropped.
            if( mSearchBoxInfo.mOnClickUrl.endsWith("="))
            {
                try {
                    query = URLEncoder.encode(query, "UTF-8");
                } catch (Throwable e) {
                }
                mViewPageContainer.onPageRequest(mViewPageContainer.mWebView, mSearchBoxInfo.mOnClickUrl + query);
            }
            else {
                mViewPageContainer.onPageRequest(mViewPageContainer.mWebView, mSearchBoxInfo.mOnClickUrl);
            }
        }
        // Clearing the query also fires onQueryTextChange with an empty string, which reaches the
        // input script if one is set.
        if( mSearchBoxInfo != null && mSearchBoxInfo.mSearchClearOnSubmit)
        {
            mSearchView.setQuery("", false);
        }
        // Returning false lets the SearchView carry out its default submit action as well.
        return false;
    }

    /**
     * Called on every edit, including programmatic ones. The same "(" rule decides between running
     * the script as written and calling it as a function. Here the text is escaped with
     * Utils.escapeJavascriptString rather than URL-encoded, so typing "Ab" with the script onInput
     * runs onInput("Ab").
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Logger.e("ViewHeaderContainer", "onQueryTextChange: "  + newText);
        if( mSearchBoxInfo != null && mSearchBoxInfo.mOnSearchInputJS != null)
        {
            if( mSearchBoxInfo.mOnSearchInputJS.contains("("))
            {
                mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnSearchInputJS);
            }
            else {
                newText = Utils.escapeJavascriptString(newText);
                mViewPageContainer.mWebAppBridge.excuteJS(mSearchBoxInfo.mOnSearchInputJS + "(\"" + newText  + "\")");
            }
        }
        // Returning false leaves the SearchView's default suggestion handling in place.
        return false;
    }
}
