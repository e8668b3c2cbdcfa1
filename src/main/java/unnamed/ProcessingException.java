package unnamed;

/**
 * Unchecked root of the reading and writing failures; callers catch it where they can go on.
 */
public class ProcessingException extends RuntimeException {

    public ProcessingException(String msg) {
        super(msg);
    }
}
