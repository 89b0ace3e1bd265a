/*
 * Shows an exit confirmation dialog listing recommended games fetched from the server, leaving out
 * games already installed on the device. initView wires the buttons and starts the request. On
 * success, setupGameView fills the row layout and then registers a download listener; its
 * callbacks pass through mHandler to show, advance or hide each row's progress wheel. Tapping a
 * row opens a web page, pauses a running download or asks to start one. Yes calls the subclass's
 * exit, No opens the more-games dialog, and onStop removes the download listener.
 */
package com.evrovan.singlegame.sdk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.Constant.PV;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.activity.BaseActivity;
import com.evrovan.singlegame.sdk.activity.SogouWebViewActivity;
import com.evrovan.singlegame.sdk.bean.GameBean;
import com.evrovan.singlegame.sdk.bean.RecommendListBean;
import com.evrovan.singlegame.sdk.download.DownloadManager;
import com.evrovan.singlegame.sdk.download.DownloadTask;
import com.evrovan.singlegame.sdk.http.PvTranscation;
import com.evrovan.singlegame.sdk.service.AdService;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.Statistics;
import com.evrovan.singlegame.sdk.view.ProgressWheel;
import com.evrovan.wan.common.NetworkImageView;
import com.evrovan.wan.common.net.CommonHttpCallback;
import com.evrovan.wan.common.net.CommonJsonTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * 退出推荐页面
 */
public abstract class ExitDialog extends BaseAlertDialog {
    /**
     * Message codes for mHandler: one carries the whole task list, the other carries a single task
     * with its new status in arg1.
     */
    private static final int DOWNLOAD_PROGRESS = 0;
    private static final int DOWNLOAD_STATUS = 1;

    private Button btYes;
    private Button btNo;
    private TextView emptyTv;
    private LinearLayout mGameLayout;
    /**
     * Set only by a successful request, with installed games removed. Its order matches the child
     * row order in mGameLayout, and both handler cases rely on that match through indexOf.
     */
    private List<GameBean> gameList;
    private AdService ads = AdService.getInstance();
    private Context mContext;
    private NetworkImageView ivAds;

