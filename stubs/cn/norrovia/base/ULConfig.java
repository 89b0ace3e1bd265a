/*
 * Stand-in for the NorroVia module framework's (the host's) ULConfig: holds the game's config JSON
 * (keys such as s_sdk_pay_sougou_appkey, app_name, s_sdk_pay_sougou_pay_info,
 * s_sdk_common_base_pay_info, s_sdk_adv_toutiao_appid). The host's part sets it.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

public class ULConfig {
    private static JsonObject configJsonObject;

    /** The game's config, or null before the host has set it (ULTool's reads then give defaults). */
    public static JsonObject getConfigJsonObject() {
        return configJsonObject;
    }

    /** Called by the host's part with the game's config. */
    public static void setConfigJsonObject(JsonObject config) {
        configJsonObject = config;
    }
}
