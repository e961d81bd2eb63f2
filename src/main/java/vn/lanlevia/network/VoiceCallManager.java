/*
 * Keeps one shared Twilio client device and the calls made or received through it, and reports
 * progress and failures to a single VoiceCallListener. Setup runs from initTwilio through a
 * microphone check and doInitTwilio, then createDevice; when no token is known,
 * retrieveCapabilityToken fetches one over Volley first. callTo and callToFast pass the call
 * target to ActivityVoiceReceiver, either the instance held in mCurrentReceiverUI or a newly
 * started one, and doCallTo places the call on the device. Incoming calls wait in
 * pendingConnection until accepted or rejected. The Twilio connection callbacks stamp
 * mConnectedAt, clear the connection fields and log each finished call with its duration.
 */
package vn.lanlevia.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.util.HashMap;
import java.util.Map;

import vn.lanlevia.android.ui.ActivityVoiceReceiver;
import vn.lanlevia.android.ui.BaseActivity;
import vn.lanlevia.utils.Logger;

public class VoiceCallManager implements DeviceListener, ConnectionListener {

    private static String TAG = VoiceCallManager.class.getCanonicalName();

    /**
     * When set, this screen is told about connect and disconnect events and gets new call targets;
     * when null, callTo and callToFast start the activity instead.
     */
    public ActivityVoiceReceiver            mCurrentReceiverUI      = null;
    /**
     * Epoch seconds at which the current call connected; 0 means no connected call, and a
     * disconnect logged then reports a duration of 0.
     */
    public long                             mConnectedAt            = 0;

    /**
     * The last values given to initTwilio; a null token means the next setup step fetches one from
     * mTokenUrl.
     */
    private String                          mTokenUrl;
    private String                          mCapabilityToken;
    private Context                         mContext;
    private RequestQueue                    mQueue;
    private VoiceCallListener               mListener;
    /**
     * An incoming call that has been neither accepted nor rejected yet.
     */
    private Connection                      pendingConnection;

    private Device clientDevice = null;
    /**
     * The active call, either placed by doCallTo or promoted from pendingConnection.
     */
    private Connection connection = null;