    /**
     * Turns download callbacks into messages instead of touching views, so every view change
     * happens in mHandler.
     */
    private DownloadManager.DownloadProgressListener downloadProgressListener = new DownloadManager.DownloadProgressListener() {
        @Override
        public void progress(List<DownloadTask> taskList) {
            Message msg = mHandler.obtainMessage();
            msg.what = DOWNLOAD_PROGRESS;
            msg.obj = taskList;
            mHandler.sendMessage(msg);
        }

        @Override
        public void statusChanged(DownloadTask task, int status) {
            Message msg = mHandler.obtainMessage();
            msg.what = DOWNLOAD_STATUS;
            msg.arg1 = status;
            msg.obj = task;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Built with the no-argument constructor, so it runs messages on the thread that created the
     * dialog. Both cases find each game's row by its list index and look up the wheel by resource
     * name.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_PROGRESS:
                    @SuppressWarnings("unchecked")
                    List<DownloadTask> taskList = (List<DownloadTask>) msg.obj;
                    // With a non-empty task list, a game that matches none of the tasks ends with
                    // its wheel hidden; an empty list changes nothing.
                    for (GameBean gameBean : gameList) {
                        for (DownloadTask task : taskList) {
                            View view = mGameLayout.getChildAt(gameList.indexOf(gameBean));
                            if (view != null) {
                                ProgressWheel wheel = (ProgressWheel) view.findViewById(GameUtil.getResIdByName(mContext,
                                        "sogou_game_sdk_progresswheel"));
                                // Only a matching task that is downloading or waiting, with progress not yet
                                // 100 shows the wheel. The break stops later, non-matching tasks
                                // in the list from hiding it again.
                                if (TextUtils.equals(gameBean.appId, task.mGameBean.appId)
                                        && task.progress != 100
                                       && (task.status == DownloadManager.STATUS_WAITING
                                        || task.status == DownloadManager.STATUS_DOWNLOADING)) {
                                    wheel.setVisibility(View.VISIBLE);
                                    wheel.setProgress((int) (task.progress / 100 * 360));
                                    break;
                                } else {
                                    wheel.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    break;
                case DOWNLOAD_STATUS:
                    DownloadTask task = (DownloadTask) msg.obj;
                    int status = msg.arg1;
                    // Unlike the progress case, only the one task and status carried by the
                    // message are compared.
                    for (GameBean gameBean : gameList) {
                        View view = mGameLayout.getChildAt(gameList.indexOf(gameBean));
                        if (view != null) {
                            ProgressWheel wheel = (ProgressWheel) view.findViewById(GameUtil.getResIdByName(mContext,
                                    "sogou_game_sdk_progresswheel"));
                            // A paused or failed status for this game hides its wheel; other statuses
                            // leave it unchanged.
                            if (TextUtils.equals(gameBean.appId, task.mGameBean.appId) &&
                                    (status == DownloadManager.STATUS_PAUSED
                                            || status == DownloadManager.STATUS_FAILED)) {
                                wheel.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Looks up the dialog style by name and keeps the context for every later resource lookup and
     * inflation.
     */
    public ExitDialog(Context context) {
        super(context, BaseActivity.getStyleIdByName(context,
                "sogou_game_sdk_exit_dialog"));
        mContext = context;
        // A touch outside cancels the dialog, which runs the cancel listener set in initView.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes 0.6 in landscape and 0.9 otherwise to the base dialog's setWidth.
        setWidth(GameUtil.isLandScape(mContext) ? 0.6f : 0.9f);
        initView(mContext);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the width on focus changes, so an orientation change after creation gets the
        // matching fraction.
        setWidth(GameUtil.isLandScape(mContext) ? 0.6f : 0.9f);
    }

    private void initView(final Context context) {
        // Cancel logs the cancel-return page view before dismissing; back is handled separately in
        // onBackPressed.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                new PvTranscation(null, getContext(), PV.PCODE_ADS, PV.MODULE_ADS_CANCEL_RETURN).get();
                dismiss();
            }
        });
        super.setContentView(BaseActivity.getLayoutIdByName(context,
                "sogou_game_sdk_dialog_exit"));

        View view = getWindow().getDecorView();
        mGameLayout = (LinearLayout) view.findViewById(getResIdByName(
                "sogou_game_sdk_ll_recom_game"));

        TextView backTv = (TextView) view
                .findViewById(getResIdByName("sogou_game_sdk_back_img_button"));

        TextView logoTv = (TextView) view
                .findViewById(getResIdByName("sogou_game_sdk_logo_text"));
        emptyTv = (TextView) view.findViewById(
                getResIdByName("sogou_game_sdk_exit_tv_empty"));
        // The header names the current game, taken from the platform's game config.
        logoTv.setText("玩过" + SogouGamePlatform.getInstance().getGameConfig().gameName + "的人还玩了");

        backTv.setVisibility(View.GONE);

        btYes = (Button) view
                .findViewById(BaseActivity.getResIdByName(context, "sogou_game_sdk_ads_yes"));
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs, dismisses, then hands control to the subclass's exit; this order sends the
                // log request before whatever exit does.
                new PvTranscation(null, context, PV.PCODE_ADS, PV.MODULE_ADS_YES_EXIT).get();
                dismiss();
                exit();
            }
        });

        btNo = (Button) view
                .findViewById(BaseActivity.getResIdByName(context, "sogou_game_sdk_ads_no"));
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the more-games dialog before closing this one.
                CommonDialog.showMoreGameDialog(mContext);
                dismiss();
            }
        });

        // Runs last, so mGameLayout and emptyTv are already found when the callback uses them.
        requestGameList();
    }

    private void requestGameList() {
        new CommonJsonTransaction(Constants.GAME_RECOMMEND_LIST, new CommonHttpCallback<RecommendListBean>() {
            @Override
            public void onSuccess(int errno, String errmsg, RecommendListBean content) {
                // A null or empty response leaves gameList null, skips setupGameView and so never
                // registers the download listener.
                if (content != null && content.contents != null && content.contents.size() > 0) {
                    // Keeps the response's own list, so removeAll below edits that list in place.
                    gameList = content.contents;
                    List<GameBean> toRemoveGameList = new ArrayList<>();
                    for (GameBean gameBean : gameList) {
                        // Installed games are collected first and removed after the loop. For
                        // example, 5 games with 2 installed leave 3 rows.
                        if (GameUtil.checkApkExist(mContext, gameBean.packageName)) {
                            toRemoveGameList.add(gameBean);
                        }
                    }
                    gameList.removeAll(toRemoveGameList);
                    setupGameView(mGameLayout, gameList);
                    // The show log receives the filtered list, so installed games are not counted
                    // as shown.
                    Statistics.getInstance().statisticsAdsShowLog(gameList, Constants.Values.POSITION_EXIT_DIALOG);

                }
            }

            @Override
            public void onFailure(int errno, String errmsg) {
                // On failure only a toast appears; gameList stays null and no rows are built.
                Toast.makeText(mContext, "游戏列表加载失败", Toast.LENGTH_SHORT).show();
            }
        }).setParam("type", String.valueOf(Constants.RECOMMEND_TYPE_EXIT)).get();
    }


