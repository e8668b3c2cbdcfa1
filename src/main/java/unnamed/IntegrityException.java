package unnamed;

/**
 * A message whose MAC does not match.
 */
public final class IntegrityException extends ProtocolException {

    public IntegrityException() {
        super("MAC mismatch");
    }
}
