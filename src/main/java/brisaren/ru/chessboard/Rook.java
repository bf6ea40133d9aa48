/*
 * Rook piece whose moves come from two countSlideMoves calls. attacks reports whether a target on
 * the same column or row is reached with every square in between empty.
 */
package brisaren.ru.chessboard;

public class Rook extends Piece {
  public Rook(ChessBoard b, Color c, int col, int row) {
    super(b, PieceType.ROOK, c, col, row);
  }

  @Override
  protected int generateMoves() {
    super.generateMoves();

    int count = countSlideMoves(1, 0) + countSlideMoves(0, 1);
    return count;
  }

  @Override
  public boolean attacks(int c, int r) {
    int ci = c - col;
    int ri = r - row;
    boolean match = (ci == 0 || ri == 0) ? true : false;
    if (match) {
      int stepx = -1;
      int stepy = -1;
      if (ci == 0) stepx = 0;
      else if (ci > 0) stepx = 1;
      if (ri == 0) stepy = 0;
      else if (ri > 0) stepy = 1;

      // srow advances at the top of the loop, so a rook at (0,0) aiming at (0,3) checks (0,1) and
      // (0,2), then stops without inspecting the target.
      int scol = col + stepx;
      int srow = row;
      while (true) {
        srow += stepy;
        if (!match) break;
        if (Math.abs(scol - c) > 0 || Math.abs(srow - r) > 0) {
          Piece piece = board.getPiece(scol, srow);
          if (piece != null) {
            match = false;
            break;
          }

          scol += stepx;
          continue;
        }

        break;
      }
    }

    return match;
  }

  @Override
  public char symbol() {
    return 'R';
  }
};
// class Rook
