/*
 * Converts between big-endian byte sequences and Java numbers through ByteBuffer, which defaults
 * to big-endian order, and packs two nibbles into one byte. Reads left-pad short inputs with
 * zeros; writes keep only the low-order bytes.
 */
package cn.rennerex.rc.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NumberUtil {

    public static long toLongValue(byte[] binary) {
        return toLongValue(binary, 0, binary.length);
    }

    public static int toIntValue(byte[] binary) {
        return toIntValue(binary, 0, binary.length);
    }

    /**
     * Zero-pads to eight bytes before copying, so {0x01, 0x02} reads as 258. len must not exceed
     * 8, and the copy stops at the end of the array.
     */
    public static long toLongValue(byte[] binary, int offset, int len) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        for (int zeroCount = 0; zeroCount + len < 8; zeroCount++) {
            bb.put((byte) 0);
        }
        final int end = offset + len <= binary.length ? offset + len : binary.length;
        for (int i = offset; i < end; i++) {
            bb.put(binary[i]);
        }
        return bb.getLong(0);
    }

    public static int toIntValue(byte[] binary, int offset, int len) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        for (int zeroCount = 0; zeroCount + len < 4; zeroCount++) {
            bb.put((byte) 0);
        }
        final int end = offset + len <= binary.length ? offset + len : binary.length;
        for (int i = offset; i < end; i++) {
            bb.put(binary[i]);
        }
        return bb.getInt(0);
    }

    public static String toLongString(byte[] binary) {
        return String.valueOf(toLongValue(binary));
    }

    public static String toLongString(byte[] binary, int offset, int len) {
        return String.valueOf(toLongValue(binary, offset, len));
    }

    /**
     * Keeps the last n of the four big-endian bytes, with n from 0 to 4: toBytes(258, 2) gives
     * {0x01, 0x02}.
     */
    public static byte[] toBytes(int i, int n) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(i);
        byte[] tmp = bb.array();
        return Arrays.copyOfRange(tmp, 4 - n, tmp.length);
    }

    public static byte[] toBytes(long i, int n) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(i);
        byte[] tmp = bb.array();
        return Arrays.copyOfRange(tmp, 8 - n, tmp.length);
    }

    /**
     * Keeps the trailing n bytes of the float's IEEE 754 bit pattern.
     */
    public static byte[] toBytes(float f, int n) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putFloat(f);
        byte[] tmp = bb.array();
        return Arrays.copyOfRange(tmp, 4 - n, tmp.length);
    }

    /**
     * The low nibble of b1 becomes the high nibble, so mix(0x13, 0x2A) gives 0x3A.
     */
    public static byte mix(byte b1, byte b2) {
        final int high = b1 & 0x0f;
        final int low = b2 & 0x0f;
        return (byte) (high<<4 | low);
    }
}
