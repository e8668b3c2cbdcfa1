package bank;

/**
 * The cipher state of a received message, over its session prepared for it.
 */
public final class MessageState extends CipherState {

    public MessageState(Session session) {
        super(session);
        session.prepare();
    }

    public final void setStep(int step) {
        mark(step);
    }

    public final CipherState getHeader() {
        return headerCipher();
    }
}
