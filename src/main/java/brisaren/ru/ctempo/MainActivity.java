/*
 * Runs a chess puzzle screen. It ties a ChessBoard, its board and notation views, and an optional
 * local UCI engine to the problem source kept in EngineHolder.engine. A problem arrives in
 * onProblemLoaded, which loads it onto the board, starts a Stopwatch and may post a delayed
 * opening move. Every move then passes allowMove, which walks the expected move tree and ends the
 * attempt through finishProblem, playSolutionMoves or a give-up, and the result comes back through
 * onBusyChanged, which can load the next problem on its own. On a configuration change the board,
 * engine, problem, timer value and button ids travel in a RetainedState, and detachBoards unhooks
 * the old views.
 */
package brisaren.ru.ctempo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.engine.EngineListener;
import app.engine.UciEngine;
import app.engine.UciMessage;
import app.puzzle.Problem;
import app.puzzle.ProblemListener;
import app.puzzle.ProblemPresenter;
import app.puzzle.PropertyListener;
import app.tools.Logger;
import app.tools.PrefsHelper;
import brisaren.ru.chessboard.BoardControlFragment;
import brisaren.ru.chessboard.BoardListener;
import brisaren.ru.chessboard.ChessBoardView;
import brisaren.ru.chessboard.ChessBoard;
import brisaren.ru.chessboard.ChessNotationView;
import brisaren.ru.chessboard.Move;
import brisaren.ru.chessboard.MoveList;
import brisaren.ru.chessboard.Piece;
import brisaren.ru.chessboard.ThemeColor;
import brisaren.ru.ctempo.history.HistoryActivity;
import brisaren.ru.ctempoapp.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Listens to the board, the problem source, the UCI engine, problem properties, both dialogs and
 * shared preferences, and every callback updates views or buttons held in the fields below.
 */
