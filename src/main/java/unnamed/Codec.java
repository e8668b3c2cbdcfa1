package unnamed;

import bank.SeededRandom;

/**
 * Byte utilities of the protocol: SHA-1 mixing and key streams, random bytes, hex text, CRC,
 * byte unstuffing and the Luhn and Verhoeff check digits.
 */
public final class Codec {
    public static final byte[] EMPTY = new byte[0];
    public static final byte[] KEY_PAD = {0x5C, 0x36, 0x5C, 0x36, 0x5C, 0x36, 0x5C, 0x36};
    private static final String HEX = "0123456789ABCDEF";
    private static final String VERHOEFF_D = "0123456789123406789523401789563401289567401239567859876043216598710432765982104387659321049876543210";
    private static final String VERHOEFF_P = "01234567891576283094580379614289160435279453126870428657390127938064157046913258";

    /**
     * SHA-1 of a followed by b (20 bytes).
     */
    public static byte[] mix(byte[] a, byte[] b) {
        Sha1Digest digest = new Sha1Digest();
        byte[] out = new byte[20];
        digest.update(a, 0, a.length);
        digest.update(b, 0, b.length);
        digest.finish(out, 0);
        return out;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * a XOR b, b repeated over the length of a; xor twice with the same b gives a back.
     */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return out;
    }

    /**
     * SHA-1 of the index (4 bytes big-endian) followed by data.
     */
    public static byte[] chainHash(int index, byte[] data) {
        return mix(intBytes(index), data);
    }

    /**
     * data XOR the key stream SHA-1(key, i) for i = 0, 20, 40, ... (4 bytes big-endian); the same
     * call decrypts.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            if (i % 20 == 0) {
                block = mix(key, intBytes(i));
            }
            out[i] = (byte) (data[i] ^ block[i % 20]);
        }
        return out;
    }

    /**
     * A keyed one-way mix of data as long as data: SHA-1(key, data, i) for i = 0, 20, 40, ...
     */
    public static byte[] combine(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 20) {
            System.arraycopy(mix(key, concat(data, intBytes(i))), 0, out, i, Math.min(20, data.length - i));
        }
        return out;
    }

    private static byte[] intBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] randomBytes(int count) {
        byte[] out = new byte[count];
        SeededRandom.getInstance().fillBytes(out);
        return out;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF); a message's check byte is its low byte.
     */
    public static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (int i = 0; i < data.length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Upper-case hex text of the bytes.
     */
    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append(HEX.charAt((data[i] >> 4) & 15)).append(HEX.charAt(data[i] & 15));
        }
        return sb.toString();
    }

    public static byte[] fromHex(String text) {
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /**
     * Undoes byte stuffing: 0x7D escapes the next byte, which was XORed with 0x20.
     */
    public static byte[] unstuff(byte[] data) {
        byte[] out = new byte[data.length];
        int n = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0x7D && i + 1 < data.length) {
                out[n++] = (byte) (data[++i] ^ 0x20);
            } else {
                out[n++] = data[i];
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /**
     * Luhn check over the digits of the text (other characters are skipped).
     */
    public static boolean checkLuhn(String text) {
        int sum = 0;
        boolean second = false;
        for (int i = text.length() - 1; i >= 0; i--) {
            int digit = text.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                continue;
            }
            if (second) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            second = !second;
        }
        return sum % 10 == 0;
    }

    /**
     * Verhoeff check over the digits of the text (other characters are skipped).
     */
    public static boolean checkVerhoeff(String text) {
        int check = 0;
        int position = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            int digit = text.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                continue;
            }
            int permuted = VERHOEFF_P.charAt((position++ % 8) * 10 + digit) - '0';
            check = VERHOEFF_D.charAt(check * 10 + permuted) - '0';
        }
        return check == 0;
    }
}
