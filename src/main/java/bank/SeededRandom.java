/*
 * Produces random numbers from a hash digest in place of Random's own generator, since next is
 * overridden. Seeds are fed into the digest; each fillBytes finishes the digest into a 20-byte
 * block, hands out its bytes, rehashes with an increasing counter every 20 bytes, and feeds the
 * counter and last block back so the next call starts from a new state. next and nextInt assemble
 * the bytes big-endian, and getInstance hands out one shared SeedStore.
 */
package bank;

import java.util.Random;

import unnamed.Sha1Digest;

public class SeededRandom extends Random {
    private long counter = 1;
    private Sha1Digest digest = new Sha1Digest();
    protected byte[] bytes = new byte[20];
    private byte[] intBuffer = new byte[4];
    private byte[] longBuffer = new byte[8];

    public SeededRandom() {
        super(0);
    }

    public void setSeed(long seed) {
        // Random's constructor can call setSeed before the digest field is set; ignoring a zero
        // seed keeps the call made through super(0) away from the null digest.
        if (seed != 0) {
            addSeed(longToBytes(seed));
        }
    }

    protected final int next(int bits) {
        byte[] buf = new byte[(bits + 7) / 8];
        fillBytes(buf);
        int result = 0;
        for (int i = 0; i < buf.length; i++) {
            result = (result << 8) + (buf[i] & 255);
        }
        // Keeps only the low bits: for 31 bits, four bytes are drawn and the top bit is masked
        // off.
        return (int) ((1L << bits) - 1 & result);
    }

    public int nextInt() {
        fillBytes(this.intBuffer);
        int res = 0;
        for (int i = 0; i < 4; i++) {
            res = (res << 8) + (this.intBuffer[i] & 255);
        }
        return res;
    }

    public final void addSeed(byte[] seed) {
        this.digest.update(seed, 0, seed.length);
    }

    public final void fillBytes(byte[] buf) {
        int bufPos = 0;
        byte[] temp;
        this.digest.finish(this.bytes, 0);
        for (int i = 0; i != buf.length; i++) {
            if (bufPos == this.bytes.length) {
                temp = longToBytes(this.counter);
                this.counter++;
                this.digest.update(temp, 0, temp.length);
                this.digest.update(this.bytes, 0, this.bytes.length);
                this.digest.finish(this.bytes, 0);
                bufPos = 0;
            }
            buf[i] = this.bytes[bufPos];
            bufPos++;
        }
        temp = longToBytes(this.counter);
        this.counter++;
        this.digest.update(temp, 0, temp.length);
        this.digest.update(this.bytes, 0, this.bytes.length);
    }

    protected static SeededRandom instance;

    private byte[] longToBytes(long x) {
        for (int i = 0; i != 8; i++) {
            // Writes lowest byte first into a buffer shared by every call, so the result must be
            // used before the next call.
            this.longBuffer[i] = (byte) x;
            x >>>= 8;
        }
        return this.longBuffer;
    }

    public static SeededRandom getInstance() {
        // Creates the shared SeedStore on first call.
        if (instance == null) {
            instance = new SeedStore();
        }
        return instance;
    }
}