    private static VoiceCallManager sInstance = null;
    /**
     * Created lazily; only the first caller's context is used, and only as its application
     * context.
     */
    public static VoiceCallManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VoiceCallManager(context);
        }
        return sInstance;
    }

    private VoiceCallManager(Context context) {
        // The application context outlives any activity, so the singleton holds no activity.
        mContext = context.getApplicationContext();
        mQueue   = Volley.newRequestQueue(context);
    }

    public void setVoiceCallListener(VoiceCallListener listener) {
        mListener = listener;
    }

    /**
     * Clears only when the same listener is passed, so removing an older listener leaves a newer
     * one that replaced it in place.
     */
    public void removeVoiceCallListener(VoiceCallListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * A changed value forces a device refresh only if an earlier value was stored: with stored
     * token "A" and capToken "B" isRequired is true, but with no stored token it stays false. The
     * new values are stored before branching, so the asynchronous init callback and
     * retryInitTwilio read them.
     */
    public void initTwilio(String url, String capToken) {

        boolean isRequired = false;
        if(url != null && url.length() > 0 && mTokenUrl != null && !url.equals(mTokenUrl)) {
            isRequired = true;
        }
        if(capToken != null && capToken.length() > 0 && mCapabilityToken != null && !capToken.equals(mCapabilityToken)) {
            isRequired = true;
        }
        mTokenUrl        = url;
        mCapabilityToken = capToken;
        if (!Twilio.isInitialized()) {
            if(mListener != null) {
                mListener.serverLog("voice", "Init twilio ");
            }
            // Without microphone permission, setup stops here and onRequestPermissionResult
            // resumes it. The same request code is passed to the rationale handler.
            if (!checkPermissionForMicrophone()) {
                if(mListener != null) {
                    mListener.askForPermission(BaseActivity.PERMS_REQUESTER_VOICE_CALL, android.Manifest.permission.RECORD_AUDIO);
                }
                return;
            }
            doInitTwilio();
        } else if (clientDevice == null || isRequired) {
            if(mListener != null) {
                mListener.serverLog("voice", "createClient device regen = " + isRequired);
            }
            if (mCapabilityToken == null) {
                retrieveCapabilityToken(mTokenUrl);
            } else {
                createDevice(mCapabilityToken);
            }
        }
    }

    /**
     * Nothing happens before initTwilio has stored a URL. The values passed are the stored ones,
     * so isRequired stays false here, and once the SDK is up only a missing device is rebuilt.
     */
    public void retryInitTwilio() {
        if(mTokenUrl != null) {
            initTwilio(mTokenUrl, mCapabilityToken);
        }
    }

    /**
     * Initialization is asynchronous; onInitialized continues the setup chain that initTwilio
     * started.
     */
    private void doInitTwilio() {
        Twilio.initialize(mContext, new Twilio.InitListener() {
            /* Called when Twilio has been initialized successfully
            * You may now create Device objects and set their capability tokens
            */
            @Override
            public void onInitialized() {
                // A non-empty stored token builds the device at once; otherwise one is fetched
                // from mTokenUrl.
                if(mCapabilityToken != null && mCapabilityToken.length() > 0) {
                    createDevice(mCapabilityToken);
                } else {
                    retrieveCapabilityToken(mTokenUrl);
                }
            }
            /* Called if the Twilio SDK fails to initialize
             */
            @Override
            public void onError(Exception e) {
                Logger.e(TAG, e.toString());

                String msg = e.getMessage();
                // Every init error but this harmless one is reported to the listener.
                if(msg == null || !msg.equals("Twilio.initialize() already called")) {
                    if(mListener != null) {
                        Logger.e(TAG, "Failed to init twilio");
                        mListener.onVoiceCallInitFailed();
                        mListener.serverLog("voice", "Init failed - " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The whole response body is passed to createDevice as the token; a request error is reported
     * as an init failure.
     */
    private void retrieveCapabilityToken(String url) {
        CustomStringRequest stringRequest = new CustomStringRequest(url, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        createDevice(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(mListener != null) {
                    Logger.e(TAG, "Failed retrieve Capability Token");
                    mListener.onVoiceCallInitFailed();
                    mListener.serverLog("voice", "Retrieve CapToken failed - " + error.getMessage());
                }
            }
        });

        mQueue.add(stringRequest);
    }

    /**
     * The first token builds the device and registers a PendingIntent that opens
     * ActivityVoiceReceiver for incoming calls; later tokens refresh that device in place. Any
     * exception is reported as an init failure.
     */
    private void createDevice(String capabilityToken) {
        try {
            // Stored before the device is built. It is cleared again on failure, so a retry fetches
            // a new one.
            mCapabilityToken = capabilityToken;
            if (clientDevice == null) {
                clientDevice = Twilio.createDevice(capabilityToken, this);
                Intent intent = new Intent(mContext, ActivityVoiceReceiver.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls resolve to one
                // PendingIntent rather than adding new ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                /*
                 * Pass the pending intent to the device for handling incoming calls
                 */
                clientDevice.setIncomingIntent(pendingIntent);
            } else {
                clientDevice.updateCapabilityToken(capabilityToken);
            }
        } catch (Exception e) {
            Logger.e(TAG, "An error has occured updating or creating a Device: \n" + e.toString());
            mCapabilityToken = null;
            if(mListener != null) {
                Logger.e(TAG, "Failed to create device from Capability Token");
                mListener.onVoiceCallInitFailed();
                mListener.serverLog("voice", "Create device failed - " + e.getMessage());
            }
        }

    }

    private boolean checkPermissionForMicrophone() {
        int resultMic = ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The code and permission only go into the log line; the user sees a toast and setup does not
     * continue.
     */
    public void onShouldShowRequestPermissionRationale(int code, String permission) {
        Logger.e(TAG, "No permission");
        Toast.makeText(mContext, "No sound record permission", Toast.LENGTH_LONG).show();
        if(mListener != null) {
            mListener.serverLog("voice", "Permission Not allowed - " + permission);
        }
    }

    /**
     * initTwilio asks for RECORD_AUDIO alone, so the first result decides. A grant continues
     * straight to SDK init, and a denial or a cancelled request goes to the rationale handler.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doInitTwilio();
        } else {
            onShouldShowRequestPermissionRationale(BaseActivity.PERMS_REQUESTER_VOICE_CALL, android.Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * A non-empty token refreshes the device first, without waiting for it to finish. The target
     * then goes to the live receiver screen, or to a newly started one.
     */
    public void callTo(String capToken, String uId, String uName, String uURL) {
        if(capToken != null && capToken.length() > 0) {
            createDevice(capToken);
        } // -> not wait for finish process
        if (mCurrentReceiverUI != null) {
            mCurrentReceiverUI.connect(uId, uName, uURL);
        } else {
            Intent intent = new Intent(mContext, ActivityVoiceReceiver.class);
            intent.putExtra(ActivityVoiceReceiver.EXTRA_CALLTO, uId);
            intent.putExtra(ActivityVoiceReceiver.EXTRA_CALLTO_NAME, uName);
            intent.putExtra(ActivityVoiceReceiver.EXTRA_CALLTO_URL, uURL);
            // mContext is an application context, and Android requires NEW_TASK to start an
            // activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Leaves the device untouched and hands capToken on to the receiver screen, as an argument or
     * as the EXTRA_CALLTO_TOKEN_URL extra.
     */
    public void callToFast(String capToken, String uId, String uName, String uURL) {
        if (mCurrentReceiverUI != null) {
            mCurrentReceiverUI.connectWithUrl(capToken, uId, uName, uURL);
        } else {
            Intent intent = new Intent(mContext, ActivityVoiceReceiver.class);
            intent.putExtra(ActivityVoiceReceiver.EXTRA_CALLTO, uId);
            intent.putExtra(ActivityVoiceReceiver.EXTRA_CALLTO_NAME, uName);
            intent.putExtra(ActivityVoiceReceiver.EXTRA_CALLTO_URL, uURL);
            intent.putExtra(ActivityVoiceReceiver.EXTRA_CALLTO_TOKEN_URL, capToken);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Any non-null token, even an empty one, goes through createDevice first. If no device exists
     * afterwards, for example when capToken is null and setup never ran, the listener gets
     * onVoiceCallOutgoingFailed with "no device available".
     */
    public void doCallTo(String capToken, String uId) {
        Map<String, String> params = new HashMap<>();
        params.put("To", uId);
        if(capToken != null) {
            createDevice(capToken);
        }
        if (clientDevice != null) {
            try {
                // This manager receives the call's callbacks, which later clear this field when
                // the call ends.
                connection = clientDevice.connect(params, this);
            } catch (Throwable e) {
                if(mListener != null) {
                    Logger.e(TAG, "Failed to call out");
                    mListener.onVoiceCallOutgoingFailed();
                    mListener.serverLog("voice", "Call out failed" + e.getMessage());
                }
            }
        } else if(mListener != null) {
            Logger.e(TAG, "Failed to call out");
            mListener.onVoiceCallOutgoingFailed();
            mListener.serverLog("voice", "Call out failed, no device available");
        }
    }

    /**
     * Both fields are cleared at once rather than waiting for onDisconnected; that callback clears
     * them only when they still hold the ended call.
     */
    public void hangupCurrentCall() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        if(pendingConnection != null) {
            pendingConnection.disconnect();
            pendingConnection = null;
        }
    }

    public void rejectCurrentIncomingCall() {
        if(pendingConnection != null) {
            pendingConnection.reject();
            pendingConnection = null;
        }
    }

    /**
     * The accepted call becomes the active connection, which hangupCurrentCall ends.
     */
    public void acceptCurrentIncomingCall() {
        if(pendingConnection != null) {
            connection = pendingConnection;
            pendingConnection = null;
            connection.accept();
            connection.setConnectionListener(this);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void onStartListening(Device device) {

    }
    @Override
    public void onStopListening(Device device) {

    }

    @Override
    public void onStopListening(Device device, int errorCode, String errorMessage) {

    }

    @Override
    public boolean receivePresenceEvents(Device device) {
        return false;
    }

    @Override
    public void onPresenceChanged(Device device, PresenceEvent presenceEvent) {

    }

    /**
     * Registers this manager for the call's callbacks so a caller hanging up before any answer
     * clears pendingConnection.
     */
    public void onIncomingConnection(Connection connection) {
        pendingConnection = connection;
        pendingConnection.setConnectionListener(this);
        if(mListener != null) {
            Map<String,String> params = connection.getParameters();
            for (String val: params.values()) {
                Logger.e(TAG, val);
            }
            String log = "Incoming call from: " + params.get("From") + " to: " + params.get("To");
            mListener.serverLog("voice", log);
        }
    }

    /**
     * The duration is in whole seconds: connected at 1000 and disconnected at 1075 gives 75. If
     * the connection has no parameters, only "Disconnected" is logged, without the error code.
     */
    private void _logDisconnected(Connection connection, int errorcode, String errLog) {
        if(mListener != null && connection != null) {
            long currentAt    = System.currentTimeMillis()/1000;
            long callDuration = 0;
            if(mConnectedAt > 0) {
                callDuration = currentAt - mConnectedAt;
            }
            String log = "Disconnected";
            Map<String,String> params = connection.getParameters();
            if(params != null) {
                String outLog = connection.isIncoming() ? "Disconnected Incoming call" : "Disconnected Outgoing call";
                log = outLog + " from: " + params.get("From") + " to: " + params.get("To") + " duration: " + callDuration + " seconds";
                log = log + " extra: " + errorcode + " " + errLog;
            }
            mListener.serverLog("voice", log);
        }
    }

    @Override
    public void onConnecting(Connection connection) {

    }

    /**
     * Stamps the connect time in seconds, which _logDisconnected later subtracts.
     */
    @Override
    public void onConnected(Connection connection) {
        if(connection != null) {
            if (mCurrentReceiverUI != null) {
                mCurrentReceiverUI.onConnected();
            }
            mConnectedAt = System.currentTimeMillis() / 1000;
        }
    }

    /**
     * A plain disconnect is treated as error code 0 with an empty message.
     */
    @Override
    public void onDisconnected(Connection connection) {
        onDisconnected(connection, 0, "");
    }

    /**
     * Each field is cleared only if it holds this exact connection, so a late callback for an old
     * call leaves a newer call in place. The log is written before mConnectedAt is reset, so the
     * duration is computed first.
     */
    @Override
    public void onDisconnected(Connection connection, int errorcode, String errLog) {
        if(connection != null) {
            if(this.connection == connection) {
                this.connection = null;
            }
            if(pendingConnection == connection) {
                pendingConnection = null;
            }
            if (mCurrentReceiverUI != null) {
                mCurrentReceiverUI.onDisconnected();
            }
            _logDisconnected(connection, errorcode, errLog);
        }
        mConnectedAt = 0;
    }
}
