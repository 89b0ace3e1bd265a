/*
 * Starts the modules against a fresh stub GameSdkServer in each test and checks what
 * SogouGamePlatform and its helpers do. This covers signed registration and config requests,
 * page-view reports, resumed downloads, the silent-download filter, hidden menu and payment
 * channels, double release and a refused registration. Event listeners are cleared before each
 * test so that listeners from an earlier test cannot fire. waitFor and game are public and static
 * because SogouPayActivityTest reuses them.
 */
package com.evrovan.singlegame.sdk;

import android.app.Application;
import android.content.pm.PackageInfo;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;
import cn.norrovia.module.application.ApplicationULSougou;
import cn.norrovia.module.sdk.ULSougou;

import com.evrovan.singlegame.sdk.bean.GameBean;
import com.evrovan.singlegame.sdk.download.DownloadManager;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SogouGamePlatformTest {
    private GameSdkServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
        ULEventDispatcher.getInstance().eventsMap.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, so it waits
     * roughly ten seconds at most. The last check is asserted, so a timeout fails the test.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * True when some server log line starts with the given method and path and also carries an
     * apiToken parameter.
     */
    private boolean logged(String start) {
        for (String line : server.getLog()) {
            if (line.startsWith(start) && line.contains("apiToken=")) return true;
        }
        return false;
    }

    /**
     * Counts the page-view reports the server received for one module name.
     */
    private int pv(String module) {
        int n = 0;
        for (Map<String, String> report : server.getPvReports()) {
            if (module.equals(report.get("module"))) n++;
        }
        return n;
    }

    public static GameBean game(String appId, String pkg) {
        GameBean g = new GameBean();
        g.appId = appId;
        g.packageName = pkg;
        // The URL is built from the appId, so appId 1004 gives a path ending in /1004.apk.
        g.downloadUrl = "http://gamesdk.example/download/" + appId + ".apk";
        return g;
    }

    @Test
    public void startRegistersSignedReportsOnceAndResumesDownloads() throws Exception {
        // Slows the server's file chunks so that the 1004 download is still running when it is
        // paused below.
        server.setDownloadChunkDelay(40);
        Application app = GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        assertTrue(ApplicationULSougou.isInit);
        assertEquals(GameSdkServer.uidFor(GameUtil.getDeviceId(app)), GameUtil.getSingleGameDeviceInfo(app).getUid());
        // Waits for both registration calls, the config and preheat requests, exactly one
        // number_of_activities report, and a download task for appId 1006.
        waitFor(() -> logged("POST /api/dj/v1/device/register?|") && logged("POST /api/dj/device/registerBySource?|") && logged("GET /api/dj/v1/app/config?")
                && logged("GET /api/dj/v1/preheat/get?") && pv("number_of_activities") == 1
                && DownloadManager.getInstance().getTaskByAppId("1006") != null);
        assertEquals(1, pv("user_activation"));
        DownloadManager dm = DownloadManager.getInstance();
        GameBean g = game("1004", "com.example.standin.game1004");
        dm.addTask(g, false);
        waitFor(() -> dm.getTaskByAppId("1004").status == DownloadManager.STATUS_DOWNLOADING);
        dm.pause(g);

        // A new server stands in for a second app start. On it, user_activation is reported once
        // and number_of_activities not at all. The paused 1004 task must then finish with a file
        // of exactly APK_SIZE bytes.
        server.stop();
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        waitFor(() -> pv("user_activation") == 1 && logged("GET /api/dj/v1/preheat/get?"));
        // Leaves time for any late number_of_activities report to arrive before asserting that
        // there is none.
        Thread.sleep(300);
        assertEquals(0, pv("number_of_activities"));
        waitFor(() -> dm.getTaskByAppId("1004").status == DownloadManager.STATUS_FINISHED);
        assertEquals(GameSdkServer.APK_SIZE, new File(dm.getTaskByAppId("1004").path).length());
    }

    @Test
    public void silentDownloadSkipsInstalledGames() throws Exception {
        Application app = GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        GameUtil.silentDownloadIfNecessary(app, Arrays.asList(game("x1", "com.example.installed"), game("x2", "com.example.x2")));
        assertNull(DownloadManager.getInstance().getTaskByAppId("x1"));
        assertNotNull(DownloadManager.getInstance().getTaskByAppId("x2"));
    }

    @Test
    public void menuHideChannelOneKeepsTheFloatMenuHidden() throws Exception {
        server.setMenuHideChannel("1");
        server.setPaymentHideChannel("16");
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        GameHostExample.gameActivity();
        // onResume runs once before and once after the hide channels arrive. With menu hide
        // channel 1, the float menu must stay hidden.
        ULSougou sougou = new ULSougou();
        sougou.onInitModule();
        sougou.onResume();
        waitFor(() -> SogouGamePlatform.getInstance().getHideChannels() != null);
        sougou.onResume();
        ShadowLooper.idleMainLooper();
        assertFalse(GameHostExample.floatMenuShown());
        assertEquals("16", SogouGamePlatform.getInstance().getGameConfig().getHideChannel());
    }

    @Test
    public void releaseTwiceLeavesNoInstance() throws Exception {
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        SogouGamePlatform.release();
        SogouGamePlatform.release();
        assertNull(SogouGamePlatform.getInstance());
    }

    @Test
    public void registrationRefusedGivesInitFailWithItsCode() throws Exception {
        server.setRegisterCode(1);
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        assertFalse(ApplicationULSougou.isInit);
        // The second log line under the ApplicationULSougou tag must carry the refused
        // registration's code.
        String last = ShadowLog.getLogsForTag("ApplicationULSougou").get(1).msg;
        assertTrue(last, last.contains("errorCode = 1;"));
    }
}
