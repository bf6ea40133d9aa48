/*
 * Models a chess bishop on the board. Moves are counted through the inherited countSlideMoves
 * helper for the (1,1) and (1,-1) step pairs. attacks() checks that the target lies on a diagonal
 * and that no piece stands between.
 */
package brisaren.ru.chessboard;

public class Bishop extends Piece {

    public Bishop(ChessBoard board, Color color, int col, int row) {
        super(board, PieceType.BISHOP, color, col, row);
    }

    @Override
    protected int generateMoves() {
        // The base result is discarded; only the two slide counts are added up and returned.
        super.generateMoves();
        int numMoves = 0;
        numMoves += countSlideMoves(1, 1);
        numMoves += countSlideMoves(1, -1);
        return numMoves;
    }

    @Override
    public boolean attacks(int toCol, int toRow) {
        int dstCol = toCol - col;
        int dstRow = toRow - row;
        // A diagonal target needs equal column and row distances, e.g. from (2,0) to (5,3) both
        // are 3.
        boolean possibleMove = (Math.abs(dstCol) == Math.abs(dstRow));
        if (possibleMove) {
            int stepCol = dstCol > 0 ? 1 : -1;
            int stepRow = dstRow > 0 ? 1 : -1;
            // The scan starts one step off the bishop; for (2,0) to (5,3) it checks (3,1) and
            // (4,2), then stops before the target, which itself is never tested.
            int i = col + stepCol;
            int j = row + stepRow;
            // every square on the diagonal before the target must be empty
            while (possibleMove && Math.abs(i - toCol) > 0 && Math.abs(j - toRow) > 0) {
                possibleMove = (board.getPiece(i, j) == null);
                i += stepCol;
                j += stepRow;
            }
        }

        return possibleMove;
    }

    @Override
    public char symbol() {
        return 'B';
    }


}
