/*
 * Callback interface that supplies a payload for each periodic message.
 */
package net.galtator;

/**
 * Gives the payload of each message a PeriodicSender sends; null sends an empty one.
 */
public interface MessageSource {
    byte[] createPayload();
}
