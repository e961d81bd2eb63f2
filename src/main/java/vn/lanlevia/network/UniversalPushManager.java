/*
 * Tracks and posts local notifications and drives the polling alarm, keeping all state in
 * SimpleStorage. Each module/item pair maps to the key PUSH_MGR_ID_PREF + module + "_" + item,
 * whose value is "notificationId:timestamp". createAndSendNotification refuses a key that already
 * exists, cancelNotification sets the id part to 0 after dismissal, and cleanupNotificationCache
 * removes entries older than two weeks and recomputes the id counter. startCronJob saves the poll
 * URL, interval and finish time and schedules BackgroundPoolService. That service calls
 * onAlarmCheckIssueNext after each run, which re-arms the alarm until the finish time passes.
 */
package vn.lanlevia.network;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.Map;

import bacsi.bibabo.R;

import vn.lanlevia.android.SimpleStorage;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.utils.Logger;

public class UniversalPushManager {
    private static final String TAG = UniversalPushManager.class.getSimpleName();
    public static final String PUSH_MGR_ID_PREF = "PUSH_MGR_ID_";
    /**
     * Highest notification id handed out; each new notification takes the next value as its
     * NotificationManager id.
     */
    public static final String PUSH_MGR_MAX_ID = "PUSH_MGR_MAX_ID";
    public static final String PUSH_MGR_ALARM_ID = "PUSH_MGR_ALARM_ID";
    /**
     * Extra carrying the per-item storage key on both the tap and the delete intents.
     */
    public static final String PUSH_MGR_INTENT_KEY = "PUSH_MGR_KEY";

    public static final String ALARM_MGR_INTERVAL = "ALARM_MGR_INTERVAL";
    public static final String ALARM_MGR_URL = "ALARM_MGR_URL";
    public static final String ALARM_MGR_FINISH = "ALARM_MGR_FINISH";

