/*
 * A ProtocolException that always carries the same fixed message text.
 */
package unnamed;

public final class BadMessageFormatException extends ProtocolException {
    public BadMessageFormatException() {
        super("Bad MidletMessage Format.");
    }
}
