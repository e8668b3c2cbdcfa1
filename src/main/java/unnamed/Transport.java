package unnamed;

/**
 * A block cipher: onMessage sets the direction (true to encrypt) and the key; getStatus and getCount
 * are the input and output block sizes; transform may fail with CipherException.
 */
public interface Transport {
    void onMessage(boolean encrypting, CipherParams message);

    int getStatus();

    int getCount();

    byte[] transform(byte[] data, int offset, int length) throws CipherException;
}
