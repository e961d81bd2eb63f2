/*
 * Stand-in for the RequestManager of the CapTech image-cache sample, which no registry serves:
 * holds the app's Volley request queue for ImageCacheManager.
 */
package com.captechconsulting.captechbuzz.model.images;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static RequestQueue sRequestQueue;

    public static synchronized void init(Context context) {
        sRequestQueue = Volley.newRequestQueue(context);
    }

    static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            throw new IllegalStateException("RequestManager.init() was not called");
        }
        return sRequestQueue;
    }
}
