/*
 * Queen movement: the queen moves any distance along a rank, a file or a diagonal. attacks follows
 * the line from the queen toward the target and stops at the first blocking piece. generateMoves
 * calls countSlideMoves on four axes; each call walks both ways, which covers all eight
 * directions.
 */
package brisaren.ru.chessboard;

public class Queen extends Piece {

    public Queen(ChessBoard board, Color color, int col, int row) {
        super(board, PieceType.QUEEN, color, col, row);
    }

    @Override
    public char symbol() {
        return 'Q';
    }

    @Override
    protected int generateMoves() {
        super.generateMoves();
        int count = countSlideMoves(1, 0);
        count += countSlideMoves(0, 1);
        count += countSlideMoves(1, 1);
        count += countSlideMoves(1, -1);
        return count;
    }
    
    @Override
    public boolean attacks(int x, int y) {
        int d_col = x - col;
        int d_row = y - row;
        // The target must share a row or a column with the queen or lie on a diagonal with equal
        // column and row distances.
        boolean numerical_direction = (d_col == 0 || d_row == 0 || (Math.abs(d_col) == Math.abs(d_row)));

        if (numerical_direction) {
            // determine increments.
            int x_delta = (d_col == 0 ? 0 : (d_col > 0 ? 1 : -1));
            int y_delta = (d_row == 0 ? 0 : (d_row > 0 ? 1 : -1));

            // find out how far we need to travel, horiz/vert.
            int xx = x_delta > 0 ? x - col - 1 : col - x - 1;
            int yy = y_delta > 0 ? y - row - 1 : row - y - 1;
            int runLength = Math.max(xx, yy);

            int cx = col + x_delta, cy = row + y_delta;
            while (numerical_direction && runLength >= 1) {
                // if there's a piece there, we're blocked.
                if (!(cx == x && cy == y) && (board.getPiece(cx, cy) != null)) {
                    numerical_direction = false;
                }
                cx += x_delta;
                cy += y_delta;
                runLength--;
            }
        }
        return numerical_direction;
    }

}
