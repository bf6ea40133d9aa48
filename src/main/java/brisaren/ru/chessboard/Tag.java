/*
 * Immutable key/value pair for one PGN header tag; the constructor takes the value before the key.
 */
package brisaren.ru.chessboard;

/**
 * One tag of a PGN header, [Key "Value"]. The value comes first, as TagList passes it.
 */
public class Tag {

    private final String value;
    private final String key;

    public Tag(String value, String key) {
        this.value = value;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
