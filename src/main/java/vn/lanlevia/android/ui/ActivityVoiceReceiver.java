/*
 * Runs the screen for Twilio client voice calls. An incoming call arrives as Device and Connection
 * extras and is offered in an accept/reject dialog. An outgoing call arrives as a callee id and is
 * dialed directly or after fetching a token and target from a URL. onResume registers this screen
 * with VoiceCallManager and WebSocket, and onPause removes it; from then on, manager callbacks
 * drive connect and disconnect, and socket messages drive the status text and the call timer.
 * Audio settings are saved when an intent is handled, changed for ringing and for the connected
 * call, and restored on pause, disconnect and hangup.
 */
package vn.lanlevia.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bacsi.bibabo.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.twilio.client.Connection;
import com.twilio.client.Device;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import vn.lanlevia.android.ui.view.ButtonInfo;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.network.CustomRequest;
import vn.lanlevia.network.VoiceCallListener;
import vn.lanlevia.network.VoiceCallManager;
import vn.lanlevia.network.WebSocket;
import vn.lanlevia.network.WebSocketListener;
import vn.lanlevia.utils.ImageUtils;
import vn.lanlevia.utils.Logger;

public class ActivityVoiceReceiver extends BaseActivity implements VoiceCallListener, WebSocketListener {
	
	/**
	 * Intent extra keys read in onResume. A non-null EXTRA_CALLTO selects an outgoing call, and a
	 * present EXTRA_CALLTO_TOKEN_URL routes it through connectWithUrl instead of connect.
	 */
	public static final String EXTRA_CALLTO_TOKEN_URL = "callToTokenURL";
	public static final String EXTRA_CALLTO = "callTo";
	public static final String EXTRA_CALLTO_NAME = "callToName";
	public static final String EXTRA_CALLTO_URL = "callToURL";
	
	/**
	 * Device audio state, saved in onResume each time a pending intent is handled and written back
	 * by _systemResetToNormal. Until the first such read they hold the int and boolean defaults.
	 */
	protected int mDefaultAudioMode;
	protected boolean mDefaultSpeaker;
	protected int mDefaultRingerMode;
	protected int mDefaultVolume;

    private static final String TAG = "vn.lanlevia.android.ui.ActivityVoiceReceiver";
    private VoiceCallManager mVoiceCallManager;

    private View 	callView;
    private TextView callStatus;
    private Chronometer chronometer;
    private ImageButton hangupActionFab;
    private ImageButton muteActionFab;
    private ImageButton speakerActionFab;
    /**
     * UI toggles mirrored by the syncUI icons; speakerPhone is also applied to the AudioManager
     * when a call connects.
     */
    private boolean muteMicrophone = false;
    private boolean speakerPhone = false;
    /**
     * Set by the hangup button so that a token response arriving afterwards does not dial;
     * connectWithUrl clears it when it starts a new request.
     */
    protected boolean mWantedCancelCallOut = false;
    private AlertDialog alertDialog;
    private TextView oppsiteName;
    private ImageView oppsiteIcon;
    
    /**
     * Non-null only while ringing; each audio reset path stops and nulls them.
     */
    protected Ringtone mIncomingPlayer;
    protected Vibrator mVibrator;
    
