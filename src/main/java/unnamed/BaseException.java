package unnamed;

public class BaseException extends Exception {

    public BaseException() {
    }

    public BaseException(String msg) {
        super(msg);
    }
}
