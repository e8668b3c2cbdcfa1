/*
 * Holds the key state for signed messages: a PIN-masked personal secret, a public key id, a
 * sequence number and two hash chains, the current one and the one before it. personalize sets the
 * secret and key id, setNonce starts a new current chain for each request, and getChainKey steps a
 * chain forward to the index asked for. save writes all fields to the "KeyStorage" record store
 * and load reads them back in the same order. The key version, key bytes, flags and the loaded,
 * available and hasOtpKey markers are static and shared by every instance.
 */
package bank;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ByteReader;
import unnamed.Codec;
import unnamed.OtpGenerator;
import unnamed.OutputBuffer;
import unnamed.ProcessingException;

// Keeps the session key chains and persists them in the "KeyStorage" record store.
public final class Session {
    /**
     * 11 until loadBankId reads the "_bankId" setting.
     */
    private static int bankId = 11;
    public String pin;
    public static String currentPin;
    public static String newPin;
    int chainIndex = 0;

    private int seqNumber;
    private static int keyVersion;
    /**
     * Shared by all sessions; filled lazily by ensureKeys, replaced by setKey or load.
     */
    private static byte[] keyBytes;
    private byte[] sessionKey;
    private byte[] publicKey;
    private byte[] curKey;
    private int curIndex;
    private byte[] curChain;
    private int curChainIndex;
    private byte[] prevKey;
    private int prevIndex;
    private byte[] prevChain;
    private int prevChainIndex;
    private static int flags;
    private byte[] extraData;
    OtpGenerator otpKey;
    /**
     * Cleared by personalize and setOtpGenerator, so the next isPersonalized or isOtpVerified
     * reads the store again through a new Session.
     */
    private static boolean loaded;
    /**
     * Whether the last load found a readable stored record; isPersonalized reports this.
     */
    private static boolean available;
    private static boolean hasOtpKey;
	public static String bankName = null;
	public static String bankUrl = null;

    public final byte[] getKeyBytes() {
        return keyBytes;
    }

    public final boolean hasKeyAt(int chainIndex, int index) {
        // getChainKey may step the chain forward to reach the index, so this check also advances
        // the chain state.
        return getChainKey(chainIndex, index) != null;
    }

    public final int getSeqNumber() {
        return seqNumber;
    }

    public final void initialize(String pin) {
        // Resets to an unpersonalized state: the secret is derived from an empty seed masked with
        // this PIN, both chains are emptied and extraData becomes 16 new bytes.
        this.seqNumber = 0;
        ensureKeys();
        this.pin = pin;
        personalize(Codec.EMPTY, Codec.EMPTY, this.seqNumber);
        this.curKey = Codec.EMPTY;
        this.curIndex = 0;
        this.curChain = Codec.EMPTY;
        this.curChainIndex = 0;
        this.prevKey = Codec.EMPTY;
        this.prevIndex = 0;
        this.prevChain = Codec.EMPTY;
        this.prevChainIndex = 0;
        this.extraData = new byte[16];
    }

    // Loads the key version and key bytes from the settings, falling back to the built-in defaults.
    private static void ensureKeys() {
        if (keyBytes != null) {
            return;
        }
        // The settings at indexes 10 and 11 override the default version and the hexadecimal key,
        // which BigNumber parses in base 16; an unparsable version falls back to the default.
        keyVersion = MBank.parseInt(MBank.settings.getIndexedValue(10, "16711681"), 16711681);
        keyBytes = new BigNumber(MBank.settings.getIndexedValue(11, "AFE44E58D16ADA77916B2E3794B00EF51A2A65DE686322E0B0D718638C3C1737CEE5221A44E1961CA77127151D44097F89366C1FCB63E6C8832991CC839A0075680EBDBBEA908F0F4FF5C5175258F3ED64DA96FE7A7A516EE101340B3FF1178B9BB28149D748709BFFF99B9B3515C0A410B708B36255F9528C95AD859C324927"), 16).toByteArray();
    }

    public static int loadBankId() {
        // A missing setting and an unparsable one both give 11.
        bankId = MBank.parseInt(MBank.settings.getValueOrDefault("_bankId", "11"), 11);
        return bankId;
    }

    public final byte[] deriveKey(String str) {
        byte[] text = OutputBuffer.encodeText(str);
        byte[] mix = Codec.mix(text, Codec.EMPTY);
        // The session key bytes followed by Codec.mix of the encoded text.
        return Codec.concat(this.sessionKey, mix);
    }

