/*
 * Error whose message reports a square name that could not be used.
 */
package brisaren.ru.chessboard;

@SuppressWarnings("serial")
class IllegalSquareError extends Error {
  public IllegalSquareError(String square) {
    super("Illegal square name " + square);
  }
};
// class IllegalSquareError
