/*
 * Stand-in for the NorroVia module framework's (the host's) MCULBase: the base of a module's test
 * panel in the host's module-check screen. The host calls initView, then shows getGroupLayout();
 * removeView when the panel closes.
 */
package cn.norrovia.module.modulecheck;

import android.view.View;

import com.eclipsesource.json.JsonObject;

public abstract class MCULBase {

    public abstract View getGroupLayout();

    public abstract void initView();

    public abstract void removeView();

    public abstract void onClick();

    public abstract void updateUi();

    public abstract void initData();

    /** True when payId names a pay point of payTable (false for a null id or table). */
    public boolean checkId(String payId, JsonObject payTable) {
        return payId != null && payTable != null && payTable.get(payId) != null;
    }

    /** The pay request a test sends for payId: {"payId": payId}. */
    public JsonObject getTestPayData(String payId) {
        return new JsonObject().add("payId", payId);
    }
}
