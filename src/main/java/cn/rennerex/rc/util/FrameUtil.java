/*
 * Reads fields of a received frame at fixed byte offsets: the length at byte 2, the sender and
 * target ids as hex starting at bytes 3 and 9, the message type at byte 15 and the payload from
 * byte 16. The is... tests classify a frame by its type or by the prefix of the sender id. Reads
 * of byte 16 need a frame of at least 17 bytes.
 */
package cn.rennerex.rc.util;

import java.util.Arrays;

public class FrameUtil {

    public static final int PAYLOAD_INDEX = 16;

    public static boolean isHeloFrame(byte[] frameData) {
        return parseMsgType(frameData) == Constants.MSG_TYPE_HELO;
    }

    public static boolean isCloseFrame(byte[] frameData) {
        return parseMsgType(frameData) == Constants.MSG_TYPE_CLOSE;
    }

    public static boolean isPlayerFrame(byte[] frameData) {
        return parseClientId(frameData).startsWith(Constants.PLAYER_ID_PREFIX);
    }

    public static boolean isRobotFrame(byte[] frameData) {
        return parseClientId(frameData).startsWith(Constants.ROBOT_ID_PREFIX);
    }

    public static boolean isSceneFrame(byte[] frameData) {
        return parseClientId(frameData).startsWith(Constants.SCENE_ID_PREFIX);
    }

    /**
     * Masking with 0xff makes the byte unsigned, so 0x97 reads as 151 and matches
     * MSG_TYPE_BALLOON.
     */
    public static int parseMsgType(byte[] frameData) {
        return frameData[15] & 0xff;
    }

    public static int parseSubType(byte[] frameData) {
        return frameData[PAYLOAD_INDEX] & 0xff;
    }

    public static int parseFrameLength(byte[] frameData) {
        return frameData[2] & 0xff;
    }

    public static int parsetPayloadValue(byte[] frameData) {
        return frameData[PAYLOAD_INDEX] & 0xff;
    }

    public static byte[] extractPayloadData(byte[] frameData) {
        return extractPayloadData(frameData, false);
    }

    /**
     * With withSubType, the sub-type byte at 16 is skipped and copying starts at 17. A frame
     * exactly as long as the start index gives an empty array.
     */
    public static byte[] extractPayloadData(byte[] frameData, boolean withSubType) {
        int startIndex = withSubType ? PAYLOAD_INDEX + 1 : PAYLOAD_INDEX;
        return Arrays.copyOfRange(frameData, startIndex, frameData.length);
    }

    public static String parseClientId(byte[] frameData) {
        return CommonUtil.bytes2Hex(frameData, 3, 9);
    }

    public static String parseTargetClientId(byte[] frameData) {
        return CommonUtil.bytes2Hex(frameData, 9, 15);
    }
}
