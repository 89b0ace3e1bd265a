package cn.norrovia.example;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.module.application.ApplicationULSougou;
import cn.norrovia.module.application.ApplicationULToutiaoAdv;
import cn.norrovia.module.sdk.ULSougou;

import com.eclipsesource.json.JsonObject;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.view.FloatMenuIcon;
import com.evrovan.stubserver.GameSdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, run under Robolectric (the Android host): the stand-in server on this machine,
 * the game's config and manifest meta-data, the modules' application start, a plain game activity
 * and the Sogou module's init and resume. Prints what came back.
 * Run: mvn -q test -Dtest=GameHostExample   (-Dexample.serverStopped=true to start with the server down)
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    public static final String APP_KEY = "example-app-key";
    /** The game's config: its name, keys and pay tables (prices in fen). */
    public static final String CONFIG = "{"
            + "\"app_name\":\"Example Game\","
            + "\"s_sdk_pay_sougou_appkey\":\"" + APP_KEY + "\","
            + "\"s_sdk_adv_toutiao_appid\":\"5000001\","
            + "\"s_sdk_pay_sougou_pay_info\":{\"1\":{\"price\":\"600\",\"proName\":\"60 gems\"},"
            + "\"2\":{\"price\":\"50\",\"proName\":\"5 gems\"}},"
            + "\"s_sdk_common_base_pay_info\":{\"1\":{\"price\":\"600\",\"proName\":\"60 gems\",\"payPolicy\":\"1\"}}}";

    @Test
    public void start() throws Exception {
        GameSdkServer server = new GameSdkServer(APP_KEY).start();
        String serverUrl = server.getUrl();
        if (Boolean.getBoolean("example.serverStopped")) {
            server.stop();
        }
        Application app = startModules(serverUrl, CONFIG);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ApplicationULSougou");
        System.out.println("init: " + (ApplicationULSougou.isInit ? "success" : "failure")
                + " (" + logs.get(logs.size() - 1).msg + ")");
        System.out.println("user id from the server: " + GameUtil.getSingleGameDeviceInfo(app).getUid());

        Activity game = gameActivity();
        ULSougou sougou = new ULSougou();
        sougou.onInitModule();
        sougou.onResume();
        ShadowLooper.idleMainLooper();
        System.out.println("float menu shown: " + floatMenuShown());
        server.stop();
    }

    /**
     * The game's manifest meta-data and config, then the modules' application start; waits for the
     * SDK's init result.
     */
    public static Application startModules(String serverUrl, String config) throws InterruptedException {
        System.setProperty("gamesdk.server", serverUrl);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle meta = new Bundle();
        meta.putInt("sg_gamesdk_single_gid", 1001);
        meta.putString("sg_gamesdk_single_sourceid", "S100");
        meta.putInt("sg_gamesdk_single_ver", 3);
        info.applicationInfo.metaData = meta;
        ULConfig.setConfigJsonObject(JsonObject.readFrom(config));
        ULApplication.setMApplication(app);

        ApplicationULSougou.isInit = false;
        new ApplicationULSougou().onFakeCreate();
        new ApplicationULToutiaoAdv().onFakeCreate();
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("ApplicationULSougou").size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        return app;
    }

    /** A plain game activity, handed to the framework as its game activity. */
    public static Activity gameActivity() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        NorroViaManager.setGameActivity(game);
        return game;
    }

    public static boolean floatMenuShown() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService("window"))).getViews()) {
            if (view instanceof FloatMenuIcon) {
                return true;
            }
        }
        return false;
    }
}
