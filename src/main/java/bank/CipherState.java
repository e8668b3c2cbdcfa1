package bank;

import unnamed.CipherException;
import unnamed.Codec;
import unnamed.EncodeException;
import unnamed.KeyPairParams;
import unnamed.OutputBuffer;
import unnamed.PaddedCipher;
import unnamed.RsaEngine;

/**
 * The keys of one message over a Session. Message (count, seq) is keyed by the session's chain key
 * K = getChainKey(count, seq): its MAC is the first 8 bytes of SHA-1(K, data, extra) and its body is
 * Codec.encrypt(body, K). A request is sealed under the current chain (seq 0) and wrapped in RSA
 * PKCS#1 v1.5 under the bank's key (Session.getKeyBytes, exponent 65537), whose version keyVersion() names.
 */
public abstract class CipherState {
    protected Session session;
    private byte[] key;
    private int step;

    protected CipherState(Session session) {
        this.session = session;
    }

    public final CipherState headerCipher() {
        return this;
    }

    public final CipherState bodyCipher() {
        return this;
    }

    public final int keyVersion() {
        return this.session.getKeyVersion();
    }

    public final int seqNumber() {
        return this.session.getSeqNumber();
    }

    public final int chainIndex() {
        return this.session.getChainIndex();
    }

    /**
     * Records how far the message got, for the error text (getId).
     */
    public final void mark(int step) {
        this.step = step;
    }

    public final int getId() {
        return this.step;
    }

    private byte[] keyAt(int count, int seq) {
        this.key = this.session.getChainKey(count, seq);
        if (this.key == null) {
            this.key = Codec.EMPTY;
        }
        return this.key;
    }

    private static byte[] mac(byte[] key, byte[] data, byte[] extra) {
        byte[] mac = new byte[8];
        System.arraycopy(Codec.mix(Codec.concat(key, data), extra), 0, mac, 0, 8);
        return mac;
    }

    public final byte[] seal(byte[] data, byte[] nonce, int chainIndex, String targetID) {
        return mac(keyAt(chainIndex, 0), data, Codec.concat(nonce, OutputBuffer.encodeText(targetID)));
    }

    public final byte[] wrap(byte[] data) {
        PaddedCipher rsa = new PaddedCipher(new RsaEngine());
        rsa.init(true, new KeyPairParams(false, new BigNumber(1, this.session.getKeyBytes()), new BigNumber("65537", 10)));
        OutputBuffer out = new OutputBuffer();
        try {
            for (int i = 0; i < data.length; i += rsa.getInputBlockSize()) {
                out.writeRaw(rsa.transform(data, i, Math.min(rsa.getInputBlockSize(), data.length - i)));
            }
        } catch (CipherException e) {
            throw new EncodeException(e.getMessage());
        }
        return out.toByteArray();
    }

    public final boolean validate(int count, int seq) {
        return this.session.hasKeyAt(count, seq);
    }

    public final boolean verify(byte[] data, byte[] mac, int count, int seq) {
        return verify(data, Codec.EMPTY, mac, count, seq);
    }

    public final boolean verify(byte[] data, byte[] iv, byte[] mac, int count, int seq) {
        byte[] expected = mac(keyAt(count, seq), data, iv);
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != mac[i]) {
                return false;
            }
        }
        return true;
    }

    public final byte[] open(byte[] data, int count, int seq) {
        return Codec.encrypt(data, keyAt(count, seq));
    }

    /**
     * Steps the key of the last message on: SHA-1(key, Session.deriveKey(pin)); each call gives the
     * key of the next encrypted field.
     */
    public final byte[] nextKey() {
        this.key = Codec.mix(this.key, this.session.deriveKey(this.session.pin));
        return this.key;
    }
}
