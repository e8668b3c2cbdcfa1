package unnamed;

/**
 * Key parameters that bring no random source of their own; the padding cipher takes the shared one.
 */
public final class PlainMessage implements CipherParams {
    public final FlagParameter params;

    public PlainMessage(FlagParameter params) {
        this.params = params;
    }
}
