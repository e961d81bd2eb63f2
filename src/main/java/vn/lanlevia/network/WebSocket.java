/*
 * Keeps one shared WebSocket connection to a server URL and passes its open, message, close and
 * error events to every registered listener. setWebSocketServerUrl opens the connection or
 * replaces it, and addWebSocketListener opens it when a URL is known but no client exists. A close
 * while listeners remain reconnects after 10 seconds. Removing the last listener closes the
 * connection 60 seconds later if nobody has registered again. The client, URL and listener list
 * are guarded by this instance's monitor, including in the client callbacks and the two delayed
 * runnables.
 */
package vn.lanlevia.network;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import vn.lanlevia.utils.Logger;

public class WebSocket {
    private static final String TAG = WebSocket.class.getSimpleName();

    private static WebSocket sInstance = null;

    public static WebSocket getInstance() {
        if(sInstance == null) {
            sInstance = new WebSocket();
        }
        return sInstance;
    }
    private WebSocketClient         mWebSocketClient    = null;
    private String                  mUrl                = null;
    private ArrayList<WebSocketListener> mWebSocketListener = new ArrayList<>();
    private String                  mCurrentUserId      = null;
    private WebSocket() {}

    /**
     * A blank userId or "0" leaves the stored user id unchanged.
     */
    public void addWebSocketListener(WebSocketListener listener, String userId) {
        synchronized (this) {
            if(userId != null && userId.trim().length() > 0) {
                userId = userId.trim();
                if(!userId.equals("0")) {
                    mCurrentUserId = userId;
                }
            }
            mWebSocketListener.add(listener);

            // A listener added while the socket is already open missed onOpen, so it is told at
            // once; during connecting, onOpen reaches it.
            if (mWebSocketClient == null && mUrl != null) {
                Logger.e(TAG, "addWebSocketListener -> initWSConn with url " + mUrl);
                initWebSocketConnection();
            } else if (mWebSocketClient != null && mWebSocketClient.getReadyState() == WebSocketClient.READYSTATE.OPEN) {
                listener.onWebSocketLive();
            }
        }
    }

    /**
     * The close waits in checkClose, so a listener that registers within 60 seconds keeps the
     * connection.
     */
    public void removeWebSocketListener(WebSocketListener listener) {
        synchronized (this) {
            mWebSocketListener.remove(listener);
            if(mWebSocketListener.isEmpty() && mWebSocketClient != null) {
                new Thread(new checkClose()).start();
            }
        }
    }

    /**
     * An unchanged URL keeps the connection and only tells this listener if it is open; a new URL
     * closes the old client and opens a new one. The listener argument is used only in the
     * unchanged case.
     */
    public void setWebSocketServerUrl(WebSocketListener listener, String url) {
        if(url == null || url.trim().length() == 0) {
            return ;
        }
        synchronized (this) {
            if (mUrl != null &&  mUrl.equals(url)) {
                if (mWebSocketClient != null && mWebSocketClient.getReadyState() == WebSocketClient.READYSTATE.OPEN) {
                    listener.onWebSocketLive();
                }
                return;
            } else {
                mUrl = url;
            }
            // Closing the old client fires its onClose later, but by then mWebSocketClient points
            // at the new client, so that onClose does not schedule a reconnect.
            if (mWebSocketClient != null) {
                try {
                    mWebSocketClient.close();
                    mWebSocketClient = null;
                } catch (Throwable e) {
                }
            }
            Logger.e(TAG, "setWebSocketServerUrl -> initWSConn with url " + mUrl);
            initWebSocketConnection();
        }
    }

    /**
     * Any exception from send, such as a socket that is not open, is swallowed and the message is
     * lost.
     */
    public void sendMessage(String message) {
        if(mWebSocketClient != null) {
            try {
                mWebSocketClient.send(message);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Every caller holds the monitor. An invalid URL leaves mWebSocketClient null, so a later
     * addWebSocketListener tries the same URL again.
     */
    private void initWebSocketConnection(){
        URI uri;
        try {
            uri = new URI(mUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Logger.e(TAG, "Opened");
                try {
                    synchronized (WebSocket.this) {
                        for (WebSocketListener wl : mWebSocketListener) {
                            wl.onWebSocketLive();
                        }
                    }
                } catch (Exception e) {}
            }
            @Override
            public void onMessage(String message) {
                if(message != null && message.trim().length() > 0) {
                    message = message.trim();
                    // A copy is walked, and each listener's failure is its own, so a listener
                    // that removes itself or throws does not keep the message from the others.
                    synchronized (WebSocket.this) {
                        for (WebSocketListener wl : new ArrayList<>(mWebSocketListener)) {
                            try {
                                wl.onWebSocketMessage(message);
                            } catch (Exception e) {}
                        }
                    }
                }
            }
            @Override
            public void onClose(int code, String reason, boolean remote) {
                Logger.e(TAG, "Closed " + reason);
                try {
                    synchronized (WebSocket.this) {
                        for (WebSocketListener wl : mWebSocketListener) {
                            wl.onWebSocketBroken();
                        }
                    }
                } catch (Exception e) {}
                // Cleared so that tryOpen and addWebSocketListener see no client and can create a
                // new one; a client that replaced this one is kept, and needs no reconnect.
                synchronized (WebSocket.this) {
                    if (mWebSocketClient == this) {
                        mWebSocketClient = null;
                        if(!mWebSocketListener.isEmpty()) {
                            new Thread(new tryOpen()).start();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                Logger.e(TAG, "Error " + ex.getMessage());
                try {
                    synchronized (WebSocket.this) {
                        for (WebSocketListener wl : mWebSocketListener) {
                            wl.onWebSocketError();
                        }
                    }
                } catch (Exception e) {}
            }
        };
        // connect returns at once; the callbacks above arrive on the client's own thread, which is
        // why they lock WebSocket.this.
        mWebSocketClient.connect();
    }

    /**
     * Sleeps outside the lock, then reconnects only if no client was created meanwhile and a URL
     * is set.
     */
    private class tryOpen implements Runnable {
        public void run() {
            try {Thread.sleep(10000);} catch (Throwable e) {}
            synchronized (WebSocket.this) {
                if(mWebSocketClient == null && mUrl != null) {
                    initWebSocketConnection();
                }
            }
        }
    }

    /**
     * Closes only if the list is still empty after the wait; clearing the field lets the next
     * listener open a fresh connection.
     */
    private class checkClose implements Runnable {
        public void run() {
            try {Thread.sleep(60000);} catch (Throwable e) {} // Sleep 60s
            synchronized (WebSocket.this) {
                if(mWebSocketListener.isEmpty() && mWebSocketClient != null) {
                    try {
                        mWebSocketClient.close();
                    } catch (Throwable e) {
                    }
                    mWebSocketClient = null;
                }
            }
        }
    }
}
