/*
 * Adapts the low-level HttpCallback to a typed callback. getHttpCallback returns an inner callback
 * that turns the reply's data object into T with Gson, then calls this object's abstract onSuccess
 * or onFailure. dataType finds T by reflection on the runtime subclass's generic superclass, which
 * is why the class is used through an anonymous or concrete subclass.
 */
package com.evrovan.wan.common.net;

import com.evrovan.singlegame.sdk.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A callback that reads the reply's "data" object into T, the type argument of the (anonymous)
 * subclass, e.g. {@code new CommonHttpCallback<ConfigBean>() {...}}.
 * A reply with code 0 calls {@link #onSuccess(int, String, Object)} (data null when the reply has
 * no data object); any other code, or data that cannot be read into T (-3), calls
 * {@link #onFailure(int, String)}.
 */
public abstract class CommonHttpCallback<T> extends HttpCallbcakWrapper {

    private static final String TAG = "CommonHttpCallback";
    /**
     * A single Gson instance is shared by all callbacks; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    public abstract void onSuccess(int code, String msg, T data);

    public abstract void onFailure(int code, String msg);

    @Override
    public HttpCallback getHttpCallback() {
        return new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg, ResponseEntity entity) {
                T data;
                try {
                    // readData returns null when there is no entity or no data object, and that
                    // null reaches onSuccess.
                    data = readData(entity);
                } catch (JsonParseException e) {
                    Logger.e(TAG, "data does not match " + dataType() + ": " + e.getMessage());
                    CommonHttpCallback.this.onFailure(HttpErrorUtil.PARSE_ERROR,
                            HttpErrorUtil.getErrorMsg(HttpErrorUtil.PARSE_ERROR));
                    return;
                }
                CommonHttpCallback.this.onSuccess(code, msg, data);
            }

            @Override
            public void onFailure(int code, String msg, ResponseEntity entity) {
                // The entity is dropped; the typed failure receives only the code and message.
                CommonHttpCallback.this.onFailure(code, msg);
            }
        };
    }

    private T readData(ResponseEntity entity) {
        JSONObject json = entity == null ? null : entity.getResultJson();
        if (json == null) {
            return null;
        }
        // The JSONObject is written out as text and parsed again by Gson into the resolved type.
        return GSON.fromJson(json.toString(), dataType());
    }

    /**
     * T as written where the subclass extends this class. A subclass that gives no type argument
     * gets the data as a Gson-read Object (maps and lists).
     */
    private Type dataType() {
        // getClass() is the runtime subclass. For new CommonHttpCallback<ConfigBean>(){}, the
        // generic superclass is CommonHttpCallback<ConfigBean>, giving ConfigBean. With a deeper
        // hierarchy, the first type argument of the direct superclass is taken, or Object if that
        // superclass is not parameterized.
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            return ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
