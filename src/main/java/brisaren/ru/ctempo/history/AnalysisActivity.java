/*
 * Runs a chess engine over a board position and shows up to three of the engine's best lines, with
 * scores, under the board. onCreate either restores a board and engine kept over a configuration
 * change, or creates an engine and loads the start position from a problem id or a FEN string in
 * the intent. Every board reset stops or restarts the engine search through restartAnalysis.
 * Engine info lines come back through onEngineMessage, which cuts out the score and move list and
 * rewrites the moves as numbered notation on a scratch board. The field fen ties the two sides
 * together: it must hold the analysed position before any line is formatted.
 */
package brisaren.ru.ctempo.history;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.tools.PrefsHelper;
import app.puzzle.Problem;
import app.puzzle.ProblemPresenter;
import app.engine.EngineBase;
import app.engine.EngineListener;
import app.engine.UciEngine;
import app.engine.UciMessage;

import brisaren.ru.chessboard.BoardControlFragment;
import brisaren.ru.chessboard.ChessBoard;
import brisaren.ru.chessboard.BoardListener;
import brisaren.ru.chessboard.ChessBoardView;
import brisaren.ru.chessboard.ChessNotationView;
import brisaren.ru.chessboard.ThemeColor;
import brisaren.ru.chessboard.Move;
import brisaren.ru.chessboard.Piece;
import brisaren.ru.ctempo.EngineHolder;
import brisaren.ru.ctempo.EngineStarter;
import brisaren.ru.ctempo.ProblemItem;
import brisaren.ru.ctempoapp.R;

import java.util.Locale;

/**
 * Acts as both board listener and engine listener, so callbacks arrive from the board model and
 * from the engine.
 */
public class AnalysisActivity extends AppCompatActivity implements BoardListener, EngineListener {
    private ProgressBar progressWait = null;
    private TextView variantView1;
    private TextView variantView2;
    private TextView variantView3 = null;
    private ChessBoardView boardView = null;
    private ChessNotationView notationView = null;
    private BoardControlFragment boardControls = null;
    private ChessBoard board = null;
    /**
     * Scratch board, separate from the displayed board, that formatVariation resets to fen and
     * plays engine moves on to build notation.
     */
    private ChessBoard game = new ChessBoard();
    private boolean reverseBoard = false;
    /**
     * FEN of the position under analysis, set by startEngine and restartAnalysis before a search
     * begins and read back by formatVariation.
     */
    private String fen = null;
    private UciEngine engine;

    /**
     * Carries the board, engine, orientation and the three variant texts from
     * onRetainCustomNonConfigurationInstance to the next onCreate, so a rotation neither restarts
     * the engine nor loses the shown lines.
     */
    private class SavedState
    {
        public SavedState(ChessBoard board, EngineBase engine, boolean reverseBoard, CharSequence v1, CharSequence v2, CharSequence v3) {
            this.variantTexts = new CharSequence[3];
            this.board = board;
            this.engine = engine;
            this.reverseBoard = reverseBoard;
            this.variantTexts[0] = v1;
            this.variantTexts[1] = v2;
            this.variantTexts[2] = v3;
        }

        ChessBoard board;
        EngineBase engine;
        boolean reverseBoard;
        CharSequence[] variantTexts;
    }

    /**
     * Records the current FEN before starting the engine process; a failed start only shows a
     * toast and leaves the board usable. The search itself is begun by restartAnalysis, which
     * onProcessStarted calls.
     */
    private void startEngine() {
        fen = board.getFen();
        if (engine != null && !engine.start()) {
            Toast.makeText(this, R.string.error_running_engine, Toast.LENGTH_LONG).show();
        }
    }

    private void restartAnalysis() {
        // fen is refreshed even when no engine runs, so formatting never uses a stale position.
        fen = board.getFen();
        if (engine == null || !engine.isStarted()) return;
        // A running search is stopped before the new position is sent, so its lines cannot be
        // mixed with the next one.
        if (engine.isThinking()) engine.stop();
        // Checkmate and stalemate positions get no search; onReset writes the result text instead.
        if (!board.isCheckmate() && !board.isStalemate()) {
            engine.setPosition(fen);
            engine.startSearch();
        }
    }

    public void OnRollbackClick(View view) {
        board.rollBack();
    }

    public void OnRollupClick(View view) {
        board.rollUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_analysis_activity);
        // -1 means no problem was passed, which selects the FEN branch further down.
        int problemId = getIntent().getIntExtra("problem_id", -1);
        String startFen = getIntent().getStringExtra("FEN");
        // A preference value of 0 picks the light theme; any other value gives the dark one, and
        // the same test repeats further down for the controls and variant views.
        int backColor = PrefsHelper.getInt(this, 14) == 0 ? Color.WHITE : Color.BLACK;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Toolbar actionBar = (Toolbar) findViewById(R.id.tbToolbar);
        progressWait = (ProgressBar) findViewById(R.id.pbWait);

