/*
 * Connects the problem trainer to its server. login posts the credentials over HTTP and reads the
 * socket address from the JSON reply. Every later operation builds a JSON request with request and
 * put and sends it with send, together with the session cookie. Replies come through
 * socketCallback, move to the UI thread and are routed by onReply, on their action, to the
 * inherited notify and dispatch methods. An error reply, a malformed reply or a request that could
 * not be sent goes to fail. problemHandler and resultProblem hold whoever waits on a load or
 * result reply.
 */
package brisaren.ru.ctempo;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.puzzle.Problem;
import app.puzzle.ProblemSet;
import app.puzzle.PropertyListener.Property;
import app.tools.HttpRequestTask;
import app.tools.ProxyHelper;
import app.tools.ProxyInfo;
import app.tools.TimeZoneOffset;
import brisaren.ru.ctempoapp.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game server's presenter. It logs in over HTTP (the session cookie stays in
 * ProblemPresenter's CookieManager) and then speaks JSON with the server over the socket that the
 * login names: each request {"action": ...} is answered by one reply with the same action, or
 * with "error". Replies reach the listeners on the UI thread.
 */
public class TacticPresenter extends BaseAnalysisController {
    private static final String TAG = TacticPresenter.class.getName();

    /**
     * A board inside a comment: [board fen="FEN" reversed]moves[/board], "reversed" optional.
     */
    private static final Pattern BOARD = Pattern.compile("\\[board fen=\"([^\"]*)\"( reversed)?\\](.*?)\\[/board\\]", Pattern.DOTALL);

    /**
     * Kept so that setCredentials can tell whether they changed; they are null until set, and
     * encode sends null as empty.
     */
    private String login = null, password = null;
    /**
     * Set to true only by the problemsets reply in onReply; setCredentials and release reset it.
     */
    private boolean loggedIn = false;
    /**
     * The socket address from the login reply; while it is null, send fails every request.
     */
    private String socketUrl = null;
    // waits for the problem asked for by loadProblem
    private ProblemHandler problemHandler = null;
    // waits for the answer to its result
    private Problem resultProblem = null;

