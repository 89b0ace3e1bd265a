/*
 * Stand-in for the NorroVia module framework's (the host's) NorroViaManager: holds the game's main
 * Activity for the modules. The host's part sets it.
 */
package cn.norrovia.base;

import android.app.Activity;

public class NorroViaManager {
    private static Activity gameActivity;

    /** The game's Activity, or null before the host has set it. */
    public static Activity getGameActivity() {
        return gameActivity;
    }

    /** Called by the host's part with the game's Activity. */
    public static void setGameActivity(Activity activity) {
        gameActivity = activity;
    }
}
