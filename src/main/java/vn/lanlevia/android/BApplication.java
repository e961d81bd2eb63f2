/*
 * Application subclass that, at each process start, restores the saved user id and flags a new
 * install or upgrade by comparing a stored version code with APP_CODE_BASE. It then sets up
 * analytics, a crash reporter, the Facebook SDK and app-wide cookie handling, and registers itself
 * for activity lifecycle callbacks. Other code reaches it for the shared AppController, the
 * current user id and a set of Google Analytics helpers. The screen and timing helpers first strip
 * known prefixes from the name they get, and every helper sends its hit through the one APP
 * tracker.
 */
package vn.lanlevia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.CookieHandler;
import java.net.CookiePolicy;

import vn.lanlevia.utils.Logger;
import vn.lanlevia.utils.MyExceptionParser;
import vn.lanlevia.utils.WebkitCookieManagerProxy;

public class BApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Created in onCreate and, if still null, lazily by getAppController; one instance is kept for
     * the process.
     */
    private AppController mAppController;

    /**
     * Last activity handed to onActivityResumed; it is not cleared when that activity pauses or is
     * destroyed.
     */
    private Activity mCurrentShowingActivity;

    /**
     * Starts empty, but onCreate overwrites it with the stored value, which is null when no id was
     * ever saved, so readers may see null.
     */
    public String mUserId = "";

    /**
     * Set to true only in onCreate, when the stored version code differs from APP_CODE_BASE;
     * nothing here resets it.
     */
    private boolean mNewInstallOrUpgrade = false;

    public SimpleStorage mSimpleStorage;

    // <---------------------------------- GoogleAnalytics Specific -----------------------
    private Tracker mGATracker;

    /**
     * Version code stored under "app_vercode"; changing it makes the next launch report
     * isNewInstallOrUpgrade as true.
     */
    public static final int APP_CODE_BASE = 8;

    @Override
    public void onCreate() {
        super.onCreate();
        // Each setup stage has its own catch, so a failure in storage, analytics or Facebook
        // initialisation does not skip the stages after it.
        try {
            mSimpleStorage = new SimpleStorage(this);
            mUserId = mSimpleStorage.getStringVal("user_id");
            if (mAppController == null) {
                mAppController = new AppController(this);
            }

            // ----------------------------------------- check for upgrade and force re-monitor
            int _appVersionInstalled = mSimpleStorage.getIntVal("app_vercode", 0);
            // A fresh install reads the default 0, so the check 0 != 8 sets the flag and stores 8;
            // later launches read 8 and leave the flag false.
            if (_appVersionInstalled != APP_CODE_BASE) {
                mNewInstallOrUpgrade = true;
                mSimpleStorage.setIntVal("app_vercode", APP_CODE_BASE);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            // ----------------------------------------- GATracker initialization
            AnalyticsTrackers.initialize(BApplication.this);
            AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
            // Runs after AnalyticsTrackers.initialize, because the handler asks AnalyticsTrackers
            // for the APP tracker.
            setupUnhandledExceptionHandler(getApplicationContext());
        } catch (Throwable ignored) {
        }

        try {
            // ----------------------------------------- Facebook initialization
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        } catch (Throwable ignored) {
        }

        // Before Lollipop the CookieSyncManager singleton is created here; on later versions
        // CookieManager handles syncing itself and the call is skipped.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getApplicationContext());
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // Installs a process-wide java.net CookieHandler that accepts every cookie, so connections
        // opened through java.net take their cookies from this proxy.
        CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));
        // Registered last; from here on onActivityResumed keeps mCurrentShowingActivity up to
        // date.
        registerActivityLifecycleCallbacks(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the controller here if the attempt in onCreate failed or has not run yet.
     */
    public AppController getAppController() {
        if (mAppController == null) {
            mAppController = new AppController(this);
        }
        return mAppController;
    }

    /**
     * May return null when no id was ever stored; see mUserId.
     */
    public String getCurrentUserId() {
        return mUserId;
    }

    /**
     * Null becomes "" and an unchanged id returns without writing; otherwise the trimmed id is
     * kept in memory and persisted under "user_id".
     */
    public void setUserId(String userId) {
        if (userId == null) {
            userId = "";
        }
        if (mUserId == null) {
            mUserId = "";
        }
        if (userId.equals(mUserId)) {/* nothing changed */
            return;
        }
        mUserId = userId.trim();
        mSimpleStorage.setStringVal("user_id", mUserId);
    }

    public boolean isNewInstallOrUpgrade() {
        return mNewInstallOrUpgrade;
    }

    /**
     * Returns a two-element array: index 0 holds the Firebase instance id and index 1 its token.
     */
    public String[] getInstallationInfo() {
        String[] strings = new String[2];
        strings[0] = FirebaseInstanceId.getInstance().getId();
        strings[1] = FirebaseInstanceId.getInstance().getToken();
        return strings;
    }

    public void createInstallationId() {
        Logger.e("BApplication", "Ask for installation id");
    }

    public void checkSaveParseInstallation() {
        synchronized (this) {
            try {
                // A null mUserId throws a NullPointerException here, and the catch below prints
                // it.
                String _user = mUserId.trim();
                Logger.e("ActivityMain", "Requested to check with UserId = " + _user);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Wraps whatever default handler exists now in an ExceptionReporter. An uncaught exception is
     * then reported to the tracker, with its text built by MyExceptionParser, and passed on to the
     * earlier handler.
     */
    private void setupUnhandledExceptionHandler(Context context) {
        mGATracker = getGoogleAnalyticsTracker();
        ExceptionReporter _reporter = new ExceptionReporter(
                mGATracker, // GA Tracker
                Thread.getDefaultUncaughtExceptionHandler(), // Default Thread Exception Handler
                context); // Context to launch actual Braodcast intent from
        _reporter.setExceptionParser(new MyExceptionParser(this));
        Thread.setDefaultUncaughtExceptionHandler(_reporter);
    }

    /**
     * Synchronised on the application; every tracking helper sends through this one APP tracker.
     */
    synchronized public Tracker getGoogleAnalyticsTracker() {
        AnalyticsTrackers _aTracker = AnalyticsTrackers.getInstance();
        return _aTracker.get(AnalyticsTrackers.Target.APP);
    }

    /**
     * A null or blank name, after normalising, sends nothing. The hit is dispatched at once rather
     * than left queued.
     */
    public void trackScreenView(String pActivityName) {
        String _screenName = normalizeScreenName(pActivityName);
        if (_screenName == null || _screenName.trim().length() <= 0) {
            return;
        }
        Logger.e("Screen", _screenName);
        Tracker _tracker = getGoogleAnalyticsTracker();
        _tracker.setScreenName(_screenName);
        _tracker.send(new HitBuilders.ScreenViewBuilder().build());
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    public void trackTiming(String pCategory, String pVariable, String pActivityName, long pTimingValue) {
        String _s = normalizeScreenName(pActivityName);
        if (_s == null || _s.trim().length() <= 0) {
            return;
        }
        String _label = _s;
        // The query string is cut only when '?' comes after the first character: "Detail?id=5"
        // becomes "Detail", while "?id=5" is kept whole.
        if (_label.indexOf('?') > 0) {
            _label = _s.substring(0, _s.indexOf('?'));
        }

        getGoogleAnalyticsTracker().send(
                new HitBuilders.TimingBuilder()
                        .setCategory(pCategory)
                        .setValue(pTimingValue)
                        .setVariable(pVariable)
                        .setLabel(_label).build());
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    /**
     * Returns null for null or blank input. Otherwise it removes the UI package prefix, then the
     * http host prefix, then the https one, each checked once in that order;
     * "vn.lanlevia.android.ui.ActivityMain" becomes "ActivityMain".
     */
    private String normalizeScreenName(String pActivityName) {
        if (pActivityName == null || pActivityName.trim().length() <= 0) {
            return null;
        }

        String _s = pActivityName;

        if (_s.startsWith("vn.lanlevia.android.ui.")) {
            _s = _s.substring("vn.lanlevia.android.ui.".length());
        }

        if (_s.startsWith("http://app-host.example/")) {
            _s = _s.substring("http://app-host.example/".length());
        }

        if (_s.startsWith("https://app-host.example/")) {
            _s = _s.substring("https://app-host.example/".length());
        }
        return _s;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentShowingActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * A null exception is ignored. Any other is sent as non-fatal, with a description built by
     * MyExceptionParser from the current thread name, the activity name and the exception;
     * dispatchLocalHits is not called.
     */
    public void trackException(Exception pException, String pActivityName) {
        if (pException == null) {
            return;
        }
        getGoogleAnalyticsTracker().send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        MyExceptionParser.getThrowableDescription(
                                this,
                                Thread.currentThread().getName(),
                                pActivityName,
                                pException))
                .setFatal(false)
                .build());
    }

    /**
     * Passes the three strings to the event as given, with no null check or name normalising, and
     * does not call dispatchLocalHits.
     */
    public void trackEvent(String pEventCategory, String pEventAction, String pEventLabel) {
        getGoogleAnalyticsTracker().send(new HitBuilders.EventBuilder()
            .setCategory(pEventCategory)
            .setAction(pEventAction)
            .setLabel(pEventLabel)
            .build());
    }
}
