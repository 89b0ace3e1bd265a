/*
 * Singleton that shows at most one exit dialog at a time. quit checks the listener's activity and
 * moves the work onto the main thread. showExitDialog then builds a dialog whose exit hook calls
 * onCompleted. The single dialog reference is the only shared state and is touched only inside
 * showExitDialog.
 */
package com.evrovan.singlegame.sdk.service;

import android.app.Activity;
import android.os.Looper;

import com.evrovan.singlegame.sdk.dialog.ExitDialog;
import com.evrovan.singlegame.sdk.listener.OnExitListener;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.singlegame.sdk.util.SoHandler;
import com.evrovan.singlegame.sdk.util.Validate;

/**
 * 退出：shows the exit dialog (recommended games) on the listener's activity; confirming the exit
 * calls the listener's onCompleted.
 */
public class QuitService {
    private static final String TAG = "QuitService";

    private static QuitService sInstance;

    private ExitDialog mExitDialog;

    private QuitService() {
    }

    public static synchronized QuitService getInstance() {
        if (sInstance == null) {
            sInstance = new QuitService();
        }
        return sInstance;
    }

    /**
     * Shows the exit dialog on the main thread. With no live activity to show it on, the exit is
     * confirmed at once. A dialog already showing is not shown twice.
     */
    public void quit(final OnExitListener listener) {
        Validate.notNull(listener, "OnExitListener");
        final Activity activity = listener.getActivity();
        // A dialog cannot be shown on a missing or finishing activity, so the exit is confirmed
        // straight away rather than leaving the caller waiting.
        if (activity == null || activity.isFinishing()) {
            Logger.e(TAG, "no activity to show the exit dialog on, exit confirmed");
            listener.onCompleted();
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                showExitDialog(activity, listener);
            }
        };
        // Dialogs must be created on the UI thread. On it the dialog shows before quit returns;
        // from any other thread it is posted through SoHandler and appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            SoHandler.getInstance().post(show);
        }
    }

    private void showExitDialog(Activity activity, final OnExitListener listener) {
        // A second quit while the dialog is up is ignored, so the listener passed to that call
        // never gets onCompleted.
        if (mExitDialog != null && mExitDialog.isShowing()) {
            return;
        }
        // Each show builds a new dialog bound to this call's activity and listener, replacing the
        // reference to any dismissed one.
        mExitDialog = new ExitDialog(activity) {
            @Override
            public void exit() {
                listener.onCompleted();
            }
        };
        mExitDialog.show();
    }
}
