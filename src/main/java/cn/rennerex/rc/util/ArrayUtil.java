/*
 * Byte-array helpers for building outgoing messages: concatenating several arrays into one, and
 * inserting a single byte at a position. Each method allocates a fresh array and leaves its inputs
 * unchanged.
 */
package cn.rennerex.rc.util;

import java.util.List;

public class ArrayUtil {

    /**
     * Sizes the result in a first pass, then copies each array in order, so merge({1,2},{3}) gives
     * {1,2,3}.
     */
    public static byte[] merge(byte[]... arrays) {
        int len = 0;
        for (byte[] array : arrays) {
            len += array.length;
        }
        byte[] sum = new byte[len];

        int index = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, sum, index, array.length);
            index += array.length;
        }
        return sum;
    }

    public static byte[] merge(List<byte[]> list) {
        int len = 0;
        for (byte[] array : list) {
            len += array.length;
        }
        byte[] sum = new byte[len];

        int index = 0;
        for (byte[] array : list) {
            System.arraycopy(array, 0, sum, index, array.length);
            index += array.length;
        }
        return sum;
    }

    /**
     * Index must be from 0 to array.length; insert({5,6}, 0, 9) gives {9,5,6}.
     */
    public static byte[] insert(byte[] array, int index, byte b) {
        byte[] tmp = new byte[array.length + 1];
        System.arraycopy(array, 0, tmp, 0, index);
        tmp[index] = b;
        System.arraycopy(array, index, tmp, index + 1, array.length - index);
        return tmp;
    }
}
