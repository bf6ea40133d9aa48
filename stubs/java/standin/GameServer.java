/*
 * Stand-in for the game server (not the real server): a plain local server for tests and local
 * runs, on loopback only. It serves the HTTP login, the WebSocket endpoint that TacticPresenter
 * speaks to and the recent-problems XML that HistoryActivity reads. Its user, problem sets and
 * problems come from gameserver.json beside this class; results, votes and the unfinished problem
 * are kept in memory.
 *
 * HTTP:  POST /login (form: login, password, tz as TimeZoneOffset gives it) -> 200 with the
 *        session cookie and {"socket": ws url}, or 401;
 *        GET /requests/recentproblems.php?startIndex=&results= (session cookie) -> XML.
 * Socket (session cookie in the handshake): JSON messages {"action": ...}, each answered by one
 *        JSON reply with the same action ("error" holds a refusal): problemsets, select, next
 *        (action "unsolved" while a problem is unfinished), resume, abandon, load, result, info,
 *        vote_tag, rate, logout.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class GameServer {
    /** Elo factor of a result. */
    private static final double K = 20;
    /** A tag whose for and against votes differ by this much is decided (vote status 4). */
    private static final int DECIDED = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final JsonObject user;
    private final JsonArray sets;
    private final Map<Integer, JsonObject> problems = new LinkedHashMap<>();
    /** Session cookie value -> the user's offset east of UTC in minutes. */
    private final Map<String, Integer> sessions = new HashMap<>();
    /** Newest first. */
    private final LinkedList<JsonObject> results = new LinkedList<>();
    /** Problem id -> the user's quality vote. */
    private final Map<Integer, Integer> qualityVotes = new HashMap<>();
    /** The problem served and not answered yet, and the problem set it was served in. */
    private Integer unfinished;
    private int unfinishedSet;
    private int currentSet = -1;
    private final AtomicInteger pings = new AtomicInteger();

    private final HttpServer http;
    private final SocketEndpoint socket;
    private final CountDownLatch socketStarted = new CountDownLatch(1);

    /**
     * Port 0 takes a free port; getPort tells which. The socket endpoint always takes a free port
     * and the login's answer names it.
     */
    public GameServer(int port) throws IOException {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                GameServer.class.getResourceAsStream("gameserver.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        user = data.getAsJsonObject("user");
        sets = data.getAsJsonArray("sets");
        for (JsonElement p : data.getAsJsonArray("problems")) {
            problems.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject());
        }
        for (JsonElement s : sets) {
            if (currentSet == -1 && s.getAsJsonObject().get("isleaf").getAsBoolean()) {
                currentSet = s.getAsJsonObject().get("id").getAsInt();
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/login", this::login);
        http.createContext("/requests/recentproblems.php", this::recentProblems);
        socket = new SocketEndpoint(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        socket.setReuseAddr(true);
    }

    public void start() throws InterruptedException {
        http.start();
        socket.start();
        socketStarted.await(5, TimeUnit.SECONDS);
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The HTTP address, the value of the app's server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Pings received on the socket endpoint. */
    public int getPingCount() {
        return pings.get();
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("Game server stand-in at " + server.getUrl() + ", user "
                + server.user.get("login").getAsString() + " / " + server.user.get("password").getAsString());
    }

    // ---- HTTP

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (this) {
            if (!"POST".equals(ex.getRequestMethod())
                    || !user.get("login").getAsString().equals(form.get("login"))
                    || !user.get("password").getAsString().equals(form.get("password"))) {
                send(ex, 401, "text/plain", "Wrong login or password");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, parseOffset(form.get("tz")));
            ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("socket", "ws://127.0.0.1:" + socket.getPort() + "/");
        send(ex, 200, "application/json", answer.toString());
    }

    private void recentProblems(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String xml;
        synchronized (this) {
            Integer offset = sessions.get(sessionOf(ex.getRequestHeaders().getFirst("Cookie")));
            if (offset == null) {
                send(ex, 401, "text/plain", "Not logged in");
                return;
            }
            int start = Integer.parseInt(query.getOrDefault("startIndex", "0"));
            int count = Integer.parseInt(query.getOrDefault("results", "20"));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sb.append("<recentProblemResults totalRecords=\"").append(results.size()).append("\">");
            for (int i = start; i < Math.min(start + count, results.size()); i++) {
                JsonObject r = results.get(i);
                JsonObject p = problems.get(r.get("problem_id").getAsInt());
                JsonObject ps = stats(p.getAsJsonArray("ratings"), r.get("set").getAsInt());
                sb.append("<Problem>")
                        .append(element("Time", formatTime(r.get("time").getAsLong(), offset)))
                        .append(element("ProblemId", r.get("problem_id").getAsString()))
                        .append(element("ProblemRating", format("%.1f", r.get("problem_rating").getAsDouble())))
                        .append(element("UserRating", format("%.1f", r.get("user_rating").getAsDouble())))
                        .append(element("Seconds", r.get("seconds").getAsString()))
                        .append(element("SecondsAfterFirst", r.get("seconds_after_first").getAsString()))
                        .append(element("ProblemType", setName(r.get("set").getAsInt())))
                        .append(element("Correct", r.get("correct").getAsBoolean() ? "1" : "0"))
                        .append(element("ProblemAvSeconds", format("%.1f", averageSeconds(ps))))
                        .append(element("RatingChange", format("%+.1f", r.get("rating_change").getAsDouble())))
                        .append(element("Fen", p.get("position").getAsString()))
                        // The client keeps the last text it read for an empty element, so none is empty.
                        .append(element("WrongMove", r.get("wrong_move").isJsonNull() ? "-" : r.get("wrong_move").getAsString()))
                        .append("</Problem>");
            }
            xml = sb.append("</recentProblemResults>").toString();
        }
        send(ex, 200, "text/xml", xml);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String sessionOf(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String c = cookie.trim();
                if (c.startsWith("session=")) {
                    return c.substring("session=".length()).replace("\"", "");
                }
            }
        }
        return null;
    }

    /**
     * "-5:30" (the sign inverted, as TimeZoneOffset gives it) is 330 minutes east of UTC.
     */
    private static int parseOffset(String tz) {
        if (tz == null || !tz.matches("-?\\d+:\\d\\d")) {
            return 0;
        }
        String[] parts = tz.replace("-", "").split(":");
        int minutes = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        return tz.startsWith("-") ? minutes : -minutes;
    }

    private static String formatTime(long millis, int offsetMinutes) {
        return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.ofTotalSeconds(offsetMinutes * 60)).format(TIME);
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    private static String format(String pattern, double value) {
        return String.format(Locale.ROOT, pattern, value);
    }

    // ---- Socket

    private class SocketEndpoint extends WebSocketServer {
        SocketEndpoint(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            socketStarted.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String session = sessionOf(handshake.getFieldValue("Cookie"));
            synchronized (GameServer.this) {
                if (!sessions.containsKey(session)) {
                    conn.close(4001, "Not logged in");
                    return;
                }
            }
            conn.setAttachment(session);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JsonObject reply;
            try {
                reply = answer(conn, JsonParser.parseString(message).getAsJsonObject());
            } catch (RuntimeException e) {
                reply = new JsonObject();
                reply.addProperty("error", "Bad request: " + e);
            }
            if (reply != null) {
                conn.send(reply.toString());
                // Java-WebSocket's selector thread can lose the write demand of a reply queued while
                // it finishes the read of the request (its doWrite then asks for reads only), and the
                // reply would wait for the next message: demand again until the reply has left.
                for (int i = 0; i < 1000 && conn.isOpen() && conn.hasBufferedData(); i++) {
                    LockSupport.parkNanos(1000000);
                    onWriteDemand(conn);
                }
            }
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata frame) {
            pings.incrementAndGet();
            super.onWebsocketPing(conn, frame);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    private synchronized JsonObject answer(WebSocket conn, JsonObject msg) {
        String action = msg.get("action").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("action", action);
        JsonObject p = msg.has("problem_id") ? problems.get(msg.get("problem_id").getAsInt()) : null;
        if (msg.has("problem_id") && p == null) {
            reply.addProperty("error", "No problem " + msg.get("problem_id"));
            return reply;
        }
        switch (action) {
            case "problemsets":
                JsonArray list = new JsonArray();
                for (JsonElement s : sets) {
                    JsonObject set = s.getAsJsonObject().deepCopy();
                    set.remove("type");
                    list.add(set);
                }
                reply.add("problemsets", list);
                reply.add("ratings", ratings(user.getAsJsonArray("ratings")));
                reply.addProperty("current", currentSet);
                break;
            case "select":
                int id = msg.get("problem_set_id").getAsInt();
                JsonObject set = findSet(id);
                if (set == null || !set.get("isleaf").getAsBoolean()) {
                    reply.addProperty("error", "No problem set " + id);
                } else {
                    currentSet = id;
                    reply.addProperty("problem_set_id", id);
                    reply.addProperty("name", set.get("name").getAsString());
                }
                break;
            case "next":
                if (unfinished != null) {
                    reply.addProperty("action", "unsolved");
                    reply.addProperty("problem_id", unfinished);
                } else {
                    serveNext(reply);
                }
                break;
            case "resume":
                if (unfinished == null) {
                    reply.addProperty("error", "No unfinished problem");
                } else {
                    reply.add("problem", record(problems.get(unfinished), unfinishedSet));
                }
                break;
            case "abandon":
                if (unfinished != null) {
                    addResult(problems.get(unfinished), unfinishedSet, false, 0, 0, null);
                }
                serveNext(reply);
                break;
            case "load":
                reply.add("problem", record(p, currentSet));
                break;
            case "result":
                int setId = msg.has("problem_set_id") && stats(p.getAsJsonArray("ratings"), msg.get("problem_set_id").getAsInt()) != null
                        ? msg.get("problem_set_id").getAsInt() : currentSet;
                if (stats(p.getAsJsonArray("ratings"), setId) == null) {
                    reply.addProperty("error", "Problem " + p.get("id") + " is not in problem set " + setId);
                    break;
                }
                JsonObject r = addResult(p, setId, msg.get("correct").getAsBoolean(), msg.get("seconds").getAsInt(),
                        msg.has("seconds_first") ? msg.get("seconds_first").getAsInt() : 0,
                        msg.has("wrong_move") && !msg.get("wrong_move").isJsonNull() ? msg.get("wrong_move").getAsString() : null);
                reply.addProperty("problem_id", p.get("id").getAsInt());
                reply.addProperty("problem_set_id", setId);
                reply.addProperty("user_rating", r.get("user_rating").getAsDouble());
                reply.addProperty("user_rating_change", r.get("rating_change").getAsDouble());
                reply.addProperty("problem_rating", r.get("problem_rating").getAsDouble());
                reply.addProperty("problem_rating_change", -r.get("rating_change").getAsDouble());
                reply.add("ratings", ratings(user.getAsJsonArray("ratings")));
                break;
            case "info":
                reply.addProperty("problem_id", p.get("id").getAsInt());
                reply.add("comments", p.get("comments"));
                reply.add("history", history(p, sessionOffset(conn)));
                reply.add("mistakes", mistakes(p));
                reply.add("tags", tags(p));
                reply.addProperty("quality", p.get("quality").getAsDouble());
                break;
            case "vote_tag":
                for (JsonElement t : p.getAsJsonArray("tags")) {
                    JsonObject tag = t.getAsJsonObject();
                    if (tag.get("name").getAsString().equals(msg.get("tag").getAsString()) && status(tag) != 4) {
                        int old = tag.has("vote") ? tag.get("vote").getAsInt() : 0;
                        int vote = Integer.signum(msg.get("vote").getAsInt());
                        tag.addProperty("for", tag.get("for").getAsInt() - (old > 0 ? 1 : 0) + (vote > 0 ? 1 : 0));
                        tag.addProperty("against", tag.get("against").getAsInt() - (old < 0 ? 1 : 0) + (vote < 0 ? 1 : 0));
                        tag.addProperty("vote", vote);
                    }
                }
                reply.addProperty("problem_id", p.get("id").getAsInt());
                reply.add("tags", tags(p));
                break;
            case "rate":
                int rating = msg.get("rating").getAsInt();
                double q = p.get("quality").getAsDouble();
                int n = p.get("quality_votes").getAsInt();
                Integer old = qualityVotes.put(p.get("id").getAsInt(), rating);
                q = old == null ? (q * n + rating) / (n + 1) : (q * n - old + rating) / n;
                p.addProperty("quality", Math.round(q * 100) / 100.0);
                p.addProperty("quality_votes", old == null ? n + 1 : n);
                reply.addProperty("problem_id", p.get("id").getAsInt());
                reply.addProperty("quality", p.get("quality").getAsDouble());
                break;
            case "logout":
                sessions.remove((String) conn.getAttachment());
                conn.close();
                return null;
            default:
                reply.addProperty("error", "Unknown action " + action);
        }
        return reply;
    }

    /**
     * The problem of the current set that the user has tried least often; the data's order breaks
     * ties. It is unfinished until its result comes.
     */
    private void serveNext(JsonObject reply) {
        JsonObject best = null;
        int bestCount = 0;
        for (JsonObject p : problems.values()) {
            if (stats(p.getAsJsonArray("ratings"), currentSet) == null) {
                continue;
            }
            int count = 0;
            for (JsonObject r : results) {
                if (r.get("problem_id").getAsInt() == p.get("id").getAsInt()) {
                    count++;
                }
            }
            if (best == null || count < bestCount) {
                best = p;
                bestCount = count;
            }
        }
        reply.addProperty("action", "next");
        if (best == null) {
            reply.addProperty("error", "No problems in " + setName(currentSet));
            return;
        }
        unfinished = best.get("id").getAsInt();
        unfinishedSet = currentSet;
        reply.add("problem", record(best, currentSet));
    }

    /**
     * Elo on both ratings: the user's gains what the problem's loses.
     */
    private JsonObject addResult(JsonObject p, int set, boolean correct, int seconds, int secondsFirst, String wrongMove) {
        JsonObject us = stats(user.getAsJsonArray("ratings"), set);
        JsonObject ps = stats(p.getAsJsonArray("ratings"), set);
        double userRating = us.get("rating").getAsDouble();
        double problemRating = ps.get("rating").getAsDouble();
        double expected = 1 / (1 + Math.pow(10, (problemRating - userRating) / 400));
        double change = Math.round(K * ((correct ? 1 : 0) - expected) * 10) / 10.0;
        for (JsonObject s : new JsonObject[] {us, ps}) {
            s.addProperty("attempts", s.get("attempts").getAsInt() + 1);
            s.addProperty("correct", s.get("correct").getAsInt() + (correct ? 1 : 0));
            s.addProperty("seconds", s.get("seconds").getAsInt() + seconds);
        }
        us.addProperty("rating", Math.round((userRating + change) * 10) / 10.0);
        ps.addProperty("rating", Math.round((problemRating - change) * 10) / 10.0);
        if (wrongMove != null) {
            JsonObject mistake = null;
            for (JsonElement m : p.getAsJsonArray("mistakes")) {
                if (m.getAsJsonObject().get("move").getAsString().equals(wrongMove)) {
                    mistake = m.getAsJsonObject();
                }
            }
            if (mistake == null) {
                mistake = new JsonObject();
                mistake.addProperty("move", wrongMove);
                mistake.addProperty("blitz", 0);
                mistake.addProperty("standard", 0);
                p.getAsJsonArray("mistakes").add(mistake);
            }
            String type = findSet(set).get("type").getAsString();
            mistake.addProperty(type, mistake.get(type).getAsInt() + 1);
        }
        JsonObject r = new JsonObject();
        r.addProperty("problem_id", p.get("id").getAsInt());
        r.addProperty("set", set);
        r.addProperty("time", System.currentTimeMillis());
        r.addProperty("correct", correct);
        r.addProperty("seconds", seconds);
        r.addProperty("seconds_after_first", Math.max(0, seconds - secondsFirst));
        r.addProperty("rating_change", change);
        r.addProperty("user_rating", us.get("rating").getAsDouble());
        r.addProperty("problem_rating", ps.get("rating").getAsDouble());
        r.add("wrong_move", wrongMove == null ? JsonNull.INSTANCE : new JsonPrimitive(wrongMove));
        results.addFirst(r);
        if (unfinished != null && unfinished == p.get("id").getAsInt()) {
            unfinished = null;
        }
        return r;
    }

    /**
     * The problem as the client reads it; keys the data lacks stay out.
     */
    private JsonObject record(JsonObject p, int set) {
        JsonObject r = new JsonObject();
        r.addProperty("problem_id", p.get("id").getAsInt());
        r.addProperty("problemSet", set);
        r.add("tags", tags(p));
        r.add("ratings", ratings(p.getAsJsonArray("ratings")));
        for (String key : new String[] {"position", "first_move", "moves", "quality"}) {
            if (p.has(key)) {
                r.add(key, p.get(key));
            }
        }
        return r;
    }

    private JsonArray ratings(JsonArray stats) {
        JsonArray list = new JsonArray();
        for (JsonElement e : stats) {
            JsonObject s = e.getAsJsonObject();
            JsonObject r = new JsonObject();
            r.addProperty("rating", s.get("rating").getAsDouble());
            r.addProperty("attempts", s.get("attempts").getAsInt());
            r.addProperty("correct", s.get("correct").getAsInt());
            r.addProperty("problem_set_id", s.get("set").getAsInt());
            r.addProperty("problem_set_name", setName(s.get("set").getAsInt()));
            r.addProperty("av_seconds", averageSeconds(s));
            list.add(r);
        }
        return list;
    }

    private JsonArray tags(JsonObject p) {
        JsonArray list = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("tags")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject r = new JsonObject();
            r.addProperty("tag_name", t.get("name").getAsString());
            r.addProperty("for_votes", t.get("for").getAsInt());
            r.addProperty("against_votes", t.get("against").getAsInt());
            r.addProperty("category_id", t.get("category").getAsInt());
            r.addProperty("tag_user", -1);
            r.add("sugg_move", JsonNull.INSTANCE);
            r.addProperty("vote_status", status(t));
            list.add(r);
        }
        return list;
    }

    /**
     * 4 decided, 1 voted by the user and still open, 0 not voted.
     */
    private static int status(JsonObject tag) {
        if (Math.abs(tag.get("for").getAsInt() - tag.get("against").getAsInt()) >= DECIDED) {
            return 4;
        }
        return tag.has("vote") && tag.get("vote").getAsInt() != 0 ? 1 : 0;
    }

    private JsonArray mistakes(JsonObject p) {
        JsonArray list = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("mistakes")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("total", m.get("blitz").getAsInt() + m.get("standard").getAsInt());
            list.add(m);
        }
        return list;
    }

    /**
     * The user's results for this problem, newest first.
     */
    private JsonArray history(JsonObject p, int offset) {
        JsonArray list = new JsonArray();
        for (JsonObject r : results) {
            if (r.get("problem_id").getAsInt() == p.get("id").getAsInt()) {
                JsonObject h = new JsonObject();
                h.addProperty("time", formatTime(r.get("time").getAsLong(), offset));
                h.addProperty("seconds", r.get("seconds").getAsInt());
                h.addProperty("correct", r.get("correct").getAsBoolean());
                h.addProperty("rating_change", r.get("rating_change").getAsDouble());
                h.add("wrong_move", r.get("wrong_move"));
                list.add(h);
            }
        }
        return list;
    }

    private int sessionOffset(WebSocket conn) {
        Integer offset = sessions.get((String) conn.getAttachment());
        return offset == null ? 0 : offset;
    }

    private static JsonObject stats(JsonArray list, int set) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("set").getAsInt() == set) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static double averageSeconds(JsonObject stats) {
        int attempts = stats.get("attempts").getAsInt();
        return attempts == 0 ? 0 : Math.round(10.0 * stats.get("seconds").getAsInt() / attempts) / 10.0;
    }

    private JsonObject findSet(int id) {
        for (JsonElement s : sets) {
            if (s.getAsJsonObject().get("id").getAsInt() == id) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    private String setName(int id) {
        JsonObject set = findSet(id);
        return set == null ? "" : set.get("name").getAsString();
    }
}
