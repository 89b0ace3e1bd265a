/*
 * Stand-in for the NorroVia module framework's (the host's) ULTool: JSON reads with defaults, JSON
 * merging and a String[] helper used by modules.
 */
package cn.norrovia.utils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULTool {

    /**
     * The value of key as a string: a JSON string as is, a number or boolean as its JSON text.
     * defaultValue when json is null or the key is missing or JSON null.
     */
    public static String GetJsonVal(JsonObject json, String key, String defaultValue) {
        JsonValue value = get(json, key);
        if (value == null) {
            return defaultValue;
        }
        return value.isString() ? value.asString() : value.toString();
    }

    /** The value of key when it is an object; defaultValue otherwise (or when json is null). */
    public static JsonObject GetJsonValObject(JsonObject json, String key, JsonObject defaultValue) {
        JsonValue value = get(json, key);
        return value != null && value.isObject() ? value.asObject() : defaultValue;
    }

    /**
     * The value of key as a boolean: a JSON boolean, or the string "true"/"false" (any case);
     * defaultValue otherwise.
     */
    public static boolean GetJsonValBoolean(JsonObject json, String key, boolean defaultValue) {
        JsonValue value = get(json, key);
        if (value == null) {
            return defaultValue;
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isString()) {
            String text = value.asString();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Merges source's members into target and returns target (changed in place). A name in both
     * keeps target's value unless overwrite is true. A null source leaves target as it is; a null
     * target gives source.
     */
    public static JsonObject mergeJson(JsonObject target, JsonObject source, boolean overwrite) {
        if (target == null) {
            return source;
        }
        if (source == null) {
            return target;
        }
        for (JsonObject.Member member : source) {
            if (overwrite || target.get(member.getName()) == null) {
                target.set(member.getName(), member.getValue());
            }
        }
        return target;
    }

    public static String[] getStrArray(String... items) {
        return items.clone();
    }

    private static JsonValue get(JsonObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        JsonValue value = json.get(key);
        return value == null || value.isNull() ? null : value;
    }
}
