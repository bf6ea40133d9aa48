package app.puzzle;

/**
 * Rated node of a problem. NodeList finds nodes by id and name, and Problem.updateRating writes
 * its score.
 */
public class Node {
    public Node(double score, int depth, int id, int nodeId, String name, double lowerBound, double upperBound) {
        this.score = score;
        this.depth = depth;
        this.id = nodeId;
        this.name = name;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    double score;
    int depth;
    int id;

    public int getDepth() {
        return depth;
    }

    public double getUpperBound() {
        return upperBound;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    double lowerBound, upperBound;
    String name;

    public String getName() {
        return name;
    }

    public double getScore() {
        return score;
    }
}
