package bank;

/**
 * The cipher state of a request being sealed: the session's current chain, which
 * Session.setNonce has just started.
 */
public final class SessionKey extends CipherState {

    public SessionKey(Session session) {
        super(session);
    }
}
