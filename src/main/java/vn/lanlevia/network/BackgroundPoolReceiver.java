/*
 * Handles the broadcast sent when a notification built by UniversalPushManager is dismissed. It
 * reads the per-item storage key from the extras and cancels that notification, which also marks
 * the stored entry as dismissed.
 */
package vn.lanlevia.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import vn.lanlevia.utils.Logger;

public class BackgroundPoolReceiver extends BroadcastReceiver {
    public static final String TAG = "vn.lanlevia.network.BackgroundPoolReceiver";
    public static final String POOL_DELETE = "vn.lanlevia.network.Pool.DELETE";
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.e(TAG, "onReceive");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String pushMgrId = extras.getString(UniversalPushManager.PUSH_MGR_INTENT_KEY, null);
            if (pushMgrId != null) {
                UniversalPushManager.cancelNotification(context, pushMgrId);
            }
        }
    }
}
