/*
 * Performs the raw RSA block operation. initKey loads the key, unwrapping RandomParams, and must
 * run before the other methods. packInput turns a block into a positive number after checking its
 * size, and crtProcess exponentiates it. unpackOutput turns the result back into bytes. Block
 * sizes follow the modulus bit length: one byte less on input when encrypting, and on output when
 * decrypting.
 */
package unnamed;

import bank.BigNumber;

final class RsaCore
{
    private KeyPairParams key;
    private boolean forEncryption;
    /**
     * Unused high bits of the modulus's top byte; e.g. a 1020-bit modulus gives 4 and a 1024-bit
     * one gives 0.
     */
    private int padBits;
    
    public final void initKey(final boolean forEncryption, final CipherParams params) {
        if (params instanceof RandomParams) {
            this.key = ((RandomParams)params).params;
        }
        else {
            this.key = (KeyPairParams)params;
        }
        this.forEncryption = forEncryption;
        final int a;
        if ((a = this.key.getModulus().bitLength()) % 8 == 0) {
            this.padBits = 0;
            return;
        }
        this.padBits = 8 - a % 8;
    }
    
    /**
     * Example for a 1024-bit modulus: 127 bytes in when encrypting, 128 when decrypting;
     * outputSize is the reverse.
     */
    public final int inputSize() {
        final int a = this.key.getModulus().bitLength();
        if (this.forEncryption) {
            return (a + 7) / 8 - 1;
        }
        return (a + 7) / 8;
    }
    
    public final int outputSize() {
        final int a = this.key.getModulus().bitLength();
        if (this.forEncryption) {
            return (a + 7) / 8;
        }
        return (a + 7) / 8 - 1;
    }
    
    public final BigNumber packInput(final byte[] data, final int offset, final int length) {
        if (length > this.inputSize() + 1) {
            throw new CommandException("input too large for RSA cipher.\n");
        }
        // When encrypting, a full-modulus-length block is allowed only if bit 128 >> padBits of
        // its first byte is clear; with a 1024-bit modulus the first byte must be below 0x80. When
        // decrypting, anything longer than inputSize is rejected.
        if (length == this.inputSize() + 1 && (!this.forEncryption || (data[offset] & 128 >> this.padBits) != 0x0)) {
            throw new CommandException("input too large for RSA cipher.\n");
        }
        byte[] array2;
        // The whole array is used directly; a sub-range is copied out first.
        if (offset == 0 && length == data.length) {
            array2 = data;
        }
        else {
            System.arraycopy(data, offset, array2 = new byte[length], 0, length);
        }
        return new BigNumber(1, array2);
    }
    
    public final byte[] unpackOutput(final BigNumber bigNumber) {
        final byte[] b = bigNumber.toByteArray();
        // When encrypting, a leading zero byte beyond outputSize is stripped, and a short result
        // is left-padded with zeros; e.g. 126 bytes from a 1024-bit key become 128. When
        // decrypting, only a leading zero is stripped, with no padding.
        if (this.forEncryption) {
            if (b[0] == 0 && b.length > this.outputSize()) {
                final byte[] array = new byte[b.length - 1];
                System.arraycopy(b, 1, array, 0, array.length);
                return array;
            }
            if (b.length < this.outputSize()) {
                final byte[] array2;
                System.arraycopy(b, 0, array2 = new byte[this.outputSize()], array2.length - b.length, b.length);
                return array2;
            }
        }
        else if (b[0] == 0) {
            final byte[] array3 = new byte[b.length - 1];
            System.arraycopy(b, 1, array3, 0, array3.length);
            return array3;
        }
        return b;
    }
    
    public final BigNumber crtProcess(final BigNumber bigNumber) {
        // With CRT components, the results mod p and mod q are combined as ((mP - mQ) * qInv mod
        // p) * q + mQ. Otherwise it uses one modPow with the key's exponent and modulus.
        if (this.key instanceof CrtPrivateKey) {
            final CrtPrivateKey key = (CrtPrivateKey)this.key;
            final BigNumber p = key.p;
            final BigNumber q = key.q;
            final BigNumber expP = key.dP;
            final BigNumber expQ = key.dQ;
            final BigNumber qInv = key.qInv;
            final BigNumber mP = bigNumber.remainder(p).modPow(expP, p);
            final BigNumber mQ = bigNumber.remainder(q).modPow(expQ, q);
            return mP.subtract(mQ).multiply(qInv).mod(p).multiply(q).add(mQ);
        }
        return bigNumber.modPow(this.key.getExponent(), this.key.getModulus());
    }
}
