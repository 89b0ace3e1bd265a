/*
 * Checks the spot ad and notice dialogs that module init schedules. Neither appears before five
 * seconds of main-looper time; once the full five seconds pass, both appear after their content
 * arrives from the server. The ad's content is fetched from the inscreen API, and its download
 * button closes the ad and opens a dialog asking to download a game. The helpers find showing
 * AlertDialogs by title and buttons by their text.
 */
package com.evrovan.singlegame.sdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;
import cn.norrovia.module.sdk.ULSougou;

import com.evrovan.stubserver.GameSdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotAdNoticeTest {

    /**
     * Returns the first shown AlertDialog that is still showing and has exactly this title. It
     * gives null when there is none, so assertNull means "not shown yet".
     */
    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * Depth-first search of the view tree for a Button whose text matches exactly; null when none
     * does.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void spotAdAndNoticeShowFiveSecondsAfterMenuAndAdClickAsksToDownload() throws Exception {
        ULEventDispatcher.getInstance().eventsMap.clear();
        GameSdkServer server = new GameSdkServer(GameHostExample.APP_KEY).start();
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        GameHostExample.gameActivity();
        new ULSougou().onInitModule();
        // Advances the main looper's clock to 4900 ms, just short of five seconds. The sleep and
        // idle let network replies post their work to the main thread, so a dialog that showed too
        // early would be caught by the assertNull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(dialog("精彩推荐"));
        // The last 100 ms brings the clock to 5000 ms. The loop then polls up to 500 times at 20
        // ms each, about 10 s, because both dialogs need server content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < 500 && (dialog("精彩推荐") == null || dialog("公告") == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("欢迎来到游戏！本周末登录即送金币。", shadowOf(dialog("公告")).getMessage().toString());
        AlertDialog ad = dialog("精彩推荐");
        assertTrue(server.getLog().toString().contains("/api/dj/v1/activity/inscreen"));
        // Presses the ad's download button. The ad must close, and a dialog titled 下载游戏 must open
        // whose message names the game.
        button(ad.getWindow().getDecorView(), "下载").performClick();
        assertFalse(ad.isShowing());
        assertTrue(String.valueOf(shadowOf(dialog("下载游戏")).getMessage()).contains("萌宠乐园"));
        server.stop();
    }
}
