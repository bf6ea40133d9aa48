/*
 * Holds a parsed game as a plain pair: the FEN of the start position and the MoveList played from
 * it, including its comments.
 */
package brisaren.ru.chessboard;

/**
 * A parsed game, as GameParser gives it and ChessBoard.setOutcome loads it: the start position and the
 * moves (their comments included).
 */
public class Outcome {

    private final String fen;
    private final MoveList moves;

    Outcome(String fen, MoveList moves) {
        this.fen = fen;
        this.moves = moves;
    }

    public String getFen() {
        return fen;
    }

    public MoveList getMoves() {
        return moves;
    }
}
