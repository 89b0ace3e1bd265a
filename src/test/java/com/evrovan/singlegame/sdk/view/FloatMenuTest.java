/*
 * Tests of the floating menu icon that ULSougou adds to the window manager on resume. A tap
 * toggles its entries, and the lottery entry opens the web view activity on the server's page.
 * Pause removes the icon and sends pv reports, and dragging stores the position in the float_menu
 * preferences, where a new menu reads it. A hide channel of "1" in the server config keeps the
 * icon from showing. Each test starts the modules itself, because hideChannelOneShowsNothing must
 * set up the server before startModules fetches the config.
 */
package com.evrovan.singlegame.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;
import cn.norrovia.module.sdk.ULSougou;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.activity.SogouWebViewActivity;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {
    private GameSdkServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        ULEventDispatcher.getInstance().eventsMap.clear();
        // This static is reset before each test, so every test starts with it false.
        Constants.Keys.IS_BARSHOW = false;
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ULSougou resumedGame() throws Exception {
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        game = GameHostExample.gameActivity();
        ULSougou sougou = new ULSougou();
        sougou.onInitModule();
        sougou.onResume();
        // Runs the work posted by onResume, so the icon has been added before the test looks for
        // it.
        ShadowLooper.idleMainLooper();
        return sougou;
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each time (about 10 s). It
     * returns the final check so callers can assert the result.
     */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return condition.call();
    }

    /**
     * True when any pv report the server has received carries this module value.
     */
    private boolean pv(String module) {
        for (Map<String, String> pv : server.getPvReports()) {
            if (module.equals(pv.get("module"))) return true;
        }
        return false;
    }

    /**
     * Looks through the views held by Robolectric's window manager shadow ("window" is the window
     * service name). It returns null while no icon has been added.
     */
    private static FloatMenuIcon icon() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService("window"))).getViews()) {
            if (view instanceof FloatMenuIcon) return (FloatMenuIcon) view;
        }
        return null;
    }

    /**
     * Depth-first search for a TextView with exactly this text, also searching inside nested
     * groups.
     */
    private static TextView entry(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) return (TextView) child;
            if (child instanceof ViewGroup && entry((ViewGroup) child, text) != null) return entry((ViewGroup) child, text);
        }
        return null;
    }

    /**
     * Sends a synthetic event at (x, y), then idles so handlers posted by the view run before the
     * next step.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A down and an up at the same point with no move in between, so it counts as a tap, not a
     * drag.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    @Test
    public void resumeShowsIconTapsToggleLotteryBarPauseRemoves() throws Exception {
        ULSougou sougou = resumedGame();
        assertTrue(GameHostExample.floatMenuShown());
        // The lottery entry needs its URL bean from the server, so the test waits for that bean as
        // well as the show report.
        assertTrue(waitFor(() -> pv("xfcd_show") && icon().getLotteryUrlBean() != null));
        final TextView lottery = entry(icon(), "抽奖");
        // The first tap opens the entries, the second closes them, and the third reopens them so
        // the lottery entry can be clicked.
        tap(icon());
        assertTrue(lottery.isShown());
        tap(icon());
        assertFalse(lottery.isShown());
        tap(icon());
        lottery.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SogouWebViewActivity.class.getName(), started.getComponent().getClassName());
        // Builds the started activity from its Intent to check which URL its WebView loads.
        Activity web = Robolectric.buildActivity(SogouWebViewActivity.class, started).setup().get();
        WebView view = web.findViewById(web.getResources().getIdentifier("sogou_game_sdk_agree_webview", "id", web.getPackageName()));
        assertEquals(server.getUrl() + "/page.html?from=lottery", shadowOf(view).getLastLoadedUrl());

        sougou.onPause();
        assertFalse(GameHostExample.floatMenuShown());
        assertTrue(waitFor(() -> pv("xfcd_hide") && pv("activity_pause")));
    }

    @Test
    public void dragSavesPositionAndNewMenuStartsThere() throws Exception {
        ULSougou sougou = resumedGame();
        FloatMenuIcon icon = icon();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        // Chooses dy so that params.y + dy equals x; e.g. with params.y at 100, dy is -40 and the
        // move goes from (10,200) to (70,160). Both stored coordinates are then expected to be 60.
        int x = 60, dy = x - params.y; // lands where x == y
        touch(icon, MotionEvent.ACTION_DOWN, 10, 200);
        touch(icon, MotionEvent.ACTION_MOVE, 10 + x, 200 + dy);
        touch(icon, MotionEvent.ACTION_UP, 10 + x, 200 + dy);
        assertEquals(x, game.getSharedPreferences("float_menu", 0).getInt("position_x", -1));
        assertEquals(x, game.getSharedPreferences("float_menu", 0).getInt("position_y", -1));

        // After pause, a fresh ULSougou must place its icon at the saved position on resume.
        sougou.onPause();
        ULSougou again = new ULSougou();
        again.onInitModule();
        again.onResume();
        params = (WindowManager.LayoutParams) icon().getLayoutParams();
        assertEquals(x, params.x);
        assertEquals(x, params.y);
    }

    @Test
    public void hideChannelOneShowsNothing() throws Exception {
        // Set before startModules, so the config fetched at start carries the hide channel. The
        // wait below ensures the value is present before resume.
        server.setMenuHideChannel("1");
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        assertTrue(waitFor(() -> SogouGamePlatform.getInstance().getHideChannels() != null));
        GameHostExample.gameActivity();
        ULSougou sougou = new ULSougou();
        sougou.onInitModule();
        sougou.onResume();
        // Gives any delayed show time to run before asserting that nothing appeared.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(GameHostExample.floatMenuShown());
        assertFalse(pv("xfcd_show"));
    }
}
