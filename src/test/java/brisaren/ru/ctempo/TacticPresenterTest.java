/*
 * Tests TacticPresenter against a local GameServer with a bare Robolectric Activity as its
 * context; each test gets a fresh server and presenter. Listener callbacks are recorded as strings
 * in events. Each step calls a presenter method, then awaits a specific event string while pumping
 * the main looper, so replies posted to the UI thread are seen as they arrive. The helpers login,
 * next and solvedAndSent chain the common steps: log in, load the next problem, finish and send
 * it. Some checks also read data through HttpRequestTask, property listeners or an EngineListener
 * directly.
 */
package brisaren.ru.ctempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.puzzle.Problem;
import app.puzzle.ProblemListener;
import app.puzzle.ProblemPresenter;
import app.puzzle.PropertyListener;
import app.tools.HttpRequestTask;
import app.tools.ResultCallback;
import brisaren.ru.chessboard.Piece;
import brisaren.ru.chessboard.Move;
import brisaren.ru.ctempoapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import standin.GameServer;

/**
 * Drives TacticPresenter as MainActivity and the info fragments do, against the game server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TacticPresenterTest {
    private GameServer server;
    private Activity activity;
    private TacticPresenter presenter;
    /**
     * Shared by the listener and await: await removes the entry it waits for, so an event must
     * happen again before it can be awaited a second time.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The problem from the latest onProblemLoaded, read by next() and resume checks.
     */
    private Problem loaded;

    /**
     * Records only the callbacks the tests wait on, in forms such as "progress true 0" or "message
     * false No problem set 10"; onReset and onEnabledChanged are ignored.
     */
    private final ProblemListener listener = new ProblemListener() {
        public void onProblemLoaded(Problem p) { loaded = p; events.add("loaded"); }
        public void onBusyChanged(boolean busy) { events.add("busy " + busy); }
        public void onReset() { }
        public void onProgress(boolean clear, int p) { events.add("progress " + clear + " " + p); }
        public void onEnabledChanged(boolean enabled) { }
        public void onMessage(boolean ok, String message) { events.add("message " + ok + " " + message); }
        public void onUnsolvedProblem() { events.add("unsolved"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new GameServer(0);
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server URL is stored before the presenter is created, and commit() makes the write
        // finish first.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_key_server_url), server.getUrl()).commit();
        presenter = new TacticPresenter(activity);
        // A static field, so each test replaces the presenter left by the previous one.
        EngineHolder.engine = presenter;
        presenter.setListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even after a test has already released the presenter and stopped the server, so
        // both calls must tolerate being repeated.
        presenter.release();
        server.stop();
    }

    /** Runs the UI thread until the event comes, and takes it. */
    private void await(String event) throws InterruptedException {
        // Up to 2000 rounds of idling and 10 ms sleeps, so at least 20 seconds. remove() takes
        // only the first matching entry, and the assertion message lists every event seen.
        for (int i = 0; i < 2000 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited for " + event + ", got " + events, events.remove(event));
    }

    private void login() throws InterruptedException {
        presenter.setCredentials("tester", "secret");
        presenter.login();
        // A successful login shows as progress true with code 0; failures report progress false
        // with a nonzero code.
        await("progress true 0");
    }

    private ProblemItem next() throws InterruptedException {
        presenter.requestNextProblem();
        await("loaded");
        return (ProblemItem) loaded;
    }

    @Test
    public void loginGoodWrongAndWithoutServer() throws Exception {
        presenter.setCredentials("tester", "wrong");
        presenter.login();
        // A rejected password ends with code 401 and leaves the presenter logged out.
        await("progress false 401");
        assertFalse(presenter.isLoggedIn());

        login();
        assertTrue(presenter.isLoggedIn());
        assertTrue(presenter.isReadyForProblems());

        // With the presenter released and the server stopped, the same credentials end with code 1
        // instead.
        presenter.release();
        server.stop();
        presenter.setCredentials("tester", "secret");
        presenter.login();
        await("progress false 1");
        assertFalse(presenter.isLoggedIn());
        // a socket address that no connection can be made for sends nothing
        assertFalse(SocketRequestTask.sendRequest("ws://127.0.0.1:" + server.getPort() + " /", null));
    }

    @Test
    public void problemSetsListedAndSelected() throws Exception {
        login();
        // Names keep the server's order, and after login the first set, Blitz, is current.
        assertEquals(Arrays.asList("Blitz", "Standard", "Mates"), presenter.getProblemSetNames());
        assertEquals("Blitz", presenter.getCurrentProblemSet());

        // Switching sets by name succeeds with a message carrying the set name; its rating is then
        // readable by that name.
        presenter.loadPosition("Mates");
        await("message true Mates");
        assertEquals("Mates", presenter.getCurrentProblemSet());
        assertEquals(1600.0, presenter.getProblemSetRating("Mates"), 0);

        presenter.loadPosition("Tactics");
        // An unknown set name fails with a message and leaves the current set unchanged.
        await("message false No problem set 10");
        assertEquals("Mates", presenter.getCurrentProblemSet());
    }

    @Test
    public void nextProblemArrivesWithItsTreeAndAMalformedOneWithAnAnswer() throws Exception {
        login();
        ProblemItem problem = next();
        // A normally served problem has no answer text.
        assertNull(problem.getAnswer());
        assertEquals(101, problem.getProblemId());
        Move first = problem.getBoard().get(0);
        assertEquals("b6b2", first.getCoordinateNotation());
        // getPlayerColor is the solver's side, to move after the first move
        assertEquals(Piece.Color.WHITE, problem.getPlayerColor());
        // the main line, then the variations beside its first move
        Move main = first.getChild(0);
        assertEquals("d2d8", main.getCoordinateNotation());
        assertEquals("c8d8", main.getFirstChild().getCoordinateNotation());
        assertEquals("d1d8", main.getFirstChild().getFirstChild().getCoordinateNotation());
        // After the main line at index 0 come the variations, so the first move has three children
        // and the last variation is at index 2.
        assertEquals(3, first.getChildren().size());
        Move alt = first.getChild(2);
        assertEquals("d2b2", alt.getCoordinateNotation());
        // The variation's text comes back on two levels: "ALT" after the move itself and "ALT mate
        // 10" on its list of replies; the other variation has no post-comment.
        assertEquals("ALT", alt.getPostComment());
        assertEquals("ALT mate 10", alt.getChildren().getComment());
        assertNull(first.getChild(1).getPostComment());

        final Problem[] handled = new Problem[1];
        // loadProblem answers through the handler, not the listener, so the test records its own
        // event to await.
        presenter.loadProblem(199, new ProblemPresenter.ProblemHandler() {
            @Override
            public void handleProblem(Problem p) {
                handled[0] = p;
                events.add("handled");
            }
        });
        await("handled");
        // Problem 199 comes back with an answer containing "position" and no moves at all.
        assertTrue(handled[0].getAnswer().contains("position"));
        assertEquals(0, handled[0].getBoard().size());
    }

    /** Logs in, takes the next problem and sends it as solved in millis. */
    private ProblemItem solvedAndSent(long millis) throws InterruptedException {
        login();
        ProblemItem problem = next();
        // The result reaches the server through displayProblem of the finished problem. Callers
        // read the new ratings right after "busy true", so they rely on the ratings already being
        // set when that event arrives.
        problem.finishCorrect(millis);
        presenter.displayProblem(problem);
        await("busy true");
        return problem;
    }

    @Test
    public void resultsChangeRatingsAndShowInRecentProblems() throws Exception {
        ProblemItem solved = solvedAndSent(12000);
        // A solve lifts the user above 1500 and pulls the problem below 1420. The set's rating
        // then equals the user's new rating.
        assertTrue(solved.getUserRating() > 1500 && solved.getUserRatingChange() > 0);
        assertTrue(solved.getProblemRating() < 1420 && solved.getProblemRatingChange() < 0);
        assertEquals(solved.getUserRating(), presenter.getProblemSetRating("Blitz"), 0);

        ProblemItem failed = next();
        assertEquals(102, failed.getProblemId());
        // After an incorrect finish, getAnswer returns the wrong move in coordinate form, here
        // "h5h6".
        failed.finishIncorrect(1, "h5h6", "Qh6", 5000);
        assertEquals("h5h6", failed.getAnswer());
        presenter.displayProblem(failed);
        await("busy true");
        // The failure lowers the user's rating below its value after the solve and raises the
        // problem's rating.
        assertTrue(failed.getUserRating() < solved.getUserRating() && failed.getUserRatingChange() < 0);
        assertTrue(failed.getProblemRatingChange() > 0);

        final String[] xml = new String[1];
        // Reads the history straight from the server over HTTP, without the presenter, to check
        // what was stored.
        HttpRequestTask.get(activity, server.getUrl() + "/requests/recentproblems.php?startIndex=0&results=20",
                new ResultCallback<String>() {
                    @Override
                    public void onData(String data) {
                        xml[0] = data;
                        events.add("history");
                    }
                });
        await("history");
        // Both sent results are counted. The user rating is matched as String.format prints it,
        // with one decimal.
        assertTrue(xml[0], xml[0].contains("totalRecords=\"2\""));
        assertTrue(xml[0].contains("<ProblemId>102</ProblemId>")
                && xml[0].contains(String.format("<UserRating>%.1f</UserRating>", failed.getUserRating()))
                && xml[0].contains("<Correct>0</Correct>") && xml[0].contains("<WrongMove>h5h6</WrongMove>"));
        // Newer results come first: problem 102 appears before 101.
        assertTrue(xml[0].indexOf("<ProblemId>101</ProblemId>") > xml[0].indexOf("<ProblemId>102</ProblemId>"));
    }

    @Test
    public void unfinishedProblemResumedThenAbandoned() throws Exception {
        login();
        assertEquals(101, next().getProblemId());
        // While problem 101 is unfinished, asking for another gives "unsolved" instead of loading
        // one. resumeProblem then reloads 101, and abandonProblem drops it and loads 102.
        presenter.requestNextProblem();
        await("unsolved");
        presenter.resumeProblem();
        await("loaded");
        assertEquals(101, loaded.getProblemId());

        presenter.requestNextProblem();
        await("unsolved");
        presenter.abandonProblem();
        await("loaded");
        assertEquals(102, loaded.getProblemId());
    }

    @Test
    public void problemPropertiesReachListenersAndVotesComeBackChanged() throws Exception {
        ProblemItem problem = solvedAndSent(9000);

        final Map<PropertyListener.Property, Object> got = new EnumMap<>(PropertyListener.Property.class);
        // Keeps the latest value for each property and records the property's name as an event.
        PropertyListener info = new PropertyListener() {
            @Override
            public void onPropertyChanged(Property property, Object data) {
                got.put(property, data);
                events.add(property.name());
                // as MainActivity does
                if (property == Property.pcHistory) {
                    ProblemPresenter.removePropertyListener(this);
                }
            }
        };
        // The listener is registered for problem 101. The test reads every property after
        // pcHistory arrives, so the others must arrive no later.
        ProblemPresenter.addPropertyListener(101, info);
        presenter.onResultAdded(problem);
        await("pcHistory");
        ArrayList<ItemInfo> comments = (ArrayList<ItemInfo>) got.get(PropertyListener.Property.pcComments);
        assertEquals("rookie", comments.get(0).getAuthor());
        assertEquals("1620", comments.get(0).getRating());
        Mistake mistake = ((ArrayList<Mistake>) got.get(PropertyListener.Property.pcMistakes)).get(0);
        assertEquals("e2e8", mistake.getMove());
        assertEquals("4", mistake.getTotal());
        assertEquals(4.2, (Double) got.get(PropertyListener.Property.pcQuality), 0);
        AnalysisResult result = ((ArrayList<AnalysisResult>) got.get(PropertyListener.Property.pcHistory)).get(0);
        assertTrue(result.isEnabled() && result.getScore() > 0);
        // The history entry shows the solving time as minutes and seconds: 9000 ms becomes "0:09".
        assertEquals("0:09", result.getMove());
        assertEquals(2, problem.getComments().size());

        // Clearing drops the earlier property events, so the awaits below can only be met by new
        // ones. The listener is re-added because it removed itself on pcHistory.
        events.clear();
        ProblemPresenter.addPropertyListener(101, info);
        Tag deflection = problem.getTag(1);
        // The tag starts with no vote (0). After voting 1 it comes back with status 1 and a total
        // of 3.
        assertEquals(0, deflection.getVoteStatus());
        presenter.voteTag(activity, 101, deflection, 1);
        await("pcTags");
        Tag voted = ((ArrayList<Tag>) got.get(PropertyListener.Property.pcTags)).get(1);
        assertEquals(3, voted.getTotal());
        assertEquals(1, voted.getVoteStatus());
        presenter.rateProblem(activity, 101, 5);
        await("pcQuality");
        // Rating the problem 5 moves its quality from 4.2 to 4.26.
        assertEquals(4.26, (Double) got.get(PropertyListener.Property.pcQuality), 0);
    }

    @Test
    public void commentSplitsIntoTextAndBoard() {
        final List<String> parts = new ArrayList<>();
        // The text outside the board block goes to onMessage. The block goes to onMoveFound with
        // its fen attribute, the move text before [/board], and reversed true because that word is
        // present. The assertion needs no await, so all three calls must happen before
        // requestAnalysis returns.
        presenter.requestAnalysis("Look: [board fen=\"8/8/8/8/8/8/8/K1k5 w - - 0 1\" reversed]1. Kb1[/board] and go on.",
                new BaseAnalysisController.EngineListener() {
                    @Override
                    public void onMoveFound(String fen, String moves, boolean reversed) {
                        parts.add(fen + "|" + moves + "|" + reversed);
                    }

                    @Override
                    public void onMessage(String message) {
                        parts.add(message);
                    }
                });
        assertEquals(Arrays.asList("Look: ", "8/8/8/8/8/8/8/K1k5 w - - 0 1|1. Kb1|true", " and go on."), parts);
    }
}
