/*
 * King piece that steps one square in any direction and castles as a two-column move along its own
 * row. canMoveTo asks the board for castling rights and check, then scans the squares on the way
 * itself. After the king moves two columns, makeMove carries the matching rook across and animates
 * it. generateMoves offers only the eight adjacent squares through addIfLegal.
 */
package brisaren.ru.chessboard;

import android.graphics.Point;

public class King extends Piece {
  public King(ChessBoard b, Color c, int col, int row) {
    super(b, PieceType.KING, c, col, row);
  }

  @Override
  protected int generateMoves() {
    super.generateMoves();

    int count = 0;
    if (addIfLegal(col, row-1)) ++count;
    if (addIfLegal(col+1, row+1)) ++count;
    if (addIfLegal(col+1, row)) ++count;
    if (addIfLegal(col+1, row-1)) ++count;
    if (addIfLegal(col, row+1)) ++count;
    if (addIfLegal(col-1, row+1)) ++count;
    if (addIfLegal(col-1, row)) ++count;
    if (addIfLegal(col-1, row-1)) ++count;

    return count;
  }

  @Override
  public boolean canMoveTo(int toCol, int toRow) {
    // Anything other than a two-column move on the same row falls back to plain adjacency.
    if (toRow != row || Math.abs(toCol - col) != 2)
      return attacks(toCol, toRow);

    ChessBoard.CastleSide cs = (toCol > col) ? ChessBoard.CastleSide.KING : ChessBoard.CastleSide.QUEEN;
    boolean b = board.canCastle(getColor(), cs);
    if (b) b = !board.isInCheck(getColor());
    if (b) {
      int dx = toCol > col ? 1 : -1;

      // assert empty squares in between
      int simx = 0, eimx = dx > 0 ? 7 : 0;
      // The walk stops on the corner column, 7 or 0, so with the king on column 4 kingside checks
      // columns 5 and 6, and queenside checks 3, 2 and 1.
      simx = getCol();
      while (b) {
        simx += dx;
        if (simx == eimx) break;
        Piece p = board.getPiece(simx, row);
        b = p == null;
      }
      // the king's path must not be attacked
      simx = getCol();
      // Checks the king's own square through the destination, so from column 4 to 6 it tests 4, 5
      // and 6 and ends once simx passes toCol.
      while (b) {
        b = !board.isAttacked(simx, row, getColor().opposite());
        simx += dx;
        if (simx == toCol + dx) break;
      }
    }

    return b;
  }

  @Override
  public boolean attacks(int c, int r) {
    int dx = c - col;
    int dy = r - row;
    return Math.abs(dx) <= 1 && Math.abs(dy) <= 1;
  }

  @Override
  public void makeMove(int toCol, int toRow) {
    // Saved before super.makeMove so the castle test uses the column the king left.
    int curCol = getCol();
    super.makeMove(toCol, toRow);

    if (Math.abs(toCol - curCol) == 2) {
      // implement castle
      int rookc = 7;
      int rookcc = 5;
      // Kingside the rook goes from column 7 to 5 and queenside from 0 to 3, on the king's row.
      if (toCol > curCol) {
        rookc = 7;
        rookcc = 5;
      } else {
        rookc = 0;
        rookcc = 3;
      }
      Piece p = board.getPiece(rookc, getRow());
      board.setPiece(rookc, getRow(), null);
      board.setPiece(rookcc, getRow(), p);
      Animator.animateMove(PieceType.ROOK, new Point(rookc, getRow()), new Point(rookcc, getRow()));
    }
  }

  @Override
  public char symbol() {
    return 'K';
  }
};
// class King
