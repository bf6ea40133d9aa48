/*
 * Relays the extra piece movements of a move, such as the rook in castling, from the board that is
 * making the move to every registered view. The listener list is a single static list shared by
 * all boards. Each callback therefore carries the source board, and a view must filter by it.
 * source is non-null only while ChessBoard plays a new move, so calls made at any other time reach
 * no one.
 */
package brisaren.ru.chessboard;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Passes the moves a piece makes beside the move itself (the rook of a castling) to the board
 * views, which register with addListener. Only a board's own new moves are passed on: ChessBoard names
 * itself as the source while it makes one, and replays and test moves pass nothing.
 */
public final class Animator {

    public interface Listener {
        /**
         * board is the ChessBoard whose move it is; a view animates only its own board's pieces.
         */
        void onAnimateMove(ChessBoard board, Piece.PieceType type, Point from, Point to);
    }

    private static final ArrayList<Listener> listeners = new ArrayList<Listener>();
    /**
     * Package-private so ChessBoard can set it around its play call and clear it in a finally
     * block.
     */
    static ChessBoard source;

    private Animator() {
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void animateMove(Piece.PieceType type, Point from, Point to) {
        if (source != null) {
            // Iterates over a copy, so a listener may add or remove listeners inside its callback
            // without a ConcurrentModificationException.
            for (Listener l : new ArrayList<Listener>(listeners)) {
                l.onAnimateMove(source, type, from, to);
            }
        }
    }
}
