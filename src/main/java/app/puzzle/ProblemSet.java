/*
 * Immutable problem set record with an id, level, name and leaf flag. ProblemSetList matches names
 * only on leaf entries and serializes all four fields.
 */
package app.puzzle;

public class ProblemSet {
    private int id, level;
    private String name;
    private boolean leaf;

    public ProblemSet(int id, int level, boolean leaf, String name) {
        this.id = id;
        this.level = level;
        this.leaf = leaf;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
