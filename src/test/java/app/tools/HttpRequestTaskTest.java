/*
 * Runs HttpRequestTask against a JDK HttpServer on a free loopback port and checks the status code
 * and body it hands to a ResultCallback. The cases are GET, POST with headers, a 404, a malformed
 * header and a refused connection. The server echoes the method, the X-Test header and the body
 * joined by "|", so each assertion reads back exactly what the task sent. Result.await idles the
 * main looper while polling, since the callback is delivered there. startServer runs before each
 * test and stopServer after it.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    /** Collects one callback: the code and body HttpRequestTask hands on. */
    private static class Result extends ResultCallback<String> {
        /**
         * -1 shows that no callback arrived at all; failures are expected to report 0 instead.
         */
        int code = -1;
        String body;
        boolean done;

        @Override
        public void onResult(int resultCode, String data) {
            code = resultCode;
            body = data;
            done = true;
        }

        @Override
        public void onData(String data) {
        }

        /**
         * Polls up to 500 times at 10 ms, about five seconds. It returns even if done is still
         * false, so a missing callback shows up as code -1 in the assertions.
         */
        Result await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build base; a backlog
        // of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, the X-Test header and the body; /missing answers 404.
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                // Drains the whole request body into in so it can be echoed back.
                is.transferTo(in);
            }
            // A missing X-Test header concatenates as "null", which is why a plain GET echoes
            // "GET|null|".
            String reply = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Test")
                    + "|" + in.toString(StandardCharsets.UTF_8.name());
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The second argument is the exact body length, so the client reads precisely the
            // echoed bytes.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAndPostWithHeadersGiveCodeAndBody() throws Exception {
        Result get = new Result();
        HttpRequestTask.get(context, base + "/page", get);
        get.await();
        assertEquals(200, get.code);
        assertEquals("GET|null|", get.body);

        Result post = new Result();
        // The echoed value "v:1" shows that the header is split at the first colon only, leaving
        // the later colons in the value.
        HttpRequestTask.postWithHeaders(context, base + "/login", "user=a", new String[] {"X-Test:v:1"}, post);
        post.await();
        assertEquals(200, post.code);
        assertEquals("POST|v:1|user=a", post.body);

        Result missing = new Result();
        HttpRequestTask.get(context, base + "/missing", missing);
        missing.await();
        assertEquals(404, missing.code);
        // A 404 still hands on the response body, not null.
        assertEquals("GET|null|", missing.body);
    }

    @Test
    public void failuresGiveCodeZeroAndNoBody() throws Exception {
        Result badHeader = new Result();
        // A header without a colon makes the task report code 0 and a null body, the same result
        // as a network failure.
        HttpRequestTask.postWithHeaders(context, base + "/login", "x", new String[] {"no colon"}, badHeader);
        badHeader.await();
        assertEquals(0, badHeader.code);
        assertNull(badHeader.body);

        int port = server.getAddress().getPort();
        // Stopping the server leaves nothing listening on the port, so the connection is refused;
        // stopServer stops it again after the test.
        server.stop(0);
        Result refused = new Result();
        HttpRequestTask.get(context, "http://127.0.0.1:" + port + "/page", refused);
        refused.await();
        assertEquals(0, refused.code);
        assertNull(refused.body);
    }
}