    /**
     * Reuses existing child rows first, hides the extras and inflates new rows only when the list
     * is longer. For example, 3 rows and 5 games reuse rows 0 to 2 and inflate rows 3 and 4. With
     * 4 rows and 2 games, rows 0 and 1 are filled and rows 2 and 3 are hidden.
     */
    private void setupGameView(LinearLayout gameLayout, List<GameBean> gameList) {
        if (gameList == null || gameList.size() == 0) {
            emptyTv.setVisibility(View.VISIBLE);
        } else {
            emptyTv.setVisibility(View.GONE);
        }
        View view;
        int childCount = gameLayout.getChildCount();
        // count is the larger of row count and list size, so the loop reaches both spare rows and
        // missing rows.
        final int count = gameList.size() >= childCount ? gameList.size() : childCount;
        for (int i = 0; i < count; i++) {
            if (i < childCount) {
                view = gameLayout.getChildAt(i);
                if (i >= gameList.size()) {
                    view.setVisibility(View.GONE);
                    continue;
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                // Inflated without a parent and then appended, so the new row takes the next index
                // and lines up with its game.
                view = LayoutInflater.from(mContext).inflate(
                        GameUtil.getLayoutIdByName(mContext, "sogou_game_sdk_item_recom_game"), null);
                gameLayout.addView(view);
            }
            // Row i always shows gameList entry i, the pairing the handler relies on.
            final GameBean gameBean = gameList.get(i);
            NetworkImageView iconIv = (NetworkImageView) view.findViewById(GameUtil.getResIdByName(mContext, "sogou_game_sdk_iv_icon"));
            TextView nameTv = (TextView) view.findViewById(GameUtil.getResIdByName(mContext, "sogou_game_sdk_tv_name"));
            TextView downloadTv = (TextView) view.findViewById(GameUtil.getResIdByName(mContext, "sogou_game_sdk_tv_download"));
            iconIv.setImageUrl(gameBean.icon);

            nameTv.setText(gameBean.name);
            downloadTv.setVisibility(View.VISIBLE);
            downloadTv.setText(gameBean.downloadTimes + "次下载");
            ProgressWheel wheel = (ProgressWheel) view.findViewById(GameUtil
                    .getResIdByName(mContext, "sogou_game_sdk_progresswheel"));
            advanceWheel(wheel);
            // The listener captures this row's gameBean, so a reused row gets a new listener
            // pointing at its new game.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String path = Constants.SAVE_APK + gameBean.appId + ".apk";
                    GameUtil.isFileExists(path);
                    // Type 3 entries open their url in the web view activity instead of
                    // downloading.
                    if (gameBean.type == 3) {
                        SogouWebViewActivity.actionActivity(mContext, gameBean.url,
                                null, Constants.Values.POSITION_EXIT_DIALOG);
                    } else {
                        DownloadTask task = DownloadManager.getInstance().getTaskByAppId(gameBean.appId);
                        // If the tapped game's task is waiting or downloading, it is paused. Anything
                        // else, including no task, asks for download confirmation.
                        if (task != null && (task.status == DownloadManager.STATUS_WAITING ||
                                task.status == DownloadManager.STATUS_DOWNLOADING)) {
                            DownloadManager.getInstance().pause(gameBean);
                        } else {
                            CommonDialog.showConfirmDownloadDialog(mContext, gameBean);
                        }
                    }
                    // Every tap is logged, whichever branch ran.
                    Statistics.getInstance().statisticsAdsLog(gameBean, Constants.Values.ACTION_CLICK, Constants.Values.POSITION_EXIT_DIALOG);
                }
            });
        }
        // Registered after the rows exist, so progress messages find their views, and only while
        // the dialog shows: onStop removes it, and a dialog dismissed before the list came never
        // takes it.
        if (isShowing()) {
            DownloadManager.getInstance().addDownloadProgressListener(downloadProgressListener);
        }
    }

    private void advanceWheel(ProgressWheel wheel) {
        // Advances the wheel by a fixed 40 each time a row is filled.
        wheel.incrementProgress(40);
    }

    @Override
    public void onBackPressed() {
        new PvTranscation(null, getContext(), PV.PCODE_ADS, PV.MODULE_ADS_BACK_RETURN).get();
        dismiss();
    }

    /**
     * Called only from the Yes button, after the dialog has been dismissed.
     */
    public abstract void exit();

    @Override
    protected void onStop() {
        // Removed before the base stop, so the download manager stops feeding this dialog once it
        // stops.
        DownloadManager.getInstance().removeDownloadProgressListener(downloadProgressListener);
        super.onStop();
    }
}
