/*
 * Callbacks for voice-call failures, permission requests by code, and key/message server logging.
 */
package vn.lanlevia.network;

public interface VoiceCallListener {
    void onVoiceCallInitFailed();

    void onVoiceCallOutgoingFailed();

    void askForPermission(final int permCode, String perm);

    void serverLog(String key, String msg);
}