        boardView = (ChessBoardView) findViewById(R.id.cbvBoard);
        notationView = (ChessNotationView) findViewById(R.id.cnvNotation);
        variantView1 = (TextView) findViewById(R.id.tvVariants1);
        variantView2 = (TextView) findViewById(R.id.tvVariants2);
        variantView3 = (TextView) findViewById(R.id.tvVariants3);
        // Preference 12 holds a size index, which setVariantTextSize accepts only as 0, 1 or 2.
        setVariantTextSize(variantView1, PrefsHelper.getInt(this, 12));
        setVariantTextSize(variantView2, PrefsHelper.getInt(this, 12));
        setVariantTextSize(variantView3, PrefsHelper.getInt(this, 12));
        boardControls = (BoardControlFragment) getSupportFragmentManager().findFragmentById(R.id.frgBoardControl);
        game.setNotationMode(ChessBoard.NotationMode.SIMPLE);

        if (backColor == Color.BLACK)
            notationView.setTextColor(Color.WHITE);
        else
            notationView.setTextColor(Color.BLACK);

        if (!PrefsHelper.getString(this, 6).isEmpty())
            boardView.setPieceSet(PrefsHelper.getString(this, 6));

        if (!PrefsHelper.getString(this, 10).isEmpty())
            boardView.setColorScheme(PrefsHelper.getString(this, 10));

        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundColor(getIntent().getIntExtra("background", Color.BLACK));
        setTitle(String.format(getResources().getString(R.string.history_problem_analysis_activity_title), problemId));
        findViewById(R.id.llAnalysisActivity).setBackgroundColor(backColor);
        notationView.setBackgroundColor(backColor);
        notationView.setFontSize(PrefsHelper.getInt(this, 12));
        boardView.setSoundEnabled(PrefsHelper.getBoolean(this, 11));

        if (PrefsHelper.getInt(this, 14) == 0) {
            boardControls.setTheme(ThemeColor.WHITE);
            variantView1.setBackgroundColor(Color.WHITE);
            variantView1.setTextColor(Color.BLACK);
            variantView2.setBackgroundColor(Color.WHITE);
            variantView2.setTextColor(Color.BLACK);
            variantView3.setBackgroundColor(Color.WHITE);
            variantView3.setTextColor(Color.BLACK);
        }
        else {
            boardControls.setTheme(ThemeColor.BLACK);
            variantView1.setBackgroundColor(Color.BLACK);
            variantView1.setTextColor(Color.WHITE);
            variantView2.setBackgroundColor(Color.BLACK);
            variantView2.setTextColor(Color.WHITE);
            variantView3.setBackgroundColor(Color.BLACK);
            variantView3.setTextColor(Color.WHITE);
        }

        boardControls.setAnalysisMode(BoardControlFragment.AnalysisMode.NONE);

        // Not null only after a configuration change; the retained engine is still running, so it
        // just gets this activity as listener again and the early return skips engine creation and
        // loading.
        SavedState savedState = (SavedState)getLastCustomNonConfigurationInstance();
        if (savedState != null)
        {
            board =  savedState.board;
            engine = (UciEngine)savedState.engine;
            if (engine != null)
                engine.setListener(this);
            reverseBoard = savedState.reverseBoard;
            // fen is taken again from the kept board, since formatVariation needs it for engine
            // lines that arrive before the next reset.
            fen = board.getFen();
            boardView.setReverseBoard(reverseBoard);
            boardView.setChessBoard(board);
            notationView.setChessBoard(board);
            variantView1.setText(savedState.variantTexts[0]);
            variantView2.setText(savedState.variantTexts[1]);
            variantView3.setText(savedState.variantTexts[2]);
            board.addListener(this);
            return;
        }

        // On a fresh start the board model is the one the view already owns, so later calls on
        // boardView.getChessBoard() and on board reach the same object.
        board = boardView.getChessBoard();
        // Kept in a local so the anonymous handler below can reach the activity for toasts and
        // strings.
        AnalysisActivity activity = this;
        engine = EngineStarter.createEngine(this, new Handler());

        boardView.setChessBoard(board);
        notationView.setChessBoard(board);
        board.addListener(this);

