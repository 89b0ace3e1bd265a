/*
 * Robolectric tests of the exit dialog that the game's exit call opens. A local GameSdkServer
 * supplies the recommended games, and packages registered with the shadow package manager count as
 * installed. The tests check which rows are listed, when the empty text shows, and what the yes,
 * no and row clicks do. setUp runs in a fixed order: start the server, clear the shared
 * ULEventDispatcher singleton's listeners, start the modules against the server URL, create the
 * game activity, then listen for eventExitGameResult. The public static helpers exitDialog, view
 * and rows are also used by DownloadManagerTest.
 */
package com.evrovan.singlegame.sdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;
import cn.norrovia.module.sdk.ULSougou;

import com.eclipsesource.json.JsonObject;
import com.evrovan.singlegame.sdk.activity.SogouWebViewActivity;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.evrovan.singlegame.sdk.SogouGamePlatformTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {
    private GameSdkServer server;
    /**
     * Holds each eventExitGameResult payload as JSON text, in arrival order; tests compare its
     * toString.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
        // The dispatcher is a singleton, so this clears listeners added by earlier tests and keeps
        // them from also firing.
        ULEventDispatcher.getInstance().eventsMap.clear();
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        GameHostExample.gameActivity();
        ULEventDispatcher.getInstance().addEventListener("eventExitGameResult", 0, e -> events.add(e.data.toString()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public static View view(Object in, String id) {
        // Accepts a Dialog, searched from its window's decor view, or a View; any other object
        // fails the cast. Ids are looked up by resource name in the app's package, and an unknown
        // name gives id 0 from getIdentifier.
        View v = in instanceof Dialog ? ((Dialog) in).getWindow().getDecorView() : (View) in;
        return v.findViewById(v.getResources().getIdentifier(id, "id", v.getContext().getPackageName()));
    }

    /** The game's exit call, as the game makes it; returns the exit dialog once its list is in. */
    public static ExitDialog exitDialog() throws Exception {
        ULSougou sougou = new ULSougou();
        sougou.onInitModule();
        sougou.onExitGame(new JsonObject().add("from", "test"));
        // The list comes from the server off the main thread, so this polls until the latest
        // dialog is an ExitDialog that has either rows or a visible empty text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExitDialog && (rows(ShadowDialog.getLatestDialog()).getChildCount() > 0
                || view(ShadowDialog.getLatestDialog(), "sogou_game_sdk_exit_tv_empty").getVisibility() == View.VISIBLE));
        return (ExitDialog) ShadowDialog.getLatestDialog();
    }

    public static ViewGroup rows(Object dialog) {
        return (ViewGroup) view(dialog, "sogou_game_sdk_ll_recom_game");
    }

    /**
     * Only VISIBLE rows are counted, so a row the dialog keeps hidden is not listed.
     */
    private static List<String> names(ViewGroup rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
                names.add(((TextView) view(rows.getChildAt(i), "sogou_game_sdk_tv_name")).getText().toString());
            }
        }
        return names;
    }

    /**
     * A bare PackageInfo with only its package name is enough for the shadow package manager to
     * report the package as installed.
     */
    private static void install(String... packages) {
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void exitListsRecommendedGamesLessInstalledAndYesReachesTheGame() throws Exception {
        install("com.example.standin.game1002");
        ExitDialog dialog = exitDialog();
        assertEquals("[星际消消乐, 三国棋局]", names(rows(dialog)).toString());
        assertEquals(View.GONE, view(dialog, "sogou_game_sdk_exit_tv_empty").getVisibility());
        view(dialog, "sogou_game_sdk_ads_yes").performClick();
        // Runs the work posted to the main thread, so the dismissal and the event have happened
        // before the asserts.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // One exitConfirm event whose params echo the {"from":"test"} object that exitDialog
        // passed to onExitGame.
        assertEquals("[{\"state\":\"exitConfirm\",\"params\":{\"from\":\"test\"}}]", events.toString());
    }

    @Test
    public void allInstalledShowsTheEmptyText() throws Exception {
        install("com.example.standin.game1001", "com.example.standin.game1002", "com.example.standin.game1003");
        ExitDialog dialog = exitDialog();
        assertEquals(View.VISIBLE, view(dialog, "sogou_game_sdk_exit_tv_empty").getVisibility());
        // When all three games are installed, no row is left to show. No click closes the dialog
        // here, so the test dismisses it.
        dialog.dismiss();
    }

    @Test
    public void type3RowOpensTheWebViewAndNoShowsMoreGames() throws Exception {
        install("com.example.standin.game1004");
        ExitDialog dialog = exitDialog();
        // With game1004 installed, child 2 is the row for appId 1003, as the expected surl shows.
        // Clicking it starts SogouWebViewActivity on the server's page for that id.
        rows(dialog).getChildAt(2).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SogouWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.getUrl() + "/page.html?appId=1003", web.getStringExtra("surl"));
        // The no button closes the exit dialog and opens an AlertDialog of more games instead. No
        // exit result is sent, so events stays empty.
        view(dialog, "sogou_game_sdk_ads_no").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("更多游戏", shadowOf(more).getTitle().toString());
        // The rows are the first child of the AlertDialog's custom view.
        assertEquals("[星际消消乐, 赛车狂飙, 三国棋局, 钓鱼达人]", names((ViewGroup) ((ViewGroup) shadowOf(more).getView()).getChildAt(0)).toString());
        assertFalse(dialog.isShowing());
        assertTrue(events.isEmpty());
    }
}
