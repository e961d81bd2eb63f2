/*
 * Receives broadcasts for one activity and opens the link carried in the "url" extra. When the
 * extra is present the broadcast is consumed, and the link is either loaded into an
 * ActivitySinglePage that already shows a question page or opened in a new ActivitySinglePage.
 * Broadcasts without extras or without a url are ignored and left for other receivers.
 */
package vn.lanlevia.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import vn.lanlevia.configs.BHost;
import vn.lanlevia.utils.Logger;

public class InternalBroadcastReceiver extends BroadcastReceiver
{
    public static final String TAG = InternalBroadcastReceiver.class.getName();

    /**
     * The activity this receiver works for; it decides whether a link is reused in place or opened
     * anew.
     */
    private BaseActivity mActivity;

    public InternalBroadcastReceiver(BaseActivity activity)
    {
        super();
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.e(TAG, "onReceive: " + mActivity.getClass().getSimpleName());

        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            String url = extras.getString("url", null);
            Logger.e(TAG, url);

            if (url != null)
            {
                // Aborting stops lower-priority receivers of an ordered broadcast from handling
                // the same link again; it happens only once a url is found.
                abortBroadcast();

                // Login, no-title and singleton pages always open the link in a new page
                if (!(mActivity instanceof ActivityLogin) &&
                        !(mActivity instanceof ActivitySinglePageNoTitle) &&
                        !(mActivity instanceof ActivitySingletonPage))
                {
                    // A question page already open loads the new link in place
                    if (mActivity instanceof ActivitySinglePage)
                    {
                        ActivitySinglePage activity = (ActivitySinglePage) mActivity;
                        // In-place loading happens only when the open page's URL passes
                        // BHost.isQuestionShow; otherwise control falls through to open a new
                        // page.
                        if (BHost.isQuestionShow(activity.mViewPageContainer.getUrl()))
                        {
                            activity.mViewPageContainer.loadUrl(url);
                            return;
                        }
                    }
                }

                // Default path, reached by every host type except a question page loaded in place.
                Intent newPageIntent = new Intent(context, ActivitySinglePage.class);
                newPageIntent.putExtra("url", url);
                mActivity.startActivity(newPageIntent);
            }
        }
    }
}
