/*
 * Sends the game's eventShowChannelPay event through SogouPayActivity and each payment route, then
 * checks what the game hears back. payEvent restarts the stub server with a given payment hide
 * channel and waits until the platform has read it. It then records each eventPayResult as
 * payId:state, each eventULAccountTask array and each eventShowSougouPayCallBack message in the
 * shared lists. payPage turns the activity the game started into a live SogouPayActivity. Each
 * payment library's setNextResultPaid decides whether the next payment succeeds, and tests clear
 * results between rounds because gameGot expects exactly one.
 */
package com.evrovan.singlegame.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;
import cn.norrovia.module.application.ApplicationULSougou;
import cn.norrovia.module.sdk.ULSougou;

import com.alipay.sdk.app.PayTask;
import com.eclipsesource.json.JsonObject;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.dialog.PayStatusDialog;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.stubserver.GameSdkServer;
import com.ipaynow.wechatpay.plugin.api.WechatPayPlugin;
import com.swiftfintech.pay.activity.PayPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.evrovan.singlegame.sdk.SogouGamePlatformTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game's pay event through SogouPayActivity and each channel route back to the game's pay result. */
@RunWith(RobolectricTestRunner.class)
public class SogouPayActivityTest {
    private GameSdkServer server;
    private Activity game;
    private final List<String> results = new ArrayList<>(), tasks = new ArrayList<>(), messages = new ArrayList<>();

    /** Modules started with this payment hide channel from the server, then the game's pay event. */
    private void payEvent(final String hide, String payId) throws Exception {
        // The hide channel is set before start so that the server answers with it from the first
        // request.
        if (server != null) server.stop();
        server = new GameSdkServer(GameHostExample.APP_KEY);
        server.setPaymentHideChannel(hide);
        server.start();
        ULEventDispatcher d = ULEventDispatcher.getInstance();
        // Listeners left from an earlier round are dropped before the modules start, so each
        // result is recorded only once.
        d.eventsMap.clear();
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        // The pay event is sent only after init is done and the platform's game config carries the
        // requested hide channel.
        waitFor(() -> ApplicationULSougou.isInit && hide.equals(SogouGamePlatform.getInstance().getGameConfig().getHideChannel()));
        game = GameHostExample.gameActivity();
        new ULSougou().onInitModule();
        d.addEventListener("eventPayResult", 0, e -> results.add(((JsonObject) e.data).get("payId").asString()
                + ":" + ((JsonObject) e.data).get("state").asString()));
        d.addEventListener("eventULAccountTask", 0, e -> tasks.add(Arrays.toString((String[]) e.data)));
        d.addEventListener("eventShowSougouPayCallBack", 0, e -> messages.add((String) e.data));
        d.dispatchEventWith("eventShowChannelPay", new JsonObject().add("payId", payId));
        ShadowLooper.idleMainLooper();
    }

