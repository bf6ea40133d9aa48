/*
 * Drives MainActivity under Robolectric against a local GameServer, as a user would: the
 * first-start warning, login and problem sets, loading a problem and its opponent's first move,
 * solving by taps on the board, giving up, autoload, engine analysis and an engine error. setUp
 * starts a watchdog and the server and stores the server's URL in the preferences before any
 * activity exists. start builds MainActivity. tearDown finishes the activity, stops the server,
 * cancels the watchdog, and then fails the test if the watchdog ever fired. await runs the main
 * looper's queued work and sleeps in turns until a condition holds or about twenty seconds pass.
 */
package brisaren.ru.ctempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.engine.UciEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import brisaren.ru.chessboard.ChessBoard;
import brisaren.ru.chessboard.BoardControlFragment;
import brisaren.ru.chessboard.ChessBoardView;
import brisaren.ru.chessboard.Piece;
import brisaren.ru.ctempoapp.R;
import standin.GameServer;

/**
 * The main screen's jobs as a user does them, with the game server stand-in running: MainActivity
 * as the app starts it, taps on its buttons and its board.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first problem's position after the opponent's opening move, the black queen having taken
     * on b2, with white to solve.
     */
    private static final String AFTER_FIRST_MOVE = "2r3k1/5ppp/8/8/8/8/1q1RQPPP/3R2K1 w - - 0 2";

    private GameServer server;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Set when the watchdog had to interrupt the main thread: the screen froze. */
    private volatile boolean frozen;
    /**
     * A daemon timer thread, so the watchdog never keeps the test JVM alive on its own.
     */
    private final Timer watchdog = new Timer(true);

    @Before
    public void setUp() throws Exception {
        // UciEngine's waits end on an interrupt, so a frozen screen fails the test instead of
        // hanging the run.
        final Thread main = Thread.currentThread();
        // It fires first after 60 seconds and then every second, so a main thread that swallows
        // one interrupt is interrupted again.
        watchdog.schedule(new TimerTask() {
            public void run() {
                frozen = true;
                main.interrupt();
            }
        }, 60000, 1000);
        server = new GameServer(0);
        server.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so MainActivity reads the server's URL as soon as start
        // builds it.
        prefs.edit().putString(string(R.string.pref_key_server_url), server.getUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        try {
            // controller is null when a test never called start, and then there is no activity to
            // finish.
            if (controller != null) {
                activity.finish();
                controller.pause().stop().destroy();
            }
            server.stop();
        } finally {
            // The watchdog is cancelled in finally, so it cannot interrupt a later test's thread
            // even when stopping the server throws.
            watchdog.cancel();
        }
        // This is checked after cleanup, so a freeze fails the test even when all of its own
        // assertions passed.
        assertFalse("the main thread froze", frozen);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void start() {
        // setup takes the activity through create, start and resume, so its views are laid out and
        // visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts past the first-start warning, with the user's login and password in the settings. */
    private void startLoggedOut(boolean autoload) {
        // With the warning marked as shown, start opens no UnofficialWarningActivity, and the
        // credentials let the first button press log in.
        prefs.edit().putBoolean(string(R.string.pref_key_unofficial_warning), true)
                .putString(string(R.string.pref_key_login), "tester")
                .putString(string(R.string.pref_key_password), "secret")
                .putBoolean(string(R.string.pref_key_autoload_next_problem), autoload).commit();
        start();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds of 10 ms sleep plus the queued work each round, then the assertion
        // names what never happened.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** A button of MainActivity's that the user sees and can tap. */
    private View button(String field) {
        // The named field of MainActivity holds the button's view id, read by reflection; a hidden
        // button fails the test here instead of being clicked unseen.
        View button = activity.findViewById(ReflectionHelpers.<Integer>getField(activity, field));
        assertTrue(field + " shown", button.isShown());
        return button;
    }

    private View standardButton(BoardControlFragment.StandardButton button) {
        BoardControlFragment controls = (BoardControlFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frgBoardControl);
        return activity.findViewById(controls.getButtonId(button));
    }

    private ChessBoardView boardView() {
        return (ChessBoardView) activity.findViewById(R.id.ChessBoard);
    }

    private ChessBoard board() {
        return boardView().getChessBoard();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a square of the board (white at the bottom, coordinates drawn). */
    private void tap(String square) {
        ChessBoardView view = boardView();
        // The view draws a border of size/24 on each side and eight equal cells between the
        // borders. On a 480 pixel board the border is 20 and a cell 55, so e2's centre is x = 20 +
        // 4.5 * 55 = 267.5 and y = 20 + 6.5 * 55 = 377.5.
        float size = Math.min(view.getWidth(), view.getHeight()), border = size / 24, cell = (size - 2 * border) / 8;
        float x = border + (square.charAt(0) - 'a' + 0.5f) * cell, y = border + ('8' - square.charAt(1) + 0.5f) * cell;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap; one tap on the piece and one
        // on the target square make a move.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Loads the next problem with the button and lets the opponent's first move play. */
    private void nextProblem(String fen) throws InterruptedException {
        button("nextProblemButtonId").performClick();
        await("the problem " + fen, () -> fen.equals(board().getFen()));
        // Five seconds of main-looper time let the opponent's delayed first move play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void awaitResult(int text) throws InterruptedException {
        // The results panel becoming visible marks the problem as finished; then its text must be
        // the expected result.
        await("the result", () -> activity.findViewById(R.id.llResultsAndRatings).getVisibility() == View.VISIBLE);
        assertEquals(string(text), text(R.id.tvResult));
    }

    @Test
    public void firstStartShowsTheWarningOnce() {
        start();
        // The first start opens UnofficialWarningActivity. This test never sets the warning
        // preference, so a second start that opens nothing shows that the first start recorded the
        // warning itself.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnofficialWarningActivity.class.getName(), shown.getComponent().getClassName());
        activity.finish();
        controller.pause().stop().destroy();

        start();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginAsksForCredentialsThenShowsAndChangesTheSet() throws Exception {
        prefs.edit().putBoolean(string(R.string.pref_key_unofficial_warning), true).commit();
        start();
        // Without credentials the button only toasts and opens SettingsActivity instead of loading
        // a problem.
        button("nextProblemButtonId").performClick();
        assertEquals(string(R.string.setup_username_password), ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString(string(R.string.pref_key_login), "tester")
                .putString(string(R.string.pref_key_password), "secret").commit();
        // The button logs in with the stored credentials, then shows the current set and its
        // rating from the server before offering the list of sets in a dialog.
        button("changeProblemSetButtonId").performClick();
        await("the set", () -> "Blitz".equals(text(R.id.tvProblemSet)));
        assertEquals("1500.0", text(R.id.tvRating));
        await("the set dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third item of the list is the set the server names Mates, rated 1600.0.
        shadowOf(dialog).clickOnItem(2);
        await("the new set", () -> "Mates".equals(text(R.id.tvProblemSet)));
        assertEquals("1600.0", text(R.id.tvRating));
    }

    @Test
    public void credentialsEnteredInTheSettingsOfTheLoginRequestLoadTheNextProblem() throws Exception {
        prefs.edit().putBoolean(string(R.string.pref_key_unofficial_warning), true).commit();
        start();
        button("nextProblemButtonId").performClick();
        // SettingsActivity is built from the intent MainActivity started. Finishing it after the
        // login and password are set is enough for MainActivity to load the problem it was asked
        // for, without a second tap.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ((EditTextPreference) settings.get().findPreference(string(R.string.pref_key_login))).setText("tester");
        ((EditTextPreference) settings.get().findPreference(string(R.string.pref_key_password))).setText("secret");
        settings.get().finish();
        settings.pause().stop().destroy();

        nextProblem("2r3k1/5ppp/1q6/8/8/8/1P1RQPPP/3R2K1 b - - 0 1");
        assertEquals("Blitz", text(R.id.tvProblemSet));
    }

    @Test
    public void pointOfViewChangedInTheSettingsFlipsTheBoardAtOnce() throws Exception {
        startLoggedOut(false);
        nextProblem("2r3k1/5ppp/1q6/8/8/8/1P1RQPPP/3R2K1 b - - 0 1");
        // The board starts with white at the bottom; setting the point of view to "1" reverses it
        // while MainActivity stays open, with no restart.
        assertFalse(ReflectionHelpers.<Boolean>getField(boardView(), "reverseBoard"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((ListPreference) settings.findPreference(string(R.string.pref_key_point_of_view))).setValue("1");
        assertTrue(ReflectionHelpers.<Boolean>getField(boardView(), "reverseBoard"));
    }

    @Test
    public void nextProblemPlaysTheFirstMoveAndRunsTheClock() throws Exception {
        startLoggedOut(false);
        button("nextProblemButtonId").performClick();
        await("the position", () -> "2r3k1/5ppp/1q6/8/8/8/1P1RQPPP/3R2K1 b - - 0 1".equals(board().getFen()));
        // After four seconds the position is unchanged and after one more the first move has
        // played, so the move waits between four and five seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("2r3k1/5ppp/1q6/8/8/8/1P1RQPPP/3R2K1 b - - 0 1", board().getFen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AFTER_FIRST_MOVE, board().getFen());

        // The clock shows minutes and seconds and starts counting once the user is to move.
        await("the clock", () -> "00:01".equals(text(R.id.tvTimer)));
        BitmapDrawable order = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivMoveorder)).getDrawable();
        // The move-order icon is the white knight bitmap, matching white to move.
        assertTrue(order.getBitmap().sameAs(boardView().getPieceBitmap(Piece.PieceType.KNIGHT, Piece.Color.WHITE)));
    }

    @Test
    public void solvingByTaps() throws Exception {
        startLoggedOut(false);
        nextProblem("2r3k1/5ppp/1q6/8/8/8/1P1RQPPP/3R2K1 b - - 0 1");

        // An ALT move is refused with its toast.
        tap("d2");
        tap("b2");
        // The refused move leaves the position as it was.
        assertEquals(AFTER_FIRST_MOVE, board().getFen());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Try again."));

        // The right line: the reply plays itself, the mate finishes the problem as solved.
        tap("d2");
        tap("d8");
        // Right after the user's Rd8+ the black rook's capture on d8 has been played, with no
        // idling in between.
        assertEquals("3r2k1/5ppp/8/8/8/8/1q2QPPP/3R2K1 w - - 0 3", board().getFen());
        tap("d1");
        tap("d8");
        awaitResult(R.string.problem_result_correct_long);
        assertTrue(text(R.id.tvUserRating).startsWith(string(R.string.problem_result_user) + ": "));
        assertEquals("3R2k1/5ppp/8/8/8/8/1q2QPPP/6K1 b - - 0 3", board().getFen());

        // A wrong move finishes the next problem as failed.
        nextProblem("r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR b KQkq - 3 3");
        // Qxe5 instead of the solving move finishes this problem as failed.
        tap("h5");
        tap("e5");
        awaitResult(R.string.problem_result_failed_long);

        // Giving up through its dialog.
        nextProblem("6k1/p1q2ppp/8/3N4/8/7P/P4PP1/6K1 b - - 0 1");
        button("giveUpButtonId").performClick();
        // The dialog fragment is shown by a queued transaction, so the looper runs before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment giveUp = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("givedialog");
        ((AlertDialog) giveUp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitResult(R.string.problem_result_failed_long);
    }

    @Test
    public void autoloadChainsSolvedProblemsUnlessStopped() throws Exception {
        startLoggedOut(true);
        nextProblem("2r3k1/5ppp/1q6/8/8/8/1P1RQPPP/3R2K1 b - - 0 1");
        tap("d2");
        tap("d8");
        tap("d1");
        tap("d8");
        // With autoload on, solving the first problem loads the next one with no tap on the next
        // button.
        await("the next problem", () -> "r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR b KQkq - 3 3".equals(board().getFen()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Stop ends the chain: after the next solve the result stays on screen and the next button
        // is offered instead of a new problem.
        button("stopButtonId").performClick();
        tap("h5");
        tap("f7");
        awaitResult(R.string.problem_result_correct_long);
        assertEquals("r1bqkb1r/pppp1Qpp/2n2n2/4p3/2B1P3/8/PPPP1PPP/RNB1K1NR b KQkq - 0 4", board().getFen());
        assertTrue(button("nextProblemButtonId").getVisibility() == View.VISIBLE);
    }

    @Test
    public void analysisDrawsArrowsForTheSideToMoveUntilCancelled() throws Exception {
        startLoggedOut(false);
        nextProblem("2r3k1/5ppp/1q6/8/8/8/1P1RQPPP/3R2K1 b - - 0 1");
        // a second on the clock: the result is timed
        Thread.sleep(1100);
        button("giveUpButtonId").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment giveUp = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("givedialog");
        ((AlertDialog) giveUp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitResult(R.string.problem_result_failed_long);
        // Giving up leaves the board where the user was to move.
        assertEquals(AFTER_FIRST_MOVE, board().getFen());
        // turned, the screen keeps its analysis button
        controller.recreate();
        // recreate makes a new MainActivity, so the field is updated for the helpers that follow.
        activity = controller.get();
        assertTrue(standardButton(BoardControlFragment.StandardButton.ANALYSIS).isShown());

        standardButton(BoardControlFragment.StandardButton.ANALYSIS).performClick();
        // The array is read once by reflection; the later waits see the engine's updates only
        // because the view keeps writing into this same array.
        String[] arrows = ReflectionHelpers.getField(boardView(), "arrows");
        // the engine's three lines (MultiPV, set on its UCIOK)
        await("three arrows", () -> arrows[0] != null && arrows[2] != null);
        // The first two characters of an arrow are its start square, and the piece there belongs
        // to white, the side to move.
        Piece piece = board().getPieceAt(ChessBoard.squareToPoint(arrows[0].substring(0, 2)));
        assertEquals(Piece.Color.WHITE, piece.getColor());
        assertTrue(standardButton(BoardControlFragment.StandardButton.CANCEL_ANALYSIS).isShown());

        standardButton(BoardControlFragment.StandardButton.CANCEL_ANALYSIS).performClick();
        // Cancelling clears the arrows, and then the engine object reports that it is no longer
        // started.
        await("the engine to stop", () -> arrows[0] == null);
        UciEngine engine = ReflectionHelpers.getField(activity, "engine");
        await("the engine to quit", () -> !engine.isStarted());
    }

    @Test
    public void engineErrorShowsItsDialog() throws Exception {
        prefs.edit().putBoolean(string(R.string.pref_key_unofficial_warning), true).commit();
        // A folder where the engine file goes keeps it from being written.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "eng/engine/x").mkdirs());
        start();
        shadowOf(Looper.getMainLooper()).idle();
        // The error dialog is added as a fragment during start, and the looper runs first so its
        // transaction has completed.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("engineerrordialog"));
    }
}
