/*
 * Keeps one process-wide instance: initialize creates it, and each later call replaces it.
 * getInstance throws until initialize has run. The instance caches one tracker per Target in a map
 * and builds it on the first get for that target. Every method is synchronized, so concurrent
 * first calls for one target end with a single tracker.
 */
package vn.lanlevia.android;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import bacsi.bibabo.R;

/**
 * Holds one Google Analytics tracker per target, each made on first use.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Context mContext;
    private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();

    private AnalyticsTrackers(Context context) {
        // Only the application context is kept, so the static instance does not hold on to an
        // activity passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * Called once by the application as it starts.
     */
    public static synchronized void initialize(Context context) {
        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        Tracker tracker = mTrackers.get(target);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(mContext).newTracker(mContext.getString(R.string.ga_tracking_id));
            mTrackers.put(target, tracker);
        }
        return tracker;
    }
}
