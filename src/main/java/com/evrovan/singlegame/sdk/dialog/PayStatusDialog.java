/*
 * Shows a payment result dialog that cannot be closed by touching outside or pressing back; only
 * its button closes it. Views are found in initView during onCreate, and payStatus then fills in
 * the title.
 */
package com.evrovan.singlegame.sdk.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.singlegame.sdk.activity.BaseActivity;
import com.evrovan.singlegame.sdk.util.GameUtil;

public class PayStatusDialog extends BaseAlertDialog {

    private TextView payStatusHeadTv;
    private TextView payStatusTitleTv;
    private TextView payStatusMsgTv;
    private Button payStatusBtn;
    private Context mContext;

    public PayStatusDialog(Context context) {
        super(context);
        mContext = context;
    }

    public PayStatusDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes 0.6 in landscape and 0.9 otherwise to the base dialog's setWidth.
        setWidth(GameUtil.isLandScape(mContext) ? 0.6f : 0.9f);
        initView(mContext);
    }

    private void initView(final Context context) {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        super.setContentView(BaseActivity.getLayoutIdByName(context, "sogo_game_sdk_pay_status_dialog"));

        View view = getWindow().getDecorView();

        payStatusHeadTv = (TextView) view
                .findViewById(getResIdByName("sogo_game_sdk_pay_status_head"));

        payStatusTitleTv = (TextView) view
                .findViewById(getResIdByName("sogo_game_sdk_pay_status_title"));

        payStatusMsgTv = (TextView) view
                .findViewById(getResIdByName("sogo_game_sdk_pay_status_msg"));

        payStatusBtn = (Button) view
                .findViewById(getResIdByName("sogo_game_sdk_pay_status_btn"));

        payStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog and does nothing else; no result is reported back.
                PayStatusDialog.this.dismiss();
            }
        });
    }

    /**
     * Needs onCreate to have run first, because the text views are only found there; an earlier
     * call meets null fields. It hides the message line and sets the success or failure title at
     * size 23, which setTextSize reads as scaled pixels.
     */
    public void payStatus(boolean payStatus) {

        payStatusMsgTv.setVisibility(View.GONE);
        if (payStatus) {
            payStatusTitleTv.setText("支付成功！");
        } else {
            payStatusTitleTv.setText("支付失败！");
        }
        payStatusTitleTv.setTextSize(23);
    }
}
