/*
 * Stand-in for the NorroVia module framework's (the host's) ULINativeAdvItemCallback: how a
 * native-ad module answers one game request (gameJson) for an ad slot (advParam).
 */
package cn.norrovia.base.myinterface;

import cn.norrovia.base.ULNativeAdvResponseDataItem;

import com.eclipsesource.json.JsonObject;

public interface ULINativeAdvItemCallback {
    void onGetItemSuccessed(JsonObject gameJson, ULNativeAdvResponseDataItem item, String advParam);

    void onGetItemFailed(JsonObject gameJson, ULNativeAdvResponseDataItem item, String advParam, String errorMsg);
}
