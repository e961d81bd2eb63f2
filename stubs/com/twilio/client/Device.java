/*
 * Stand-in for the Twilio Client SDK's Device (see Twilio.java): made from a capability token, it
 * places outgoing calls and keeps the intent that incoming calls are delivered with.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Device implements Parcelable {

    private static final InstanceRegistry<Device> sDevices = new InstanceRegistry<Device>();

    private final int mId;
    private String mCapabilityToken;
    private final DeviceListener mListener;
    private PendingIntent mIncomingIntent;

    Device(String capabilityToken, DeviceListener listener) {
        // Only a null or blank token is refused here, and onStartListening is posted straight
        // away; the real SDK checks the capability token with Twilio's service before it starts
        // listening.
        checkToken(capabilityToken);
        mCapabilityToken = capabilityToken;
        mListener = listener;
        mId = sDevices.add(this);
        final Device device = this;
        Twilio.post(new Runnable() {
            @Override
            public void run() {
                mListener.onStartListening(device);
            }
        });
    }

    private static void checkToken(String capabilityToken) {
        if (capabilityToken == null || capabilityToken.trim().length() == 0) {
            throw new IllegalArgumentException("Capability token is empty");
        }
    }

    public void updateCapabilityToken(String capabilityToken) {
        checkToken(capabilityToken);
        mCapabilityToken = capabilityToken;
    }

    public String getCapabilityToken() {
        return mCapabilityToken;
    }

    public void setIncomingIntent(PendingIntent intent) {
        mIncomingIntent = intent;
    }

    public PendingIntent getIncomingIntent() {
        return mIncomingIntent;
    }

    /**
     * Places a call with these parameters; its listener hears connecting, then connected.
     */
    public Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        Connection connection = new Connection(parameters, false);
        connection.setConnectionListener(listener);
        connection.start();
        return connection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            return sDevices.get(source.readInt());
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
