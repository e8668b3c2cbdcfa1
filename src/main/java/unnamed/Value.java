/*
 * Base for the three message value kinds, text, bytes and card, which share one header format.
 * read picks the subtype from the low bits of a header and writeTag builds that header. fromString
 * and asString convert values to and from prefixed strings.
 */
package unnamed;

public abstract class Value {
    private byte tag;

    Value(byte tag) {
        this.tag = tag;
    }

    /**
     * Prefixes are checked recursively, so "$card:$hex:..." becomes a card wrapping a bytes value,
     * and text with no prefix stays text.
     */
    public static Value fromString(String text) {
        if (text.startsWith("$card:")) {
            String text2 = text.substring(6);
            return new CardValue(fromString(text2));
        }
        if (text.startsWith("$hex:")) {
            String hexStr = text.substring(5);
            byte[] bytes = Codec.fromHex(hexStr);
            return new BytesValue(bytes);
        }
        return new TextValue(text);
    }

    /**
     * The text that fromString turns back into the value: "$card:" and "$hex:" prefixes, or the text.
     */
    static String asString(Value value) {
        if (value instanceof CardValue) {
            return "$card:" + asString(((CardValue) value).inner);
        }
        if (value instanceof BytesValue) {
            return "$hex:" + Codec.encode(((BytesValue) value).getBytes());
        }
        return ((TextValue) value).getText();
    }

    public static Value read(ByteReader reader) throws BadMessageFormatException {
        int header;
        // Bit 0 clear means text of length header >> 1; bit 0 set with bit 1 clear means bytes of
        // length header >> 2; both bits set means a card. Example: 10 is text of length 5, 13 is
        // bytes of length 3, and 3 is a card.
        if (((header = reader.readLength()) & 1) == 0) {
            return new TextValue(reader, header >> 1);
        }
        if ((header & 2) == 0) {
            return new BytesValue(reader, header >> 2);
        }
        if ((header & 2) != 0) {
            return new CardValue(reader);
        }
        throw new BadMessageFormatException();
    }

    public abstract void write(OutputBuffer buf) throws BadMessageFormatException;

    /**
     * Inverse of read's header: tag 0 gives length << 1, tag 1 gives (length << 2) | 1, and a tag
     * outside 0..2 throws.
     */
    public final void writeTag(OutputBuffer buf, int length) throws BadMessageFormatException {
        int header;
        switch (this.tag) {
            case 0:
                header = length << 1;
                break;
            case 1:
                header = (length << 2) | 1;
                break;
            case 2:
                // Gives (length << 2) | 3, so a card written with length 0 has header 3.
                header = (((length << 1) | 1) << 1) | 1;
                break;
            default:
                throw new BadMessageFormatException();
        }
        buf.writeVarInt(header);
    }
}
