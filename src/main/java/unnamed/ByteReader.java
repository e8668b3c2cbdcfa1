/*
 * Reads a message byte by byte from an in-memory array or any InputStream, counting consumed bytes
 * in position. readByte underlies every other reader: readLength decodes base-128 numbers,
 * readBytes collects that many bytes, and readString chains both with decodeString. End of stream
 * raises BadMessageFormatException, and I/O failures become ProcessingException, both rethrown
 * without a throws clause. decodeString can return shared instances from a static table that
 * setInterning switches on or off.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ByteReader {

    /**
     * Incremented only after a byte has been read, so it equals the number of bytes consumed.
     */
    public int position = 0;
    private InputStream input;
    /**
     * Static, so interning is shared by every reader and by direct decodeString calls; null
     * disables it.
     */
    private static Hashtable interned;

    public static void setInterning(boolean x) {
        if (x) {
            // Switching it on again starts an empty table, dropping earlier entries.
            interned = new Hashtable();
        } else {
            interned = null;
        }
    }

    public ByteReader(byte[] data) {
        this.input = new ByteArrayInputStream(data);
    }

    public ByteReader(InputStream is) {
        try {
            if (is == null) {
                throw new ProcessingException("Null pointer in stream");
            }
            this.input = is;
        } catch (Throwable t) {
            // Routes any throwable out unchanged without needing a throws clause.
            throw sneakyThrow(t);
        }
    }

    public final int readByte() {
        try {
            int b;
            try {
                b = this.input.read();
            } catch (IOException e) {
                throw new ProcessingException("No reseded byte");
            }
            // read returns -1 at end of stream, so a message cut short fails here instead of
            // yielding a value.
            if (b == -1) {
                throw new BadMessageFormatException();
            }
            this.position++;
            return b;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Big-endian base-128 number; the high bit marks a following byte.
    public final int readLength() {
        int result = 0;
        while (true) {
            byte b = (byte) readByte();
            // Each byte adds seven bits, e.g. 0x81 0x05 gives (1 << 7) + 5 = 133, and a single
            // 0x7F gives 127.
            result = (result << 7) + (b & Byte.MAX_VALUE);
            if ((b & 128) == 0) {
                return result;
            }
        }
    }

    public final byte[] readBytes(int count) {
        try {
            // A negative count is rejected before anything is read; zero returns an empty array.
            if (count < 0) {
                throw new BadMessageFormatException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        // The buffer grows with the bytes actually read, not with the announced count.
        ByteArrayOutputStream result = new ByteArrayOutputStream(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            result.write(readByte());
        }
        return result.toByteArray();
    }

    public final byte[] readByteArray() {
        return readBytes(readLength());
    }

    public final String readString() {
        return decodeString(readByteArray());
    }

    // A leading 0x80 byte marks UTF-16BE; otherwise a single-byte Cyrillic code page.
    public static String decodeString(byte[] data) {
        // Null and empty input both give the empty string without touching the intern table.
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer(data.length);
        int i;
        int b;
        if (data[0] == (byte) -128) {
            // Each character takes two bytes after the marker, high byte first; e.g. 0x80 0x04
            // 0x10 yields one character with value 1040.
            for (i = 1; i < data.length; i += 2) {
                sb.append((char) (((data[i] & 255) << 8) + (data[i + 1] & 255)));
            }
        } else {
            for (i = 0; i < data.length; i++) {
                b = data[i] & 255;
                // CR and CR LF both become one newline; a lone LF passes through the below-128
                // branch unchanged.
                if (b == 13) {
                    sb.append('\n');
                    if (i < data.length - 1 && data[i + 1] == (byte) 10) {
                        i++;
                    }
                } else {
                    // Any byte with no mapping below stays as '?'.
                    char ch = '?';
                    if (b < 128) {
                        ch = (char) b;
                    } else if (b >= 192 && b <= 255) {
                        // This range maps linearly, e.g. 192 to 1040 and 255 to 1103.
                        ch = (char) ((b - 192) + 1040);
                    } else if (b == 168) {
                        ch = (char) 1025;
                    } else if (b == 184) {
                        ch = (char) 1105;
                    } else if (b == 161) {
                        ch = (char) 1038;
                    } else if (b == 162) {
                        ch = (char) 1118;
                    } else if (b == 175) {
                        ch = (char) 1031;
                    } else if (b == 191) {
                        ch = (char) 1111;
                    } else if (b == 171) {
                        ch = (char) 171;
                    } else if (b == 187) {
                        ch = (char) 187;
                    } else if (b == 150) {
                        ch = (char) 8211;
                    } else if (b == 185) {
                        ch = (char) 8470;
                    } else if (b == 128) {
                        ch = (char) 1200;
                    } else if (b == 129) {
                        ch = (char) 1170;
                    } else if (b == 138) {
                        ch = (char) 1256;
                    } else if (b == 140) {
                        ch = (char) 1186;
                    } else if (b == 141) {
                        ch = (char) 1178;
                    } else if (b == 142) {
                        ch = (char) 1210;
                    } else if (b == 143) {
                        ch = (char) 1198;
                    } else if (b == 144) {
                        ch = (char) 1201;
                    } else if (b == 154) {
                        ch = (char) 1257;
                    } else if (b == 156) {
                        ch = (char) 1187;
                    } else if (b == 157) {
                        ch = (char) 1179;
                    } else if (b == 158) {
                        ch = (char) 1211;
                    } else if (b == 159) {
                        ch = (char) 1199;
                    } else if (b == 163) {
                        ch = (char) 1174;
                    } else if (b == 165) {
                        ch = (char) 1202;
                    } else if (b == 180) {
                        ch = (char) 1203;
                    } else if (b == 188) {
                        ch = (char) 1175;
                    } else if (b == 189) {
                        ch = (char) 1240;
                    } else if (b == 190) {
                        ch = (char) 1241;
                    }
                    sb.append(ch);
                }
            }
        }
        String s = sb.toString();
        if (interned == null) {
            return s;
        }
        // Returns the first stored equal string, so repeated texts share one instance.
        if (interned.containsKey(s)) {
            return (String) interned.get(s);
        }
        interned.put(s, s);
        return s;
    }

    public final int available() {
        try {
            try {
                return this.input.available();
            } catch (IOException e) {
                throw new ProcessingException("No read available info");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void close() throws ProcessingException {
        try {
            // No reader method closes the stream on its own; the caller must call this.
            this.input.close();
        } catch (IOException e) {
            throw new ProcessingException("no Close ios");
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
