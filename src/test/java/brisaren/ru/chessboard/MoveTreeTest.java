/*
 * Checks ChessBoard's move tree. Variations are recorded beside main-line moves and walked with
 * rollUp, rollUpToVariation, rollBack and selectMove. BoardListeners are checked for allowMove
 * before each move, the added, selected, removed and changed events, and a single reset per batch
 * of updates. solution() builds the tree that the first two tests start from.
 */
package brisaren.ru.chessboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTreeTest {

    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * Counts what it hears; refuses moves while refuse is set.
     */
    static class Recorder implements BoardListener {
        /**
         * Events are appended as words with a trailing space, so the tests can compare whole
         * sequences.
         */
        String heard = "";
        boolean refuse;

        public boolean allowMove(Move m) { heard += "allow "; return !refuse; }
        public void onReset() { heard += "reset "; }
        public void onMoveAdded(Move m) { heard += "added " + m.getNotation() + " "; }
        public void onMoveRemoved(Move m) { heard += "removed " + m.getNotation() + " "; }
        public void onMoveChanged(Move m) { heard += "changed " + m.getNotation() + " "; }
        public void onMoveSelected(Move m) { heard += "selected " + m.getNotation() + " "; }
    }

    /**
     * 1. e4 e5 (1... c5 2. Nf3) 2. Nf3, recorded as ProblemItem records a solution.
     */
    private static ChessBoard solution() {
        ChessBoard b = new ChessBoard();
        b.setFen(START);
        b.makeMove("e2e4");
        b.makeMove("e7e5");
        Move current = b.getCurrentMove();
        b.beginVariations();
        assertTrue(b.makeVariationMove("c7c5", ChessBoard.NEW_VARIATION));
        assertTrue(b.makeMove("g1f3"));
        b.setCurrentMove(current);
        b.endVariations();
        assertTrue(b.makeMove("g1f3"));
        return b;
    }

    @Test
    public void variationBesideAMainLineMoveIsWalked() {
        ChessBoard b = solution();
        MoveList list = b.getMoveList();
        Move e4 = b.getMove(0);
        // The five moves are e4, e5, c5, the variation's Nf3 and the main-line Nf3.
        assertEquals(5, list.size());
        // Child 0 of e4 is the main-line e5 and child 1 is the variation c5.
        Move c5 = e4.getChild(1);
        assertEquals("e5 c5", e4.getFirstChild().getNotation() + " " + c5.getNotation());
        Move nf3 = c5.getFirstChild();
        assertSame(e4, c5.getParent());
        assertSame(c5, nf3.getParent());
        assertNull(e4.getParent());
        assertSame(e4.getFirstChild(), b.getCurrentMove().getParent());

        // setMoves reloads the tree and puts the board back before the first move.
        b.setMoves(list);
        assertFalse(b.canRollBack());
        // rollUp plays e4, rollUpToVariation(1) takes c5 and the last rollUp plays the variation's
        // Nf3.
        assertTrue(b.canRollUp() && b.rollUp() && b.rollUpToVariation(1) && b.rollUp());
        assertSame(nf3, b.getCurrentMove());
        assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", b.getFen());
        // The variation ends after Nf3, so there is nothing left to roll up.
        assertFalse(b.canRollUp() || b.rollUp());
        assertTrue(b.rollBack() && b.rollBack());
        assertSame(e4, b.getCurrentMove());
        assertTrue(b.rollBack() && !b.canRollBack() && !b.rollBack());
        assertEquals(START, b.getFen());
        // selectMove jumps straight to a move by its serial.
        assertTrue(b.selectMove(nf3.getSerial()));
        assertSame(c5, b.getCurrentMove().getParent());
    }

    @Test
    public void listenersAreAskedAndHearEachStepOncePerBatch() {
        ChessBoard b = solution();
        Recorder r = new Recorder();
        b.addListener(r);
        b.setMoves(b.getMoveList());
        b.rollUp();
        // Outside a batch, setMoves and the single rollUp each end with their own reset.
        assertEquals("reset selected e4 reset ", r.heard);

        r.heard = "";
        b.beginUpdate();
        b.rollUp();
        b.rollUp();
        b.rollBack();
        b.endUpdate();
        // Between beginUpdate and endUpdate the three steps are silent, and only one reset is
        // heard at the end.
        assertEquals("reset ", r.heard);

        // refused: the move is neither recorded nor left on the board
        r.heard = "";
        r.refuse = true;
        String fen = b.getFen();
        assertFalse(b.makeMove("d2d4"));
        // A refused move is asked about and nothing more is heard.
        assertEquals("allow ", r.heard);
        assertEquals(fen, b.getFen());
        assertEquals(5, b.getMoveList().size());

        r.heard = "";
        r.refuse = false;
        assertTrue(b.makeMove("d2d4"));
        // A new move is allowed, then added, then followed by a reset.
        assertEquals("allow added d4 reset ", r.heard);
        // a reply recorded already is selected again, not recorded twice
        b.rollBack();
        r.heard = "";
        assertTrue(b.makeMove("g1f3"));
        // Nf3 already exists after e5, so it is selected instead of added a second time.
        assertEquals("allow selected Nf3 reset ", r.heard);
        // an index replaces that alternative with its replies
        r.heard = "";
        // The board is on Nf3, and index 1 names e5's second reply, d4. That reply is removed and
        // c3 takes its place as the current move.
        assertTrue(b.makeVariationMove("c2c3", 1));
        assertEquals("allow removed d4 changed c3 reset ", r.heard);
        // The six moves are the five from solution() plus c3, which replaced d4.
        assertEquals(6, b.getMoveList().size());
        assertEquals("c3", b.getCurrentMove().getParent().getChild(1).getNotation());
    }

    @Test
    public void replyPlayedFromAllowMoveFollowsTheMove() {
        final ChessBoard b = new ChessBoard();
        b.addListener(new Recorder() {
            @Override
            public boolean allowMove(Move m) {
                // While white's e4 is being allowed, black's e5 is made from inside this callback.
                return m.getSide() != Piece.Color.BLACK || b.makeMove("e7e5");
            }
        });
        assertTrue(b.makeMove("e2e4"));
        // The nested reply ends up as both the last and the current move, after e4.
        assertSame(b.getLastMove(), b.getCurrentMove());
        assertEquals("e4", b.getCurrentMove().getParent().getNotation());
        // Two rollbacks reach the start and two rollUps replay e4 and e5, leaving the position
        // after 1. e4 e5.
        assertTrue(b.rollBack() && b.rollBack() && !b.canRollBack() && b.rollUp() && b.rollUp());
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", b.getFen());
    }
}