        // Without an engine neither a problem nor a FEN is loaded, and the board stays in the
        // view's initial position.
        if (engine != null) {
            engine.setListener(this);

            if (problemId != -1) {
                // Input stays disabled while the problem loads and is turned on again only in the
                // delayed runnable below.
                boardControls.setControlsEnabled(false);
                boardView.setEnabled(false);
                notationView.setEnabled(false);
                progressWait.setVisibility(ProgressBar.VISIBLE);

                EngineHolder.engine.loadProblem(problemId, new ProblemPresenter.ProblemHandler() {
                    @Override
                    public void handleProblem(final Problem problem) {
                        progressWait.setVisibility(ProgressBar.INVISIBLE);
                        // A null problem gives a generic loading error; a problem with no moves
                        // shows its answer text instead.
                        if (problem == null || problem.getBoard().size() <= 0) {
                            Toast.makeText(activity, problem == null ? activity.getString(R.string.error_loading_problem) : problem.getAnswer(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The first stored move is kept here so it can be shown on the board once
                        // all moves are set.
                        final Move m = problem.getBoard().get(0);
                        // Alternatives are pruned in every problem set mode except 2.
                        if (EngineHolder.engine.getProblemSetMode() != 2)
                            ((ProblemItem)problem).pruneAlternatives();
                        problem.applyMove(boardView.getChessBoard());

                        // The board is flipped when the player solves as black, so the player's
                        // side is at the bottom.
                        reverseBoard = (problem.getPlayerColor() == Piece.Color.BLACK);
                        boardView.setReverseBoard(reverseBoard);

                        // After a delay of 1 * 1000 ms the move list is set, then startEngine
                        // records the resulting FEN, then the first move is shown and input is
                        // re-enabled.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                board.setMoves(problem.getBoard());
                                startEngine();
                                boardView.showMove(m);
                                boardControls.setControlsEnabled(true);
                                boardView.setEnabled(true);
                                notationView.setEnabled(true);
                            }
                        }, 1 * 1000L);
                    }
                });
            }
            else if (startFen != null && startFen.length() > 0) {
                board.setFen(startFen);
                startEngine();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared on every destroy so callbacks never reach a dead activity; the
        // engine process is ended only when the activity is really finishing, because on a
        // rotation it lives on in SavedState.
        super.onDestroy();
        if (engine != null)
        {
            engine.setListener(null);
            if (isFinishing())
                engine.quit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The variant texts are read before the views are detached; board and views are unlinked
        // from this activity so the retained objects keep no reference to it, and the next
        // onCreate links them again.
        SavedState savedState = new SavedState(board, engine, reverseBoard, variantView1.getText(), variantView2.getText(), variantView3.getText());
        if (engine != null)
            engine.setListener(null);
        boardView.setChessBoard(null);
        notationView.setChessBoard(null);
        board.removeListener(this);
        return savedState;
    }

    @Override
    public boolean allowMove(Move m) {return true;}

    @Override
    public void onMoveChanged(Move m) {}

    @Override
    public void onMoveAdded(Move m) {}

    @Override
    public void onMoveRemoved(Move m) {}

    @Override
    public void onMoveSelected(Move m) {}

    /**
     * Used as the single refresh point: rollback and rollup buttons follow the board's history,
     * and the engine is stopped or restarted for the new position.
     */
    @Override
    public void onReset() {
        boardControls.setButtonEnabled(boardControls.getButtonId(BoardControlFragment.StandardButton.ROLLBACK), board.canRollBack());
        boardControls.setButtonEnabled(boardControls.getButtonId(BoardControlFragment.StandardButton.ROLLUP), board.canRollUp());
        if (board.isCheckmate()) {
            engine.stop();
            variantView1.setText(R.string.history_problem_analisys_checkmate);
        }
        else if (board.isStalemate()) {
            engine.stop();
            variantView1.setText(R.string.history_problem_analisys_stalemate);
        }
        else {
            restartAnalysis();
            variantView1.setText("");
        }
        // The second and third lines are cleared in all three branches; a new search fills them
        // again.
        variantView2.setText("");
        variantView3.setText("");
    }

    @Override
    public void onEngineStopped() {}

    /**
     * Once the engine process is up, analysis starts on whatever position fen holds.
     */
    @Override
    public void onProcessStarted(int pid) {
        restartAnalysis();
    }

    @Override
    public void onEngineMessage(UciMessage.MessageType messageType, String message) {
        String strInfo = null, strMoveList = null;
        int idx;
        switch (messageType) {
            case UCIOK: {
                // Options are sent once the engine answers the UCI handshake. MultiPV 3 matches
                // the three variant views. A search that the board started meanwhile stops first:
                // the engine takes no Hash or Threads while searching; onProcessStarted restarts it.
                engine.stop();
                engine.setOption("MultiPV", "3");
                engine.setOption("Hash", "128");
                engine.setOption("Threads", "5");
                break;
            }
            case INFO:
                // For example, "info depth 20 multipv 2 score cp 35 pv e2e4 e7e5" splits into the
                // info part before " pv " and the move list "e2e4 e7e5". Messages without " pv "
                // update nothing.
                if ((idx = message.indexOf(" pv ")) >= 0) {
                    strInfo = message.substring(0, idx);
                    strMoveList = message.substring(idx + 4); // +4 to skip " pv "
                }
                else
                    strInfo = strMoveList = null;
                break;
            default:
                strInfo = strMoveList = null;
                break;
        }
        if (strMoveList != null) {
            // Lines that arrive after a stop are ignored, so a finished search cannot overwrite
            // the text set for checkmate or stalemate.
            if (engine.isThinking()) {
                // Anything from "ponder" on is cut off, leaving only the variation moves.
                if ((idx = strMoveList.indexOf("ponder")) >= 0) {
                    strMoveList = strMoveList.substring(0, idx);
                }

                String sc = parseScore(strInfo);
                strMoveList = formatVariation(strMoveList);
                // A line is prefixed with its score in brackets, such as "[-1.2] ", only when
                // parseScore found a cp or mate value.
                if (sc != null && sc.length() > 0)
                    strMoveList = "[" + sc + "] " + strMoveList;

                // The trailing space in each pattern keeps "multipv 1 " from matching other
                // numbers that start with 1. A message without any multipv token updates no view.
                if (message.indexOf("multipv 1 ") >= 0)
                    variantView1.setText(strMoveList);
                else if (message.indexOf("multipv 2 ") >= 0)
                    variantView2.setText(strMoveList);

                if (message.indexOf("multipv 3 ") >= 0)
                    variantView3.setText(strMoveList);
            }
        }
    }

    /**
     * Replays the space-separated engine moves on the scratch board from fen and joins their
     * notation. A move number and dot go before the first move, with " ... " after it when black
     * moves first, and again before each later white move. So black to move at move 12 with three
     * moves gives "12. ... m1 13.m2 m3".
     */
    private String formatVariation(String moveList) {
        StringBuilder notationMoves = new StringBuilder();
        int i = 0, len = moveList.length();
        game.setFen(fen);
        notationMoves.append(game.getMoveNumber()).append('.');
        if (game.getSideToMove().equals(Piece.Color.BLACK))
            notationMoves.append(" ... ");
        while (i < len) {
            int j = 0;
            while (i + j < len && moveList.charAt(i + j) != ' ') j++;
            String strMove = moveList.substring(i, i + j);
            // Moves past the move and the single space after it; the last move has no space after
            // it, so i ends past len and the loop stops.
            i += j + 1;
            // One move that cannot be played makes the whole variation empty, so no partial line
            // is shown.
            if (!game.makeMove(strMove)) {
                return "";
            }
            notationMoves.append(game.getLastMove().getNotation());
            // A space and a possible move number are added only between moves, never after the
            // last one.
            if (i < len) {
                notationMoves.append(' ');
                if (game.getSideToMove().equals(Piece.Color.WHITE)) {
                    notationMoves.append(game.getMoveNumber()).append('.');
                }
            }
        }
        return notationMoves.toString();
    }

    /**
     * Reads the two tokens after the first "score": "cp -120" becomes "-1.2" and "cp 1234" becomes
     * "12.3" through the fixed US format, while "mate -3" becomes "Mate 3" with the sign dropped.
     * Any other token or a missing value returns null.
     */
    private String parseScore(String info) {
        String score = null, value = null, result = null;
        int i = info.indexOf("score");
        if (i >= 0) {
            i += 6; // +6 to skip "score "
            int j = i;
            while (j < info.length() && info.charAt(j) != ' ') j++;
            if (j > i) { // token found
                score = info.substring(i, j);
                i = j + 1;
                j = i;
                while (j < info.length() && info.charAt(j) != ' ') j++;
                if (j > i) { // value found
                    value = info.substring(i, j);
                    if (score != null && value != null) {
                        if (score.equals("cp")) {
                            // centipawns to pawns
                            result = String.format(Locale.US,"%.1f", Double.valueOf(value) / 100);
                        }
                        else if (score.equals("mate")) {
                            value = ((value.charAt(0) == '-') ? value.substring(1) : value);
                            result = "Mate " + value;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps the size index 0, 1 or 2 to 10, 12 or 15 scaled pixels. Any other value throws, which
     * stops onCreate.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setVariantTextSize (TextView variantView, int fontSize) {
        switch (fontSize) {
            case 0:
                variantView.setTextSize(10);
                break;
            case 1:
                variantView.setTextSize(12);
                break;
            case 2:
                variantView.setTextSize(15);
                break;
            default:
                throw new RuntimeException("Error setting font size");
        }
    }
}
