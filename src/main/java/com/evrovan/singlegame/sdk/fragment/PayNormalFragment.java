/*
 * Shared screen for the pay fragments. onCreateView inflates the layout supplied by the subclass,
 * fills in the user, amount, converted product and item name from inherited fields, and wires up
 * the pay button and the optional amount input. Both the button and the input's Go action call the
 * subclass's pay, the button after opening a loading dialog. totalAmount starts at amount and
 * follows the input, and setRedAmount redraws the amount lines after each change. The dialog,
 * btPay and the format strings are shared with subclasses, which close the dialog and re-enable
 * the button when a payment ends.
 */
package com.evrovan.singlegame.sdk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.singlegame.sdk.activity.BaseActivity;
import com.evrovan.singlegame.sdk.activity.SogouWebViewActivity;
import com.evrovan.singlegame.sdk.util.GameUtil;

public abstract class PayNormalFragment extends PayBaseFragment implements View.OnClickListener {

    private String TAG = PayNormalFragment.class.getSimpleName();

    protected String gameInfos;

    protected Button btPay;
    protected String walletBalanceTv;
    protected TextView tvUser;
    protected TextView tvAmount;
    protected TextView tvProductName;
    protected TextView tvPayTitle;
    protected TextView tvGameProductName;

    /**
     * At most one dialog exists at a time, because showLoadingDialog closes any current one before
     * creating the next.
     */
    private Dialog loadingDialog;
    protected String appName;

    /**
     * These format strings are loaded once in onCreateView and reused by setRedAmount, so
     * setRedAmount must not run before onCreateView.
     */
    protected String userFormat;
    protected String productNameFormat;
    protected String amountFormat;
    protected String gameProductNameFormat;
    protected EditText etInputAmount;

    /**
     * Time of the last Go action, used for the 500 ms repeat guard. It starts at 0, so the first
     * Go always runs.
     */
    protected long oldTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The subclass supplies the view. A null view returns at once and leaves every view field
        // null.
        View rootview = getLayoutView(inflater, container, savedInstanceState);
        if (rootview == null) {
            return rootview;
        }
        StringBuilder sb = new StringBuilder();
        appName = GameUtil.getAppName(mContext);
        // Resource ids are looked up by name at run time, and each format takes the values passed
        // to String.format below.
        userFormat = getResources().getString(BaseActivity.getStringIdByName(mContext, "sogou_game_sdk_pay_user"));
        amountFormat = getResources().getString(BaseActivity.getStringIdByName(mContext, "sogou_game_sdk_pay_money"));
        productNameFormat = getResources().getString(BaseActivity.getStringIdByName(mContext, "sogou_game_sdk_pay_goods"));
        gameProductNameFormat = getResources()
                .getString(BaseActivity.getStringIdByName(mContext, "sogou_game_sdk_pay_product"));
        tvPayTitle = (TextView) rootview.findViewById(BaseActivity.getResIdByName(mContext,
                "sogou_game_sdk_pay_unionpay_title"));
        String title = getTitle();
        if (tvPayTitle != null && title != null) {
            tvPayTitle.setText(title);
        }
        gameInfos = sb.append(appName).append(" ").append(walletBalanceTv).toString();
        tvUser = (TextView) rootview.findViewById(BaseActivity.getResIdByName(mContext,
                "sogou_game_sdk_pay_user"));
        // A null user shows 未知 in place of the name.
        tvUser.setText(String.format(userFormat, user != null ? user : "未知"));

        tvAmount = (TextView) rootview.findViewById(BaseActivity.getResIdByName(
                mContext, "sogou_game_sdk_pay_money"));
        // The amount is wrapped by redFontString and parsed with Html.fromHtml so that it renders
        // in red inside the format.
        tvAmount.setText(Html.fromHtml(String.format(amountFormat, GameUtil.redFontString(amount))));

        tvProductName = (TextView) rootview.findViewById(BaseActivity.getResIdByName(
                mContext, "sogou_game_sdk_pay_goods"));
        // The second line shows amount times rate, passed through converFloat, together with
        // currency. For example, amount 6 and rate 10 give 60 as the input to converFloat.
        tvProductName.setText(Html.fromHtml(String.format(productNameFormat, GameUtil.redFontString(GameUtil.converFloat(amount * rate)), currency)));

