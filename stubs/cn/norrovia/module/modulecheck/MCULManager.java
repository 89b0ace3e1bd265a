/*
 * Stand-in for the NorroVia module framework's (the host's) MCULManager: the module-check screen's
 * Activity, which test panels build their views on. The host's part sets sActivity.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;

public class MCULManager {
    public static Activity sActivity;
}
