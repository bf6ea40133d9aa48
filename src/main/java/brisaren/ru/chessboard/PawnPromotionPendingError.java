/*
 * Error with a fixed message saying a pawn promotion is still awaited.
 */
package brisaren.ru.chessboard;

@SuppressWarnings("serial")
class PawnPromotionPendingError extends Error {
	public PawnPromotionPendingError() {
		super("Waiting for pawn promotion");
	}
};
// class PawnPromotionPendingError
