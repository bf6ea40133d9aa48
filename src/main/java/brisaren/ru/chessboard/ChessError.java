/*
 * Unchecked error that carries a chess-rule message supplied by the caller.
 */
package brisaren.ru.chessboard;

@SuppressWarnings("serial")
class ChessError extends Error {
	public ChessError(String msg) {
		super(msg);
	}
};
// class ChessError
