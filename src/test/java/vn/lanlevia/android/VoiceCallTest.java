package vn.lanlevia.android;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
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

    private static final byte[] NOT_FOUND = "not found".getBytes(StandardCharsets.UTF_8);

    private HttpServer mServer;
    private String mHost;
    private final List<String> mHits = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> mReplies = new ConcurrentHashMap<>();
    private final CountDownLatch mSlowArrived = new CountDownLatch(1);
    private final CountDownLatch mSlowRelease = new CountDownLatch(1);
    private final CountDownLatch mSlowDone = new CountDownLatch(1);
    private ActivityHome mHome;
    private AudioManager mAudio;

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        Pages.setStatic(Twilio.class, "sInitialized", false);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mHits.add(java.net.URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8"));
            if (path.equals("/slow")) {
                mSlowArrived.countDown();
                await(mSlowRelease);
            }
            byte[] body = mReplies.getOrDefault(path, NOT_FOUND);
            exchange.sendResponseHeaders(body == NOT_FOUND ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            if (path.equals("/slow")) {
                mSlowDone.countDown();
            }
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
        mServer.stop(0);
    }

    @Test
    public void initAsksForTheMicrophoneThenMakesTheDeviceFromTheFetchedOrGivenToken() {
        mReplies.put("/token", "tok-1".getBytes(StandardCharsets.UTF_8));
        mHome = Pages.startHome().get();
        voice("\"sub_cmd\":\"init\",\"url\":\"" + mHost + "/token\"");

        PermissionsRequest request = shadowOf(mHome).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[] {RECORD_AUDIO}, request.requestedPermissions);
        assertNull(device());

        grantMicrophone();
        mHome.onRequestPermissionsResult(10, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> device() != null);
        assertEquals("tok-1", device().getCapabilityToken());

        voice("\"sub_cmd\":\"init\",\"url\":\"" + mHost + "/token\",\"token\":\"tok-2\"");
        assertEquals("tok-2", device().getCapabilityToken());
    }

    @Test
    public void initWhoseTokenFetchFailsLogsToTheServer() {
        grantMicrophone();
        mHome = Pages.startHome().get();
        voice("\"sub_cmd\":\"init\",\"url\":\"" + mHost + "/missing\"");

        waitFor(() -> logged("Retrieve CapToken failed"));
        assertTrue(mHits.contains("/missing"));
        assertNull(device());
    }

    @Test
    public void callOpensTheScreenConnectsAndHangsUp() throws Exception {
        mReplies.put("/lan.png", png(3, 2));
        initDevice();
        int defaultMode = mAudio.getMode();
        int defaultVolume = mAudio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        voice("\"sub_cmd\":\"call\",\"target\":\"u42\",\"target_name\":\"Lan\",\"target_url\":\"" + mHost + "/lan.png\"");
        ActivityVoiceReceiver call = Pages.startNext(mHome, ActivityVoiceReceiver.class).get();

        Connection connection = connected("u42");
        assertEquals("Lan", text(call, R.id.opposite_name));
        waitFor(() -> ((ImageView) call.findViewById(R.id.opposite_icon)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) call.findViewById(R.id.opposite_icon)).getDrawable()).getBitmap().getWidth() == 3);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());
        int max = mAudio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        assertTrue(defaultVolume < max * 9 / 10);
        assertEquals(max * 9 / 10, mAudio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // A second call reuses the open screen.
        voice("\"sub_cmd\":\"call\",\"target\":\"u43\",\"target_name\":\"Mai\"");
        assertNull(shadowOf(mHome).getNextStartedActivity());
        assertEquals("Mai", text(call, R.id.opposite_name));
        Connection second = connected("u43");

        call.findViewById(R.id.hangup_action_fab).performClick();
        Pages.idle();
        assertEquals(Connection.State.DISCONNECTED, second.getState());
        assertEquals(defaultMode, mAudio.getMode());
        assertEquals(defaultVolume, mAudio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(call.isFinishing());
    }

    @Test
    public void callFastFetchesTargetAndTokenThenCallsElseLogsAndCloses() throws Exception {
        mReplies.put("/fast", "{\"isOk\":1,\"data\":{\"target\":\"u7\",\"token\":\"tok-f\"}}".getBytes(StandardCharsets.UTF_8));
        mReplies.put("/refused", "{\"isOk\":0,\"message\":\"busy\"}".getBytes(StandardCharsets.UTF_8));
        mReplies.put("/slow", mReplies.get("/fast"));
        initDevice();

        ActivityController<ActivityVoiceReceiver> call = callFast("/fast", "Kim");
        connected("u7");
        assertEquals("Kim", text(call.get(), R.id.opposite_name));
        assertEquals("tok-f", device().getCapabilityToken());
        hangUpAndClose(call);

        call = callFast("/refused", "Kim");
        waitFor(() -> logged("busy"));
        close(call);

        call = callFast("/missing", "Kim");
        waitFor(() -> logged("com.android.volley.ClientError"));
        close(call);

        // Hanging up while the token is fetched places no call.
        call = callFast("/slow", "Kim");
        await(mSlowArrived);
        call.get().findViewById(R.id.hangup_action_fab).performClick();
        mSlowRelease.countDown();
        await(mSlowDone);
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            Pages.idle();
            assertNull(manager().getConnection());
        }
        close(call);
    }

    @Test
    public void incomingCallRingsThenIsAcceptedOrRejected() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        initDevice();
        mAudio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Connection bob = incoming(Collections.singletonMap("From", "client:bob"));
        ActivityController<ActivityVoiceReceiver> screen = Pages.start(ActivityVoiceReceiver.class, incomingIntent(bob));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call from bob", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(mAudio.isSpeakerphoneOn());
        assertTrue(players.get(0).isPlaying());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        assertEquals(Connection.State.CONNECTED, bob.getState());
        assertFalse(dialog.isShowing());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(players.get(0).isPlaying());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.chronometer).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.status).getVisibility());
        hangUpAndClose(screen);

        Connection unknown = incoming(Collections.<String, String>emptyMap());
        screen = Pages.start(ActivityVoiceReceiver.class, incomingIntent(unknown));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call from Unknown caller", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Pages.idle();
        assertEquals(Connection.State.DISCONNECTED, unknown.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void inCallMuteSpeakerSocketStatusAndHangupCommand() throws Exception {
        WebSocketServer sockets = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            public void onMessage(WebSocket conn, String message) { }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { }
        };
        sockets.start();
        try {
            initDevice();
            waitFor(() -> sockets.getPort() > 0);
            voiceOrSocket("{\"cmd\":\"websocket\",\"value\":\"ws://127.0.0.1:" + sockets.getPort() + "/\"}");
            voice("\"sub_cmd\":\"call\",\"target\":\"u42\",\"target_name\":\"Lan\"");
            ActivityVoiceReceiver call = Pages.startNext(mHome, ActivityVoiceReceiver.class).get();
            Connection connection = connected("u42");

            ImageButton mute = call.findViewById(R.id.mute_action_fab);
            mute.performClick();
            assertTrue(connection.isMuted());
            assertEquals(R.drawable.ic_mute_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
            mute.performClick();
            assertFalse(connection.isMuted());
            assertEquals(R.drawable.ic_mute_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
            ImageButton speaker = call.findViewById(R.id.speaker_action_fab);
            boolean speakerOn = mAudio.isSpeakerphoneOn();
            speaker.performClick();
            assertEquals(!speakerOn, mAudio.isSpeakerphoneOn());
            assertEquals(speakerOn ? R.drawable.ic_speaker_on : R.drawable.ic_speaker_off,
                    shadowOf(speaker.getDrawable()).getCreatedFromResId());

            waitFor(() -> sockets.getConnections().size() == 1);
            sockets.broadcast("{\"data_type\":\"voice\",\"action\":\"ringing\",\"status\":\"Ringing\"}");
            waitFor(() -> "Ringing".equals(text(call, R.id.status)));
            sockets.broadcast("{\"data_type\":\"voice\",\"action\":\"in-progress\"}");
            waitFor(() -> call.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, call.findViewById(R.id.status).getVisibility());

            voice("\"sub_cmd\":\"hangup\"");
            assertEquals(Connection.State.DISCONNECTED, connection.getState());
            assertTrue(call.isFinishing());
        } finally {
            sockets.stop(1000);
        }
    }

    private void initDevice() {
        grantMicrophone();
        mHome = Pages.startHome().get();
        voice("\"sub_cmd\":\"init\",\"token\":\"tok\"");
        assertEquals("tok", device().getCapabilityToken());
    }

    private void voice(String params) {
        voiceOrSocket("{\"cmd\":\"voice\"," + params + "}");
    }

    private void voiceOrSocket(String json) {
        Pages.tab(mHome, 0).getViewHolder().mWebAppBridge.executeCommand("extended:" + json);
        Pages.idle();
    }

    private ActivityController<ActivityVoiceReceiver> callFast(String path, String name) {
        voice("\"sub_cmd\":\"call_fast\",\"token_url\":\"" + mHost + path + "\",\"target_name\":\"" + name + "\"");
        return Pages.startNext(mHome, ActivityVoiceReceiver.class);
    }

    private Connection connected(String to) {
        waitFor(() -> manager().getConnection() != null && to.equals(manager().getConnection().getParameters().get("To"))
                && manager().getConnection().getState() == Connection.State.CONNECTED);
        return manager().getConnection();
    }

    private Connection incoming(Map<String, String> params) {
        return new Connection(params, true);
    }

    private Intent incomingIntent(Connection connection) {
        Intent intent = new Intent(shadowOf(device().getIncomingIntent()).getSavedIntent());
        intent.putExtra("com.twilio.client.Device", device());
        intent.putExtra("com.twilio.client.Connection", connection);
        return intent;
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
        return mHits.stream().anyMatch(h -> h.startsWith("/app/log?key=voice") && h.contains(text));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static VoiceCallManager manager() {
        return VoiceCallManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Device device() {
        try {
            java.lang.reflect.Field field = VoiceCallManager.class.getDeclaredField("clientDevice");
            field.setAccessible(true);
            return (Device) field.get(manager());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void grantMicrophone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(RECORD_AUDIO);
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + mHits, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
