/*
 * Stand-in for the socket client library that SocketRequestTask imports (not that library):
 * written from its callers, it hands on to Java-WebSocket through net.galtator.Transport.
 */
package lib.net.socket.client;

import java.net.URI;

/**
 * Makes connections with its settings: an HTTP proxy (host, port, and the password that the
 * proxy asks for, as "user:password") that connections tunnel through.
 */
public class SocketClient {

    public static class Settings {
        String proxy;
        int proxyPort = 80;
        String proxyPassword;

        public void setProxy(String host) {
            proxy = host;
        }

        public void setProxyPort(int port) {
            proxyPort = port;
        }

        public void setProxyPassword(String password) {
            proxyPassword = password;
        }
    }

    private final Settings settings = new Settings();

    public Settings getSettings() {
        return settings;
    }

    /**
     * url is a ws:// address; the connection is made by connect(), within timeoutMillis.
     */
    public SocketConnection createConnection(String url, int timeoutMillis) {
        return new SocketConnection(URI.create(url), settings.proxy, settings.proxyPort,
                settings.proxyPassword, timeoutMillis);
    }
}
