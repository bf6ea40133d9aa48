/*
 * An ordered list of key/value tags built from "key=value" strings. Duplicate keys are all kept.
 * findEntry returns the first tag with a matching key, and getKeys and getValues return parallel
 * arrays in insertion order.
 */
package brisaren.ru.chessboard;

import java.util.ArrayList;

public class TagList {

    private ArrayList<Tag> tags = new ArrayList<Tag>();

    public TagList(String[] entries) {

        for (int i = 0; i < entries.length; i++) {
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; an entry without
            // '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
            int eq = entries[i].indexOf('=');
            String key = entries[i].substring(0, eq);
            add(entries[i].substring(eq + 1), key);
        }
    }

    /**
     * The value comes before the key in this call, the reverse of the source text.
     */
    public void add(String value, String key) {
        tags.add(new Tag(value, key));
    }

    public String[] getValues() {
        String[] values = new String[count()];
        for (int i = 0; i < count(); i++) {
            values[i] = getEntry(i).getValue();
        }
        return values;
    }

    public int count() {
        return tags.size();
    }

    public Tag getEntry(int i) {
        return tags.get(i);
    }

    public String[] getKeys() {
        String[] keys = new String[count()];
        for (int i = 0; i < count(); i++) {
            keys[i] = getEntry(i).getKey();
        }
        return keys;
    }

    /**
     * Compares keys with case-sensitive equals and returns null when no key matches.
     */
    public Tag findEntry(String key) {
        for (int i = 0; i < count(); i++) {
            Tag tag = getEntry(i);
            if (tag.getKey().equals(key)) {
                return tag;
            }
        }
        return null;
    }

}
