package unnamed;

/**
 * transform may fail with CipherException; onMessage reports a success flag with the message.
 */
public interface Transport {
    void onMessage(boolean success, CipherParams message);

    int getStatus();

    int getCount();

    byte[] transform(byte[] data, int length, int offset) throws CipherException;
}
