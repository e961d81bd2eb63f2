/*
 * Holds what a button shows (resource icon, remote icon bitmap or text label) and what a click
 * does (open a URL or run JavaScript), along with search-box settings. Static factories build
 * instances from presets, from separate strings or from JSON fields. A string that is an http or
 * https URL is kept as a URL. Any other string is resolved as a drawable resource name or kept as
 * JavaScript. The JSON-driven factories return null when a button lacks a click or search target.
 */
package vn.lanlevia.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;

import bacsi.bibabo.R;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

import org.json.JSONObject;

import vn.lanlevia.configs.BHost;
import vn.lanlevia.utils.Utils;

public class ButtonInfo {
    public String mIndicator = null;

    public int mIconId = 0;
    public String mIconUrl = null;
    public Bitmap mIconBitmap = null;
    public String mText = null;

    public String mIndicatorValue = null;
    public String mOnClickJS = null;
    public String mOnClickUrl = null;

    public String mPlaceHolder = null;
    public String mOnSearchInputJS = null;
    public String mOnSearchCancelJS = null;
    public boolean mSearchClearOnSubmit = false;

    /**
     * Preset back button: only the icon is set and there is no click URL or JavaScript, so
     * handling the click is left to the caller.
     */
    public static ButtonInfo getDefaultBackButton() {
        ButtonInfo btninfo = new ButtonInfo();
        btninfo.mIconId = R.drawable.ic_back;

        return btninfo;
    }

    public static ButtonInfo getQuestionCreate() {
        ButtonInfo btninfo = new ButtonInfo();
        btninfo.mIconId = R.drawable.ic_create;
        btninfo.mOnClickUrl = BHost.getUrlQuestionCreate();

        return btninfo;
    }

    /**
     * Icon and text are both checked for a URL. A text URL overrides an icon URL, and its bitmap
     * comes from the image cache. Plain text is first tried as a drawable name, but only when the
     * icon has not already produced a positive resource id.
     */
    public static ButtonInfo createButton(ImageCacheManager imageLoader, Context ctx, String icon, String text, String onClickUrl, String id) {
        ButtonInfo btninfo = new ButtonInfo();
        if (icon != null) {
            if (BHost.isHttpOrHttpsUrl(icon)) {
                btninfo.mIconUrl = icon;
                btninfo.mIconBitmap = imageLoader.getBitmap(icon);
            }
            else {
                btninfo.mIconId = Utils.getResourceIdByName(ctx, icon);
            }
        }
        if (text != null) {
            if (BHost.isHttpOrHttpsUrl(text)) {
                btninfo.mIconUrl = text;
                btninfo.mIconBitmap = imageLoader.getBitmap(text);
            }
            else if (btninfo.mIconId <= 0) {
                btninfo.mIconId = Utils.getResourceIdByName(ctx, text);
                if (btninfo.mIconId <= 0) {
                    btninfo.mText = text;
                }
            }
            else {
                btninfo.mText = text;
            }
        }
        // A click target that is not an http or https URL is stored as JavaScript to run rather
        // than as a page to open.
        if (onClickUrl != null) {
            if (BHost.isHttpOrHttpsUrl(onClickUrl)) {
                btninfo.mOnClickUrl = onClickUrl;
            }
            else {
                btninfo.mOnClickJS = onClickUrl;
            }
        }
        btninfo.mIndicator = id;

        // Null results from a missing click target, or from having neither icon id, icon URL nor
        // label. An icon URL counts even if the cache returned no bitmap.
        if ((btninfo.mIconId <= 0 && btninfo.mIconUrl == null && btninfo.mText == null) || onClickUrl == null) {
            return null;
        }
        else {
            return btninfo;
        }
    }

    /**
     * Maps the JSON keys "icon", "label", "on_click_url" and "indicator" onto createButton, so the
     * same null rules apply.
     */
    public static ButtonInfo getNormalButton(ImageCacheManager imageLoader, Context ctx, JSONObject json) {
        String icon = json.optString("icon",null);
        String text = json.optString("label", null);
        String onClickUrl = json.optString("on_click_url",null);
        String id = json.optString("indicator", null);

        return createButton(imageLoader, ctx, icon, text, onClickUrl, id);
    }

    /**
     * Search settings are copied straight from JSON. "search_url" decides between a URL to open
     * and JavaScript to run, and the whole box is dropped when that key is absent.
     */
    public static ButtonInfo getSearchBox(Context ctx, JSONObject json) {
        ButtonInfo btninfo = new ButtonInfo();
        btninfo.mText = json.optString("preset",null);
        btninfo.mOnSearchInputJS = json.optString("on_input_js", null);
        btninfo.mOnSearchCancelJS = json.optString("on_cancel_js", null);
        btninfo.mPlaceHolder = json.optString("placeholder", null);
        btninfo.mSearchClearOnSubmit = json.optBoolean("clear_on_submit", false);

        String onSearchUrl = json.optString("search_url",null);
        if (onSearchUrl != null) {
            if (BHost.isHttpOrHttpsUrl(onSearchUrl)) {
                btninfo.mOnClickUrl = onSearchUrl;
            }
            else {
                btninfo.mOnClickJS = onSearchUrl;
            }
        }

        if (onSearchUrl == null) {
            return null;
        }
        else {
            return btninfo;
        }
    }
}
