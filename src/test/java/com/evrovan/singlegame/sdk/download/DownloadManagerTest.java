/*
 * Robolectric tests of DownloadManager, with downloads started the way the exit dialog starts
 * them: a row click, then the positive button of the confirm dialog. The local GameSdkServer
 * serves the APK, and its chunk delay slows the transfer so progress and pausing can be observed.
 * A listener added in setUp records each status change as "appId:status", and row() reads the
 * sdk_download_apk table. Each test compares the file on disk, the order of statuses and the
 * stored row. The asserted sequences are 258, 257, then 261 for a finished download, and 258, 257,
 * 259 after a pause click.
 */
package com.evrovan.singlegame.sdk.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.db.DBHelper;
import com.evrovan.singlegame.sdk.dialog.ExitDialog;
import com.evrovan.singlegame.sdk.listener.OnExitListener;
import com.evrovan.singlegame.sdk.view.ProgressWheel;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.evrovan.singlegame.sdk.dialog.ExitDialogTest.*;
import static com.evrovan.singlegame.sdk.SogouGamePlatformTest.game;
import static com.evrovan.singlegame.sdk.SogouGamePlatformTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Downloads as the exit dialog starts them: a row click, the confirm dialog's yes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private GameSdkServer server;
    private ExitDialog dialog;
    /**
     * Status changes in arrival order, as "appId:status", e.g. "1001:261".
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
        ULEventDispatcher.getInstance().eventsMap.clear();
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        GameHostExample.gameActivity();
        // progress is left empty because the tests read the ProgressWheel views instead.
        DownloadManager.getInstance().addDownloadProgressListener(new DownloadManager.DownloadProgressListener() {
            public void progress(List<DownloadTask> tasks) {
            }

            public void statusChanged(DownloadTask task, int status) {
                statuses.add(task.mGameBean.appId + ":" + status);
            }
        });
        // Every test starts with an exit dialog whose recommended rows are already loaded.
        dialog = exitDialog();
    }

    @After
    public void tearDown() {
        dialog.dismiss();
        server.stop();
    }

    /** The table row: status/endPostion/progress/downloadConfig. */
    private static String row(String appId) {
        // Reads one row as "status/endPostion/progress/downloadConfig", e.g. "261/65536/100.0/0"
        // after a finished download. It returns null when the appId has no row.
        Cursor c = DBHelper.getDbHelper(null).getReadableDatabase().rawQuery(
                "select status, endPostion, progress, downloadConfig from sdk_download_apk where appId=?", new String[]{appId});
        String s = c.moveToFirst() ? c.getInt(0) + "/" + c.getLong(1) + "/" + c.getFloat(2) + "/" + c.getInt(3) : null;
        c.close();
        return s;
    }

    /**
     * Clicks the row, idles so the confirm AlertDialog is shown, then presses its positive button.
     * It returns the row so the caller can find its wheel or click it again.
     */
    private View confirmDownload(int index) {
        View row = rows(dialog).getChildAt(index);
        row.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return row;
    }

    @Test
    public void confirmedDownloadWritesTheServersFileTurnsTheWheelAndInstalls() throws Exception {
        SogouGamePlatform.getInstance().createFloatMenu(GameHostExample.gameActivity(), false); // a second menu
        // With 50 ms per chunk, the wheel passes through at least three distinct progress values,
        // which the wait loop collects in seen.
        server.setDownloadChunkDelay(50);
        ProgressWheel wheel = (ProgressWheel) view(confirmDownload(0), "sogou_game_sdk_progresswheel");
        Set<Integer> seen = new TreeSet<>();
        waitFor(() -> {
            if (wheel.getVisibility() == View.VISIBLE) seen.add(wheel.getProgress());
            return statuses.contains("1001:261");
        });
        // Runs the last main-thread posts so the wheel is hidden before the GONE assert.
        ShadowLooper.idleMainLooper();
        assertTrue(seen.toString(), seen.size() >= 3);
        assertEquals(View.GONE, wheel.getVisibility());
        assertEquals("[1001:258, 1001:257, 1001:261]", statuses.toString());
        File file = new File(Constants.SAVE_APK + "1001.apk");
        assertArrayEquals(GameSdkServer.apkBytes("1001"), Files.readAllBytes(file.toPath()));
        assertEquals("261/65536/100.0/0", row("1001"));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(file.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the start's silent download of the preheat game: kept in the table, never told to listeners
        assertEquals("261/65536/100.0/1", row("1006"));
    }

    /**
     * Dismisses setUp's dialog and opens one exit dialog that is dismissed before its list
     * arrives, then opens a second one. When 1003 is downloaded directly, only the open dialog's
     * wheel may turn; the dismissed one's wheel must never become visible.
     */
    @Test
    public void aDialogClosedBeforeItsListArrivesTakesNoProgress() throws Exception {
        dialog.dismiss();
        // onCompleted does nothing, so an exit result only closes the dialog in this test.
        OnExitListener stay = new OnExitListener(NorroViaManager.getGameActivity()) {
            public void onCompleted() {
            }
        };
        SogouGamePlatform.getInstance().exit(stay);
        ExitDialog early = (ExitDialog) ShadowDialog.getLatestDialog();
        early.dismiss();
        SogouGamePlatform.getInstance().exit(stay);
        dialog = (ExitDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> rows(early).getChildCount() > 0 && rows(dialog).getChildCount() > 0);
        server.setDownloadChunkDelay(50);
        DownloadManager.getInstance().addTask(game("1003", "com.example.standin.game1003"), false);
        View earlyWheel = view(rows(early).getChildAt(2), "sogou_game_sdk_progresswheel");
        View wheel = view(rows(dialog).getChildAt(2), "sogou_game_sdk_progresswheel");
        // The lambda cannot assign locals, so it sets flags in an array. The flags are OR-ed, so
        // any moment of visibility counts.
        boolean[] shown = new boolean[2];
        waitFor(() -> {
            shown[0] |= wheel.getVisibility() == View.VISIBLE;
            shown[1] |= earlyWheel.getVisibility() == View.VISIBLE;
            return statuses.contains("1003:261");
        });
        assertTrue(shown[0]);
        assertFalse(shown[1]);
    }

    @Test
    public void pauseStopsItAndANewStartResumesFromItsTableRow() throws Exception {
        // 100 ms chunks keep the transfer running when the test pauses it after 16384 bytes.
        server.setDownloadChunkDelay(100);
        View row = confirmDownload(1);
        File file = new File(Constants.SAVE_APK + "1002.apk");
        waitFor(() -> file.length() >= 16384);
        // A second click on the same row pauses the download.
        row.performClick();
        ShadowLooper.idleMainLooper();
        // The length is measured after 400 ms and compared again 400 ms later. An unchanged length
        // shows the transfer stopped, not just slowed.
        Thread.sleep(400);
        long paused = file.length();
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        assertEquals(paused, file.length());
        assertTrue(paused < GameSdkServer.APK_SIZE);
        assertEquals("[1002:258, 1002:257, 1002:259]", statuses.toString());
        // The stored row must show status 259 and an endPostion equal to the bytes on disk, e.g.
        // "259/20480/…" for a pause at 20480.
        assertTrue(row("1002"), row("1002").startsWith("259/" + paused + "/"));

        server.setDownloadChunkDelay(0);
        // Resumes unfinished rows. The server must log a Range request from the paused offset
        // (e.g. "bytes=20480-"), and the final file must match the full bytes, so the resumed part
        // was appended at that offset.
        DownloadManager.getInstance().startWhenOpen();
        waitFor(() -> statuses.contains("1002:261"));
        assertTrue(server.getLog().contains("GET /download/1002.apk?| Range: bytes=" + paused + "-"));
        assertArrayEquals(GameSdkServer.apkBytes("1002"), Files.readAllBytes(file.toPath()));
        assertEquals("261/65536/100.0/0", row("1002"));
    }
}
