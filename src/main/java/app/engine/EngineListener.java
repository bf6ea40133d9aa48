/*
 * Callbacks an engine posts for process start, parsed UCI messages and shutdown.
 */
package app.engine;

public interface EngineListener {
    void onProcessStarted(int pid);
    void onEngineMessage(UciMessage.MessageType messageType, String message);
    void onEngineStopped();
}
