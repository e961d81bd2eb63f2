package vn.lanlevia.android.ui;

import android.content.Intent;

import vn.lanlevia.android.model.StepPool;

/**
 * A single page that exists once (singleTask): a new intent loads its "url" in the open screen.
 */
public abstract class ActivitySingletonPage extends ActivitySinglePage {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mViewPageContainer.mPrevStepId = StepPool.getStepInfoId(intent.getExtras());
        String url = intent.getStringExtra("url");
        if (url != null) {
            mViewPageContainer.loadUrl(url);
        }
    }
}
