/*
 * Stand-in for the NorroVia module framework's (the host's) ULApplication: the host keeps the game's
 * Application here and modules read it through getMApplication(). The host's part sets it.
 */
package cn.norrovia.base;

import android.app.Application;

public class ULApplication {
    private static Application mApplication;

    /** The game's Application, or null before the host has set it. */
    public static Application getMApplication() {
        return mApplication;
    }

    /** Called by the host's part when the game's Application is created. */
    public static void setMApplication(Application application) {
        mApplication = application;
    }
}
