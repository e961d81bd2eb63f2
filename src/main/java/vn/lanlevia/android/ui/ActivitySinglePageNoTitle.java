package vn.lanlevia.android.ui;

import android.os.Bundle;

/**
 * A single page with its header hidden.
 */
public class ActivitySinglePageNoTitle extends ActivitySinglePage {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewHeaderContainer.hideHeader();
    }
}
