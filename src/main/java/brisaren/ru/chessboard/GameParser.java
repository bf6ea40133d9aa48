/*
 * Turns PGN text into an Outcome by replaying it on a fresh ChessBoard. parse first reads the
 * header tags at the start of the text. It then splits the rest into brace comments and other
 * tokens, and drops move numbers, NAGs and result tokens. Each remaining SAN move goes through
 * toCoordinates to become a from-to string that the board plays. Every failure, whether from the
 * text or from the board, reaches the caller as a ChessException.
 */
package brisaren.ru.chessboard;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brisaren.ru.chessboard.Piece.Color;
import brisaren.ru.chessboard.Piece.PieceType;

/**
 * Reads a PGN text: header tags (a FEN tag gives the start position), then SAN moves with move
 * numbers, comments in braces, NAGs and a result. The moves are played on a board, so an illegal
 * or ambiguous one fails the parse. A comment after a move becomes that move's comment; one before
 * the first move, the move list's.
 */
public class GameParser {

    /**
     * Matches one header tag after optional whitespace; group 1 is the key and group 2 the quoted
     * value, which cannot itself contain a quote.
     */
    private static final Pattern TAG = Pattern.compile("\\s*\\[(\\w+)\\s+\"([^\"]*)\"\\]");
    /**
     * A token is either a whole brace comment or a run of characters with no whitespace and no
     * opening brace, so "e4{x}" yields "e4" and "{x}".
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([^}]*)\\}|[^\\s{]+");
    /**
     * Group 1 is the piece letter (absent for a pawn), groups 2 and 3 the optional from file and
     * rank, group 4 the target square, group 5 the promotion piece with or without "=".
     */
    private static final Pattern SAN = Pattern.compile("([KQRBN])?([a-h])?([1-8])?x?([a-h][1-8])(?:=?([QRBN]))?");

    public Outcome parse(String pgn) throws ChessException {
        TagList tags = new TagList(new String[0]);
        Matcher m = TAG.matcher(pgn);
        int start = 0;
        // lookingAt anchors at the region start, so tags are read only while they follow each
        // other from the beginning; the first other text ends the header, and the token scan
        // starts there.
        while (m.lookingAt()) {
            // Tag takes its value before its key.
            tags.add(m.group(2), m.group(1));
            start = m.end();
            m.region(start, pgn.length());
        }
        ArrayList<String> tokens = new ArrayList<String>();
        m = TOKEN.matcher(pgn);
        m.region(start, pgn.length());
        while (m.find()) {
            tokens.add(m.group());
        }
        ChessBoard board = new ChessBoard();
        try {
            Tag fen = tags.findEntry("FEN");
            if (fen != null) {
                board.setFen(fen.getValue());
            }
            // Taken before any move is played, so the Outcome keeps the position the moves start
            // from.
            String startFen = board.getFen();
            for (int i = 0; i < tokens.size(); i++) {
                // Strips a leading move number with its dots: "12.e4" gives "e4", "12...Nf6" gives
                // "Nf6", and a lone "12." becomes empty and is skipped.
                String token = tokens.get(i).replaceFirst("^\\d+\\.+", "");
                if (token.startsWith("{")) {
                    // A standalone comment is kept only before the first move; any other comment
                    // not taken by the move before it is dropped.
                    if (board.getMoveList().isEmpty()) {
                        board.getMoveList().setComment(comment(token));
                    }
                } else if (!token.isEmpty() && !token.startsWith("$") && Game.Result.fromPgn(token) == null) {
                    // The comment right after a move is consumed here (++i) and passed to the
                    // board before makeMove, so the loop never sees it again.
                    if (i + 1 < tokens.size() && tokens.get(i + 1).startsWith("{")) {
                        board.setComment(comment(tokens.get(++i)));
                    }
                    if (!board.makeMove(toCoordinates(board, token))) {
                        throw new ChessException("Illegal move " + token);
                    }
                }
            }
            return new Outcome(startFen, board.getMoveList());
        } catch (ChessError | IllegalSquareError | RuntimeException e) {
            throw new ChessException(e.getMessage());
        }
    }

    private static String comment(String token) {
        // Drops the braces and the outer whitespace: "{ good }" gives "good".
        return token.substring(1, token.length() - 1).trim();
    }

    /**
     * "Nbd2" -> "b1d2": the one piece of the side to move that matches and may go there.
     */
    private static String toCoordinates(ChessBoard board, String san) throws ChessException {
        // Check, mate and annotation marks are ignored: "Qxf7#!" becomes "Qxf7".
        String s = san.replaceAll("[+#!?]", "");
        String rank = board.getSideToMove() == Color.WHITE ? "1" : "8";
        // Castling is written as the king's move on the back rank of the side to move; for
        // example, white O-O gives "e1g1".
        if (s.equals("O-O") || s.equals("0-0")) {
            return "e" + rank + "g" + rank;
        }
        if (s.equals("O-O-O") || s.equals("0-0-0")) {
            return "e" + rank + "c" + rank;
        }
        Matcher m = SAN.matcher(s);
        if (!m.matches()) {
            throw new ChessException("Bad move " + san);
        }
        PieceType type = m.group(1) == null ? PieceType.PAWN : PieceType.fromSymbol(m.group(1).charAt(0));
        Point to = ChessBoard.squareToPoint(m.group(4));
        // a pawn without a file named moves along its own file
        int file = m.group(2) != null ? m.group(2).charAt(0) - 'a' : type == PieceType.PAWN ? to.x : -1;
        int row = m.group(3) != null ? m.group(3).charAt(0) - '1' : -1;
        String from = null;
        for (int i = 0; i < board.getPieceCount(); i++) {
            Piece p = board.getPieceAt(i);
            // Every piece of the right type and colour that fits the named file and rank, and that
            // addIfLegal accepts for the target, counts as a candidate.
            if (p.getType() == type && p.getColor() == board.getSideToMove() && (file < 0 || p.getCol() == file)
                    && (row < 0 || p.getRow() == row) && p.addIfLegal(to.x, to.y)) {
                // A second candidate means the SAN did not narrow the choice to one piece.
                if (from != null) {
                    throw new ChessException("Ambiguous move " + san);
                }
                from = ChessBoard.squareName(p.getCol(), p.getRow());
            }
        }
        if (from == null) {
            throw new ChessException("Illegal move " + san);
        }
        // The promotion piece is added in lower case: "e8=Q" played from e7 gives "e7e8q", and
        // "Nbd2" gives "b1d2" when the b-file knight stands on b1.
        return from + m.group(4) + (m.group(5) == null ? "" : m.group(5).toLowerCase());
    }
}