    public final byte[] getKeyId() {
        return this.publicKey;
    }

    public final byte[] getChainKey(int chainIndex, int index) {
        // Only the current chain and the one just before it can answer; curIndex and curChainIndex
        // move together, so each step forward mixes both the key and the chain value once.
        if (this.chainIndex == chainIndex) {
            // Indexes already passed are gone, since each step overwrites the values it started
            // from.
            if (index < this.curChainIndex) {
                return null;
            }
            // Requests more than 100 steps ahead are refused, bounding the work: with curIndex 2,
            // index 103 gives null, while index 5 mixes three times and returns the key at 5.
            if (index > this.curIndex + 100) {
                return null;
            }
            if (index == this.curIndex) {
                return this.curKey;
            }
            if (index == this.curChainIndex) {
                return this.curChain;
            }
            if (index > this.curIndex) {
                while (this.curIndex < index) {
                    this.curIndex++;
                    this.curKey = Codec.mix(Codec.EMPTY, this.curKey);
                    this.curChainIndex++;
                    this.curChain = Codec.mix(Codec.EMPTY, this.curChain);
                }
                return this.curKey;
            }
            return this.curKey;
        } else if (this.chainIndex - 1 != chainIndex) {
            return null;
        } else {
            // The previous chain is answered by the same rules against its own saved indexes and
            // values.
            if (index < this.prevChainIndex) {
                return null;
            }
            if (index > this.prevIndex + 100) {
                return null;
            }
            if (index == this.prevIndex) {
                return this.prevKey;
            }
            if (index == this.prevChainIndex) {
                return this.prevChain;
            }
            if (index > this.prevIndex) {
                while (this.prevIndex < index) {
                    this.prevIndex++;
                    this.prevKey = Codec.mix(Codec.EMPTY, this.prevKey);
                    this.prevChainIndex++;
                    this.prevChain = Codec.mix(Codec.EMPTY, this.prevChain);
                }
                return this.prevKey;
            }
            return this.prevKey;
        }
    }

    public final int getKeyVersion() {
        return keyVersion;
    }

    public final int getChainIndex() {
        return this.chainIndex;
    }

    public final int advanceChain(byte[] chainData) {
        // Moves the current chain into the previous slots, dropping the older previous chain, then
        // starts a new current chain at index 0 from chainHash of the new chain index and the
        // mixed chain data.
        this.chainIndex++;
        byte[] mix = Codec.mix(chainData, Codec.EMPTY);
        byte[] chainHash = Codec.chainHash(this.chainIndex, mix);
        this.prevKey = this.curKey;
        this.prevIndex = this.curIndex;
        this.prevChain = this.curChain;
        this.prevChainIndex = this.curChainIndex;
        this.curKey = chainHash;
        this.curIndex = 0;
        this.curChain = chainHash;
        this.curChainIndex = 0;
        return this.chainIndex;
    }

    public final void setKey(int keyVersion, byte[] keys) {
        Session.keyVersion = keyVersion;
        keyBytes = keys;
    }

    public final void save() {
        try {
            // Layout: sequence number, key version, key bytes, chain index, session key, public
            // key, current chain fields, previous chain fields, flags, extraData, then tagged
            // sections, where tag 1 holds the OTP counter, seed and state and tag 2 is followed by
            // two zero values and padding.
            RecordStore store = RecordStore.openRecordStore("KeyStorage", true);
            OutputBuffer out = new OutputBuffer();
            out.writeVarInt(this.seqNumber);
            out.writeVarInt(keyVersion);
            out.writeBytes(keyBytes);
            out.writeVarInt(this.chainIndex);
            out.writeBytes(this.sessionKey);
            out.writeBytes(this.publicKey);
            out.writeBytes(this.curKey);
            out.writeVarInt(this.curIndex);
            out.writeBytes(this.curChain);
            out.writeVarInt(this.curChainIndex);
            out.writeBytes(this.prevKey);
            out.writeVarInt(this.prevIndex);
            out.writeBytes(this.prevChain);
            out.writeVarInt(this.prevChainIndex);
            out.writeVarInt(flags);
            out.writeBytes(this.extraData);
            if (this.otpKey != null) {
                out.writeByte(1);
                out.writeVarInt((int) this.otpKey.getCounter());
                out.writeBytes(this.otpKey.getSeed());
                out.writeBytes(this.otpKey.getState());
            }
            out.writeByte(2);
            out.writeVarInt(0);
            out.writeVarInt(0);
            out.padTo32(32);
            MBank.writeRecord(store, out.toByteArray());
            MBank.updateFreeSpace(store.getSizeAvailable());
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // Any store or encoding failure becomes an unchecked exception, so callers cannot miss
            // a failed save.
            throw new IllegalStateException("Keys not saved");
        } catch (ProcessingException e2) {
            throw new IllegalStateException("Keys not saved");
        }
    }

