/*
 * Wraps a Java-WebSocket client. The constructor builds the client with its callbacks and a
 * PingSender. open connects the client, optionally over a given socket, and starts the pings.
 * sendMessage turns a Message into a text or ping frame, and close stops the pings before closing.
 * Incoming text and the close event reach the Listener; the opening and errors are not reported.
 */
package net.galtator;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One WebSocket connection (Java-WebSocket's client). It sends text messages and, while open,
 * pings the server every pingMillis through a PingSender, so that an idle connection is kept.
 */
public class Transport {

    public interface Listener {
        void onText(Transport transport, String text);
        // remote is true when the server closed the connection
        void onClosed(Transport transport, boolean remote);
    }

    private final WebSocketClient client;
    private final PingSender pingSender;
    private final long pingMillis;

    /**
     * pingMillis is stored and handed to the PingSender only once open succeeds.
     */
    public Transport(URI uri, Map<String, String> headers, long pingMillis, final Listener listener) {
        this.pingMillis = pingMillis;
        client = new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                listener.onText(Transport.this, text);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Stopping the pings here also covers a close that did not come through close().
                pingSender.stop();
                listener.onClosed(Transport.this, remote);
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // The pings are the PingSender's alone.
        client.setConnectionLostTimeout(0);
        // Each ping carries the time it was sent.
        pingSender = new PingSender(this, new MessageSource() {
            @Override
            public byte[] createPayload() {
                // Decimal digits in ASCII.
                return Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII);
            }
        });
    }

    /**
     * Opens the connection, over tunnel (an already connected socket, such as a proxy tunnel) when
     * it is not null, and starts the pings. False when it did not open within timeoutMillis.
     */
    public boolean open(Socket tunnel, int timeoutMillis) throws InterruptedException {
        if (tunnel != null) {
            // The socket is set before connecting, because the client connects through it.
            client.setSocket(tunnel);
        }
        if (!client.connectBlocking(timeoutMillis, TimeUnit.MILLISECONDS)) {
            // A connection that did not open in time is closed, and the pings never start.
            client.close();
            return false;
        }
        pingSender.setPeriodMillis(pingMillis);
        return true;
    }

    public boolean isOpen() {
        return client.isOpen();
    }

    /**
     * False when the connection is not open.
     */
    public boolean sendMessage(Message message) {
        try {
            if (message.isPing()) {
                PingFrame frame = new PingFrame();
                if (message.getPayload() != null) {
                    frame.setPayload(ByteBuffer.wrap(message.getPayload()));
                }
                // A null payload leaves the ping frame empty.
                client.sendFrame(frame);
            } else {
                client.send(message.getText());
            }
            return true;
        } catch (WebsocketNotConnectedException e) {
            // The library throws this when the connection is not open; the caller gets false
            // instead.
            return false;
        }
    }

    public void close() {
        // The pings stop first, so none is sent on a closing connection.
        pingSender.stop();
        client.close();
    }
}
