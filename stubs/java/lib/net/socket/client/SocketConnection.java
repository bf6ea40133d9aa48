/*
 * Stand-in for the socket client library that SocketRequestTask imports (not that library):
 * written from its callers, it hands on to Java-WebSocket through net.galtator.Transport.
 */
package lib.net.socket.client;

import net.galtator.Message;
import net.galtator.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A WebSocket connection that can be opened again after it closed. While open, its Transport
 * pings the server every PING_MILLIS.
 */
public class SocketConnection implements Transport.Listener {
    static final long PING_MILLIS = 30000;

    private final URI uri;
    private final String proxy;
    private final int proxyPort;
    private final String proxyPassword;
    private final int timeoutMillis;
    private final Map<String, String> headers = new HashMap<>();
    private SocketListener listener;
    private volatile Transport transport;
    private volatile SocketStatus status = SocketStatus.DISCONNECTED;

    SocketConnection(URI uri, String proxy, int proxyPort, String proxyPassword, int timeoutMillis) {
        this.uri = uri;
        this.proxy = proxy;
        this.proxyPort = proxyPort;
        this.proxyPassword = proxyPassword;
        this.timeoutMillis = timeoutMillis;
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    /**
     * Sent with the opening handshake.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * The WebSocket extension asked for in the opening handshake.
     */
    public void setExtension(String extension) {
        headers.put("Sec-WebSocket-Extensions", extension);
    }

    public void connect() throws SocketConnectException {
        if (isConnected()) {
            return;
        }
        Transport opening = new Transport(uri, headers, PING_MILLIS, this);
        try {
            if (!opening.open(proxy == null ? null : openTunnel(), timeoutMillis)) {
                throw new SocketConnectException("Could not connect to " + uri, null);
            }
        } catch (IOException | InterruptedException e) {
            throw new SocketConnectException("Could not connect to " + uri, e);
        }
        transport = opening;
        status = SocketStatus.CONNECTED;
    }

    public boolean isConnected() {
        return transport != null && transport.isOpen();
    }

    /**
     * A null message sends nothing.
     */
    public void send(String message) {
        if (message != null && transport != null) {
            transport.sendMessage(Message.createText(message));
        }
    }

    @Override
    public void onText(Transport source, String text) {
        if (listener != null) {
            listener.onMessage(this, text);
        }
    }

    @Override
    public void onClosed(Transport source, boolean remote) {
        if (source != transport) {
            return;
        }
        SocketStatus old = status;
        status = SocketStatus.DISCONNECTED;
        if (listener != null && old != SocketStatus.DISCONNECTED) {
            listener.onStatusChanged(this, old, SocketStatus.DISCONNECTED, remote);
        }
    }

    /**
     * An HTTP CONNECT tunnel through the proxy to the server.
     */
    private Socket openTunnel() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(proxy, proxyPort), timeoutMillis);
        socket.setSoTimeout(timeoutMillis);
        int port = uri.getPort() != -1 ? uri.getPort() : ("wss".equals(uri.getScheme()) ? 443 : 80);
        String target = uri.getHost() + ":" + port;
        StringBuilder request = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
        if (proxyPassword != null) {
            request.append("Proxy-Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(proxyPassword.getBytes(StandardCharsets.UTF_8)))
                    .append("\r\n");
        }
        OutputStream out = socket.getOutputStream();
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // The reply's head is read byte by byte, so nothing after it is taken from the stream.
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            head.append((char) c);
        }
        String[] statusLine = head.toString().split(" ", 3);
        if (statusLine.length < 2 || !statusLine[1].equals("200")) {
            socket.close();
            throw new IOException("Proxy refused the tunnel: " + head.toString().trim());
        }
        socket.setSoTimeout(0);
        return socket;
    }
}