    public final void load() {
        flags = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("KeyStorage", true);
            // Reads record 1 and its fields in the order save wrote them.
            ByteReader in = new ByteReader(store.getRecord(1));
            this.seqNumber = in.readLength();
            keyVersion = in.readLength();
            keyBytes = in.readByteArray();
            // Stored key bytes with a version below the default one are discarded and replaced
            // from the settings or the defaults.
            if (keyVersion < 16711681) {
                keyBytes = null;
                ensureKeys();
            }
            this.chainIndex = in.readLength();
            this.sessionKey = in.readByteArray();
            this.publicKey = in.readByteArray();
            this.curKey = in.readByteArray();
            this.curIndex = in.readLength();
            this.curChain = in.readByteArray();
            this.curChainIndex = in.readLength();

            this.prevKey = in.readByteArray();
            this.prevIndex = in.readLength();
            this.prevChain = in.readByteArray();
            this.prevChainIndex = in.readLength();
            flags = in.readLength();
            this.extraData = in.readByteArray();
            // Tagged sections follow while more than one byte is left: tag 0 stops the scan, tag 1
            // rebuilds the OTP generator, and any other byte is passed over and the next byte read
            // as a tag.
            while (in.available() > 1) {
                byte readByte = (byte) in.readByte();
                if (readByte == 0) {
                    break;
                } else if (readByte == 1) {
                    int counter = in.readLength();
                    byte[] seed = in.readByteArray();
                    byte[] state = in.readByteArray();
                    this.otpKey = new OtpGenerator(seed, state, counter);
                }
            }
            MBank.updateFreeSpace(store.getSizeAvailable());
            store.closeRecordStore();
            loaded = true;
            available = true;
            hasOtpKey = this.otpKey != null;
            return;
        } catch (RecordStoreException e) {
        } catch (ProcessingException e2) {
        }
        // Every read failure ends here: the session is reset with an empty PIN and marked as
        // neither personalized nor holding an OTP key.
        try {
            if (store != null) store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        loaded = true;
        available = false;
        hasOtpKey = false;
        this.initialize("");
    }

    public final void personalize(byte[] seed, byte[] publicKey, int seqNumber) {
        loaded = false;
        this.publicKey = publicKey;
        // The seed is stored masked by xor with the mixed PIN; loadSecret applies the same xor
        // with a given PIN to unmask it.
        this.sessionKey = Codec.xor(seed, Codec.mix(OutputBuffer.encodeText(this.pin), Codec.EMPTY));
        this.seqNumber = seqNumber;
    }

    public final void setOtpGenerator(OtpGenerator generator) {
        this.otpKey = generator;
        loaded = false;
        hasOtpKey = this.otpKey != null;
    }

    public static boolean isPersonalized() {
        if (!loaded) {
            new Session().load();
        }
        return available;
    }

    public static boolean isOtpVerified() {
        if (!loaded) {
            new Session().load();
        }
        return hasOtpKey;
    }

    /**
     * Makes this session ready for a message: loads the stored state unless it holds one already,
     * and takes the PIN entered for the request in flight.
     */
    public final void prepare() {
        if (this.sessionKey == null) {
            load();
        }
        // currentPin replaces any PIN held, so it must be set before the request.
        this.pin = currentPin;
    }

    public final void clear() {
        this.pin = null;
    }

    /**
     * The personal secret, unmasked with the given PIN.
     */
    public final byte[] loadSecret(String pin) {
        return Codec.xor(this.sessionKey, Codec.mix(OutputBuffer.encodeText(pin), Codec.EMPTY));
    }

    /**
     * Starts the chain of a new request: K(chainIndex, 0) = chainHash(chainIndex, SHA-1(deriveKey(pin), nonce)).
     */
    public final void setNonce(byte[] nonce) {
        prepare();
        // prepare runs first so that the session key and this.pin read by deriveKey are in place.
        advanceChain(Codec.concat(deriveKey(this.pin), nonce));
    }
}
