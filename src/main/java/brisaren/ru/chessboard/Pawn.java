/*
 * Pawn movement for the board: a single or double push straight ahead, diagonal captures, en
 * passant and promotion. White moves toward higher rows and black toward lower rows. canMoveTo
 * decides which squares are reachable, and generateMoves offers the four candidate squares to
 * addIfLegal. makeMove records the en passant square after a double push and removes the passed
 * pawn on an en passant capture. makeTemporaryMove repeats that removal so check tests see the
 * right board.
 */
package brisaren.ru.chessboard;

import android.graphics.Point;

public class Pawn extends Piece {

    public Pawn(ChessBoard board, Color color, int col, int row) {
        super(board, PieceType.PAWN, color, col, row);
    }

    @Override
    public char symbol() {
        return 'P';
    }

    /**
     * Must run after makeMove: col,row are then the destination square and move is the record just
     * created. The new piece takes the side to move, not this pawn's field.
     */
    void promote(Point promoteTo, ChessBoard.PromotionPiece whatTo) {
        switch (whatTo) {
            case QUEEN:
                board.setPiece(col, row, new Queen(board, board.getSideToMove(), col, row));
                break;
            case ROOK:
                board.setPiece(col, row, new Rook(board, board.getSideToMove(), col, row));
                break;
            case BISHOP:
                board.setPiece(col, row, new Bishop(board, board.getSideToMove(), col, row));
                break;
            case KNIGHT:
                board.setPiece(col, row, new Knight(board, board.getSideToMove(), col, row));
                break;
        }
        move.setPromotion(whatTo);
    }

    /**
     * Offers the forward, double-forward and both diagonal squares; addIfLegal drops off-board,
     * unreachable or self-checking ones, so count is the number actually added.
     */
    protected int generateMoves() {
        int count = super.generateMoves();
        int forward = color == Color.WHITE ? 1 : -1;
        if (addIfLegal(col, row + forward)) {
            count++;
        }
        if (addIfLegal(col, row + forward * 2)) {
            count++;
        }
        if (addIfLegal(col + 1, row + forward)) {
            count++;
        }
        if (addIfLegal(col - 1, row + forward)) {
            count++;
        }
        return count;
    }

    @Override
    public boolean canMoveTo(int col, int row) {
        // A straight move needs an empty target; a diagonal move needs an enemy piece other than
        // the king, or the en passant square.
        boolean isEmpty = board.getPiece(col, row) == null;
        if (col == this.col) {
            if (!isEmpty) {
                return false;
            }
            // White may step from row r to r+1, or from row 1 to row 3 only when row 2 is empty;
            // black mirrors this from row 6 to row 4 across row 5.
            if (color == Color.WHITE) {
                if (row != (this.row + 1)
                        && !(this.row == 1 && row == 3
                        && board.getPiece(col, 2) == null)) {
                    return false;
                }
            } else {
                if (row != (this.row - 1)
                        && !(this.row == 6 && row == 4
                        && board.getPiece(col, 5) == null)) {
                    return false;
                }
            }
            return true;
        }
        if (!attacks(col, row)) {
            return false;
        }
        // An empty diagonal square is legal only as the en passant target, for example (4,5) after
        // a black pawn pushed from (4,6) to (4,4).
        if (isEmpty) {
            Point enPassant = board.getEnPassantSquare();
            if (enPassant != null && enPassant.x == col && enPassant.y == row) {
                return true;
            }
            return false;
        }
        if (board.getPiece(col, row).getColor() == color) {
            return false;
        } else {
            if (board.getPiece(col, row).getType() == PieceType.KING) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean attacks(int col, int row) {
        // Only the two forward diagonals count, so a white pawn on (3,3) attacks (2,4) and (4,4)
        // but never the square straight ahead.
        int forward = (color == Color.WHITE) ? 1 : -1;

        if (row == this.row + forward && (col == this.col + 1 || col == this.col - 1)) {
            return true;
        }
        return false;
    }

    @Override
    public void makeMove(int col, int row) {
        // Computed before the piece moves: a sideways move onto an empty square can only be en
        // passant.
        boolean captureEp = (col != this.col && board.getPiece(col, row) == null);
        int oldRow = this.row;
        int d = row - oldRow;

        // if we just advanced 2 spaces, set up for pot. en passant
        if (d == 2) { // just moved up 2 for white
            board.setEnPassantSquare(new Point(col, row - 1));
        } else if (d == -2) { // just moved down 2 for black
            board.setEnPassantSquare(new Point(col, row + 1));
        }
        super.makeMove(col, row);
        // The base move saw an empty target and logged no capture, so the passed pawn, one row
        // behind the destination, is removed and the capture added here.
        if (captureEp) {
            switch (color) {
                case WHITE: {
                    board.setPiece(col, row - 1, null);
                    move.setCapture(PieceType.PAWN, new Point(col, row - 1), null);
                    break;
                }
                case BLACK: {
                    board.setPiece(col, row + 1, null);
                    move.setCapture(PieceType.PAWN, new Point(col, row + 1), null);
                    break;
                }
            }
        }

    }

    @Override
    void makeTemporaryMove(int col, int row) {
        // For an ordinary square the base call sets captured from the target; en passant replaces
        // it with the pawn beside it.
        super.makeTemporaryMove(col, row);
        Point ep = board.getEnPassantSquare();
        if (ep != null && ep.x == col && ep.y == row) {
            // A white pawn captures en passant onto row 5 while the black pawn sits on row 4;
            // black captures onto row 2 over a white pawn on row 3.
            int capturedRow = color == Color.WHITE ? 4 : 3;
            captured = board.getPiece(col, capturedRow);
            // Removing the passed pawn lets isInCheck see the cleared line; undoTemporaryMove puts
            // it back using its own coordinates.
            board.setPiece(captured.getCol(), captured.getRow(), null);
        }
    }

}
