/*
 * Android payment screen that lets the user pick a pay channel and shows that channel's fragment.
 * The static pay() must run first: it fills the shared static Bundle and stores the caller's
 * listener, then starts this activity. onCreate hides channels listed in the game config and
 * auto-clicks the first visible tab, which swaps in a fragment built from that Bundle. Results
 * arriving through this activity's own PayCallbackListener methods post a PV event and are
 * forwarded to the stored listener, after which cleanBundle wipes the shared state and closes the
 * page.
 */
package com.evrovan.singlegame.sdk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.Constant.PV;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.bean.SingleGameDeviceInfo;
import com.evrovan.singlegame.sdk.fragment.AlipayFragment;
import com.evrovan.singlegame.sdk.fragment.PayNormalFragment;
import com.evrovan.singlegame.sdk.fragment.WXpayFragment;
import com.evrovan.singlegame.sdk.http.PvTranscation;
import com.evrovan.singlegame.sdk.listener.PayCallbackListener;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class SogouPayActivity extends BaseActivity implements PayCallbackListener, View.OnClickListener {

    private static final String TAG = SogouPayActivity.class.getSimpleName();
    public static final String LEFT_SIDE_ALI = "sogou_game_sdk_pay_left_side_ali";
    public static final String LEFT_SIDE_WX = "sogou_game_sdk_pay_left_side_wx";

    private ProgressBar mProgressBar;

    /**
     * Static, so it carries the values from pay() into the fragments built later in startFragment;
     * it is emptied only by cleanBundle.
     */
    private static Bundle mBundle = new Bundle();
    /**
     * Set by pay() and nulled by cleanBundle; while null, the callbacks below only post the PV
     * event and do not close the page.
     */
    private static PayCallbackListener mPayCallbackListener;
    private static String appData;
    private static int amount;
    private SogouPayActivity mContext; //上下文
    private String mLastTag;

    private TextView tvPayleftsideAli;

    /**
     * Maps each tab's view tag to the fragment class it shows; hidden channels are removed, so
     * payChannel and startFragment only see channels that may be used.
     */
    private Map<String, Class> classMap = new HashMap<String, Class>();
    private String newTag;
    private TextView currentTextView; //当前选中的按钮
    private TextView tvPayleftsideWx;
    // 已屏蔽的渠道（隐藏）
    private ArrayList<Integer> channelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Picks the landscape or portrait layout; init() needs both to hold the same view names.
        if (isLandscape()) {
            setContentViewByName("sogou_game_sdk_pay_land");
        } else {
            setContentViewByName("sogou_game_sdk_pay");
        }
        init();
    }

    private void init() {

        TextView headText = (TextView) findViewById(getResIdByName(this, "sogou_game_sdk_logo_text"));
        headText.setText(getStringIdByName(this, "sogou_game_sdk_pay_head_title"));
        findViewById(getResIdByName(this, "sogou_game_sdk_back_img_button")).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ErrorCode.CANCEL reports a user cancel. With no listener set, the button
                        // reports nothing and still closes the page.
                        if (mPayCallbackListener != null) {
                            mPayCallbackListener.payFail(Constants.ErrorCode.CANCEL, null, appData);
                        }
                        cleanBundle();
                    }
                });
        tvPayleftsideAli = (TextView) findViewById(getResIdByName(this, LEFT_SIDE_ALI));
        tvPayleftsideWx = (TextView) findViewById(getResIdByName(this, LEFT_SIDE_WX));

        mProgressBar = (ProgressBar) findViewById(getResIdByName(this, "sogou_game_sdk_pay_view_loading"));

        tvPayleftsideAli.setOnClickListener(this);
        tvPayleftsideWx.setOnClickListener(this);

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // setHideChannel must run before payChannel, because payChannel picks the first tab whose
        // tag is still in classMap.
        setHideChannel();
        payChannel();
    }

    private void setHideChannel() {
        // Both tab views must carry a tag in the layout, or getTag().toString() throws here.
        classMap.put(tvPayleftsideAli.getTag().toString(), AlipayFragment.class);
        classMap.put(tvPayleftsideWx.getTag().toString(), WXpayFragment.class);
        String hideChannel = SogouGamePlatform.getInstance().getGameConfig().getHideChannel();
        if (!TextUtils.isEmpty(hideChannel)) {
            // 隐藏渠道参数不为空
            String[] hideChannels = hideChannel.split(",");
            if (channelList == null) {
                channelList = new ArrayList<>();
            } else {
                channelList.clear();
            }
            for (String intStrValue : hideChannels) {
                if (!TextUtils.isEmpty(intStrValue)) {
                    int channel = Integer.parseInt(intStrValue);
                    channelList.add(channel);
                }
            }
            // 正常支付宝，隐藏第1项
            if (channelList.contains(Constants.HIDDEN_PAY_CHANNELS.ALI_PAY_HIDE)) {
                tvPayleftsideAli.setVisibility(View.GONE);
                classMap.remove(tvPayleftsideAli.getTag().toString());
            }
            // 微信各渠道均被屏蔽时隐藏
            if (channelList.contains(Constants.HIDDEN_PAY_CHANNELS.WECHAT_THIRDPAY_HIDE) && channelList.contains
                    (Constants.HIDDEN_PAY_CHANNELS.WECHAT_H5PAY_HIDE) && channelList.contains(Constants.HIDDEN_PAY_CHANNELS.WECHAT_WFTPAY_HIDE)) {
                tvPayleftsideWx.setVisibility(View.GONE);
                classMap.remove(tvPayleftsideWx.getTag().toString());
            }
        }
    }

    private void payChannel() {
        // Alipay wins over WeChat. performClick runs onClick, which marks the tab and loads its
        // fragment. With both removed, a toast shows, the spinner hides, and the page stays open
        // with no fragment.
        if (classMap.containsKey(tvPayleftsideAli.getTag().toString())) {
            tvPayleftsideAli.performClick();
        } else if (classMap.containsKey(tvPayleftsideWx.getTag().toString())) {
            tvPayleftsideWx.performClick();
        } else {
            Toast.makeText(mContext, "充值异常", Toast.LENGTH_SHORT).show();
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Entry point for a payment. Keys absent or empty in params are simply not put into mBundle,
     * while rate, amount, userId and amountEditable are always written.
     */
    public static void pay(Context ctx, Map<String, Object> params, PayCallbackListener payCallbackListener,
                           boolean amountEditable) {
        if (SogouGamePlatform.getInstance().isDevelopMode()) {
            Logger.d(TAG, "pay params:" + params.toString());
        }
        mPayCallbackListener = payCallbackListener;
        String productName = null, currency = null;
        float rate = 0;

        if (params.containsKey("productName")) {
            productName = params.get("productName").toString();
        }
        if (!TextUtils.isEmpty(productName)) {
            mBundle.putString("productName", productName);
        }
        if (params.containsKey("currency")) {
            currency = params.get("currency").toString();
        }
        if (!TextUtils.isEmpty(currency)) {
            mBundle.putString("currency", currency);
        }
        if (params.containsKey("appData")) {
            appData = params.get("appData").toString();
        } else {
            appData = null;
        }
        if (!TextUtils.isEmpty(appData)) {
            mBundle.putString("appData", appData);
        }
        if (params.containsKey("rate")) {
            // The value goes through toString, so Integer 2 becomes "2" and then 2.0f; with no
            // "rate" key, 0 is stored.
            rate = Float.parseFloat(params.get("rate").toString());
        }
        mBundle.putFloat("rate", rate);

        if (params.containsKey("amount")) {
            // "600" gives 600, but "6.5" or a missing value string throws NumberFormatException;
            // with no "amount" key, 0 is stored.
            amount = Integer.parseInt(params.get("amount").toString());
        } else {
            amount = 0;
        }
        mBundle.putInt("amount", amount);

        SingleGameDeviceInfo singleGameDeviceInfo = GameUtil.getSingleGameDeviceInfo(ctx);
        mBundle.putString("userId", singleGameDeviceInfo.getUid());
        mBundle.putBoolean("amountEditable", amountEditable);
        Intent intent = new Intent(ctx, SogouPayActivity.class);
        // NEW_TASK lets ctx be any Context, such as an Application, and not only an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already closes the page; the cancel report and the clearing of
        // shared state only happen when a listener is set.
        super.onBackPressed();
        if (mPayCallbackListener != null) {
            mPayCallbackListener.payFail(Constants.ErrorCode.CANCEL, null, appData);
            cleanBundle();
        }
    }

    /**
     * Ends a payment: clears the shared Bundle, appData and listener, then finishes, so later
     * callbacks on this instance reach no listener.
     */
    private void cleanBundle() {
        if (mBundle != null) {
            mBundle.clear();
        }
        appData = null;
        mPayCallbackListener = null;
        finish();
        Logger.d(TAG, "cleanBundle !!!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mLastTag is the tag of the fragment now shown, set in startFragment; results go only to
        // the two payment fragment types named below.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(mLastTag);
        if (fragment != null) {
            if (fragment instanceof PayNormalFragment || fragment instanceof WXpayFragment) {
                fragmentResult(fragment, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Re-enables the fragment's pay button and then passes the result to the fragment itself.
     */
    private void fragmentResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        ((PayNormalFragment) fragment).setPayBtnClickable(true);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
    }

    @Override
    public void paySuccess(int channel, String orderNo, String appData, int amount) {
        // The event carries channel and amount as strings, e.g. channel 2 and amount 600 give "2"
        // and "600"; the same arguments are then forwarded unchanged.
        Map<String, String> params = new HashMap<>(2);
        params.put("payChannel", String.valueOf(channel));
        params.put("payAmount", String.valueOf(amount));
        sendPayEvent(params, true);
        if (mPayCallbackListener != null) {
            mPayCallbackListener.paySuccess(channel, orderNo, appData, amount);
            cleanBundle();
        }
    }

    @Override
    public void payFail(int code, String orderNo, String failedReason) {
        Map<String, String> params = new HashMap<>(2);
        params.put("payCode", String.valueOf(code));
        // A null orderNo is sent as the text "null" by String.valueOf.
        params.put("payOrderId", String.valueOf(orderNo));
        sendPayEvent(params, false);
        if (mPayCallbackListener != null) {
            // The third argument here is failedReason, while the back button sends appData in that
            // same slot.
            mPayCallbackListener.payFail(code, orderNo, failedReason);
            cleanBundle();
        }
    }

    /**
     * Posts a client log event under PCODE_ZHIFU, with the success or failure code chosen by
     * ifSuccess; nothing is sent when params or mContext is null.
     */
    public void sendPayEvent(Map<String, String> params, boolean ifSuccess) {
        //上报支付结果的客户端日志
        if (params != null && mContext != null) {
            String eventCode = ifSuccess ? PV.MODULE_ZHIFU_CHENGGONG : PV.MODULE_ZHIFU_SHIBAI;
            new PvTranscation(mContext, PV.PCODE_ZHIFU, eventCode, null, params).post();
        }
    }


    @Override
    public void onClick(View v) {
        leftNavigationBar(v);
    }

    /**
     * Shows the spinner, restyles the tabs, then loads the fragment for the clicked tab's tag;
     * startFragment hides the spinner again.
     */
    public void leftNavigationBar(View view) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        setButton(view);
        leftNavigationBar(view.getTag().toString());
    }

    /**
     * Only one tab is selected at a time: the earlier one is enabled and given the unselected
     * look, and the clicked one is disabled, so clicking it again does nothing.
     */
    private void setButton(View v) {
        //设置之前的Button为可用状态
        if (currentTextView != null && currentTextView.getId() != v.getId()) {
            currentTextView.setEnabled(true);
            currentTextView.setBackgroundResource(getColorIdByName
                    (this, "sogou_game_sdk_transparent"));

            currentTextView.setTextColor(getResources()
                    .getColor(getColorIdByName(this, "sogou_game_sdk_pay_left_side_font_color_d")));

        }
        //设置当前的Button不可用状态
        v.setEnabled(false);
        v.setBackgroundResource(getColorIdByName(this, "sogou_game_sdk_color_ff6a00"));
        ((TextView) v).setTextColor(getResources()
                .getColor(getColorIdByName(this, "sogou_game_sdk_pay_left_side_font_color_s")));
        currentTextView = (TextView) v;
    }

    public void leftNavigationBar(String tag) {
        newTag = tag;
        // When the tag matches the one already shown, no transaction starts and the current
        // fragment stays.
        if (mLastTag != newTag) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            startFragment(ft);
        }
    }

    private void startFragment(FragmentTransaction ft) {
        // classMap.get(newTag) holds a class here because hidden tabs are GONE and cannot be
        // clicked; mBundle becomes the fragment's arguments.
        Fragment fragment = Fragment.instantiate(mContext, classMap.get(newTag).getName(),
                mBundle);
        ft.replace(getResIdByName(mContext, "sogou_game_sdk_pay_myframe"), fragment, newTag);
        mLastTag = newTag;
        ft.commit();
        // Runs the commit at once, so the fragment is in place before the spinner hides and
        // findFragmentByTag(mLastTag) in onActivityResult can find it.
        getSupportFragmentManager().executePendingTransactions();
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }


}
