/*
 * Shows the SDK's server-driven dialogs: the spot ad and the notice, the more-games list and the
 * download confirmation. Each server answer comes back through a CommonJsonTransaction callback.
 * The callback builds an AlertDialog in code, but only when canShow finds a live Activity to
 * attach it to. Every click on a game goes through onGameClick and DownloadManager. Shown and
 * clicked games are reported to Statistics with a position constant. The more-games dialog
 * registers a download listener to keep each row's wheel current and removes it when the dialog is
 * dismissed.
 */
package com.evrovan.singlegame.sdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.activity.SogouWebViewActivity;
import com.evrovan.singlegame.sdk.bean.GameBean;
import com.evrovan.singlegame.sdk.bean.RecommendListBean;
import com.evrovan.singlegame.sdk.download.DownloadManager;
import com.evrovan.singlegame.sdk.download.DownloadTask;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.singlegame.sdk.util.Statistics;
import com.evrovan.singlegame.sdk.view.ProgressWheel;
import com.evrovan.wan.common.NetworkImageView;
import com.evrovan.wan.common.net.CommonHttpCallback;
import com.evrovan.wan.common.net.CommonJsonTransaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 插屏广告、公告、更多游戏和下载确认对话框。Plain AlertDialogs whose views are built in code
 * (the more-games rows reuse the exit dialog's row layout). A game's click goes the way of a
 * recommended game's row in ExitDialog: type 3 opens its url in SogouWebViewActivity, a running
 * download is paused, anything else asks to download.
 */
public class CommonDialog {
    private static final String TAG = "CommonDialog";

    /** The notice's data: {"title": "...", "content": "..."} */
    static class NoticeBean {
        String title;
        String content;
    }

    /**
     * 自动显示插屏广告和公告：asks the server for both and shows each that comes back.
     */
    public static void autoShowSpotAdsAndNotice(final Context context) {
        // The spot-ad request and the notice request are made one after the other. Neither depends
        // on the other's result, so either dialog can appear alone.
        new CommonJsonTransaction(Constants.GAME_INSCREEN, new CommonHttpCallback<RecommendListBean>() {
            @Override
            public void onSuccess(int code, String msg, RecommendListBean data) {
                // Only the first listed game not yet installed is advertised. A null answer, a
                // null list or a list of installed games shows nothing.
                GameBean game = firstNotInstalled(context, data);
                if (game != null) {
                    showSpotAdDialog(context, game);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // A failed spot-ad load is only logged; the user sees nothing.
                Logger.e(TAG, "spot ad not loaded: " + code + " " + msg);
            }
        }).get();

        new CommonJsonTransaction(Constants.GAME_NOTICE, new CommonHttpCallback<NoticeBean>() {
            @Override
            public void onSuccess(int code, String msg, NoticeBean data) {
                // A notice with empty content is skipped, even if it has a title.
                if (data != null && !TextUtils.isEmpty(data.content)) {
                    showNoticeDialog(context, data);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.e(TAG, "notice not loaded: " + code + " " + msg);
            }
        }).get();
    }

    /**
     * 更多游戏：lists the server's more-games list (installed games left out), each row acting as
     * in the exit dialog, with its wheel following the download.
     */
    public static void showMoreGameDialog(final Context context) {
        new CommonJsonTransaction(Constants.GAME_RECOMMEND_MORE, new CommonHttpCallback<RecommendListBean>() {
            @Override
            public void onSuccess(int code, String msg, RecommendListBean data) {
                List<GameBean> games = new ArrayList<GameBean>();
                // Installed games are left out by their package name, and null entries are
                // skipped. An empty result still reaches showGameListDialog, which then shows its
                // empty message.
                if (data != null && data.contents != null) {
                    for (GameBean game : data.contents) {
                        if (game != null && !GameUtil.checkApkExist(context, game.packageName)) {
                            games.add(game);
                        }
                    }
                }
                showGameListDialog(context, games);
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.e(TAG, "more games not loaded: " + code + " " + msg);
                // Unlike the spot ad, a failed more-games load tells the user with a toast,
                // because the user asked for the list.
                Toast.makeText(context, "游戏列表加载失败", Toast.LENGTH_SHORT).show();
            }
        }).get();
    }

    /**
     * 下载确认：its yes adds the game's download.
     */
    public static void showConfirmDownloadDialog(Context context, GameBean gameBean) {
        // The public entry always reports its statistics under the exit dialog's position.
        showConfirmDownloadDialog(context, gameBean, Constants.Values.POSITION_EXIT_DIALOG);
    }

    private static void showConfirmDownloadDialog(final Context context, final GameBean gameBean,
                                                  final String position) {
        // A null game, or a context that cannot host a dialog, shows nothing.
        if (gameBean == null || !canShow(context)) {
            return;
        }
        String message = "是否下载《" + gameBean.name + "》？";
        // The size line is added only when the server gave one. For example, name X with size 12M
        // gives 是否下载《X》？ followed by a new line and 大小：12M.
        if (!TextUtils.isEmpty(gameBean.size)) {
            message += "\n大小：" + gameBean.size;
        }
        new AlertDialog.Builder(context)
                .setTitle("下载游戏")
                .setMessage(message)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The task is added as not silent, so listeners hear it. DownloadManager
                        // leaves an already running or waiting task as it is.
                        DownloadManager.getInstance().addTask(gameBean, false);
                        Statistics.getInstance().statisticsAdsLog(gameBean,
                                Constants.Values.ACTION_DOWNLOAD_START, position);
                        Toast.makeText(context, "开始下载《" + gameBean.name + "》", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The click of a recommended game, wherever it is listed. */
    private static void onGameClick(Context context, GameBean gameBean, String position) {
        // A type 3 entry opens its url and never touches the download manager.
        if (gameBean.type == 3) {
            SogouWebViewActivity.actionActivity(context, gameBean.url, null, position);
        } else {
            DownloadTask task = DownloadManager.getInstance().getTaskByAppId(gameBean.appId);
            // A running or waiting download is paused by the same click, so the click toggles. A
            // paused, failed, finished or unknown task gets the confirm dialog instead.
            if (task != null && isRunning(task.status)) {
                DownloadManager.getInstance().pause(gameBean);
            } else {
                showConfirmDownloadDialog(context, gameBean, position);
            }
        }
        // The click is counted on every path, including a pause.
        Statistics.getInstance().statisticsAdsLog(gameBean, Constants.Values.ACTION_CLICK, position);
    }

    private static void showSpotAdDialog(final Context context, final GameBean gameBean) {
        if (!canShow(context)) {
            return;
        }
        // Sizes are given in dp and converted to pixels by dp(); at density 2.0 this padding is 32
        // px.
        int pad = dp(context, 16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(pad, pad, pad, pad);

        NetworkImageView icon = new NetworkImageView(context);
        icon.setImageUrl(gameBean.icon);
        content.addView(icon, new LinearLayout.LayoutParams(dp(context, 64), dp(context, 64)));

        TextView name = new TextView(context);
        name.setText(gameBean.name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, pad / 2, 0, 0);
        content.addView(name);

        // The info line is added only when the category or the size has text. joinNonEmpty drops
        // the separator when one of them is missing.
        if (!TextUtils.isEmpty(gameBean.category) || !TextUtils.isEmpty(gameBean.size)) {
            TextView info = new TextView(context);
            info.setText(joinNonEmpty(gameBean.category, gameBean.size));
            info.setGravity(Gravity.CENTER);
            content.addView(info);
        }

        Button action = new Button(context);
        // The button text reflects the download state only at the moment the dialog is built;
        // nothing updates it afterwards.
        action.setText(actionText(gameBean));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = pad / 2;
        content.addView(action, actionParams);

        // The dialog is created before the button's listener is set, so the listener can dismiss
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("精彩推荐")
                .setView(content)
                .setNegativeButton("关闭", null)
                .create();
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is dismissed first, so a confirm dialog or the web page does not appear
                // stacked over it.
                dialog.dismiss();
                onGameClick(context, gameBean, Constants.Values.POSITION_SPOTADS_DIALOG);
            }
        });
        dialog.show();
        // The single shown game is wrapped in a list because the statistics call takes a list. It
        // is reported only after show() has been reached.
        List<GameBean> shown = new ArrayList<GameBean>();
        shown.add(gameBean);
        Statistics.getInstance().statisticsAdsShowLog(shown, Constants.Values.POSITION_SPOTADS_DIALOG);
    }

    private static void showNoticeDialog(Context context, NoticeBean notice) {
        if (!canShow(context)) {
            return;
        }
        // A notice without a title falls back to 公告.
        new AlertDialog.Builder(context)
                .setTitle(TextUtils.isEmpty(notice.title) ? "公告" : notice.title)
                .setMessage(notice.content)
                .setPositiveButton("知道了", null)
                .show();
    }

    private static void showGameListDialog(final Context context, List<GameBean> games) {
        if (!canShow(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("更多游戏")
                .setNegativeButton("关闭", null);
        // An empty list gets a message-only dialog. No listener is registered and no show
        // statistics are sent.
        if (games.isEmpty()) {
            builder.setMessage("暂无更多游戏").show();
            return;
        }
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Rows are keyed by appId so listener callbacks can find them. A game with a null appId
        // gets a row that is never updated. If two games share an appId, only the later row is
        // kept in the map.
        final Map<String, View> rows = new LinkedHashMap<String, View>();
        for (final GameBean game : games) {
            View row = LayoutInflater.from(context).inflate(
                    GameUtil.getLayoutIdByName(context, "sogou_game_sdk_item_recom_game"), list, false);
            NetworkImageView icon = (NetworkImageView) row.findViewById(
                    GameUtil.getResIdByName(context, "sogou_game_sdk_iv_icon"));
            TextView name = (TextView) row.findViewById(GameUtil.getResIdByName(context, "sogou_game_sdk_tv_name"));
            TextView downloads = (TextView) row.findViewById(
                    GameUtil.getResIdByName(context, "sogou_game_sdk_tv_download"));
            icon.setImageUrl(game.icon);
            name.setText(game.name);
            downloads.setVisibility(View.VISIBLE);
            downloads.setText(game.downloadTimes + "次下载");
            // The wheel starts from whatever task the manager already holds for this game.
            updateWheel(context, row, DownloadManager.getInstance().getTaskByAppId(game.appId));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGameClick(context, game, Constants.Values.POSITION_MORE_GAME);
                }
            });
            list.addView(row);
            if (game.appId != null) {
                rows.put(game.appId, row);
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);

        // Listeners are called on the main looper, so the rows are updated directly.
        final DownloadManager.DownloadProgressListener listener = new DownloadManager.DownloadProgressListener() {
            @Override
            public void progress(List<DownloadTask> tasks) {
                // progress() is given every visible task the manager holds. Tasks without a row in
                // this dialog are ignored.
                for (DownloadTask task : tasks) {
                    View row = rows.get(task.mGameBean.appId);
                    if (row != null) {
                        updateWheel(context, row, task);
                    }
                }
            }

            @Override
            public void statusChanged(DownloadTask task, int status) {
                View row = rows.get(task.mGameBean.appId);
                if (row != null) {
                    updateWheel(context, row, task);
                }
            }
        };
        // The listener is registered before show() and removed on dismiss. Without the removal,
        // the manager would keep calling into rows of a closed dialog.
        DownloadManager.getInstance().addDownloadProgressListener(listener);
        builder.setView(scroll)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DownloadManager.getInstance().removeDownloadProgressListener(listener);
                    }
                })
                .show();
        // Every listed game is counted as shown, including games below the scroll fold.
        Statistics.getInstance().statisticsAdsShowLog(games, Constants.Values.POSITION_MORE_GAME);
    }

    /** The wheel shows while the game downloads or waits, turned as far as its progress. */
    private static void updateWheel(Context context, View row, DownloadTask task) {
        // A row whose layout has no wheel is left as it is.
        ProgressWheel wheel = (ProgressWheel) row.findViewById(
                GameUtil.getResIdByName(context, "sogou_game_sdk_progresswheel"));
        if (wheel == null) {
            return;
        }
        // The wheel shows only while the task is downloading or waiting and under 100. Progress
        // 0–100 is scaled to 0–360 degrees, so 25.0 becomes 90.
        if (task != null && isRunning(task.status) && task.progress < 100) {
            wheel.setVisibility(View.VISIBLE);
            wheel.setProgress((int) (task.progress / 100 * 360));
        } else {
            wheel.setVisibility(View.GONE);
        }
    }

    private static GameBean firstNotInstalled(Context context, RecommendListBean data) {
        // A null answer or a null list gives null, and the caller then shows no ad.
        if (data == null || data.contents == null) {
            return null;
        }
        for (GameBean game : data.contents) {
            if (game != null && !GameUtil.checkApkExist(context, game.packageName)) {
                return game;
            }
        }
        return null;
    }

    private static String actionText(GameBean gameBean) {
        if (gameBean.type == 3) {
            return "查看";
        }
        DownloadTask task = DownloadManager.getInstance().getTaskByAppId(gameBean.appId);
        return task != null && isRunning(task.status) ? "暂停下载" : "下载";
    }

    /**
     * 257 and 258 are the values of DownloadManager's STATUS_DOWNLOADING and STATUS_WAITING,
     * written as literals here.
     */
    private static boolean isRunning(int status) {
        return status == 257 || status == 258;
    }

    /** A dialog needs a live activity's window. */
    private static boolean canShow(Context context) {
        // An application or service context has no window to host a dialog, so the request is
        // logged and dropped.
        if (!(context instanceof Activity)) {
            Logger.e(TAG, "no activity to show a dialog on: " + context);
            return false;
        }
        Activity activity = (Activity) context;
        // A finishing or destroyed activity is refused as well, because its window is going away.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * With RPG and 12M this gives RPG · 12M. With only 12M it gives 12M. With both empty it
     * returns b, but the caller only calls it when at least one has text.
     */
    private static String joinNonEmpty(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return TextUtils.isEmpty(b) ? a : a + " · " + b;
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 64 dp at density 1.33 is 85.12, plus 0.5, cast to 85.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
