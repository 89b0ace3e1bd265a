/*
 * Connects the SogouGamePlatform SDK to the module framework for payment and exit. onInitModule
 * sets pay and exit priority and registers listeners that route pay requests into onOpenPay. That
 * method runs on the main thread, checks the price and the SDK state, and calls platform.pay,
 * reporting through payResult and, on failure, through eventShowSougouPayCallBack. Pay points come
 * from getPayInfoObj, which builds them once and caches them in a static field. The static
 * ApplicationULSougou.isInit flag gates the float menu, the resume and pause statistics, and
 * paying.
 */
package cn.norrovia.module.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.application.ApplicationULSougou;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.bean.PayParam;
import com.evrovan.singlegame.sdk.listener.OnExitListener;
import com.evrovan.singlegame.sdk.listener.PayCallbackListener;
import com.evrovan.singlegame.sdk.view.FloatMenu;

import java.util.ArrayList;
import java.util.List;

public class ULSougou extends ULModuleBaseSdk implements ULILifeCycle {
    private static final String TAG = "ULSougou";
    /**
     * Fetched once when this module object is constructed; after onDisposeModule sets it to null,
     * onResume and onPause skip the platform calls and onOpenPay fails the request.
     */
    private SogouGamePlatform platform = SogouGamePlatform.getInstance();
    /**
     * Static price string of the latest pay request, set in onOpenPay and read later by
     * onPayResult for its order statistics.
     */
    private static String mPrice;
    private FloatMenu mFloatMenu;
    /**
     * Cache for getPayInfoObj, shared by all instances because it is static; null means it will be
     * rebuilt on the next call, which onDisposeModule forces.
     */
    private static JsonObject sougouPayInfoObj = null;


    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Only after a successful SDK init does resume show the float menu and log the resume
        // statistic; onPause below mirrors this with hide and the pause statistic.
        if (ApplicationULSougou.isInit) {
            if (mFloatMenu != null) {
                mFloatMenu.show();
            }
            if (platform != null) {
                platform.statisticsActivityResumeLog(NorroViaManager.getGameActivity());
            }
        }
    }

    @Override
    public void onPause() {
        if (ApplicationULSougou.isInit) {
            if (mFloatMenu != null) {
                mFloatMenu.hide();
            }
            if (platform != null) {
                platform.statisticsActivityPauseLog(NorroViaManager.getGameActivity());
            }
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onAttachedToWindow() {

    }


    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL);
        ulPriority.setExitPriority(EXIT_PRIORITY_CHANNEL);
        addListener();
        // The float menu is created only if initSuccess has already run by this point; if the SDK
        // reports success later, mFloatMenu stays null and onResume and onPause skip it.
        if (ApplicationULSougou.isInit) {
            SogouGamePlatform sogouGamePlatform = SogouGamePlatform.getInstance();
            //打开日志
            sogouGamePlatform.openLogInfo();
            //创建浮标
            mFloatMenu = sogouGamePlatform.createFloatMenu(NorroViaManager.getGameActivity(), false);
        }

    }

    private void addListener() {
        //监听渠道支付事件
        ULEventDispatcher.getInstance().addEventListener("eventShowChannelPay", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                onOpenPay((JsonValue) event.data);
            }
        });
        ULEventDispatcher.getInstance().addEventListener("eventShowSougouPay", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                onOpenPay((JsonValue) event.data);
            }
        });
        ULEventDispatcher.getInstance().addEventListener("eventHasThirdExit", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {

            }
        });
    }


    @Override
    public void onDisposeModule() {
        ULLog.i(TAG, "onDisposeModule");
        // With these references gone, onResume and onPause skip the SDK and onOpenPay fails with
        // the init message; clearing the static cache makes the next getPayInfoObj rebuild pay
        // info from config.
        if (platform != null) {
            platform = null;
        }
        if (mFloatMenu != null) {
            mFloatMenu = null;
        }
        sougouPayInfoObj = null;

    }


    /**
     * json rpc 调用的接口
     *
     * @param paramInJson in json
     * @return null
     */
    @Override
    public String onJsonAPI(String paramInJson) {
        return null;
    }

    /**
     * 修改通道渠道信息
     *
     * @param baseChannelInfo in   base渠道配置信息
     * @return null
     */
    @Override
    public JsonObject onResultChannelInfo(JsonObject baseChannelInfo) {
        // Edits the passed channel info in place and returns null. It flags a third-party exit,
        // then merges this module's pay points into payInfo, or sets them as payInfo when there
        // was none; if both are null, payInfo is left unchanged.
        baseChannelInfo.set("isThirdExit", true);
            final JsonObject payInfoJson = ULTool.GetJsonValObject(baseChannelInfo, "payInfo", null);
            //合并计费点
            if (payInfoJson != null) {
                final JsonObject targetJson = ULTool.mergeJson(payInfoJson, getPayInfoObj(),false);
                baseChannelInfo.set("payInfo",targetJson);
            }else if(getPayInfoObj()!=null){
                baseChannelInfo.set("payInfo", getPayInfoObj());
            }

        return null;
    }

    @Override
    public void onOpenPay(final JsonValue parms) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The requestPay task event goes out before any check, so it is sent even for
                // requests that then fail the price or init checks below.
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), "", "", "", "requestPay"));
                JsonObject mParms = parms.asObject();
                // Read with false as default and passed unchanged to every payResult call in this
                // method.
                boolean isStopDispatch = ULTool.GetJsonValBoolean(mParms, "isStopDispatch", false);
                String payId = mParms.get("payId").asString();
                JsonObject payIdData = ULTool.GetJsonValObject(getPayInfoObj(), payId, null);
                mPrice = ULTool.GetJsonVal(payIdData, "price", "0");
                String goodsName = ULTool.GetJsonVal(payIdData, "proName", "");
                // Integer division by 100: a price of "600" gives 6 and "150" gives 1, while "99",
                // or an entry without a price (which defaults to "0"), gives 0 and fails the
                // minimum check.
                int price_int = Integer.valueOf(mPrice) / 100;
                if (price_int < 1) {
                    payResult(payState.payFailed, mParms, isStopDispatch);
                    ULEventDispatcher.getInstance().dispatchEventWith("eventShowSougouPayCallBack", "搜狗只支持1元以上支付");
                } else {
                    // The amount sent to the SDK is the divided whole number, so a price of "150"
                    // charges 1 and the remainder is dropped.
                    PayParam payParam = new PayParam.Builder()
                            .setCurrency("金币")
                            .setRate(0f)
                            .setProductName(goodsName)
                            .setAmount(price_int)
                            .setAppData("userData")
                            .setAppmodes(false)
                            .build();
                    // Init state is checked only after the parameters are built; an unsuccessful
                    // init and a disposed platform both fail with the same message.
                    if (!ApplicationULSougou.isInit) {
                        payResult(payState.payFailed, mParms, isStopDispatch);
                        ULEventDispatcher.getInstance().dispatchEventWith("eventShowSougouPayCallBack", "搜狗初始化失败");
                    } else if (platform == null) {
                        payResult(payState.payFailed, mParms, isStopDispatch);
                        ULEventDispatcher.getInstance().dispatchEventWith("eventShowSougouPayCallBack", "搜狗初始化失败");
                    } else {
                        platform.pay(NorroViaManager.getGameActivity(), payParam, new PayCallbackListener() {
                            @Override
                            public void paySuccess(int payChannel, String orderID, String appData, int payAmount) {
                                ULLog.i(TAG, "paySuccess" + " payChannel:" + payChannel + " orderId:" + orderID + " payAmount:" + payAmount);
                                payResult(payState.paySuccess, mParms, isStopDispatch);
                            }

                            @Override
                            public void payFail(int error, String orderID, String appData) {
                                if (orderID != null) {
                                    ULLog.e(TAG, "payFail" + " code:" + error + " orderId:" + orderID + " appData:" + appData);
                                } else {
                                    ULLog.e(TAG, "payFail" + " code:" + error + " appData:" + appData);
                                }
                                payResult(payState.payFailed, mParms, isStopDispatch);
                                // Failures reach the test panel with the SDK error code, while
                                // success is reported only through payResult.
                                ULEventDispatcher.getInstance().dispatchEventWith("eventShowSougouPayCallBack", "pay failed code:" + error);
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * 返回计费点信息
     *
     * @return 计费点信息
     */
    @Override
    public JsonObject getPayInfoObj() {
        // Built on the first call and cached until onDisposeModule. If the config has no pay info
        // and there is no base pay info, null is returned and the next call tries again.
        if (sougouPayInfoObj == null) {
            sougouPayInfoObj = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_pay_sougou_pay_info", null);

            JsonObject basePayInfo = getBasePayInfo();
            //static pay info
            if (basePayInfo == null) {
                return sougouPayInfoObj;
            } else {
                // Copies the base pay info through toString and readFrom, so removing entries
                // below leaves the base object untouched.
                final JsonObject targetJson = JsonObject.readFrom(basePayInfo.toString());
                //移除配置信息里不需要的计费点
                List<String> keyList = new ArrayList<>();
                // Keys are collected here and removed in a second loop, so the object is not
                // changed while it is being iterated. Every entry must be a JSON object for
                // asObject to succeed.
                for (JsonObject.Member member : targetJson) {
                    JsonValue jsonValue = member.getValue();
                    String payPolicy = ULTool.GetJsonVal(jsonValue.asObject(), "payPolicy", "");
                    if ("2".equals(payPolicy)) {
                        keyList.add(member.getName());
                    }
                }
                for (String key : keyList) {
                    targetJson.remove(key);
                }
                //static
                if (sougouPayInfoObj == null || sougouPayInfoObj.names().size() < 1 || "0".equals(sougouPayInfoObj.names().get(0))) {
                    sougouPayInfoObj = targetJson;
                }
            }
        }
        return sougouPayInfoObj;
    }


    /**
     * NorroVia 逻辑接口
     *
     * @param parms json 参数
     */
    @Override
    public void onExitGame(final JsonValue parms) {
        // Runs the SDK exit flow on the main thread and reports exitConfirm with the original
        // parameters once its listener completes; no other exit outcome is reported here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                platform.exit(new OnExitListener(NorroViaManager.getGameActivity()) {
                    @Override
                    public void onCompleted() {
                        exitGameResult(exitState.exitConfirm, parms);
                    }
                });
            }
        });
    }

    @Override
    public void onOpenMoreGame(JsonValue parms) {

    }

    /**
     * NorroVia 商务接口
     *
     * @param state 支付结果
     */
    @Override
    public void onPayResult(payState state) {
        // Each handled state sends an eventULAccountTask with this module's tag, the stored price
        // divided by 100 as a float, and a status word; for mPrice "600" the amount field is
        // "6.0".
        switch (state) {
            case payFailed:
                // 订单统计
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), TAG, "", String.valueOf(Float.parseFloat(mPrice) / 100), "failed"));
                break;
            case paySuccess:
                // 订单统计
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), TAG, "", String.valueOf(Float.parseFloat(mPrice) / 100), "success"));
                break;
            case payCancel:
                // 订单统计
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask", ULTool.getStrArray(String.valueOf(2), TAG, "", String.valueOf(Float.parseFloat(mPrice) / 100), "cancel"));
                break;
        }
    }

    @Override
    public void onExitGameResult(exitState state) {
    }

    @Override
    public sortLoopLevel getSortLevel() {
        return null;
    }

    @Override
    public String onJsonRpcCall(String jsonRpcCallStr) {
        return null;
    }

}