        tvGameProductName = (TextView) rootview.findViewById(BaseActivity
                .getResIdByName(mContext, "sogou_game_sdk_pay_product"));
        if (!TextUtils.isEmpty(productName)) {
            tvGameProductName
                    .setText(Html.fromHtml(String.format(gameProductNameFormat,
                            GameUtil.redFontString(productName))));
        } else {
            // Without a product name the line is removed from the layout instead of being left
            // blank.
            tvGameProductName.setVisibility(View.GONE);
        }

        etInputAmount = (EditText) rootview.findViewById(BaseActivity.getResIdByName(mContext,
                "sogou_game_sdk_pay_input_other_amount"));
        // The input is optional, and layouts without it skip all amount editing.
        if (etInputAmount != null) {
            etInputAmount.setEnabled(amountEditable);
            etInputAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        // Ignore repeated submits within 500 ms
                        if (System.currentTimeMillis() - oldTime > 500) {
                            // This path calls pay without opening the loading dialog, unlike
                            // onClick.
                            pay();
                        }
                        // oldTime is refreshed even when the call is skipped. Presses at 0, 300
                        // and 700 ms therefore run only the first, since each later press is under
                        // 500 ms from the one before it.
                        oldTime = System.currentTimeMillis();
                        handled = true;
                    }
                    return handled;
                }
            });
            // Only an editable input gets the watcher. Otherwise the input is hidden with
            // INVISIBLE, so it still takes up its space.
            if (amountEditable) {
                etInputAmount.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String amountStr = s.toString();
                        if (!TextUtils.isEmpty(amountStr)) {
                            // Each change parses the whole text as an int and redraws both lines.
                            // Clearing the field falls back to defaultAmount: "25" gives 25, and
                            // an empty field gives defaultAmount.
                            totalAmount = Integer.parseInt(amountStr);
                            setRedAmount(totalAmount);
                        } else {
                            totalAmount = defaultAmount;
                            setRedAmount(totalAmount);
                        }
                    }
                });
            } else {
                etInputAmount.setVisibility(View.INVISIBLE);
            }
        }
        // Set after the listeners are attached but before any text is typed, so totalAmount starts
        // at the preset amount until the user edits the input.
        totalAmount = amount;
        btPay = (Button) rootview
                .findViewById(BaseActivity.getResIdByName(mContext, "sogou_game_sdk_pay_ok"));
        // Clicks go to onClick, which opens the dialog and then calls pay.
        btPay.setOnClickListener(this);
        TextView tvTips = (TextView) rootview
                .findViewById(BaseActivity.getResIdByName(mContext, "sogou_game_sdk_pay_tips"));
        String tips = getTips();
        // The tips view is shown and linked only when the subclass returns text. Links open in
        // SogouWebViewActivity, and a null url gives a toast instead.
        if (tips != null) {
            tvTips.setVisibility(View.VISIBLE);
            GameUtil.clickLinks(mContext, tvTips, tips,
                    new GameUtil.ClickLinksListener() {

                        @Override
                        public void onClick(String url) {
                            if (url != null) {
                                SogouWebViewActivity.actionActivity(mContext,
                                        url);
                            } else {
                                Toast.makeText(mContext, "URL地址为空，无法打开", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
        }
        return rootview;
    }

    public abstract View getLayoutView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState);

    public abstract String getTips();

    public abstract String getTitle();

    protected void showLoadingDialog(String msg) {
        // Closing first keeps at most one dialog on screen.
        dismissDialog();
        loadingDialog = GameUtil.createLoadingDiaLog(mContext, msg);
        loadingDialog.show();
    }

    protected void dismissDialog() {
        // Does nothing when no dialog exists or it is already closed, so callbacks may call it
        // more than once.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Repeats the onCreateView formatting for a new amount, so it needs the views and formats set
     * there.
     */
    protected void setRedAmount(int amount) {
        tvAmount.setText(Html.fromHtml(String.format(amountFormat, GameUtil.redFontString(amount))));
        tvProductName.setText(Html.fromHtml(String.format(productNameFormat, GameUtil.redFontString(GameUtil.converFloat(amount * rate)), currency)));
    }

    @Override
    public void onClick(View v) {
        showLoadingDialog("加载中...");
        pay();
    }

    /**
     * Implemented by each payment method. It is called from onClick after the dialog opens, and
     * from the Go action without a dialog.
     */
    public abstract void pay();

    public void setPayBtnClickable(boolean clickable) {
        // btPay is assigned only in onCreateView, so this must not be called before it.
        btPay.setClickable(clickable);
    }

    @Override
    public void onDestroy() {
        // Closes any open dialog before the fragment is torn down, so the dialog does not outlive
        // the screen.
        dismissDialog();
        super.onDestroy();
    }
}
