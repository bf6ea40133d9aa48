package app.puzzle;

// listener of problem presenter events
public interface ProblemListener {
    // problem loaded
    void onProblemLoaded(Problem p);
    // notify that is busy loading
    void onBusyChanged(boolean busy);
    // reset request
    void onReset();
    // progress interface
    void onProgress(boolean success, int code);
    // enabled/disabled change
    void onEnabledChanged(boolean enabled);
    // user message
    void onMessage(boolean success, String message);
    // the server holds a problem left unfinished: resume or abandon it
    void onUnsolvedProblem();
}