    /**
     * Whatever thread the socket task calls back on, onReply, the listeners and the shared fields
     * are all handled on the UI thread.
     */
    private final ResultCallback socketCallback = new ResultCallback() {
        @Override
        public void onResult(final String result, Object data) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onReply(result);
                }
            });
        }
    };

    public TacticPresenter(Activity activity) {
        super(activity);
    }

    /**
     * The server's HTTP address: the server_url preference, else its loopback default.
     */
    private String getServerUrl() {
        // Read on each call, so a changed preference applies to the next login and the next cookie
        // lookup.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(
                activity.getString(R.string.pref_key_server_url), activity.getString(R.string.pref_default_server_url));
    }

    /**
     * Other credentials than the last ones end the login.
     */
    public void setCredentials(String login, String password) {
        // TextUtils.equals treats two nulls as equal, so setting the same credentials again keeps
        // the current session.
        if (!TextUtils.equals(login, this.login) || !TextUtils.equals(password, this.password)) {
            loggedIn = false;
            ready = false;
        }
        this.login = login;
        this.password = password;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isReadyForProblems() {
        return loggedIn && ready;
    }

    /**
     * Logs in, then loads the problem sets and the user's rating in each, and reports
     * onProgress(true, 0); without an answer from the server onProgress(false, 1), refused
     * onProgress(false, HTTP status), any other failure onProgress(false, 0).
     */
    public void login() {
        // Each form field is URL-encoded, so credentials containing '&' or '=' cannot break the
        // form body.
        String data = "login=" + encode(login) + "&password=" + encode(password)
                + "&tz=" + encode(TimeZoneOffset.getUtcOffset());
        HttpRequestTask.postWithHeaders(activity, getServerUrl() + "/login", data,
                new String[] {"Content-Type:application/x-www-form-urlencoded"},
                new app.tools.ResultCallback<String>() {
                    @Override
                    public void onResult(int code, String body) {
                        // A status of 0 means no answer came and is reported as 1; a refusal such
                        // as 403 is reported with its own status.
                        if (code != 200) {
                            notifyProgress(false, code == 0 ? 1 : code);
                            return;
                        }
                        try {
                            // A body that is not a JSON object with a string "socket" ends the
                            // login with onProgress(false, 0).
                            socketUrl = new JSONObject(body).getString("socket");
                        } catch (JSONException | NullPointerException e) {
                            notifyProgress(false, 0);
                            return;
                        }
                        // Proxy settings are set on SocketRequestTask at each login, before the
                        // first socket request; without a proxy, host is null and port -1.
                        ProxyInfo proxy = ProxyHelper.getProxy(activity);
                        SocketRequestTask.setProxyHost(proxy == null ? null : proxy.host);
                        SocketRequestTask.setProxyPort(proxy == null ? -1 : proxy.port);
                        // The login completes only when the problemsets reply reaches onReply. If
                        // this send fails, fail has already reported progress 0, and
                        // onProgress(false, 1) follows as well.
                        if (!send(request("problemsets"))) {
                            notifyProgress(false, 1);
                        }
                    }

                    // Partial data is not used; only the complete body in onResult matters.
                    @Override
                    public void onData(String data) {
                    }
                });
    }

    private static String encode(String s) {
        try {
            // A null value is sent as empty; UTF-8 is always supported, so the checked exception
            // is only rethrown unchecked.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void start() {
        // Logs in only while no session exists and a login name is set, so a failed login is tried
        // again on the next start.
        if (!loggedIn && !TextUtils.isEmpty(login)) {
            login();
        }
    }

    @Override
    public void stop() {
        // Stopping ends the server session through release.
        release();
    }

    /**
     * Selects the problem set with this name; onMessage(true, name) when the server took it.
     */
    @Override
    public void loadPosition(String name) {
        // getProblemSetId is inherited; the reply's problem_set_id becomes selectedIndex in
        // onReply.
        JSONObject message = request("select");
        put(message, "problem_set_id", getProblemSetId(name));
        send(message);
    }

    public void requestNextProblem() {
        // The problem comes back through onReply's next case and goes to dispatchProblem without a
        // handler.
        send(request("next"));
    }

    public void resumeProblem() {
        send(request("resume"));
    }

    /**
     * The unfinished problem counts as failed; the next problem follows.
     */
    public void abandonProblem() {
        send(request("abandon"));
    }

    /**
     * The server keeps the unfinished problem and asks again on the next request.
     */
    public void cancelResume() {
    }

    @Override
    public void loadProblem(int id, ProblemHandler handler) {
        // Only one load is tracked: a second call before the reply replaces the handler, and the
        // first load reply to arrive consumes it.
        problemHandler = handler;
        JSONObject message = request("load");
        put(message, "problem_id", id);
        send(message);
    }

    /**
     * Sends the finished problem's result; the answer gives its user and problem ratings
     * (setUserRating, updateRating), then onBusyChanged(true); a failure onBusyChanged(false).
     */
    @Override
    public void displayProblem(Problem problem) {
        // Kept until a result reply with the same problem id arrives; onReply ignores replies for
        // other ids.
        resultProblem = problem;
        JSONObject message = request("result");
        put(message, "problem_id", problem.getProblemId());
        put(message, "problem_set_id", problem.getIndex());
        put(message, "correct", problem.isCorrect());
        put(message, "gave_up", problem.isGivenUp());
        put(message, "seconds", problem.getSeconds());
        put(message, "mistakes", problem.getMistakes());
        // finishIncorrect keeps the move played as the problem's answer
        if (!problem.isCorrect() && !problem.isGivenUp()) {
            put(message, "wrong_move", problem.getAnswer());
        }
        // Only a ProblemItem has getDifficulty; the int cast drops any fraction, so 4.9 gives 4.
        if (problem instanceof ProblemItem) {
            put(message, "seconds_first", (int) ((ProblemItem) problem).getDifficulty());
        }
        send(message);
    }

    /**
     * Fetches the finished problem's comments, mistakes, tags, quality and history for its
     * property listeners.
     */
    @Override
    public void onResultAdded(ProblemItem result) {
        JSONObject message = request("info");
        put(message, "problem_id", result.getProblemId());
        send(message);
    }

    @Override
    public void onResultChanged(ProblemItem result) {
        // a problem that loaded is the one being solved
        if (result != null) {
            result.setActive(result.getAnswer() == null);
        }
    }

    @Override
    public void applyResult(ProblemItem result) {
        // the ratings arrive with the answer to displayProblem's result
    }

    /**
     * The tag vote (+1 for, -1 against).
     */
    @Override
    public void voteTag(Context context, int problemId, Tag tag, int vote) {
        JSONObject message = request("vote_tag");
        put(message, "problem_id", problemId);
        put(message, "tag", tag.getName());
        put(message, "vote", vote);
        send(message);
    }

    /**
     * The quality rating of a problem, 1 to 5.
     */
    @Override
    public void rateProblem(Context context, int problemId, int rating) {
        JSONObject message = request("rate");
        put(message, "problem_id", problemId);
        put(message, "rating", rating);
        send(message);
    }

    /**
     * Splits a comment into its text (onMessage) and its boards (onMoveFound(fen, moves,
     * reversed)), in their order.
     */
    @Override
    public void requestAnalysis(String text, EngineListener listener) {
        // For "a [board fen=\"F\"]e4[/board] b" the listener gets onMessage("a "), then
        // onMoveFound("F", "e4", false), then onMessage(" b").
        Matcher m = BOARD.matcher(text);
        int start = 0;
        // Text between boards and after the last one goes to onMessage. Empty text gives no calls,
        // and text without boards gives a single onMessage.
        while (m.find()) {
            if (m.start() > start) {
                listener.onMessage(text.substring(start, m.start()));
            }
            // Group 2 is present only when " reversed" follows the FEN; group 3 is the raw move
            // text and may be empty.
            listener.onMoveFound(m.group(1), m.group(3), m.group(2) != null);
            start = m.end();
        }
        if (start < text.length()) {
            listener.onMessage(text.substring(start));
        }
    }

    /**
     * Logs out: the server closes the socket.
     */
    @Override
    public void release() {
        // Logout is sent without a callback, so no reply reaches onReply; the local flags are
        // reset even when nothing was sent.
        if (loggedIn && socketUrl != null) {
            SocketRequestTask.sendRequestKeyedSimple(socketUrl, request("logout").toString());
        }
        loggedIn = false;
        ready = false;
    }

    /**
     * The key of the problem record's tags, which ProblemItem reads.
     */
    @Override
    public String getTagsKey() {
        return "tags";
    }

    /**
     * The key of the problem record's first move, which ProblemItem reads.
     */
    @Override
    public String getFirstMoveKey() {
        return "first_move";
    }

    // ---- socket traffic

    private static JSONObject request(String action) {
        // Every message starts with its action, which the server echoes so that onReply and fail
        // can route the answer.
        JSONObject message = new JSONObject();
        put(message, "action", action);
        return message;
    }

    /**
     * JSONObject.put declares a checked JSONException; it is rethrown unchecked so that the
     * request builders need no try blocks.
     */
    private static void put(JSONObject message, String key, Object value) {
        try {
            message.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends over the socket with the session cookie; a request that could not be sent fails as
     * its action does.
     */
    private boolean send(JSONObject message) {
        // A null socketUrl (before login) counts as not sent; the cookie is looked up again for
        // each request.
        boolean sent = socketUrl != null && SocketRequestTask.sendRequestWithData(socketUrl, message.toString(),
                socketCallback, null, "header:Cookie", getCookie());
        if (!sent) {
            // The failure is reported at once on the caller's thread, along the same path as an
            // error reply from the server.
            fail(message.optString("action"), activity.getString(R.string.no_connection_to_the_server));
        }
        return sent;
    }

    private String getCookie() {
        try {
            // Asks the default CookieHandler for the cookies of the server's root address; the
            // returned map holds them under "Cookie".
            Map<String, List<String>> headers = CookieHandler.getDefault().get(
                    URI.create(getServerUrl() + "/"), new HashMap<String, List<String>>());
            List<String> cookies = headers.get("Cookie");
            // Several cookies are joined into one header, such as "a=1; b=2"; no cookies, or an
            // IOException, give an empty header.
            return cookies == null ? "" : TextUtils.join("; ", cookies);
        } catch (IOException e) {
            return "";
        }
    }

    private void fail(String action, String reason) {
        Log.v(TAG, action + ": " + reason);
        // Each action fails the way its listeners expect: progress for the login, a message for a
        // set choice, a null problem for problem requests, and busy false for a result. Any other
        // action is only logged.
        switch (action) {
            case "problemsets":
                notifyProgress(false, 0);
                break;
            case "select":
                notifyMessage(false, reason);
                break;
            case "next":
            case "resume":
            case "abandon":
                dispatchProblem(null, null);
                break;
            case "load":
                // The handler is cleared before dispatch, so a late reply for the same load cannot
                // reach it again.
                ProblemHandler handler = problemHandler;
                problemHandler = null;
                dispatchProblem(null, handler);
                break;
            case "result":
                notifyBusyChanged(false);
                break;
            default:
                break;
        }
    }

    private void onReply(String text) {
        // Stays empty if the text is not JSON or has no action, in which case fail only logs it.
        String action = "";
        try {
            JSONObject reply = new JSONObject(text);
            action = reply.getString("action");
            // Any reply with an "error" key fails its action, whatever else it contains.
            if (reply.has("error")) {
                fail(action, reply.getString("error"));
                return;
            }
            switch (action) {
                case "problemsets":
                    // The list is rebuilt from scratch on each problemsets reply.
                    problemSets.clear();
                    JSONArray sets = reply.getJSONArray("problemsets");
                    for (int i = 0; i < sets.length(); i++) {
                        JSONObject set = sets.getJSONObject(i);
                        problemSets.add(new ProblemSet(set.getInt("id"), set.getInt("level"), set.getBoolean("isleaf"), set.getString("name")));
                    }
                    ratings = new RatingsList(reply.getJSONArray("ratings"));
                    // -1 when the server names no current set.
                    selectedIndex = reply.optInt("current", -1);
                    // The only place where the session becomes logged in and ready.
                    loggedIn = true;
                    ready = true;
                    notifyProgress(true, 0);
                    // The main screen shows the current set and the user's rating in it.
                    notifyMessage(true, getCurrentProblemSet());
                    break;
                case "select":
                    selectedIndex = reply.getInt("problem_set_id");
                    notifyMessage(true, reply.getString("name"));
                    break;
                case "unsolved":
                    notifyUnsolvedProblem();
                    break;
                case "next":
                case "resume":
                    // next and resume have no waiting handler; only load delivers to the handler
                    // that loadProblem saved.
                    dispatchProblem(new ProblemItem(reply.getJSONObject("problem").toString()), null);
                    break;
                case "load":
                    ProblemHandler handler = problemHandler;
                    problemHandler = null;
                    dispatchProblem(new ProblemItem(reply.getJSONObject("problem").toString()), handler);
                    break;
                case "result":
                    Problem problem = resultProblem;
                    // A reply for another problem, or one that arrives with nothing waiting, is
                    // ignored, and resultProblem stays set.
                    if (problem == null || problem.getProblemId() != reply.getInt("problem_id")) {
                        break;
                    }
                    resultProblem = null;
                    problem.setUserRating(reply.getDouble("user_rating"), reply.getDouble("user_rating_change"));
                    problem.updateRating(reply.getDouble("problem_rating"), reply.getDouble("problem_rating_change"), reply.getInt("problem_set_id"));
                    problem.setActive(false);
                    ratings = new RatingsList(reply.getJSONArray("ratings"));
                    notifyBusyChanged(true);
                    break;
                case "info":
                    int id = reply.getInt("problem_id");
                    // Five properties go out in this order. A missing field stops the rest, and an
                    // info failure is only logged by fail.
                    notifyProperty(id, Property.pcComments, parseComments(reply.getJSONArray("comments")));
                    notifyProperty(id, Property.pcMistakes, parseMistakes(reply.getJSONArray("mistakes")));
                    notifyProperty(id, Property.pcTags, parseTags(reply.getJSONArray("tags")));
                    notifyProperty(id, Property.pcQuality, reply.getDouble("quality"));
                    notifyProperty(id, Property.pcHistory, parseHistory(reply.getJSONArray("history")));
                    break;
                case "vote_tag":
                    // Vote and rate replies refresh only the property they change.
                    notifyProperty(reply.getInt("problem_id"), Property.pcTags, parseTags(reply.getJSONArray("tags")));
                    break;
                case "rate":
                    notifyProperty(reply.getInt("problem_id"), Property.pcQuality, reply.getDouble("quality"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // Also catches a missing field in a known action, which then fails the same way as an
            // error reply.
            fail(action, e.toString());
        }
    }

    private static ArrayList<Tag> parseTags(JSONArray array) throws JSONException {
        ArrayList<Tag> tags = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A missing or JSON-null sugg_move becomes Java null rather than the string "null".
            Tag tag = new Tag(o.getString("tag_name"), o.getInt("for_votes"), o.getInt("against_votes"), o.getInt("category_id"), o.getInt("tag_user"), o.isNull("sugg_move") ? null : o.getString("sugg_move"));
            // vote_status is 0 when absent.
            tag.setVoteStatus(o.optInt("vote_status", 0));
            tags.add(tag);
        }
        return tags;
    }

    private static ArrayList<ItemInfo> parseComments(JSONArray array) throws JSONException {
        ArrayList<ItemInfo> comments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // rating is optional; optString gives an empty string when it is missing.
            comments.add(new ItemInfo(o.getString("author"), o.getString("date"), o.optString("rating"), o.getString("text")));
        }
        return comments;
    }

    private static ArrayList<Mistake> parseMistakes(JSONArray array) throws JSONException {
        ArrayList<Mistake> mistakes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            mistakes.add(new Mistake(o.getString("move"), o.getString("total"), o.getString("blitz"), o.getString("standard")));
        }
        return mistakes;
    }

    /**
     * The user's results for the problem: the time to solve as the move, correct as enabled, the
     * rating change as the score, the date as the label and the wrong move as the info.
     */
    private static ArrayList<AnalysisResult> parseHistory(JSONArray array) throws JSONException {
        ArrayList<AnalysisResult> history = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            int seconds = o.getInt("seconds");
            // Seconds become m:ss, so 125 gives "2:05"; a missing or null wrong_move becomes an
            // empty string.
            history.add(new AnalysisResult(String.format("%d:%02d", seconds / 60, seconds % 60), o.getBoolean("correct"),
                    o.getDouble("rating_change"), o.getString("time"), seconds, o.isNull("wrong_move") ? "" : o.getString("wrong_move")));
        }
        return history;
    }
}
