/*
 * Serves as the common base for screens that host web pages, joining native features to a
 * JavaScript bridge. onCreate builds a per-screen Volley queue, takes the shared AppController and
 * storage from the application, and wires a Facebook CallbackManager that later share, invite and
 * login results flow through. Multi-step actions such as photo pick and upload, Facebook login and
 * SMS sending keep their in-flight request in fields, because each step comes back through
 * onActivityResult, onRequestPermissionsResult, a broadcast or a Volley listener, and they end by
 * running a JavaScript callback on the bridge. It also upgrades tab layouts, prompts for app
 * updates and replays indicator values on each resume.
 */
package vn.lanlevia.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import bacsi.bibabo.R;

import bolts.AppLinks;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.lanlevia.android.AppController;
import vn.lanlevia.android.BApplication;
import vn.lanlevia.android.SimpleStorage;
import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BConsts;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.network.CustomRequest;
import vn.lanlevia.network.VoiceCallManager;
import vn.lanlevia.network.VolleyMultipartRequest;
import vn.lanlevia.utils.ExifUtil;
import vn.lanlevia.utils.Logger;

/**
 * Subclasses provide the header, title and indicator UI through the abstract methods; this class
 * forwards WebView page events to the AppController and receives Facebook login results itself.
 */
public abstract class BaseActivity extends AppCompatActivity implements BWebClientListener, FacebookCallback<LoginResult> {
    private static final String TAG = BaseActivity.class.getName();

    /**
     * Created per activity in onCreate; addNetworkTask, photo uploads and both server log calls
     * all enqueue on it.
     */
    protected RequestQueue mQueue;
    protected BApplication mApp;
    protected SimpleStorage mSimpleStorage;
    protected AppController mAppController;
    /**
     * Kept so unregisterInternalBroadcastReceiver can hand the same instance back; null means
     * nothing is registered.
     */
    private InternalBroadcastReceiver mInternalReceiver;

    /**
     * Runs on a worker thread started by checkUpgradeTabs, so the tab materials load off the UI
     * thread; only the final recreate is posted back to the UI thread.
     */
    public static class Download implements Runnable {
        private BaseActivity mBaseActivity;
        private BApplication mApp;
        private AppController mAppController;
        private JSONArray tabs = null;

        public Download(BaseActivity baseActivity, BApplication main, AppController appController, JSONArray tabsArray) {
            mBaseActivity = baseActivity;
            mApp = main;
            mAppController = appController;
            tabs = tabsArray;
        }

