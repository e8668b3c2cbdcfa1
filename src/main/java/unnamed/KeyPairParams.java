package unnamed;

import bank.Key;

public class KeyPairParams extends FlagParameter {

    private Key publicKey;
    private Key privateKey;

    public KeyPairParams(boolean ready, Key publicKey, Key privateKey) {
        super(false);
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public final Key getPublicKey() {
        return this.publicKey;
    }

    public final Key getPrivateKey() {
        return this.privateKey;
    }
}
