/*
 * Carries a modulus and exponent together with the private flag handed to FlagParameter; with no
 * setters, the fields never change after construction.
 */
package unnamed;

import bank.BigNumber;

public class KeyPairParams extends FlagParameter {

    private BigNumber modulus;
    private BigNumber exponent;

    public KeyPairParams(boolean isPrivate, BigNumber modulus, BigNumber exponent) {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public final BigNumber getModulus() {
        return this.modulus;
    }

    public final BigNumber getExponent() {
        return this.exponent;
    }
}
