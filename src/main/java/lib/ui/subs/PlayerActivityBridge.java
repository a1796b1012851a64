/*
 * Holds at most one Player2Activity in a process-wide singleton. Other screens use it to check for
 * a player, finish it, ask about picture-in-picture or get an intent to resume it, without keeping
 * a reference of their own.
 */
package lib.ui.subs;

import android.content.Intent;
import android.os.Build;

import cn.valvonex.player2.Player2Activity;

/**
 * Lets the rest of the app reach the live built-in player (Player2Activity), if there is one.
 * The player registers itself when it is created and leaves when it is destroyed.
 */
public class PlayerActivityBridge {

    private static final PlayerActivityBridge instance = new PlayerActivityBridge();

    private Player2Activity activity;

    public static PlayerActivityBridge getInstance() {
        return instance;
    }

    public void attach(Player2Activity player) {
        activity = player;
    }

    public void detach(Player2Activity player) {
        // The player is compared by identity, so if a newer player attached before the old one is
        // destroyed, the newer one stays registered.
        if (activity == player) {
            activity = null;
        }
    }

    public boolean isActivityAlive() {
        return activity != null;
    }

    public void finishPlayer() {
        if (activity != null) {
            activity.finish();
        }
    }

    public boolean isInPipMode() {
        // isInPictureInPictureMode exists from API 24 (N) on, so older devices always report
        // false.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && activity.isInPictureInPictureMode();
    }

    /**
     * An intent that plays again what the live player plays, from where it is now; null when no
     * player is alive.
     */
    public Intent getActivityIntent() {
        return activity != null ? activity.getResumeIntent() : null;
    }
}
