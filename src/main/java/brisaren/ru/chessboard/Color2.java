package brisaren.ru.chessboard;

/**
 * Only two values, WHITE and BLACK.
 */
public enum Color2 {
  WHITE,
  BLACK;
}
