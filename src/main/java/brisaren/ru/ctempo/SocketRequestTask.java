/*
 * Sends a text message over a socket connection chosen by URL and delivers replies to a
 * ResultCallback. A static map keyed by URL holds one ConnectionEntry per open connection. On
 * first use of a URL the constructor creates and registers a connection, applying proxy, header
 * and extension params; otherwise it updates the callback, description and data of the existing
 * entry. sendRequestWithData blocks until doInBackground has connected if needed and sent the
 * message. Replies arrive through socketListener, which finds the entry by its connection; a
 * disconnect removes the entry, so a later request creates a fresh connection.
 */
package brisaren.ru.ctempo;

import android.os.AsyncTask;
import android.util.Log;

import lib.net.socket.client.SocketClient;
import lib.net.socket.client.SocketConnection;
import lib.net.socket.client.SocketConnectException;
import lib.net.socket.client.SocketListener;
import lib.net.socket.client.SocketStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class SocketRequestTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = SocketRequestTask.class.getName();
    /**
     * Raw map from URL string to ConnectionEntry, shared by every task instance. Entries are added
     * in the constructor and removed on disconnect or on a failed connect.
     */
    private static Map requests = new HashMap();
    private static int timeoutMs = 5000;
    /**
     * Global proxy defaults, where a null host or a non-positive port means not set; per-request
     * params applied afterwards override them.
     */
    private static String proxyHost = null;
    private static int proxyPort = -1;

    /**
     * Per-URL state: the connection, its map key, and the callback, data and description of the
     * latest request on it. task is the task that created the entry.
     */
    private static class ConnectionEntry {
        SocketConnection socket;
        String key;
        ResultCallback callback;
        AsyncTask task;
        Object data;
        String requestInfo;

        ConnectionEntry(SocketConnection socket, String key, ResultCallback callback, AsyncTask task, String requestInfo, Object data) {
            this.socket = socket;
            this.key = key;
            this.callback = callback;
            this.data = data;
            this.task = task;
            this.requestInfo = requestInfo;
        }
    }

    /**
     * Attached only to connections this task creates, but it looks entries up through the static
     * map, so replies go to whichever callback the latest request stored for that URL.
     */
    private SocketListener socketListener = new SocketListener() {
        @Override
        public void onStatusChanged(SocketConnection connection, SocketStatus oldStatus, SocketStatus newStatus, boolean remote) {
            ConnectionEntry entry = findRequest(connection);
            // Only a closed socket gives up its entry; the next request opens a new one.
            if (entry != null && newStatus == SocketStatus.DISCONNECTED) {
                requests.remove(entry.key);
            }
        }

        @Override
        public void onMessage(SocketConnection connection, String message) {
            ConnectionEntry entry = findRequest(connection);
            if (entry != null) {
                Log.i("DATA_MSG", String.format("Request: '%s'; Answer: '%s'", entry.requestInfo, message));
                // sendRequestKeyedSimple passes no callback, so its replies are only logged.
                if (entry.callback != null) {
                    entry.callback.onResult(message, entry.data);
                }
            }
        }
    };

    /**
     * Linear scan comparing by reference; it returns null once the connection is no longer in the
     * map, for example after its disconnect removed it.
     */
    private ConnectionEntry findRequest(SocketConnection socket) {
        for (Object oKey : requests.keySet()) {
            ConnectionEntry oEntry = (ConnectionEntry) requests.get(oKey);
            if (oEntry.socket == socket) {
                return oEntry;
            }
        }
        return null;
    }

    /**
     * Matches the task stored when the entry was created, so a later task that reuses an existing
     * connection finds null here.
     */
    private ConnectionEntry findRequestByTask(AsyncTask task) {
        for (Object oKey : requests.keySet()) {
            ConnectionEntry oEntry = (ConnectionEntry) requests.get(oKey);
            if (oEntry.task == task) {
                return oEntry;
            }
        }
        return null;
    }

    public static void setProxyHost(String proxyHost) {
        SocketRequestTask.proxyHost = proxyHost;
    }

    public static void setProxyPort(int proxyPort) {
        SocketRequestTask.proxyPort = proxyPort;
    }

    /**
     * Params take effect only when this call creates the connection for wsURL; an existing entry
     * ignores them.
     */
    public static boolean sendRequest(String wsURL, ResultCallback callback, String... params) {
        return sendRequestKeyed(wsURL, null, callback, params);
    }

    public static boolean sendRequestKeyedSimple(String wsURL, String mesg) {
        return sendRequestKeyed(wsURL, mesg, null);
    }

    public static boolean sendRequestKeyed(String wsURL, String mesg, ResultCallback callback, String... params) {
        return sendRequestWithData(wsURL, mesg, callback, null, params);
    }

    /**
     * Blocks the calling thread until doInBackground finishes; an interruption or a failure inside
     * the task yields false.
     */
    public static boolean sendRequestWithData(String wsURL, String mesg, ResultCallback callback, Object data, String... params) {
        String parameters[] = new String[2];
        parameters[0] = wsURL;
        parameters[1] = mesg;
        // The constructor runs on the calling thread and creates or updates the map entry before
        // execute starts the background work.
        SocketRequestTask task = new SocketRequestTask(wsURL, callback, mesg, data, params);
        task.execute(parameters);
        try {
            return task.get();
        } catch (InterruptedException e) {
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }

    /**
     * Returns the data stored with the most recent request on that URL, or null when no entry is
     * open.
     */
    public static Object getData(String wsURL) {
        ConnectionEntry oEntry = (ConnectionEntry) requests.get(wsURL);
        return oEntry != null ? oEntry.data : null;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String wsURL = params[0];
        String mesg = params[1];
        ConnectionEntry oEntry = (ConnectionEntry) requests.get(wsURL);
        // No entry means the connection could not be set up, so nothing is sent.
        Boolean result = oEntry != null;
        if (oEntry != null) {
            SocketConnection socket = oEntry.socket;
            boolean isConnected = true;
            // Connections are created unconnected and are connected here, on the first send.
            if (!socket.isConnected()) {
                try {
                    socket.connect();
                } catch (SocketConnectException ex) {
                    // The entry is dropped only if this task created it, so the next request for
                    // the URL builds a new connection.
                    isConnected = false;
                    Log.e(TAG, "Error connecting socket: " + ex.toString());
                    ConnectionEntry ownEntry = findRequestByTask(this);
                    if (ownEntry != null) {
                        requests.remove(ownEntry.key);
                    }
                } catch (Exception ex) {
                    isConnected = false;
                    Log.e(TAG, "Error connecting socket: " + ex.toString());
                    ConnectionEntry ownEntry = findRequestByTask(this);
                    if (ownEntry != null) {
                        requests.remove(ownEntry.key);
                    }
                }
            }
            if (socket.isConnected()) {
                Log.i("DATA_MSG", String.format("Request: '%s''", mesg));
                socket.send(mesg);
            } else {
                // A failed connect gives false here; when connect threw nothing, isConnected stays
                // true and the task still reports true without sending.
                result = isConnected;
            }
        } return result;
    }

    SocketRequestTask(String wsURL, ResultCallback callback, String requestDescription, Object data, String... params) {
        ConnectionEntry oEntry = (ConnectionEntry) requests.get(wsURL);
        if (oEntry == null) {
            SocketConnection socket;
            try {
                SocketClient socketClient = new SocketClient();
                if (proxyHost != null) {
                    socketClient.getSettings().setProxy(proxyHost);
                }
                if (proxyPort > 0) {
                    socketClient.getSettings().setProxyPort(proxyPort);
                }
                // Params are read as pairs, with the key at an even index and its value after it;
                // keys match case-insensitively. An unmatched trailing key is ignored, while a
                // matched one throws and is caught below.
                for (int i = 0; i < params.length; i += 2) {
                    if (params[i].toLowerCase().equals("proxy")) {
                        socketClient.getSettings().setProxy(params[i + 1]);
                    } else if (params[i].toLowerCase().equals("proxyport")) {
                        socketClient.getSettings().setProxyPort(Integer.valueOf(params[i + 1]));
                    } else if (params[i].toLowerCase().equals("proxypassword")) {
                        socketClient.getSettings().setProxyPassword(params[i + 1]);
                    }
                }
                socket = socketClient.createConnection(wsURL, timeoutMs);
                socket.setListener(socketListener);
                for (int i = 0; i < params.length; i += 2) {
                    if (params[i].toLowerCase().startsWith("header:")) {
                        // substring(7) drops the 7-character "header:" prefix, so the key
                        // "Header:Origin" with value "x" sets header Origin to x.
                        socket.setHeader(params[i].substring(7), params[i+1]);
                    } else if (params[i].toLowerCase().equals("extension")) {
                        socket.setExtension(params[i+1]);
                    }
                }
            } catch (Exception e) {
                // Any failure while building the connection leaves no map entry, so doInBackground
                // returns false.
                socket = null;
            } if (socket != null) {
                requests.put(wsURL, new ConnectionEntry(socket, wsURL, callback, this, requestDescription, data));
            }
        } else {
            // An existing connection keeps its proxy and header settings; only the per-request
            // callback, description and data are replaced.
            oEntry.callback = callback;
            oEntry.requestInfo = requestDescription;
            oEntry.data = data;
        }
    }
}
