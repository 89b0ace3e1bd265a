/*
 * Builds a test panel for paying through the channel SDK: a status line above a row that holds a
 * label, a text field for a pay point id and a "pay" text acting as a button. Typing keeps the
 * field's text in editPayInfo. A click checks that id against the common base pay info and
 * dispatches eventShowSougouPay with test pay data. Result messages come back on
 * eventShowSougouPayCallBack, whose listener is added in initView and dropped in removeView, and
 * are shown in the status line.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

public class MCULSougou extends MCULBase {
    private static final String TAG = "MCULSougou";
    private final String textPay = "搜狗支付:";
    private Activity mainActivity;
    private LinearLayout linearLayout;
    private LinearLayout sougouPayLayout;
    private TextView textCallback, textModuleName, textAction;
    private String editPayInfo;

    @Override
    public View getGroupLayout() {
        return sougouPayLayout;
    }

    @Override
    public void initView() {
        // Falls back to MCULManager.sActivity only when no activity is held yet; every view
        // created below uses this activity.
        if (mainActivity == null) {
            mainActivity = MCULManager.sActivity;
        }
        addBackListener();
        sougouPayLayout = MCULModuleLayoutCreater.getModuleCommonLayout(mainActivity);
        textCallback = MCULModuleLayoutCreater.getModuleCommonText(mainActivity);
        MCULModuleLayoutCreater.setInterceptListener(textCallback);
        linearLayout = MCULModuleLayoutCreater.getSameLayout(mainActivity);

        textModuleName = MCULModuleLayoutCreater.getSameText(mainActivity, textPay);
        EditText payIdEdit = MCULModuleLayoutCreater.getSameEdit(mainActivity, "请输入计费点");
        payIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cleared before each change and then set by onTextChanged to the field's full
                // current text, so editPayInfo tracks the field, including becoming empty when the
                // field is cleared.
                editPayInfo = "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editPayInfo = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textAction = MCULModuleLayoutCreater.getSameText(mainActivity, "点击支付");

        linearLayout.addView(textModuleName);
        linearLayout.addView(MCULModuleLayoutCreater.getBlankView(mainActivity));
        linearLayout.addView(payIdEdit);
        linearLayout.addView(MCULModuleLayoutCreater.getBlankView(mainActivity));
        linearLayout.addView(textAction);

        sougouPayLayout.addView(textCallback);
        sougouPayLayout.addView(linearLayout);
        onClick();
    }


    private void addBackListener() {

        ULEventDispatcher.getInstance().addEventListener("eventShowSougouPayCallBack", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(final ULEvent event) {
                event.stopImmediatePropagation();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ULSougou.onOpenPay sends plain strings on this event, such as the
                        // under-minimum and init-failure messages, so the cast holds for those
                        // senders.
                        textCallback.setText((String) event.data);
                    }
                });
            }
        });
    }

    @Override
    public void removeView() {
        ULLog.i(TAG, "removeView:");

        removeEventListener();
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            linearLayout.removeAllViewsInLayout();
        }
        if (sougouPayLayout != null) {
            sougouPayLayout.removeAllViews();
            sougouPayLayout.removeAllViewsInLayout();
        }
    }


    private void removeEventListener() {
        // Drops the dispatcher's eventsMap entry under the event name registered in
        // addBackListener, so the status line stops receiving results after the panel is removed.
        ULEventDispatcher.getInstance().eventsMap.remove("eventShowSougouPayCallBack");
    }

    @Override
    public void onClick() {
        textAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status line is reset on every click, so a result from an earlier attempt is
                // not left showing.
                textCallback.setText("这里显示广告或者支付的回调信息");
                // editPayInfo is null until the field is first edited and empty after it is
                // cleared; both cases stop here with a toast.
                if (editPayInfo == null || editPayInfo.equals("")) {
                    Toast.makeText(mainActivity, "请先输入计费点id", Toast.LENGTH_SHORT).show();
                } else {
                    JsonObject demoPayInfo = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_pay_info", null);
                    if (checkId(editPayInfo, demoPayInfo)
                    ) {
                        // ULSougou passes this event's data to onOpenPay, which expects a JSON
                        // object with a payId string and looks that id up in its own
                        // getPayInfoObj.
                        ULEventDispatcher.getInstance().dispatchEventWith("eventShowSougouPay", getTestPayData(editPayInfo));
                    } else {
                        Toast.makeText(mainActivity, "该计费点不存在", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void updateUi() {

    }

    @Override
    public void initData() {

    }

}
