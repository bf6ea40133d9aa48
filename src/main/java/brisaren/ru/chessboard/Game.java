/*
 * Holds a game's result and maps it to and from its PGN result token.
 */
package brisaren.ru.chessboard;

/**
 * Game-level values.
 */
public class Game {

    /**
     * A game's result, with the text PGN writes for it.
     */
    public enum Result {
        WHITE_WINS("1-0"), BLACK_WINS("0-1"), DRAW("1/2-1/2"), UNKNOWN("*");

        private final String pgn;

        Result(String pgn) {
            this.pgn = pgn;
        }

        /**
         * Returns null for text that is no result.
         */
        public static Result fromPgn(String text) {
            // Only the exact token matches, so spaces or any other spelling give null.
            for (Result r : values()) {
                if (r.pgn.equals(text)) {
                    return r;
                }
            }
            return null;
        }
    }
}
