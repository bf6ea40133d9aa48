/*
 * Sends messages repeatedly through a Transport, building each one from a MessageSource payload
 * with the subclass's encode. setPeriodMillis stores the period and, when it is positive and the
 * transport is open, lazily creates a Timer and schedules a one-shot SendTask. Each run sends once
 * and schedules the next task, so sending is a chain of single delays. The chain ends when the
 * period becomes 0 or the transport closes. The scheduled flag keeps a second chain from starting,
 * and all shared state is changed under synchronized(this).
 */
package net.galtator;

import java.util.Timer;
import java.util.TimerTask;

abstract class PeriodicSender {

    private final Transport owner;
    private long periodMillis;
    private Timer timer;
    /**
     * True while a SendTask is pending, so setPeriodMillis does not start a second chain.
     */
    private boolean scheduled;
    private MessageSource source;
    private String tag;

    public PeriodicSender(Transport owner, String tag, MessageSource source) {
        this.owner = owner;
        this.tag = tag;
        this.source = source;
    }

    /**
     * payload is null when there is no source or the source throws.
     */
    protected abstract Message encode(byte[] payload);

    private Message buildMessage() {
        byte[] payload = readPayload();
        return encode(payload);
    }

    // Sends one message and schedules the next one while the period is set and the transport is open.
    private void sendOnce() {
        synchronized (this) {
            // A zero period ends the chain and clears scheduled, so a later setPeriodMillis can
            // start a new one.
            if (periodMillis == 0) {
                scheduled = false;
                return;
            }

            if (!owner.isOpen()) {
                scheduled = false;
                return;
            }

            owner.sendMessage(buildMessage());
            // If scheduling fails, scheduled becomes false and the chain stops.
            scheduled = schedule(timer, new SendTask(), periodMillis);
        }
    }

    private byte[] readPayload() {
        if (source == null) {
            return null;
        }
        try {
            return source.createPayload();
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Reapplies the current period; a new chain starts only if none is pending.
     */
    public void restart() {
        setPeriodMillis(getPeriodMillis());
    }

    public void stop() {
        synchronized (this) {
            if (timer == null) return;
            scheduled = false;
            timer.cancel();
        }
    }

    public long getPeriodMillis() {
        synchronized (this) {
            return periodMillis;
        }
    }

    public void setPeriodMillis(long millis) {

        // Negative periods are clamped to 0, which stops sending.
        if (millis < 0) millis = 0;

        synchronized (this) {
            periodMillis = millis;
        }

        if (millis == 0) {
            return;
        }

        // The period is stored even when the transport is closed, so a later restart() can use it.
        if (!owner.isOpen()) return;

        synchronized (this) {
            if (timer == null) {
                if (tag == null) {
                    timer = new Timer();
                } else {
                    timer = new Timer(tag);
                }
            }

            if (!scheduled) {
                scheduled = schedule(timer, new SendTask(), millis);
            }
        }
    }

    private final class SendTask extends TimerTask {
        @Override
        public void run() {
            sendOnce();
        }
    }

    /**
     * Timer.schedule throws IllegalStateException on a cancelled timer; returning false lets
     * callers record that nothing is pending.
     */
    private static boolean schedule(Timer timer, SendTask task, long millis) {
        try {
            timer.schedule(task, millis);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
