/*
 * Stand-in for the Twilio Client SDK (com.twilio.client), which no registry serves. Twilio's voice
 * service cannot be reached here: this keeps the SDK's calls, states and callbacks in process so that
 * the app's voice code runs; no audio or network is involved.
 */
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Twilio {

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    private static boolean sInitialized = false;

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Reports to the listener on the main thread; a second call is an error.
     */
    public static void initialize(Context context, final InitListener listener) {
        final boolean again;
        synchronized (Twilio.class) {
            again = sInitialized;
            sInitialized = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (again) {
                    listener.onError(new IllegalStateException("Twilio.initialize() already called"));
                } else {
                    listener.onInitialized();
                }
            }
        });
    }

    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        if (!isInitialized()) {
            throw new IllegalStateException("Twilio.initialize() was not called");
        }
        return new Device(capabilityToken, listener);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
