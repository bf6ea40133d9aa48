/*
 * Holds the position as an 8x8 array indexed [col][row], with row 0 as white's first rank,
 * together with the side to move, castling rights, en passant square and clocks. A move is checked
 * by regenerating the legal moves of the side to move and asking the moving piece, then played
 * through play; goTo uses play too. goTo rebuilds any position in the record by reloading the
 * start FEN and replaying the path from the roots. makeMove ties these together: it may first step
 * back to a variation's parent, then plays, computes notation, lets listeners veto, and finally
 * files the move into the tree and the MoveList.
 */
package brisaren.ru.chessboard;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import brisaren.ru.chessboard.Piece.Color;
import brisaren.ru.chessboard.Piece.PieceType;

/**
 * The board model: the position (read and written as FEN), the legal moves that the pieces find,
 * and the record of the moves made. Each move keeps its replies as children: the first is the
 * main line, the others are its variations. getMoveList holds every move of the record in the
 * order made, so that Move.getParent finds the parent of any of them; the moves of the start
 * position's ply are its roots.
 * <p>
 * Listeners are asked allowMove before a move is made and told of each change: the change itself
 * (onMoveAdded, onMoveSelected, ...) and then onReset. Between beginUpdate and endUpdate they hear
 * nothing, and one onReset at endUpdate if anything changed.
 */
public class ChessBoard {

    /**
     * For makeVariationMove: the move is added after the alternatives already there.
     */
    public static final int NEW_VARIATION = -1;

    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    public enum PromotionPiece {
        QUEEN, ROOK, BISHOP, KNIGHT;

        public String toSymbol() {
            // The ordinal indexes into "QRBN", so the constant order must match it; for example,
            // ROOK (ordinal 1) gives "R".
            return "QRBN".substring(ordinal(), ordinal() + 1);
        }
    }

    public enum CastleSide {
        KING, QUEEN
    }

    /**
     * SAN ("Nf3"), or SIMPLE: the coordinate form of Move.toString ("Ng1-f3").
     */
    public enum NotationMode {
        SAN, SIMPLE
    }

    /**
     * Told of the square a pawn has reached when its move waits for the promotion piece, which
     * setPromotionPiece then gives.
     */
    public interface MoveListener {
        void onSquareTouched(Point point);
    }

    /**
     * Event codes that tell dispatches to the matching BoardListener callback.
     */
    private static final int ADDED = 0, REMOVED = 1, CHANGED = 2, SELECTED = 3;

    private final Piece[][] squares = new Piece[8][8];
    /**
     * Cache of the occupied squares' pieces, rebuilt by pieces() only when piecesChanged is set.
     */
    private final ArrayList<Piece> pieces = new ArrayList<Piece>();
    private boolean piecesChanged;
    /**
     * While set, setPiece changes only the array. The pieces' own positions and the cache stay
     * untouched.
     */
    private boolean testMove;
    private Color sideToMove;
    // white king side, white queen side, black king side, black queen side
    private final boolean[] castling = new boolean[4];
    private Point enPassant;
    private int halfMoves, fullMoves;

    private String startFen;
    /**
     * Ply of the start position; moves with this ply are the roots of the record.
     */
    private int startPly;
    private MoveList moveList = new MoveList();
    private Move currentMove, lastMove;
    /**
     * Stack of the moves that were current at each beginVariations; endVariations pops it.
     */
    private final ArrayList<Move> variationPoints = new ArrayList<Move>();
    private String comment;
    private NotationMode notationMode = NotationMode.SAN;
    private int orientation;
    private MoveListener moveListener;
    /**
     * The four-character move waiting for its promotion piece, plus the variation argument to
     * reuse when setPromotionPiece completes it.
     */
    private String pendingMove;
    private Integer pendingVariation;

    private final ArrayList<BoardListener> listeners = new ArrayList<BoardListener>();
    /**
     * Nesting depth of beginUpdate calls. While it is above zero, tell is silent and notifyReset
     * only sets resetPending.
     */
    private int updates;
    private boolean resetPending;

    public ChessBoard() {
        loadPosition(START_FEN);
        // Set after loading, so startPly comes from the loaded position: 1 for the standard start.
        startFen = START_FEN;
        startPly = getPly();
    }

    // ---- squares

    public static char fileLetter(int col) {
        return (char) ('a' + col);
    }

