/*
 * Checks SogouWebViewActivity on its own: the cookies and Referer header it sets before loading a
 * page, and the H5 object it gives scripts as "android". That object answers status, download,
 * install and open calls. The tests also cover how the WebViewClient routes links and pay-result
 * URLs, and the header title rule in landscape. Each test starts a fresh stub server and modules
 * and clears cookies. The page is opened through actionActivity, or directly from an intent
 * carrying wechat_pay_h5 and an order URL.
 */
package com.evrovan.singlegame.sdk.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.download.DownloadManager;
import com.evrovan.singlegame.sdk.download.DownloadTask;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SogouWebViewActivityTest {
    private GameSdkServer server;
    private Application app;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
        ULEventDispatcher.getInstance().eventsMap.clear();
        app = GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        // Cookies are cleared after startup so that each test sees only the cookies the page
        // itself writes.
        CookieManager.getInstance().removeAllCookie();
        game = GameHostExample.gameActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SogouWebViewActivity started() {
        // The intent started by actionActivity is read from the application's queue and then built
        // into a live activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SogouWebViewActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(BaseActivity.getResIdByName(a, "sogou_game_sdk_agree_webview")));
    }

    /**
     * Polls at most 500 rounds of idling the looper and sleeping 20 ms, then asserts a final
     * check.
     */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void cookiesHoldTheRegisteredUidAndToken() {
        SogouWebViewActivity.actionActivity(game, server.getUrl() + "/page.html");
        SogouWebViewActivity a = started();
        Map<String, String> c = new HashMap<String, String>();
        // Splits the cookie string on semicolons and each pair on its first equals sign only, so a
        // value that contains = stays whole.
        for (String kv : CookieManager.getInstance().getCookie(SogouWebViewActivity.COOKIE_DOMAIN).split(";")) {
            c.put(kv.trim().split("=", 2)[0], kv.trim().split("=", 2)[1]);
        }
        String deviceId = GameUtil.getDeviceId(app), uid = GameSdkServer.uidFor(deviceId);
        assertEquals(deviceId, c.get("SGSY_DEVICE_ID"));
        assertEquals("1001", c.get("SGSY_DJSDK_GID"));
        assertEquals(uid, c.get("SGSY_DJSDK_UID"));
        // The token must equal getSig over the other three cookies as name=value strings, which
        // the TreeSet passes in sorted order.
        assertEquals(GameUtil.getSig(new TreeSet<String>(Arrays.asList("SGSY_DEVICE_ID=" + deviceId,
                "SGSY_DJSDK_GID=1001", "SGSY_DJSDK_UID=" + uid))), c.get("SGSY_DJSDK_TOKEN"));
        ShadowWebView web = web(a);
        assertEquals(server.getUrl() + "/page.html", web.getLastLoadedUrl());
        assertEquals("http://gamesdk.game.example", web.getLastAdditionalHttpHeaders().get("Referer"));
        // The object registered as "android" must report the same uid and device id as the
        // cookies.
        SogouWebViewActivity.H5 h5 = (SogouWebViewActivity.H5) web.getJavascriptInterface("android");
        assertEquals(uid, h5.getUid());
        assertEquals(deviceId, h5.getDeviceId());
    }

    @Test
    public void bridgeDownloadsTheServersFileAndReportsItsState() throws Exception {
        // Deleting the file first stops an APK from an earlier run from making g7 look downloaded.
        File apk = new File(Constants.SAVE_APK + "g7.apk");
        apk.delete();
        SogouWebViewActivity.actionActivity(game, server.getUrl() + "/page.html", "游戏");
        ShadowWebView web = web(started());
        final SogouWebViewActivity.H5 h5 = (SogouWebViewActivity.H5) web.getJavascriptInterface("android");
        // initDlStatus answers appId:status:progress for each comma-separated appId. Unknown
        // appIds read 0:0.
        assertEquals("g7:0:0;x:0:0", h5.initDlStatus("g7,x"));
        // The URL names another host, yet the saved file must match the server's bytes for g7.
        h5.download("g7", "G7", server.getUrl() + "/icon.png", "rpg", "64K", "com.example.g7",
                "http://g.game.example/download/g7.apk");
        // Done means status 6 at progress 100.0, and the page has been called with
        // updateDlStatus('261','g7').
        await(() -> "g7:6:100.0".equals(h5.initDlStatus("g7"))
                && "javascript:updateDlStatus('261','g7')".equals(web.getLastLoadedUrl()));
        assertArrayEquals(GameSdkServer.apkBytes("g7"), Files.readAllBytes(apk.toPath()));
        assertEquals("100.0", h5.getDownloadProgress("g7"));
        h5.installApk("g7");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
        // Adding a launcher activity for com.example.g7 makes the status read 7 and gives openApp
        // an activity to start.
        ComponentName main = new ComponentName("com.example.g7", "com.example.g7.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertEquals("g7:7:100.0", h5.initDlStatus("g7"));
        h5.openApp("g7");
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // With both the file and the package gone, the status falls back to 0:0.
        apk.delete();
        shadowOf(app.getPackageManager()).deletePackage("com.example.g7");
        assertEquals("g7:0:0", h5.initDlStatus("g7"));

        // Chunks slowed to 100 ms keep g8 downloading long enough to pause it.
        server.setDownloadChunkDelay(100);
        h5.download("g8", "G8", "", "rpg", "64K", "com.example.g8", server.getUrl() + "/download/g8.apk");
        await(() -> h5.initDlStatus("g8").startsWith("g8:257:"));
        // The status changes as soon as pauseDl returns, but the page's updateDlStatus call
        // appears only after the looper runs.
        h5.pauseDl("g8");
        assertTrue(h5.initDlStatus("g8").startsWith("g8:259:"));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:updateDlStatus('259','g8')", web.getLastLoadedUrl());
    }

    private SogouWebViewActivity h5Pay() {
        Intent intent = new Intent(game, SogouWebViewActivity.class).putExtra("wechat_pay_h5", true)
                .putExtra("surl", server.getUrl() + "/h5pay.html?orderId=o1").putExtra("title", "微信支付");
        return Robolectric.buildActivity(SogouWebViewActivity.class, intent).setup().get();
    }

    private static boolean click(Activity a, String url) {
        WebView view = (WebView) a.findViewById(BaseActivity.getResIdByName(a, "sogou_game_sdk_agree_webview"));
        // Appends ?orderId=o1 to every URL and returns true when the client takes the link over
        // instead of letting the WebView load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url + "?orderId=o1");
    }

    @Test
    public void linksToOtherHostsOpenInTheBrowser() {
        SogouWebViewActivity a = h5Pay();
        // Links to the server's own host load in place. Links to other hosts go out as an
        // ACTION_VIEW intent, and the page stays open.
        assertFalse(click(a, server.getUrl() + "/page.html"));
        assertTrue(click(a, "https://other.example/page.html"));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page.html?orderId=o1", browser.getDataString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void h5PayCloseUrlEndsThePageWithOk() throws Exception {
        String formal = "http://g.game.example/order/wallet/result.html", dev = "http://dev.g.game.example/order/wallet/result.html";
        SogouWebViewActivity a = h5Pay();
        // Outside develop mode, only the formal result URL closes the page with RESULT_OK; the dev
        // URL loads normally.
        assertFalse(click(a, dev));
        assertFalse(a.isFinishing());
        assertTrue(click(a, formal));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        a = h5Pay();
        // A weixin: URL is started for a result, and a canceled answer ends the page with
        // RESULT_CANCELED.
        assertTrue(click(a, "weixin://wap/pay"));
        Intent wallet = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(wallet, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        // Rebuilding the platform with developMode(true) reverses the rule, so now only the dev
        // result URL closes the page.
        SogouGamePlatform.getInstance(new SogouGamePlatform.Builder().appKey(GameHostExample.APP_KEY)
                .appName("Example Game").attachContext(app).developMode(true).build());
        a = h5Pay();
        assertFalse(click(a, formal));
        assertTrue(click(a, dev));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void titleRuleAndBackButtonInLandscape() {
        // Both runs are in landscape and first show the given header. A page title arriving later
        // changes the header only when fixed is false, and then to a default text rather than to
        // the page's title.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(BaseActivity.isLandscape());
        for (boolean fixed : new boolean[]{false, true}) {
            SogouWebViewActivity.actionActivity(game, server.getUrl() + "/page.html", "抽奖", fixed);
            SogouWebViewActivity a = started();
            TextView head = (TextView) a.findViewById(BaseActivity.getResIdByName(a, "sogou_game_sdk_logo_text"));
            assertEquals("抽奖", head.getText().toString());
            WebView view = (WebView) a.findViewById(BaseActivity.getResIdByName(a, "sogou_game_sdk_agree_webview"));
            shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Stand-in page");
            ShadowLooper.idleMainLooper();
            assertEquals(fixed ? "抽奖" : "搜狗游戏", head.getText().toString());
            a.findViewById(BaseActivity.getResIdByName(a, "sogou_game_sdk_back_img_button")).performClick();
            assertTrue(a.isFinishing());
        }
    }
}
