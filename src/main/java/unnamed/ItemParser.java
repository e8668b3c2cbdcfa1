/*
 * Reads one element. The low seven bits of the first byte pick the element class, whose
 * constructor consumes the rest. A set high bit means a length prefix follows, which is read and
 * discarded before dispatch, and unknown tags throw BadMessageFormatException.
 */
package unnamed;

public abstract class ItemParser {

    public static Element parse(ByteReader reader) throws BadMessageFormatException {
        int i = reader.readByte();
        // E.g. 0x8C is tag 12 with a length prefix, and 0x0C is the same tag without one.
        boolean composite = (i & 128) != 0;
        i &= 127;
        if (composite) {
            // the length prefix is read and skipped
            reader.readLength();
        }
        System.out.println(i);
        if (i == 16) {
            return new PairSequence(reader);
        }
        if (i == 13) {
            return new StoreRestore(reader);
        }
        switch (i) {
            case 2:
                return new ParameterSequence(reader);
            case 4:
                return new NameList(reader);
            case 5:
                return new ParamUpdateContainer(reader);
            case 7:
                return new MenuContainer(reader);
            case 10:
                return new IntBytesItem(reader);
            case 12:
                return new ByteArrayItem(reader);
            case 13:
                return new RecordList(reader);
            case 15:
                return new KeyPairItem(reader);
            case 16:
                return new SequenceValue(reader);
            case 14:
                return new NullValue();
            default:
                throw new BadMessageFormatException();
        }
    }
}
