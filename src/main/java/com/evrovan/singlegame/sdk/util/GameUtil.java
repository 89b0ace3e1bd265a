/*
 * Static helpers used across the SDK. Two pieces of shared state are set by configUrls: the
 * optional server override that toServer applies to every URL, and the dev-mode flag. Signing
 * takes an MD5 over sorted pairs plus the game's appKey. Device identity comes from ANDROID_ID or
 * a stored UUID, while the registered identity comes from UserService. The rest wraps the package
 * manager for install, open and lookup, and builds small text and dialog views.
 */
package com.evrovan.singlegame.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.bean.GameBean;
import com.evrovan.singlegame.sdk.bean.SingleGameDeviceInfo;
import com.evrovan.singlegame.sdk.download.DownloadManager;
import com.evrovan.singlegame.sdk.service.UserService;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;

/**
 * SDK 工具方法：服务器地址、签名、设备信息、安装与打开应用、文字与界面小工具。
 */
public class GameUtil {
    private static final String TAG = "GameUtil";

    /** The system property that points every request at another server, e.g. http://127.0.0.1:43210 */
    public static final String SERVER_PROPERTY = "gamesdk.server";
    /** Preferences key of the generated device id (file "sogou_game_sdk"). */
    private static final String KEY_DEVICE_ID = "device_id";
    /** A value some devices share for ANDROID_ID, so it identifies nothing. */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * scheme://host[:port] that replaces the one of every SDK URL; null when the setting is unset.
     * Set by configUrls.
     */
    public static String server;
    /**
     * Set only by configUrls; false until it runs.
     */
    private static boolean devMode;

    /**
     * Reads the server setting (system property gamesdk.server) and remembers devMode. Called
     * once by the platform before any request is made.
     */
    public static void configUrls(boolean devMode) {
        GameUtil.devMode = devMode;
        // Read from the JVM system properties each time configUrls runs, so a later change to the
        // property takes effect only on the next call.
        String value = System.getProperty(SERVER_PROPERTY);
        if (value != null) {
            value = value.trim();
            while (value.endsWith("/")) {
                value = value.substring(0, value.length() - 1);
            }
        }
        // A property that is empty, or only spaces and slashes, leaves no override.
        server = TextUtils.isEmpty(value) ? null : value;
        Logger.i(TAG, "configUrls devMode:" + devMode + " server:" + (server != null ? server : "(default)"));
    }

    public static boolean isDevMode() {
        return devMode;
    }

    /**
     * With a server set, swaps the url's scheme://host[:port] for it ("http://a.com/x?y" gives
     * server + "/x?y"; a bare path "/x" gives server + "/x"). Without one, or for a null url, the
     * url comes back unchanged.
     */
    public static String toServer(String url) {
        // A null server means no override was configured, so every URL passes through untouched.
        if (server == null || url == null) {
            return url;
        }
        // A bare path has no host to replace, so the server is simply put in front of it.
        if (url.startsWith("/")) {
            return server + url;
        }
        int schemeEnd = url.indexOf("://");
        // A string with neither a scheme nor a leading slash cannot be rewritten and is returned
        // as it is.
        if (schemeEnd < 0) {
            return url;
        }
        int authorityStart = schemeEnd + 3;
        int end = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int index = url.indexOf(c, authorityStart);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        // Everything from the authority's end onward, meaning path, query and fragment, is kept
        // unchanged.
        return server + url.substring(end);
    }

