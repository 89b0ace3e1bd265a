/*
 * Downloads game apks in the background and keeps each task both in memory and as a row of a
 * SQLite table. addTask and startWhenOpen produce DownloadTasks and pass them to enqueue. enqueue
 * marks a task waiting and runs a Worker on a two-thread pool, and the Worker streams the HTTP
 * body into the task's file and sets the final status. Every status change goes through saveRow
 * and then notifyStatus; progress goes through notifyProgress; both post to the main looper. The
 * tasks and workers maps are guarded by the manager's monitor. A per-appId lock lets only one
 * worker at a time write a given file.
 */
package com.evrovan.singlegame.sdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.bean.GameBean;
import com.evrovan.singlegame.sdk.db.DBHelper;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.IOUtils;
import com.evrovan.singlegame.sdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 游戏 apk 下载管理。
 * <p>
 * Each task downloads its game's downloadUrl over HTTP on one of two background threads to
 * Constants.SAVE_APK + appId + ".apk", resuming with a Range header from the bytes already on
 * disk. Listeners hear progress and status changes on the main looper. Every task is a row of
 * DBHelper's sdk_download_apk table, written on each status change, so startWhenOpen can resume
 * what was left unfinished. Silent tasks download the same way but are not reported to the
 * listeners (no install prompt); adding the same game again without silent makes it visible.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    /**
     * These codes are stored in the table's status column. Downloading and waiting count as
     * running, here and in CommonDialog's literal comparison.
     */
    public static final int STATUS_DOWNLOADING = 257;
    public static final int STATUS_WAITING = 258;
    public static final int STATUS_PAUSED = 259;
    public static final int STATUS_FAILED = 260;
    public static final int STATUS_FINISHED = 261;

    private static final String TABLE = "sdk_download_apk";
    /**
     * Both timeouts are in milliseconds. A stalled read past 30 s throws, and the task is marked
     * failed.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /** When the length is unknown, progress is reported every this many bytes. */
    private static final int UNKNOWN_LENGTH_NOTIFY_BYTES = 64 * 1024;
    /** transfer() result when the task was paused while running. */
    private static final int STOPPED = -1;

    /**
     * Both methods are called on the main thread. progress receives every non-silent task, not
     * only the one that moved.
     */
    public interface DownloadProgressListener {
        void progress(List<DownloadTask> tasks);

        void statusChanged(DownloadTask task, int status);
    }

    /**
     * The single instance, created on first use in getInstance.
     */
    private static DownloadManager sInstance;

    /** appId -> task, in the order they were added. Guarded by this. */
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();
    /** appId -> the worker queued or running for it. Guarded by this. */
    private final Map<String, Worker> workers = new HashMap<String, Worker>();
    /** appId -> lock held while a worker writes that file, so two workers never write one file. */
    private final Map<String, Object> fileLocks = new HashMap<String, Object>();
    /**
     * A copy-on-write list lets a listener remove itself while a notification is iterating;
     * CommonDialog does this on dismiss.
     */
    private final List<DownloadProgressListener> listeners = new CopyOnWriteArrayList<DownloadProgressListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pool has two threads, so at most two workers run at once; further workers wait in the
     * executor's queue. The threads are daemon threads, so they do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sogou-download-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private DownloadManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one manager.
     */
    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    public void addDownloadProgressListener(DownloadProgressListener listener) {
        // Null and duplicate listeners are ignored, so one listener is never called twice per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDownloadProgressListener(DownloadProgressListener listener) {
        listeners.remove(listener);
    }

    public synchronized DownloadTask getTaskByAppId(String appId) {
        // A null appId returns null without a map lookup.
        return appId == null ? null : tasks.get(appId);
    }

    /**
     * Starts (or resumes) the download of gameBean. A task already running or waiting is left
     * alone; a finished task whose file is still there is reported finished again.
     */
    public void addTask(GameBean gameBean, boolean silent) {
        // Without an appId there is no key or file name, and without a downloadUrl there is
        // nothing to fetch.
        if (gameBean == null || TextUtils.isEmpty(gameBean.appId) || TextUtils.isEmpty(gameBean.downloadUrl)) {
            Logger.e(TAG, "addTask: no appId or downloadUrl in " + gameBean);
            return;
        }
        // The platform supplies the context that database() needs to keep the task's row.
        if (SogouGamePlatform.getInstance() == null) {
            Logger.e(TAG, "addTask: the platform is not initialised");
            return;
        }
        DownloadTask task;
        synchronized (this) {
            task = tasks.get(gameBean.appId);
            // A running or waiting task gets no second worker. The only change is that a
            // non-silent add makes a silent task visible and saves that.
            if (task != null && isRunning(task.status)) {
                if (!silent && task.silent) {
                    task.silent = false;
                    saveRow(task);
                }
                return;
            }
            // An existing task object is reused, so views that hold it keep seeing updates. Its
            // bean is replaced by the caller's newer data.
            if (task == null) {
                task = new DownloadTask(gameBean, pathFor(gameBean.appId));
                tasks.put(gameBean.appId, task);
            } else {
                task.mGameBean = gameBean;
            }
            // The silent flag is overwritten on every add, so re-adding a visible task silently
            // makes it silent.
            task.silent = silent;
        }
        // A finished task whose file is present is only reported again, with no new download. If
        // the file is gone, enqueue restarts it from byte 0.
        if (task.status == STATUS_FINISHED && new File(task.path).isFile()) {
            saveRow(task);
            notifyStatus(task, STATUS_FINISHED);
            return;
        }
        enqueue(task);
    }

    /** Stops the game's download if it is running or waiting; the part on disk is kept. */
    public void pause(GameBean gameBean) {
        // An unknown task, or one that is not running or waiting, is left untouched.
        if (gameBean == null || gameBean.appId == null) {
            return;
        }
        DownloadTask task;
        synchronized (this) {
            task = tasks.get(gameBean.appId);
            if (task == null || !isRunning(task.status)) {
                return;
            }
            // The worker is removed and flagged under the same lock its run() takes before setting
            // a final status. That worker therefore cannot overwrite PAUSED.
            Worker worker = workers.remove(gameBean.appId);
            if (worker != null) {
                worker.stopped = true;
            }
            task.status = STATUS_PAUSED;
        }
        saveRow(task);
        notifyStatus(task, STATUS_PAUSED);
    }

    /**
     * Reloads the tasks kept in the table: finished ones whose file is still there become known
     * tasks again; unfinished ones (waiting, downloading, paused, failed; silent ones too) are
     * resumed from the bytes on disk.
     */
    public void startWhenOpen() {
        // Without a database nothing is restored, and the in-memory tasks stay as they are.
        SQLiteDatabase db = database();
        if (db == null) {
            return;
        }
        List<DownloadTask> toResume = new ArrayList<DownloadTask>();
        List<String> gone = new ArrayList<String>();
        Cursor c = null;
        try {
            c = db.query(TABLE, null, null, null, null, null, null);
            while (c.moveToNext()) {
                GameBean bean = new GameBean();
                bean.appId = string(c, "appId");
                bean.name = string(c, "name");
                bean.packageName = string(c, "packageName");
                bean.size = string(c, "size");
                bean.downloadUrl = string(c, "downloadUrl");
                bean.icon = string(c, "icon");
                bean.category = string(c, "category");
                int status = c.getInt(c.getColumnIndexOrThrow("status"));
                DownloadTask task = new DownloadTask(bean, pathFor(bean.appId));
                task.status = status;
                task.progress = c.getFloat(c.getColumnIndexOrThrow("progress"));
                // downloadConfig 1 marks a silent task, as saveRow writes it.
                task.silent = c.getInt(c.getColumnIndexOrThrow("downloadConfig")) == 1;
                task.etag = string(c, "etag");
                synchronized (this) {
                    DownloadTask current = tasks.get(bean.appId);
                    // A task already running in memory wins over its stored row, which may be
                    // older.
                    if (current != null && isRunning(current.status)) {
                        continue;
                    }
                    // A finished row is kept only while its apk is still on disk. Rows whose file
                    // is gone are deleted after the cursor is closed.
                    if (status == STATUS_FINISHED) {
                        if (new File(task.path).isFile()) {
                            tasks.put(bean.appId, task);
                        } else {
                            gone.add(bean.appId);
                        }
                    } else {
                        // Every other stored status, including paused and failed, is resumed.
                        tasks.put(bean.appId, task);
                        toResume.add(task);
                    }
                }
            }
        } catch (SQLException e) {
            Logger.e(TAG, "startWhenOpen: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (String appId : gone) {
            deleteRow(appId);
        }
        Logger.d(TAG, "startWhenOpen: resuming " + toResume.size() + " task(s)");
        // Resuming happens outside the lock and after the cursor is closed. Each enqueue writes
        // its row again.
        for (DownloadTask task : toResume) {
            enqueue(task);
        }
    }

    private void enqueue(DownloadTask task) {
        // A missing file means transfer starts from byte 0, so the stored progress is reset to
        // match.
        if (!new File(task.path).exists()) {
            task.progress = 0;
        }
        Worker worker = new Worker(task);
        synchronized (this) {
            // A newer worker replaces the old one and flags it stopped. The old worker then
            // returns at its next check, or at the start if it has not run yet.
            Worker old = workers.put(task.mGameBean.appId, worker);
            if (old != null) {
                old.stopped = true;
            }
            // Listeners hear WAITING before the worker reports DOWNLOADING.
            task.status = STATUS_WAITING;
        }
        saveRow(task);
        notifyStatus(task, STATUS_WAITING);
        // The worker is submitted only after its row and status are saved.
        executor.execute(worker);
    }

    private static boolean isRunning(int status) {
        return status == STATUS_DOWNLOADING || status == STATUS_WAITING;
    }

    private static String pathFor(String appId) {
        return Constants.SAVE_APK + appId + ".apk";
    }

    /**
     * Synchronized, so two threads asking for the same appId get the same lock object. Entries are
     * created on first use and never removed here.
     */
    private synchronized Object fileLock(String appId) {
        Object lock = fileLocks.get(appId);
        if (lock == null) {
            lock = new Object();
            fileLocks.put(appId, lock);
        }
        return lock;
    }

    /** One download run of a task; stopped is set by pause (or by a newer run of the same task). */
    private class Worker implements Runnable {
        final DownloadTask task;
        /**
         * Volatile because the flag is set by other threads under the manager's lock but read in
         * the copy loop without it.
         */
        volatile boolean stopped;

        Worker(DownloadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // The file lock is held for the whole run. A newer worker for the same appId waits
            // here, holding a pool thread, until the old one returns, and then resumes from the
            // bytes the old one left.
            synchronized (fileLock(task.mGameBean.appId)) {
                synchronized (DownloadManager.this) {
                    // A worker stopped before it starts records nothing.
                    if (stopped) {
                        return;
                    }
                    task.status = STATUS_DOWNLOADING;
                }
                saveRow(task);
                notifyStatus(task, STATUS_DOWNLOADING);
                int result;
                try {
                    // Any IOException marks the task failed. The partial file stays on disk, so
                    // the next attempt resumes from it.
                    result = transfer();
                } catch (IOException e) {
                    Logger.e(TAG, "download of " + task.mGameBean.appId + " failed: " + e);
                    result = STATUS_FAILED;
                }
                synchronized (DownloadManager.this) {
                    // A stop means pause or a newer worker already owns the status, so this worker
                    // leaves both the row and the listeners alone.
                    if (stopped || result == STOPPED) {
                        return;
                    }
                    task.status = result;
                    // The worker removes its map entry only if the map still points at this
                    // worker.
                    if (workers.get(task.mGameBean.appId) == this) {
                        workers.remove(task.mGameBean.appId);
                    }
                }
                saveRow(task);
                notifyStatus(task, result);
            }
        }

        private int transfer() throws IOException {
            File file = new File(task.path);
            File dir = file.getParentFile();
            // If the save directory cannot be created, the IOException marks the task failed.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // The bytes already on disk are the resume offset.
            long done = file.isFile() ? file.length() : 0;
            String url = GameUtil.toServer(task.mGameBean.downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Range is sent only when there are bytes to keep. If-Range with the saved ETag asks
            // the server to send the whole file (200) instead if the file has changed.
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
                if (!TextUtils.isEmpty(task.etag)) {
                    conn.setRequestProperty("If-Range", task.etag);
                }
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                int code = conn.getResponseCode();
                if (code == 416 && done > 0) {
                    // 已下载的字节已是整个文件
                    task.progress = 100;
                    notifyProgress();
                    return STATUS_FINISHED;
                }
                boolean append;
                // Appending happens only for 206 on a resume. A 200 restarts at byte 0, and append
                // false truncates the file. Any other code throws, so the task fails.
                if (code == HttpURLConnection.HTTP_PARTIAL && done > 0) {
                    append = true;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    done = 0;
                } else {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                // The newest ETag is kept on the task. The worker's following saveRow stores it
                // for the next resume.
                String etag = conn.getHeaderField("ETag");
                if (etag != null) {
                    task.etag = etag;
                }
                long length = contentLength(conn);
                // On a resume, Content-Length covers only the remaining bytes. For example,
                // 400,000 bytes on disk plus a 206 with 600,000 gives a total of 1,000,000. An
                // unknown length gives -1.
                long total = length >= 0 ? done + length : -1;
                Logger.d(TAG, "download " + task.mGameBean.appId + " from byte " + done + ", total " + total);
                in = conn.getInputStream();
                out = new FileOutputStream(file, append);
                byte[] buffer = new byte[8192];
                int lastPercent = -1;
                long lastNotified = done;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The flag is checked after each read and before writing. A stop drops the
                    // chunk in hand and leaves the status to whoever stopped the worker.
                    if (stopped) {
                        return STOPPED;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // Continuing the example, 8,192 more bytes make 408,192 of 1,000,000,
                        // which is 40.8192, so percent is 40. Listeners are told only when the
                        // whole percent changes, at most 101 times. The min keeps progress at 100
                        // if the server sends more than it announced.
                        task.progress = Math.min(100f, done * 100f / total);
                        int percent = (int) task.progress;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyProgress();
                        }
                    } else if (done - lastNotified >= UNKNOWN_LENGTH_NOTIFY_BYTES) {
                        lastNotified = done;
                        notifyProgress();
                    }
                }
                out.flush();
                if (stopped) {
                    return STOPPED;
                }
                // A body shorter than announced throws, so the task is marked failed rather than
                // finished.
                if (total > 0 && done < total) {
                    throw new IOException("connection closed at byte " + done + " of " + total);
                }
                task.progress = 100;
                notifyProgress();
                return STATUS_FINISHED;
            } finally {
                // The streams are closed and the connection dropped on every exit, whether the
                // task finished, was stopped or threw.
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
                conn.disconnect();
            }
        }
    }

    /**
     * A missing or unparsable header gives -1, which transfer treats as an unknown length.
     */
    private static long contentLength(HttpURLConnection conn) {
        String value = conn.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                Logger.e(TAG, "bad Content-Length " + value);
            }
        }
        return -1;
    }

    // ---- listeners, always called on the main looper ----

    private void notifyStatus(final DownloadTask task, final int status) {
        // Silent tasks never reach listeners, so no install prompt follows them.
        if (task.silent) {
            return;
        }
        // The post puts the listeners on the main thread, whatever thread changed the status.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadProgressListener listener : listeners) {
                    listener.statusChanged(task, status);
                }
            }
        });
    }

    private void notifyProgress() {
        // The list of visible tasks is built under the lock. It holds the live task objects, so
        // listeners read their current progress.
        final List<DownloadTask> visible = new ArrayList<DownloadTask>();
        synchronized (this) {
            for (DownloadTask task : tasks.values()) {
                if (!task.silent) {
                    visible.add(task);
                }
            }
        }
        // Nothing is posted when there are no tasks or all of them are silent.
        if (visible.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadProgressListener listener : listeners) {
                    listener.progress(visible);
                }
            }
        });
    }

    // ---- the sdk_download_apk table ----

    private SQLiteDatabase database() {
        // Returns null when there is no platform, no context or the open fails. Every caller then
        // skips the table.
        SogouGamePlatform platform = SogouGamePlatform.getInstance();
        Context context = platform == null ? null : platform.getApplicationContext();
        if (context == null) {
            Logger.e(TAG, "no application context, downloads are not kept");
            return null;
        }
        try {
            return DBHelper.getDbHelper(context).getWritableDatabase();
        } catch (SQLException e) {
            Logger.e(TAG, "cannot open the download table: " + e.getMessage());
            return null;
        }
    }

    private void saveRow(DownloadTask task) {
        SQLiteDatabase db = database();
        if (db == null) {
            return;
        }
        GameBean bean = task.mGameBean;
        ContentValues values = new ContentValues();
        values.put("appId", bean.appId);
        values.put("name", bean.name);
        values.put("packageName", bean.packageName);
        values.put("size", bean.size);
        values.put("downloadUrl", bean.downloadUrl);
        values.put("icon", bean.icon);
        values.put("category", bean.category);
        values.put("progress", task.progress);
        // endPostion holds the file's current length in bytes; it is 0 if the file does not exist.
        values.put("endPostion", new File(task.path).length());
        values.put("status", task.status);
        // Stored as 1 or 0, which startWhenOpen reads back as the silent flag.
        values.put("downloadConfig", task.silent ? 1 : 0);
        values.put("etag", task.etag);
        try {
            // CONFLICT_REPLACE makes a row that clashes on a unique key replace the old row. A
            // failure is only logged.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            Logger.e(TAG, "cannot save task " + bean.appId + ": " + e.getMessage());
        }
    }

    private void deleteRow(String appId) {
        SQLiteDatabase db = database();
        if (db == null) {
            return;
        }
        try {
            db.delete(TABLE, "appId = ?", new String[]{appId});
        } catch (SQLException e) {
            Logger.e(TAG, "cannot delete task " + appId + ": " + e.getMessage());
        }
    }

    private static String string(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // A NULL column comes back as null, so optional fields such as etag stay unset.
        return c.isNull(index) ? null : c.getString(index);
    }
}
