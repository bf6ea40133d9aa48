/*
 * Checks that ChessNotationView prints a board's moves with a variation in parentheses, and that
 * tapping a move's text selects that move on the board. It also checks that a larger font size
 * gives larger text.
 */
package brisaren.ru.chessboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChessNotationViewTest {

	@Test
	public void showsVariationsAndATapSelectsTheMove() {
		ChessBoard board = new ChessBoard();
		for (String m : new String[] { "e2e4", "e7e5", "g1f3" })
			board.makeMove(m);
		// Two rollbacks return to the position after 1. e4, so c7c5 becomes an alternative to e5
		// instead of replacing it.
		board.rollBack();
		board.rollBack();
		board.makeMove("c7c5");   // an alternative to e5
		ChessNotationView view = new ChessNotationView(RuntimeEnvironment.getApplication());
		view.setChessBoard(board);
		String text = view.getText().toString();
		assertEquals("1. e4 e5 (1... c5) 2. Nf3", text);

		view.setLayoutParams(new ViewGroup.LayoutParams(800, 400));
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 400);
		Layout layout = view.getLayout();
		// Aims one character into "Nf3" so the tap lands inside the move and not on its edge.
		int at = text.indexOf("Nf3") + 1;
		float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
		// Aims at the vertical middle of the first line, which assumes the whole text fits on one
		// line at 800 px.
		float y = view.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// The tap selected the main-line Nf3 on the board.
		assertEquals("Nf3", board.getCurrentMove().getNotation());
	}

	@Test
	public void fontSizeChangesTheTextSize() {
		ChessNotationView view = new ChessNotationView(RuntimeEnvironment.getApplication());
		// Size 2 must give larger text than size 0.
		view.setFontSize(0);
		float small = view.getTextSize();
		view.setFontSize(2);
		assertTrue(view.getTextSize() > small);
	}
}
