/*
 * Checks which pay-point table ULSougou hands to the channel, given the config set through
 * ULConfig. When s_sdk_pay_sougou_pay_info holds a usable table, that table is used; otherwise the
 * table under s_sdk_common_base_pay_info is used, minus its payPolicy "2" points. Each test sets
 * the config before calling onResultChannelInfo or getPayInfoObj. The module is disposed after
 * every test, and once mid-test before a second config is read.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ULConfig;
import cn.norrovia.example.GameHostExample;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ULSougouPayTableTest {
    private final ULSougou sougou = new ULSougou();

    private static JsonObject json(String text) {
        return JsonObject.readFrom(text);
    }

    @After
    public void dispose() {
        sougou.onDisposeModule();
    }

    @Test
    public void sogouTableIsMergedUnderTheChannelsOwnPoints() {
        JsonObject config = json(GameHostExample.CONFIG);
        ULConfig.setConfigJsonObject(config);
        assertEquals(config.get("s_sdk_pay_sougou_pay_info"), sougou.getPayInfoObj());
        // The channel already holds point 1 at price 100. The expected table keeps that entry as
        // given and adds point 2 from the configured table, so a point the channel already has is
        // not replaced.
        JsonObject channel = json("{\"payInfo\":{\"1\":{\"price\":\"100\"}}}");
        sougou.onResultChannelInfo(channel);
        assertTrue(channel.get("isThirdExit").asBoolean());
        assertEquals(json("{\"1\":{\"price\":\"100\"},\"2\":{\"price\":\"50\",\"proName\":\"5 gems\"}}"), channel.get("payInfo"));
    }

    @Test
    public void baseTableLessPolicy2PointsWhenNoSogouTable() {
        // Point 1 has payPolicy 1 and point 2 has payPolicy 2. Only point 1 may reach the channel,
        // while getBasePayInfo must still return both points unchanged.
        String base = "{\"1\":{\"price\":\"600\",\"payPolicy\":\"1\"},\"2\":{\"price\":\"300\",\"payPolicy\":\"2\"}}";
        ULConfig.setConfigJsonObject(json("{\"s_sdk_common_base_pay_info\":" + base + "}"));
        JsonObject channel = new JsonObject();
        sougou.onResultChannelInfo(channel);
        assertTrue(channel.get("isThirdExit").asBoolean());
        assertEquals(json("{\"1\":{\"price\":\"600\",\"payPolicy\":\"1\"}}"), channel.get("payInfo"));
        assertEquals(json(base), sougou.getBasePayInfo());
        // A Sogou table whose first point is "0" is a placeholder: the base table is used.
        sougou.onDisposeModule();
        ULConfig.setConfigJsonObject(json("{\"s_sdk_pay_sougou_pay_info\":{\"0\":{\"price\":\"1\"}},\"s_sdk_common_base_pay_info\":" + base + "}"));
        assertEquals(json("{\"1\":{\"price\":\"600\",\"payPolicy\":\"1\"}}"), sougou.getPayInfoObj());
    }
}
