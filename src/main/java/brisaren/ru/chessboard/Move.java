/*
 * One node of a move tree: it records the piece type, origin, destination and any capture or
 * promotion, and takes a snapshot of the board's side to move, check, mate, draw and comment.
 * Children hold continuations, while variations keeps the board's move list, which getParent
 * searches. Callers fill the squares with setMove or setMoveWithCapture, then call
 * computeNotation, then applyBoardState, which appends check, mate and draw marks to that
 * notation.
 */
package brisaren.ru.chessboard;

import android.graphics.Point;

import java.util.ArrayList;

import brisaren.ru.chessboard.ChessBoard.PromotionPiece;
import brisaren.ru.chessboard.Game.Result;
import brisaren.ru.chessboard.Piece.Color;
import brisaren.ru.chessboard.Piece.PieceType;

public final class Move {
  /**
   * Shared by all moves and incremented by each constructor call, so serials start at 1 and rise
   * in creation order.
   */
  private static int moveCounter = 0;

  private int serial = 0;
  private Piece piece = null;
  private PieceType pieceType = null;
  private PieceType capturedType = null;
  /**
   * The notation code treats a capture in two ways: to is set and captureSquare is null, marked
   * with 'x', or to is null and the destination sits in captureSquare. getDestination hides the
   * difference.
   */
  private Point from = null;
  private Point to = null;
  private Point enPassantPawnSquare = null;
  private Point captureSquare = null;
  private PromotionPiece promotion = null;
  private int ply = 1;
  private String comment = null;
  private String notation = null;
  private String preComment = null;
  private String postComment = null;

  private int nag = 0;
  private String annotationText = null;

  private Color side;
  private boolean check = false;
  private boolean mate = false;
  private boolean draw = false;
  private boolean ended = false;
  private boolean drawAgreed = false;

  /**
   * Set by applyBoardState to the board's move list and searched by getParent.
   */
  protected MoveList variations;
  private MoveList children = new MoveList();

  public Move(Piece p) {
    piece = p;
    // A null piece makes a null move, which keeps the default ply.
    if (piece != null)
      ply = piece.board.getPly();
    serial = ++moveCounter;
  }
  // ctor

  private String toSimpleNotation() {
    // Builds long-form text: piece symbol, squareName(from), '-' or 'x', then squareName(to). When
    // to is null, the capture square is written, followed by the captured piece's symbol.
    StringBuilder sb = new StringBuilder();
    String mn;
    // A king that moves more than one column is castling, and landing on column 2 means queenside.
    if (isNullMove())
      mn = "--";
    else if (pieceType == PieceType.KING && Math.abs(getDestination().x - from.x) > 1) {
      // castle
      if (to.x == 2)
        mn = "0-0-0";
      else
        mn = "0-0";
    } else {
      sb.append(pieceType.toSymbol());
      sb.append(ChessBoard.squareName(from));
      if (capturedType != null && captureSquare == null)
        sb.append('x');
      else
        sb.append('-');
      if (to == null) {
        sb.append(ChessBoard.squareName(captureSquare));
        sb.append(capturedType.toSymbol());
      } else
        sb.append(ChessBoard.squareName(to));
      mn = sb.toString();
    }
    return mn;
  }
  // toSimpleNotation()

  public boolean isMate() {
    return mate;
  }

  /**
   * An index past the last child gives null instead of reaching get.
   */
  public Move getChild(int v) {
    if (v >= children.size())
      return null;
    return children.get(v);
  }

  public void setPreComment(String comment) {
    preComment = comment;
  }

  public void setPostComment(String comment) {
    postComment = comment;
  }

  public String getPreComment() {
    return preComment;
  }

  public String getComment() {
    return comment;
  }

  public String getPostComment() {
    return postComment;
  }

  public Move getFirstChild() {
    return getChild(0);
  }

  public int getSerial() {
    return serial;
  }

  public int getPly() {
    return ply;
  }

  public Color getSide() {
    return side;
  }

  public String getNotation() {
    return notation;
  }

  public int getNag() {
    return nag;
  }

