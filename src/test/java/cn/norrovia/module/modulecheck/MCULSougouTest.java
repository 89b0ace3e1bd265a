/*
 * Robolectric tests that drive the MCULSougou panel against a stub SDK server. open starts the
 * server and starts the modules with a given config, then initialises ULSougou and shows the panel
 * in a fresh Activity. It also picks out the callback text, the id field and the action button by
 * child position. pay types an id, clicks the button and runs pending main-thread work. The tests
 * then check toasts, started activities, the panel text and which event listeners ran. tearDown
 * disposes the module and stops the server.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.example.GameHostExample;
import cn.norrovia.module.sdk.ULSougou;

import com.eclipsesource.json.JsonObject;
import com.evrovan.singlegame.sdk.activity.SogouPayActivity;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MCULSougouTest {
    private GameSdkServer server;
    private Application app;
    private TextView callback, action;
    private EditText edit;
    private final ULSougou sougou = new ULSougou();

    private void open(String config) throws Exception {
        // The dispatcher is a shared singleton, so listeners left by an earlier test are cleared
        // before this test registers its own.
        ULEventDispatcher.getInstance().eventsMap.clear();
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
        app = GameHostExample.startModules(server.getUrl(), config);
        GameHostExample.gameActivity();
        sougou.onInitModule();
        // sActivity is static, so each test replaces the Activity the previous test left there.
        MCULManager.sActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MCULSougou panel = new MCULSougou();
        panel.initView();
        MCULManager.sActivity.setContentView(panel.getGroupLayout());
        ViewGroup group = (ViewGroup) panel.getGroupLayout();
        // These positions are tied to the layout initView builds. Child 0 is the callback text,
        // and child 1 is a row whose children 2 and 4 are the id field and the action button.
        // Changing that layout breaks these casts.
        callback = (TextView) group.getChildAt(0);
        ViewGroup row = (ViewGroup) group.getChildAt(1);
        edit = (EditText) row.getChildAt(2);
        action = (TextView) row.getChildAt(4);
    }

    private void pay(String id) {
        edit.setText(id);
        action.performClick();
        // Idling the main looper runs work posted by the click, so toasts, started activities and
        // text updates exist before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // This runs after every test, failed or not, disposing the module before stopping the
        // server.
        sougou.onDisposeModule();
        server.stop();
    }

    @Test
    public void emptyAndUnknownIdToastAndKnownIdOpensPayPage() throws Exception {
        open(GameHostExample.CONFIG);
        // An empty id and an id absent from the config each give a toast and start nothing, while
        // id 1 starts SogouPayActivity.
        pay("");
        assertEquals("请先输入计费点id", ShadowToast.getTextOfLatestToast());
        pay("9");
        assertEquals("该计费点不存在", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes what it returns, so this null check covers both earlier
        // clicks, and the next call sees only the activity started by pay("1").
        assertNull(shadowOf(app).getNextStartedActivity());
        pay("1");
        assertEquals(SogouPayActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failureMessageShowsInPanelAndStopsLaterListeners() throws Exception {
        // Only the base table: point 3 costs 0.5 yuan, which the Sogou module refuses.
        JsonObject config = JsonObject.readFrom(GameHostExample.CONFIG);
        // remove returns the same JsonObject, so set chains onto it. The Sogou table is replaced
        // by a base table holding points 1 and 3.
        config.remove("s_sdk_pay_sougou_pay_info").set("s_sdk_common_base_pay_info", JsonObject.readFrom(
                "{\"1\":{\"price\":\"600\",\"payPolicy\":\"1\"},\"3\":{\"price\":\"50\",\"payPolicy\":\"1\"}}"));
        open(config.toString());
        final List<String> seen = new ArrayList<>();
        // The listener at priority 0 must run, but the one at -2 must not. A failure stops
        // dispatch before reaching lower priorities, so seen holds only "game".
        ULEventDispatcher.getInstance().addEventListener("eventShowSougouPayCallBack", 0, e -> seen.add("game"));
        ULEventDispatcher.getInstance().addEventListener("eventShowSougouPayCallBack", -2, e -> seen.add("late"));
        pay("3");
        // The refusal message is shown in the panel's callback text view, not in a toast.
        assertEquals("搜狗只支持1元以上支付", callback.getText().toString());
        assertEquals(List.of("game"), seen);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
