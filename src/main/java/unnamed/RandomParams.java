package unnamed;

/**
 * Key parameters wrapped for an engine that takes them together with a random source.
 */
public final class RandomParams implements CipherParams {
    public final KeyPairParams params;

    public RandomParams(KeyPairParams params) {
        this.params = params;
    }
}
