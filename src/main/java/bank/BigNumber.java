package bank;

import java.math.BigInteger;

/**
 * Arbitrary-precision integer for RSA, over the host JVM's java.math.BigInteger.
 */
public final class BigNumber {
    private BigInteger value;

    private BigNumber(BigInteger value) {
        this.value = value;
    }

    public BigNumber(String text, int radix) {
        this.value = new BigInteger(text, radix);
    }

    public BigNumber(int signum, byte[] magnitude) {
        this.value = new BigInteger(signum, magnitude);
    }

    public final byte[] toByteArray() {
        return this.value.toByteArray();
    }

    public final int bitLength() {
        return this.value.bitLength();
    }

    public final BigNumber modPow(BigNumber exponent, BigNumber modulus) {
        return new BigNumber(this.value.modPow(exponent.value, modulus.value));
    }

    public final BigNumber remainder(BigNumber divisor) {
        return new BigNumber(this.value.remainder(divisor.value));
    }

    public final BigNumber mod(BigNumber modulus) {
        return new BigNumber(this.value.mod(modulus.value));
    }

    public final BigNumber add(BigNumber other) {
        return new BigNumber(this.value.add(other.value));
    }

    public final BigNumber subtract(BigNumber other) {
        return new BigNumber(this.value.subtract(other.value));
    }

    public final BigNumber multiply(BigNumber other) {
        return new BigNumber(this.value.multiply(other.value));
    }
}
