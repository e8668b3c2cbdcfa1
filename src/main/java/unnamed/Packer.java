package unnamed;

/**
 * Unpacks data packed with a marker byte: marker, length, distance copies length bytes from
 * distance bytes back in the output; marker, 0 stands for the marker byte itself; any other byte is
 * itself. length and distance are ByteReader lengths.
 */
public final class Packer {

    public static byte[] unpack(byte[] data, int marker) {
        ByteReader in = new ByteReader(data);
        byte[] out = new byte[data.length * 2 + 16];
        int n = 0;
        while (in.available() > 0) {
            int b = in.readByte();
            int length = 0;
            int distance = 0;
            if (b == marker && (length = in.readLength()) > 0) {
                distance = in.readLength();
            }
            if (n + length + 1 > out.length) {
                byte[] grown = new byte[(n + length + 1) * 2];
                System.arraycopy(out, 0, grown, 0, n);
                out = grown;
            }
            if (length == 0) {
                out[n++] = (byte) b;
            }
            for (int i = 0; i < length; i++, n++) {
                out[n] = out[n - distance];
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }
}