  /**
   * Joins the two square names with no separator, using captureSquare as the destination when to
   * is null.
   */
  public String getCoordinateNotation() {
    String text = "";
    if (to != null) {
      text += ChessBoard.squareName(from.x, from.y);
      text += ChessBoard.squareName(to.x, to.y);
    } else {
      text += ChessBoard.squareName(from.x, from.y);
      text += ChessBoard.squareName(captureSquare.x, captureSquare.y);
    }
    return text;
  }
  // getCoordinateNotation()

  public Point getFrom() {
    return from;
  }

  public PieceType getPieceType() {
    return pieceType;
  }

  public Point getTo() {
    return to;
  }

  public Point getEnPassantSquare() {
    return enPassantPawnSquare;
  }

  public PieceType getCapturedType() {
    return capturedType;
  }

  public Point getCaptureSquare() {
    return captureSquare;
  }

  public Move getParent() {
    // Without a snapshot of the board's move list there is nothing to search, so the move has no
    // parent.
    if (variations == null)
      return null;
    // Returns the first move in that list whose children include this one, or null if none does.
    for (int i = 0; i < variations.size(); i++) {
      MoveList ml = variations.get(i).getChildren();
      if (ml.indexOf(this) >= 0)
        return variations.get(i);
    }
    return null;
  }
  // getParent()

  @Override
public String toString() {
    return toSimpleNotation();
  }

  public MoveList getVariations() {
    return variations;
  }

  public PromotionPiece getPromotion() {
    return promotion;
  }

  public int getChildCount() {
    return children.size();
  }

  public MoveList getChildren() {
    return children;
  }

  public boolean isNullMove() {
    return piece == null;
  }

  public boolean isCheck() {
    return check;
  }

  private String buildSanNotation(ChessBoard board) {
    // Reads the board's current legal-move lists, so the result depends on the position the board
    // holds when computeNotation runs.
    StringBuilder sb = new StringBuilder();

    String sanText;

    if (isNullMove()) {
      sanText = "--";
    } else {
      if (pieceType == PieceType.KING && Math.abs(getDestination().x - from.x) > 1) {
        // castle
        if (to.x == 2)
          sanText = "0-0-0";
        else
          sanText = "0-0";
      } else {
        // Pawns begin with their file letter. A capture adds 'x' and the destination, and gets "
        // e.p." when the destination row differs from the stored en-passant square's row. A plain
        // pawn move adds only the rank, so a move from column 4 to row 3 gives fileLetter(4)
        // followed by "4".
        if (pieceType == PieceType.PAWN) {
          sb.append(ChessBoard.fileLetter(from.x));
          if (capturedType != null && captureSquare == null) {
            sb.append("x");
            sb.append(ChessBoard.squareName(to));

            // en passant pawn
            if (to != null && to.y != enPassantPawnSquare.y)
              sb.append(" e.p.");
          } else {
            if (to != null)
              sb.append(Integer.toString(to.y + 1));
            else
              sb.append(Integer.toString(captureSquare.y + 1));
          }
          if (promotion != null) {
            sb.append('=');
            sb.append(promotion.toSymbol());
          }
        } else {
          sb.append(pieceType.toSymbol());

          // other pieces of the same type that can reach the same square
          ArrayList<Piece> al = new ArrayList<Piece>();
          // Collects each same-coloured piece of this type, other than the mover, that has to
          // among its legal moves. One rival on the mover's column adds the rank digit, one
          // elsewhere adds the file letter, and two or more add the full origin square. With rooks
          // on columns 0 and 7, the first moving to column 3, fileLetter(0) is added.
          for (int i = 0; i < board.getPieceCount(); i++) {
            Piece p = board.getPieceAt(i);
            if (p.getType() == pieceType && p != piece && p.getColor() == piece.getColor()) {
              for (int j = 0; j < p.legalMoveCount(); j++) {
                if (p.getLegalMove(j).equals(to))
                  al.add(p);
              }
            }
          } // for i
          if (al.size() > 0) {
            if (al.size() == 1) {
              if (al.get(0).getCol() == from.x)
                sb.append(from.y + 1);
              else
                sb.append(ChessBoard.fileLetter(from.x));
            } else {
              sb.append(ChessBoard.squareName(from));
            }
          }

          if (capturedType != null && captureSquare == null)
            sb.append('x');
          sb.append(ChessBoard.squareName(getDestination()));
        } // else
        // !pawn
        sanText = sb.toString();
      } // else
      // !castle
    } // else
    // !null

    return sanText;
  }

