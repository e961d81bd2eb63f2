/*
 * Robolectric tests for picking and uploading a photo, for the web page's file chooser, and for
 * sending SMS through the page bridge. setUp starts a local HTTP server on /upload and points the
 * "bhost.url" system property at it before the home screen starts, so uploads reach it. The
 * handler records each upload's part headers and image size in uploads and answers with the next
 * entry from replies. Permission prompts are answered through answerPermission, which also
 * remembers the last request in answered, so a test can later prove that the app did not ask
 * again.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Base64;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import bacsi.bibabo.R;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.BWebAppBridge;
import vn.lanlevia.android.ui.BWebChromeClient;
import vn.lanlevia.testing.Pages;
import vn.lanlevia.testing.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
public class UploadSmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** Each upload as "<part headers>|<width>x<height>"; replies "code body" in order. */
    private final List<String> uploads = new ArrayList<>();
    /**
     * The handler takes one entry per upload, first in first out, so a test adds its reply before
     * it delivers the picked photo.
     */
    private final LinkedList<String> replies = new LinkedList<>();
    private ActivityHome home;
    private ShadowActivity activity;
    private WebView webView;
    private ShadowPageWebView page;
    private BWebAppBridge bridge;

    /** The device's media provider, which scans the camera's file:// output (apps below SDK 30). */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Pages.reset();
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        // Port 0 lets the system choose a free port, which is read back for bhost.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // ISO-8859-1 maps each byte to exactly one char, so indexes found in the text are also
            // byte offsets into body.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
            // The image starts after the first blank line, which ends the part headers, and stops
            // before the closing boundary; this reads one single part.
            int start = text.indexOf("\r\n\r\n") + 4;
            int end = text.indexOf("\r\n--" + boundary + "--");
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body, start, end - start));
            // Part headers lie between the end of the opening boundary line and the blank line,
            // joined with "; " so they fit on one line.
            uploads.add(text.substring(text.indexOf("\r\n") + 2, start - 4).replace("\r\n", "; ")
                    + "|" + image.getWidth() + "x" + image.getHeight());
            String reply = replies.poll();
            // A reply such as "200 {\"ok\":1}" gives status 200 from its first three chars and the
            // body {"ok":1} from index 4.
            byte[] out = reply.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
        // Set before the home screen starts, so the app builds its upload URLs from this server.
        System.setProperty("bhost.url", "http://127.0.0.1:" + server.getAddress().getPort());
        home = Pages.startHome().get();
        activity = shadowOf(home);
        webView = Pages.webView(Pages.tab(home, 0));
        page = Pages.shadow(webView);
        // The page exposes the bridge to scripts under the name "MobileAppBridge".
        bridge = (BWebAppBridge) page.getJavascriptInterface("MobileAppBridge");
    }

    @After
    public void tearDown() {
        System.clearProperty("bhost.url");
        server.stop(0);
    }

    private String lastScript() {
        List<String> scripts = page.getScripts();
        // Returns null when nothing has been evaluated yet, so callers can poll.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    /**
     * Uploads finish on another thread, so this polls up to 750 times, 20 ms apart (about 15
     * seconds), and idles the main looper each time so the posted callback can run.
     */
    private String awaitScript(String prefix) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            Pages.idle();
            String script = lastScript();
            if (script != null && script.startsWith(prefix)) {
                return script;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + " in " + page.getScripts());
    }

    private IntentForResult nextPicker(int requestCode) {
        // The request code tells which picker was opened: 11 for pickAndUpload and 10 for the
        // chooser, as these tests expect.
        IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        return picker;
    }

    /**
     * The last permission request already answered; tests compare by identity to tell whether the
     * app has asked again.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** The app asked for this permission again; the user answers. */
    private void answerPermission(String permission, int result) {
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Identity, not equality, proves that this is a new request.
        assertTrue(request != answered);
        answered = request;
        assertEquals(permission, request.requestedPermissions[0]);
        // Feeds a single result back to the activity, as the system would after the user answers.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /** A 4000x1000 JPEG whose EXIF says: turn it 90 degrees. */
    private Uri photo() throws Exception {
        File file = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(4000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    @Test
    public void pickAndUploadPostsTheTurnedBoundedPhoto() throws Exception {
        // The 4000x1000 image turned 90 degrees is 1000x4000, and both uploads below keep that 1:4
        // shape, at 256x1024 and then 512x2048.
        Uri photo = photo();
        bridge.pickAndUpload("/upload", "user_avatar", "cb");
        answerPermission(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        replies.add("200 {\"ok\":1}");
        activity.receiveResult(nextPicker(11).intent, Activity.RESULT_OK, new Intent().setData(photo));
        // Success calls back with 1 and the server's body as an escaped JSON string.
        assertEquals("cb(1, \"{\\\"ok\\\":1}\");", awaitScript("cb("));
        assertEquals("Content-Disposition: form-data; name=\"user_avatar\"; filename=\"image.jpg\"; "
                + "Content-Type: image/jpeg|256x1024", uploads.get(0));

        // Granting up front means this upload starts without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        bridge.pickAndUpload("/upload", "photo", "cb2");
        replies.add("500 {}");
        activity.receiveResult(nextPicker(11).intent, Activity.RESULT_OK, new Intent().setData(photo));
        // A 500 reply is reported as -1 with "NetworkError:500:null".
        assertEquals("cb2(-1, \"NetworkError:500:null\");", awaitScript("cb2("));
        assertTrue(uploads.get(1), uploads.get(1).endsWith("|512x2048"));
        assertTrue(activity.getLastRequestedPermission() == answered);
    }

    @Test
    public void pickAndUploadReportsCancelAndRefusedRead() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        bridge.pickAndUpload("/upload", "photo", "cb");
        activity.receiveResult(nextPicker(11).intent, Activity.RESULT_CANCELED, null);
        // Cancelling calls back with -2 and shows the cancelled toast.
        assertEquals("cb(-2, 'User cancelled');", lastScript());
        assertEquals(app.getString(R.string.toast_user_cancelled), ShadowToast.getTextOfLatestToast());

        bridge.pickAndUpload("/upload", "photo", "cb");
        activity.receiveResult(nextPicker(11).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/DCIM/photo.jpg")));
        answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        // Refusing the read ends with -2 and no upload at all.
        assertEquals("cb(-2, 'User Denied Read Perms');", lastScript());
        assertTrue(uploads.isEmpty());
    }

    @Test
    public void fileInputGetsThePickedUriOrNull() {
        BWebChromeClient chrome = (BWebChromeClient) shadowOf(webView).getWebChromeClient();
        Uri picked = Uri.parse("content://gallery.example/7");
        List<Object> got = new ArrayList<>();

        // onShowFileChooser hands back a Uri array, while every openFileChooser form hands back a
        // single Uri; a cancel gives null in both cases. The list records results in call order.
        assertTrue(chrome.onShowFileChooser(webView, uris -> got.add(uris), null));
        activity.receiveResult(nextPicker(10).intent, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.onShowFileChooser(webView, uris -> got.add(uris), null);
        activity.receiveResult(nextPicker(10).intent, Activity.RESULT_CANCELED, null);
        chrome.openFileChooser(uri -> got.add(uri));
        activity.receiveResult(nextPicker(10).intent, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.openFileChooser(uri -> got.add(uri), "image/*", "camera");
        activity.receiveResult(nextPicker(10).intent, Activity.RESULT_CANCELED, null);
        chrome.openFileChooser(uri -> got.add(uri), "*/*");
        activity.receiveResult(nextPicker(10).intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(picked, ((Uri[]) got.get(0))[0]);
        assertNull(got.get(1));
        assertEquals(picked, got.get(2));
        assertNull(got.get(3));
        assertEquals(picked, got.get(4));
    }

    private void sendSms(String receiver, String content) throws Exception {
        // org.json drops a key whose value is null, so a null content sends no content field at
        // all.
        bridge.executeCommand("extended:" + new JSONObject()
                .put("cmd", "send_sms").put("receiver", receiver).put("content", content));
    }

    /** The last SMS event the page got, as "event receiver content desc". */
    private String smsEvent() throws Exception {
        // Page events arrive as BApp.onAppCallback('sms','<Base64 JSON>'); the prefix and the
        // closing "');" are cut off before decoding.
        String script = lastScript();
        String prefix = "BApp.onAppCallback('sms','";
        assertTrue(script, script.startsWith(prefix));
        String data = script.substring(prefix.length(), script.length() - "');".length());
        JSONObject event = new JSONObject(new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8));
        // optString gives "" for missing fields, so a missing content and an empty desc both leave
        // gaps, as in "failed 0901  ".
        return event.getString("event") + " " + event.optString("receiver") + " " + event.optString("content")
                + " " + event.getString("desc");
    }

    /** The phone reports the result of sending the last text. */
    private void sent(String receiver, String content, int resultCode) throws Exception {
        ShadowSmsManager.TextSmsParams params =
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(receiver + " " + content, params.getDestinationAddress() + " " + params.getText());
        // Firing the sent PendingIntent with a result code acts as the phone's report; the idle
        // lets the receiver run.
        params.getSentIntent().send(app, resultCode, null);
        Pages.idle();
    }

    @Test
    public void sendSmsReportsTheSentResultToThePage() throws Exception {
        sendSms("0901", null);
        // With no content the send fails at once, with an empty description.
        assertEquals("failed 0901  ", smsEvent());
        sendSms("0901", "hi");
        answerPermission(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_DENIED);
        // A refused SEND_SMS permission fails with "Permission Denied".
        assertEquals("failed 0901 hi Permission Denied", smsEvent());

        sendSms("0901", "hi");
        answerPermission(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
        sent("0901", "hi", Activity.RESULT_OK);
        // RESULT_OK is reported as success with an empty description.
        assertEquals("success 0901 hi ", smsEvent());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        sendSms("0902", "yo");
        sent("0902", "yo", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // Any other result is reported as failed with its code as the description, here 1 for
        // RESULT_ERROR_GENERIC_FAILURE.
        assertEquals("failed 0902 yo 1", smsEvent());
        assertTrue(activity.getLastRequestedPermission() == answered);
    }
}