        @Override
        public void run() {
            // A null result means the tab array could not be parsed, and then nothing is loaded
            // and the current tab info stays in place.
            BHostPageInfo[] tabInfos = TabAutomator.parseTabData(mBaseActivity, tabs);
            if (tabInfos != null) {
                TabAutomator.doLoadTabMaterials(mBaseActivity, tabInfos);
                // Reads the tab data back from the cache that checkUpgradeTabs wrote before this
                // thread started, so the static tab info matches what was stored.
                BHost.sTabInfo = TabAutomator.getCachedTabData(mBaseActivity);
                // Only the home screen is rebuilt to show the new tabs; other screens keep their
                // layout until they are created again.
                if (mBaseActivity instanceof ActivityHome) {
                    mBaseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBaseActivity.recreate();
                        }
                    });
                }
            }
        }
    }

    /**
     * The order matters: the queue, application, controller and storage must exist before any
     * subclass code uses them, and the callback manager must exist before the login callback is
     * registered and before onActivityResult forwards results to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQueue = Volley.newRequestQueue(this);
        mApp = (BApplication) getApplication();
        mAppController = mApp.getAppController();
        mSimpleStorage = new SimpleStorage(this);
        // One manager per activity collects results for the share, invite and login dialogs; it
        // only receives them because onActivityResult passes every result on to it.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, this);

        // When the launching intent carries an app link its target URL is only logged; otherwise a
        // deferred app link is fetched, and the handler leaves the fetched data unused.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Logger.e(TAG, "App Link Target URL: " + targetUrl.toString());
        } else {
            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                }
            });
        }
    }

    public AppController getAppController() {
        return mAppController;
    }

    /**
     * Subscribes to the internal push action with the given priority, which orders this receiver
     * against other receivers of an ordered broadcast; pair each call with
     * unregisterInternalBroadcastReceiver.
     */
    protected void registerInternalBroadcastReceiver(int priority) {
        mInternalReceiver = new InternalBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(BConsts.getInternalPushReceiver());
        filter.setPriority(priority);
        registerReceiver(mInternalReceiver, filter);
    }

    /**
     * Safe to call when nothing was registered; clearing the field stops a second call from
     * unregistering the same receiver twice.
     */
    protected void unregisterInternalBroadcastReceiver() {
        if (mInternalReceiver != null) {
            unregisterReceiver(mInternalReceiver);
            mInternalReceiver = null;
        }
    }

    /**
     * Requests run on this activity's own queue, not a shared application queue.
     */
    public void addNetworkTask(CustomRequest req) {
        mQueue.add(req);
    }

    /**
     * Returning true lets the options menu be shown, though nothing is inflated into it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Besides the go-home check, every resume replays the controller's indicator values so changes
     * made while this screen was hidden reach its UI.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // While the controller's go-home flag is set, each non-home screen closes itself as soon
        // as it resumes, so the screens above the home screen close in turn until ActivityHome is
        // on top.
        if (!(this instanceof ActivityHome) &&
                mAppController.mIsWantedToGoHome) {
            askFinish();
        }

        onResumeCheckForIndicatorChanged();
    }

    /**
     * Posted to the UI thread so callers on worker threads can use it; the exit animation is
     * chosen after finish so it overrides the default close transition.
     */
    public void askFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The login screen leaves through the top animations, every other screen through
                // the right-hand ones.
                boolean isFromLogin = BaseActivity.this instanceof ActivityLogin;
                BaseActivity.this.finish();
                if (isFromLogin) {
                    BaseActivity.this.overridePendingTransition(R.anim.trans_top_in, R.anim.trans_top_out);
                } else {
                    BaseActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                }
            }
        });
    }

    /**
     * Every startActivity call from these screens, including the upgrade and share intents below,
     * gets the left slide animation.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    /**
     * Calls the superclass directly to skip the left slide in startActivity and use the bottom
     * animations for the login screen.
     */
    public void startLoginActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.trans_bottom_in, R.anim.trans_bottom_out);
    }

    public abstract ViewHeaderContainer getViewHeader();

    public abstract void showLeftButton(ButtonInfo buttonInfo);

    public abstract void hideLeftButton();

    public abstract void showRightButton(ButtonInfo buttonInfo);

    public abstract void hideRightButton();

    public abstract void setTitle(String title);

    public abstract void controlHeader(boolean visible);

    public abstract boolean onRetryLoadPage();

    public abstract void onInstallationIdAvailable(String installationId, String deviceToken);

    public abstract void onIndicatorChanged(String key, String value);

    public abstract boolean isCurrentVisibleFragment(BaseFragment fragment, int pageIndex);

    public void onVoiceCallInitFailed() {

    }

    /**
     * Hides the keyboard for whichever view has focus; the fragment argument does not change which
     * window is used.
     */
    public void hideKeyboard(BaseFragment fragment) {
        Logger.e(TAG, "hideKeyboard");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // With nothing focused a throwaway View is created so there is still a view to take a
        // window token from.
        if (view == null) {
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Posted to the UI thread because the input method manager toggle has to run there;
     * SHOW_IMPLICIT asks for the keyboard without forcing it.
     */
    public void showKeyboard(BaseFragment fragment) {
        Logger.e(TAG, "showKeyboard");
        BaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) BaseActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });
    }

    /**
     * Compares the server's tab_ver with the cached version; a missing tab_ver counts as version
     * 0.
     */
    public void checkUpgradeTabs(JSONObject jsonTabs) {
        String strCloudVersion = jsonTabs.optString("tab_ver", "0");
        String strCachedVersion = TabAutomator.getCachedTabDataVersion(this);

        JSONArray tabs = jsonTabs.optJSONArray("tabs");
        // Both checks must pass: the cloud version has to be newer and its tabs array has to
        // parse, so a bad payload never replaces the cache.
        if (TabAutomator.isNewerVersion(strCloudVersion, strCachedVersion) && TabAutomator.parseTabData(this, tabs) != null) {
            String strJSON = jsonTabs.toString();
            // The whole JSON and the time it was stored are saved before the download starts, so
            // the Download thread and later launches read the new data.
            mApp.mSimpleStorage.setStringVal(TabAutomator.KEY_JSON_CACHE, strJSON);
            mApp.mSimpleStorage.setLongVal(TabAutomator.KEY_JSON_CACHE_AT, System.currentTimeMillis());

            // The tab materials load on a new thread and the home screen is recreated once they
            // are done.
            Download download = new Download(BaseActivity.this, mApp, mAppController, tabs);
            new Thread(download).start();
        }
    }

    /**
     * Blank or missing title and message fall back to the string resources; any other JSON field
     * that is missing becomes an empty string, except required, which defaults to true.
     */
    public void askUpgradeApp(JSONObject jsonUpgrades) {
        String title = jsonUpgrades.optString("title", "");
        if (title.trim().length() == 0) {
            title = getString(R.string.update_title);
        }
        String message = jsonUpgrades.optString("message", "");
        if (message.trim().length() == 0) {
            message = getString(R.string.update_message);
        }
        final String update_apk_url = jsonUpgrades.optString("apk_url", "");
        final String update_store_url = jsonUpgrades.optString("store_url", "");
        boolean required = jsonUpgrades.optBoolean("required", true);

        // With neither link there is nothing to open, so no dialog is shown.
        if (update_apk_url.equals("") && update_store_url.equals("")) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.update_btn_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String link;
                        // A non-blank APK link wins over the store link, so the store URL is used
                        // only when apk_url is blank.
                        if (update_apk_url != null && update_apk_url.trim().length() != 0) {
                            link = update_apk_url;
                        } else {
                            link = update_store_url;
                        }

                        // Opens the link in whatever app handles it and then closes this screen;
                        // if no app can open it, the failure is swallowed and the screen stays
                        // open.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intent);
                            finish();
                        } catch (Throwable ex) {
                        }
                    }
                });
        // An optional update gets a remind button that only dismisses the dialog; a required one
        // gets no negative button and cannot be dismissed with back or by touching outside.
        if (!required) {
            alert.setNegativeButton(R.string.update_btn_remind, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            alert.setCancelable(false);
        }

        AlertDialog alertDialog = alert.create();
        if (required) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
        }
        alert.show();
    }

    /**
     * Shares a link through the Facebook share dialog and reports the outcome to the page by
     * running share_success, share_cancelled or share_failed in vpc's bridge; empty title,
     * description or URL fields are left off the content.
     */
    public void shareViaFacebook(final ViewPageContainer vpc, String url, String contentTitle, String contentDescription, String packageName) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            if (contentTitle != null && !contentTitle.equals("")) {
                builder.setContentTitle(contentTitle);
            }
            if (contentDescription != null && !contentDescription.equals("")) {
                builder.setContentDescription(contentDescription);
            }
            if (url != null && !url.equals("")) {
                builder.setContentUrl(Uri.parse(url));
            }

            ShareLinkContent linkContent = builder.build();
            ShareDialog shareDialog = new ShareDialog(this);

            // The callback fires only because onActivityResult forwards results to
            // mCallbackManager.
            shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    vpc.mWebAppBridge.excuteJS("share_success();");
                }

                @Override
                public void onCancel() {
                    vpc.mWebAppBridge.excuteJS("share_cancelled();");
                }

                @Override
                public void onError(FacebookException error) {
                    vpc.mWebAppBridge.excuteJS("share_failed();");
                }
            });

            shareDialog.show(linkContent);
        } else {
            // When the Facebook dialog cannot be shown, a plain text share is sent instead with
            // the description as its subject, and the page gets no share_* callback.
            shareTextOrUrl(url, contentDescription, packageName);
        }
    }

    /**
     * Created in onCreate and shared by the share and invite dialogs and the LoginManager
     * registration.
     */
    private CallbackManager mCallbackManager;

    /**
     * Builds an ACTION_SEND text intent and always opens it through a chooser; empty arguments are
     * skipped, so with no URL the shared text is absent.
     */
    public void shareTextOrUrl(String url, String contentTitle, String packageName) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        if (url != null && !url.equals("")) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        }
        if (contentTitle != null && !contentTitle.equals("")) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, contentTitle);
        }
        // A package name limits the chooser to that one app.
        if (packageName != null && !packageName.equals("")) {
            shareIntent.setPackage(packageName);
        }
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.dialog_title_share)));
    }

    /**
     * Shows the Facebook app invite dialog and reports through invite_success, invite_cancelled or
     * invite_failed; the description is used only by the fallback share.
     */
    public void inviteViaFacebook(final ViewPageContainer vpc, String appLinkUrl, String contentDescription, String previewImageUrl, String packageName) {
        if (AppInviteDialog.canShow()) {
            AppInviteContent.Builder builder = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl);
            AppInviteContent content = builder.build();

            AppInviteDialog appInviteDialog = new AppInviteDialog(this);
            appInviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    vpc.mWebAppBridge.excuteJS("invite_success();");
                }

                @Override
                public void onCancel() {
                    vpc.mWebAppBridge.excuteJS("invite_cancelled();");
                }

                @Override
                public void onError(FacebookException error) {
                    vpc.mWebAppBridge.excuteJS("invite_failed();");
                }
            });

            appInviteDialog.show(content);
        } else {
            // With no invite dialog the app link is shared as plain text, with the description as
            // subject.
            shareTextOrUrl(appLinkUrl, contentDescription, packageName);
        }
    }

    /**
     * The listener form has no fragment, so null is passed and the AppController decides whether
     * the URL is handled natively.
     */
    @Override
    public boolean onPageRequest(WebView view, ViewPageContainer vpc, String url) {
        return onPageRequest(null, view, vpc, url);
    }

    /**
     * Final so every page request goes through the controller with this activity as context;
     * subclasses hosting fragments call it with their fragment.
     */
    protected final boolean onPageRequest(BaseFragment fragment, WebView view, ViewPageContainer vpc, String url) {
        Logger.e(TAG, "onPageRequest: " + url);
        return mAppController.onPageRequest(this, fragment, view, vpc, url);
    }

    @Override
    public void onPageLoadProgress(WebView view, ViewPageContainer vpc, int progress) {

    }

    /**
     * Finished pages go to the controller with a null fragment, and vpc is not passed on.
     */
    @Override
    public void onPageFinished(WebView view, ViewPageContainer vpc, String url) {
        mAppController.onPageFinished(this, null, view, url);
    }

    @Override
    public void onReceivedError(WebView view, ViewPageContainer vpc, int errorCode, String description, String failingUrl) {

    }

    /* #begin Choose photo for Avatar */
    private ValueCallback<Uri> mUploadMsg = null;
    /**
     * The two file chooser callbacks share one request code; onActivityResult tells them apart by
     * which field is non-null.
     */
    private ValueCallback<Uri[]> mUploadMsgLollipop = null;
    /**
     * Activity result codes; they are checked only in onActivityResult, apart from the permission
     * request codes, which arrive in onRequestPermissionsResult.
     */
    private static final int ACTIVITY_REQUEST_CODE_FILECHOOSER = 10;
    private static final int ACTIVITY_REQUEST_CODE_NATIVE_PICKER = 11;
    /**
     * These fields carry one pick-and-upload request across the camera permission, picker, read
     * permission and upload steps; a new pickAndUpload call overwrites them.
     */
    private String pickAndUpload_uploadUrl = null;
    private String pickAndUpload_paramName = null;
    private String pickAndUpload_jsCallback = null;
    private Uri pickAndUpload_selectedUri = null;
    private BWebAppBridge pickAndUpload_appBridge = null;

    /**
     * Every result is handed to the Facebook callback manager first, then checked against the file
     * chooser and native picker codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.e(TAG, "onActivityResult: " + requestCode + " -> " + resultCode + " : " + intent);

        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
        // The older single-URI callback is checked before the array callback; whichever is set
        // gets exactly one answer and is cleared, so a stale callback is never answered twice.
        if (requestCode == ACTIVITY_REQUEST_CODE_FILECHOOSER) {
            if (mUploadMsg != null) {
                // A cancelled or empty result hands the page null instead of a URI.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMsg.onReceiveValue(result);
                mUploadMsg = null;
            } else if (mUploadMsgLollipop != null) {
                // Results stay null unless the result is OK and the intent carries a data string,
                // giving a one-element array in that case.
                Uri[] results = null;
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                mUploadMsgLollipop.onReceiveValue(results);
                mUploadMsgLollipop = null;
            }
        }

        if (requestCode == ACTIVITY_REQUEST_CODE_NATIVE_PICKER) {
            if (resultCode == RESULT_OK) {
                // CropImage resolves the URI for either a camera capture or a gallery pick; it is
                // kept in a field because a read permission request may delay decoding until
                // onRequestPermissionsResult.
                pickAndUpload_selectedUri = CropImage.getPickImageResultUri(this, intent);

                // Reading some picked URIs needs the external storage permission first
                boolean requirePermissions = false;
                if (CropImage.isReadExternalStoragePermissionsRequired(this, pickAndUpload_selectedUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    requirePermissions = true;
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMS_REQUEST_CODE_READ_FILE);
                }

                if (!requirePermissions) {
                    readFileAndNotify(pickAndUpload_selectedUri);
                }
            } else {
                // The reason defaults to the raw code, for example Code:5, and is replaced by text
                // for the two standard codes.
                String strReason = "Code:" + resultCode;
                if (resultCode == Activity.RESULT_CANCELED) {
                    strReason = "User cancelled";
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    strReason = "Result First User";
                }
                // The page hears about the cancel through its callback with status -2, and the
                // user also sees a toast.
                callbackCancelPickAndUpload(strReason);
                Toast.makeText(this, getResources().getString(R.string.toast_user_cancelled), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Permission request codes; they are distinct from the SMS (50) and voice call (10) codes, so
     * each permission result runs exactly one branch below.
     */
    private static final int PERMS_REQUEST_CODE_CAMERA = 51;
    private static final int PERMS_REQUEST_CODE_READ_FILE = 52;

    /**
     * Routes each permission result to the flow that asked for it, by request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results with an empty permissions array are dropped, as happens when the request is
        // interrupted.
        if (requestCode == PERMS_REQUESTER_VOICE_CALL) {
            if (permissions.length > 0) {
                VoiceCallManager.getInstance(this).onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        }
        if (requestCode == PERMS_REQUESTER_SEND_SMS) {
            if (permissions.length > 0) {
                onAskForSendSmsPermissionResult(grantResults);
            }
        }

        // After the camera permission request the picker opens whatever the grant result was.
        if (requestCode == PERMS_REQUEST_CODE_CAMERA) {
            CropImage.startPickImageActivity(this, getString(R.string.dialog_title_take_pick_photo), ACTIVITY_REQUEST_CODE_NATIVE_PICKER);
        }

        // Only a granted read permission continues to decoding the URI saved in onActivityResult;
        // a denial reports -2 to the page and shows a toast.
        if (requestCode == PERMS_REQUEST_CODE_READ_FILE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readFileAndNotify(pickAndUpload_selectedUri);
            } else {
                callbackCancelPickAndUpload("User Denied Read Perms");
                Toast.makeText(this, getResources().getString(R.string.toast_no_perms_read), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the single-URI callback and opens the given chooser intent; the answer is delivered
     * in onActivityResult.
     */
    public void onOpenFileChooser(ValueCallback<Uri> uploadMsg, Intent intent) {
        mUploadMsg = uploadMsg;
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FILECHOOSER);
    }

    /**
     * The array variant of onOpenFileChooser, using the same request code.
     */
    public void onOpenFileChooserLollipop(ValueCallback<Uri[]> uploadMsg, Intent intent) {
        mUploadMsgLollipop = uploadMsg;
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FILECHOOSER);
    }

    /**
     * Starts a pick-then-upload: the URL, form field name, callback and bridge are stored for
     * readFileAndNotify, and the picker opens now or after the camera permission result.
     */
    public void pickAndUpload(String uploadUrl, String paramName, String jsCallback, BWebAppBridge appBridge) {
        pickAndUpload_uploadUrl = uploadUrl;
        pickAndUpload_paramName = paramName;
        pickAndUpload_jsCallback = jsCallback;
        pickAndUpload_appBridge = appBridge;
        // Clears any URI from an earlier pick so a deferred read cannot upload an old image.
        pickAndUpload_selectedUri = null;

        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            // request permissions and handle the result in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMS_REQUEST_CODE_CAMERA);
        } else {
            CropImage.startPickImageActivity(this, getString(R.string.dialog_title_take_pick_photo), ACTIVITY_REQUEST_CODE_NATIVE_PICKER);
        }
    }

    /**
     * Nothing is sent without a callback name; single quotes become backticks because the reason
     * is placed inside a single-quoted JavaScript string.
     */
    private void callbackCancelPickAndUpload(String reason) {
        if (pickAndUpload_jsCallback != null) {
            reason = reason.replace("'", "`");
            pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(-2, '" + reason + "');");
        }
    }

    // Decode the file and make sure it is small enough to upload
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Reads the dimensions left in options by a bounds-only decode; it returns the power of
        // the decoder's sample size.
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 6000x4500 image with limits 1024x1024 gives width ratio 5 and height ratio 4,
        // so 4 is used; an image within both limits keeps 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = (int) Math.floor(height / (float) reqHeight);
            final int widthRatio = (int) Math.floor(width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image
            // with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Decodes the picked image from a result intent; it needs pickAndUpload_paramName to be set
     * first, and it throws with a log of every failed attempt when nothing decodes.
     */
    public byte[] decodeFile(Intent data) throws Exception {
        Bitmap bitmap = null;
        Uri selectedFileUri = data.getData();

        // The longest side may reach 2048 pixels, or 1024 when the upload field name contains
        // user_avatar.
        int w = 2048; // width
        int h = 2048; // height

        // Throws if pickAndUpload_paramName is null, so call this only after pickAndUpload.
        if (pickAndUpload_paramName.contains("user_avatar")) {
            h = w = 1024;
        }

        String strLog = "";
        if (selectedFileUri != null) {
            try {
                int orientation = 0;	// Default orientation

                String filePath = null;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Looks up a file path through the MediaStore DATA column; if the resolver returns
                // no cursor, the URI path is used directly.
                Cursor cursor = getContentResolver().query(selectedFileUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(idx);
                    } finally {
                        cursor.close();
                    }
                } else {
                    filePath = selectedFileUri.getPath();
                }

                if (filePath != null) {
                    // Get orientation
                    orientation = ExifUtil.getExifOrientation(filePath);

                    // Read the bounds first, then decode with a sample size
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    // The first decode only fills in the width and height, so the sample size can
                    // be chosen before any pixels are loaded.
                    BitmapFactory.decodeFile(filePath, bitmapOptions);
                    BitmapFactory.Options bitmapOptions2 = new BitmapFactory.Options();
                    // Decoding sampled keeps memory down for large photos, and the EXIF rotation
                    // is applied to the result so it shows upright.
                    bitmapOptions2.inSampleSize = calculateInSampleSize(bitmapOptions, w, h);
                    bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions2);

                    // Rotate photo if nesseary
                    bitmap = ExifUtil.rotateBitmap(orientation, bitmap);
                }
            } catch (Throwable ex) {
                strLog += "M1:" + ex.getMessage();
            }
        }

        // Second and third tries read the content stream, then use MediaStore; neither of these
        // applies EXIF rotation or sampling.
        if (bitmap == null && selectedFileUri != null) {
            try (InputStream stream = getContentResolver().openInputStream(selectedFileUri)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Throwable ex) {
                strLog += "M2:" + ex.getMessage();
            }
            if (bitmap == null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), selectedFileUri);
                } catch (Throwable ex) {
                    strLog += "M3:" + ex.getMessage();
                }
            }
        }

        // Used only when the intent has no URI at all: a Bitmap placed under the data extra.
        if (bitmap == null && selectedFileUri == null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Object dataObject = extras.get("data");
                if (dataObject != null && dataObject instanceof Bitmap) {
                    bitmap = (Bitmap) dataObject;
                }
            }
        }

        // Scales the longer side to the limit while keeping the aspect ratio; example: 3000x4000
        // with a 2048 limit gives a target of 1536x2048.
        if (bitmap != null) {
            int p = bitmap.getWidth();
            int t = bitmap.getHeight();

            if (p > w || t > h) {
                if (p > t) {
                    t = t * w / p;
                    p = w;
                } else {
                    p = p * h / t;
                    t = h;
                }
                // Only images more than 1.5 times the target are rescaled; 3000 > 2304 rescales
                // the example above, but 2500x2000 with target 2048x1638 is left at full size.
                if (bitmap.getWidth() > p * 1.5 || bitmap.getHeight() > t * 1.5) {
                    float sx = p / (float) bitmap.getWidth();
                    float sy = t / (float) bitmap.getHeight();
                    Matrix m = new Matrix();
                    m.postScale(sx, sy);
                    Bitmap oldbmp = bitmap;
                    // The filtered copy replaces the bitmap and the source is recycled at once to
                    // free its memory.
                    bitmap = Bitmap.createBitmap(oldbmp, 0, 0, oldbmp.getWidth(), oldbmp.getHeight(), m, true);
                    oldbmp.recycle();
                }
            }
        }

        // strLog lists each attempt that failed, tagged M1, M2 or M3 with its message.
        if (bitmap == null) {
            throw new Exception("Log: " + strLog);
        }

        // Push into Data
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 90, then recycled, so the returned bytes are the only copy
        // left.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        bitmap.recycle();
        return outStream.toByteArray();
    }

    /**
     * Same steps as the intent form but for a bare URI, with no fallback to a Bitmap extra;
     * readFileAndNotify calls this one.
     */
    public byte[] decodeFile(Uri selectedUri) throws Exception {
        Bitmap bitmap = null;

        int w = 2048; // width
        int h = 2048; // height

        // The same user_avatar rule: avatars are capped at 1024 pixels, other uploads at 2048.
        if (pickAndUpload_paramName.contains("user_avatar")) {
            h = w = 1024;
        }

        String strLog = "";
        if (selectedUri != null) {
            try {
                int orientation = 0;	// Default orientation

                String filePath = null;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(idx);
                    } finally {
                        cursor.close();
                    }
                } else {
                    // A null cursor usually means a file URI, whose path can be read straight
                    // away.
                    filePath = selectedUri.getPath();
                }

                if (filePath != null) {
                    // Get orientation
                    orientation = ExifUtil.getExifOrientation(filePath);

                    // Read the bounds first, then decode with a sample size
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    // Bounds-only decode first, then a sampled decode using calculateInSampleSize
                    // against w and h.
                    BitmapFactory.decodeFile(filePath, bitmapOptions);
                    BitmapFactory.Options bitmapOptions2 = new BitmapFactory.Options();
                    bitmapOptions2.inSampleSize = calculateInSampleSize(bitmapOptions, w, h);
                    bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions2);

                    // Rotate photo if nesseary
                    bitmap = ExifUtil.rotateBitmap(orientation, bitmap);
                }
            } catch (Throwable ex) {
                strLog += "M1:" + ex.getMessage();
            }
        }

        // Falls back to reading the content stream and then MediaStore when the path route gave no
        // bitmap.
        if (bitmap == null && selectedUri != null) {
            try (InputStream stream = getContentResolver().openInputStream(selectedUri)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Throwable ex) {
                strLog += "M2:" + ex.getMessage();
            }
            if (bitmap == null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), selectedUri);
                } catch (Throwable ex) {
                    strLog += "M3:" + ex.getMessage();
                }
            }
        }

        // Keeps the aspect ratio: a landscape image is fixed to width w, a portrait or square one
        // to height h.
        if (bitmap != null) {
            int p = bitmap.getWidth();
            int t = bitmap.getHeight();

            if (p > w || t > h) {
                if (p > t) {
                    t = t * w / p;
                    p = w;
                } else {
                    p = p * h / t;
                    t = h;
                }
                // The 1.5 margin lets an image up to half again over the target keep its
                // resolution instead of being resampled.
                if (bitmap.getWidth() > p * 1.5 || bitmap.getHeight() > t * 1.5) {
                    float sx = p / (float) bitmap.getWidth();
                    float sy = t / (float) bitmap.getHeight();
                    Matrix m = new Matrix();
                    m.postScale(sx, sy);
                    Bitmap oldbmp = bitmap;
                    bitmap = Bitmap.createBitmap(oldbmp, 0, 0, oldbmp.getWidth(), oldbmp.getHeight(), m, true);
                    oldbmp.recycle();
                }
            }
        }

        if (bitmap == null) {
            throw new Exception("Log: " + strLog);
        }

        // Push into Data
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // JPEG at quality 90, the same encoding as the intent form.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        bitmap.recycle();
        return outStream.toByteArray();
    }

    /**
     * Decodes the image and posts it as a multipart upload; the page's callback receives 1 with
     * the server JSON, -1 with an error text, or nothing when no callback name was given.
     */
    public void readFileAndNotify(Uri selectedUri) {
        try {
            // Create push data
            byte[] data = decodeFile(selectedUri);

            if (data != null) {
                Logger.e(TAG, "Data size = " + data.length);

                // Create upload request
                VolleyMultipartRequest uploadRequest = new VolleyMultipartRequest(
                        BHost.checkAttachUrl(pickAndUpload_uploadUrl),
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                NetworkResponse networkresponse = error.networkResponse;
                                Logger.e("ActivityMain", "error msg: " + error.getMessage());
                                if (networkresponse != null) {
                                    Logger.e("ActivityMain", "code = " + networkresponse.statusCode);
                                }
                                // Builds text like 404:message, or null:message when there was no
                                // response.
                                String networkError = (networkresponse != null ? String.valueOf(networkresponse.statusCode) : "null")
                                        + ":" + error.getMessage();
                                if (pickAndUpload_jsCallback != null) {
                                    // Quotes become backticks and spaces underscores before
                                    // JSONObject.quote turns the text into a JavaScript string
                                    // literal.
                                    networkError = networkError.replace("'", "`");
                                    networkError = networkError.replace(" ", "_");
                                    pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(-1, " + JSONObject.quote("NetworkError:" + networkError) + ");");
                                }
                            }
                        },
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Logger.e("ActivityMain", "onResponse response = " + response.toString());
                                if (pickAndUpload_jsCallback != null) {
                                    // The server reply is quoted as a JavaScript string, so the
                                    // page gets JSON text that it has to parse itself.
                                    pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(1, " + JSONObject.quote(response.toString()) + ");");
                                }
                            }
                        },
                        "image/jpeg",
                        data,
                        pickAndUpload_paramName,
                        "image.jpg");

                // Add the request to the RequestQueue.
                uploadRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The upload allows 60 seconds and zero retries, so a timed-out upload is not sent
                // again.
                mQueue.add(uploadRequest);
            } else {
                if (pickAndUpload_jsCallback != null) {
                    pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(-1, 'Failed decode file !');");
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (pickAndUpload_jsCallback != null) {
                // Any decode or request-building failure ends up here and is reported as -1 with
                // an Exception: prefix.
                String errorMessage = ex.getMessage().replace("'", "`");
                pickAndUpload_appBridge.excuteJS(pickAndUpload_jsCallback + "(-1, " + JSONObject.quote("Exception:" + errorMessage) + ");");
            }
        }
    }

    /**
     * Sends a message to the log endpoint for key as a GET; the response only decides which line
     * is written to the local log.
     */
    public void serverLog(String key, String message) {
        // If UTF-8 encoding fails, the message is sent unencoded.
        try {
            message = URLEncoder.encode(message, "utf-8");
        } catch (Throwable ex) {
        }
        String url = BHost.getLogUrl(key);
        // Joined with &, which reads as a further query parameter only when the base log URL
        // already has a query.
        url += "&d=" + message;

        Logger.e(TAG, "submit: " + url);

        final String finalUrl = url;
        CustomRequest request = new CustomRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.e(TAG, "submit ok:" + finalUrl);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "submit failed:" + finalUrl);
                    }
                });
        // A 60 second timeout with no retries, so a failed log entry is dropped.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Like serverLog but sends part of the current time instead of a message.
     */
    protected void serverLogWithTime(String key) {
        // Drops the first six digits of the millisecond clock; a 13-digit value leaves its last 7
        // digits.
        String currentMic = ("" + System.currentTimeMillis()).substring(6);
        String url = BHost.getLogUrl(key);
        url += "&t=" + currentMic;

        Logger.e(TAG, "submit: " + url);

        final String finalUrl = url;
        CustomRequest request = new CustomRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.e(TAG, "submit ok:" + finalUrl);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "submit failed:" + finalUrl);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Receives both real login results and the direct call from askFacebookPermission when the
     * current token already has every permission.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        Logger.e(TAG, "Login Facebook Success !");
        if (mFacebookLoginWebAppBridge != null) {
            AccessToken token = loginResult.getAccessToken();
            // The JavaScript call gets status 1, the user id unquoted and the token in single
            // quotes.
            mFacebookLoginWebAppBridge.excuteJS(mFacebookLoginJSCallback + "(1," + token.getUserId() + ",'" + token.getToken() + "');");
            // Clearing both fields means one request gets one callback; later results without a
            // new request are only logged.
            mFacebookLoginJSCallback = null;
            mFacebookLoginWebAppBridge = null;
        }
    }

    /**
     * Reports status 0 to the waiting page and clears the pending request.
     */
    @Override
    public void onCancel() {
        Logger.e(TAG, "Login Facebook Cancelled !");
        if (mFacebookLoginWebAppBridge != null) {
            mFacebookLoginWebAppBridge.excuteJS(mFacebookLoginJSCallback + "(0);");
            mFacebookLoginJSCallback = null;
            mFacebookLoginWebAppBridge = null;
        }
    }

    /**
     * Reports status -1 to the waiting page; the error text is only logged.
     */
    @Override
    public void onError(FacebookException error) {
        Logger.e(TAG, "Login Facebook Error: " + error.getMessage());
        if (mFacebookLoginWebAppBridge != null) {
            mFacebookLoginWebAppBridge.excuteJS(mFacebookLoginJSCallback + "(-1);");
            mFacebookLoginJSCallback = null;
            mFacebookLoginWebAppBridge = null;
        }
    }

    /**
     * Native callers use this form; with no bridge the result is only logged.
     */
    protected void askFacebookPermission(boolean isPublish, Collection<String> permissions) {
        askFacebookPermission(isPublish, permissions, null, null);
    }

    protected void logoutFacebookAccount() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Set by askFacebookPermission and cleared by whichever login callback answers first.
     */
    private String mFacebookLoginJSCallback = null;
    private BWebAppBridge mFacebookLoginWebAppBridge = null;

    /**
     * Starts a login only when needed; otherwise it answers at once, synchronously, through
     * onSuccess with the current token.
     */
    public void askFacebookPermission(boolean isPublish, Collection<String> permissions, BWebAppBridge bWebAppBridge, String jsCallback) {
        mFacebookLoginJSCallback = jsCallback;
        mFacebookLoginWebAppBridge = bWebAppBridge;

        LoginManager loginManager = LoginManager.getInstance();
        // A new login is needed when there is no token, it has expired, or any requested
        // permission is missing.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Current token missing, expired or lacking some of the permissions
        if (accessToken == null
                || accessToken.isExpired()
                || !findMissingPerms(permissions, accessToken).isEmpty()) {
            if (isPublish) {
                loginManager.logInWithPublishPermissions(this, permissions);
            } else {
                loginManager.logInWithReadPermissions(this, permissions);
            }
        } else {
            // The LoginResult wraps the existing token with null permission sets; onSuccess reads
            // only the token.
            onSuccess(new LoginResult(accessToken, null, null));
        }
    }

    /**
     * Returns the requested permissions the token lacks, in request order; an empty request gives
     * an empty list.
     */
    private Collection<String> findMissingPerms(Collection<String> perms, AccessToken accessToken) {
        Set<String> grantedPerms = accessToken.getPermissions();
        ArrayList<String> missingPerms = new ArrayList<String>();
        Iterator<String> it = perms.iterator();
        while (it.hasNext()) {
            String perm = it.next();
            if (!grantedPerms.contains(perm)) {
                missingPerms.add(perm);
            }
        }
        return missingPerms;
    }

    /**
     * Returns false when value matches the stored entry, which includes null against an absent
     * key, so the caller can skip redundant UI work.
     */
    protected boolean shouldUpdateIndicatorUI(String key, String value) {
        if (mInternalIndicator.get(key) == value) {
            // Same value, no UI update needed
            return false;
        }
        // Different value, store it and update the UI
        if (value != null) {
            // Hashtable rejects null values, so a null value removes the key instead of storing
            // it.
            mInternalIndicator.put(key, value);
        } else {
            mInternalIndicator.remove(key);
        }
        return true;
    }

    /**
     * Indicator values this screen currently shows, kept per activity.
     */
    private Hashtable<String, String> mInternalIndicator = new Hashtable<String, String>();

    /**
     * Replays the controller's indicators on resume and clears any this screen still holds that
     * the controller no longer has.
     */
    private void onResumeCheckForIndicatorChanged() {
        // Used as a set of keys, holding each key as its own value; copying first means the loops
        // below work on a snapshot, not the live table.
        Hashtable<String, String> oldInternalIndicator = new Hashtable<String, String>();
        for (String key : mInternalIndicator.keySet()) {
            oldInternalIndicator.put(key, key);
        }

        // Set new Indicator
        if (mAppController != null) {
            // Example: if the screen holds a and b and the controller has b and c, then b and c
            // are replayed with their values and a is left over.
            for (String key : mAppController.mIndicatorValue.keySet()) {
                onIndicatorChanged(key, mAppController.mIndicatorValue.get(key));
                oldInternalIndicator.remove(key);
            }

            // Keys left over are sent with null, which tells the subclass that indicator is gone.
            for (String key : oldInternalIndicator.keySet()) {
                // Something left - Indicator deleted
                onIndicatorChanged(key, null);
            }
        }
    }

    /**
     * When a rationale should be shown the request is handed to VoiceCallManager instead of asking
     * the system; otherwise the permission is requested under the caller's code.
     */
    public void askForPermission(int code, String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            VoiceCallManager.getInstance(this).onShouldShowRequestPermissionRationale(code, permission);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, code);
        }
    }

    /**
     * The SMS permission code is kept apart from the camera, read and voice call codes; SENT is
     * the broadcast action that reports the send outcome.
     */
    private static final int PERMS_REQUESTER_SEND_SMS = 50;
    public static final int PERMS_REQUESTER_VOICE_CALL = 10;
    private static final String SENT = "lanlevia_sent_sms";

    /**
     * The pending SMS fields are read again in the permission, result and failure callbacks, so a
     * new sendSms replaces a send still in progress.
     */
    private String sendSmsReceiver = null;
    private String sendSmsContent = null;
    private BWebAppBridge sendSmsBridge = null;

    /**
     * Sends at once when SEND_SMS is granted; otherwise the send resumes in
     * onAskForSendSmsPermissionResult, and the bridge hears success or failure.
     */
    public void sendSms(String receiver, String content, String uRef, String callback, BWebAppBridge bridge) {
        sendSmsBridge = bridge;
        sendSmsContent = content;
        sendSmsReceiver = receiver;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            doSendSms();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, PERMS_REQUESTER_SEND_SMS);
        }
    }

    /**
     * Only an explicit denial is reported back; an empty result array is ignored.
     */
    private void onAskForSendSmsPermissionResult(int[] grantResults) {
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                doSendSms();
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendSmsBridge.onSendSmsFailed(sendSmsReceiver, sendSmsContent, "Permission Denied");
                        }
                    });
                }
            }
        }
    }

    /**
     * At most one SMS result receiver exists at a time; it is removed once it reports a result.
     */
    private BroadcastReceiver smsResultHandler = null;

    /**
     * Synchronized with the unregister method so a send and a result cannot both create or both
     * remove the receiver.
     */
    private void registerSmsResultBroadcastReceiver() {
        synchronized (this) {
            if (smsResultHandler != null) return;
            smsResultHandler = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any result code other than RESULT_OK counts as failure, and the code is
                    // passed to the bridge as text.
                    int result = getResultCode();
                    if (result != Activity.RESULT_OK) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendSmsBridge.onSendSmsFailed(sendSmsReceiver, sendSmsContent, "" + getResultCode());
                                unregisterSmsResultBroadcastReceiver();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendSmsBridge.onSendSmsSuccess(sendSmsReceiver, sendSmsContent);
                                unregisterSmsResultBroadcastReceiver();
                            }
                        });
                    }
                }
            };
            // Listens for the SENT action broadcast by the pending intent given to SmsManager.
            registerReceiver(smsResultHandler, new IntentFilter(SENT));
        }
    }

    /**
     * No-op when nothing is registered, so the failure and result paths can both call it.
     */
    private void unregisterSmsResultBroadcastReceiver() {
        synchronized (this) {
            if (smsResultHandler != null) {
                unregisterReceiver(smsResultHandler);
                smsResultHandler = null;
            }
        }
    }

    /**
     * Registers the result receiver before sending so the sent broadcast cannot arrive before
     * anything listens.
     */
    private void doSendSms() {
        try {
            registerSmsResultBroadcastReceiver();
            Intent sendIntent = new Intent(SENT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every send.
            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            SmsManager sms = SmsManager.getDefault();
            // A single-part message with no delivery report; only the sent outcome comes back
            // through the receiver.
            sms.sendTextMessage(sendSmsReceiver, null, sendSmsContent, pi, null);
        } catch (Exception ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendSmsBridge.onSendSmsFailed(sendSmsReceiver, sendSmsContent, ex.getLocalizedMessage());
                    unregisterSmsResultBroadcastReceiver();
                }
            });
        }
    }

    /**
     * Created on first use, on the UI thread, by logFacebookEvent.
     */
    private AppEventsLogger mFacebookLogger = null;

    /**
     * Expects an event name, a data object, and optionally a currency code and amount; runs on the
     * UI thread, and any malformed field quietly drops the whole event.
     */
    public void logFacebookEvent(JSONObject jsonEventData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFacebookLogger == null) {
                    mFacebookLogger = AppEventsLogger.newLogger(BaseActivity.this);
                }

                try {
                    // getString and getJSONObject throw when event or data is missing, which ends
                    // up in the catch and logs nothing.
                    String eventName = jsonEventData.getString("event");
                    JSONObject jsonData = jsonEventData.getJSONObject("data");
                    Currency currency = null;
                    if (jsonEventData.has("currency")) {
                        // Currency.getInstance needs a currency code such as USD and throws on an
                        // unknown one.
                        currency = Currency.getInstance(jsonEventData.getString("currency"));
                    }
                    BigDecimal amount = null;
                    if (jsonEventData.has("amount")) {
                        // The amount is read as a double and wrapped, so a fractional value keeps
                        // the binary rounding of the double.
                        amount = new BigDecimal(jsonEventData.getDouble("amount"));
                    }

                    Bundle parameters = new Bundle();

                    // Only String, Long, Integer and Double values are copied into the parameters;
                    // booleans, nested objects and arrays are left out.
                    Iterator<String> eventDataIterator = jsonData.keys();
                    while (eventDataIterator.hasNext()) {
                        String dataKey = eventDataIterator.next();
                        Object dataValue = jsonData.get(dataKey);
                        if (dataValue instanceof String) {
                            parameters.putString(dataKey, (String) dataValue);
                        } else if (dataValue instanceof Long) {
                            parameters.putLong(dataKey, (Long) dataValue);
                        } else if (dataValue instanceof Integer) {
                            parameters.putInt(dataKey, (Integer) dataValue);
                        } else if (dataValue instanceof Double) {
                            parameters.putDouble(dataKey, (Double) dataValue);
                        }
                    }

                    // A purchase event goes through logPurchase with the amount and currency; any
                    // other event sends the amount as its value only when one was given.
                    if (eventName.equals("fb_mobile_purchase")) {
                        mFacebookLogger.logPurchase(amount, currency, parameters);
                    } else {
                        if (amount != null) {
                            mFacebookLogger.logEvent(eventName, amount.doubleValue(), parameters);
                        } else {
                            mFacebookLogger.logEvent(eventName, parameters);
                        }
                    }
                } catch (Throwable ex) {
                }
            }
        });
    }
}
