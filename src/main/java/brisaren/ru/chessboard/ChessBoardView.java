/*
 * Draws a chess position from a ChessBoard and turns taps into coordinate moves such as "e2e4"
 * that it passes back to that board. The view registers as the board's listener and move listener,
 * and while attached as a static Animator listener, so it repaints on reset, beeps on added,
 * changed or selected moves and slides pieces moved alongside a move. Each draw recomputes border
 * and square size from the view's size, then paints border, squares, highlights, pieces,
 * coordinates and arrows in that order through one shared Paint and one shared RectF. Slides are
 * kept as start times and advanced by redrawing until each is 200 ms old.
 */
package brisaren.ru.chessboard;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import brisaren.ru.chessboard.ChessBoard.PromotionPiece;
import brisaren.ru.chessboard.Piece.PieceType;
import brisaren.ru.ctempoapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shows a ChessBoard and lets the user move on it by taps: a piece of the side to move, then its
 * target square (or, with target-first allowed, the target first). Moves go through the board, so
 * its listeners' allowMove decides; a pawn that reaches the last rank asks for its piece with
 * PromotionDialog. The colours come from the schemes of the array color_schemes, the pieces from
 * the sets of the array piecesets.
 */
public class ChessBoardView extends View implements BoardListener, ChessBoard.MoveListener,
		Animator.Listener, PromotionDialog.PromotionListener {

	/**
	 * One board palette. Its squares are gradients from a start to a finish colour, or, for the
	 * wood, metal and blue boards, textures.
	 */
	public static class ColorScheme {
		final int border, coordinates;
		final int lastMoveSource, lastMoveTarget, currentMoveSource, currentMoveTarget;
		/**
		 * Two-colour gradients, start then finish; both are null for a textured scheme, and
		 * drawSquare then reads only the textures.
		 */
		final int[] whiteSquare, blackSquare;
		final Bitmap whiteTexture, blackTexture;

		/**
		 * ids needs six entries for a textured scheme and ten otherwise, because with textures
		 * null entries 6 to 9 are read.
		 */
		ColorScheme(Resources res, int[] ids, int[] textures) {
			border = res.getColor(ids[0]);
			coordinates = res.getColor(ids[1]);
			lastMoveSource = res.getColor(ids[2]);
			lastMoveTarget = res.getColor(ids[3]);
			currentMoveSource = res.getColor(ids[4]);
			currentMoveTarget = res.getColor(ids[5]);
			if (textures == null) {
				whiteSquare = new int[] { res.getColor(ids[6]), res.getColor(ids[7]) };
				blackSquare = new int[] { res.getColor(ids[8]), res.getColor(ids[9]) };
				whiteTexture = blackTexture = null;
			} else {
				whiteSquare = blackSquare = null;
				whiteTexture = BitmapFactory.decodeResource(res, textures[0]);
				blackTexture = BitmapFactory.decodeResource(res, textures[1]);
			}
		}

		public int getPrimaryColor() {
			return border;
		}
	}

	/**
	 * The palettes in the order of the array color_schemes: border, coordinates, last move source
	 * and target, current move source and target, then white square start and finish and black
	 * square start and finish.
	 */
	private static final int[][] PALETTES = {
		{ BoardColorResources.woodboard_border, BoardColorResources.woodboard_coordinates,
			BoardColorResources.woodboard_last_move_source_square, BoardColorResources.woodboard_last_move_target_square,
			BoardColorResources.woodboard_current_move_source_square, BoardColorResources.woodboard_current_move_target_square },
		{ BoardColorResources.green_border, BoardColorResources.green_coordinates,
			BoardColorResources.green_last_move_source_square, BoardColorResources.green_last_move_target_square,
			BoardColorResources.green_current_move_source_square, BoardColorResources.green_current_move_target_square,
			BoardColorResources.green_white_square_start, BoardColorResources.green_white_square_finish,
			BoardColorResources.green_black_square_start, BoardColorResources.green_black_square_finish },
		{ BoardColorResources.metalboard_border, BoardColorResources.metalboard_coordinates,
			BoardColorResources.metalboard_last_move_source_square, BoardColorResources.metalboard_last_move_target_square,
			BoardColorResources.metalboard_current_move_source_square, BoardColorResources.metalboard_current_move_target_square },
		{ BoardColorResources.grey_border, BoardColorResources.grey_coordinates,
			BoardColorResources.grey_last_move_source_square, BoardColorResources.grey_last_move_target_square,
			BoardColorResources.grey_current_move_source_square, BoardColorResources.grey_current_move_target_square,
			BoardColorResources.grey_white_square_start, BoardColorResources.grey_white_square_finish,
			BoardColorResources.grey_black_square_start, BoardColorResources.grey_black_square_finish },
		{ BoardColorResources.light_grey_border, BoardColorResources.light_grey_coordinates,
			BoardColorResources.light_grey_last_move_source_square, BoardColorResources.light_grey_last_move_target_square,
			BoardColorResources.light_grey_current_move_source_square, BoardColorResources.light_grey_current_move_target_square,
			BoardColorResources.light_grey_white_square_start, BoardColorResources.light_grey_white_square_finish,
			BoardColorResources.light_grey_black_square_start, BoardColorResources.light_grey_black_square_finish },
		{ BoardColorResources.blue_border, BoardColorResources.blue_coordinates,
			BoardColorResources.blue_last_move_source_square, BoardColorResources.blue_last_move_target_square,
			BoardColorResources.blue_current_move_source_square, BoardColorResources.blue_current_move_target_square,
			BoardColorResources.blue_white_square_start, BoardColorResources.blue_white_square_finish,
			BoardColorResources.blue_black_square_start, BoardColorResources.blue_black_square_finish },
		{ BoardColorResources.blueboard_border, BoardColorResources.blueboard_coordinates,
			BoardColorResources.blueboard_last_move_source_square, BoardColorResources.blueboard_last_move_target_square,
			BoardColorResources.blueboard_current_move_source_square, BoardColorResources.blueboard_current_move_target_square },
		{ BoardColorResources.brown_border, BoardColorResources.brown_coordinates,
			BoardColorResources.brown_last_move_source_square, BoardColorResources.brown_last_move_target_square,
			BoardColorResources.brown_current_move_source_square, BoardColorResources.brown_current_move_target_square,
			BoardColorResources.brown_white_square_start, BoardColorResources.brown_white_square_finish,
			BoardColorResources.brown_black_square_start, BoardColorResources.brown_black_square_finish },
		{ BoardColorResources.gradient_grey_border, BoardColorResources.gradient_grey_coordinates,
			BoardColorResources.gradient_grey_last_move_source_square, BoardColorResources.gradient_grey_last_move_target_square,
			BoardColorResources.gradient_grey_current_move_source_square, BoardColorResources.gradient_grey_current_move_target_square,
			BoardColorResources.gradient_grey_white_square_start, BoardColorResources.gradient_grey_white_square_finish,
			BoardColorResources.gradient_grey_black_square_start, BoardColorResources.gradient_grey_black_square_finish },
		{ BoardColorResources.gradient_blue_border, BoardColorResources.gradient_blue_coordinates,
			BoardColorResources.gradient_blue_last_move_source_square, BoardColorResources.gradient_blue_last_move_target_square,
			BoardColorResources.gradient_blue_current_move_source_square, BoardColorResources.gradient_blue_current_move_target_square,
			BoardColorResources.gradient_blue_white_square_start, BoardColorResources.gradient_blue_white_square_finish,
			BoardColorResources.gradient_blue_black_square_start, BoardColorResources.gradient_blue_black_square_finish },
		{ BoardColorResources.cadet_grey_border, BoardColorResources.cadet_grey_coordinates,
			BoardColorResources.cadet_grey_last_move_source_square, BoardColorResources.cadet_grey_last_move_target_square,
			BoardColorResources.cadet_grey_current_move_source_square, BoardColorResources.cadet_grey_current_move_target_square,
			BoardColorResources.cadet_grey_white_square_start, BoardColorResources.cadet_grey_white_square_finish,
			BoardColorResources.cadet_grey_black_square_start, BoardColorResources.cadet_grey_black_square_finish },
		{ BoardColorResources.light_blue_border, BoardColorResources.light_blue_coordinates,
			BoardColorResources.light_blue_last_move_source_square, BoardColorResources.light_blue_last_move_target_square,
			BoardColorResources.light_blue_current_move_source_square, BoardColorResources.light_blue_current_move_target_square,
			BoardColorResources.light_blue_white_square_start, BoardColorResources.light_blue_white_square_finish,
			BoardColorResources.light_blue_black_square_start, BoardColorResources.light_blue_black_square_finish },
	};

	/**
	 * Square textures (white, black) of the palettes without square colours.
	 */
	private static int[] textures(int scheme) {
		// Only the rows of PALETTES with six entries (indices 0, 2 and 6) get textures; the index
		// is the position of the name in color_schemes, which setColorScheme uses for both.
		switch (scheme) {
			case 0: return new int[] { R.drawable.woodboard_white_square, R.drawable.woodboard_black_square };
			case 2: return new int[] { R.drawable.metalboard_white_square, R.drawable.metalboard_black_square };
			case 6: return new int[] { R.drawable.blueboard_white_square, R.drawable.blueboard_black_square };
			default: return null;
		}
	}

	private static final String DEFAULT_COLOR_SCHEME = "Wood";
	private static final String DEFAULT_PIECE_SET = "Alpha";
	/**
	 * drawPieces drops slides older than this and scales each offset by the share of it still
	 * left.
	 */
	private static final long ANIMATION_MILLIS = 200;

	/**
	 * A piece sliding from one square to another, drawn in place of the piece on its target.
	 */
	private static class Slide {
		final Point from, to;
		/**
		 * Uptime in milliseconds when the slide was made; drawPieces measures its progress from
		 * here.
		 */
		final long start;

		Slide(Point from, Point to) {
			this.from = from;
			this.to = to;
			start = SystemClock.uptimeMillis();
		}
	}

	private ChessBoard board;
	private ColorScheme colorScheme;
	/**
	 * Twelve images indexed by type ordinal plus six times colour ordinal, so one colour fills 0
	 * to 5 and the other 6 to 11.
	 */
	private final Bitmap[] pieces = new Bitmap[12];
	private final int[] arrowColors;
	/**
	 * The move text of each arrow, as many slots as arrowColors; null slots are not drawn.
	 */
	private final String[] arrows;
	private boolean reverseBoard;
	private boolean drawCoordinates;
	private boolean soundEnabled;
	private boolean allowTargetSquareFirst;
	/**
	 * Board coordinates (x column, y row, 0 to 7) of the chosen piece and of a target chosen
	 * first; null when nothing is pending.
	 */
	private Point selectedSquare, targetSquare;
	/**
	 * Active slides; expired entries are removed while drawing.
	 */
	private final ArrayList<Slide> slides = new ArrayList<Slide>();
	private ToneGenerator toneGenerator;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reused by squareRect for every square, so its contents last only until the next call.
	 */
	private final RectF rect = new RectF();
	/**
	 * Border width and square side in pixels, recomputed by measureBoard before each draw and each
	 * hit test.
	 */
	private float border, square;

	public ChessBoardView(Context context) {
		this(context, null);
	}

	public ChessBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The colours are read once here, and their count fixes how many arrows can be shown.
		TypedArray colors = getResources().obtainTypedArray(ResourceIds.arrow_colors);
		arrowColors = new int[colors.length()];
		for (int i = 0; i < arrowColors.length; i++)
			arrowColors[i] = colors.getColor(i, 0);
		colors.recycle();
		arrows = new String[arrowColors.length];
		// onDraw reads colorScheme fields directly, so the default name must be one of
		// color_schemes or the first draw would find no scheme.
		setColorScheme(DEFAULT_COLOR_SCHEME);
		setPieceSet(DEFAULT_PIECE_SET);
		setChessBoard(new ChessBoard());
	}

	public ChessBoard getChessBoard() {
		return board;
	}

	/**
	 * Shows board and takes its moves; null detaches the view from the board it had.
	 */
	public void setChessBoard(ChessBoard board) {
		// Unhooking the old board first keeps its later moves and resets from reaching this view.
		if (this.board != null) {
			this.board.removeListener(this);
			this.board.setMoveListener(null);
		}
		this.board = board;
		// Selections and slides refer to squares of the previous position, so they are dropped.
		selectedSquare = targetSquare = null;
		slides.clear();
		if (board != null) {
			board.addListener(this);
			board.setMoveListener(this);
		}
		invalidate();
	}

	/**
	 * While on screen the view hears of the pieces its board moves beside a move (the rook of a
	 * castling), and slides them.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Animator's listener list is static, so the view joins only while attached and leaves on
		// detach; onAnimateMove still filters by board.
		Animator.addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		Animator.removeListener(this);
		super.onDetachedFromWindow();
	}

	public String[] getColorSchemeNames() {
		return getResources().getStringArray(ResourceIds.color_schemes);
	}

	/**
	 * Takes the scheme of that name from the array color_schemes; an unknown name changes nothing.
	 */
	public void setColorScheme(String name) {
		// The position in color_schemes is both the row of PALETTES and the case of textures;
		// indexOf gives -1 for an unknown name.
		int i = Arrays.asList(getColorSchemeNames()).indexOf(name);
		if (i >= 0) {
			colorScheme = new ColorScheme(getResources(), PALETTES[i], textures(i));
			invalidate();
		}
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	public String[] getPieceSetNames() {
		return getResources().getStringArray(ResourceIds.piecesets);
	}

	/**
	 * Takes the pieces of the set of that name from the array piecesets; their images are the
	 * drawables named after the set in lower case, the colour (w, b) and the piece (k, q, r, b, n,
	 * p). An unknown name changes nothing.
	 */
	public void setPieceSet(String name) {
		if (!Arrays.asList(getPieceSetNames()).contains(name))
			return;
		// Example: the set "Alpha" gives the prefix "alpha_", followed by the colour's FEN
		// character and the piece letter.
		String prefix = name.toLowerCase(Locale.US) + "_";
		for (Piece.Color color : Piece.Color.values()) {
			for (PieceType type : PieceType.values()) {
				// The piece letter is picked by ordinal, so PieceType's order must match "kqrbnp".
				String image = prefix + color.toFenChar() + "kqrbnp".charAt(type.ordinal());
				int id = getResources().getIdentifier(image, "drawable", getContext().getPackageName());
				// drawPieces looks pieces up by getPieceIndex, which must give this same slot.
				pieces[type.ordinal() + color.ordinal() * 6] = BitmapFactory.decodeResource(getResources(), id);
			}
		}
		invalidate();
	}

	public Bitmap getPieceBitmap(PieceType type, Piece.Color color) {
		return pieces[type.ordinal() + color.ordinal() * 6];
	}

	/**
	 * true shows the board from black's side.
	 */
	public void setReverseBoard(boolean reverse) {
		reverseBoard = reverse;
		invalidate();
	}

	public void setDrawCoordinates(boolean draw) {
		drawCoordinates = draw;
		invalidate();
	}

	/**
	 * Draws the analysis arrow of line index (0 to 2) for a move such as "e2e4".
	 */
	public void drawArrow(int index, String move) {
		// index must be below the count of arrow_colors; when drawing, the first four characters
		// are read as two square names.
		arrows[index] = move;
		invalidate();
	}

	public void clearArrows() {
		Arrays.fill(arrows, null);
		invalidate();
	}

	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public void setAllowTargetSquareFirst(boolean allow) {
		allowTargetSquareFirst = allow;
		// A pending target is dropped so switching the mode leaves no half-made move.
		targetSquare = null;
	}

	/**
	 * Plays move, a move of the board's record, on the board as if it were made on it, and slides
	 * the piece to its square.
	 */
	public void playMove(Move move) {
		// Example: a pawn promoting on e8 from e7 is sent as e7e8 followed by the lower-cased
		// promotion symbol.
		String text = move.getCoordinateNotation();
		if (move.getPromotion() != null)
			text += move.getPromotion().toSymbol().toLowerCase(Locale.US);
		Point from = move.getFrom(), to = move.getDestination();
		// The piece slides only when the board accepts the text; a refused move leaves the view as
		// it was.
		if (board.makeMove(text))
			slide(from, to);
	}

	/**
	 * Shows the position after move, a move of the board's record.
	 */
	public void showMove(Move move) {
		board.selectMove(move.getSerial());
	}

	public void pause() {
		// Without slides every piece is drawn straight on its square at the next draw.
		slides.clear();
		if (toneGenerator != null)
			toneGenerator.stopTone();
		invalidate();
	}

	public void release() {
		// pause runs first so no tone is left playing when the generator is released; playSound
		// makes a new one when next needed.
		pause();
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	private void slide(Point from, Point to) {
		slides.add(new Slide(new Point(from), new Point(to)));
		invalidate();
	}

	private void playSound() {
		if (!soundEnabled)
			return;
		// Made on the first beep, on the music stream at volume 50; each beep lasts 60 ms.
		if (toneGenerator == null)
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 60);
	}

	// ---- the board's listener

	@Override
	public boolean allowMove(Move m) {
		// The view never vetoes a move; the board's other listeners decide.
		return true;
	}

	@Override
	public void onReset() {
		invalidate();
	}

	@Override
	public void onMoveAdded(Move m) {
		// A beep for each move added, changed or selected while sound is on.
		playSound();
	}

	@Override
	public void onMoveRemoved(Move m) {
	}

	@Override
	public void onMoveChanged(Move m) {
		playSound();
	}

	@Override
	public void onMoveSelected(Move m) {
		playSound();
	}

	@Override
	public void onAnimateMove(ChessBoard board, PieceType type, Point from, Point to) {
		// Animator reports moves of every board, so only slides of this view's board are shown.
		if (board == this.board)
			slide(from, to);
	}

	/**
	 * A pawn has reached the last rank: its move waits for the piece chosen in PromotionDialog.
	 */
	@Override
	public void onSquareTouched(Point point) {
		Piece.Color side = board.getSideToMove();
		Bundle args = new Bundle();
		// The dialog gets the current square size and the four promotion images in the colour of
		// the side to move.
		args.putInt("imagesize", (int) square);
		args.putParcelable("queen", getPieceBitmap(PieceType.QUEEN, side));
		args.putParcelable("rook", getPieceBitmap(PieceType.ROOK, side));
		args.putParcelable("bishop", getPieceBitmap(PieceType.BISHOP, side));
		args.putParcelable("knight", getPieceBitmap(PieceType.KNIGHT, side));
		PromotionDialog dialog = new PromotionDialog();
		dialog.setArguments(args);
		dialog.setListener(this);
		// Not cancellable, so the dialog closes only through a choice, which comes back in
		// onPieceSelected.
		dialog.setCancelable(false);
		dialog.show(activity().getSupportFragmentManager(), "promotion");
	}

	private FragmentActivity activity() {
		Context context = getContext();
		// Walks the ContextWrapper chain to the activity, so the view must sit inside a
		// FragmentActivity.
		while (!(context instanceof FragmentActivity))
			context = ((ContextWrapper) context).getBaseContext();
		return (FragmentActivity) context;
	}

	@Override
	public void onPieceSelected(PromotionPiece pp) {
		// The board may have been replaced or removed while the dialog was open.
		if (board != null)
			board.setPromotionPiece(pp);
	}

	// ---- touch

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || board == null)
			return false;
		// Only the finger's lift counts, so one tap makes one step; returning true for the down
		// event keeps the rest of the gesture coming.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Point square = squareAt(event.getX(), event.getY());
			if (square != null)
				onSquareTapped(square);
		}
		return true;
	}

	/**
	 * A piece of the side to move is selected (or, with a target chosen first, moved there);
	 * another square is the target of the selected piece, or with target-first allowed, the
	 * target chosen first.
	 */
	private void onSquareTapped(Point square) {
		Piece piece = board.getPieceAt(square);
		// Example without target-first: tap e2 (own pawn) selects it, a second tap on e2 clears
		// it, a tap on e4 sends e2e4. With target-first: tap e4 first marks it, then a tap on e2
		// sends e2e4.
		if (piece != null && piece.getColor() == board.getSideToMove()) {
			if (targetSquare != null) {
				Point target = targetSquare;
				targetSquare = null;
				move(square, target);
			} else {
				// Tapping another own piece moves the selection to it rather than trying a move
				// onto it.
				selectedSquare = square.equals(selectedSquare) ? null : square;
			}
		} else if (selectedSquare != null) {
			Point from = selectedSquare;
			selectedSquare = null;
			move(from, square);
		} else if (allowTargetSquareFirst) {
			targetSquare = square.equals(targetSquare) ? null : square;
		}
		invalidate();
	}

	private void move(Point from, Point to) {
		// No promotion letter is added here; the board decides whether the move stands, and the
		// selection is already cleared either way.
		board.makeMove(ChessBoard.squareName(from) + ChessBoard.squareName(to));
	}

	// ---- geometry

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int size;
		// With width unspecified the height sets the size, with height unspecified the width,
		// otherwise the smaller of the two. Example: width exactly 1080 and height unspecified
		// gives 1080 by 1080.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			size = height;
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			size = width;
		else
			size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	private void measureBoard() {
		float size = Math.min(getWidth(), getHeight());
		// Example: a 960 px view gives border 40 and square 110 with coordinates, and border 10
		// and square 117.5 without.
		border = drawCoordinates ? size / 24 : size / 96;
		square = (size - 2 * border) / 8;
	}

	/**
	 * The screen column (0 left) of a board column, and the screen row (0 top) of a board row.
	 */
	private int screenCol(int col) {
		// Both mappings are their own inverse, so squareAt uses them to turn screen cells back
		// into board squares. Example: unreversed, a1 (0, 0) is screen column 0, row 7, the bottom
		// left.
		return reverseBoard ? 7 - col : col;
	}

	private int screenRow(int row) {
		return reverseBoard ? row : 7 - row;
	}

	private RectF squareRect(int col, int row) {
		float left = border + screenCol(col) * square, top = border + screenRow(row) * square;
		rect.set(left, top, left + square, top + square);
		// Callers that need two rectangles at once copy the first, as drawPieces does.
		return rect;
	}

	private Point squareAt(float x, float y) {
		measureBoard();
		// floor keeps taps left of or above the squares negative, so the range check rejects taps
		// on the border.
		int c = (int) Math.floor((x - border) / square), r = (int) Math.floor((y - border) / square);
		if (c < 0 || c > 7 || r < 0 || r > 7)
			return null;
		return new Point(screenCol(c), screenRow(r));
	}

	// ---- drawing

	@Override
	protected void onDraw(Canvas canvas) {
		// Sizes are recomputed on each draw, so toggling drawCoordinates resizes the squares on
		// the next frame.
		measureBoard();
		ColorScheme cs = colorScheme;
		// The shared paint may still hold a shader from earlier drawing; this clears it for the
		// border fill.
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(cs.border);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++)
				drawSquare(canvas, cs, col, row);
		}
		// Highlights go over the squares and under the pieces; coordinates and arrows are drawn
		// last, on top.
		if (board != null) {
			Move last = board.getCurrentMove();
			if (last != null) {
				highlight(canvas, last.getFrom(), cs.lastMoveSource);
				highlight(canvas, last.getDestination(), cs.lastMoveTarget);
			}
			highlight(canvas, selectedSquare, cs.currentMoveSource);
			highlight(canvas, targetSquare, cs.currentMoveTarget);
			drawPieces(canvas);
		}
		if (drawCoordinates)
			drawCoordinates(canvas, cs);
		for (int i = 0; i < arrows.length; i++) {
			if (arrows[i] != null)
				drawArrow(canvas, arrows[i], arrowColors[i]);
		}
	}

	private void drawSquare(Canvas canvas, ColorScheme cs, int col, int row) {
		// a1 (col 0, row 0) gives an even sum, so it is a dark square, as on a real board.
		boolean white = (col + row) % 2 == 1;
		RectF r = squareRect(col, row);
		if (cs.whiteTexture != null) {
			canvas.drawBitmap(white ? cs.whiteTexture : cs.blackTexture, null, r, paint);
			return;
		}
		int[] colors = white ? cs.whiteSquare : cs.blackSquare;
		paint.setColor(colors[0]);
		// The gradient runs diagonally across each square from its start to its finish colour.
		paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, colors[0], colors[1], Shader.TileMode.CLAMP));
		canvas.drawRect(r.left, r.top, r.right, r.bottom, paint);
		// Cleared because the paint is shared: a leftover shader would cover the plain highlight
		// colours.
		paint.setShader(null);
	}

	private void highlight(Canvas canvas, Point square, int color) {
		if (square == null)
			return;
		RectF r = squareRect(square.x, square.y);
		paint.setColor(color);
		canvas.drawRect(r.left, r.top, r.right, r.bottom, paint);
	}

	private void drawPieces(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		// Walks backwards so a removal does not skip the next entry.
		for (int i = slides.size() - 1; i >= 0; i--) {
			if (now - slides.get(i).start >= ANIMATION_MILLIS)
				slides.remove(i);
		}
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				Piece piece = board.getPiece(col, row);
				if (piece == null)
					continue;
				RectF r = squareRect(col, row);
				for (Slide s : slides) {
					// The piece already stands on the target and is pushed back toward the source
					// by the share of time left. Example: 50 ms into a 200 ms slide, t is 0.25, so
					// the piece is drawn one quarter of the way from source to target.
					if (s.to.x == col && s.to.y == row) {
						float t = (now - s.start) / (float) ANIMATION_MILLIS;
						// Copied because squareRect reuses one rectangle, which the next line
						// overwrites with the target.
						RectF from = new RectF(squareRect(s.from.x, s.from.y));
						r = squareRect(col, row);
						r.offset((from.left - r.left) * (1 - t), (from.top - r.top) * (1 - t));
					}
				}
				canvas.drawBitmap(pieces[piece.getPieceIndex()], null, r, paint);
			}
		}
		if (!slides.isEmpty())
			postInvalidateOnAnimation();
	}

	private void drawCoordinates(Canvas canvas, ColorScheme cs) {
		paint.setColor(cs.coordinates);
		// Labels scale with the border, which is four times wider when coordinates are on.
		paint.setTextSize(border * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		float bottom = getHeight() - border * 0.25f;
		for (int i = 0; i < 8; i++) {
			// Square (i, i) gives both the i-th file's column and the i-th rank's row, with
			// reversal already applied.
			RectF r = squareRect(i, i);
			canvas.drawText(String.valueOf(ChessBoard.fileLetter(i)), r.centerX(), bottom, paint);
			// Rank numbers are centred in the left border, and the 0.3 border drop brings the
			// baseline near the square's centre.
			canvas.drawText(String.valueOf((char) ('1' + i)), border / 2, r.centerY() + border * 0.3f, paint);
		}
	}

	private void drawArrow(Canvas canvas, String move, int color) {
		Point from = ChessBoard.squareToPoint(move.substring(0, 2));
		Point to = ChessBoard.squareToPoint(move.substring(2, 4));
		// y0 reads rect right after squareRect has filled it, so the order of calls on these two
		// lines matters.
		float x0 = squareRect(from.x, from.y).centerX(), y0 = rect.centerY();
		float x1 = squareRect(to.x, to.y).centerX(), y1 = rect.centerY();
		double angle = Math.atan2(y1 - y0, x1 - x0);
		// The head is a third of a square long; the shaft is square/5 wide and the head twice
		// that.
		float head = square / 3, half = square / 10;
		float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle);
		// Base of the head: one head length back from the target centre along the arrow.
		float bx = x1 - head * cos, by = y1 - head * sin;
		Path path = new Path();
		// The normal (-sin, cos) sets out the outline: one side of the shaft, one barb, the tip,
		// the other barb and the other side.
		path.moveTo(x0 - half * sin, y0 + half * cos);
		path.lineTo(bx - half * sin, by + half * cos);
		path.lineTo(bx - 2 * half * sin, by + 2 * half * cos);
		path.lineTo(x1, y1);
		path.lineTo(bx + 2 * half * sin, by - 2 * half * cos);
		path.lineTo(bx + half * sin, by - half * cos);
		path.lineTo(x0 + half * sin, y0 - half * cos);
		path.close();
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}
}
