/*
 * Robolectric checks of voice calling, driven by "voice" commands sent through the home page's web
 * bridge and carried out by the Twilio client Device that VoiceCallManager holds. A local
 * HttpServer on a cached thread pool records each decoded request URI in mHits and answers from
 * mReplies, with a 404 "no" for unknown paths. Requests to /slow signal mSlowArrived and then
 * block until mSlowRelease opens, so a check can act while a token fetch is in flight. The host
 * property points the app at this server, so its voice logs appear in mHits for logged() to find.
 */
package vn.lanlevia.android;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.media.AudioManager.STREAM_VOICE_CALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.twilio.client.Connection;
import com.twilio.client.Device;
import com.twilio.client.Twilio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import bacsi.bibabo.R;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivityVoiceReceiver;
import vn.lanlevia.network.VoiceCallManager;
import vn.lanlevia.testing.Pages;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    /**
     * Handler threads append while the test thread streams over the list in logged() and in
     * timeout messages.
     */
    private final List<String> mHits = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> mReplies = new ConcurrentHashMap<>();
    /**
     * The /slow handler counts this down on arrival and then waits, up to 5 s, on mSlowRelease.
     * tearDown opens mSlowRelease so a blocked handler is released even if a check fails.
     */
    private final CountDownLatch mSlowArrived = new CountDownLatch(1);
    private final CountDownLatch mSlowRelease = new CountDownLatch(1);
    private HttpServer mServer;
    private String mHost;
    private ActivityController<ActivityHome> mHome;
    private AudioManager mAudio;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        // Resets Twilio's static initialized flag so each check's init sets the library up afresh.
        Pages.setStatic(Twilio.class, "sInitialized", false);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests, such as logs, be answered while a /slow handler is
        // blocked. Without an executor, the server's single dispatch thread would serve every
        // request.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Stored decoded, so logged() can match plain text such as "Init failed".
            mHits.add(URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8"));
            if (path.equals("/slow")) {
                mSlowArrived.countDown();
                await(mSlowRelease);
            }
            byte[] body = mReplies.get(path);
            // A length of 0 selects chunked encoding, so a body of any size can follow.
            exchange.sendResponseHeaders(body == null ? 404 : 200, 0);
            exchange.getResponseBody().write(body == null ? "no".getBytes() : body);
            exchange.close();
        });
        mServer.start();
        mHost = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty("bhost.url", mHost);
        mAudio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        System.clearProperty("bhost.url");
        mSlowRelease.countDown();
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        mServer.stop(0);
    }

    @Test
    public void initAsksForTheMicrophoneThenMakesTheDeviceFromTheFetchedOrGivenToken() {
        // The token endpoint answers with the raw text "tok-1", not JSON.
        reply("/token", "tok-1");
        mHome = Pages.startHome();
        // Without RECORD_AUDIO, init asks for it with request code 10 and makes no device yet.
        voice("'sub_cmd':'init','url':'" + mHost + "/token'");
        PermissionsRequest request = shadowOf(mHome.get()).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertEquals(RECORD_AUDIO, request.requestedPermissions[0]);
        assertNull(device());

        // Grant result 0 is PERMISSION_GRANTED. Delivering it lets init go on and fetch the token
        // from the URL given earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        mHome.get().onRequestPermissionsResult(10, request.requestedPermissions, new int[] {0});
        waitFor(() -> device() != null);
        assertEquals("tok-1", device().getCapabilityToken());
        // A second grant finds Twilio set up already, which is no failure.
        mHome.get().onRequestPermissionsResult(10, request.requestedPermissions, new int[] {0});
        Pages.idle();
        // Waiting for this log before checking for "Init failed" gives any failure log from the
        // second grant time to arrive.
        voice("'sub_cmd':'none'");
        waitFor(() -> logged("Unknown command none"));
        assertFalse(logged("Init failed"));

        // A token given in the command takes precedence over the URL: the device holds tok-2 right
        // after the command, with no fetch waited on.
        voice("'sub_cmd':'init','url':'" + mHost + "/token','token':'tok-2'");
        assertEquals("tok-2", device().getCapabilityToken());
    }

    @Test
    public void initWhoseTokenFetchFailsLogsToTheServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        mHome = Pages.startHome();
        // /missing has no reply, so the server answers 404; init then logs "Retrieve CapToken
        // failed" and makes no device.
        voice("'sub_cmd':'init','url':'" + mHost + "/missing'");
        waitFor(() -> logged("Retrieve CapToken failed"));
        assertNull(device());
    }

    @Test
    public void callOpensTheScreenConnectsAndHangsUp() throws Exception {
        // A 3x2 PNG is served as the caller image, and its width of 3 later identifies the loaded
        // icon.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        mReplies.put("/lan.png", png.toByteArray());
        initDevice();
        // Saved before the call so hanging up can be checked to restore both.
        int defaultMode = mAudio.getMode();
        int defaultVolume = mAudio.getStreamVolume(STREAM_VOICE_CALL);
        voice("'sub_cmd':'call','target':'u42','target_name':'Lan','target_url':'" + mHost + "/lan.png'");
        ActivityVoiceReceiver call = Pages.startNext(mHome.get(), ActivityVoiceReceiver.class).get();

        connected("u42");
        assertEquals("Lan", text(call, R.id.opposite_name));
        waitFor(() -> {
            Drawable icon = ((ImageView) call.findViewById(R.id.opposite_icon)).getDrawable();
            return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 3;
        });
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());
        // The call sets the volume to 90% of the voice-call maximum, using integer division: a
        // maximum of 5 gives 45/10 = 4. The default must be below that for the raise to be
        // visible.
        int least = mAudio.getStreamMaxVolume(STREAM_VOICE_CALL) * 9 / 10;
        assertTrue(defaultVolume < least);
        assertEquals(least, mAudio.getStreamVolume(STREAM_VOICE_CALL));

        // A second call reuses the open screen.
        voice("'sub_cmd':'call','target':'u43','target_name':'Mai'");
        // No new activity is started; the second call's name shows on the screen that is already
        // open.
        assertNull(shadowOf(mHome.get()).getNextStartedActivity());
        assertEquals("Mai", text(call, R.id.opposite_name));
        Connection second = connected("u43");

        // Hanging up must disconnect the current call, put back the saved mode and volume, and
        // finish the screen.
        call.findViewById(R.id.hangup_action_fab).performClick();
        Pages.idle();
        assertEquals(Connection.State.DISCONNECTED, second.getState());
        assertEquals(defaultMode, mAudio.getMode());
        assertEquals(defaultVolume, mAudio.getStreamVolume(STREAM_VOICE_CALL));
        assertTrue(call.isFinishing());

        // The calls above carried no token: the device keeps init's token and takes a new one.
        voice("'sub_cmd':'init','token':'tok-2'");
        assertEquals("tok-2", device().getCapabilityToken());
    }

    @Test
    public void callFastFetchesTargetAndTokenThenCallsElseLogsAndCloses() throws Exception {
        // call_fast endpoints answer with JSON that supplies the target and token. /refused
        // answers isOk 0 with the message "busy".
        reply("/fast", "{'isOk':1,'data':{'target':'u7','token':'tok-f'}}");
        reply("/slow", "{'isOk':1,'data':{'target':'u7','token':'tok-f'}}");
        reply("/refused", "{'isOk':0,'message':'busy'}");
        initDevice();

        // The fetched token replaces the device's "tok", and the call goes to the fetched target
        // u7.
        ActivityController<ActivityVoiceReceiver> call = callFast("/fast");
        connected("u7");
        assertEquals("tok-f", device().getCapabilityToken());
        hangUpAndClose(call);

        // A refusal logs its message and the screen finishes, which close waits for.
        call = callFast("/refused");
        waitFor(() -> logged("busy"));
        close(call);
        // A 404 is logged as Volley's ClientError.
        call = callFast("/missing");
        waitFor(() -> logged("com.android.volley.ClientError"));
        close(call);

        // Hanging up while the token is fetched places no call.
        call = callFast("/slow");
        // Blocks until the /slow handler holds the request, so the hang-up happens while the fetch
        // is pending.
        await(mSlowArrived);
        hangUpAndClose(call);
        // The reply is released only after the hang-up. For half a second of real time,
        // main-looper work keeps running and no connection may appear.
        mSlowRelease.countDown();
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            Pages.idle();
            assertNull(manager().getConnection());
        }
    }

    @Test
    public void incomingCallRingsThenIsAcceptedOrRejected() {
        // Collects each MediaPlayer the app creates; the first one is checked as the ringtone.
        List<MediaPlayer> players = new ArrayList<>();
        // Gives every data source empty media info, which the shadow player needs before it can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        initDevice();
        mAudio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        // A From of "client:bob" is shown as "Call from bob"; the second caller, with no
        // parameters, is shown as "Unknown caller".
        Connection bob = new Connection(Collections.singletonMap("From", "client:bob"), true);
        ActivityController<ActivityVoiceReceiver> screen = incoming(bob, "Call from bob");
        assertTrue(players.get(0).isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        assertEquals(Connection.State.CONNECTED, bob.getState());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.chronometer).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.status).getVisibility());
        hangUpAndClose(screen);

        Connection unknown = new Connection(Collections.<String, String>emptyMap(), true);
        screen = incoming(unknown, "Call from Unknown caller");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Pages.idle();
        assertEquals(Connection.State.DISCONNECTED, unknown.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void inCallMuteSpeakerSocketStatusAndHangupCommand() {
        initDevice();
        voice("'sub_cmd':'call','target':'u42','target_name':'Lan'");
        ActivityController<ActivityVoiceReceiver> screen = Pages.startNext(mHome.get(), ActivityVoiceReceiver.class);
        ActivityVoiceReceiver call = screen.get();
        Connection connection = connected("u42");

        // Each click toggles the connection's mute and its icon: muted shows ic_mute_off, unmuted
        // shows ic_mute_on.
        ImageButton mute = call.findViewById(R.id.mute_action_fab);
        mute.performClick();
        assertTrue(connection.isMuted());
        assertEquals(R.drawable.ic_mute_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertFalse(connection.isMuted());
        assertEquals(R.drawable.ic_mute_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
        ImageButton speaker = call.findViewById(R.id.speaker_action_fab);
        // The speaker toggles from whatever state it starts in. The icon afterwards is
        // ic_speaker_on when the speaker was just turned off, and ic_speaker_off when it was just
        // turned on.
        boolean speakerOn = mAudio.isSpeakerphoneOn();
        speaker.performClick();
        assertEquals(!speakerOn, mAudio.isSpeakerphoneOn());
        assertEquals(speakerOn ? R.drawable.ic_speaker_on : R.drawable.ic_speaker_off,
                shadowOf(speaker.getDrawable()).getCreatedFromResId());

        // What the shared web socket hands to its listeners.
        call.onWebSocketMessage("{\"data_type\":\"voice\",\"action\":\"ringing\",\"status\":\"Ringing\"}");
        assertEquals("Ringing", text(call, R.id.status));
        // An in-progress action hides the status text and shows the chronometer.
        call.onWebSocketMessage("{\"data_type\":\"voice\",\"action\":\"in-progress\"}");
        assertEquals(View.VISIBLE, call.findViewById(R.id.chronometer).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.status).getVisibility());

        // Back in the call after leaving the screen: its audio comes back and the hangup reaches it.
        screen.pause().resume();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());
        assertEquals(!speakerOn, mAudio.isSpeakerphoneOn());
        voice("'sub_cmd':'hangup'");
        assertEquals(Connection.State.DISCONNECTED, connection.getState());
        assertTrue(call.isFinishing());
    }

    /**
     * Grants the microphone, starts home and inits with a literal token, so no fetch is involved.
     */
    private void initDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        mHome = Pages.startHome();
        voice("'sub_cmd':'init','token':'tok'");
        assertEquals("tok", device().getCapabilityToken());
    }

    private void voice(String params) {
        command("{'cmd':'voice'," + params + "}");
    }

    /** The tab page sends this command, written with ' for ". */
    private void command(String json) {
        // Sent through the first tab's bridge, as a page would send it. The main looper is then
        // idled so that effects queued there are visible.
        Pages.tab(mHome.get(), 0).getViewHolder().mWebAppBridge.executeCommand("extended:" + json.replace('\'', '"'));
        Pages.idle();
    }

    private void reply(String path, String json) {
        // The same quote swap applies to reply bodies: "{'isOk':0}" is served as {"isOk":0}.
        mReplies.put(path, json.replace('\'', '"').getBytes());
    }

    private ActivityController<ActivityVoiceReceiver> callFast(String path) {
        // call_fast carries no target; the reply from token_url supplies it.
        voice("'sub_cmd':'call_fast','token_url':'" + mHost + path + "','target_name':'K'");
        return Pages.startNext(mHome.get(), ActivityVoiceReceiver.class);
    }

    private ActivityController<ActivityVoiceReceiver> incoming(Connection connection, String message) {
        // Rebuilds the intent the device keeps for incoming calls from its saved pending intent,
        // then adds the device and connection under the Twilio extra keys.
        Intent intent = new Intent(shadowOf(device().getIncomingIntent()).getSavedIntent());
        intent.putExtra("com.twilio.client.Device", device());
        intent.putExtra("com.twilio.client.Connection", connection);
        ActivityController<ActivityVoiceReceiver> screen = Pages.start(ActivityVoiceReceiver.class, intent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // An incoming call is expected to have the speaker turned on.
        assertTrue(mAudio.isSpeakerphoneOn());
        return screen;
    }

    private Connection connected(String to) {
        // Waits until the manager's current connection is addressed to the target, via its To
        // parameter, and is CONNECTED.
        waitFor(() -> manager().getConnection() != null && to.equals(manager().getConnection().getParameters().get("To"))
                && manager().getConnection().getState() == Connection.State.CONNECTED);
        return manager().getConnection();
    }

    private void hangUpAndClose(ActivityController<ActivityVoiceReceiver> screen) {
        screen.get().findViewById(R.id.hangup_action_fab).performClick();
        Pages.idle();
        close(screen);
    }

    private void close(ActivityController<ActivityVoiceReceiver> screen) {
        waitFor(() -> screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    private boolean logged(String text) {
        // Only logs keyed voice count; the text may appear anywhere in the decoded d value.
        return mHits.stream().anyMatch(h -> h.startsWith("/app/log?key=voice&d=") && h.contains(text));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static VoiceCallManager manager() {
        return VoiceCallManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * clientDevice is private, so it is read by reflection. It stays null until init succeeds.
     */
    private static Device device() {
        try {
            Field field = VoiceCallManager.class.getDeclaredField("clientDevice");
            field.setAccessible(true);
            return (Device) field.get(manager());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Bounded to 5 s; a timeout fails through assertTrue, and an interruption becomes an
     * AssertionError.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls for up to 5 s of real time. Each round advances the main looper by 10 ms of simulated
     * time, then parks for 10 ms so server and network threads can make progress. The timeout
     * message lists mHits to show which requests arrived.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + mHits, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(10_000_000);
        }
    }
}
