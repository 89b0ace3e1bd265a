/*
 * Stand-in for the NorroVia module framework's (the host's) ULIApplication: the Application
 * callbacks the host forwards to a module's application part.
 */
package cn.norrovia.base.myinterface;

import android.content.Context;
import android.content.res.Configuration;

public interface ULIApplication {
    void onFakeCreate();

    void onFakeAttachBaseContext(Context base);

    void onFakeConfigurationChanged(Configuration newConfig);

    void onFakeLowMemory();
}
