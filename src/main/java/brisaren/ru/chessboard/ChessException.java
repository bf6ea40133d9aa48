/*
 * Checked exception whose only content is a descriptive message.
 */
package brisaren.ru.chessboard;

public class ChessException extends Exception {

    public ChessException(String message) {
        super(message);
    }
}
