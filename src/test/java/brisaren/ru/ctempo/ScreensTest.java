/*
 * Opens the problem info, history, detail and analysis screens as MainActivity reaches them,
 * against a local GameServer. A second TacticPresenter, logged in as the same user, adds results
 * quickly: solveNext asks for a problem, finishes it as solved or failed and sends it with
 * displayProblem. The listener keeps the last loaded problem in loaded, and busy follows
 * onBusyChanged and onProgress; a test clears busy and waits for it to turn true again to know its
 * request went through. tearDown finishes the analysis and main screens, releases the presenter
 * and then stops the server.
 */
package brisaren.ru.ctempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.puzzle.Problem;
import app.puzzle.ProblemListener;
import brisaren.ru.chessboard.BoardControlFragment;
import brisaren.ru.chessboard.BoardControlFragment.StandardButton;
import brisaren.ru.chessboard.ChessBoardView;
import brisaren.ru.chessboard.ChessNotationView;
import brisaren.ru.ctempo.history.AnalysisActivity;
import brisaren.ru.ctempo.history.HistoryActivity;
import brisaren.ru.ctempo.history.ProblemDetailActivity;
import brisaren.ru.ctempoapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * The problem info, history and analysis screens as a user opens them from MainActivity (its
 * problem-info button and its menu), with the game server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private GameServer server;
    private TacticPresenter presenter;
    /**
     * Set by onBusyChanged and by onProgress's clear flag; written on callbacks and read by the
     * await loops on the test thread.
     */
    private boolean busy;
    private Problem loaded;
    private ActivityController<AnalysisActivity> analysis;
    private ActivityController<MainActivity> main;

    private final ProblemListener listener = new ProblemListener() {
        public void onProblemLoaded(Problem p) { loaded = p; }
        public void onBusyChanged(boolean b) { busy = b; }
        public void onReset() { }
        public void onProgress(boolean clear, int p) { busy = clear; }
        public void onEnabledChanged(boolean enabled) { }
        public void onMessage(boolean ok, String message) { }
        public void onUnsolvedProblem() { }
    };

    @Before
    public void setUp() throws Exception {
        server = new GameServer(0);
        server.start();
        // A plain Activity only gives a context for preferences and strings before MainActivity
        // exists.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        PreferenceManager.getDefaultSharedPreferences(any).edit()
                .putString(any.getString(R.string.pref_key_server_url), server.getUrl())
                .putBoolean(any.getString(R.string.pref_key_unofficial_warning), true)
                .putString(any.getString(R.string.pref_key_login), "tester")
                .putString(any.getString(R.string.pref_key_password), "secret").commit();
        // MainActivity is built after the preferences are committed, so it starts with the
        // server's URL and the credentials already in place.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // a second session of the app's presenter sends results in bulk
        presenter = new TacticPresenter(main.get());
        // The listener is set before login so that login's busy callback reaches the flag that the
        // next line waits on.
        presenter.setListener(listener);
        presenter.setCredentials("tester", "secret");
        presenter.login();
        await(() -> busy);
    }

    @After
    public void tearDown() throws Exception {
        // each finish quits its engine
        for (ActivityController<?> c : new ActivityController<?>[] {analysis, main}) {
            if (c != null) {
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
        // The presenter is released after the screens are gone, and the server is stopped last so
        // that no screen is left talking to it.
        presenter.release();
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds of 10 ms sleep plus the main looper's queued work, about twenty
        // seconds before failing.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Takes the next problem and sends its result. */
    private void solveNext(boolean correct) throws InterruptedException {
        // loaded is cleared first, so the wait sees the newly loaded problem and not the one
        // before.
        loaded = null;
        presenter.requestNextProblem();
        await(() -> loaded != null);
        ProblemItem problem = (ProblemItem) loaded;
        if (correct) {
            problem.finishCorrect(9000);
        } else {
            // The failed result carries h5h6, which the large-screen detail later shows as the
            // wrong move.
            problem.finishIncorrect(1, "h5h6", "Qh6", 5000);
        }
        // busy is cleared just before the send, so the wait below ends only when this send
        // reports.
        busy = false;
        presenter.displayProblem(problem);
        await(() -> busy);
    }

    /** Opens a screen from MainActivity's menu. */
    private Intent menu(int item) throws InterruptedException {
        main.get().onOptionsItemSelected(new RoboMenuItem(item));
        // peek leaves the intent in place until something has started; get then takes it, so the
        // next call sees only newer intents.
        await(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int list, int position) {
        ListView lv = (ListView) a.findViewById(list);
        // getView with no view to reuse builds a fresh row from the adapter, without needing the
        // list to be laid out.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static int starPixel(Activity a, int id, int x) {
        // Reads one pixel at height 20 and column x of the star's bitmap, which is enough to tell
        // a gold part from a grey one.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getPixel(x, 20);
    }

    @Test
    public void problemInfoOfAFinishedProblemShowsItsPartsAndSendsVotes() throws Exception {
        // the next problem, given up
        MainActivity m = main.get();
        m.findViewById(ReflectionHelpers.<Integer>getField(m, "nextProblemButtonId")).performClick();
        // The problem field is set once the server's problem has arrived.
        await(() -> ReflectionHelpers.getField(m, "problem") != null);
        // the opponent's first move
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        m.findViewById(ReflectionHelpers.<Integer>getField(m, "giveUpButtonId")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment giveUp = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("givedialog");
        ((AlertDialog) giveUp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProblemItem problem = ReflectionHelpers.getField(m, "problem");
        // The history is set once the given-up result has been sent, and only then can the info
        // screen show it.
        await(() -> problem.getHistory() != null);
        m.findViewById(ReflectionHelpers.<Integer>getField(m, "problemInfoButtonId")).performClick();
        ProblemInfoActivity a = Robolectric.buildActivity(ProblemInfoActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        assertEquals("Problem #101", text(a.getWindow().getDecorView(), R.id.tvProblemId));
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        String titles = "";
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles += pager.getAdapter().getPageTitle(i) + " ";
        }
        // The pager offers six pages, in this order.
        assertEquals("Ratings Comments History Tags Mistakes Quality ", titles);
        // A limit of six makes the pager build every page, so each page's views can be found
        // without swiping.
        pager.setOffscreenPageLimit(6);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup sets = (ViewGroup) a.findViewById(R.id.llProblemSets);
        // Three problem sets are listed, and the second is Standard with its rating.
        assertEquals(3, sets.getChildCount());
        assertEquals("Standard", text(sets.getChildAt(1), R.id.tvProblemProblemSetName));
        assertEquals("1380.0", text(sets.getChildAt(1), R.id.tvProbleminfoRatingValue));

        // The first comment's parts alternate text, a board at the position and a notation view,
        // so index 1 is a board and index 3 holds the line.
        ViewGroup comment = (ViewGroup) ((ViewGroup) a.findViewById(R.id.llComments)).getChildAt(0);
        assertEquals("rookie", text(comment, R.id.tvProblemInfoCommentAuthor));
        ViewGroup parts = (ViewGroup) comment.findViewById(R.id.llCommentItems);
        assertTrue(((TextView) parts.getChildAt(0)).getText().toString().startsWith("The queen on b2"));
        assertEquals("2r3k1/5ppp/8/8/8/8/1q1RQPPP/3R2K1 w - - 0 2",
                ((ChessBoardView) parts.getChildAt(1)).getChessBoard().getFen());
        assertTrue(((ChessNotationView) parts.getChildAt(3)).getText().toString().contains("Rxd8#"));

        // The given-up result is the only entry in the problem's history so far.
        assertEquals(1, ((ListView) a.findViewById(R.id.lvHistory)).getAdapter().getCount());
        // another result for the problem reaches the open history
        busy = false;
        presenter.displayProblem(problem);
        await(() -> busy);
        // Sending the same problem again and then reporting it with onResultAdded adds a second
        // row to the open screen's history.
        presenter.onResultAdded(problem);
        await(() -> ((ListView) a.findViewById(R.id.lvHistory)).getAdapter().getCount() == 2);
        // The first mistake listed is the move e2e8.
        assertEquals("e2e8", text(row(a, R.id.lvMistakes, 0), R.id.tvProblemInfoMistakeMove));

        // the decided tag's row, reused for an open one, shows its vote buttons again
        ListView tags = (ListView) a.findViewById(R.id.lvTags);
        // Row 0 holds a tag that is already decided, so its vote buttons are gone. Reusing that
        // row for the open tag at position 1 shows its vote buttons again, so the adapter resets
        // their visibility when it rebinds a row.
        View decided = row(a, R.id.lvTags, 0);
        assertEquals(View.GONE, decided.findViewById(R.id.ibVoteUp).getVisibility());
        assertEquals(View.VISIBLE, tags.getAdapter().getView(1, decided, tags).findViewById(R.id.ibVoteDown).getVisibility());

        View deflection = row(a, R.id.lvTags, 1);
        assertEquals("Deflection (+2,-2)", text(deflection, R.id.tvTagName));
        // Voting up sends the vote, and the row shows the server's new count of three.
        deflection.findViewById(R.id.ibVoteUp).performClick();
        await(() -> text(row(a, R.id.lvTags, 1), R.id.tvTagName).equals("Deflection (+3,-2)"));

        // 4.2: four gold stars, the fifth gold on its first fifth only (its left tip)
        int gold = starPixel(a, R.id.star1, 24);
        // The fifth star's left tip, at column 6, is gold, but column 9 is not.
        assertEquals(gold, starPixel(a, R.id.star5, 6));
        assertFalse(gold == starPixel(a, R.id.star5, 9));
        a.findViewById(R.id.star5).performClick();
        // A tap on a star greys all stars, 0xff888888, until the server's reply arrives.
        assertEquals(0xff888888, starPixel(a, R.id.star1, 24));
        // the server's new average, 4.26
        await(() -> starPixel(a, R.id.star1, 24) == gold && starPixel(a, R.id.star5, 9) == gold);
        // With 4.26 the fifth star has gold at column 9 but still not at column 24.
        assertFalse(gold == starPixel(a, R.id.star5, 24));
    }

    @Test
    public void infoPagerSizedByAListedPageTakesAllPagesAgainWithoutIds() {
        // Two plain pages with ids 1 and 2 and minimum heights of 100 and 200.
        WrapContentViewPager pager = new WrapContentViewPager(main.get());
        for (int i = 1; i <= 2; i++) {
            View page = new View(main.get());
            page.setId(i);
            page.setMinimumHeight(100 * i);
            pager.addView(page);
        }
        // An unspecified spec lets each page report its minimum height.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring by page 1 alone gives its 100; with no ids the pager measures every page and
        // takes the tallest, 200.
        pager.setHeightMeasurePageIds(1);
        pager.measure(spec, spec);
        assertEquals(100, pager.getMeasuredHeight());
        pager.setHeightMeasurePageIds();
        pager.measure(spec, spec);
        assertEquals(200, pager.getMeasuredHeight());
    }

    private static HistoryActivity.ProblemViewHolder bind(RecyclerView list, int position) {
        // The holder is created and bound directly through the adapter, without laying out the
        // list.
        RecyclerView.Adapter<HistoryActivity.ProblemViewHolder> adapter = list.getAdapter();
        HistoryActivity.ProblemViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private ActivityController<HistoryActivity> openHistory() throws InterruptedException {
        ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class, menu(R.id.action_history)).setup();
        RecyclerView list = (RecyclerView) c.get().findViewById(R.id.history_problemlist);
        // The adapter is set only once the history has loaded from the server, so the list must
        // not be used before that.
        await(() -> list.getAdapter() != null);
        return c;
    }

    /** Scrolls the list on the screen to its end, lays it out and gives the last row there. */
    private static HistoryActivity.ProblemViewHolder scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // 100 ms of main-looper time lets the scroll and its layout run, so the last child is the
        // row at the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (HistoryActivity.ProblemViewHolder) list.getChildViewHolder(list.getChildAt(list.getChildCount() - 1));
    }

    @Test
    public void historyListsTheSentResultsPagesOnMoreOpensADetailAndKeepsItsState() throws Exception {
        // Forty-two results, the first failed and all the others solved.
        for (int i = 0; i < 42; i++) {
            solveNext(i > 0);
        }
        ActivityController<HistoryActivity> c = openHistory();
        RecyclerView list = (RecyclerView) c.get().findViewById(R.id.history_problemlist);
        // 20 rows and "more"; "more" brings 20 rows and "more" again, then the last two rows alone
        assertEquals(21, list.getAdapter().getItemCount());
        // Each tap on "more" loads the next page; the problems list grows to 40 and then to 42.
        for (int loaded : new int[] {40, 42}) {
            scrollToEnd(list).moreItemText.performClick();
            await(() -> c.get().problems.size() == loaded);
        }
        // After the last page no "more" row is left, so the count equals the results.
        assertEquals(42, list.getAdapter().getItemCount());
        HistoryActivity.ProblemViewHolder first = scrollToEnd(list);
        assertEquals("#101", first.problemIdText.getText().toString());
        // The oldest row is the only failed result, since the list is ordered newest first.
        assertFalse(first.problem.correct);

        HistoryActivity.ProblemViewHolder newest = bind(list, 0);
        newest.itemView.performClick();
        // On a normal screen a tap on a row starts ProblemDetailActivity.
        Intent detail = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ProblemDetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity d = Robolectric.buildActivity(ProblemDetailActivity.class, detail).setup().get();
        assertEquals("103", text(d.getWindow().getDecorView(), R.id.tvHistoryProblemDetailIDValue));
        assertEquals("6k1/p1q2ppp/8/3N4/8/7P/P4PP1/6K1 b - - 0 1",
                ((ChessBoardView) d.findViewById(R.id.tvHistoryProblemDetailChessBoard)).getChessBoard().getFen());

        Object problems = c.get().problems;
        c.recreate();
        // recreate keeps the very same problems list, so the pages already loaded are not fetched
        // again.
        assertSame(problems, c.get().problems);
        assertEquals(42, ((RecyclerView) c.get().findViewById(R.id.history_problemlist)).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onALargeScreenTheDetailShowsBesideTheList() throws Exception {
        solveNext(false);
        HistoryActivity h = openHistory().get();
        bind((RecyclerView) h.findViewById(R.id.history_problemlist), 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On an extra-large screen the tap starts no activity; the detail appears in the container
        // beside the list.
        assertEquals(null, shadowOf(h).getNextStartedActivity());
        View container = h.findViewById(R.id.problem_detail_container);
        assertEquals("h5h6", text(container, R.id.tvHistoryProblemDetailWrongMoveValue));
        // The analyse button is shown in that detail.
        assertEquals(View.VISIBLE, h.findViewById(R.id.fabAnalyse).getVisibility());
    }

    /** Taps a button of the analysis screen's board control. */
    private void step(StandardButton button) {
        BoardControlFragment control = (BoardControlFragment) analysis.get().getSupportFragmentManager()
                .findFragmentById(R.id.frgBoardControl);
        // The button's view id comes from the fragment, as for MainActivity's board control.
        analysis.get().findViewById(control.getButtonId(button)).performClick();
    }

    @Test
    public void analyseButtonOpensTheAnalysisWithEngineLinesThatFollowTheBoard() throws Exception {
        solveNext(true);
        HistoryActivity h = openHistory().get();
        bind((RecyclerView) h.findViewById(R.id.history_problemlist), 0).itemView.performClick();
        Activity d = Robolectric.buildActivity(ProblemDetailActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
        d.findViewById(R.id.fabAnalyse).performClick();
        // The analysis screen is built from the intent that the detail's analyse button started.
        analysis = Robolectric.buildActivity(AnalysisActivity.class, shadowOf(d).getNextStartedActivity()).setup();
        View a = analysis.get().getWindow().getDecorView();
        // The progress bar hides once the analysis is ready, and one more second lets the engine's
        // first lines arrive.
        await(() -> a.findViewById(R.id.pbWait).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The notation starts at the opponent's first move, with white's other replies shown as
        // variations.
        assertEquals("1... Qxb2 (2. Qg4) (2. Rxb2) 2. Rd8+ Rxd8 3. Rxd8#", text(a, R.id.cnvNotation));
        // after 1... Qxb2, three lines with their scores
        await(() -> text(a, R.id.tvVariants1).matches("\\[Mate 2\\] 2\\.Rd2-d8\\+ Rc8xd8 3\\.Rd1xd8#")
                && text(a, R.id.tvVariants3).matches("\\[(Mate )?-?[\\d.]+\\] 2\\..+"));

        // ROLLUP goes forward one ply, to Rd8+, and the engine's line for black's reply follows at
        // once.
        step(StandardButton.ROLLUP);
        await(() -> text(a, R.id.tvVariants1).equals("[Mate 1] 2. ... Rc8xd8 3.Rd1xd8#"));
        // ROLLBACK returns one ply, and the line is again the two-move mate.
        step(StandardButton.ROLLBACK);
        await(() -> text(a, R.id.tvVariants1).startsWith("[Mate 2] 2.Rd2-d8+"));
        for (int i = 0; i < 3; i++) {
            step(StandardButton.ROLLUP);
        }
        // Three plies forward reach the final mate, where the line is replaced by "Checkmate".
        assertEquals("Checkmate", text(a, R.id.tvVariants1));

        analysis.recreate();
        View b = analysis.get().getWindow().getDecorView();
        // After recreate the new screen shows the same line and the same notation.
        assertEquals("Checkmate", text(b, R.id.tvVariants1));
        assertEquals("1... Qxb2 (2. Qg4) (2. Rxb2) 2. Rd8+ Rxd8 3. Rxd8#", text(b, R.id.cnvNotation));
        step(StandardButton.ROLLBACK);
        // One ply back from the mate, the engine's line comes back with only the mating move.
        await(() -> text(b, R.id.tvVariants1).equals("[Mate 1] 3.Rd1xd8#"));
    }
}