    public static String squareName(int col, int row) {
        // Example: (4, 3) gives "e4".
        return "" + fileLetter(col) + (char) ('1' + row);
    }

    public static String squareName(Point p) {
        return squareName(p.x, p.y);
    }

    public static Point squareToPoint(String name) {
        if (name == null || name.length() != 2 || name.charAt(0) < 'a' || name.charAt(0) > 'h'
                || name.charAt(1) < '1' || name.charAt(1) > '8') {
            throw new IllegalSquareError(name);
        }
        // Inverse of squareName: "e4" gives (4, 3). Anything other than a to h followed by 1 to 8
        // throws.
        return new Point(name.charAt(0) - 'a', name.charAt(1) - '1');
    }

    // ---- position

    public Piece getPiece(int col, int row) {
        return squares[col][row];
    }

    public Piece getPieceAt(Point p) {
        return squares[p.x][p.y];
    }

    /**
     * Outside a test move the piece's own square follows, as for the rook of a castling.
     */
    void setPiece(int col, int row, Piece piece) {
        squares[col][row] = piece;
        if (!testMove) {
            if (piece != null) {
                piece.setPosition(col, row);
            }
            piecesChanged = true;
        }
    }

    void setPieceAt(Point p, Piece piece) {
        setPiece(p.x, p.y, piece);
    }

    int getPieceCount() {
        return pieces().size();
    }

    Piece getPieceAt(int index) {
        return pieces().get(index);
    }

