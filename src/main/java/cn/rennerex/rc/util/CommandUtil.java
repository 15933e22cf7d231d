/*
 * Builds short byte messages and hands them, with a target client id, to
 * SocketCommService.sendData. Each message is a command code, an optional sub-code, then one value
 * byte or a payload. Ints are narrowed by a byte cast, so only their low eight bits go out. Most
 * overloads address AppContext.getRobotId(); the room, bind, handshake and PK helpers take an
 * explicit id.
 */
package cn.rennerex.rc.util;

import android.util.Log;

import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.socket.SocketCommService;

import org.apache.commons.lang.StringUtils;

public class CommandUtil {
    private static final String TAG = CommandUtil.class.getName();

    public static void executeCommand(Command cmd) {
        executeCommand(cmd, 0);
    }

    public static void executeCommand(Command cmd, int value) {
        executeCommand(cmd, value, AppContext.getRobotId());
    }

    /**
     * Example: value 300 with a code-only command sends {code, 44}, because only the low byte of
     * 300 survives the cast. A sub-coded command sends three bytes instead.
     */
    public static void executeCommand(Command cmd, int value, String targetId) {
        Log.i(TAG, "command: " + cmd + ", value=" + value);
        byte[] cmdData = null;
        if (cmd.hasSubCode()) {
            cmdData = new byte[]{(byte) cmd.getCode(), (byte) cmd.getSubCode(), (byte) value};
        } else {
            cmdData = new byte[]{(byte) cmd.getCode(), (byte) value};
        }
        SocketCommService.sendData(targetId, cmdData);
    }

    /**
     * Sends nothing when no robot id is set; the int-code overload below has the same guard.
     */
    public static void executeCommand(Command cmd, byte[] values) {
        if (StringUtils.isNotBlank(AppContext.getRobotId())) {
            executeCommand(cmd, AppContext.getRobotId(), values);
        }
    }

    public static void executeCommand(int cmdCode, int value) {
        if (StringUtils.isNotBlank(AppContext.getRobotId())) {
            byte[] cmdData = new byte[]{(byte) cmdCode, (byte) value};
            SocketCommService.sendData(AppContext.getRobotId(), cmdData);
        }
    }

    public static void executeCommand(int cmdCode, byte[] values) {
        byte[] codeData = new byte[]{(byte) cmdCode};
        byte[] cmdData = ArrayUtil.merge(codeData, values);
        SocketCommService.sendData(AppContext.getRobotId(), cmdData);
    }

    public static void executeCommand(int cmdCode, int subCode, int value) {
        byte[] cmdData = new byte[]{(byte) cmdCode, (byte) subCode, (byte) value};
        SocketCommService.sendData(AppContext.getRobotId(), cmdData);
    }

    /**
     * With no sub-code, the code byte is inserted at index 0, giving {code, value...}. Otherwise
     * the message is {code, subCode, value...}.
     */
    public static void executeCommand(Command cmd, String targetId, byte[] value) {
        byte[] cmdData = null;
        if (cmd.hasSubCode()) {
            cmdData = ArrayUtil.merge(new byte[]{(byte) cmd.getCode(), (byte) cmd.getSubCode()}, value);
        } else {
            cmdData = ArrayUtil.insert(value, 0, (byte) cmd.getCode());
        }
        SocketCommService.sendData(targetId, cmdData);
    }

    /**
     * Commands without a stop code send nothing; the stop message is just the stop-code byte.
     */
    public static void stopCommand(Command cmd) {
        if (cmd.hasStopCode()) {
            byte[] cmdData = new byte[]{(byte) cmd.getStopCode()};
            SocketCommService.sendData(AppContext.getRobotId(), cmdData);
            Log.i(TAG, cmd + " stopped");
        }
    }

    /**
     * Sends to the server id, whereas leaveRoom addresses the room id itself and skips blank ones.
     */
    public static void joinRoom(String roomId) {
        executeCommand(Command.JOIN_ROOM, Constants.SERVER_ID, CommonUtil.hex2Bytes(roomId));
    }

    public static void leaveRoom(String roomId) {
        if (StringUtils.isNotBlank(roomId)) {
            executeCommand(Command.LEAVE_ROOM, roomId, CommonUtil.hex2Bytes(roomId));
        }
    }

    public static void sayHelo(String robotId) {
        executeCommand(Command.HELO, robotId, new byte[]{1});
    }

    public static void bindRobot(String robotId) {
        executeCommand(Command.BIND_ROBOT, robotId, CommonUtil.hex2Bytes(robotId));
    }

    public static void unbindRobot(String robotId) {
        if (StringUtils.isNotBlank(robotId)) {
            executeCommand(Command.UNBIND_ROBOT, robotId, CommonUtil.hex2Bytes(robotId));
        }
    }

    /**
     * Example: inviteId 258 sends {0x0b, 0x0b, 0, 0, 1, 2}: the message type, the PK-call
     * sub-type, then the id as four big-endian bytes.
     */
    public static void callPKInvitation(String targetId, int inviteId) {
        final byte[] inviteIdData = NumberUtil.toBytes(inviteId, 4);
        final byte[] msgData = ArrayUtil.merge(new byte[]{Constants.MSG_TYPE_PLAYER_2_PLAYER, Constants.SUB_TYPE_PK_CALL}, inviteIdData);
        SocketCommService.sendData(targetId, msgData);
    }

    /**
     * The layout is {0x0b, 0x0c, room id bytes, four-byte invite id}, so the length of the room id
     * sets where the invite id starts.
     */
    public static void confirmPKInvitation(String targetId, String roomId, int inviteId) {
        final byte[] roomIdData = CommonUtil.hex2Bytes(roomId);
        final byte[] inviteIdData = NumberUtil.toBytes(inviteId, 4);
        final byte[] msgData = ArrayUtil.merge(new byte[]{Constants.MSG_TYPE_PLAYER_2_PLAYER, Constants.SUB_TYPE_PK_CONFIRM}, roomIdData, inviteIdData);
        SocketCommService.sendData(targetId, msgData);
    }
}
