package app.puzzle;

// listener of problem property changes, subscribed by id
public interface PropertyListener {
    /**
     * Topics a subscriber can receive; the type of data depends on the topic.
     */
    enum Property {pcTags, pcComments, pcQuality, pcMistakes, pcHistory}
    void onPropertyChanged(Property pr, Object data);
}
