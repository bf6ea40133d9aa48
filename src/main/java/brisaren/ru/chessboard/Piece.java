/*
 * Base class for chess pieces on a shared ChessBoard, with the colour and piece-type enums. Each
 * piece stores its own column and row from 0 to 7 and places itself on the board when constructed.
 * Move generation works like this: generateMoves clears legalMoves, and subclasses then call
 * addIfLegal directly or through countSlideMoves. addIfLegal filters squares by canMoveTo and
 * attacks, then tries each candidate with makeTemporaryMove and undoTemporaryMove while the board
 * is in test mode, so that moves leaving the own king in check are rejected. makeMove performs a
 * real move and creates the Move record that subclasses extend.
 */
package brisaren.ru.chessboard;

import android.graphics.Point;

import java.util.ArrayList;

abstract public class Piece {

    public enum Color {
        WHITE, BLACK;

        public char toFenChar() {
            return this == WHITE ? 'w' : 'b';
        }

        public Color opposite() {
            return this == Color.WHITE ? Color.BLACK : Color.WHITE;
        }
    }
    
    public enum PieceType {
        KING, QUEEN, ROOK, BISHOP, KNIGHT, PAWN;

        /**
         * Pawns have no letter, so PAWN falls to the default and yields an empty string.
         */
        public String toSymbol() {
            switch(this) {
                case BISHOP: return "B";
                case KING: return "K";
                case KNIGHT: return "N";
                case QUEEN: return "Q";
                case ROOK: return "R";
                default: return "";
            }
        }

        /**
         * Only uppercase letters for the five non-pawn types map; 'P', lowercase letters and
         * anything else give null.
         */
        public static PieceType fromSymbol(char c) {
            switch(c) {
                case 'B': return BISHOP;
                case 'K': return KING;
                case 'N': return KNIGHT;
                case 'Q': return QUEEN;
                case 'R': return ROOK;
                default: return null;
            }                
        }
    }
    
    protected Color color;
    protected PieceType type;
    /**
     * Set by makeMove to the record of the latest real move, which subclasses amend with captures
     * or promotions.
     */
    protected Move move = null;
    protected ChessBoard board;
    /**
     * Scratch state for one temporary move at a time: the squares and the piece taken, used by
     * undoTemporaryMove.
     */
    protected Point from = new Point(), to = new Point();
    protected ArrayList<Point> legalMoves = new ArrayList<Point>();
    protected int col, row;
    protected Piece captured;

    public Piece(ChessBoard board, PieceType type, Color color, int col, int row) {
        this.board = board;
        this.color = color;
        this.type = type;
        this.col = col;
        this.row = row;
        board.setPiece(col, row, this);
    }

    public char symbol() {
        return ' ';
    }

    Point getLegalMove(int n) {
        return legalMoves.get(n);
    }

    /**
     * Walks one line from this square in both directions, e.g. (1,0) from (3,3) visits columns 4
     * to 7, then 2 to 0. A legal square holding a piece ends that direction; an illegal square
     * does not end the walk.
     */
    int countSlideMoves(int colInc, int rowInc) {
        int count = 0;
        int nCol, nRow;
        nCol = col + colInc;
        nRow = row + rowInc;
        while(nCol >= 0 && nRow >= 0
                && nCol < 8 && nRow < 8
                ) {
            if (addIfLegal(nCol, nRow)) {
                count++;
                if (board.getPiece(nCol, nRow) != null) {
                    break;
                }
            }
            nCol += colInc;
            nRow += rowInc;
        }
        nCol = col - colInc;
        nRow = row - rowInc;
        while(nCol >= 0 && nRow >= 0
                && nCol < 8 && nRow < 8
                ) {
            if (addIfLegal(nCol, nRow)) {
                count++;
                if (board.getPiece(nCol, nRow) != null) {
                    break;
                }
            }
            nCol -= colInc;
            nRow -= rowInc;
        }        
        return count;
    }
    
