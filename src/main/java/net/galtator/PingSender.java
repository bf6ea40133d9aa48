/*
 * Periodic sender that sends ping messages carrying the source's payload, on a timer thread named
 * "PingSender".
 */
package net.galtator;

class PingSender extends PeriodicSender {
    public PingSender(Transport owner, MessageSource source) {
        super(owner, "PingSender", source);
    }

    @Override
    protected Message encode(byte[] payload) {
        return Message.createPing(payload);
    }
}
