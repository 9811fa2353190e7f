/*
 * Keeps one static screen wake lock, acquiring a bright-screen lock on demand and releasing it
 * later. It gets the power service through the Context that TrainTicketApp stores in StringUtils.
 */
package ticket.rob.core;

import android.content.Context;
import android.os.PowerManager;

import ticket.rob.core.util.StringUtils;

public class ScreenWakeHelper {
    private static PowerManager.WakeLock wakeLock;

    /** 1 keeps the screen on (acquires the wake lock when not held), 0 releases it. */
    public static void setWakeState(int state) {
        // A lock that is already held is left alone, so calling with 1 twice still leaves a single
        // lock; any state other than 0 or 1 does nothing.
        if (state == 1 && (wakeLock == null || !wakeLock.isHeld())) {
            PowerManager powerManager = (PowerManager) StringUtils.context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "trainticket:buy");
            wakeLock.acquire();
        } else if (state == 0 && wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
