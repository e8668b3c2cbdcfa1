package unnamed;

public class EncodeException extends ProcessingException {

    public EncodeException(String msg) {
        super(msg);
    }
}
