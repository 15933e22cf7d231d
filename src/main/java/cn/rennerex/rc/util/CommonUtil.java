package cn.rennerex.rc.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.rennerex.rc.main.AppContext;

public class CommonUtil {

    private static final String TAG = CommonUtil.class.getSimpleName();
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * "f1c1" gives {0xf1, 0xc1}; a null string gives an empty array.
     */
    public static byte[] hex2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytes2Hex(byte[] bytes) {
        return bytes2Hex(bytes, 0, bytes.length);
    }

    /**
     * Lower-case hex of bytes[from] up to, not including, bytes[to].
     */
    public static String bytes2Hex(byte[] bytes, int from, int to) {
        StringBuilder sb = new StringBuilder((to - from) * 2);
        for (int i = from; i < to; i++) {
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]).append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Logs the bytes after prefix, in hex or as unsigned numbers, with or without spaces.
     */
    public static void printBytes(byte[] bytes, String prefix, boolean hex, boolean withSpace) {
        StringBuilder sb = new StringBuilder(prefix);
        for (byte b : bytes) {
            sb.append(hex ? bytes2Hex(new byte[]{b}) : String.valueOf(b & 0xff));
            if (withSpace) {
                sb.append(' ');
            }
        }
        Log.i(TAG, sb.toString());
    }

    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Plays the effect that the excavator screen preloaded under soundId, once.
     */
    public static void playSoundEffect(int soundId) {
        AppContext.getRtcEngine().getAudioEffectManager().playEffect(soundId, null, 0, 1.0, 0.0, 100, false);
    }
}
