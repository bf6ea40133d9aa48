/*
 * Logs in to a local GameServer over HTTP, takes the socket URL from the JSON reply and the
 * session cookie from Set-Cookie, and opens a Transport that sends that cookie. It then checks
 * that the server counts at least three pings while the connection is open and no more once it has
 * closed.
 */
package net.galtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.GameServer;

public class TransportTest {

    @Test
    public void pingsReachTheServerOnlyWhileOpen() throws Exception {
        GameServer server = new GameServer(0);
        server.start();
        try {
            HttpURLConnection login = (HttpURLConnection) new URL(server.getUrl() + "/login").openConnection();
            // setDoOutput(true) makes HttpURLConnection send a POST with the form body written
            // below.
            login.setDoOutput(true);
            login.getOutputStream().write("login=tester&password=secret".getBytes(StandardCharsets.UTF_8));
            String socketUrl = JsonParser.parseReader(new InputStreamReader(login.getInputStream()))
                    .getAsJsonObject().get("socket").getAsString();
            // Keeps only the name=value pair, dropping cookie attributes after the first ';'.
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];

            Transport transport = new Transport(URI.create(socketUrl), Collections.singletonMap("Cookie", cookie), 50,
                    new Transport.Listener() {
                        @Override
                        public void onText(Transport transport, String text) {
                        }

                        @Override
                        public void onClosed(Transport transport, boolean remote) {
                        }
                    });
            assertTrue(transport.open(null, 5000));
            // Polls up to 100 times at 50 ms intervals, so about 5 seconds, for the third ping.
            for (int i = 0; i < 100 && server.getPingCount() < 3; i++) {
                Thread.sleep(50);
            }
            assertTrue(server.getPingCount() >= 3);

            transport.close();
            // close() may finish on another thread, so the test waits up to about 2 seconds for
            // isOpen to turn false.
            for (int i = 0; i < 100 && transport.isOpen(); i++) {
                Thread.sleep(20);
            }
            // Any ping sent in the 200 ms after closing would change the count and fail the
            // assertion.
            int count = server.getPingCount();
            Thread.sleep(200);
            assertEquals(count, server.getPingCount());
        } finally {
            server.stop();
        }
    }
}
