/*
 * Produces six-digit response codes from a seed, a rolling state and a counter. The seed is either
 * given directly or combined with a Codec-encoded PIN. Each getResponse call folds state, seed,
 * PIN, counter and a caller time value into one block, reduces that block to a code, then advances
 * the counter and the state, so the getters show the values for the next call.
 */
package unnamed;

public final class OtpGenerator {
    private long counter;
    private byte[] seed;
    private byte[] state;

    public final long getCounter() {
        return this.counter;
    }

    public final byte[] getSeed() {
        return this.seed;
    }

    public final byte[] getState() {
        return this.state;
    }

    /**
     * Short state is zero-padded to 32 bytes because getResponse copies its first 16; both arrays
     * are kept by reference.
     */
    private void setKeys(byte[] seed, byte[] state) {
        this.seed = seed;
        if (state.length < 32) {
            byte[] newState = new byte[32];
            System.arraycopy(state, 0, newState, 0, state.length);
            state = newState;
        }
        this.state = state;
    }

    public OtpGenerator(byte[] secret, byte[] state, int pinCounter, String pin) {
        byte[] encodedPin = Codec.encrypt(OutputBuffer.encodeText(pin), Codec.KEY_PAD);
        byte[] combined = Codec.combine(secret, encodedPin);
        setKeys(combined, state);
        this.counter = pinCounter;
    }

    public OtpGenerator(byte[] seed, byte[] state, int counter) {
        setKeys(seed, state);
        this.counter = counter;
    }

    /**
     * Only the first 16 state bytes enter the block, but the whole state is hashed for the next
     * call. Example: if the first eight result bytes, top bit cleared, read as 1234567890123, the
     * code is 890123.
     */
    public final int getResponse(int timeCounter, String pin) {
        byte[] stateHead = new byte[16];
        System.arraycopy(this.state, 0, stateHead, 0, 16);
        byte[] pinBytes = OutputBuffer.encodeText(pin);
        byte[] encodedPin = Codec.encrypt(pinBytes, Codec.KEY_PAD);
        byte[] encryptedState = Codec.combine(stateHead, Codec.mix(this.seed, encodedPin));
        byte[] header = new byte[16];
        // Counters go big-endian into bytes 4 to 7 of their headers, and only their low 32 bits
        // are kept; for example, 258 gives 0, 0, 1, 2 there.
        writeCounter(header, counter, 4);
        byte[] combined = Codec.combine(header, encryptedState);
        byte[] timeHeader = new byte[8];
        writeCounter(timeHeader, timeCounter, 4);
        byte[] result = Codec.combine(timeHeader, combined);
        this.counter++;
        Sha1Digest sha1 = new Sha1Digest();
        // The digest fills 20 of the 32 bytes; the other 12 stay zero and are hashed along with
        // the rest next time.
        byte[] newState = new byte[32];
        sha1.update(this.state, 0, this.state.length);
        sha1.finish(newState, 0);
        this.state = newState;
        long hash = 0;
        // Clearing the top bit keeps the long non-negative, so the code always lies in 0..999999.
        result[0] = (byte) (result[0] & 0x7f);
        for (int i = 0; i < 8; i++) {
            hash = (hash << 8) + (result[i] & 0xff);
        }
        return (int) (hash % 1000000L);
    }

    private static void writeCounter(byte[] out, long counter, int offset) {
        out[offset] = (byte) (counter >> 24);
        out[offset + 1] = (byte) (counter >> 16);
        out[offset + 2] = (byte) (counter >> 8);
        out[offset + 3] = (byte) counter;
    }
}
