/*
 * Feeds bytes to a subclass one four-byte word at a time through processWord, buffering partial
 * words between calls and counting every byte. finish pads the tail, then calls processLength and
 * finishBlock in that order; reset clears the buffer and count for reuse.
 */
package unnamed;

public abstract class BlockDigest {

    private byte[] buffer = new byte[4];
    private int bufferOffset = 0;
    private long byteCount;

    protected BlockDigest() {
    }

    private synchronized void updateByte(byte b) {
        this.buffer[this.bufferOffset++] = b;
        if (this.bufferOffset == this.buffer.length) {
            processWord(this.buffer, 0);
            this.bufferOffset = 0;
        }
        this.byteCount++;
    }

    public final void update(byte[] data, int offset, int len) {
        while (this.bufferOffset != 0 && len > 0) {
            updateByte(data[offset]);
            offset++;
            len--;
        }
        // The strict comparison leaves at least one byte for the last loop; e.g. nine bytes with
        // an empty buffer send two words directly and buffer one.
        while (len > this.buffer.length) {
            processWord(data, offset);
            offset += this.buffer.length;
            len -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }
        while (len > 0) {
            updateByte(data[offset]);
            offset++;
            len--;
        }
    }

    // Appends the 0x80 marker, zero-pads to a word boundary, then the bit length.
    public final void finish() {
        // Taken before padding, because the marker and zero bytes also increment byteCount.
        long bitCount = this.byteCount << 3;
        updateByte(Byte.MIN_VALUE);
        while (this.bufferOffset != 0) {
            updateByte((byte) 0);
        }
        processLength(bitCount);
        finishBlock();
    }

    public void reset() {
        this.byteCount = 0;
        this.bufferOffset = 0;
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
    }

    protected abstract void processWord(byte[] input, int offset);

    protected abstract void processLength(long bitLength);

    protected abstract void finishBlock();
}