    private SogouPayActivity payPage() {
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(SogouPayActivity.class.getName(), i.getComponent().getClassName());
        // Also takes the matching for-result record, which leaves the game's start queues empty
        // for later checks.
        shadowOf(game).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SogouPayActivity.class, i).setup().get();
    }

    private static View view(Activity a, String id) {
        return a.findViewById(BaseActivity.getResIdByName(a, id));
    }

    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private SogouPayActivity weChatPay(String hide) throws Exception {
        payEvent(hide, "1");
        SogouPayActivity page = payPage();
        view(page, SogouPayActivity.LEFT_SIDE_WX).performClick();
        view(page, "sogou_game_sdk_pay_ok").performClick();
        return page;
    }

    /** The game got exactly this pay result for payId 1, and the account task the price of 6 yuan. */
    private void gameGot(String state) throws Exception {
        waitFor(() -> !results.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("1:" + state), results);
        // For payId 1 the task array reads 2, ULSougou, an empty field, the price 6.0, then
        // success or failed. Only the most recent task is compared.
        assertEquals("[2, ULSougou, , 6.0, " + (state.equals("paySuccess") ? "success" : "failed") + "]",
                tasks.get(tasks.size() - 1));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alipayShowsTheOrderAndAnswersUnpaidThenPaid() throws Exception {
        // With nothing hidden, pressing pay goes through PayTask. The first round expects
        // payFailed, the message for code -1 and a zhifu_shibai report. After
        // setNextResultPaid(true), the second round expects paySuccess.
        payEvent("", "1");
        SogouPayActivity page = payPage();
        assertEquals("充值中心", text(page, "sogou_game_sdk_logo_text"));
        assertEquals("账号：" + GameUtil.getSingleGameDeviceInfo(page).getUid(), text(page, "sogou_game_sdk_pay_user"));
        assertEquals("金额：6 元", text(page, "sogou_game_sdk_pay_money"));
        assertEquals("商品：60 gems", text(page, "sogou_game_sdk_pay_product"));
        view(page, "sogou_game_sdk_pay_ok").performClick();
        gameGot("payFailed");
        assertEquals(Arrays.asList("pay failed code:-1"), messages);
        assertTrue(page.isFinishing());
        waitFor(() -> server.getPvReports().toString().contains("zhifu_shibai"));

        results.clear();
        PayTask.setNextResultPaid(true);
        payEvent("", "1");
        view(payPage(), "sogou_game_sdk_pay_ok").performClick();
        gameGot("paySuccess");
    }

    @Test
    public void weChatWftByDefaultAndApiWhen16Hidden() throws Exception {
        // With nothing hidden, the WX tab uses PayPlugin and the weixinAWFT endpoint; hiding 16
        // moves it to WechatPayPlugin and the weixin endpoint. Each route fails first and then
        // succeeds once its plugin is told that the next result is paid.
        weChatPay("");
        gameGot("payFailed");
        assertEquals(Arrays.asList("pay failed code:10002"), messages);
        results.clear();
        PayPlugin.setNextResultPaid(true);
        weChatPay("");
        gameGot("paySuccess");
        assertTrue(server.getLog().toString().contains("/payment/weixinAWFT"));

        results.clear();
        weChatPay("16");
        gameGot("payFailed");
        results.clear();
        WechatPayPlugin.setNextResultPaid(true);
        weChatPay("16");
        gameGot("paySuccess");
        assertTrue(server.getLog().toString().contains("/payment/weixin?"));
    }

    /** H5 route: the web page for result, then order polling shows PayStatusDialog (no window title); its button reports. */
    private void h5Pay(boolean paid) throws Exception {
        // Hiding 10 and 16 sends the WX tab to the H5 route, which starts SogouWebViewActivity for
        // a result with the order's page URL.
        SogouPayActivity page = weChatPay("10,16");
        waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult forResult = shadowOf(page).getNextStartedActivityForResult();
        SogouWebViewActivity web = Robolectric.buildActivity(SogouWebViewActivity.class, forResult.intent).setup().get();
        WebView webView = (WebView) view(web, "sogou_game_sdk_agree_webview");
        assertTrue(forResult.intent.getStringExtra("surl").contains("/h5pay.html?orderId=" + server.lastOrderId()));
        // The page's WebViewClient must take over the wallet result URL for the last order.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://g.game.example/order/wallet/result.html?orderId=" + server.lastOrderId()));
        view(web, "sogou_game_sdk_back_img_button").performClick();
        assertTrue(web.isFinishing());
        // Delivers the web page's result code and intent to the pay page, after which a
        // PayStatusDialog is expected to appear.
        shadowOf(page).receiveResult(forResult.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        poll(() -> statusDialog() != null);
        final Dialog dialog = statusDialog();
        assertNotNull(dialog);
        assertNull("no window title above the layout's own header", dialog.findViewById(android.R.id.title));
        if (paid) {
            // Marking the order paid on the server lets a later poll switch the dialog title to
            // the success text.
            server.markPaid(server.lastOrderId());
            poll(() -> "支付成功！".equals(text(dialog, "sogo_game_sdk_pay_status_title")));
        }
        // No pay result reaches the game while the dialog is up; the game hears only after the
        // button is pressed.
        assertTrue(results.isEmpty());
        dialog.findViewById(BaseActivity.getResIdByName(page, "sogo_game_sdk_pay_status_btn")).performClick();
        gameGot(paid ? "paySuccess" : "payFailed");
    }

    /** Order polling runs on the looper's clock: advance it while the server answers. */
    private static void poll(Callable<Boolean> c) throws Exception {
        // Runs up to 100 rounds, each advancing the looper clock by 500 ms and sleeping 50 ms.
        // Unlike waitFor it asserts nothing, so callers check the outcome themselves.
        for (int i = 0; i < 100 && !c.call(); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static Dialog statusDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a PayStatusDialog that is still showing counts, so dialogs already dismissed
            // are skipped.
            if (d instanceof PayStatusDialog && d.isShowing()) return d;
        }
        return null;
    }

    private static String text(Dialog d, String id) {
        return ((TextView) d.findViewById(BaseActivity.getResIdByName(d.getContext(), id))).getText().toString();
    }

    @Test
    public void weChatH5WhenApiAndWftHidden() throws Exception {
        h5Pay(false);
        results.clear();
        h5Pay(true);
    }

    @Test
    public void allWeChatRoutesHiddenRemovesTheTab() throws Exception {
        // Hiding 10, 15 and 16 leaves the WX tab no route, so the tab is gone while the Ali tab
        // stays visible.
        payEvent("10,15,16", "1");
        SogouPayActivity page = payPage();
        assertEquals(View.GONE, view(page, SogouPayActivity.LEFT_SIDE_WX).getVisibility());
        assertEquals(View.VISIBLE, view(page, SogouPayActivity.LEFT_SIDE_ALI).getVisibility());
    }

    @Test
    public void priceUnderOneYuanAndUnknownPayIdAreRefused() throws Exception {
        // payId 2 costs 0.5 and payId 9 is unknown. Both are refused with the under-one-yuan
        // message, and no pay page is started.
        payEvent("", "2");
        payEvent("", "9");
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Arrays.asList("2:payFailed", "9:payFailed"), results);
        assertEquals(Arrays.asList("搜狗只支持1元以上支付", "搜狗只支持1元以上支付"), messages);
        // Tasks are never cleared, so index 1 is the second task recorded across both rounds,
        // carrying payId 2's price of 0.5.
        assertEquals("[2, ULSougou, , 0.5, failed]", tasks.get(1));
    }

    @Test
    public void backButtonAndBackKeyReportCancelOnce() throws Exception {
        payEvent("", "1");
        SogouPayActivity page = payPage();
        // Pressing back twice must still produce a single failed result with code 10002, since
        // gameGot demands exactly one.
        view(page, "sogou_game_sdk_back_img_button").performClick();
        view(page, "sogou_game_sdk_back_img_button").performClick();
        assertTrue(page.isFinishing());
        gameGot("payFailed");
        assertEquals(Arrays.asList("pay failed code:10002"), messages);

        results.clear();
        messages.clear();
        payEvent("", "1");
        page = payPage();
        // A full down-then-up back key press must also cancel exactly once.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        gameGot("payFailed");
        assertEquals(Arrays.asList("pay failed code:10002"), messages);
    }
}
