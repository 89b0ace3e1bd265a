/*
 * Drives ULToutiaoNativeAdvItem inside a Robolectric game activity, with the stub GameSdkServer
 * and the TTAdSdk ad manager. Each test queues three loads on one item, each tagged with its n,
 * then idles the main looper. The shared callback writes one ok or failed line per load into
 * answers and keeps each successful item. The tests check the order of answers, which content view
 * each ad's container joins, and that a failing load does not stop the loads queued behind it.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.norrovia.base.ULNativeAdvResponseDataItem;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.base.myinterface.ULINativeAdvItemCallback;
import cn.norrovia.example.GameHostExample;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.eclipsesource.json.JsonObject;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ULToutiaoNativeAdvItemTest {
    private GameSdkServer server;
    private Activity game;
    private final List<String> answers = new ArrayList<>();
    private final List<ULNativeAdvResponseDataItem> items = new ArrayList<>();
    /**
     * Both callbacks read n from the game JSON so that the order of answers can be matched against
     * the order of loads. Success also appends the advParam and failure appends the error message.
     */
    private final ULINativeAdvItemCallback callback = new ULINativeAdvItemCallback() {
        @Override
        public void onGetItemSuccessed(JsonObject gameJson, ULNativeAdvResponseDataItem item, String advParam) {
            answers.add("ok " + gameJson.get("n").asInt() + " " + advParam);
            items.add(item);
        }

        @Override
        public void onGetItemFailed(JsonObject gameJson, ULNativeAdvResponseDataItem item, String advParam, String errorMsg) {
            answers.add("failed " + gameJson.get("n").asInt() + " " + errorMsg);
        }
    };

    @Before
    public void start() throws Exception {
        server = new GameSdkServer(GameHostExample.APP_KEY).start();
        GameHostExample.startModules(server.getUrl(), GameHostExample.CONFIG);
        game = GameHostExample.gameActivity();
    }

    @After
    public void stop() {
        // The splash activity sits in a static field, so it is cleared here to keep one test's
        // splash from taking the next test's ads.
        ULSplashActivity.splashActivity = null;
        server.stop();
    }

    private void loadThree(String codeId) {
        ULToutiaoNativeAdvItem item = new ULToutiaoNativeAdvItem(game, codeId, TTAdSdk.getAdManager(), callback);
        for (int n = 1; n <= 3; n++) {
            item.load(new JsonObject().add("n", n));
        }
        // Runs the work posted by all three loads before the asserts read answers and items.
        ShadowLooper.idleMainLooper();
    }

    private static int contentViews(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    @Test
    public void threeLoadsGiveThreeAdsInOrderEachInItsContainer() {
        int before = contentViews(game);
        loadThree("901");
        assertEquals(List.of("ok 1 901", "ok 2 901", "ok 3 901"), answers);
        assertEquals(before + 3, contentViews(game));
        for (ULNativeAdvResponseDataItem item : items) {
            TTNativeAd ad = (TTNativeAd) item.getAdvData();
            assertEquals("901", ad.getTitle());
            // Each container is added straight to the game's content view and is the same view the
            // ad was registered with.
            assertSame(game.findViewById(android.R.id.content), item.getContainerView().getParent());
            assertSame(item.getContainerView(), ad.getRegisteredContainer());
            assertNotNull(ad.getDownloadListener());
            // the ad's show hides the transparent container
            assertEquals(View.INVISIBLE, item.getContainerView().getVisibility());
        }
    }

    @Test
    public void adGoesOverTheSplashWhileOneIsSet() {
        Activity splash = Robolectric.buildActivity(ULSplashActivity.class).setup().get();
        int before = contentViews(game);
        loadThree("901");
        assertEquals(3, items.size());
        // Once a splash activity is built, no container is added to the game's content view, whose
        // child count stays unchanged. The last ad's container hangs under the splash's content
        // view instead.
        assertSame(splash.findViewById(android.R.id.content), items.get(2).getContainerView().getParent());
        assertEquals(before, contentViews(game));
    }

    @Test
    public void emptyCodeIdFailsAndTheQueueGoesOn() {
        loadThree("");
        assertEquals(3, answers.size());
        for (int n = 1; n <= 3; n++) {
            assertTrue(answers.get(n - 1), answers.get(n - 1).startsWith("failed " + n + " errorCode=40004"));
        }
    }
}
