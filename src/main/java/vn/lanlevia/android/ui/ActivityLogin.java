package vn.lanlevia.android.ui;

import android.os.Bundle;

import vn.lanlevia.configs.BHost;

/**
 * The login page: the "url" extra, else the host's login page. In "popup_mode" its back button
 * closes it; it closes itself once the login flow has completed.
 */
public class ActivityLogin extends ActivitySinglePage {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("popup_mode", false)) {
            mViewHeaderContainer.hideLeftButton();
        }
    }

    @Override
    protected String getStartUrl() {
        String url = super.getStartUrl();
        return url != null ? url : BHost.getLoginUrl();
    }

    @Override
    protected void onResume() {
        if (mAppController.mShouldCloseLoginOnResume) {
            setFinishOnNextResume();
        }
        super.onResume();
    }
}
