package unnamed;

/**
 * A block cipher: init sets the direction (true to encrypt) and the key; getInputBlockSize and
 * getOutputBlockSize give the block sizes; transform may fail with CipherException.
 */
public interface Transport {
    void init(boolean encrypting, CipherParams params);

    int getInputBlockSize();

    int getOutputBlockSize();

    byte[] transform(byte[] data, int offset, int length) throws CipherException;
}
