/*
 * Stand-in for the NorroVia module framework's (the host's) ULModuleBaseSdk: the base of a channel
 * module. It declares the module contract the host calls (init, dispose, pay, exit, channel info,
 * JSON API), keeps the module's pay/exit priority, and turns a module's pay and exit outcomes into
 * events for the game:
 *   pay:  "eventPayResult"      with {"payId": <the request's payId>, "state": "paySuccess"|"payFailed"|"payCancel"}
 *   exit: "eventExitGameResult" with {"state": "exitConfirm"|"exitCancel"} (plus "params" when given)
 */
package cn.norrovia.base;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public abstract class ULModuleBaseSdk {
    /** Event the game listens on for pay results. */
    public static final String EVENT_PAY_RESULT = "eventPayResult";
    /** Event the game listens on for exit results. */
    public static final String EVENT_EXIT_GAME_RESULT = "eventExitGameResult";

    /** Priority of a channel module: the host prefers it over other modules (priority 0) for pay and exit. */
    public static final int PAY_PRIORITY_CHANNEL = 10;
    public static final int EXIT_PRIORITY_CHANNEL = 10;

    public enum payState {
        paySuccess, payFailed, payCancel
    }

    public enum exitState {
        exitConfirm, exitCancel
    }

    /** Where the host puts a module in its loop over modules. */
    public enum sortLoopLevel {
        high, normal, low
    }

    /** This module's pay and exit priority, read by the host. */
    public static class ULPriority {
        private int payPriority = 0;
        private int exitPriority = 0;

        public void setPayPriority(int priority) {
            payPriority = priority;
        }

        public void setExitPriority(int priority) {
            exitPriority = priority;
        }

        public int getPayPriority() {
            return payPriority;
        }

        public int getExitPriority() {
            return exitPriority;
        }
    }

    public ULPriority ulPriority = new ULPriority();

    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract String onJsonAPI(String paramInJson);

    public abstract JsonObject onResultChannelInfo(JsonObject baseChannelInfo);

    public abstract void onOpenPay(JsonValue parms);

    public abstract JsonObject getPayInfoObj();

    public abstract void onExitGame(JsonValue parms);

    public abstract void onOpenMoreGame(JsonValue parms);

    public abstract void onPayResult(payState state);

    public abstract void onExitGameResult(exitState state);

    public abstract sortLoopLevel getSortLevel();

    public abstract String onJsonRpcCall(String jsonRpcCallStr);

    /**
     * Reports a pay outcome: the module's onPayResult runs first; then, unless isStopDispatch,
     * the game gets EVENT_PAY_RESULT with the request's payId and the state's name.
     */
    public void payResult(payState state, JsonObject params, boolean isStopDispatch) {
        onPayResult(state);
        if (!isStopDispatch) {
            JsonObject result = new JsonObject();
            result.add("payId", ULTool.GetJsonVal(params, "payId", ""));
            result.add("state", state.name());
            ULEventDispatcher.getInstance().dispatchEventWith(EVENT_PAY_RESULT, result);
        }
    }

    /**
     * Reports an exit outcome: the module's onExitGameResult runs, then the game gets
     * EVENT_EXIT_GAME_RESULT with the state's name (and the exit request's params, when there were any).
     */
    public void exitGameResult(exitState state, JsonValue params) {
        onExitGameResult(state);
        JsonObject result = new JsonObject();
        result.add("state", state.name());
        if (params != null) {
            result.add("params", params);
        }
        ULEventDispatcher.getInstance().dispatchEventWith(EVENT_EXIT_GAME_RESULT, result);
    }

    /** The common pay table of the game's config ("s_sdk_common_base_pay_info"), or null. */
    public JsonObject getBasePayInfo() {
        return ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_pay_info", null);
    }
}
