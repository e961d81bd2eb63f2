/*
 * Runs each alarm-triggered poll, one intent at a time on the IntentService worker thread. It
 * fetches the URL from the intent, sending the WebView cookies held for that URL, and expects a
 * JSON object with isOk and a data array. Each push entry in the array is shown through
 * UniversalPushManager. Before parsing, it prunes old notification records. After parsing, it asks
 * UniversalPushManager to schedule the next alarm, so the polling chain continues even when the
 * request or parsing fails.
 */
package vn.lanlevia.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.lanlevia.utils.Logger;

public class BackgroundPoolService extends IntentService {
    private static final String TAG = "vn.lanlevia.network.BackgroundPoolService";
    public static final String INTENT_KEY_URL = "KEY_URL";
    public static final String INTENT_KEY_ACTION = "KEY_ACTION";
    /**
     * The name passed to super names the IntentService worker thread.
     */
    public BackgroundPoolService() {
        super("BackgroundPoolService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.e(TAG, "onHandleIntent");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String url = extras.getString(INTENT_KEY_URL, null);


            String cookie;
            HttpURLConnection connection = null;
            InputStream inputStream;
            BufferedReader reader = null;
            String line;
            StringBuffer response = new StringBuffer();

            // A null or blank URL skips the request; the cleanup and rescheduling below still run,
            // with an empty response.
            if (url != null && url.trim().length() > 0) {
                url = url.trim();

                // Takes the cookies the app's WebView holds for this URL, so the request carries
                // the same session as the WebView pages.
                cookie = CookieManager.getInstance().getCookie(url);

                try {
                    URL URL_obj = new URL(url);
                    connection = (HttpURLConnection) URL_obj.openConnection();
                    // 10 s read timeout and 15 s connect timeout; a timeout throws and is dropped
                    // by the catch below.
                    connection.setReadTimeout(10 * 1000);
                    connection.setConnectTimeout(15 * 1000);
                    if (cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }

                    inputStream = new BufferedInputStream(connection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    // readLine strips line terminators and they are not added back; JSON treats
                    // them as whitespace outside strings.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } catch (Throwable er) {
                } finally {
                    // Disconnect and close each have their own try, so a failure in one does not
                    // skip the other.
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Throwable ignored) {
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            String parseData = response.toString();
            Logger.e(TAG, "onHandleIntent: parseData = " + parseData);
            Logger.e(TAG, "onHandleIntent: url = " + url);
            // Runs before new pushes are shown, so PUSH_MGR_MAX_ID is first reset to the highest
            // id still kept and new notifications number on from there.
            UniversalPushManager.cleanupNotificationCache(getApplicationContext());
            if (parseData != null && parseData.length() > 0) {
                try {
                    JSONObject jsonData = new JSONObject(parseData);
                    int isOk = jsonData.optInt("isOk", 0);
                    JSONArray dataList = jsonData.optJSONArray("data");
                    // Expected shape is {"isOk":1,"data":[{...},...]}; any other isOk, or an empty
                    // or missing array, shows nothing. An element that is not an object throws out
                    // of the loop and skips the entries after it.
                    if (isOk == 1 && dataList != null && dataList.length() > 0) {
                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject data = dataList.getJSONObject(i);
                            handlePush(getApplicationContext(), data);
                        }
                    }
                } catch (Throwable error) {
                }
            }
            // Runs whether or not the request succeeded, so a failed poll still schedules the next
            // one while the stored finish time lies ahead.
            UniversalPushManager.onAlarmCheckIssueNext(getApplicationContext());
        }
    }


    /**
     * Shows one push entry. Returns true only when type is "push" and module, item_id, text (or
     * alert) and url are all present; title defaults to "Lanlevia".
     */
    public static boolean handlePush(final Context context, JSONObject data) {
        try {
            Logger.e(TAG, "handPush: " + data.toString());
            String type = data.optString("type", "");
            if (type.equals("push")) {
                String module = data.optString("module", null);
                String item = data.optString("item_id", null);
                String title = data.optString("title", "Lanlevia");
                // text falls back to alert when absent; if both are missing, text is null and the
                // entry is rejected.
                String text = data.optString("text", data.optString("alert", null));
                String url = data.optString("url", null);
                Logger.e(TAG, "module = " + module + " item = " + item + " title = " + title + " text = " + text + " url = " + url);
                // title is never null here because of its "Lanlevia" default, so this check in
                // effect covers the other four fields.
                if (module != null && item != null && title != null && text != null && url != null) {
                    UniversalPushManager.createAndSendNotification(context, module, item, url, title, text);
                    return true;
                } else {
                    Logger.e(TAG, "Validate failed");
                }
            } else {
                Logger.e(TAG, "type is "  + type);
            }
        } catch (Throwable error) {
            Logger.e(TAG, "Parse data failed");
            error.printStackTrace();
        }
        return false;
    }
}
