/*
 * Stand-in for the NorroVia module framework's (the host's) ULILifeCycle: the game Activity's
 * lifecycle callbacks the host forwards to a module.
 */
package cn.norrovia.base.myinterface;

import android.content.Intent;
import android.content.res.Configuration;

public interface ULILifeCycle {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onConfigurationChanged(Configuration configuration);

    void onNewIntent(Intent intent);

    void onAttachedToWindow();
}
