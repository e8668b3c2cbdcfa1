/*
 * Block transform over one lazily created RsaCore. init creates the core on first use and loads
 * the key and direction; transform packs, exponentiates and unpacks one block. init must come
 * first: transform checks this, while the block-size getters rely on it.
 */
package unnamed;

public final class RsaEngine implements Transport
{
    private RsaCore core;
    
    public final void init(final boolean forEncryption, final CipherParams params) {
        if (this.core == null) {
            this.core = new RsaCore();
        }
        this.core.initKey(forEncryption, params);
    }
    
    public final int getInputBlockSize() {
        return this.core.inputSize();
    }
    
    public final int getOutputBlockSize() {
        return this.core.outputSize();
    }
    
    public final byte[] transform(final byte[] data, final int offset, final int length) {
        if (this.core == null) {
            throw new IllegalStateException("RSA engine not initialised");
        }
        return this.core.unpackOutput(this.core.crtProcess(this.core.packInput(data, offset, length)));
    }
}
