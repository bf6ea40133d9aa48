/*
 * Stand-in for the socket client library that SocketRequestTask imports (not that library):
 * written from its callers, it hands on to Java-WebSocket through net.galtator.Transport.
 */
package lib.net.socket.client;

/**
 * Called on the connection's reading thread.
 */
public interface SocketListener {
    /**
     * Reports what befalls an open connection by itself (it is closed, remote when by the
     * server); connect() reports its outcome to its caller instead.
     */
    void onStatusChanged(SocketConnection connection, SocketStatus oldStatus, SocketStatus newStatus, boolean remote);

    void onMessage(SocketConnection connection, String message);
}
