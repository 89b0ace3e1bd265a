/*
 * Stand-in for the NorroVia module framework's (the host's) splash Activity: while a splash
 * Activity exists it is kept in the static splashActivity, so native ads go over it instead of the
 * game Activity. The host's part may also set the field directly.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.os.Bundle;

public class ULSplashActivity extends Activity {
    public static Activity splashActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (splashActivity == this) {
            splashActivity = null;
        }
        super.onDestroy();
    }
}
