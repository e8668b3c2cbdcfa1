package unnamed;

/**
 * Key parameters for padding without a random source (block type 1, or decryption).
 */
public final class PlainMessage implements CipherParams {
    public final FlagParameter params;

    public PlainMessage(FlagParameter params) {
        this.params = params;
    }
}
