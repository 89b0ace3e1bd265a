/*
 * Holds the changing state of one download (status code, percent progress, game and fixed save
 * path), shared between the download thread and the main thread.
 */
package com.evrovan.singlegame.sdk.download;

import com.evrovan.singlegame.sdk.bean.GameBean;

/**
 * One game's download, as DownloadManager keeps it and reports it to its listeners.
 * status: 257 downloading, 258 waiting, 259 paused, 260 failed, 261 finished;
 * progress: 0-100; path: where the file is saved (Constants.SAVE_APK + appId + ".apk").
 * Written by the download thread and read on the main thread, hence volatile.
 */
public class DownloadTask {
    public volatile int status;
    public volatile float progress;
    public volatile GameBean mGameBean;
    public final String path;

    /** 静默下载：不通知监听者（不弹安装），其余与普通下载相同 */
    volatile boolean silent;
    /** 服务器给的 ETag，续传时作为 If-Range 发送 */
    volatile String etag;

    /**
     * Package-private, so tasks are created only inside the download package; status starts at 0,
     * which is none of the listed codes, until it is assigned.
     */
    DownloadTask(GameBean gameBean, String path) {
        this.mGameBean = gameBean;
        this.path = path;
    }
}
