/*
 * Base for message elements: a one-byte tag plus a write to an OutputBuffer.
 */
package unnamed;

public abstract class Element {
    public byte tag;

    protected Element(byte tag) {
        this.tag = tag;
    }

    public abstract void write(OutputBuffer buf) throws BadMessageFormatException;
}
