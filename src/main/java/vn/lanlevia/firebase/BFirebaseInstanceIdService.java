/*
 * Fetches the current FCM registration token each time Firebase reports a refresh and writes it to
 * the debug log; this method does not store or send the token anywhere.
 */
package vn.lanlevia.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import vn.lanlevia.utils.Logger;

public class BFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = BFirebaseInstanceIdService.class.getSimpleName();
    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        //Log the token
        Logger.d(TAG, "FCM Token: " + refreshedToken);
    }
}