    /**
     * Scans by file, then by rank (a1, a2, ... h8), so the cache lists pieces in that order.
     */
    private ArrayList<Piece> pieces() {
        if (piecesChanged) {
            pieces.clear();
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    if (squares[col][row] != null) {
                        pieces.add(squares[col][row]);
                    }
                }
            }
            piecesChanged = false;
        }
        return pieces;
    }

    void startTestMove() {
        testMove = true;
    }

    void setTestMove(boolean testMove) {
        this.testMove = testMove;
    }

    public Color getSideToMove() {
        return sideToMove;
    }

    public boolean canCastle(Color color, CastleSide side) {
        // Uses the index layout of castling: colour ordinal times two plus side. WHITE comes first
        // (getPly counts white's moves as odd plies), so black queen side is 1*2+1 = 3.
        return castling[color.ordinal() * 2 + side.ordinal()];
    }

    public Point getEnPassantSquare() {
        return enPassant;
    }

    void setEnPassantSquare(Point p) {
        enPassant = p;
    }

    /**
     * The ply of the next move, counted from 1 (white's first move).
     */
    public int getPly() {
        // Example: fullMoves 3 with black to move gives 2*2 + 1 + 1 = 6.
        return 2 * (fullMoves - 1) + sideToMove.ordinal() + 1;
    }

    public int getMoveNumber() {
        return fullMoves;
    }

    public boolean isInCheck(Color color) {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                Piece p = squares[col][row];
                if (p != null && p.getType() == PieceType.KING && p.getColor() == color) {
                    // Stops at the first king of that colour found.
                    return isAttacked(col, row, color.opposite());
                }
            }
        }
        return false;
    }

    public boolean isAttacked(int col, int row, Color by) {
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                Piece p = squares[c][r];
                if (p != null && p.getColor() == by && p.attacks(col, row)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCheck() {
        return isInCheck(sideToMove);
    }

    public boolean isCheckmate() {
        return isCheck() && !hasLegalMoves();
    }

    public boolean isStalemate() {
        return !isCheck() && !hasLegalMoves();
    }

    /**
     * Stalemate, the fifty-move rule, or no more than one knight or bishop left beside the kings.
     */
    public boolean isDraw() {
        // 100 half-moves is fifty moves by each side without a capture or pawn move.
        if (halfMoves >= 100 || isStalemate()) {
            return true;
        }
        int minors = 0;
        // Any pawn, rook or queen ends the scan as no draw. K+B against K leaves minors at 1 and
        // counts as a draw; K+N against K+B gives 2 and does not.
        for (Piece p : pieces()) {
            if (p.getType() == PieceType.BISHOP || p.getType() == PieceType.KNIGHT) {
                minors++;
            } else if (p.getType() != PieceType.KING) {
                return false;
            }
        }
        return minors <= 1;
    }

    private boolean hasLegalMoves() {
        for (Piece p : pieces()) {
            // Stops at the first piece of the side to move whose generated move count is above
            // zero.
            if (p.getColor() == sideToMove && p.generateMoves() > 0) {
                return true;
            }
        }
        return false;
    }

    // ---- FEN

    public void setFen(String fen) {
        loadPosition(fen);
        // Stored through getFen, so omitted trailing fields are filled in with their defaults and
        // goTo always reloads a complete FEN.
        startFen = getFen();
        startPly = getPly();
        moveList = new MoveList();
        currentMove = lastMove = null;
        variationPoints.clear();
        pendingMove = null;
        comment = null;
        notifyReset();
    }

    private void loadPosition(String fen) {
        // Only the placement and side fields are required. Castling, en passant and both clocks
        // default to "-", none, 0 and 1.
        String[] f = fen.trim().split("\\s+");
        if (f.length < 2 || !f[1].matches("[wb]")) {
            throw new ChessError("Bad FEN " + fen);
        }
        // Cleared so the emptying below runs outside a test move and marks the piece cache stale.
        testMove = false;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                setPiece(col, row, null);
            }
        }
        // Parsing starts at a8 (col 0, row 7). Each '/' drops one rank and a digit skips that many
        // empty squares; for example, "3p4" puts a pawn on the d file.
        int col = 0, row = 7;
        for (char ch : f[0].toCharArray()) {
            if (ch == '/') {
                col = 0;
                row--;
            } else if (ch >= '1' && ch <= '8') {
                col += ch - '0';
            } else if (col > 7 || row < 0) {
                throw new ChessError("Bad FEN " + fen);
            } else {
                Color color = Character.isUpperCase(ch) ? Color.WHITE : Color.BLACK;
                switch (Character.toUpperCase(ch)) {
                    case 'K': new King(this, color, col, row); break;
                    case 'Q': new Queen(this, color, col, row); break;
                    case 'R': new Rook(this, color, col, row); break;
                    case 'B': new Bishop(this, color, col, row); break;
                    case 'N': new Knight(this, color, col, row); break;
                    case 'P': new Pawn(this, color, col, row); break;
                    default: throw new ChessError("Bad FEN " + fen);
                }
                col++;
            }
        }
        // After exactly seven '/' the row is 0; any other count fails.
        if (row != 0) {
            throw new ChessError("Bad FEN " + fen);
        }
        sideToMove = f[1].equals("w") ? Color.WHITE : Color.BLACK;
        String rights = f.length > 2 ? f[2] : "-";
        for (int i = 0; i < 4; i++) {
            // Each letter of KQkq that appears in the field turns on the right at the same index.
            castling[i] = rights.indexOf("KQkq".charAt(i)) >= 0;
        }
        enPassant = f.length > 3 && !f[3].equals("-") ? squareToPoint(f[3]) : null;
        halfMoves = f.length > 4 ? Integer.parseInt(f[4]) : 0;
        fullMoves = f.length > 5 ? Integer.parseInt(f[5]) : 1;
    }

    public String getFen() {
        StringBuilder sb = new StringBuilder();
        // Ranks are written from the eighth down to the first, with runs of empty squares as one
        // digit.
        for (int row = 7; row >= 0; row--) {
            int empty = 0;
            for (int col = 0; col < 8; col++) {
                Piece p = squares[col][row];
                if (p == null) {
                    empty++;
                } else {
                    if (empty > 0) {
                        sb.append(empty);
                    }
                    empty = 0;
                    sb.append(p.getFenChar());
                }
            }
            if (empty > 0) {
                sb.append(empty);
            }
            if (row > 0) {
                sb.append('/');
            }
        }
        sb.append(' ').append(sideToMove.toFenChar()).append(' ');
        StringBuilder rights = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (castling[i]) {
                rights.append("KQkq".charAt(i));
            }
        }
        sb.append(rights.length() == 0 ? "-" : rights).append(' ');
        sb.append(enPassant == null ? "-" : squareName(enPassant));
        return sb.append(' ').append(halfMoves).append(' ').append(fullMoves).toString();
    }

    // ---- making moves

    /**
     * Plays "e2e4", or "e7e8q" for a promotion, from the current position. A reply already
     * recorded there is selected instead of being recorded twice. A promotion without its piece
     * waits for setPromotionPiece (the MoveListener hears the square) and returns false.
     */
    public boolean makeMove(String move) {
        return makeMove(move, null);
    }

    /**
     * Plays the move as an alternative to the current move, from the position before it, or,
     * between beginVariations and endVariations, to the move current at beginVariations.
     * NEW_VARIATION adds it after the alternatives there; an index replaces that alternative and
     * its replies (listeners hear onMoveRemoved for the old move and onMoveChanged for the new).
     */
    public boolean makeVariationMove(String move, int variation) {
        return makeMove(move, variation);
    }

    /**
     * Completes the move that waits for its promotion piece; null drops it.
     */
    public boolean setPromotionPiece(PromotionPiece piece) {
        String move = pendingMove;
        pendingMove = null;
        if (move == null || piece == null) {
            return false;
        }
        return makeMove(move + piece.toSymbol().toLowerCase(), pendingVariation);
    }

    private boolean makeMove(String text, Integer variation) {
        if (pendingMove != null) {
            throw new PawnPromotionPendingError();
        }
        // The text must hold at least four characters; a bad square throws IllegalSquareError
        // instead of returning false.
        Point from = squareToPoint(text.substring(0, 2));
        Point to = squareToPoint(text.substring(2, 4));
        PromotionPiece promotion = null;
        if (text.length() > 4) {
            // The fifth character, in either case, selects the PromotionPiece by its place in
            // "qrbn"; for example, 'N' gives 3, KNIGHT. Any other letter makes the move fail.
            int k = "qrbn".indexOf(Character.toLowerCase(text.charAt(4)));
            if (k < 0) {
                return false;
            }
            promotion = PromotionPiece.values()[k];
        }
        Move previous = currentMove;
        Move parent = currentMove;
        // Example: with 1.e4 e5 current, the path is [e4, e5], the parent becomes e4 and the board
        // is set up after e4. The new move is then an alternative to e5.
        if (variation != null) {
            Move anchor = variationPoints.isEmpty() ? currentMove
                    : variationPoints.get(variationPoints.size() - 1);
            List<Move> path = pathTo(anchor);
            // Fails for a null anchor, because the start position has no alternative to replace or
            // join.
            if (anchor == null || path == null) {
                return false;
            }
            parent = path.size() > 1 ? path.get(path.size() - 2) : null;
            goTo(parent);
        }
        // Legal moves of the position before the move: Move.computeNotation reads them.
        Piece piece = squares[from.x][from.y];
        // Every piece's old list is cleared and only the side to move regenerates, so addIfLegal
        // checks against moves of this position alone.
        for (Piece p : pieces()) {
            p.clearMoves();
            if (p.getColor() == sideToMove) {
                p.generateMoves();
            }
        }
        if (piece == null || piece.getColor() != sideToMove || !piece.addIfLegal(to.x, to.y)) {
            // goTo(previous) undoes the step back that a variation may have made.
            goTo(previous);
            return false;
        }
        // A promotion letter on a move that does not promote is ignored.
        if (piece.getType() != PieceType.PAWN || (to.y != 0 && to.y != 7)) {
            promotion = null;
        } else if (promotion == null) {
            goTo(previous);
            // The board is restored first, so setPromotionPiece later replays the same move from
            // the same place with the letter appended.
            pendingMove = text.substring(0, 4);
            pendingVariation = variation;
            if (moveListener != null) {
                moveListener.onSquareTouched(to);
            }
            return false;
        }
        // Set only around this play call, so Animator relays the extra movements of this move
        // only; the finally block clears it even if play throws.
        Animator.source = this;
        Move move;
        try {
            move = play(from, to, promotion);
        } finally {
            Animator.source = null;
        }
        move.computeNotation(this);
        move.applyBoardState(this);
        // A comment set before the move is dropped once the move has been made.
        comment = null;

        List<Move> replies = replies(parent);
        Move target = move;
        if (variation == null) {
            // Without a variation, a reply already recorded that equals this move is reused; if
            // several match, the last one wins.
            for (Move m : replies) {
                if (m.equalsMove(move)) {
                    target = m;
                }
            }
        }
        // A listener may play a reply from allowMove: it follows this move, which stays current
        // and last until then.
        Move previousLast = lastMove;
        currentMove = lastMove = target;
        if (!allow(target)) {
            lastMove = previousLast;
            goTo(previous);
            return false;
        }
        // A reused move is only selected; the record stays unchanged.
        if (target != move) {
            tell(SELECTED, target);
        } else if (variation != null && variation >= 0 && variation < replies.size()) {
            Move old = replies.get(variation);
            // forget removes the old move and all its descendants from the flat list, so its index
            // is clamped. Example: old at index 5 in a list that shrinks to 4 puts the new move at
            // 4.
            int at = moveList.indexOf(old);
            forget(old);
            // Root moves have no parent to edit; replies(null) finds them in moveList by ply.
            if (parent != null) {
                parent.getChildren().removeMove(old);
                parent.getChildren().add(variation, move);
            }
            moveList.add(Math.min(at, moveList.size()), move);
            tell(REMOVED, old);
            tell(CHANGED, move);
        } else {
            if (parent != null) {
                parent.getChildren().add(move);
            }
            moveList.add(move);
            tell(ADDED, move);
        }
        notifyReset();
        return true;
    }

    /**
     * Plays the move on the board through the piece, and returns the Move the piece records.
     */
    private Move play(Point from, Point to, PromotionPiece promotion) {
        Piece p = squares[from.x][from.y];
        // The capture check reads the destination before the piece moves there.
        boolean resetsClock = p.getType() == PieceType.PAWN || squares[to.x][to.y] != null;
        // Cleared before the piece moves, so any en passant square left afterwards comes from this
        // move.
        enPassant = null;
        p.makeMove(to.x, to.y);
        // The origin is cleared before the destination is set, so the piece ends up on exactly one
        // square.
        setPiece(from.x, from.y, null);
        setPiece(to.x, to.y, p);
        if (promotion != null) {
            ((Pawn) p).promote(to, promotion);
        }
        dropCastling(from);
        dropCastling(to);
        halfMoves = resetsClock ? 0 : halfMoves + 1;
        // The full-move number advances only after black's move.
        if (sideToMove == Color.BLACK) {
            fullMoves++;
        }
        sideToMove = sideToMove.opposite();
        return p.move;
    }

    /**
     * A move from or to a king's or rook's first square ends the castling it allowed.
     */
    private void dropCastling(Point square) {
        // Example: a move touching h1 (7, 0) clears castling[0], white's king side; one touching
        // e8 (4, 7) clears both of black's rights at 2 and 3. Checking the destination also covers
        // a rook captured on its first square.
        if (square.y == 0 || square.y == 7) {
            int i = square.y == 0 ? 0 : 2;
            if (square.x == 4 || square.x == 7) {
                castling[i] = false;
            }
            if (square.x == 4 || square.x == 0) {
                castling[i + 1] = false;
            }
        }
    }

    /**
     * Recursive: the move and its whole subtree leave the flat list, but the tree links stay as
     * they are.
     */
    private void forget(Move move) {
        moveList.remove(move);
        for (Move m : move.getChildren()) {
            forget(m);
        }
    }

    // ---- the record

    public MoveList getMoveList() {
        return moveList;
    }

    /**
     * Puts another record in place (null: an empty one) and leaves the position as it is.
     */
    public void setMoveList(MoveList list) {
        // Sends no events and does not move the position; setMoves does both.
        moveList = list == null ? new MoveList() : list;
    }

    /**
     * Loads a record (null: an empty one) made from this board's start position, and shows that
     * position.
     */
    public void setMoves(MoveList list) {
        setMoveList(list);
        variationPoints.clear();
        pendingMove = null;
        lastMove = null;
        // goTo(null) replays nothing, so the start FEN is reloaded.
        goTo(null);
        notifyReset();
    }

    public void setOutcome(Outcome outcome) {
        // Bundles the resets of setFen and setMoves into a single onReset at endUpdate.
        beginUpdate();
        try {
            if (outcome != null) {
                setFen(outcome.getFen());
            }
            setMoves(outcome == null ? null : outcome.getMoves());
        } finally {
            endUpdate();
        }
    }

    /**
     * The index-th move recorded, in the order made.
     */
    public Move getMove(int index) {
        return moveList.get(index);
    }

    public boolean selectMove(int serial) {
        Move m = moveList.findMoveInTree(serial);
        return m != null && select(m);
    }

    public Move getCurrentMove() {
        return currentMove;
    }

    /**
     * null goes back to the start position.
     */
    public boolean setCurrentMove(Move move) {
        return select(move);
    }

    /**
     * The move made last, wherever the board has gone since.
     */
    public Move getLastMove() {
        return lastMove;
    }

    public void beginVariations() {
        // Nested calls stack, and each endVariations returns to its own saved move.
        variationPoints.add(currentMove);
    }

    public void endVariations() {
        if (!variationPoints.isEmpty()) {
            select(variationPoints.remove(variationPoints.size() - 1));
        }
    }

    public boolean canRollBack() {
        return currentMove != null;
    }

    public boolean canRollUp() {
        return !replies(currentMove).isEmpty();
    }

    public boolean rollBack() {
        List<Move> path = pathTo(currentMove);
        // path is null when the current move is no longer in the record.
        return currentMove != null && path != null
                && select(path.size() > 1 ? path.get(path.size() - 2) : null);
    }

    public boolean rollUp() {
        return rollUpToVariation(0);
    }

    public boolean rollUpToVariation(int index) {
        List<Move> next = replies(currentMove);
        // Index 0 is the main line; anything outside the replies fails without moving.
        return index >= 0 && index < next.size() && select(next.get(index));
    }

    /**
     * The comment the next move made takes (Move.getComment).
     */
    public String getComment() {
        return comment;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

    NotationMode getNotationMode() {
        return notationMode;
    }

    public void setNotationMode(NotationMode mode) {
        notationMode = mode;
    }

    /**
     * ProblemItem sets 0 when black is to move, else 1.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setMoveListener(MoveListener listener) {
        moveListener = listener;
    }

    private List<Move> replies(Move move) {
        if (move != null) {
            return move.getChildren();
        }
        // Root moves are not stored separately; they are collected from the whole list on every
        // call by matching startPly.
        ArrayList<Move> roots = new ArrayList<Move>();
        for (Move m : moveList) {
            if (m.getPly() == startPly) {
                roots.add(m);
            }
        }
        return roots;
    }

    /**
     * The moves from the start to move (empty for null), or null when the record lacks it.
     */
    private List<Move> pathTo(Move move) {
        ArrayList<Move> path = new ArrayList<Move>();
        // A depth-first search from the roots. The path holds the chain of moves down to the
        // target and is backtracked on each dead end.
        return move == null || findPath(replies(null), move, path) ? path : null;
    }

    private boolean findPath(List<Move> moves, Move target, ArrayList<Move> path) {
        for (Move m : moves) {
            path.add(m);
            if (m == target || findPath(m.getChildren(), target, path)) {
                return true;
            }
            path.remove(path.size() - 1);
        }
        return false;
    }

    /**
     * Sets up the position after move by replaying the moves that lead to it.
     */
    private boolean goTo(Move move) {
        List<Move> path = pathTo(move);
        if (path == null) {
            return false;
        }
        // Replays with Animator.source unset and tells no listener; callers send events
        // themselves.
        loadPosition(startFen);
        for (Move m : path) {
            play(m.getFrom(), m.getDestination(), m.getPromotion());
        }
        currentMove = move;
        return true;
    }

    private boolean select(Move move) {
        if (!goTo(move)) {
            return false;
        }
        // Returning to the start position sends no onMoveSelected, only onReset.
        if (move != null) {
            tell(SELECTED, move);
        }
        notifyReset();
        return true;
    }

    // ---- listeners

    public void addListener(BoardListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BoardListener listener) {
        listeners.remove(listener);
    }

    public void beginUpdate() {
        updates++;
    }

    public void endUpdate() {
        // An unmatched endUpdate is ignored, and only the outermost one flushes the queued reset.
        if (updates > 0 && --updates == 0 && resetPending) {
            resetPending = false;
            notifyReset();
        }
    }

    private boolean allow(Move move) {
        // Vetoes are asked even during an update. The first listener that refuses stops the others
        // from being asked.
        for (BoardListener l : new ArrayList<BoardListener>(listeners)) {
            if (!l.allowMove(move)) {
                return false;
            }
        }
        return true;
    }

    private void tell(int what, Move move) {
        // Events during an update are dropped, not queued; only the reset is kept for endUpdate.
        if (updates > 0) {
            return;
        }
        for (BoardListener l : new ArrayList<BoardListener>(listeners)) {
            switch (what) {
                case ADDED: l.onMoveAdded(move); break;
                case REMOVED: l.onMoveRemoved(move); break;
                case CHANGED: l.onMoveChanged(move); break;
                default: l.onMoveSelected(move); break;
            }
        }
    }

    private void notifyReset() {
        if (updates > 0) {
            resetPending = true;
            return;
        }
        for (BoardListener l : new ArrayList<BoardListener>(listeners)) {
            l.onReset();
        }
    }
}