    public static void createAndSendNotification(Context context, String module, String item, String url, String title, String text) {
        //Prevent duplicate pushes for the same item
        String key = PUSH_MGR_ID_PREF + module + "_" + item;
        SimpleStorage simpleStorage = new SimpleStorage(context);

        String exists = simpleStorage.getStringVal(key);

        // Any stored value blocks the item, including "0:..." left by cancelNotification, so a
        // dismissed push is not shown again until cleanup drops its entry after two weeks.
        if (exists != null) {
            //The item was already sent
            return;
        }

        // The counter starts at 0, so the first id is 1; ids must be positive because cancel and
        // cleanup skip id 0.
        int maxId = simpleStorage.getIntVal(PUSH_MGR_MAX_ID, 0);
        maxId++;
        simpleStorage.setIntVal(PUSH_MGR_MAX_ID, maxId);
        //Remember the notification id and time for this module/item pair
        simpleStorage.setStringVal(key, maxId + ":" + System.currentTimeMillis());

        //Prepare notification with sound, lights and vibration
        Logger.e("CreateNotification", "key = " + key + " module = " + module + " id = " + item + " url = " + url + " title = " + title + " text = " + text);
        Intent notifyIntent = new Intent(context, ActivityHome.class);
        // Setting both action and category to the key makes each item's intent differ under
        // Intent.filterEquals. PendingIntent.getActivity with request code 0 therefore yields a
        // separate PendingIntent per item, instead of FLAG_UPDATE_CURRENT overwriting another
        // notification's extras.
        notifyIntent.setAction(key);
        notifyIntent.addCategory(key);
        notifyIntent.putExtra("url", url);
        notifyIntent.putExtra("module", module);
        notifyIntent.putExtra("item_id", item);
        notifyIntent.putExtra("push_notif", true);
        notifyIntent.putExtra(PUSH_MGR_INTENT_KEY, key);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingNotifyIntent =
                PendingIntent.getActivity(context, 0, notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(BackgroundPoolReceiver.POOL_DELETE);
        // The POOL_DELETE action is shared by every item; the key as category is what keeps these
        // broadcast PendingIntents apart.
        deleteIntent.addCategory(key);
        deleteIntent.setAction(BackgroundPoolReceiver.POOL_DELETE);
        deleteIntent.putExtra("url", url);
        deleteIntent.putExtra("module", module);
        deleteIntent.putExtra("item_id", item);
        deleteIntent.putExtra("push_notif", true);
        deleteIntent.putExtra(PUSH_MGR_INTENT_KEY, key);
        PendingIntent deletePendingIntent =
                PendingIntent.getBroadcast(context, 0, deleteIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        String packageName = context.getApplicationContext().getPackageName();
        // The sound is the raw resource named notify in this app's own package.
        final String uriString = "android.resource://" + packageName + "/raw/notify";

        Logger.e(TAG, uriString);
        Uri soundUri = Uri.parse(uriString);

        // Lights and vibration use the system defaults; the sound is set separately, so
        // DEFAULT_SOUND is left out of setDefaults.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pendingNotifyIntent)
                        .setDeleteIntent(deletePendingIntent)
                        .setSound(soundUri)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under the stored maxId is what lets cancelNotification and
        // cleanupNotificationCache cancel it later by reading the id back from storage.
        mNotificationManager.notify(maxId, mBuilder.build());
    }


    /**
     * Called by BackgroundPoolReceiver when a notification is dismissed. For the value "7:1000" it
     * cancels id 7 and stores "0:1000", keeping the timestamp so cleanup can still age the entry
     * out.
     */
    public static void cancelNotification(Context context, String key) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SimpleStorage simpleStorage = new SimpleStorage(context);

        String exists = simpleStorage.getStringVal(key);

        if (exists != null) {
            //Stored value is "notificationId:timestamp"
            String[] entries = exists.split(":");
            // A value not split into exactly two parts, or an id that fails to parse (left as 0),
            // leaves both the notification and the entry untouched.
            if (entries.length == 2) {
                int id = 0;
                try {
                    id = Integer.parseInt(entries[0]);
                } catch (Throwable er) {
                }
                if (id > 0) {
                    mNotificationManager.cancel(id);
                    simpleStorage.setStringVal(key, "0:" + entries[1]);
                }
            }
        }
    }


    /**
     * Walks every stored key, not only push keys, and filters them by prefix.
     */
    public static void cleanupNotificationCache(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SimpleStorage simpleStorage = new SimpleStorage(context);
        Map<String, ?> allEntries = simpleStorage.listAll();
        // Ends as the largest id among kept entries; the 0 ids of dismissed items never raise it.
        // With kept ids 3 and 9, the counter becomes 9 and the next notification gets id 10.
        int maxId = 0;
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith(PUSH_MGR_ID_PREF)) {
                String exists = simpleStorage.getStringVal(entry.getKey());
                if (exists != null) {
                    //Delete pushes that has been around too long
                    String[] entries = exists.split(":");
                    if (entries.length == 2) {
                        long lastPush = 0;
                        try {
                            // A timestamp that fails to parse stays 0, which makes the entry older
                            // than two weeks, so it is removed.
                            lastPush = Long.parseLong(entries[1]);
                        } catch (Throwable er) {
                        }
                        int id = 0;
                        try {
                            id = Integer.parseInt(entries[0]);
                        } catch (Throwable er) {
                        }
                        //Let's cleanup notifications that's more than 2 weeks old
                        if (System.currentTimeMillis() - lastPush > (2 * 7 * 24 * 60 * 60 * 1000)) {
                            if (id > 0) {
                                mNotificationManager.cancel(id);
                            }
                            //Remove the expired entry
                            simpleStorage.removeKey(entry.getKey());
                        } else if (id > maxId) {
                            maxId = id;
                        }
                    }
                }
            }
        }
        // Written even when no push entries remain, so with none the counter returns to 0.
        simpleStorage.setIntVal(PUSH_MGR_MAX_ID, maxId);
    }


    /**
     * interval is in milliseconds and finish is an absolute epoch time in milliseconds.
     * issueNextAlarm adds interval to System.currentTimeMillis(), and onAlarmCheckIssueNext
     * compares finish with it.
     */
    public static void startCronJob(Context context, String url, long interval, long finish) {
        Logger.e(TAG, "startCronJob: " + url + " interval: " + interval + " finish: " + finish);

        SimpleStorage simpleStorage = new SimpleStorage(context);
        simpleStorage.setLongVal(ALARM_MGR_INTERVAL, interval);
        simpleStorage.setStringVal(ALARM_MGR_URL, url);
        simpleStorage.setLongVal(ALARM_MGR_FINISH, finish);

        //Issue an alarm to execute next task after 5 second
        issueNextAlarm(context, url, 5000);
    }

    private static void issueNextAlarm(Context context, String url, long period) {
        Logger.e(TAG, "issueNextAlarm: " + url + " interval: " + period);

        //Setting the alarm with the same pending intent replaces any previous one, and its url
        AlarmManager alarmManager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundPoolService.class);
        intent.putExtra(BackgroundPoolService.INTENT_KEY_URL, url);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // AlarmManager.RTC does not wake the device; the alarm is delivered when the device is
        // next awake after that time.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + period, pendingIntent);
    }

    /**
     * Missing stored values come back as null or 0, and either one stops the chain.
     */
    public static void onAlarmCheckIssueNext(Context context) {
        SimpleStorage simpleStorage = new SimpleStorage(context);
        String url = simpleStorage.getStringVal(ALARM_MGR_URL);
        long interval = simpleStorage.getLongVal(ALARM_MGR_INTERVAL, 0);
        long finish = simpleStorage.getLongVal(ALARM_MGR_FINISH, 0);

        Logger.e(TAG, "onAlarmCheck: " + url + " interval: " + interval + " finish: " + finish);
        // All three must hold: a URL, a positive interval and a finish time still ahead. With
        // interval 60000 and finish ten minutes ahead, polling repeats about once a minute until
        // finish passes, and then no new alarm is set.
        if (url != null && interval > 0 && finish > System.currentTimeMillis()) {
            issueNextAlarm(context, url, interval);
        }
    }
}
