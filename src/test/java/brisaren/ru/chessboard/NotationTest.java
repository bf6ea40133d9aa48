/*
 * Checks the move text that ChessBoard writes for a move. san loads a FEN, plays one move given as
 * from and to squares with an optional promotion letter, and returns the notation of the last
 * move. The cases cover captures, telling two pieces apart by file or by rank, castling written
 * with zeros, promotion, the check and mate suffixes, a Move built by hand with only its capture
 * square, and the SIMPLE mode's long form.
 */
package brisaren.ru.chessboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;

public class NotationTest {

    private static String san(String fen, String move) {
        ChessBoard b = new ChessBoard();
        b.setFen(fen);
        // The move string is the assertion message, so a move the board refuses is named in the
        // failure.
        assertTrue(move, b.makeMove(move));
        return b.getLastMove().getNotation();
    }

    @Test
    public void sanOfEachKindOfMove() {
        assertEquals("exd5", san("4k3/8/8/3p4/4P3/8/8/4K3 w - - 0 1", "e4d5"));
        assertEquals("Nxe5", san("4k3/7p/8/4p3/8/5N2/8/4K3 w - - 0 1", "f3e5"));
        assertEquals("Nbd2", san("4k3/8/8/8/8/8/8/1N2KN2 w - - 0 1", "b1d2"));
        assertEquals("R1a2", san("4k3/8/8/8/8/R7/8/R3K3 w - - 0 1", "a1a2"));
        assertEquals("0-0", san("4k3/8/8/8/8/8/8/4K2R w K - 0 1", "e1g1"));
        assertEquals("0-0-0", san("r3k3/8/8/8/8/8/8/4K3 b q - 0 1", "e8c8"));
        assertEquals("b8=N", san("4k3/1P5p/8/8/8/8/8/4K3 w - - 0 1", "b7b8n"));
        assertEquals("Qf7+", san("4k3/8/8/8/8/8/8/4KQ2 w - - 0 1", "f1f7"));
        assertEquals("Re8#", san("6k1/5ppp/8/8/8/8/8/4R1K1 w - - 0 1", "e1e8"));
    }

    @Test
    public void captureStoredWithOnlyItsCaptureSquareIsWrittenToThatSquare() {
        ChessBoard b = new ChessBoard();
        b.setFen("4k3/8/8/3p4/8/2N5/8/4K3 w - - 0 1");
        Move m = new Move(b.getPiece(2, 2));
        // Two arguments are null and only the capture square d5, as (3, 4), is given besides the
        // start square c3 at (2, 2); the expected Nd5 shows computeNotation writes the knight's
        // arrival on that capture square.
        m.setMoveWithCapture(Piece.PieceType.KNIGHT, new Point(2, 2), null, Piece.PieceType.PAWN, null, new Point(3, 4));
        m.computeNotation(b);
        assertEquals("Nd5", m.getNotation());
    }

    @Test
    public void moveNumberAndSimpleNotation() {
        ChessBoard b = new ChessBoard();
        b.setFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        b.setNotationMode(ChessBoard.NotationMode.SIMPLE);
        b.makeMove("g1f3");
        // After white's first ply the move number is 1, and black's reply raises it to 2.
        assertEquals(1, b.getMoveNumber());
        b.makeMove("e7e5");
        assertEquals(2, b.getMoveNumber());
        assertEquals("Ng1-f3", b.getMove(0).getNotation());
    }
}