    /**
     * 签名：lower-case hex MD5 of the sorted pairs joined with '&', then "&key=" and the appKey.
     */
    public static String getSig(SortedSet<String> pairs) {
        // The SortedSet already orders the pairs, so the digest depends only on their content. For
        // example, {"a=1","b=2"} signs "a=1&b=2&key=" followed by the appKey.
        StringBuilder sb = new StringBuilder();
        if (pairs != null) {
            for (String pair : pairs) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(pair);
            }
        }
        sb.append("&key=").append(getAppKey());
        return md5(sb.toString());
    }

    private static String getAppKey() {
        SogouGamePlatform platform = SogouGamePlatform.getInstance();
        // A missing platform, config or appKey signs with an empty key instead of throwing.
        if (platform == null || platform.getGameConfig() == null || platform.getGameConfig().appKey == null) {
            return "";
        }
        return platform.getGameConfig().appKey;
    }

    static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, high nibble first; masking after the
                // shift drops sign extension, so byte -1 gives "ff".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this is not expected; it is
            // wrapped as an unchecked exception rather than declared.
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /**
     * 设备唯一码：ANDROID_ID when the device gives a usable one, else a random UUID kept in the
     * "sogou_game_sdk" preferences, so it stays the same for this install.
     */
    public static String getDeviceId(Context context) {
        // A null context falls back to the platform's application context before it is validated.
        if (context == null) {
            SogouGamePlatform platform = SogouGamePlatform.getInstance();
            context = platform != null ? platform.getApplicationContext() : null;
        }
        Validate.notNull(context, "context");
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            Logger.e(TAG, "ANDROID_ID unreadable: " + e.getMessage());
        }
        if (!TextUtils.isEmpty(id) && !BROKEN_ANDROID_ID.equals(id)) {
            return id;
        }
        // Locking the class makes the read-then-write step atomic among callers, so two first
        // calls cannot store two different UUIDs.
        synchronized (GameUtil.class) {
            id = SharePreferenceUtil.getStringValue(context, KEY_DEVICE_ID);
            if (TextUtils.isEmpty(id)) {
                // Dashes are removed, leaving 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                SharePreferenceUtil.setStringValue(context, KEY_DEVICE_ID, id);
            }
            return id;
        }
    }

    /**
     * The uid and device id the server gave at registration; never null, with empty fields before
     * the first registration succeeds.
     */
    public static SingleGameDeviceInfo getSingleGameDeviceInfo(Context context) {
        // Delegates to UserService, so both share the same cached and stored info.
        return UserService.getInstance().getDeviceInfo(context);
    }

    /**
     * 重新注册设备（the server answered 1013）. Runs without a listener; the new device info replaces
     * the kept one when it comes back.
     */
    public static void registerSingleGameInfo() {
        SogouGamePlatform platform = SogouGamePlatform.getInstance();
        // Without an application context there is nothing to register with, so this only logs.
        if (platform == null || platform.getApplicationContext() == null) {
            Logger.e(TAG, "registerSingleGameInfo: the platform is not initialised");
            return;
        }
        // The null listener means a success or failure is only logged.
        UserService.getInstance().register(platform.getApplicationContext(), null);
    }

    public static String getSourceId() {
        return SogouGamePlatform.getInstance().getSourceId();
    }

    /**
     * The device's primary ABI (os.arch when the device lists none), reduced to URL-safe
     * characters because it is put into a URL as it is.
     */
    public static String getCpuInfo() {
        String cpu = null;
        // Build.SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI.
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0) {
            cpu = abis[0];
        }
        if (TextUtils.isEmpty(cpu)) {
            cpu = System.getProperty("os.arch");
        }
        if (cpu == null) {
            return "unknown";
        }
        // Any character other than letters, digits, '.', '_' and '-' becomes '_': "arm 64" gives
        // "arm_64". A value that is blank after trimming gives "unknown".
        String safe = cpu.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isEmpty() ? "unknown" : safe;
    }

    /**
     * 静默下载：adds a silent download task for each listed game that is not installed.
     */
    public static void silentDownloadIfNecessary(Context context, List<GameBean> gameList) {
        if (gameList == null) {
            return;
        }
        for (GameBean gameBean : gameList) {
            // Entries with no download URL are skipped.
            if (gameBean == null || TextUtils.isEmpty(gameBean.downloadUrl)) {
                continue;
            }
            if (isInstalled(context, gameBean.packageName)) {
                Logger.d(TAG, "silent download skipped, installed: " + gameBean.packageName);
                continue;
            }
            Logger.d(TAG, "silent download: " + gameBean);
            // The second argument makes this a silent task.
            DownloadManager.getInstance().addTask(gameBean, true);
        }
    }

    /**
     * True when the package manager knows the package.
     */
    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 request no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when an application with this package name is on the device.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        return isInstalled(context, packageName);
    }

    public static boolean isFileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // A directory at the path counts as no file.
        return file.exists() && file.isFile();
    }

    /**
     * Starts the package's launcher activity; false when it has none.
     */
    public static boolean openApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.e(TAG, "openApp: no launch intent for " + packageName);
            return false;
        }
        // NEW_TASK lets a non-activity context, such as the application context, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Installs the game's downloaded file, Constants.SAVE_APK + appId + ".apk".
     */
    public static boolean installApk(Context context, GameBean gameBean) {
        if (gameBean == null) {
            return false;
        }
        // Builds the same save path that DownloadTask documents, so only files saved under that
        // rule are found.
        return installApk(context, Constants.SAVE_APK + gameBean.appId + ".apk");
    }

    /**
     * Asks the system installer to install the file at path; false when the file is missing or
     * the installer cannot be started.
     */
    public static boolean installApk(Context context, String path) {
        if (context == null || !isFileExists(path)) {
            Logger.e(TAG, "installApk: no file at " + path);
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type on the file URI is what routes this intent to the system
        // installer.
        intent.setDataAndType(Uri.fromFile(new File(path)), APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Errors from startActivity, such as no app able to handle the intent, are turned into
        // false.
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Logger.e(TAG, "installApk failed: " + e);
            return false;
        }
    }

    /**
     * The application's label; the game name given at init when the manifest sets no label.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            // Only an explicit label is used here, because getApplicationLabel for an app with no
            // label falls back to the package name, which this method tries last.
            if (info.labelRes != 0 || info.nonLocalizedLabel != null) {
                CharSequence label = pm.getApplicationLabel(info);
                if (!TextUtils.isEmpty(label)) {
                    return label.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "getAppName: " + e.getMessage());
        }
        SogouGamePlatform platform = SogouGamePlatform.getInstance();
        if (platform != null && platform.getGameConfig() != null
                && !TextUtils.isEmpty(platform.getGameConfig().gameName)) {
            return platform.getGameConfig().gameName;
        }
        // Last resort when there is neither a manifest label nor a configured game name.
        return context.getPackageName();
    }

    public static String redFontString(int value) {
        return redFontString(String.valueOf(value));
    }

    /**
     * text is inserted as it is, so any markup inside it takes effect when the result goes through
     * Html.fromHtml.
     */
    public static String redFontString(String text) {
        return "<font color=\"#ff0000\">" + text + "</font>";
    }

    /**
     * Rounds to 2 decimals (half up) without trailing zeros: 1.5f gives "1.5", 10f gives "10".
     */
    public static String converFloat(float value) {
        // NaN and infinities have no BigDecimal form, so they come back as Float's own text.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        // Going through Float.toString keeps 0.1f as 0.1 rather than its binary expansion, and
        // 2.345f rounds up to 2.35; toPlainString keeps 10 from printing as 1E+1 after the zeros
        // are stripped.
        return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    public interface ClickLinksListener {
        /**
         * @param url the link's href, null when it is empty
         */
        void onClick(String url);
    }

    /**
     * Shows html in the TextView with each &lt;a href&gt; link made clickable; a click calls
     * listener.onClick with the link's url instead of opening it.
     */
    public static void clickLinks(Context context, TextView textView, String html,
                                  final ClickLinksListener listener) {
        if (textView == null) {
            return;
        }
        // A null html shows as empty text.
        Spanned spanned = Html.fromHtml(html == null ? "" : html);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        URLSpan[] urlSpans = builder.getSpans(0, builder.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            final String url = urlSpan.getURL();
            int start = builder.getSpanStart(urlSpan);
            int end = builder.getSpanEnd(urlSpan);
            int flags = builder.getSpanFlags(urlSpan);
            // Each URLSpan is swapped for a ClickableSpan over the same range with the same flags,
            // so the text looks unchanged but clicks reach the listener instead of opening the
            // link.
            builder.removeSpan(urlSpan);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        listener.onClick(TextUtils.isEmpty(url) ? null : url);
                    }
                }
            }, start, end, flags);
        }
        textView.setText(builder);
        // Without LinkMovementMethod the spans would receive no clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A small untitled dialog with a spinning ProgressBar and msg beside it. Back cancels it,
     * a touch outside does not.
     */
    public static Dialog createLoadingDiaLog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Sizes are given in dp and scaled by density: the 16 dp padding is 32 px at density 2.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                (int) (36 * density), (int) (36 * density)));

        TextView textView = new TextView(context);
        textView.setText(msg);
        textView.setTextColor(Color.DKGRAY);
        textView.setTextSize(16);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            // The window's default background is made transparent, so only the rounded white
            // layout shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The id resource of that name in the application's package; 0 when there is none.
     */
    public static int getResIdByName(Context context, String name) {
        // getIdentifier searches the application's own package, so the name must be defined there;
        // lookup by name happens at run time.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * The layout resource of that name in the application's package; 0 when there is none.
     */
    public static int getLayoutIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static boolean isLandScape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
