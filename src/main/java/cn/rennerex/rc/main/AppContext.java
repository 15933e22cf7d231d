/*
 * The Application subclass, created before any other component. onCreate stores the instance read
 * by the static getters, fills missing settings from the asset and creates the sound player. It
 * registers the shared receiver for socket data, socket events and http_error broadcasts for the
 * whole process, and tracks the activity most recently created or resumed. The room, robot, device
 * and opponent values live in static fields and start over with each process, while the player id
 * and mobile are read from settings.
 */
package cn.rennerex.rc.main;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.rennerex.rc.agora.RtcEngineEventHandler;
import cn.rennerex.rc.ble.BluetoothService;
import cn.rennerex.rc.socket.SocketCommService;
import cn.rennerex.rc.util.CommonUtil;
import cn.rennerex.rc.util.IOUtils;
import cn.rennerex.rc.util.SettingsUtil;
import cn.rennerex.rc.util.SoundPlayer;

import io.agora.rtc.RtcEngine;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The application: holds the ids of the current player, room and robot, the shared receivers,
 * the RTC engine and the sound player. Settings missing on first start are taken from
 * assets/default_settings.properties.
 */
public class AppContext extends Application {

    private static AppContext instance;
    /**
     * Starts as an empty string rather than null, so code that compares or concatenates before a
     * robot is chosen never meets null.
     */
    private static String robotId = "";
    private static String roomId = "";
    private static String deviceId;
    private static String opponentName;
    private static BluetoothService bluetoothService;
    private static SoundPlayer soundPlayer;
    private static Activity currentActivity;
    private static final Map<String, Object> attributes = new HashMap<>();

    private final CommonBroadcastReceiver broadcastReceiver = new CommonBroadcastReceiver();
    private final RtcEngineEventHandler rtcEngineEventHandler = new RtcEngineEventHandler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance works for everything that runs after it.
        instance = this;
        loadDefaultSettings();
        soundPlayer = new SoundPlayer(this);

        IntentFilter socketFilter = new IntentFilter(SocketCommService.ACTION_DATA_AVAILABLE);
        socketFilter.addAction(SocketCommService.ACTION_SOCKET_EVENT);
        socketFilter.addAction("http_error");
        // Registered on the application and never unregistered, so it receives these broadcasts
        // for the life of the process.
        registerReceiver(broadcastReceiver, socketFilter);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resuming also sets it, so returning to an earlier screen makes that screen
                // current again.
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the current one, so destroying a
                // background screen keeps the foreground one.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    private void loadDefaultSettings() {
        InputStream input = null;
        try {
            input = getAssets().open("default_settings.properties");
            Properties defaults = new Properties();
            defaults.load(input);
            for (String key : defaults.stringPropertyNames()) {
                // Keys already saved are left alone, so saved values survive restarts; only first
                // start or newly added keys take defaults.
                if (!SettingsUtil.contains(key)) {
                    String value = defaults.getProperty(key);
                    // One to nine digits are stored as an int, which nine digits always fit in;
                    // "8080" becomes 8080, while "-1", "1.5" or a ten-digit value stay strings.
                    if (value.matches("\\d{1,9}")) {
                        SettingsUtil.saveIntValue(key, Integer.parseInt(value));
                    } else {
                        SettingsUtil.saveValue(key, value);
                    }
                }
            }
        } catch (Exception e) {
            // Unreadable defaults abort the app's start instead of leaving settings half filled.
            throw new IllegalStateException("default settings can not be read", e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static CommonBroadcastReceiver getBroadcastReceiver() {
        // Valid only after onCreate has set instance.
        return instance.broadcastReceiver;
    }

    /**
     * The engine is made on first use, and again after RtcEngine.destroy().
     */
    public static RtcEngine getRtcEngine() {
        // Every caller passes this application's single event handler, so engine events reach
        // RtcEngineEventHandler whichever screen asked for the engine.
        return RtcEngine.create(instance, SettingsUtil.getValue("rtc_app_id"), instance.rtcEngineEventHandler);
    }

    public static SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static int[] getScreenSize() {
        return CommonUtil.getScreenSize(instance);
    }

    public static String getPlayerId() {
        return SettingsUtil.getValue("player_id");
    }

    public static String getPlayerMobile() {
        return SettingsUtil.getValue("mobile");
    }

    public static String getRobotId() {
        return robotId;
    }

    public static void setRobotId(String robotId) {
        AppContext.robotId = robotId;
    }

    public static String getRoomId() {
        return roomId;
    }

    public static void setRoomId(String roomId) {
        AppContext.roomId = roomId;
    }

    public static void setDeviceId(String deviceId) {
        AppContext.deviceId = deviceId;
    }

    public static void setOpponentName(String opponentName) {
        AppContext.opponentName = opponentName;
    }

    public static BluetoothService getBluetoothService() {
        return bluetoothService;
    }

    public static void setBluetoothService(BluetoothService bluetoothService) {
        AppContext.bluetoothService = bluetoothService;
    }

    public static void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
