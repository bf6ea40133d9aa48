/*
 * Parses PGN text with GameParser into an Outcome and loads it into a ChessBoard. The first test
 * checks that the FEN header sets the start position and that the moves and comments arrive. The
 * second checks that an illegal or ambiguous move makes parse throw ChessException.
 */
package brisaren.ru.chessboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GameParserTest {

    private static final String FEN = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";

    @Test
    public void pgnWithFenHeaderAndCommentLoadsIntoTheBoard() throws ChessException {
        Outcome outcome = new GameParser().parse("[Event \"comment\"]\n[FEN \"" + FEN + "\"]\n\n"
                + "{Spanish} 3. Bb5 a6 {the Morphy defence} 4.Ba4 Nf6 5. O-O Be7 6. Bxc6 dxc6 *");
        ChessBoard b = new ChessBoard();
        b.setOutcome(outcome);
        assertEquals(FEN, b.getFen());
        // After setOutcome the board sits at the start position with no current move.
        assertNull(b.getCurrentMove());
        StringBuilder san = new StringBuilder();
        // rollUp walks the main line and returns false once no move is left.
        while (b.rollUp()) {
            san.append(b.getCurrentMove().getNotation()).append(' ');
        }
        // Castling is written with zeros, as "0-0".
        assertEquals("Bb5 a6 Ba4 Nf6 0-0 Be7 Bxc6 dxc6 ", san.toString());
        assertEquals("r1bqk2r/1pp1bppp/p1p2n2/4p3/4P3/5N2/PPPP1PPP/RNBQ1RK1 w kq - 0 7", b.getFen());
        // The comment before the first move belongs to the move list, while the one after a6
        // belongs to move 1.
        assertEquals("Spanish", b.getMoveList().getComment());
        assertEquals("the Morphy defence", b.getMove(1).getComment());
    }

    @Test
    public void illegalOrAmbiguousMoveFailsTheParse() {
        // Bb6 is illegal because no black bishop reaches b6, and Nd5 is illegal because the f3
        // knight cannot reach d5. In the last case 1. Nd2 is ambiguous, since the knights on b1
        // and f1 both reach d2.
        for (String pgn : new String[] {"[FEN \"" + FEN + "\"]\n\n3. Bb5 Bb6", "[FEN \"" + FEN + "\"]\n\n3. Nd5",
                "[FEN \"4k3/8/8/8/8/8/8/1N2KN2 w - - 0 1\"]\n\n1. Nd2"}) {
            try {
                new GameParser().parse(pgn);
                fail(pgn);
            } catch (ChessException expected) {
            }
        }
    }
}
