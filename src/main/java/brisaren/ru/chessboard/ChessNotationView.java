/*
 * Renders a ChessBoard's move tree as styled, tappable text and keeps it in step with the board
 * through BoardListener. update collects the root moves, then line writes the main line in a loop
 * and each alternative in brackets by recursion, while move and comment add the coloured spans. A
 * tap on a move span calls the board's selectMove, and the current move gets a background colour
 * and is scrolled into view. The text is rebuilt from scratch by setChessBoard,
 * setNewLineOnEachVariant and onReset.
 */
package brisaren.ru.chessboard;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The moves of a ChessBoard as text, with their variations in brackets and their comments; the
 * current move is marked, and a tap on a move selects it on the board.
 */
public class ChessNotationView extends TextView implements BoardListener {

	/**
	 * A move in the text: a tap selects it on the board.
	 */
	private class MoveSpan extends ClickableSpan {
		private final Move move;

		MoveSpan(Move move) {
			this.move = move;
		}

		@Override
		public void onClick(View widget) {
			board.selectMove(move.getSerial());
		}

		@Override
		public void updateDrawState(TextPaint ds) {
		}
	}

	private ChessBoard board;
	private boolean newLineOnEachVariant;
	private final int moveColor, lastMoveColor, commentColor;

	public ChessNotationView(Context context) {
		this(context, null);
	}

	public ChessNotationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		moveColor = getResources().getColor(BoardColorResources.chessnotationview_move);
		lastMoveColor = getResources().getColor(BoardColorResources.chessnotationview_lastmove);
		commentColor = getResources().getColor(BoardColorResources.chessnotationview_comment);
		setBackgroundColor(getResources().getColor(BoardColorResources.chessnotationview_background));
		setTextColor(getResources().getColor(BoardColorResources.chessnotationview_text));
		setMovementMethod(LinkMovementMethod.getInstance());
		setFontSize(1);
	}

	/**
	 * Shows the moves of board and follows its changes; null detaches the view.
	 */
	public void setChessBoard(ChessBoard board) {
		if (this.board != null)
			this.board.removeListener(this);
		this.board = board;
		if (board != null)
			board.addListener(this);
		update();
	}

	public void clear() {
		setText("");
	}

	/**
	 * 0 small, 1 medium, 2 large.
	 */
	public void setFontSize(int size) {
		// Example: 0 gives 12 sp, 1 gives 16 sp, 2 gives 20 sp.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + 4 * size);
	}

	/**
	 * true puts each variation on lines of its own.
	 */
	public void setNewLineOnEachVariant(boolean newLine) {
		newLineOnEachVariant = newLine;
		update();
	}

	public int getMoveColor() {
		return moveColor;
	}

	private void update() {
		if (board == null) {
			clear();
			return;
		}
		SpannableStringBuilder sb = new SpannableStringBuilder();
		MoveList moves = board.getMoveList();
		comment(sb, moves.getComment());
		// Moves without a parent start the game; the first is the main line and the rest its
		// alternatives.
		ArrayList<Move> roots = new ArrayList<Move>();
		for (Move m : moves) {
			if (m.getParent() == null)
				roots.add(m);
		}
		line(sb, roots, true);
		setText(sb);
		MoveSpan[] spans = sb.getSpans(0, sb.length(), MoveSpan.class);
		for (MoveSpan span : spans) {
			// Scrolling needs a layout, so before the first layout pass the current move is not
			// brought into view.
			if (span.move == board.getCurrentMove() && getLayout() != null)
				bringPointIntoView(sb.getSpanStart(span));
		}
	}

	/**
	 * Writes the first of replies and its line; each other one, an alternative to the first,
	 * comes in brackets after it.
	 */
	private void line(SpannableStringBuilder sb, List<Move> replies, boolean number) {
		while (!replies.isEmpty()) {
			Move main = replies.get(0);
			number = move(sb, main, number);
			for (int i = 1; i < replies.size(); i++) {
				Move alternative = replies.get(i);
				sb.append(newLineOnEachVariant ? "\n(" : " (");
				// The alternative always shows its number; the flag it returns tells its first
				// reply whether a comment calls for one.
				line(sb, alternative.getChildren(), move(sb, alternative, true));
				sb.append(newLineOnEachVariant ? ")\n" : ")");
				// After a bracket the main line's next move needs its number again. Example: 1. e4
				// (1. d4) 1... e5.
				number = true;
			}
			replies = main.getChildren();
		}
	}

	/**
	 * Writes the move, with its number for white or where number asks for it, and its comment.
	 * Returns whether the next move needs its number again.
	 */
	private boolean move(SpannableStringBuilder sb, Move m, boolean number) {
		space(sb);
		int ply = m.getPly();
		// Odd plies are white's moves: ply 3 writes "2. ", and ply 4 with number set writes "2...
		// ".
		if (ply % 2 == 1)
			sb.append(Integer.toString((ply + 1) / 2)).append(". ");
		else if (number)
			sb.append(Integer.toString(ply / 2)).append("... ");
		int start = sb.length();
		sb.append(m.getNotation());
		sb.setSpan(new MoveSpan(m), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(moveColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (m == board.getCurrentMove())
			sb.setSpan(new BackgroundColorSpan(lastMoveColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A comment breaks the run of moves, so a following black move gets its number.
		return comment(sb, m.getComment());
	}

	private boolean comment(SpannableStringBuilder sb, String comment) {
		if (comment == null || comment.isEmpty())
			return false;
		space(sb);
		int start = sb.length();
		sb.append(comment);
		sb.setSpan(new ForegroundColorSpan(commentColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return true;
	}

	private void space(SpannableStringBuilder sb) {
		// No space at the very start, after an opening bracket or after a line break.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '(' && sb.charAt(sb.length() - 1) != '\n')
			sb.append(' ');
	}

	// ---- the board's listener

	@Override
	public boolean allowMove(Move m) {
		// The text view never vetoes a move.
		return true;
	}

	@Override
	public void onReset() {
		update();
	}

	@Override
	public void onMoveAdded(Move m) {
	}

	@Override
	public void onMoveRemoved(Move m) {
	}

	@Override
	public void onMoveChanged(Move m) {
	}

	@Override
	public void onMoveSelected(Move m) {
	}
}
