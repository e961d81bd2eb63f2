/*
 * Callbacks WebSocket delivers: socket open, trimmed message, closed, and error.
 */
package vn.lanlevia.network;

public interface WebSocketListener {

    public void onWebSocketLive();

    public void onWebSocketMessage(String message);

    public void onWebSocketBroken();

    public void onWebSocketError();
}