    /**
     * The in-flight token request of connectWithUrl, nulled on response, on error or on hangup, so
     * the hangup button can cancel it.
     */
    private CustomRequest mCallOutParamRequest = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_receiver);
        callView = findViewById(R.id.call_layout);
        callStatus = (TextView) findViewById(R.id.status);
        hangupActionFab = (ImageButton) findViewById(R.id.hangup_action_fab);
        muteActionFab = (ImageButton) findViewById(R.id.mute_action_fab);
        speakerActionFab = (ImageButton) findViewById(R.id.speaker_action_fab);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        oppsiteName = (TextView) findViewById(R.id.opposite_name);
        oppsiteIcon = (ImageView) findViewById(R.id.opposite_icon);
        
        mVoiceCallManager = VoiceCallManager.getInstance(this);
        setCallAction();
    }

    private void setCallAction() {
        hangupActionFab.setOnClickListener(hangupActionFabClickListener());
        muteActionFab.setOnClickListener(muteMicrophoneFabClickListener());
        speakerActionFab.setOnClickListener(toggleSpeakerPhoneFabClickListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause stops the manager and the socket from calling in, so they are joined again on
        // every resume.
        mVoiceCallManager = VoiceCallManager.getInstance(this);
        // Points the manager at this screen only while it is in front; onPause clears it again.
        mVoiceCallManager.mCurrentReceiverUI = this;
        WebSocket.getInstance().addWebSocketListener(this, mApp.getCurrentUserId());
        mVoiceCallManager.setVoiceCallListener(this);

        // The intent is consumed once per delivery. onNewIntent stores a fresh one and the next
        // onResume handles it. A resume with no pending intent skips setup and also skips
        // re-reading the audio defaults below; a connected call gets its audio back, which
        // onPause restored to those defaults.
        Intent intent = this.getIntent();
        if (intent == null) {
            Connection current = mVoiceCallManager.getConnection();
            if (current != null && current.getState() == Connection.State.CONNECTED) {
                _systemOnCallConnected();
            }
            return;
        }
        //clear intent to prevent retrieving again
        setIntent(null);

        // Defaults are captured before this handling changes any audio, so a later reset returns
        // to the device's pre-call state; speakerPhone starts from the current speaker setting.
        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        mDefaultSpeaker = audioManager.isSpeakerphoneOn();
        speakerPhone = mDefaultSpeaker;
        mDefaultRingerMode = audioManager.getRingerMode();
        mDefaultAudioMode = audioManager.getMode();
        mDefaultVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        

        syncUI();
        // Both Twilio parcelables, looked up by these class-name keys, must be present for the
        // intent to count as incoming; they are removed from the intent after use.
        Device device = intent.getParcelableExtra("com.twilio.client.Device");
        Connection connection = intent.getParcelableExtra("com.twilio.client.Connection");

        if (connection != null && device != null) {
        	intent.removeExtra("com.twilio.client.Device");
        	intent.removeExtra("com.twilio.client.Connection");
            // The manager is given the connection before the dialog appears, so the dialog's
            // accept and reject buttons act on it through the manager.
            mVoiceCallManager.onIncomingConnection(connection);
            showIncomingDialog(connection);
        } else {
            String callTo = intent.getStringExtra(EXTRA_CALLTO);
            String callToName = intent.getStringExtra(EXTRA_CALLTO_NAME);
            String callToURL = intent.getStringExtra(EXTRA_CALLTO_URL);

            String callToTokenURL = intent.getStringExtra(EXTRA_CALLTO_TOKEN_URL);
            if (callTo != null) {
            	if (callToTokenURL == null) {
            		connect(callTo, callToName, callToURL);
            	} else {
            		connectWithUrl(callToTokenURL, callTo, callToName, callToURL);	
            	}
            } else {
                // An intent with neither an incoming connection nor a callee only shows the
                // in-call layout.
                setCallUI();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After unregistering, manager and socket events that arrive during pause do not reach
        // this screen; onResume registers it again.
        mVoiceCallManager.mCurrentReceiverUI = null;
        WebSocket.getInstance().removeWebSocketListener(this);
        mVoiceCallManager.removeVoiceCallListener(this);
        
        // Audio returns to the saved defaults even during a live call; onResume brings call audio
        // back if the connection is still CONNECTED.
        _systemResetToNormal();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the intent; onResume, which runs after onNewIntent, does the handling.
        setIntent(intent);
    }

    /**
     * Manager callback on connect. It only sets call audio and stops ringing; the timer is started
     * by the socket "in-progress" message or by the accept button.
     */
    public void onConnected() {
    	Logger.e(TAG, "Connected");
    	_systemOnCallConnected();
    }

    /**
     * The teardown is posted to the UI thread because it touches the dialog and views; the hangup
     * and reject buttons also call this directly.
     */
    public void onDisconnected() {
    	Logger.e(TAG, "Disconnected");
        runOnUiThread(new Runnable() {
            public void run() {
            	_systemResetToNormal();
                if (alertDialog != null) {
                    alertDialog.cancel();
                    alertDialog = null;
                }
                resetUI();
                askFinish();
            }
        });
    }

    /**
     * Dials at once with a null token, unlike connectWithUrl, which fetches one first; the UI
     * update is posted so this can run from any thread.
     */
    public void connect(String callTo, final String userName, final String userAvatarUrl) {
    	mVoiceCallManager.doCallTo(null, callTo);
    	runOnUiThread(new Runnable() {
            public void run() {
                setCallUI();
                oppsiteName.setText(userName);
                ImageUtils.loadImageFromURL(ActivityVoiceReceiver.this, userAvatarUrl, oppsiteIcon);
            }
        });
    }

    /**
     * Shows the call UI at once, then GETs receiverURL. A call is placed only if the reply has
     * isOk equal to 1 and a data object holding both target and token:
     * {"isOk":1,"data":{"target":"x","token":"y"}} leads to doCallTo("y","x"). Any other reply, or
     * a network error, is sent to serverLog and ends in askFinish.
     */
    public void connectWithUrl(String receiverURL, String callTo, final String userName, final String userAvatarUrl) {
    	
    	runOnUiThread(new Runnable() {
            public void run() {
                setCallUI();
                oppsiteName.setText(userName);
                ImageUtils.loadImageFromURL(ActivityVoiceReceiver.this, userAvatarUrl, oppsiteIcon);
            }
        });
    	
    	mWantedCancelCallOut = false;
    	
        mCallOutParamRequest = new CustomRequest(Request.Method.GET, receiverURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    	mCallOutParamRequest = null;
                        Logger.e(TAG, "onResponse response = " + response.toString());
                        int isOk = response.optInt("isOk", -1);
                        if (isOk == 1) {
                        	JSONObject data = response.optJSONObject("data");
                        	if (data != null) {
                        		// The null fallback catches only a missing key; a present but
                        		// empty value still passes the check below.
                        		String target = data.optString("target", null);
                        		String token = data.optString("token", null);
                        		if (target != null && token != null) {
                        			// After a hangup during the request the flag is set, so a late
                        			// reply returns here without dialing and without calling
                        			// askFinish.
                        			if (!mWantedCancelCallOut) {
                        				mVoiceCallManager.doCallTo(token, target);
                        			}
                        			return;
                        		}
                        	}
                        }
                        String msg = response.optString("message", "");
                        Logger.e(TAG, "Error: " + isOk + " -> " + msg);
                        serverLog("voice", response.toString());
                        askFinish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	mCallOutParamRequest = null;
                        Logger.e(TAG, "Error msg: " + error.getMessage());
                        serverLog("voice", error.toString());
                    	askFinish();
                    }
                });
        // Each attempt gets a 60-second timeout, with Volley's default retry count and backoff
        // multiplier.
        mCallOutParamRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(60),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addNetworkTask(mCallOutParamRequest);
    }

    private void answer() {
        mVoiceCallManager.acceptCurrentIncomingCall();
    }

    /**
     * Resets only the flags, buttons and timer; audio is restored separately by
     * _systemResetToNormal.
     */
    private void resetUI() {
        hangupActionFab.setVisibility(View.INVISIBLE);
        muteMicrophone = false;
        speakerPhone = false;
        syncUI();
        chronometer.stop();
    }

    /**
     * The icons follow the flags: a true muteMicrophone shows ic_mute_off and a false one shows
     * ic_mute_on. The speaker icon follows speakerPhone the same way.
     */
    private void syncUI() {
        if (muteMicrophone) {
            muteActionFab.setImageResource(R.drawable.ic_mute_off);
        } else {
            muteActionFab.setImageResource(R.drawable.ic_mute_on);
        }
        if (speakerPhone) {
            speakerActionFab.setImageResource(R.drawable.ic_speaker_off);
        } else {
            speakerActionFab.setImageResource(R.drawable.ic_speaker_on);
        }
    }

    /**
     * Pre-answer layout: the status text is visible and the timer stays hidden until
     * startChronometer runs.
     */
    private void setCallUI() {
        hangupActionFab.setVisibility(View.VISIBLE);
        callView.setVisibility(View.VISIBLE);
        callStatus.setVisibility(View.VISIBLE);
        chronometer.setVisibility(View.GONE);
    }
    
    /**
     * The base is set to now, so the display starts at 00:00; calling this again restarts it from
     * zero.
     */
    private void startChronometer() {
        callStatus.setVisibility(View.GONE);
        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    private void setAnswerUI() {
        hangupActionFab.setVisibility(View.VISIBLE);
        callView.setVisibility(View.VISIBLE);
        callStatus.setVisibility(View.GONE);
        startChronometer();
    }

    /**
     * Restores mode, speaker and voice-call volume to the values saved in onResume, with no volume
     * UI, and stops any ringtone and vibration. A repeated call only writes the same values again.
     */
    private void _systemResetToNormal() {
		AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    	audioManager.setMode(mDefaultAudioMode);
        audioManager.setSpeakerphoneOn(mDefaultSpeaker);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mDefaultVolume, 0);
        
        if (mIncomingPlayer != null) {
        	mIncomingPlayer.stop();
        	mIncomingPlayer = null;
        }
        if (mVibrator != null) {
        	mVibrator.cancel();
        	mVibrator = null;
        }
    }
    
    private void _systemOnIncomingCall() {
    	AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // Speaker is forced on so the ringtone is heard; _systemOnCallConnected later sets it back
        // to speakerPhone.
        audioManager.setSpeakerphoneOn(true);
        // A ringtone left over from an earlier call is stopped first, so only one plays.
        if (mIncomingPlayer != null) {
        	mIncomingPlayer.stop();
        	mIncomingPlayer = null;
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mIncomingPlayer = RingtoneManager.getRingtone(getApplicationContext(), uri);
        mIncomingPlayer.play();
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// The pattern starts at once, vibrates for 500 ms and pauses for 1000 ms; repeat index 0
		// loops it until cancel.
		long[] pattern = new long[] {0, 500, 1000};
        mVibrator.vibrate(pattern, 0);
    }
    
    private void _systemOnCallConnected() {
    	AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before the volume and speaker are adjusted for the call.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        
        int cV = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int maxV = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // The floor is 90% of the maximum, using integer division: a maximum of 5 gives 45/10 = 4,
        // and 15 gives 13. A lower current volume is raised to this floor with the system volume
        // UI shown; a higher one is left alone.
        int minV = maxV * 9 / 10;
        Logger.e(TAG, "CV = " + cV + " MaxV = " + maxV + " MinV = " + minV);
        
        if (cV < minV) {
        	audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, minV, AudioManager.FLAG_SHOW_UI);
        }
        
        
        // Applies the speaker choice from the toggle, or the one saved in onResume, and undoes the
        // speaker that was forced on for ringing.
        audioManager.setSpeakerphoneOn(speakerPhone);
        
        if (mIncomingPlayer != null) {
        	mIncomingPlayer.stop();
        	mIncomingPlayer = null;
        }
        if (mVibrator != null) {
        	mVibrator.cancel();
        	mVibrator = null;
        }
    }

    /**
     * Reads the Twilio "From" parameter. A null value becomes the localized unknown-caller text,
     * and a "client:" prefix is cut, so "client:42" becomes "42"; other values pass through
     * unchanged.
     */
    private String extractFromCaller(Connection connection) {
        Map<String, String> params = connection.getParameters();
        String from = params.get("From");

        if (from == null) {
            from = getString(R.string.voice_caller_unknown); //unknown caller
        } else if (from.startsWith("client:")) {
            from = from.substring(7);
        }
        return from;
    }

    /**
     * Posted to the UI thread. It shows the accept/reject dialog, puts the caller's name on screen
     * and starts ringing and vibration, which stop when the call connects or audio is reset.
     */
    private void showIncomingDialog(final Connection incomingConnection) {
        runOnUiThread(new Runnable() {
            public void run() {
                String caller = extractFromCaller(incomingConnection);

                AlertDialog.Builder alertDialogBuild = new AlertDialog.Builder(ActivityVoiceReceiver.this);
                alertDialogBuild.setIcon(R.drawable.ic_launcher);
                alertDialogBuild.setTitle(
                        R.string.voice_incoming_title);
                alertDialogBuild.setPositiveButton(R.string.voice_accept, answerCallClickListener());
                alertDialogBuild.setNegativeButton(R.string.voice_reject, cancelCallClickListener());
                alertDialogBuild.setMessage(getString(R.string.voice_incoming_from)+" "+caller);
                oppsiteName.setText(caller);
                alertDialog = alertDialogBuild.create();
                alertDialog.show();
                _systemOnIncomingCall();
            }
        });
    }

    /**
     * Call audio is set before the call is accepted, so ringing stops at once; setAnswerUI starts
     * the timer locally instead of waiting for the socket message.
     */
    private DialogInterface.OnClickListener answerCallClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	_systemOnCallConnected();
                answer();
                setAnswerUI();
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        };
    }

    /**
     * Rejects through the manager, then runs the same teardown as a disconnect; askFinish is
     * reached both inside the runnable that onDisconnected posts and directly here.
     */
    private DialogInterface.OnClickListener cancelCallClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mVoiceCallManager.rejectCurrentIncomingCall();
                resetUI();
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                onDisconnected();
                askFinish();
            }
        };
    }

    /**
     * The flag flips even when there is no current connection; in that case only the icon changes.
     */
    private View.OnClickListener muteMicrophoneFabClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteMicrophone = !muteMicrophone;
                Connection connection = mVoiceCallManager.getConnection();
                if (connection != null) {
                    connection.setMuted(muteMicrophone);
                }
                syncUI();
            }
        };
    }

    /**
     * Switches the speaker at once and records the choice in speakerPhone, which
     * _systemOnCallConnected applies again when a call connects.
     */
    private View.OnClickListener toggleSpeakerPhoneFabClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakerPhone = !speakerPhone;
                AudioManager audioManager = (AudioManager) ActivityVoiceReceiver.this.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(speakerPhone);
                syncUI();
            }
        };
    }

    private View.OnClickListener hangupActionFabClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Marks the outgoing setup as cancelled and aborts any pending token request
            	// before hanging up, so a late response places no call; any Throwable from
            	// cancelling is caught and ignored.
            	try {
            		mWantedCancelCallOut = true;
            		if (mCallOutParamRequest != null) {
            			mCallOutParamRequest.cancel();
            			mCallOutParamRequest = null;
            		}
            	} catch (Throwable t) {
            		
            	}
            	
                resetUI();
                mVoiceCallManager.hangupCurrentCall();
                onDisconnected();
    	        // Audio is reset both here and in the runnable that onDisconnected posts.
    	        _systemResetToNormal();
                askFinish();
            }
        };
    }

	@Override
	public ViewHeaderContainer getViewHeader() {
		// This screen has no header container; the header, button and title overrides below do
		// nothing.
		return null;
	}

	@Override
	public void hideLeftButton() {
		
	}

	@Override
	public void showLeftButton(ButtonInfo defButton) {
	}

	@Override
	public void hideRightButton() {
		
	}

	@Override
	public void showRightButton(ButtonInfo defButton) {
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public void onInstallationIdAvailable(String installid, String token) {
	}

	@Override
	public boolean isCurrentVisibleFragment(BaseFragment fragment, int pageIndex) {
		// Reports every fragment as visible, whatever the page index.
		return true;
	}

	@Override
	public void onIndicatorChanged(String type, String count) {
	}

	@Override
	public boolean onRetryLoadPage() {
		// Returning false means no page reload is attempted from here.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back presses are swallowed, so the screen closes only through hangup, reject, disconnect
		// or a failed call setup.
		return;
	}

	@Override
	public void controlHeader(boolean show) {
	}

	/**
	 * Messages are parsed on the UI thread, and only data_type "voice" is used. Action
	 * "in-progress" starts the timer; otherwise a non-null status replaces the status text, so
	 * {"data_type":"voice","status":"ringing"} shows "ringing". Malformed JSON is printed and
	 * ignored.
	 */
	@Override
	public void onWebSocketMessage(final String message) {
    	runOnUiThread(new Runnable() {
            public void run() {
            	try {
					JSONObject obj = new JSONObject(message);
					String data_type = obj.optString("data_type", "");
	            	String action = obj.optString("action", "");
	            	String status = obj.optString("status", null);
	            	if (data_type.equals("voice")) {
	            		if (action.equals("in-progress")) {
	            			startChronometer();
	            		} else if (status != null) {
	            			callStatus.setText(status);
	            		}
	            	}
				} catch (Throwable e) {
					e.printStackTrace();
				}
            }
        });
	}

	@Override
	public void onWebSocketLive() {
    	// The socket state callbacks here and onVoiceCallOutgoingFailed each post an empty
    	// runnable, so they do not change this screen.
    	runOnUiThread(new Runnable() {
            public void run() {
            	
            }
        });
	}

	@Override
	public void onWebSocketError() {
    	runOnUiThread(new Runnable() {
            public void run() {
            }
        });
	}

	@Override
	public void onWebSocketBroken() {
    	runOnUiThread(new Runnable() {
            public void run() {
            }
        });
	}

	@Override
	public void onVoiceCallOutgoingFailed() {
    	runOnUiThread(new Runnable() {
            public void run() {
            }
        });
	}

}
