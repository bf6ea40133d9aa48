package app.puzzle;

/**
 * Rated node of a problem. NodeList finds nodes by id and name, and Problem.updateRating writes
 * its rating.
 */
public class Node {
    public Node(double rating, int attempts, int correct, int nodeId, String name, double successRate, double seconds) {
        this.rating = rating;
        this.attempts = attempts;
        this.id = nodeId;
        this.name = name;
        this.successRate = successRate;
        this.seconds = seconds;
    }

    double rating;
    int attempts;
    int id;

    public int getAttempts() {
        return attempts;
    }

    public double getSeconds() {
        return seconds;
    }

    public double getSuccessRate() {
        return successRate;
    }

    double successRate, seconds;
    String name;

    public String getName() {
        return name;
    }

    public double getRating() {
        return rating;
    }
}
