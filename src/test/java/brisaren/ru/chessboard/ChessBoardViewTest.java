/*
 * Exercises ChessBoardView laid out as an 800 by 800 square inside an activity. Taps must make
 * only legal moves, and a listener's allowMove decides whether one is made. A promotion opens a
 * piece dialog, and colour schemes, piece sets, flipping, coordinates and arrows change what is
 * drawn. Castling animates the rook. Drawing goes to a bitmap canvas whose Robolectric shadow
 * records rects, paths, text and drawable descriptions, which the tests read by index.
 */
package brisaren.ru.chessboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import brisaren.ru.chessboard.Piece.PieceType;

@RunWith(RobolectricTestRunner.class)
public class ChessBoardViewTest {

	private static final int SIZE = 800;
	private FragmentActivity activity;
	private ChessBoardView view;
	private ChessBoard board;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The view is measured and laid out at an exact size so the square coordinates computed in
		// tap hold.
		view = new ChessBoardView(activity);
		activity.setContentView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, SIZE, SIZE);
		board = view.getChessBoard();
	}

	/** Taps the square (white at the bottom, no coordinates: a thin border). */
	private void tap(String square) {
		// The border is 800/96 ≈ 8.33 px and each square is (800 − 16.67)/8 ≈ 97.9 px. For e2 that
		// gives x ≈ 8.33 + 4.5·97.9 ≈ 449 and y ≈ 8.33 + 6.5·97.9 ≈ 645.
		float border = SIZE / 96f, size = (SIZE - 2 * border) / 8;
		float x = border + (square.charAt(0) - 'a' + 0.5f) * size;
		float y = border + ('8' - square.charAt(1) + 0.5f) * size;
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point form one tap; the first tap selects the source square
		// and the second the target.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private ShadowCanvas drawn() {
		// A fresh canvas each time keeps the shadow's history to a single draw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private int color(int id) {
		return activity.getResources().getColor(id);
	}

	@Test
	public void tapsMakeLegalMovesOnlyAndAllowMoveDecides() {
		ChessNotationView notation = new ChessNotationView(activity);
		notation.setChessBoard(board);
		tap("e2");
		tap("e4");
		// Indices are zero-based file and rank, so (4, 3) is e4.
		assertEquals(PieceType.PAWN, board.getPiece(4, 3).getType());
		assertEquals("1. e4", notation.getText().toString());

		String fen = board.getFen();
		tap("e7");
		// There is no legal move from e7 to e4, so the position must not change.
		tap("e4");   // no legal move
		assertEquals(fen, board.getFen());
		// Only allowMove matters here, and it refuses every move.
		BoardListener refusing = new BoardListener() {
			public boolean allowMove(Move m) { return false; }
			public void onReset() {}
			public void onMoveAdded(Move m) {}
			public void onMoveRemoved(Move m) {}
			public void onMoveChanged(Move m) {}
			public void onMoveSelected(Move m) {}
		};
		board.addListener(refusing);
		tap("g8");
		tap("f6");
		assertEquals(fen, board.getFen());
		board.removeListener(refusing);

		// With this set, the target square may be tapped first: f6 and then g8 plays Nf6.
		view.setAllowTargetSquareFirst(true);
		tap("f6");
		tap("g8");
		assertEquals("1. e4 Nf6", notation.getText().toString());
	}

	@Test
	public void promotionByTapsAsksForThePiece() {
		board.setFen("k7/4P3/8/8/8/8/8/4K3 w - - 0 1");
		tap("e7");
		tap("e8");
		// The dialog is shown through the fragment manager, whose commit runs only when the main
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		PromotionDialog dialog = (PromotionDialog) activity.getSupportFragmentManager().findFragmentByTag("promotion");
		((ViewGroup) dialog.getView()).getChildAt(3).performClick();   // the knight
		assertEquals(PieceType.KNIGHT, board.getPiece(4, 7).getType());
		assertEquals(Piece.Color.WHITE, board.getPiece(4, 7).getColor());
	}

	@Test
	public void schemePiecesFlipCoordinatesAndArrowsChangeTheDrawing() {
		view.setColorScheme("Green");
		// The first rect drawn is the border, in the scheme's border colour.
		assertEquals(color(BoardColorResources.green_border), drawn().getDrawnRect(0).paint.getColor());
		view.setColorScheme("Cadet grey");
		assertEquals(color(BoardColorResources.cadet_grey_border), drawn().getDrawnRect(0).paint.getColor());
		assertEquals(color(BoardColorResources.cadet_grey_border), view.getColorScheme().getPrimaryColor());

		assertTrue(drawn().getDescription().contains("drawable/alpha_wk "));
		view.setPieceSet("USCF");
		assertTrue(drawn().getDescription().contains("drawable/uscf_wk "));

		// the last move's source square (e2): near the bottom, near the top when flipped
		board.makeMove("e2e4");
		ShadowCanvas canvas = drawn();
		assertEquals(color(BoardColorResources.cadet_grey_last_move_source_square), canvas.getDrawnRect(65).paint.getColor());
		float top = canvas.getDrawnRect(65).top;
		view.setReverseBoard(true);
		// Flipped, the source square's top lies in the upper quarter; unflipped it was below the
		// middle.
		assertTrue(drawn().getDrawnRect(65).top < SIZE / 4 && top > SIZE / 2);

		view.setDrawCoordinates(true);
		// Coordinates add 16 text draws, and turning them off leaves no text at all.
		assertEquals(16, drawn().getTextHistoryCount());
		view.setDrawCoordinates(false);
		assertEquals(0, drawn().getTextHistoryCount());

		// Arrow 1 is drawn as a single path in the analysis_arrow2 colour, and clearArrows removes
		// it.
		view.drawArrow(1, "g1f3");
		canvas = drawn();
		assertEquals(1, canvas.getPathPaintHistoryCount());
		assertEquals(color(BoardColorResources.analysis_arrow2), canvas.getDrawnPathPaint(0).getColor());
		view.clearArrows();
		assertEquals(0, drawn().getPathPaintHistoryCount());
	}

	/** The left edge of the white rook as last drawn. */
	private float rookLeft() {
		// The description lists each drawn drawable followed by "at (x,"; this takes the x of the
		// last alpha_wr drawn.
		String d = drawn().getDescription();
		int at = d.lastIndexOf("drawable/alpha_wr at (") + "drawable/alpha_wr at (".length();
		return Float.parseFloat(d.substring(at, d.indexOf(',', at)));
	}

	@Test
	public void castlingSlidesTheRookThroughTheAnimatorHook() {
		board.setFen("4k3/8/8/8/8/8/8/4K2R w K - 0 1");
		tap("e1");
		tap("g1");
		// Right after the tap the rook is still beyond three quarters of the width, near h1; 300
		// ms of looper time lets the animation reach f1.
		assertTrue(rookLeft() > SIZE * 3 / 4);   // still on its way from h1
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(rookLeft() < SIZE * 3 / 4);   // on f1
	}
}
