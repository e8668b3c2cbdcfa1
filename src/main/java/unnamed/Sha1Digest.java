/*
 * Computes a 20-byte hash with the SHA-1 round structure on top of BlockDigest. processWord
 * gathers big-endian words into a 16-word block and runs finishBlock on the sixteenth word.
 * processLength puts its 64-bit length argument into words 14 and 15, first flushing the block if
 * those words are taken. finish emits the five chaining values and then resets, so one instance
 * can hash again.
 */
package unnamed;

public final class Sha1Digest extends BlockDigest {
    /**
     * Chaining values, updated after each block and written out by finish.
     */
    private int h0, h1, h2, h3, h4;
    /**
     * Words 0..15 hold the current block; finishBlock expands them into 16..79.
     */
    private int[] schedule = new int[80];
    /**
     * Number of words stored in the current block, 0..15 between calls.
     */
    private int wordIndex;

    public Sha1Digest() {
        reset();
    }

    protected final void processWord(byte[] input, int offset) {
        // Each group of four bytes is packed high byte first, and every byte is masked so sign
        // extension cannot spill into the upper bits.
        this.schedule[this.wordIndex++] = (0xff & input[offset]) << 24 | (0xff & input[offset + 1]) << 16 | (0xff & input[offset + 2]) << 8 | 0xff & input[offset + 3];
        if (this.wordIndex == 16) {
            finishBlock();
        }
    }

    private static void writeIntBigEndian(int value, byte[] out, int pos) {
        out[pos++] = (byte) (value >> 24);
        out[pos++] = (byte) (value >>> 16);
        out[pos++] = (byte) (value >>> 8);
        out[pos] = (byte) value;
    }

    protected final void processLength(long length) {
        // Words 14 and 15 must be free for the length, so with 15 or more words stored the block
        // is finished first and the length goes into the next, zeroed block.
        if (this.wordIndex > 14) {
            finishBlock();
        }
        this.schedule[14] = (int) (length >>> 32);
        this.schedule[15] = (int) length;
    }

    /**
     * Output is h0..h4 big-endian, 20 bytes starting at offset, so out must have room for them;
     * the reset afterwards discards all state.
     */
    public final int finish(byte[] out, int offset) {
        finish();
        writeIntBigEndian(this.h0, out, offset);
        writeIntBigEndian(this.h1, out, offset + 4);
        writeIntBigEndian(this.h2, out, offset + 8);
        writeIntBigEndian(this.h3, out, offset + 12);
        writeIntBigEndian(this.h4, out, offset + 16);
        reset();
        return 20;
    }

    /**
     * Loads the fixed starting chaining values and zeroes the word count and all 80 schedule
     * words.
     */
    public final void reset() {
        super.reset();
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;
        this.wordIndex = 0;
        for (int i = 0; i != this.schedule.length; i++) {
            this.schedule[i] = 0;
        }
    }

    /**
     * Takes y's bit where x has a 1 and z's bit where x has a 0; x ^ -1 is ~x.
     */
    private static int choose(int x, int y, int z) {
        return (x & y) | ((x ^ -1) & z);
    }

    /**
     * A bit is set where at least two of the three inputs have it.
     */
    private static int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    // Expands the message schedule and runs the four groups of 20 rounds.
    protected final void finishBlock() {
        // Each new word is the XOR of four earlier words, rotated left by one.
        for (int i = 16; i < 80; i++) {
            int temp = this.schedule[i - 3] ^ this.schedule[i - 8] ^ this.schedule[i - 14] ^ this.schedule[i - 16];
            this.schedule[i] = (temp << 1) | (temp >>> 31);
        }
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        int index = 0;
        // Each loop pass is five rounds, so four passes give 20; the roles of a..e rotate through
        // the five statements instead of values moving between variables.
        for (int i = 0; i < 4; i++) {
            e += ((a << 5) | (a >>> 27)) + choose(b, c, d) + this.schedule[index++] + 1518500249;
            b = (b << 30) | (b >>> 2);
            d += ((e << 5) | (e >>> 27)) + choose(a, b, c) + this.schedule[index++] + 1518500249;
            a = (a << 30) | (a >>> 2);
            c += ((d << 5) | (d >>> 27)) + choose(e, a, b) + this.schedule[index++] + 1518500249;
            e = (e << 30) | (e >>> 2);
            b += ((c << 5) | (c >>> 27)) + choose(d, e, a) + this.schedule[index++] + 1518500249;
            d = (d << 30) | (d >>> 2);
            a += ((b << 5) | (b >>> 27)) + choose(c, d, e) + this.schedule[index++] + 1518500249;
            c = (c << 30) | (c >>> 2);
        }
        for (int i = 0; i < 4; i++) {
            e += ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + this.schedule[index++] + 1859775393;
            b = (b << 30) | (b >>> 2);
            d += ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + this.schedule[index++] + 1859775393;
            a = (a << 30) | (a >>> 2);
            c += ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + this.schedule[index++] + 1859775393;
            e = (e << 30) | (e >>> 2);
            b += ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + this.schedule[index++] + 1859775393;
            d = (d << 30) | (d >>> 2);
            a += ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + this.schedule[index++] + 1859775393;
            c = (c << 30) | (c >>> 2);
        }
        for (int i = 0; i < 4; i++) {
            e += ((a << 5) | (a >>> 27)) + majority(b, c, d) + this.schedule[index++] - 1894007588;
            b = (b << 30) | (b >>> 2);
            d += ((e << 5) | (e >>> 27)) + majority(a, b, c) + this.schedule[index++] - 1894007588;
            a = (a << 30) | (a >>> 2);
            c += ((d << 5) | (d >>> 27)) + majority(e, a, b) + this.schedule[index++] - 1894007588;
            e = (e << 30) | (e >>> 2);
            b += ((c << 5) | (c >>> 27)) + majority(d, e, a) + this.schedule[index++] - 1894007588;
            d = (d << 30) | (d >>> 2);
            a += ((b << 5) | (b >>> 27)) + majority(c, d, e) + this.schedule[index++] - 1894007588;
            c = (c << 30) | (c >>> 2);
        }
        for (int i = 0; i <= 3; i++) {
            e += ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + this.schedule[index++] - 899497514;
            b = (b << 30) | (b >>> 2);
            d += ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + this.schedule[index++] - 899497514;
            a = (a << 30) | (a >>> 2);
            c += ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + this.schedule[index++] - 899497514;
            e = (e << 30) | (e >>> 2);
            b += ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + this.schedule[index++] - 899497514;
            d = (d << 30) | (d >>> 2);
            a += ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + this.schedule[index++] - 899497514;
            c = (c << 30) | (c >>> 2);
        }
        // Adds the working values back into the chaining values, with int wraparound.
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        // Only words 0..15 are cleared because 16..79 are recomputed for every block; the zeros
        // matter when processLength fills a partly empty final block.
        this.wordIndex = 0;
        for (int i = 0; i < 16; i++) {
            this.schedule[i] = 0;
        }
    }
}
