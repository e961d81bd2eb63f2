package vn.lanlevia.android.ui;

import android.content.Intent;

import vn.lanlevia.android.model.StepPool;

/**
 * A single page that exists once (singleTask): a new intent loads its "url" in the open screen,
 * with its "runjs" and "transaction" as for a new page.
 */
public abstract class ActivitySingletonPage extends ActivitySinglePage {

    private String mNewRunJs;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mViewPageContainer.mPrevStepId = StepPool.getStepInfoId(intent.getExtras());
        mTransactionWindow = intent.getBooleanExtra("transaction", false);
        mNewRunJs = intent.getStringExtra("runjs");
        String url = intent.getStringExtra("url");
        if (url != null) {
            mViewPageContainer.loadUrl(url);
        }
    }

    /**
     * The new "runjs" is held until the page shows, so it waits for the new url to load instead of
     * running on the old page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mNewRunJs != null) {
            mViewPageContainer.setExecutionOnVisible(mNewRunJs);
            mNewRunJs = null;
        }
    }
}
