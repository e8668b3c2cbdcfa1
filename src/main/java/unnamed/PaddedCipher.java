/*
 * Wraps another Transport with block padding. When encrypting, it places each input at the end of
 * a full inner block behind a type byte, padding and a zero separator; when decrypting, it checks
 * and strips them. init must run first, since it sets the direction, picks the padding type from
 * the key's private flag and initialises the inner transport. Plaintext-side block sizes are
 * reported ten bytes smaller to leave room for padding.
 */
package unnamed;

import bank.SeededRandom;

public final class PaddedCipher implements Transport {

    /**
     * The reserved overhead is the type byte, at least eight padding bytes and the separator.
     */
    private static int MIN_PAD_LENGTH = 10;
    private SeededRandom random;
    private Transport inner;
    private boolean encrypting;
    private boolean forPrivateKey;

    public PaddedCipher(Transport inner) {
        this.inner = inner;
    }

    public final void init(boolean encrypting, CipherParams params) {
        FlagParameter fp;
        // A PlainMessage wraps the flag parameters, and both branches take their random source
        // from SeededRandom.getInstance.
        if (params instanceof PlainMessage) {
            this.random = SeededRandom.getInstance();
            fp = ((PlainMessage) params).params;
        } else {
            this.random = SeededRandom.getInstance();
            fp = (FlagParameter) params;
        }
        this.inner.init(encrypting, fp);
        this.forPrivateKey = fp.isPrivate();
        this.encrypting = encrypting;
    }

    public final int getInputBlockSize() {
        int m = this.inner.getInputBlockSize();
        if (this.encrypting) {
            return m - MIN_PAD_LENGTH;
        }
        return m;
    }

    public final int getOutputBlockSize() {
        int n = this.inner.getOutputBlockSize();
        if (this.encrypting) {
            return n;
        }
        return n - MIN_PAD_LENGTH;
    }

    public final byte[] transform(byte[] data, int offset, int len) throws CipherException {
        byte[] result;
        int i;
        if (this.encrypting) {
            // Block type 1 pads with 0xFF, block type 2 with random non-zero bytes.
            byte[] payload = new byte[this.inner.getInputBlockSize()];
            if (this.forPrivateKey) {
                payload[0] = (byte) 1;
                // Padding fills indices 1 through length - len - 2; e.g. a 128-byte block with len
                // 5 pads 1..121, puts the separator at 122 and the data at 123..127.
                for (i = 1; i < (payload.length - len) - 1; i++) {
                    payload[i] = (byte) -1;
                }
            } else {
                this.random.fillBytes(payload);
                payload[0] = (byte) 2;
                for (i = 1; i < (payload.length - len) - 1; i++) {
                    // Zero bytes are redrawn because decryption would read a zero as the
                    // separator.
                    while (payload[i] == 0) {
                        payload[i] = (byte) this.random.nextInt();
                    }
                }
            }
            payload[(payload.length - len) - 1] = 0;
            System.arraycopy(data, offset, payload, payload.length - len, len);
            return this.inner.transform(payload, 0, payload.length);
        }
        byte[] payload = this.inner.transform(data, offset, len);
        if (payload.length < getOutputBlockSize()) {
            throw new CipherException("block truncated");
        } else if (payload[0] == (byte) 1 || payload[0] == (byte) 2) {
            int index = 1;
            while (index != payload.length && payload[index] != 0) {
                index++;
            }
            index++;
            // Data must start at index 10 or later, which means at least eight padding bytes; a
            // full 118-byte payload in a 128-byte block starts exactly at 10.
            if (index >= payload.length || index < MIN_PAD_LENGTH) {
                throw new CipherException("no data in block");
            }
            result = new byte[(payload.length - index)];
            System.arraycopy(payload, index, result, 0, result.length);
            return result;
        } else {
            throw new CipherException("unknown block type");
        }
    }
}