public class MainActivity extends AppCompatActivity implements ProblemListener,
		BoardListener, EngineListener, PropertyListener, MessageDialog.MessageDialogListener,
		ProblemSetDialog.ProblemSetListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Spinner visibility. VISIBLE also disables the button group under waitButtonId, as set in
	 * setProgressVisibility.
	 */
	private enum ProgressState {
		VISIBLE, INVISIBLE
	}

	/**
	 * Selects what setGiveUpState shows: only GIVEUP shows the give-up button, and the other
	 * values pick the analysis control mode.
	 */
	public enum BoardButtonState {
		NONE, GIVEUP, ANALYSIS, CANCEL_ANALYSIS
	}

	/**
	 * Action stored by loginAndRun and carried out by onProgress after a successful login.
	 * onProgress resets it to NONE after every call, whatever the outcome.
	 */
	private enum PendingAction {
		NONE, LOAD_PROBLEM, SELECT_PROBLEMSET, SHOW_HISTORY
	}

	/**
	 * Selects which of the next-problem and stop buttons setAutoloadState shows: NONE hides both,
	 * STOP shows only stop, NEXT shows only next.
	 */
	private enum AutoloadState {
		NONE, STOP, NEXT
	}

	/**
	 * Snapshot passed from onRetainCustomNonConfigurationInstance to the next onCreate, so the
	 * board, engine process, problem and timer outlive a configuration change. The button ids are
	 * kept because onCreate adds buttons to the fragment only when there is no snapshot.
	 */
	private class RetainedState {
		ChessBoard board;
		UciEngine engine;
		ProblemItem problem;
		Move currentMove;
		long elapsedMillis;
		String timerText;
		String ratingText;
		ProgressState progressState;
		/**
		 * -1 when no opening move is pending, otherwise the wall-clock millis at which the wait
		 * began.
		 */
		long delayStart;
		int waitButtonId;
		int changeProblemSetButtonId;
		int giveUpButtonId;
		int problemInfoButtonId;
		int nextProblemButtonId;
		int stopButtonId;

		RetainedState(final ChessBoard board, final UciEngine uciEngine, final ProblemItem problem,
				final Move currentMove, final long elapsedMillis, final String timerText, final String ratingText,
				final ProgressState progressState, final long delayStart, final int waitButtonId, final int changeProblemSetButtonId,
				final int giveUpButtonId, final int problemInfoButtonId, final int nextProblemButtonId, final int stopButtonId) {
			super();
			this.board = board;
			this.engine = uciEngine;
			this.problem = problem;
			this.currentMove = currentMove;
			this.elapsedMillis = elapsedMillis;
			this.timerText = timerText;
			this.ratingText = ratingText;
			this.progressState = progressState;
			this.delayStart = delayStart;
			this.waitButtonId = waitButtonId;
			this.changeProblemSetButtonId = changeProblemSetButtonId;
			this.giveUpButtonId = giveUpButtonId;
			this.problemInfoButtonId = problemInfoButtonId;
			this.nextProblemButtonId = nextProblemButtonId;
			this.stopButtonId = stopButtonId;
		}
	}

	/**
	 * Stored in preference 13 by ordinal, so the constant order is the stored format: 0 attacker,
	 * 1 defender, 2 random. onCreate also writes these ordinals when it converts the old
	 * flip-board setting.
	 */
	private enum PointOfView {
		pvAttacker, pvDefender, pvRandom
	}

	/**
	 * Ids returned by BoardControlFragment. They hold -1 until onCreate adds or restores the
	 * buttons.
	 */
	private int changeProblemSetButtonId;
	private int giveUpButtonId;
	private int problemInfoButtonId;
	private int nextProblemButtonId;
	private int stopButtonId;
	private int waitButtonId;
	private ChessBoardView chessBoardView;
	private ChessNotationView notationView;
	private TextView timerText;
	private TextView ratingText;
	/**
	 * The ChessBoard behind chessBoardView and notationView. onCreate registers this activity as
	 * its listener, and detachBoards removes it.
	 */
	private ChessBoard game;
	private ImageView moveOrderImage;
	private ProgressBar waitProgress;
	private TextView problemSetText;
	private LinearLayout problemSetLayout;
	private ProblemItem problem;
	/**
	 * Points to the next expected move in the problem tree. It is null before a problem starts and
	 * after the last expected move has been passed.
	 */
	private Move currentMove;
	private Stopwatch timer;
	/**
	 * Solver moves accepted in the current problem. It is reset to 0 per problem, undone when
	 * allowMove refuses a move, and used up by playSolutionMoves.
	 */
	private int moveCount;
	private PendingAction pendingAction;
	/**
	 * Local analysis engine. It is null when EngineStarter could not create one, and then the
	 * analysis button is disabled.
	 */
	private UciEngine engine;
	/**
	 * The task and its handler exist only while delayStart is not -1, that is, while an opening
	 * move is waiting to be played.
	 */
	private Runnable delayedTask;
	private Handler delayHandler;
	private long delayStart;
	/**
	 * Timer value taken from RetainedState. onRetainCustomNonConfigurationInstance uses it when no
	 * Stopwatch exists.
	 */
	private long elapsedMillis;
	private BoardControlFragment boardControlFragment;
	private NotationFragment notationFragment;

	/**
	 * Puts the sentinel -1 in every button id and in delayStart before onCreate runs. The other
	 * checks in the class compare against these sentinels.
	 */
	public MainActivity() {
		super();
		changeProblemSetButtonId = -1;
		giveUpButtonId = -1;
		problemInfoButtonId = -1;
		nextProblemButtonId = -1;
		stopButtonId = -1;
		waitButtonId = -1;
		problem = null;
		currentMove = null;
		timer = null;
		pendingAction = PendingAction.NONE;
		engine = null;
		delayedTask = null;
		delayHandler = null;
		delayStart = -1L;
	}

	/**
	 * The board's scheme is set first because the toolbar colour is read back from the board, not
	 * from the name passed in.
	 */
	private void applyColorScheme(final String colorScheme) {
		final Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
		chessBoardView.setColorScheme(colorScheme);
		toolbar.setBackgroundColor(chessBoardView.getColorScheme().getPrimaryColor());
	}

	// Plays the first move of the problem after the start delay
	private Runnable createAutoStartTask() {
		return new Runnable() {
			@Override
			public void run() {
				// currentMove is set before playMove, so allowMove receives this move as the
				// expected one and moves the pointer to its first child.
				currentMove = problem.getBoard().get(0);
				chessBoardView.playMove(currentMove);
				// Undoes the control lock that onProblemLoaded applied for the wait.
				boardControlFragment.setControlsEnabled(true);
				// Clearing both fields records that nothing is pending, so detachBoards skips
				// removeCallbacks and the next onCreate does not post the task again.
				delayedTask = null;
				delayStart = -1L;
			}
		};
	}

	/**
	 * Builds a Stopwatch that starts at startTime millis and is paused when pause is true. Each
	 * callback shows whole elapsed seconds plus problem.getAttempts(): for example, 12 400 ms with
	 * 3 attempts shows 15, formatted as 00:15.
	 */
	private Stopwatch createTimer(final long startTime, final boolean pause) {
		return new Stopwatch(this, pause, startTime, new Runnable() {
			@Override
			public void run() {
				if (problem != null) {
					showTimer((double)((int)(timer.getElapsedMillis() / 1000L) + problem.getAttempts()));
				}
			}
		});
	}

	/**
	 * Unhooks the views and this listener from the ChessBoard, so a retained board no longer
	 * reaches the old activity. A pending opening move is removed from its handler here and posted
	 * again by the next onCreate from the saved delayStart.
	 */
	private void detachBoards() {
		chessBoardView.release();
		chessBoardView.setChessBoard(null);
		notationView.setChessBoard((ChessBoard)null);
		game.removeListener(this);
		if (delayStart != -1L) {
			delayHandler.removeCallbacks(delayedTask);
			delayedTask = null;
			delayHandler = null;
			ProblemPresenter.removePropertyListener((PropertyListener)this);
		}
	}

	/**
	 * Ends an untimed attempt: a non-null move is the wrong move that ended it, and null means
	 * solved. The timer is cancelled first so the elapsed time reported is final, and the spinner
	 * stays until onBusyChanged hides it.
	 */
	private void finishProblem(final Move move) {
		timer.cancelTimer();
		chessBoardView.setEnabled(false);
		if (move != null) {
			// Preference 5 is registered as pref_key_show_answer_on_error; with it set, a wrong
			// move also disables the give-up button.
			if (PrefsHelper.getBoolean(this, 5)) {
				boardControlFragment.setButtonEnabled(giveUpButtonId, false);
			}
			// The mistake is reported as move number moveCount + 1. For example, a wrong first
			// solver move leaves moveCount back at 0 after allowMove's increment and decrement, so
			// move 1 is reported.
			problem.finishIncorrect(moveCount + 1, move.getCoordinateNotation(), move.getNotation(),
					timer.getElapsedMillis());
		}
		else {
			problem.finishCorrect(timer.getElapsedMillis());
		}
		setProgressVisibility(ProgressState.VISIBLE);
		updateAnalysisState();
	}

	/**
	 * Gives mm:ss under an hour, hh:mm:ss from one hour, and prefixes days as "Nd :" from one day;
	 * a digit of tenths follows a dot when it is not zero. Example: 90.5 gives 01:30.5, and 90061
	 * gives 1d :01:01:01.
	 */
	private String formatTime(final double seconds) {
		int rest = (int)seconds;
		// Tenths are truncated, not rounded, and only one digit is kept.
		final int tenths = (int)((seconds - rest) * 10.0);
		final StringBuilder sb = new StringBuilder(5);
		sb.append(String.format("%02d", rest % 60));
		rest /= 60;
		sb.insert(0, ':');
		sb.insert(0, String.format("%02d", rest % 60));
		rest /= 60;
		if (rest > 0) {
			sb.insert(0, ':');
			sb.insert(0, String.format("%02d", rest % 24));
			final int days = rest / 24;
			if (days > 0) {
				sb.insert(0, "d :");
				sb.insert(0, String.valueOf(days));
			}
		}
		if (tenths != 0) {
			sb.append('.');
			sb.append(tenths);
		}
		return sb.toString();
	}

	/**
	 * Preference 4, registered as pref_key_autoload_next_problem.
	 */
	private boolean isAutoloadEnabled() {
		return PrefsHelper.getBoolean(this, 4);
	}

	private boolean isStopButtonSelected() {
		return boardControlFragment.isButtonSelected(stopButtonId);
	}

	/**
	 * Clears the result panel, the notation, the board's moves and any analysis before it asks
	 * EngineHolder.engine for the next problem. The spinner and the disabled info button stay
	 * until the reply arrives through onProblemLoaded and later onBusyChanged.
	 */
	private void loadNextProblem() {
		Logger.log("start loading problem", "");
		setProgressVisibility(ProgressState.VISIBLE);
		notationFragment.hideResultsAndRatings();
		notationFragment.clearNotation();
		game.setMoves((MoveList)null);
		stopAnalysis();
		boardControlFragment.setButtonEnabled(problemInfoButtonId, false);
		boardControlFragment.resetButton(problemInfoButtonId);
		EngineHolder.engine.requestNextProblem();
	}

	/**
	 * Called while the solution is being revealed: the board receives the problem's full move
	 * list. pruneAlternatives is skipped only when the problem-set mode is 2.
	 */
	private void loadProblemMoves() {
		final MoveList board = problem.getBoard();
		if (EngineHolder.engine.getProblemSetMode() != 2) {
			problem.pruneAlternatives();
		}
		game.setMoves(board);
	}

	/**
	 * Stores the action for onProgress and passes the saved login and password (preferences 1 and
	 * 2) to the problem source. A login starts only when the source is not yet logged in. If
	 * either credential is empty, settings open and the action is dropped.
	 */
	private void loginAndRun(final PendingAction pendingAction) {
		final String login = PrefsHelper.getString(this, 1);
		final String password = PrefsHelper.getString(this, 2);
		this.pendingAction = pendingAction;
		Logger.log("user", login);
		EngineHolder.engine.setCredentials(login, password);
		if (!EngineHolder.engine.isLoggedIn()) {
			if (login.length() != 0 && password.length() != 0) {
				setProgressVisibility(ProgressState.VISIBLE);
				EngineHolder.engine.login();
			}
			else {
				Toast.makeText(this, R.string.setup_username_password, Toast.LENGTH_LONG).show();
				openSettings();
				this.pendingAction = PendingAction.NONE;
			}
		}
	}

	/**
	 * Shows the solution by reloading the board with the whole problem tree and stepping forward
	 * to where the solver stopped. beginUpdate and endUpdate bracket the work, and the finally
	 * block keeps them paired even if a step throws.
	 */
	private void playSolutionMoves() {
		game.beginUpdate();
		try {
			// Saves the move the solver was on before the moves are replaced, so the solver's own
			// branch can be found among the children later.
			final Move f = game.getCurrentMove();
			// Marks the problem finished before anything is replayed, which lets the board accept
			// free moves afterwards through allowMove.
			problem.markFinished();
			loadProblemMoves();
			// A ready problem opens with an automatic move played after the wait, so that move is
			// rolled up once before the solver's moves.
			if (problem.isReady()) {
				game.rollUp();
			}
			// Each pass rolls up two moves, a solver move and the reply, so moveCount counts
			// pairs. For a solved problem, the last pair follows the variation that holds the
			// saved move, falling back to child 0. Example: moveCount 2 rolls up twice, then
			// chooses the variation and rolls up once more.
			while (moveCount > 0) {
				if (problem.isSolved() && moveCount == 1) {
					int index;
					if ((index = game.getCurrentMove().getChildren().indexOfMove(f)) < 0) {
						index = 0;
					}
					game.rollUpToVariation(index);
				}
				else {
					game.rollUp();
				}
				game.rollUp();
				--moveCount;
			}
		}
		finally {
			game.endUpdate();
		}
	}

	/**
	 * Always unselects the stop button, so any change of state also cancels a stop request.
	 */
	private void setAutoloadState(final AutoloadState autoloadState) {
		switch (autoloadState) {
		case NONE: {
			boardControlFragment.setButtonVisible(nextProblemButtonId, false);
			boardControlFragment.setButtonVisible(stopButtonId, false);
			break;
		}
		case STOP: {
			boardControlFragment.setButtonVisible(nextProblemButtonId, false);
			boardControlFragment.setButtonVisible(stopButtonId, true);
			break;
		}
		case NEXT: {
			boardControlFragment.setButtonVisible(nextProblemButtonId, true);
			boardControlFragment.setButtonVisible(stopButtonId, false);
			break;
		}
		}
		setStopButton(false);
	}

	/**
	 * Selection and icon change together, and only when the selection actually differs.
	 */
	private void setStopButton(final boolean selected) {
		if (boardControlFragment.isButtonSelected(stopButtonId) != selected) {
			boardControlFragment.setButtonSelected(stopButtonId, selected);
			boardControlFragment.setButtonImage(stopButtonId, selected ? R.mipmap.stopselected : R.mipmap.stop);
		}
	}

	/**
	 * Draws an arrow for a coordinate move such as e2e4 only when the piece on its first square
	 * belongs to the side to move. Engine output that does not fit the shown position therefore
	 * draws nothing, and empty text is ignored.
	 */
	private void showAnalysisLine(final int line, final StringBuilder sb) {
		if (!TextUtils.isEmpty(sb)) {
			// The first two characters are the source square, for example e2 from e2e4.
			final Point c = ChessBoard.squareToPoint(sb.substring(0, 2).toString());
			final Piece a = game.getPieceAt(c);
			if (a != null && a.getColor() == game.getSideToMove()) {
				chessBoardView.drawArrow(line, sb.toString());
			}
		}
	}

	/**
	 * Shows the side to move as a knight image in that side's colour, taken from the board's
	 * current piece set.
	 */
	private void showMoveOrder(final Piece.Color pieceColor) {
		moveOrderImage.setImageBitmap(chessBoardView.getPieceBitmap(Piece.PieceType.KNIGHT, pieceColor));
	}

	/**
	 * The dialog receives the set names and the current set in its arguments, and the user's
	 * choice comes back through onProblemSetSelected.
	 */
	private void showProblemSetDialog() {
		final ProblemSetDialog problemSetDialog = new ProblemSetDialog();
		final Bundle bundle = new Bundle();
		bundle.putStringArrayList("problemsets_name", EngineHolder.engine.getProblemSetNames());
		bundle.putString("current", EngineHolder.engine.getCurrentProblemSet());
		problemSetDialog.setArguments(bundle);
		problemSetDialog.show(this.getSupportFragmentManager(), "selectproblemsetdialog");
	}

	private void showTimer(final double seconds) {
		timerText.setText(formatTime(seconds));
	}

	/**
	 * Two spaces keep the text off the edge of the colored background.
	 */
	private void showToast(final int messageId, final int backgroundColor) {
		final Toast toast = Toast.makeText(this, "  " + this.getResources().getString(messageId) + "  ", Toast.LENGTH_SHORT);
		toast.getView().setBackgroundColor(backgroundColor);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	/**
	 * Puts the controls back to GIVEUP before quitting the engine process. With no engine only the
	 * controls change.
	 */
	private void stopAnalysis() {
		setGiveUpState(BoardButtonState.GIVEUP);
		if (engine != null) {
			engine.quit();
		}
	}

	/**
	 * Offers analysis, when an engine exists, once the answer may be seen: after a correct solve
	 * without autoload, after a give-up, or with preference 5 set. The problem goes to
	 * displayProblem in every case.
	 */
	private void updateAnalysisState() {
		if ((problem.isCorrect() && !this.isAutoloadEnabled() || problem.isGivenUp() || PrefsHelper.getBoolean(this, 5)) && engine != null) {
			this.setGiveUpState(BoardButtonState.ANALYSIS);
		}
		EngineHolder.engine.displayProblem((Problem)problem);
	}

	/**
	 * Acts only when preference 14 has been stored. A stored 0 selects the white theme and any
	 * other value the black one, for the layout and both fragments.
	 */
	private void updateBackground() {
		if (PrefsHelper.contains(this, 14)) {
			final int background = PrefsHelper.getInt(this, 14);
			final View mainLayout = this.findViewById(R.id.lMain);
			if (background == 0) {
				mainLayout.setBackgroundColor(Color.WHITE);
				notationFragment.setColorScheme(ThemeColor.WHITE);
				boardControlFragment.setTheme(ThemeColor.WHITE);
			}
			else {
				mainLayout.setBackgroundColor(Color.BLACK);
				notationFragment.setColorScheme(ThemeColor.BLACK);
				boardControlFragment.setTheme(ThemeColor.BLACK);
			}
		}
	}

	/**
	 * Preference 13 must hold 0 to 2. Attacker reverses the board when getPlayerColor() is BLACK,
	 * defender does the opposite, and random picks again on every call.
	 */
	private void updateBoardOrientation() {
		if (problem != null) {
			final PointOfView pointOfView = PointOfView.values()[PrefsHelper.getInt(this, 13)];
			boolean reverse = false;
			chooseSide: {
				if (pointOfView != PointOfView.pvRandom) {
					if (problem.getPlayerColor() == Piece.Color.BLACK) {
						reverse = true;
					}
					else {
						reverse = false;
					}
					if (pointOfView != PointOfView.pvDefender) {
						break chooseSide;
					}
					// The defender view is the attacker view flipped. For example, with Black as
					// getPlayerColor() the attacker view is reversed and the defender view is not.
					reverse ^= true;
				}
				else {
					reverse = new Random().nextBoolean();
				}
			}
			chessBoardView.setReverseBoard(reverse);
		}
	}

	/**
	 * Acts only on a started engine. The search restarts only when currentMove is null or not on
	 * the getPlayerColor() side, and never on mate or stalemate.
	 */
	private void updateEngineAnalysis() {
		if (engine != null && engine.isStarted()) {
			// Arrows and the running search are dropped before any restart, so no arrow from the
			// previous position remains.
			chessBoardView.clearArrows();
			engine.stop();
			// When the next expected move is an automatic getPlayerColor() move, no search is
			// started now, and the board's next allowMove call runs this method again.
			if (currentMove == null || currentMove.getSide() != problem.getPlayerColor()) {
				if (!game.isCheckmate() && !game.isStalemate()) {
					engine.setPosition(game.getFen());
					engine.startSearch();
				}
			}
		}
	}

	/**
	 * Only starts the engine process. The search begins when onProcessStarted calls
	 * updateEngineAnalysis, and the options are set on UCIOK. A false return from start() shows an
	 * error toast.
	 */
	public void OnAnalysisClick(final View view) {
		if (engine != null && !engine.start()) {
			Toast.makeText(this, R.string.error_running_engine, Toast.LENGTH_LONG).show();
		}
	}

	public void OnCancelAnalysisClick(final View view) {
		this.stopAnalysis();
	}

	/**
	 * Listing problem sets needs a login. Without one the dialog waits for loginAndRun and is
	 * shown from onProgress.
	 */
	public void OnChangeProblemSetClick(final View view) {
		if (EngineHolder.engine.isLoggedIn()) {
			this.showProblemSetDialog();
		}
		else {
			this.loginAndRun(PendingAction.SELECT_PROBLEMSET);
		}
	}

	/**
	 * Asks for confirmation. The tag givedialog sends the answer to onPositive, which carries out
	 * the give-up.
	 */
	public void OnGiveUpClick(final View view) {
		final MessageDialog messageDialog = new MessageDialog();
		final Bundle bundle = new Bundle();
		bundle.putString("dialogtitle", this.getResources().getString(R.string.ct_giveup_problem_title));
		bundle.putString("dialogmessage", this.getResources().getString(R.string.ct_giveup_problem_message));
		bundle.putString("oktitle", this.getResources().getString(R.string.ct_giveup_problem_positive_button));
		bundle.putString("canceltitle", this.getResources().getString(R.string.ct_giveup_problem_negative_button));
		messageDialog.setArguments(bundle);
		messageDialog.show(this.getSupportFragmentManager(), "givedialog");
	}

	/**
	 * Analysis is stopped first. If the source is not ready for problems, loading waits for a
	 * successful login and runs from onProgress.
	 */
	public void OnNextProblemClick(final View view) {
		this.stopAnalysis();
		if (!EngineHolder.engine.isReadyForProblems()) {
			this.loginAndRun(PendingAction.LOAD_PROBLEM);
		}
		else {
			this.loadNextProblem();
		}
	}

	/**
	 * Packs the problem's per-set statistics into parallel arrays and opens ProblemInfoActivity.
	 * The first pass counts the sets that are not skipped and have a node for this problem, which
	 * sizes the arrays; the second fills them in the same order. Example: with three sets, the
	 * second skipped and the third without a node, the arrays have length 1.
	 */
	public void OnProblemInfoClick(final View view) {
		final Intent intent = new Intent(this, ProblemInfoActivity.class);
		final int tagCount = problem.getTagCount();
		int problemSetCount = 0;
		for (int i = 0; i < EngineHolder.engine.getProblemSetCount(); ++i) {
			if (!EngineHolder.engine.isProblemSkipped(i)) {
				final int problemIndex = EngineHolder.engine.getProblemIndex(i);
				// getNodes() is indexed by the set's problem index, and a null entry means the
				// problem has no data in that set.
				if (problem.getNodes().get(problemIndex) != null) {
					++problemSetCount;
				}
			}
		}
		final String[] names = new String[problemSetCount];
		final String[] ratings = new String[problemSetCount];
		final String[] averageSeconds = new String[problemSetCount];
		final String[] attempts = new String[problemSetCount];
		final String[] successRates = new String[problemSetCount];
		final Tag[] tags = new Tag[tagCount];
		final Double score = problem.getScore();
		int index = 0;
		for (int j = 0; j < EngineHolder.engine.getProblemSetCount(); ++j) {
			final int problemIndex = EngineHolder.engine.getProblemIndex(j);
			if (!EngineHolder.engine.isProblemSkipped(j)) {
				if (problem.getNodes().get(problemIndex) != null) {
					names[index] = problem.getNodes().get(problemIndex).getName();
					ratings[index] = ProblemPresenter.formatRating(problem.getNodes().get(problemIndex).getRating());
					// The average time uses the same clock format as the timer, for example 75.0
					// becomes 01:15.
					averageSeconds[index] = this.formatTime(problem.getNodes().get(problemIndex).getSeconds());
					attempts[index] = String.valueOf(problem.getNodes().get(problemIndex).getAttempts());
					// One decimal in the default locale, so 66.666 becomes 66.7.
					successRates[index] = String.format("%.1f", Double.valueOf(problem.getNodes().get(problemIndex).getSuccessRate()));
					++index;
				}
			}
		}
		for (int k = 0; k < tagCount; ++k) {
			tags[k] = problem.getTag(k);
		}
		intent.putExtra("problemid", problem.getProblemId());
		intent.putExtra("problemsetcount", problemSetCount);
		intent.putExtra("problemsetname", names);
		intent.putExtra("rating", ratings);
		intent.putExtra("avseconds", averageSeconds);
		intent.putExtra("attemtps", attempts);
		intent.putExtra("successrate", successRates);
		intent.putExtra("tag", tags);
		// quality is added only when a score exists.
		if (score != null) {
			intent.putExtra("quality", score);
		}
		// Mistakes, history and comments are copied into typed arrays for putExtra and left out
		// when the problem returns null for them.
		if (problem.getMistakeList() != null) {
			final Mistake[] mistakes = new Mistake[problem.getMistakeList().size()];
			for (int i = 0; i < problem.getMistakeList().size(); ++i) {
				mistakes[i] = problem.getMistakeList().get(i);
			}
			intent.putExtra("mistakes", mistakes);
		}
		if (problem.getHistory() != null) {
			final AnalysisResult[] history = new AnalysisResult[problem.getHistory().size()];
			for (int i = 0; i < problem.getHistory().size(); ++i) {
				history[i] = problem.getHistory().get(i);
			}
			intent.putExtra("history", history);
		}
		if (problem.getComments() != null) {
			final ItemInfo[] comments = new ItemInfo[problem.getComments().size()];
			for (int i = 0; i < problem.getComments().size(); ++i) {
				comments[i] = problem.getComments().get(i);
			}
			intent.putExtra("comments", comments);
		}
		this.startActivity(intent);
	}

	public void OnRollbackClick(final View view) {
		game.rollBack();
	}

	public void OnRollupClick(final View view) {
		game.rollUp();
	}

	/**
	 * Toggles the stop request. onBusyChanged reads it and does not autoload while it is selected.
	 */
	public void OnStopClick(final View view) {
		this.setStopButton(!this.isStopButtonSelected());
	}

	@Override
	public void onBusyChanged(final boolean busy) {
		this.setProgressVisibility(ProgressState.INVISIBLE);
		if (busy) {
			ratingText.setText(String.format("%.1f", Double.valueOf(problem.getUserRating())));
			notationFragment.showResult(problem);
		}
		if (problem.isCorrect() && this.isAutoloadEnabled() && !this.isStopButtonSelected()) {
			this.loadNextProblem();
		}
		else {
			chessBoardView.setEnabled(true);
			this.setAutoloadState(AutoloadState.NEXT);
			boardControlFragment.setButtonEnabled(problemInfoButtonId, true);
			boardControlFragment.setButtonEnabled(changeProblemSetButtonId, true);
			boardControlFragment.setButtonEnabled(nextProblemButtonId, true);
			// The solution is shown and a history listener is registered after a correct solve
			// shown with busy true and autoload off, after a give-up, or with preference 5 set.
			// onPropertyChanged then tints the info button.
			if ((busy && problem.isCorrect() && !this.isAutoloadEnabled()) || problem.isGivenUp() || PrefsHelper.getBoolean(this, 5)) {
				this.playSolutionMoves();
				ProblemPresenter.addPropertyListener(problem.getProblemId(), this);
				EngineHolder.engine.onResultAdded(problem);
			}
		}
	}

	/**
	 * Checks every move before the board plays it, including moves played from code. The parameter
	 * is the incoming move; the field this.currentMove is the expected move in the problem tree.
	 * Moves of the getPlayerColor() side are played automatically, the other side is the solver's.
	 * Returning false refuses the move.
	 */
	@Override
	public boolean allowMove(final Move currentMove) {
		this.showMoveOrder(currentMove.getSide());
		boolean result = true;
		// No check runs without a problem or an expected move, or for a timed problem with
		// preference 5 set. The move is then allowed, and the engine analysis still follows it.
		if (problem != null && this.currentMove != null && (!problem.isTimed() || !PrefsHelper.getBoolean(this, 5))) {
			// An expected move on the getPlayerColor() side means the incoming move follows it, so the
			// solver's clock resumes here.
			if (this.currentMove.getSide() == problem.getPlayerColor()) {
				timer.resume();
			}
			else {
				// An expected move on the solver's side counts as a solver move. The first one
				// stores its whole seconds as the difficulty: for example, 7 400 ms gives 7.
				++moveCount;
				if (moveCount == 1) {
					problem.setDifficulty((float)(timer.getElapsedMillis() / 1000L));
				}
			}
			// A matching move advances the pointer. When the next expected move belongs to the
			// getPlayerColor() side it is played at once, and that call comes back into this method.
			if (this.currentMove.getSide() == problem.getPlayerColor() || currentMove.equalsMove(this.currentMove)) {
				this.currentMove = this.currentMove.getFirstChild();
				if (this.currentMove != null) {
					if (this.currentMove.getSide() == problem.getPlayerColor()) {
						// An untimed problem stops the clock while the automatic reply plays; a
						// timed one keeps it running.
						if (!problem.isTimed()) {
							timer.pause();
						}
						chessBoardView.playMove(this.currentMove);
					}
				}
				else if (problem.isTimed()) {
					this.showToast(R.string.toast_right_move, Color.GREEN);
					this.playSolutionMoves();
					this.setGiveUpState(BoardButtonState.ANALYSIS);
				}
				else {
					this.finishProblem(null);
				}
			}
			else {
				// A move that does not match is looked up among the siblings of the expected move.
				// A sibling whose post comment is ALT is an accepted alternative: if its children
				// carry the comment "ALT mate 1" the problem is solved; any other is refused with
				// a note, adds one to the clock and undoes the move count.
				final Move parent = this.currentMove.getParent();
				final int childIndex = (parent == null) ? -1 : parent.getChildren().indexOfMove(currentMove);
				Move value;
				if (childIndex == -1) {
					value = null;
				}
				else {
					value = parent.getChildren().get(childIndex);
				}
				if (value != null && "ALT".equals(value.getPostComment())) {
					if ("ALT mate 1".equals(value.getChildren().getComment())) {
						this.finishProblem(null);
					}
					else {
						Toast.makeText(this, String.format(this.getResources().getString(R.string.alternative_right_move), currentMove.toString()), Toast.LENGTH_LONG).show();
						problem.setClock(problem.getClock() + 1);
						--moveCount;
						result = false;
					}
				}
				else if (problem.isTimed()) {
					if (!PrefsHelper.getBoolean(this, 5) && !problem.isFinished()) {
						this.showToast(R.string.toast_wrong_move, Color.RED);
						--moveCount;
						result = false;
					}
				}
				else {
					// An untimed problem ends at the first wrong move, and the move is refused, so
					// the board keeps the position before it.
					--moveCount;
					this.finishProblem(currentMove);
					result = false;
				}
			}
		}
		this.updateEngineAnalysis();
		return result;
	}

	@Override
	public void onCancelled(final DialogFragment dialog) {
		if (dialog.getTag().equals("problemresumeabandondialog")) {
			EngineHolder.engine.cancelResume();
		}
		else {
			final boolean equals = dialog.getTag().equals("givedialog");
		}
	}

	@Override
	public void onEnabledChanged(final boolean enabled) {
		this.onProgress(enabled, 0);
	}

	@Override
	public void onEngineMessage(final UciMessage.MessageType messageType, final String message) {
		if (messageType == UciMessage.MessageType.UCIOK || messageType == UciMessage.MessageType.INFO || messageType == UciMessage.MessageType.BESTMOVE) {
			final StringBuilder sb = new StringBuilder();
			switch (messageType) {
			case INFO: {
				final int multipvIndex = message.indexOf(" multipv ");
				if (multipvIndex >= 0) {
					// The line number is the single character right after " multipv ", nine
					// characters on, read as a digit. For "... multipv 2 ... pv e7e5 g1f3" the
					// line is 2, the arrow index 1, and the move e7e5.
					final int lineDigit = multipvIndex + 9;
					final int line = Integer.valueOf(message.charAt(lineDigit)) - Integer.valueOf('0');
					final int pvIndex = message.indexOf(" pv ", lineDigit);
					if (pvIndex >= 0) {
						// The move is copied from after " pv " up to the next space or the end of
						// the text.
						for (int i = pvIndex + 4; i < message.length() && message.charAt(i) != ' '; ++i) {
							sb.append(message.charAt(i));
						}
						this.showAnalysisLine(line - 1, sb);
						break;
					}
					break;
				}
				break;
			}
			case BESTMOVE: {
				if (!message.isEmpty()) {
					// Characters are copied from the start of message while each is a file letter
					// a to h or a rank digit 1 to 8, so the first other character, such as a
					// space, ends the move.
					for (int j = 0; j < message.length() && "abcdefgh12345678".indexOf(message.charAt(j)) >= 0; ++j) {
						sb.append(message.charAt(j));
					}
					this.showAnalysisLine(0, sb);
					break;
				}
				break;
			}
			case UCIOK: {
				engine.setOption("Hash", "128");
				engine.setOption("Threads", "5");
				// MultiPV is sent here, at UCIOK, because the engine process is running by then.
				this.applyMultiPvCount();
				break;
			}
			}
		}
	}

	@Override
	public void onEngineStopped() {
		chessBoardView.clearArrows();
		if (problem != null && problem.isFinished()) {
			if (this.boardControlFragment.isButtonVisible(this.boardControlFragment.getButtonId(BoardControlFragment.StandardButton.CANCEL_ANALYSIS))) {
				this.setGiveUpState(BoardButtonState.ANALYSIS);
				return;
			}
		}
		this.setGiveUpState(BoardButtonState.GIVEUP);
	}

	@Override
	public void onMessage(final boolean success, final String text) {
		if (success) {
			final Double rating = EngineHolder.engine.getProblemSetRating(text);
			problemSetLayout.setVisibility(View.VISIBLE);
			if (rating != null) {
				problemSetText.setText(text);
				// Double.toString prints the full value, for example 1500.0, unlike the
				// one-decimal format used in onBusyChanged.
				ratingText.setText(Double.toString(rating));
			}
			else {
				problemSetText.setText(EngineHolder.engine.getCurrentProblemSet());
				ratingText.setText(null);
			}
		}
		else {
			Toast.makeText(this, String.format(this.getString(R.string.error_changing_problemset), text), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onMoveAdded(final Move move) {
		this.updateEngineAnalysis();
		this.showMoveOrder(move.getSide());
	}

	@Override
	public void onMoveChanged(final Move move) {
		this.updateEngineAnalysis();
		this.showMoveOrder(move.getSide());
	}

	@Override
	public void onMoveRemoved(final Move move) {
	}

	@Override
	public void onMoveSelected(final Move move) {
		this.updateEngineAnalysis();
		this.showMoveOrder(move.getSide());
	}

	@Override
	public void onNegative(final DialogFragment dialog) {
		if (dialog.getTag().equals("problemresumeabandondialog")) {
			this.setProgressVisibility(ProgressState.VISIBLE);
			EngineHolder.engine.abandonProblem();
		}
		else {
			final boolean equals = dialog.getTag().equals("givedialog");
		}
	}

	@Override
	public void onPositive(final DialogFragment dialog) {
		if (dialog.getTag().equals("problemresumeabandondialog")) {
			this.setProgressVisibility(ProgressState.VISIBLE);
			EngineHolder.engine.resumeProblem();
		}
		else if (dialog.getTag().equals("givedialog")) {
			if (problem.isTimed()) {
				this.playSolutionMoves();
			}
			else {
				timer.cancelTimer();
				problem.giveUp(moveCount, timer.getElapsedMillis());
				this.setProgressVisibility(ProgressState.VISIBLE);
				this.updateAnalysisState();
				boardControlFragment.setButtonEnabled(nextProblemButtonId, true);
			}
			// In both give-up cases the button is disabled, so the give-up is not offered again
			// for this problem.
			boardControlFragment.setButtonEnabled(giveUpButtonId, false);
		}
	}

	@Override
	public void onPropertyChanged(final PropertyListener.Property property, final Object o) {
		if (o != null && problem != null) {
			if (property == PropertyListener.Property.pcHistory) {
				// o is cast to ArrayList without a check, so the pcHistory value must be a list.
				if (((ArrayList)o).size() > 1) {
					boardControlFragment.setButtonColor(problemInfoButtonId, this.getResources().getColor(R.color.history_flag));
				}
				ProblemPresenter.removePropertyListener((PropertyListener)this);
			}
		}
	}

	@Override
	public void onProblemLoaded(final Problem problem) {
		this.setProgressVisibility(ProgressState.INVISIBLE);
		if (problem != null) {
			this.problem = (ProblemItem)problem;
			Logger.flush();
			Logger.log("problemId", String.valueOf(this.problem.getProblemId()));
			Logger.log("user", PrefsHelper.getString(this, 1));
			// Colour 0 removes the history tint left on the info button by the previous problem.
			boardControlFragment.setButtonColor(problemInfoButtonId, 0);
			if (this.problem.getAnswer() != null) {
				Toast.makeText(this, this.getResources().getString(R.string.error_loading_problem) + String.valueOf(this.problem.getProblemId()), Toast.LENGTH_LONG).show();
				return;
			}
			timerText.setText(null);
			boardControlFragment.setButtonEnabled(changeProblemSetButtonId, false);
			boardControlFragment.setButtonEnabled(giveUpButtonId, true);
			boardControlFragment.setButtonEnabled(nextProblemButtonId, false);
			// With autoload on, the stop button replaces next, and next stays disabled.
			if (this.isAutoloadEnabled()) {
				this.setAutoloadState(AutoloadState.STOP);
				boardControlFragment.setButtonEnabled(nextProblemButtonId, false);
			}
			else {
				this.setAutoloadState(AutoloadState.NEXT);
			}
			// An empty or missing move list cannot be played, so only a toast appears.
			if (this.problem.getBoard() == null || this.problem.getBoard().size() == 0) {
				Toast.makeText(this, this.getResources().getString(R.string.error_loading_problem) + String.valueOf(this.problem.getProblemId()), Toast.LENGTH_SHORT).show();
			}
			else {
				this.problem.applyMove(game);
				// The orientation is chosen after applyMove, from the new problem's
				// getPlayerColor().
				this.updateBoardOrientation();
				chessBoardView.setEnabled(true);
				long delay = 0L;
				// The timer starts paused at zero. A ready problem locks the controls and plays
				// its opening move from a Handler, after 5000 ms for index 0 and at once for any
				// other index; otherwise the clock starts immediately.
				timer = this.createTimer(0L, true);
				if (this.problem.isReady()) {
					boardControlFragment.setControlsEnabled(false);
					delayHandler = new Handler();
					delayedTask = this.createAutoStartTask();
					delayStart = System.currentTimeMillis();
					if (this.problem.getIndex() == 0) {
						delay = 5000L;
					}
					delayHandler.postDelayed(delayedTask, delay);
				}
				else {
					timer.resume();
				}
				moveCount = 0;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (engine != null) {
			engine.setListener((EngineListener)null);
		}
		if (this.isFinishing()) {
			this.detachBoards();
			EngineHolder.engine.release();
			if (engine != null) {
				engine.quit();
			}
		}
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		final RetainedState retainedState = (RetainedState)this.getLastCustomNonConfigurationInstance();
		// Each slot number maps to a preference key, plus a default resource where one is given.
		// All later PrefsHelper calls in this class use these numbers, so registration comes
		// first.
		PrefsHelper.registerWithoutDefault(1, R.string.pref_key_login);
		PrefsHelper.registerWithoutDefault(2, R.string.pref_key_password);
		PrefsHelper.register(3, R.string.pref_key_draw_coordinates, R.bool.pref_default_draw_coordinates);
		PrefsHelper.register(4, R.string.pref_key_autoload_next_problem, R.bool.pref_default_autoload_next_problem);
		PrefsHelper.register(5, R.string.pref_key_show_answer_on_error, R.bool.pref_default_show_answer_on_error);
		PrefsHelper.registerWithoutDefault(6, R.string.pref_key_piece_set);
		PrefsHelper.registerWithoutDefault(7, R.string.pref_key_unofficial_warning);
		PrefsHelper.registerWithoutDefault(8, R.string.pref_key_flip_board);
		PrefsHelper.registerWithoutDefault(13, R.string.pref_key_point_of_view);
		PrefsHelper.registerWithoutDefault(9, R.string.pref_key_keep_screen_turned_on);
		PrefsHelper.registerWithoutDefault(10, R.string.pref_key_board_color);
		PrefsHelper.registerWithoutDefault(11, R.string.pref_key_sound_enabled);
		PrefsHelper.register(12, R.string.pref_key_notation_font_size, R.string.pref_default_notation_font_size);
		PrefsHelper.register(14, R.string.pref_key_screen_background, R.string.pref_default_screen_backgound);
		PrefsHelper.register(15, R.string.pref_key_allow_target_square_first, R.bool.pref_default_allow_target_square_first);
		PrefsHelper.register(16, R.string.pref_key_analysis_arrow_count, R.integer.pref_default_analysis_arrow_count);
		this.getWindow().setFlags(1024, 1024);
		this.setContentView(R.layout.main_activity);
		final Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
		waitProgress = (ProgressBar)this.findViewById(R.id.pbWait);
		waitProgress.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.progressbar), PorterDuff.Mode.SRC_IN);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setTitle(null);
		chessBoardView = (ChessBoardView)this.findViewById(R.id.ChessBoard);
		moveOrderImage = (ImageView)this.findViewById(R.id.ivMoveorder);
		timerText = (TextView)this.findViewById(R.id.tvTimer);
		problemSetText = (TextView)this.findViewById(R.id.tvProblemSet);
		ratingText = (TextView)this.findViewById(R.id.tvRating);
		problemSetLayout = (LinearLayout)this.findViewById(R.id.llProblemSet);
		boardControlFragment = (BoardControlFragment)this.getSupportFragmentManager().findFragmentById(R.id.frgBoardControl);
		// A restored activity reuses the saved ids and adds no buttons. New buttons are laid out
		// from the right as stop, next, info, then give-up left of analysis and change-set left of
		// give-up.
		if (retainedState != null) {
			stopButtonId = retainedState.stopButtonId;
			nextProblemButtonId = retainedState.nextProblemButtonId;
			problemInfoButtonId = retainedState.problemInfoButtonId;
			giveUpButtonId = retainedState.giveUpButtonId;
			changeProblemSetButtonId = retainedState.changeProblemSetButtonId;
		}
		else {
			stopButtonId = boardControlFragment.addButton(R.mipmap.stop, BoardControlFragment.ButtonPosition.mostRight);
			nextProblemButtonId = boardControlFragment.addButtonRelativeTo(R.mipmap.next_problem, BoardControlFragment.ButtonPosition.toLeftOf, stopButtonId);
			problemInfoButtonId = boardControlFragment.addButtonRelativeTo(R.mipmap.probleminfo, BoardControlFragment.ButtonPosition.toLeftOf, nextProblemButtonId);
			giveUpButtonId = boardControlFragment.addButtonRelativeTo(R.mipmap.giveup, BoardControlFragment.ButtonPosition.toLeftOf, boardControlFragment.getButtonId(BoardControlFragment.StandardButton.ANALYSIS));
			changeProblemSetButtonId = boardControlFragment.addButtonRelativeTo(R.mipmap.change_problem_set, BoardControlFragment.ButtonPosition.toLeftOf, giveUpButtonId);
			this.setAutoloadState(AutoloadState.NEXT);
			boardControlFragment.setButtonEnabled(giveUpButtonId, false);
			boardControlFragment.setButtonEnabled(changeProblemSetButtonId, true);
			boardControlFragment.setButtonEnabled(nextProblemButtonId, true);
			boardControlFragment.setButtonEnabled(problemInfoButtonId, false);
		}
		boardControlFragment.setOnButtonClickListener(stopButtonId, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				OnStopClick(view);
			}
		});
		boardControlFragment.setOnButtonClickListener(nextProblemButtonId, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				OnNextProblemClick(view);
			}
		});
		boardControlFragment.setOnButtonClickListener(problemInfoButtonId, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				OnProblemInfoClick(view);
			}
		});
		boardControlFragment.setOnButtonClickListener(giveUpButtonId, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				OnGiveUpClick(view);
			}
		});
		boardControlFragment.setOnButtonClickListener(changeProblemSetButtonId, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				OnChangeProblemSetClick(view);
			}
		});
		// Set before a restored engine state can replace it with CANCEL_ANALYSIS or ANALYSIS
		// below.
		this.setGiveUpState(BoardButtonState.GIVEUP);
		notationFragment = (NotationFragment)this.getSupportFragmentManager().findFragmentById(R.id.frgNotation);
		notationFragment.hideResultsAndRatings();
		notationView = notationFragment.getNotationView();
		notationView.setChessBoard(chessBoardView.getChessBoard());
		notationView.setFontSize(PrefsHelper.getInt(this, 12));
		notationView.setNewLineOnEachVariant(true);
		// Normalize lower-case piece set names
		final String pieceSet = PrefsHelper.getString(this, 6);
		if (pieceSet != null) {
			if (pieceSet.equals("alpha")) {
				PrefsHelper.putString(this, 6, "Alpha");
			}
			else if (pieceSet.equals("wiki")) {
				PrefsHelper.putString(this, 6, "Wiki");
			}
			else if (pieceSet.equals("uscf")) {
				PrefsHelper.putString(this, 6, "USCF");
			}
		}
		// Replace the flip board preference with the point of view preference
		if (PrefsHelper.contains(this, 8)) {
			if (PrefsHelper.getBoolean(this, 8)) {
				PrefsHelper.putInt(this, 13, PointOfView.pvDefender.ordinal());
			}
			else {
				PrefsHelper.putInt(this, 13, PointOfView.pvAttacker.ordinal());
			}
			PrefsHelper.remove(this, 8);
		}
		if (!PrefsHelper.getString(this, 6).isEmpty()) {
			chessBoardView.setPieceSet(PrefsHelper.getString(this, 6));
		}
		if (!PrefsHelper.getString(this, 10).isEmpty()) {
			this.applyColorScheme(PrefsHelper.getString(this, 10));
		}
		if (PrefsHelper.getBoolean(this, 9)) {
			this.getWindow().addFlags(128);
		}
		chessBoardView.setSoundEnabled(PrefsHelper.getBoolean(this, 11));
		chessBoardView.setAllowTargetSquareFirst(PrefsHelper.getBoolean(this, 15));
		this.updateBackground();
		// A restored activity takes over the ChessBoard and the engine, rebinds the views and
		// timer, and reposts a pending opening move with the time still left.
		if (retainedState != null) {
			game = retainedState.board;
			engine = retainedState.engine;
			if (engine != null) {
				engine.setListener((EngineListener)this);
				if (engine.isThinking()) {
					this.setGiveUpState(BoardButtonState.CANCEL_ANALYSIS);
				}
				else if (retainedState.problem != null && retainedState.problem.isTimed()) {
					this.setGiveUpState(BoardButtonState.ANALYSIS);
				}
			}
			problem = retainedState.problem;
			currentMove = retainedState.currentMove;
			chessBoardView.setChessBoard(game);
			notationView.setChessBoard(game);
			elapsedMillis = retainedState.elapsedMillis;
			timerText.setText(retainedState.timerText);
			ratingText.setText(retainedState.ratingText);
			waitButtonId = retainedState.waitButtonId;
			if (problem != null) {
				problemSetText.setText(EngineHolder.engine.getCurrentProblemSet());
				problemSetLayout.setVisibility(View.VISIBLE);
				if (chessBoardView.getChessBoard().getCurrentMove() != null) {
					this.showMoveOrder(chessBoardView.getChessBoard().getCurrentMove().getSide());
				}
				// The timer continues from the saved value and is paused for a timed problem.
				timer = this.createTimer(elapsedMillis, problem.isTimed());
				if (problem.isTimed()) {
					if (problem.getUserRating() >= 0.0) {
						notationFragment.showResult(problem);
					}
					this.formatTime((int)(elapsedMillis / 1000L));
				}
				this.updateBoardOrientation();
				boardControlFragment.setButtonEnabled(nextProblemButtonId, problem.isTimed());
				if (retainedState.delayStart != -1L) {
					delayHandler = new Handler();
					delayedTask = this.createAutoStartTask();
					delayStart = retainedState.delayStart;
					// The remaining wait counts from a 5000 ms total: 1 800 ms already waited
					// leaves 3 200 ms, and a negative delay runs the task as soon as the handler
					// can.
					delayHandler.postDelayed(delayedTask, 5000L - (System.currentTimeMillis() - delayStart));
				}
			}
			this.setProgressVisibility(retainedState.progressState);
		}
		else {
			// A fresh start creates the problem source shared through EngineHolder and shows a
			// fixed FEN position on a disabled board.
			EngineHolder.engine = new TacticPresenter(this);
			game = chessBoardView.getChessBoard();
			game.setFen("8/PPP2ppp/1P4p1/1P4p1/1P4p1/1P4p1/1P4p1/8 w - - 0 1");
			chessBoardView.setEnabled(false);
			// A null engine disables the analysis button; otherwise this activity receives the
			// engine's messages.
			engine = EngineStarter.createEngine(this, new Handler());
			if (engine == null) {
				boardControlFragment.setButtonEnabled(boardControlFragment.getButtonId(BoardControlFragment.StandardButton.ANALYSIS), false);
			}
			else {
				engine.setListener((EngineListener)this);
			}
			boardControlFragment.setButtonEnabled(problemInfoButtonId, false);
			// Every control that must be locked while the spinner shows is put in the group under
			// waitButtonId.
			waitButtonId = boardControlFragment.createButtonGroup(changeProblemSetButtonId, giveUpButtonId, boardControlFragment.getButtonId(BoardControlFragment.StandardButton.ANALYSIS), boardControlFragment.getButtonId(BoardControlFragment.StandardButton.CANCEL_ANALYSIS), problemInfoButtonId, nextProblemButtonId, stopButtonId);
		}
		final boolean drawCoordinates = PrefsHelper.getBoolean(this, 3);
		chessBoardView.setDrawCoordinates(drawCoordinates);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		// The listener is added on both paths because detachBoards removed it from a retained
		// board.
		game.addListener(this);
		this.onReset();
		// The warning opens only once, and slot 7 records that it has been shown.
		if (!PrefsHelper.getBoolean(this, 7)) {
			this.startActivity(new Intent(this, UnofficialWarningActivity.class));
			PrefsHelper.putBoolean(this, 7, true);
		}
	}

	/**
	 * UCI options may only be set while the engine is idle, so the search stops first and resumes
	 * only if it was running. Arrows are cleared because the number of lines changes. With no engine
	 * process running nothing is sent: the option goes to the engine on its UCIOK.
	 */
	private void applyMultiPvCount() {
		if (engine != null && engine.isStarted()) {
			final int arrowCount = PrefsHelper.getInt(this, 16);
			final boolean thinking = engine.isThinking();
			engine.stop();
			engine.setOption("MultiPV", Integer.toString(arrowCount));
			chessBoardView.clearArrows();
			if (thinking) {
				engine.startSearch();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		chessBoardView.pause();
	}

	public void openHistory() {
		// Opens the history screen tinted with the board's primary colour. Without a login it asks
		// loginAndRun first, and onProgress calls this method again after success.
		if (EngineHolder.engine.isLoggedIn()) {
			final Intent intent = new Intent(this, HistoryActivity.class);
			intent.putExtra("background_color", chessBoardView.getColorScheme().getPrimaryColor());
			this.startActivity(intent);
		}
		else {
			this.loginAndRun(PendingAction.SHOW_HISTORY);
		}
	}

	@Override
	public void onProblemSetSelected(final String name) {
		EngineHolder.engine.loadPosition(name);
	}

	@Override
	public void onProcessStarted(final int pid) {
		this.setGiveUpState(BoardButtonState.CANCEL_ANALYSIS);
		this.updateEngineAnalysis();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		final RetainedState retainedState = new RetainedState(chessBoardView.getChessBoard(), this.engine, problem, currentMove, (timer == null) ? this.elapsedMillis : timer.getElapsedMillis(), timerText.getText().toString(), ratingText.getText().toString(), (waitProgress.getVisibility() == View.VISIBLE) ? ProgressState.VISIBLE : ProgressState.INVISIBLE, this.delayStart, this.waitButtonId, this.changeProblemSetButtonId, this.giveUpButtonId, this.problemInfoButtonId, this.nextProblemButtonId, this.stopButtonId);
		this.detachBoards();
		return retainedState;
	}

	@Override
	public void onReset() {
		boardControlFragment.setButtonEnabled(boardControlFragment.getButtonId(BoardControlFragment.StandardButton.ROLLBACK), game.canRollBack());
		boardControlFragment.setButtonEnabled(boardControlFragment.getButtonId(BoardControlFragment.StandardButton.ROLLUP), game.canRollUp());
	}

	@Override
	public void onUnsolvedProblem() {
		final MessageDialog messageDialog = new MessageDialog();
		final Bundle bundle = new Bundle();
		bundle.putString("dialogtitle", this.getResources().getString(R.string.ct_unsolved_problem_title));
		bundle.putString("dialogmessage", this.getResources().getString(R.string.ct_unsolved_problem_message));
		bundle.putString("oktitle", this.getResources().getString(R.string.ct_unsolved_problem_positive_button));
		bundle.putString("canceltitle", this.getResources().getString(R.string.ct_unsolved_problem_negative_button));
		messageDialog.setArguments(bundle);
		this.setProgressVisibility(ProgressState.INVISIBLE);
		messageDialog.show(this.getSupportFragmentManager(), "problemresumeabandondialog");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		if (key.equals(this.getString(R.string.pref_key_draw_coordinates))) {
			chessBoardView.setDrawCoordinates(PrefsHelper.getBoolean(this, 3));
		}
		else if (key.equals(this.getString(R.string.pref_key_autoload_next_problem))) {
			AutoloadState setAutoloadState;
			// Stop is offered only for an untimed current problem with autoload on; otherwise next
			// is shown.
			if (this.isAutoloadEnabled() && problem != null && !problem.isTimed()) {
				setAutoloadState = AutoloadState.STOP;
			}
			else {
				setAutoloadState = AutoloadState.NEXT;
			}
			this.setAutoloadState(setAutoloadState);
		}
		else if (key.equals(this.getString(R.string.pref_key_piece_set))) {
			chessBoardView.setPieceSet(PrefsHelper.getString(this, 6));
		}
		else if (key.equals(this.getString(R.string.pref_key_point_of_view))) {
			this.updateBoardOrientation();
		}
		else if (key.equals(this.getString(R.string.pref_key_keep_screen_turned_on))) {
			if (PrefsHelper.getBoolean(this, 9)) {
				this.getWindow().addFlags(128);
			}
			else {
				this.getWindow().clearFlags(128);
			}
		}
		if (key.equals(this.getString(R.string.pref_key_board_color))) {
			this.applyColorScheme(PrefsHelper.getString(this, 10));
		}
		else if (key.equals(this.getString(R.string.pref_key_sound_enabled))) {
			chessBoardView.setSoundEnabled(PrefsHelper.getBoolean(this, 11));
		}
		else if (key.equals(this.getString(R.string.pref_key_notation_font_size))) {
			notationView.setFontSize(PrefsHelper.getInt(this, 12));
		}
		else if (key.equals(this.getString(R.string.pref_key_screen_background))) {
			this.updateBackground();
		}
		else if (key.equals(this.getString(R.string.pref_key_allow_target_square_first))) {
			chessBoardView.setAllowTargetSquareFirst(PrefsHelper.getBoolean(this, 15));
		}
		else if (key.equals(this.getString(R.string.pref_key_analysis_arrow_count))) {
			this.applyMultiPvCount();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		default: {
			return super.onOptionsItemSelected(menuItem);
		}
		case R.id.action_settings: {
			this.openSettings();
			return true;
		}
		case R.id.action_history: {
			this.openHistory();
			return true;
		}
		case R.id.action_about: {
			this.startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		}
	}

	public void openSettings() {
		// Passes the available colour-scheme and piece-set names to SettingsActivity under the
		// keys of the preferences they fill.
		final Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra(this.getResources().getString(R.string.pref_key_board_color), chessBoardView.getColorSchemeNames());
		intent.putExtra(this.getResources().getString(R.string.pref_key_piece_set), chessBoardView.getPieceSetNames());
		this.startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The activity listens to the problem source only between onStart and onStop.
		EngineHolder.engine.setListener((ProblemListener)this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EngineHolder.engine.setListener((ProblemListener)null);
	}

	public void setGiveUpState(final BoardButtonState boardButtonState) {
		// Only GIVEUP makes the give-up button visible, and the analysis mode tells the fragment
		// which analysis control to show. The default branch throws for any constant not listed.
		switch (boardButtonState) {
		case NONE: {
			boardControlFragment.setButtonVisible(giveUpButtonId, false);
			boardControlFragment.setAnalysisMode(BoardControlFragment.AnalysisMode.NONE);
			break;
		}
		case GIVEUP: {
			boardControlFragment.setButtonVisible(giveUpButtonId, true);
			boardControlFragment.setAnalysisMode(BoardControlFragment.AnalysisMode.NONE);
			break;
		}
		case ANALYSIS: {
			boardControlFragment.setButtonVisible(giveUpButtonId, false);
			boardControlFragment.setAnalysisMode(BoardControlFragment.AnalysisMode.ANALYSIS);
			break;
		}
		case CANCEL_ANALYSIS: {
			boardControlFragment.setButtonVisible(giveUpButtonId, false);
			boardControlFragment.setAnalysisMode(BoardControlFragment.AnalysisMode.CANCEL_ANALYSIS);
			break;
		}
		default: {
			throw new RuntimeException("Unexpected exception: unknown GiveupAnalysis enum member");
		}
		}
	}

	public void setProgressVisibility(final ProgressState progressState) {
		waitProgress.setVisibility((progressState == ProgressState.VISIBLE) ? View.VISIBLE : View.INVISIBLE);
		// Showing the spinner disables the grouped controls, and hiding it enables them.
		boardControlFragment.setGroupEnabled(waitButtonId, progressState == ProgressState.INVISIBLE);
	}

	/**
	 * code == 1 means no connection, other non-zero codes go into the message, and 0 is a plain
	 * error. pendingAction is cleared whatever the outcome.
	 */
	@Override
	public void onProgress(final boolean success, final int code) {
		this.setProgressVisibility(ProgressState.INVISIBLE);
		if (success) {
			// The change-set button appears only when more than one problem set is known.
			boardControlFragment.setButtonVisible(changeProblemSetButtonId, EngineHolder.engine.getProblemSetCount() > 1);
			switch (pendingAction) {
			case LOAD_PROBLEM: {
				this.loadNextProblem();
				break;
			}
			case SHOW_HISTORY: {
				this.openHistory();
				break;
			}
			case SELECT_PROBLEMSET: {
				this.showProblemSetDialog();
				break;
			}
			}
		}
		else if (code != 0) {
			if (code == 1) {
				Toast.makeText(this, R.string.no_connection_to_the_server, Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, String.format(this.getResources().getString(R.string.error_logging_in_with_additional_info), code), Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_logging_in, Toast.LENGTH_LONG).show();
		}
		pendingAction = PendingAction.NONE;
	}
}
