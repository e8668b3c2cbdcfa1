/*
 * Thrown by PaddedCipher for truncated or malformed blocks; the message is optional.
 */
package unnamed;

public final class CipherException extends BaseException {

    public CipherException() {
    }

    public CipherException(String msg) {
        super(msg);
    }
}
