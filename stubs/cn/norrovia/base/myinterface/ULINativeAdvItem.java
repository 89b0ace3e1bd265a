/*
 * Stand-in for the NorroVia module framework's (the host's) ULINativeAdvItem: one native-ad slot of
 * a module; the host calls load once per game request.
 */
package cn.norrovia.base.myinterface;

import com.eclipsesource.json.JsonObject;

public interface ULINativeAdvItem {
    void load(JsonObject gameJson);
}
