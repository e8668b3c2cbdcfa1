/*
 * Holds a typed address as six bytes parsed from a decimal string. writeTo emits it as a var-int
 * type followed by the bytes, and getAddressString turns the bytes back into decimal; null or
 * empty input gives zero bytes and a null string.
 */
package unnamed;

public final class AddressField
{
    private int type;
    private byte[] macBytes;
    
    public AddressField(final int type, final String s) {
        if (s == null || s.length() == 0) {
            this.macBytes = new byte[0];
        }
        else {
            this.macBytes = new byte[6];
            // Example: "258" gives bytes 00 00 00 00 01 02. Only the low 48 bits of the parsed
            // long survive the six shifts, and a non-numeric string throws NumberFormatException.
            long parseLong = Long.parseLong(s);
            for (int i = 5; i >= 0; --i) {
                this.macBytes[i] = (byte)(parseLong & 0xFFL);
                parseLong >>= 8;
            }
        }
        this.type = type;
    }
    
    public final void writeTo(final OutputBuffer outputBuffer) {
        outputBuffer.writeVarInt(this.type);
        outputBuffer.writeBytes(this.macBytes);
    }
    
    public final String getAddressString() {
        if (this.macBytes == null || this.macBytes.length == 0) {
            return null;
        }
        long n = 0L;
        for (int i = 0; i < 6; ++i) {
            n = (n << 8) + (this.macBytes[i] & 0xFF);
        }
        return "" + n;
    }
}
