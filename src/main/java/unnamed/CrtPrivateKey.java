package unnamed;

import bank.BigNumber;

/**
 * An RSA private key with its Chinese remainder values, for RsaCore.crtProcess.
 */
public final class CrtPrivateKey extends KeyPairParams {
    public final BigNumber p, q, dP, dQ, qInv;

    public CrtPrivateKey(BigNumber modulus, BigNumber exponent, BigNumber p, BigNumber q, BigNumber dP, BigNumber dQ, BigNumber qInv) {
        super(true, modulus, exponent);
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }
}
