package unnamed;

import bank.BigNumber;

public class KeyPairParams extends FlagParameter {

    private BigNumber publicKey;
    private BigNumber privateKey;

    public KeyPairParams(boolean ready, BigNumber publicKey, BigNumber privateKey) {
        super(ready);
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public final BigNumber getPublicKey() {
        return this.publicKey;
    }

    public final BigNumber getPrivateKey() {
        return this.privateKey;
    }
}
