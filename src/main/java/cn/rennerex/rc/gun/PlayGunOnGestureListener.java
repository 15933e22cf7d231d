/*
 * Turns gestures on the video into camera commands: a single tap sends its position for focusing,
 * and a vertical fling in a right-hand strip steps the zoom between 1 and 3. Screen size is read
 * once, at construction.
 */
package cn.rennerex.rc.gun;

import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.rennerex.rc.cmd.Command;
import cn.rennerex.rc.main.AppContext;
import cn.rennerex.rc.util.ArrayUtil;
import cn.rennerex.rc.util.CommandUtil;
import cn.rennerex.rc.util.NumberUtil;
import cn.rennerex.rc.util.ToastUtil;

public class PlayGunOnGestureListener implements GestureDetector.OnGestureListener {

    private static final float CAM_ZOOM_MAX_FACTOR = 3.0F;
    /**
     * Kept across flings, between 1.0 and CAM_ZOOM_MAX_FACTOR.
     */
    private float camZoomFactor = 1.0f;
    private int screenWidth;
    private int screenHeight;

    public PlayGunOnGestureListener() {
        int[] size = AppContext.getScreenSize();
        screenWidth = size[0];
        screenHeight = size[1];
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // X and Y each become 4 bytes, X first, as the focus command's data.
        byte[] xData = NumberUtil.toBytes(motionEvent.getX(),4);
        byte[] yData = NumberUtil.toBytes(motionEvent.getY(),4);
        byte[] data = ArrayUtil.merge(xData,yData);
        CommandUtil.executeCommand(Command.CAMERA_FOCUS,data);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    // A vertical fling inside the zoom area changes the camera zoom in 0.5 steps
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float startRawX = e1.getRawX();
        float startRawY = e1.getRawY();
        float endX = e2.getX();
        float endY = e2.getY();

        // Start uses raw screen coordinates, end uses view coordinates; with screenHeight 1080 and
        // screenWidth 1920 both need X above 880 and Y below 1280.
        if (startRawX > (screenHeight - 200) && startRawY < (screenWidth * 2 / 3) && endX > (screenHeight - 200) && endY < (screenWidth * 2 / 3)) {
            if (startRawY > endY) {
                camZoomFactor += 0.5;
                if (camZoomFactor > CAM_ZOOM_MAX_FACTOR) {
                    camZoomFactor = CAM_ZOOM_MAX_FACTOR;
                }
            } else {
                camZoomFactor -= 0.5;
                if (camZoomFactor < 1.0f) {
                    camZoomFactor = 1.0f;
                }
            }
            // Sent in tenths: 1.5 becomes 15 and the cap 3.0 becomes 30; a fling at a bound
            // resends the same value.
            CommandUtil.executeCommand(Command.CAMERA_ZOOM, (int) (camZoomFactor * 10));
            ToastUtil.showToast(AppContext.getInstance(), camZoomFactor + "倍");
            return true;
        }
        return false;
    }
}
