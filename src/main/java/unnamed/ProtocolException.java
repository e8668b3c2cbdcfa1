package unnamed;

public class ProtocolException extends ProcessingException {

    public ProtocolException(String msg) {
        super(msg);
    }
}
