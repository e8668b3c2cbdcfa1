/*
 * Writes encoded message bytes to an OutputStream, by default an in-memory one, counting every
 * byte written. That count, together with the position saved by setMark, drives padTo32 and
 * padTo120, which pad the bytes since the mark to a block size. Lengths and headers use a base-128
 * varint, and text goes through encodeText's one-byte or two-byte encoding. Stream failures come
 * out as exceptions thrown through sneakyThrow.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class OutputBuffer {
    private int count;
    private int mark;
    private OutputStream outputStream;

    public OutputBuffer(OutputStream stream) {
        this.count = 0;
        this.mark = 0;
        this.outputStream = stream;
    }

    public OutputBuffer() {
        this.count = 0;
        this.mark = 0;
        this.outputStream = new ByteArrayOutputStream();
    }

    /**
     * Works only with the no-argument constructor; a buffer over any other stream fails the cast.
     */
    public final byte[] toByteArray() {
        return ((ByteArrayOutputStream) this.outputStream).toByteArray();
    }

    /**
     * Only the low eight bits of b are written, so writeByte(-1) emits 0xFF; the count rises only
     * after a successful write.
     */
    public final void writeByte(int b) {
        try {
            this.outputStream.write(b);
        } catch (IOException e) {
            throw sneakyThrow(new ProcessingException("Write Error"));
        }
        this.count++;
    }

    /**
     * Big-endian groups of seven bits, with the high bit set on every byte but the last. Example:
     * 300 needs two groups, giving 130 (2 + 128) then 44. Zero writes a single 0 byte; a negative
     * value fails the n > 0 test and writes nothing.
     */
    public final void writeVarInt(int value) {
        if (value == 0) {
            writeByte(0);
            return;
        }
        int length = 0;
        int n = value;
        while (n > 0) {
            n >>= 7;
            length++;
        }
        while (length > 0) {
            length--;
            int byteVal = (value >> (length * 7)) & 127;
            writeByte(byteVal + ((length == 0) ? 0 : 128));
        }
    }

    /**
     * Returns the number of bytes written; an IOException becomes BadMessageFormatException.
     */
    public final int writeRaw(byte[] data) {
        try {
            this.outputStream.write(data);
            this.count += data.length;
            return data.length;
        } catch (IOException e) {
            throw sneakyThrow(new BadMessageFormatException());
        }
    }

    public final void setMark() {
        this.mark = this.count;
    }

    /**
     * Writes 0xFF bytes until the bytes since the mark plus extra reach a multiple of 120.
     * Example: 100 bytes since the mark with extra 5 give 105, so 15 bytes are added; an aligned
     * total adds none.
     */
    public final void padTo120(int unused, int extra, byte padByte) {
        while ((this.count - this.mark + extra) % 120 != 0) {
            writeByte(-1);
        }
    }

    public final void padTo32(int data) {
        // Pad until the number of bytes written since the mark is a multiple of 32
        int alignment = 32;
        // Writes zero bytes; for example, 40 bytes since the mark get 24 more, reaching 64.
        while ((this.count - this.mark) % alignment != 0) {
            writeByte(0);
        }
    }

    public final void writeBytes(byte[] bytes) {
        writeVarInt(bytes.length);
        writeRaw(bytes);
    }

    /**
     * The prefix counts encoded bytes, not characters, so it includes the marker byte and both
     * bytes of each two-byte pair.
     */
    public final void writeText(String text) {
        byte[] encoded = encodeText(text);
        writeVarInt(encoded.length);
        writeRaw(encoded);
    }

    /**
     * A null text is treated as empty. The first pass decides whether every character fits in one
     * byte; the second pass writes them.
     */
    public static byte[] encodeText(String text) {
        String str;
        if (text == null) {
            str = "";
        } else {
            str = text;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean singleByte = true;
        int i = 0;
        while (i < str.length()) {
            char ch = str.charAt(i);
            // Characters below 128, characters in 1040..1103 and the listed characters keep
            // single-byte mode; the first other character ends the scan.
            if (ch < 1072 || ch > 1103) {
                if (ch < 1040 || ch > 1071) {
                    if (ch != 1025 && ch != 1105 && ch != 1038 && ch != 1118 && ch != 1031 && ch != 1111 && ch != 171 && ch != 187 && ch != 8211 && ch != 8470 && ch != 1200 && ch != 1170 && ch != 1256 && ch != 1186 && ch != 1178 && ch != 1210 && ch != 1198 && ch != 1201 && ch != 1257 && ch != 1187 && ch != 1179 && ch != 1211 && ch != 1199 && ch != 1174 && ch != 1202 && ch != 1203 && ch != 1175 && ch != 1240 && ch != 1241 && ch >= 128) {
                        singleByte = false;
                        break;
                    }
                }
            }
            i++;
        }
        if (!singleByte) {
            baos.write(128);
        }
        for (i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (singleByte) {
                if (ch < 128) {
                    baos.write(ch);
                } else if (ch >= 1040 && ch <= 1103) {
                    baos.write((ch - 1040) + 192);
                } else if (ch == 1025) {
                    baos.write(168);
                } else if (ch == 1105) {
                    baos.write(184);
                } else if (ch == 1038) {
                    baos.write(161);
                } else if (ch == 1118) {
                    baos.write(162);
                } else if (ch == 1031) {
                    baos.write(175);
                } else if (ch == 1111) {
                    baos.write(191);
                } else if (ch == 171) {
                    baos.write(171);
                } else if (ch == 187) {
                    baos.write(187);
                } else if (ch == 8211) {
                    baos.write(150);
                } else if (ch == 8470) {
                    baos.write(185);
                } else if (ch == 1200) {
                    // ByteArrayOutputStream keeps only the low eight bits, so -128 is stored as
                    // the byte 128.
                    baos.write(-128);
                } else if (ch == 1170) {
                    baos.write(-127);
                } else if (ch == 1256) {
                    baos.write(-118);
                } else if (ch == 1186) {
                    baos.write(-116);
                } else if (ch == 1178) {
                    baos.write(-115);
                } else if (ch == 1210) {
                    baos.write(-114);
                } else if (ch == 1198) {
                    baos.write(-113);
                } else if (ch == 1201) {
                    baos.write(-112);
                } else if (ch == 1257) {
                    baos.write(-102);
                } else if (ch == 1187) {
                    baos.write(-100);
                } else if (ch == 1179) {
                    baos.write(-99);
                } else if (ch == 1211) {
                    baos.write(-98);
                } else if (ch == 1199) {
                    baos.write(-97);
                } else if (ch == 1174) {
                    baos.write(-93);
                } else if (ch == 1202) {
                    baos.write(-91);
                } else if (ch == 1203) {
                    baos.write(-76);
                } else if (ch == 1175) {
                    baos.write(-68);
                } else if (ch == 1240) {
                    baos.write(-67);
                } else if (ch == 1241) {
                    baos.write(-66);
                }
            } else {
                // Two-byte mode writes each char high byte first; for example, 0x4E2D gives 0x4E
                // then 0x2D.
                baos.write((ch >> 8) & 255);
                baos.write(ch & 255);
            }
        }
        return baos.toByteArray();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw sneakyThrow(...), which
        // the compiler treats as ending the path; the method itself never returns.
        throw (T) thrown;
    }
}