  /**
   * Must run after computeNotation, since it appends '#' for mate, '+' for check and " 1/2-1/2"
   * for a draw to the notation already held. Each call appends again.
   */
  public void applyBoardState(ChessBoard b) {
    side = b.getSideToMove();
    check = b.isCheck();
    mate = b.isCheckmate();
    draw = b.isDraw();
    variations = b.getMoveList();
    comment = b.getComment();

    if (mate || ended) {
      notation += "#";
    } else if (check)
      notation += "+";
    if (draw || drawAgreed) {
      notation += " 1/2-1/2";
    }
  } // applyBoardState()

  public void computeNotation(ChessBoard board) {
    // SIMPLE mode gives the long form, and every other mode uses buildSanNotation.
    notation = board.getNotationMode() == ChessBoard.NotationMode.SIMPLE ? toSimpleNotation() : this.buildSanNotation(board);
  }

  public void setMove(PieceType pt, Point f, Point t) {
    pieceType = pt;
    from = f;
    to = t;
  }

  public void setMoveWithCapture(PieceType pt, Point f, Point t,
    PieceType ctype, Point ep, Point capsq)
  {
    pieceType = pt;
    from = f;
    to = t;
    capturedType = ctype;
    enPassantPawnSquare = ep;
    captureSquare = capsq;
  }

  public void setPromotion(PromotionPiece pp) {
    promotion = pp;
  }

  public void setResult(Result r) {
  }

  public Point getFromSquare() {
    return from;
  };

  public void setCapture(PieceType ct, Point ep, Point cs) {
    capturedType = ct;
    enPassantPawnSquare = ep;
    captureSquare = cs;
  }

  /**
   * True when both are the same reference or both are null. A null a with a non-null b gives
   * false, and otherwise Point.equals decides.
   */
  private boolean samePoint(Point a, Point b) {
    boolean result = a == b || (a == null && b == null);
    if (!result && a != null)
      result = a.equals(b);
    return result;
  }

  public boolean matches(PieceType pt,
    Color side,
    Point from,
    Point to,
    PromotionPiece pp)
  {
    // Compares the caller's side with the opposite of the side stored by applyBoardState, and
    // ignores the capture fields.
    return pieceType == pt &&
      this.side.opposite() == side &&
      samePoint(this.from, from) &&
      samePoint(this.to, to) &&
      promotion == pp;
  }
  // matches()

  public Point getDestination() {
    return to != null ? to : captureSquare;
  }

  public int findChildIndex(PieceType pt,
    Color side,
    Point from,
    Point to,
    PromotionPiece pp)
  {
    // Returns the index of the first matching child, or -1 when none matches.
    for (int i = 0; i < children.size(); i++) {
      Move m = children.get(i);
      if (m.matches(pt, side, from, to, pp))
        return i;
    }
    return -1;
  }
  // findChildIndex()

  public boolean equalsMove(Move m) {
    // Unlike matches, compares sides directly and also checks the captured type, en-passant square
    // and capture square.
    return m != null &&
      m.getSide() == side &&
      m.getPieceType() == pieceType &&
      samePoint(m.getFrom(), from) &&
      samePoint(m.getTo(), to) &&
      m.getCapturedType() == capturedType &&
      samePoint(m.getEnPassantSquare(), enPassantPawnSquare) &&
      samePoint(m.getCaptureSquare(), captureSquare) &&
      m.promotion == promotion;
  }
  // equalsMove

  public void setNag(int nag) {
    this.nag = nag;
  }

  public void setAnnotationText(String text) {
    annotationText = text;
  }

  public String getAnnotationText() {
    return annotationText;
  }
};
// class Move