    /**
     * Is this piece allowed to move to the specified location?  Take
     * blocking pieces into account.
     * @param col column to move to, 0-7
     * @param row row to move to, 0-7
     */
    public boolean canMoveTo(int col, int row) {
        return attacks(col, row);
    }

    public Color getColor() {
        return color;
    }
    
    /**
     * Does this piece attack the specified location, ignoring other
     * pieces and rules such as check?  x, y are in range 0-7
     * @param x
     * @param y
     */
    abstract public boolean attacks(int x, int y);

    /**
     * Moves this piece to the specified location and records the move.
     * @param col
     * @param row
     */
    void makeMove(int col, int row) {
        Point oldPos = new Point(getCol(), getRow());
        Piece piece = board.getPiece(col, row);
        
        // A move onto its own square creates no Move record and only re-places the piece if the
        // board shows that square as empty.
        if (this.col == col && this.row == row) {
            if (board.getPiece(col, row) == null) {
                board.setPiece(col, row, this);
            }
        } else {
            // A fresh Move is created for each real move; an occupied target is logged as a
            // capture of that piece on the same square.
            move = new Move(this);
            if (piece == null) {
                move.setMove(type, oldPos, new Point(col, row));
            } else {
                move.setMoveWithCapture(type, oldPos, 
                        new Point(col, row), piece.type, new Point(col, row), null);
            }
            setPosition(col, row);
        }
    }

    public int getPieceIndex() {
        // Six types per colour give 0 to 11; for example a black pawn is 5 + 1*6 = 11.
        return type.ordinal() + color.ordinal()*6;
    }
    
    void makeTemporaryMove(int col, int row) {
        from.x = this.col;
        from.y = this.row;
        to.x = col;
        to.y = row;
        // Remembered before the target is overwritten so undoTemporaryMove can restore it.
        captured = board.getPiece(col, row);
        board.setPieceAt(from, null);
        board.setPiece(col, row, this);
    }

    public int getCol() {
        return col;
    }

    public Point getPosition() {
        return new Point(col, row);
    }

    public int getRow() {
        return row;
    }

    void undoTemporaryMove() {
        board.setPieceAt(to, null);
        board.setPieceAt(from, this);
        if (captured != null) {
            // The captured piece goes back to its own coordinates, which may differ from the
            // target square, as in en passant.
            board.setPiece(captured.col, captured.row, captured);
        }
    }

    void clearMoves() {
        legalMoves.clear();
    }

    int legalMoveCount() {
        return legalMoves.size();
    }

    public void setPosition(int col, int row) {
        this.col = col;
        this.row = row;
    }

    protected boolean addIfLegal(int col, int row) {
        // Checks run from cheapest to costliest: bounds, reachability, own piece, enemy king, and
        // finally the trial move.
        if (col < 0 || col >= 8 || row < 0 || row >= 8) {
            return false;
        }
        if (!canMoveTo(col, row)) {
            return false;
        }
        Piece p = board.getPiece(col, row);
        if (p != null && p.getColor() == color) {
            return false;
        }
        if (p != null) {
            if (p.getType() == PieceType.KING) {
                return false;
            }
        }

        boolean legal;
        // make a tentative move to see if we'll be in check.
        board.startTestMove();
        // The finally block turns test mode off even if the trial move or the check test throws.
        try {
            makeTemporaryMove(col, row);
            legal = !board.isInCheck(color);
            undoTemporaryMove();
        } finally {
            board.setTestMove(false);
        }
        if (legal) {
            legalMoves.add(new Point(col, row));
        }
        return legal;
    }

    protected int generateMoves() {
        legalMoves.clear();
        return 0;
    }

    public PieceType getType() {
        return type;
    }

    char getFenChar() {
        char c = symbol();
        // White pieces use uppercase and black lowercase, so a black pawn's 'P' becomes 'p'.
        return getColor() == Color.WHITE ? Character.toUpperCase(c) : Character.toLowerCase(c);
    }
}
