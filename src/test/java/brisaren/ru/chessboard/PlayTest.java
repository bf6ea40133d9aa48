/*
 * Plays lines on ChessBoard from FEN positions and checks the rules it enforces: which moves it
 * accepts or refuses, and the FEN it writes back with castling rights, en passant square, halfmove
 * clock and move number. It also checks castling, whose rook move is reported to Animator
 * listeners, promotion named in the move or chosen afterwards, and the check, mate, stalemate and
 * draw queries. board builds a position and fails the test at the first move the board refuses.
 */
package brisaren.ru.chessboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;

import java.util.ArrayList;

import org.junit.Test;

import brisaren.ru.chessboard.Piece.PieceType;

public class PlayTest {

    private static ChessBoard board(String fen, String... moves) {
        ChessBoard b = new ChessBoard();
        b.setFen(fen);
        for (String m : moves) {
            assertTrue(m, b.makeMove(m));
        }
        return b;
    }

    @Test
    public void legalAndRefusedMovesAndFenAfterALine() {
        ChessBoard b = board("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", "e2e4", "e7e5", "g1f3");
        // Black is to move after e4 e5 Nf3; the halfmove clock is 1 because the knight move was
        // neither a pawn move nor a capture, and the move number is 2 because black has already
        // moved once.
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", b.getFen());
        assertFalse(b.makeMove("d2d4"));   // not black's piece
        assertFalse(b.makeMove("d7d4"));   // three squares
        // the knight on d7 is pinned by the bishop on b5
        b = board("4k3/3n4/8/1B6/8/8/8/4K3 b - - 0 1");
        assertFalse(b.makeMove("d7f6"));
        assertTrue(b.makeMove("e8f7"));
        // The king step is a quiet move, so the clock goes from 0 to 1, and black's move raises
        // the move number to 2.
        assertEquals("8/3n1k2/8/1B6/8/8/8/4K3 w - - 1 2", b.getFen());
    }

    @Test
    public void castlingBothWaysAndWhenRefused() {
        final ArrayList<String> rooks = new ArrayList<String>();
        final ChessBoard b = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        // Each entry records whether the animated board is b, the piece type and both squares; the
        // expected list holds only the two rook moves, so the castling kings' own moves never
        // reach this listener.
        Animator.Listener view = new Animator.Listener() {
            @Override
            public void onAnimateMove(ChessBoard board, PieceType type, Point from, Point to) {
                rooks.add((board == b) + " " + type + " " + ChessBoard.squareName(from) + ChessBoard.squareName(to));
            }
        };
        Animator.addListener(view);
        try {
            assertTrue(b.makeMove("e1g1"));
            assertTrue(b.makeMove("e8c8"));
            // Castling removes both sides' rights, leaving "-", and two quiet plies make the
            // halfmove clock 2.
            assertEquals("2kr3r/8/8/8/8/8/8/R4RK1 w - - 2 2", b.getFen());
            b.rollBack();   // a replay animates nothing
            assertEquals("[true ROOK h1f1, true ROOK a8d8]", rooks.toString());
        } finally {
            // addListener is static, so the listener is removed in finally to keep it from seeing
            // boards of the later assertions or other tests.
            Animator.removeListener(view);
        }
        assertFalse(board("5r2/8/8/8/8/8/8/4K2R w K - 0 1").makeMove("e1g1"));   // through check
        assertFalse(board("4r3/8/8/8/8/8/8/4K2R w K - 0 1").makeMove("e1g1"));   // out of check
        ChessBoard moved = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "h1h2", "e8d8", "h2h1", "d8e8");
        // Returning the rook to h1 does not restore the K right, and the black king's step drops
        // both k and q, so only Q is left; four quiet plies give clock 4 and move number 3.
        assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w Q - 4 3", moved.getFen());
        // Only the kingside right is gone, so e1g1 is refused while e1c1 is still played.
        assertFalse(moved.makeMove("e1g1"));
        assertTrue(moved.makeMove("e1c1"));
    }

    @Test
    public void enPassantAndPromotion() {
        ChessBoard b = board("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", "e2e4", "a7a6", "e4e5", "d7d5");
        // The double step d7d5 sets d6 as the en passant square, and the pawn move resets the
        // clock to 0.
        assertEquals("rnbqkbnr/1pp1pppp/p7/3pP3/8/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 3", b.getFen());
        assertTrue(b.makeMove("e5d6"));
        // The en passant capture empties d5 although the pawn lands on d6.
        assertEquals("rnbqkbnr/1pp1pppp/p2P4/8/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 3", b.getFen());

        String fen = "4k3/P7/8/8/8/8/8/4K3 w - - 0 1";
        String[] pieces = {"q", "r", "b", "n"};
        PieceType[] types = {PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT};
        // Each promotion letter must produce its piece type, in white, on a8 at (0, 7).
        for (int i = 0; i < 4; i++) {
            b = board(fen, "a7a8" + pieces[i]);
            assertEquals(types[i], b.getPiece(0, 7).getType());
            assertEquals(Piece.Color.WHITE, b.getPiece(0, 7).getColor());
        }
        // without its piece the promotion waits, and the board refuses other moves meanwhile
        b = board(fen);
        // Without a letter the move returns false and leaves the promotion open; until
        // setPromotionPiece is called, any other makeMove throws PawnPromotionPendingError.
        assertFalse(b.makeMove("a7a8"));
        try {
            b.makeMove("e1e2");
            fail();
        } catch (PawnPromotionPendingError expected) {
        }
        assertTrue(b.setPromotionPiece(ChessBoard.PromotionPiece.KNIGHT));
        // Choosing the knight completes the move, putting it on a8 with black to move.
        assertEquals("N3k3/8/8/8/8/8/8/4K3 b - - 0 1", b.getFen());
    }

    @Test
    public void checkMateStalemateAndDraw() {
        ChessBoard b = board("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", "f2f3", "e7e5", "g2g4");
        assertFalse(b.isCheck());
        assertTrue(b.makeMove("d8h4"));
        // After f3 e5 g4 Qh4 the white king is in check with no legal move, which is mate and not
        // a draw.
        assertTrue(b.isCheck() && b.isCheckmate() && !b.isStalemate() && !b.isDraw());
        b = board("7k/8/5Q2/6K1/8/8/8/8 w - - 0 1", "f6f7");
        // Qf7 leaves the black king on h8 with no move and not in check, which counts both as
        // stalemate and as a draw.
        assertTrue(b.isStalemate() && !b.isCheck() && b.isDraw());
        b = board("7k/8/5Q2/6K1/8/8/8/8 w - - 0 1", "f6f8");
        // Qf8 gives check, but the king still has a move, so it is not mate.
        assertTrue(b.isCheck() && !b.isCheckmate());
        // King and knight against a lone king is a draw before any move is played.
        assertTrue(board("7k/8/8/6K1/8/8/8/6N1 w - - 0 1").isDraw());
        try {
            // A square outside a to h and 1 to 8 throws IllegalSquareError.
            ChessBoard.squareToPoint("i9");
            fail();
        } catch (IllegalSquareError expected) {
        }
    }
}
