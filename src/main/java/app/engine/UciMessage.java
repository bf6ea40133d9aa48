/*
 * Parses one line of UCI chess-engine output into a message type and the text after its keyword,
 * both read through getters once the constructor has run.
 */
package app.engine;

public class UciMessage {
    public enum MessageType {
        ID,
        UCIOK,
        READYOK,
        BESTMOVE,
        COPYPROTECTION,
        REGISTRATION,
        INFO,
        OPTION,
        INITIALIZED
    }

    private MessageType type;
    private String payload;

    public UciMessage(String engineMessage) {
        String keyword;
        // Only the first space splits the line, so "bestmove e2e4 ponder e7e5" gives keyword
        // "bestmove" and payload "e2e4 ponder e7e5"; a leading space yields an empty keyword.
        int separatorIndex = engineMessage.indexOf(' ');
        if (separatorIndex >= 0) {
            // Lowercasing makes keyword matching case-insensitive, while the payload keeps its
            // original case.
            keyword = engineMessage.substring(0, separatorIndex).toLowerCase();
            payload = engineMessage.substring(separatorIndex + 1);
        } else {
            keyword = engineMessage.toLowerCase();
            // A bare keyword such as "uciok" gets a null payload, not an empty string.
            payload = null;
        }

        // Unrecognized keywords leave the type null
        if ("id".equals(keyword)) {
            type = MessageType.ID;
        } else if ("uciok".equals(keyword)) {
            type = MessageType.UCIOK;
        } else if ("readyok".equals(keyword)) {
            type = MessageType.READYOK;
        } else if ("bestmove".equals(keyword)) {
            type = MessageType.BESTMOVE;
        } else if ("copyprotection".equals(keyword)) {
            type = MessageType.COPYPROTECTION;
        } else if ("registration".equals(keyword)) {
            type = MessageType.REGISTRATION;
        } else if ("info".equals(keyword)) {
            type = MessageType.INFO;
        } else if ("option".equals(keyword)) {
            type = MessageType.OPTION;
        }
    }

    public MessageType getType() { return type; }
    public String getPayload() { return payload; }
}
