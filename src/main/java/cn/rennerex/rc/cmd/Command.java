/*
 * Defines the command set sent to the robot. Each constant carries a code, an optional sub-code
 * and an optional stop code, with -1 meaning "absent". hasSubCode and hasStopCode test for that
 * sentinel.
 */
package cn.rennerex.rc.cmd;

public enum Command {

    HELO(0x01),
    JOIN_ROOM(0x06),
    LEAVE_ROOM(0x07),
    BIND_ROBOT(0x04),
    UNBIND_ROBOT(0x05),

    RESET(0x14),
    RUN_FORWARD(0x15),
    RUN_BACKWARD(0x16),
    STEER_LEFT(0x17),
    STEER_RIGHT(0x18),

    /**
     * These four share code 0x19 and differ only by sub-code 1 to 4. They also carry stop code
     * 0x1B.
     */
    YUNTAI_LEFT(0x19, 1, 0x1B),
    YUNTAI_RIGHT(0x19, 2, 0x1B),
    YUNTAI_UP(0x19, 3, 0x1B),
    YUNTAI_DOWN(0x19, 4, 0x1B),

    /**
     * Step variants reuse sub-codes 1 to 4 under code 0x1A, but have no stop code.
     */
    YUNTAI_STEP_LEFT(0x1A, 1, -1),
    YUNTAI_STEP_RIGHT(0x1A, 2, -1),
    YUNTAI_STEP_UP(0x1A, 3, -1),
    YUNTAI_STEP_DOWN(0x1A, 4, -1),



    GUN_FIRE(0x1C, -1, 0x1D),
    LASER_SWITCH(0x1E),
    CAMERA_ZOOM(0x1F),
    CAMERA_FOCUS(0x20),

    SMOKING_SWITCH(0x21),
    ENGINE_SWITCH(0x22),

    MOVEMENT(0x23),

    FOUR_DEGREE_ARM(0x24),
    TWO_DGREE_YUNTAI(0x25),
    SOUND_SWITCH(0x26)
    ;

    private int code;
    private int subCode;
    private int stopCode;

    /**
     * Passes -1 for both extra codes, so hasSubCode and hasStopCode return false for these
     * constants.
     */
    Command(int code) {
        this(code, -1, -1);
    }

    Command(int code, int subCode, int stopCode) {
        this.code = code;
        this.subCode = subCode;
        this.stopCode = stopCode;
    }

    public int getCode() {
        return code;
    }

     public boolean hasSubCode() {
         return subCode != -1;
     }

    public boolean hasStopCode() {

        return stopCode != -1;
    }

    public int getSubCode() {
        return subCode;
    }

    public int getStopCode() {
        return stopCode;
    }
}
