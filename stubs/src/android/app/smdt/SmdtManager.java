package android.app.smdt;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the board maker's system API (a device: not rebuilt here).
 * Each call only logs what it was asked (tag SmdtManager), so a run shows it; nothing reboots.
 */
public class SmdtManager {

    private static final String TAG = "SmdtManager";

    public static SmdtManager create(Context context) {
        return new SmdtManager();
    }

    public void smdtReboot(String reason) {
        Log.i(TAG, "smdtReboot(" + reason + ")");
    }

    public int smdtSetPowerOnOff(char offHour, char offMinute, char onHour, char onMinute, char mode) {
        Log.i(TAG, "smdtSetPowerOnOff(" + (int) offHour + ", " + (int) offMinute + ", "
                + (int) onHour + ", " + (int) onMinute + ", " + (int) mode + ")");
        return 0;
    }

    public int smdtSetTimingSwitchMachine(String offTime, String onTime, String enable) {
        Log.i(TAG, "smdtSetTimingSwitchMachine(" + offTime + ", " + onTime + ", " + enable + ")");
        return 0;
    }

    public void shutDown() {
        Log.i(TAG, "shutDown()");
    }
}
