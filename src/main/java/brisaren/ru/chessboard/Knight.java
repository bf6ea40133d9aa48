/*
 * Knight piece: generateMoves offers the eight L-shaped jumps through addIfLegal and counts those
 * accepted, and attacks tests the same shape by arithmetic alone.
 */
package brisaren.ru.chessboard;

public class Knight extends Piece {
  public Knight(ChessBoard b, Color c, int col, int row) {
    super(b, PieceType.KNIGHT, c, col, row);
  }

  @Override
  protected int generateMoves() {
    super.generateMoves();

    int count = 0;

    if (addIfLegal(col+1, row+2)) ++count;
    if (addIfLegal(col+1, row-2)) ++count;
    if (addIfLegal(col+2, row+1)) ++count;
    if (addIfLegal(col+2, row-1)) ++count;
    if (addIfLegal(col-1, row+2)) ++count;
    if (addIfLegal(col-1, row-2)) ++count;
    if (addIfLegal(col-2, row+1)) ++count;
    if (addIfLegal(col-2, row-1)) ++count;

    return count;
  }

  @Override
  public boolean attacks(int c, int r) {
    return Math.abs(col - c) == 1 && Math.abs(row - r) == 2 ||
      Math.abs(col - c) == 2 && Math.abs(row - r) == 1;
  }

  @Override
  public char symbol() {
    return 'N';
  }

};
// class Knight
