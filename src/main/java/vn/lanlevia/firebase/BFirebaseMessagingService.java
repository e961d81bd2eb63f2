/*
 * Receives Firebase Cloud Messaging messages, logs them, and turns into a local notification only
 * those whose data map has type "push". onMessageReceived reads the type and passes push messages
 * to sendNotification. sendNotification starts from defaults taken from the message itself and
 * replaces them with data-map values where present. It then hands everything to
 * UniversalPushManager.createAndSendNotification, which drops a repeat of the same module/item
 * pair.
 */
package vn.lanlevia.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.utils.Logger;

public class BFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = BFirebaseMessagingService.class.getSimpleName();

    public static final String VALUE_DATA_TYPE_PUSH = "push";
    public static final String VALUE_DATA_TYPE_MESSAGE = "message";

    public static final String KEY_DATA_TYPE = "type";
    public static final String KEY_DATA_MODULE = "module";

    public static final String KEY_DATA_TITLE = "title";
    public static final String KEY_DATA_TEXT = "text";
    public static final String KEY_DATA_ALERT = "alert";
    public static final String KEY_DATA_URL = "url";
    public static final String KEY_DATA_ITEM_ID = "item_id";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Logger.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Logger.d(TAG, "FCM Data Message: " + remoteMessage.getData());

        // Starts empty, so a missing data map or a missing type key matches neither branch and
        // nothing is shown.
        String type = "";
        Map<String, String> data = remoteMessage.getData();
        if (data != null && data.containsKey(KEY_DATA_TYPE)) {
            type = data.get(KEY_DATA_TYPE);
        }
        if (type.equals(VALUE_DATA_TYPE_PUSH)) {
            sendNotification(remoteMessage);
        } else if (type.equals(VALUE_DATA_TYPE_MESSAGE)) {
            //Message type is not handled
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Context applicationContext = getApplicationContext();
        // Defaults are module "0", the FCM message id as item id, the sender as title, and the
        // notification body as text; each is replaced when the data map carries the matching key.
        String module = "0";
        String item_id = remoteMessage.getMessageId();
        String title = remoteMessage.getFrom();
        String text = "";
        String url = "";

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            text = notification.getBody();
        }

        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            if (data.containsKey(KEY_DATA_ITEM_ID)) {
                item_id = data.get(KEY_DATA_ITEM_ID);
            }
            if (data.containsKey(KEY_DATA_MODULE)) {
                module = data.get(KEY_DATA_MODULE);
            }
            if (data.containsKey(KEY_DATA_TITLE)) {
                title = data.get(KEY_DATA_TITLE);
            }
            if (data.containsKey(KEY_DATA_ALERT)) {
                text = data.get(KEY_DATA_ALERT);
            }
            // Checked after alert, so when both keys are present, text wins.
            if (data.containsKey(KEY_DATA_TEXT)) {
                text = data.get(KEY_DATA_TEXT);
            }
            if (data.containsKey(KEY_DATA_URL)) {
                url = data.get(KEY_DATA_URL);
            }
        }
        // The duplicate check keys on module plus item id. Pushes without item_id fall back to
        // their message ids, while a repeated item_id in the same module is shown only once.
        UniversalPushManager.createAndSendNotification(applicationContext, module, item_id, url, title, text);
    }
}
