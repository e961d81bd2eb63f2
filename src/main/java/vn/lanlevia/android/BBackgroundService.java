/*
 * IntentService that handles each queued intent on a worker thread. An intent whose action is
 * "logger" and that carries a URL only has that URL fetched, and the response is discarded. Other
 * intents run three steps in order: cache the image at the URL unless it is an asset path or
 * already cached, fetch the callback URL and discard its response, then clear the push
 * notification cache and pass the data string, parsed as JSON, to
 * BackgroundPoolService.handlePush. Failures in the fetches and in parsing are swallowed, so later
 * steps still run.
 */
package vn.lanlevia.android;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import vn.lanlevia.network.BackgroundPoolService;
import vn.lanlevia.network.ResourceHelper;
import vn.lanlevia.network.UniversalPushManager;
import vn.lanlevia.utils.Logger;

public class BBackgroundService extends IntentService {

    private static final String TAG = BBackgroundService.class.getCanonicalName();

    /**
     * Extra keys read by onHandleIntent; every value is read as a String.
     */
    public static final String INTENT_KEY_ACTION = "KEY_ACTION";
    public static final String INTENT_KEY_PROCESSED = "KEY_PROCESSED";
    public static final String INTENT_KEY_URL = "KEY_URL";
    public static final String INTENT_KEY_CALLBACK = "KEY_CALLBACK_URL";
    public static final String INTENT_KEY_DATA = "KEY_DATA";

    public BBackgroundService() {
        // The name given here only labels the worker thread.
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        Logger.e(TAG, "onHandleIntent");
        Bundle _bundle = intent.getExtras();
        // An intent with no extras does nothing, not even the notification cleanup.
        if (_bundle == null) {
            return;
        }
        InputStream _inputStream = null;
        String _action = _bundle.getString(INTENT_KEY_ACTION, null);
        String url = _bundle.getString(INTENT_KEY_URL, null);

        if (_action != null && "logger".equals(_action) && url != null) {
            logger(url);
            return;
        }

        String callbackurl = _bundle.getString(INTENT_KEY_CALLBACK, null);
        String parseData = _bundle.getString(INTENT_KEY_DATA, null);

        ImageCacheManager _imageCacheManager = ResourceHelper.getImageCacheManager(getApplicationContext());
        // Skips the download for a null URL, paths under /assets and URLs the cache already holds;
        // a stream that does not decode to a bitmap is not cached.
        if (url != null && !url.startsWith("/assets") && !_imageCacheManager.hasBitmap(url)) {
            try {
                _inputStream = new URL(url).openConnection().getInputStream();
                Bitmap _bitmap = BitmapFactory.decodeStream(_inputStream);
                if (_bitmap != null) {
                    _imageCacheManager.putBitmap(url, _bitmap);
                }
            } catch (Throwable ignored) {
            } finally {
                if (_inputStream != null) {
                    try {
                        _inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (callbackurl != null && callbackurl.trim().length() > 0) {
            String _logUrl = callbackurl.trim();
            try {
                // Opening the stream sends the request; the loop reads the body in 1024-byte
                // chunks and throws it away.
                _inputStream = new URL(_logUrl).openConnection().getInputStream();
                byte[] data = new byte[1024];
                while (_inputStream.read(data) > 0) {
                }
            } catch (Throwable ignored) {
            } finally {
                if (_inputStream != null) {
                    try {
                        _inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Logger.e(TAG, "onHandleIntent: parseData = " + parseData);
        Logger.e(TAG, "onHandleIntent: url = " + url);
        UniversalPushManager.cleanupNotificationCache(getApplicationContext());
        try {
            // A missing or invalid data string makes the constructor throw, and the empty catch
            // ignores it; the result of handlePush does not change what happens next.
            JSONObject _json = new JSONObject(parseData);
            if (BackgroundPoolService.handlePush(getApplicationContext(), _json)) {
                return;
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Same fetch-and-discard as the callback step, used on its own for the "logger" action.
     */
    protected void logger(String url) {
        InputStream _inputStream = null;
        try {
            _inputStream = new URL(url).openConnection().getInputStream();
            byte[] data = new byte[1024];
            while (_inputStream.read(data) > 0) {
            }
        } catch (Throwable ignored) {
        } finally {
            if (_inputStream != null) {
                try {
                    _inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
