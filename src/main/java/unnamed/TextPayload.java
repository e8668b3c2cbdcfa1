/*
 * Holds a text with its byte form and the Resolver and TextEntry it is paired with. The second
 * constructor leaves text null, which hasText reports.
 */
package unnamed;

import bank.Resolver;
import bank.TextEntry;

public class TextPayload
{
    public TextEntry sink;
    String text;
    public byte[] bytes;
    public Resolver context;
    
    public TextPayload(final String text, final Resolver context, final TextEntry sink) {
        this.text = null;
        this.sink = sink;
        this.text = text;
        this.context = context;
    }
    
    public TextPayload(final Resolver context, final TextEntry sink) {
        this.text = null;
        this.sink = sink;
        this.context = context;
    }
    
    public final boolean hasText() {
        return this.text != null;
    }
    
    /**
     * Encodes once and caches the result. Each char keeps only its low 8 bits, e.g. 0x141 becomes
     * 0x41, so text must be set unless bytes was filled in beforehand.
     */
    public byte[] getBytes() throws BadMessageFormatException, EncodeException {
        if (this.bytes == null) {
            this.bytes = new byte[this.text.length()];
            for (int i = 0; i < this.text.length(); ++i) {
                this.bytes[i] = (byte)this.text.charAt(i);
            }
        }
        return this.bytes;
    }
}
