/*
 * Stand-in for the Twilio Client SDK's Connection (see Twilio.java): one call with its parameters,
 * muted flag and state; its listener hears each change on the main thread.
 */
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Connection implements Parcelable {

    public enum State {
        PENDING, CONNECTING, CONNECTED, DISCONNECTED
    }

    private static final InstanceRegistry<Connection> sConnections = new InstanceRegistry<Connection>();

    private final int mId;
    private final Map<String, String> mParameters;
    private final boolean mIncoming;
    private ConnectionListener mListener;
    private State mState = State.PENDING;
    private boolean mMuted = false;

    /**
     * A call with these parameters ("From", "To", ...); an incoming one waits to be accepted or
     * rejected.
     */
    public Connection(Map<String, String> parameters, boolean incoming) {
        mParameters = new HashMap<String, String>(parameters);
        mIncoming = incoming;
        mId = sConnections.add(this);
    }

    void start() {
        mState = State.CONNECTING;
        final Connection connection = this;
        Twilio.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onConnecting(connection);
                }
                // In this stub an outgoing call becomes CONNECTED in the same main-thread task
                // that reports connecting, unless disconnect ran first, and no audio ever flows;
                // the real SDK reaches connected only after Twilio's voice service sets the call
                // up.
                connected();
            }
        });
    }

    private void connected() {
        if (mState == State.DISCONNECTED) {
            return;
        }
        mState = State.CONNECTED;
        if (mListener != null) {
            mListener.onConnected(this);
        }
    }

    public Map<String, String> getParameters() {
        return mParameters;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public State getState() {
        return mState;
    }

    public void setConnectionListener(ConnectionListener listener) {
        mListener = listener;
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void accept() {
        if (mState == State.PENDING) {
            final Connection connection = this;
            Twilio.post(new Runnable() {
                @Override
                public void run() {
                    connection.connected();
                }
            });
        }
    }

    public void reject() {
        disconnect();
    }

    public void disconnect() {
        if (mState == State.DISCONNECTED) {
            return;
        }
        mState = State.DISCONNECTED;
        final Connection connection = this;
        Twilio.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDisconnected(connection);
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
    }

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel source) {
            return sConnections.get(source.readInt());
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}
