/*
 * A button that picks its Command when it is inflated from layout XML, by switching on its view
 * id. Several ids map to the same command: the camera and gun direction buttons share the four
 * YUNTAI directions, both reset buttons give RESET, and the fire and both tank gun buttons give
 * GUN_FIRE. setCommand can replace the chosen command afterwards, and getCommand reads it back.
 */
package cn.rennerex.rc.cmd;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import cn.rennerex.rc.R;

public class CommandButton extends AppCompatButton {

    private int value;
    private Command command;

    /**
     * This constructor does no id lookup, so command stays null until setCommand is called.
     */
    public CommandButton(Context context) {
        super(context, null);
    }

    public CommandButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The id is read after super has applied the attributes, so it holds the android:id from
        // the layout.
        int id = this.getId();

        // There is no default branch, so an id not listed here leaves command null.
        switch (id) {

            case R.id.cam_up_btn: {
                command = Command.YUNTAI_UP;
                break;
            }
            case R.id.cam_right_btn: {
                command = Command.YUNTAI_RIGHT;
                break;
            }
            case R.id.cam_down_btn: {
                command = Command.YUNTAI_DOWN;
                break;
            }
            case R.id.cam_left_btn: {
                command = Command.YUNTAI_LEFT;
                break;
            }
            case R.id.cam_reset_btn: {
                command = Command.RESET;
                break;
            }
            case R.id.car_left_btn: {
                command = Command.STEER_LEFT;
                break;
            }
            case R.id.car_forward_btn: {
                command = Command.RUN_FORWARD;
                break;
            }
            case R.id.car_right_btn: {
                command = Command.STEER_RIGHT;
                break;
            }
            case R.id.car_backward_btn: {
                command = Command.RUN_BACKWARD;
                break;
            }
            // The gun direction buttons get the same commands as the camera direction buttons, so
            // getCommand alone cannot tell the two groups apart.
            case R.id.gun_up_btn: {
                command = Command.YUNTAI_UP;
                break;
            }
            case R.id.gun_right_btn: {
                command = Command.YUNTAI_RIGHT;
                break;
            }
            case R.id.gun_down_btn: {
                command = Command.YUNTAI_DOWN;
                break;
            }
            case R.id.gun_left_btn: {
                command = Command.YUNTAI_LEFT;
                break;
            }
            case R.id.gun_fire_btn: {
                command = Command.GUN_FIRE;
                break;
            }
            case R.id.gun_reset_btn: {
                command = Command.RESET;
                break;
            }
            case R.id.engine_btn: {
                command = Command.ENGINE_SWITCH;
                break;
            }
            case R.id.laser_btn: {
                command = Command.LASER_SWITCH;
                break;
            }
            case R.id.smoking_btn: {
                command = Command.SMOKING_SWITCH;
                break;
            }
            case R.id.sound_switch: {
                command = Command.SOUND_SWITCH;
                break;

            }
            case R.id.tank_main_gun_btn: {
                command = Command.GUN_FIRE;
                break;
            }
            case R.id.tank_machine_gun_btn: {
                command = Command.GUN_FIRE;
                break;
            }
        }

    }

    /**
     * Overrides whatever the constructor chose from the id.
     */
    public void setCommand(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }

    public int getValue() {
        return value;
    }
}
