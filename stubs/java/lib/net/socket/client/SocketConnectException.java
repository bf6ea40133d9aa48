/*
 * Stand-in for the socket client library that SocketRequestTask imports (not that library):
 * written from its callers, it hands on to Java-WebSocket through net.galtator.Transport.
 */
package lib.net.socket.client;

public class SocketConnectException extends Exception {
    public SocketConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
