/*
 * Immutable value for what a Transport sends. The factories build either a ping with a byte
 * payload or a text message, and isPing tells sendMessage which field to use.
 */
package net.galtator;

/**
 * One message for a Transport: a text message, or a ping whose payload the peer answers with a
 * pong.
 */
public class Message {
    private final boolean ping;
    private final byte[] payload;
    private final String text;

    private Message(boolean ping, byte[] payload, String text) {
        this.ping = ping;
        this.payload = payload;
        this.text = text;
    }

    /**
     * A null payload gives an empty ping.
     */
    public static Message createPing(byte[] payload) {
        // A ping never has text.
        return new Message(true, payload, null);
    }

    public static Message createText(String text) {
        return new Message(false, null, text);
    }

    public boolean isPing() {
        return ping;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getText() {
        return text;
    }
}
