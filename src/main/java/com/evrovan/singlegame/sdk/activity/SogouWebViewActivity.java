/*
 * Hosts a WebView that loads a URL from the launch intent. Before loading, it writes device, game
 * and user cookies plus a signed token on the shared cookie domain. Navigation is filtered in a
 * fixed order: app schemes go to external apps, and their result finishes this screen; a pay close
 * URL ends it with RESULT_OK; links off the opening host and cookie domain go to the browser. The
 * page drives downloads and installs through the "android" script bridge. A progress listener,
 * registered in onCreate and removed in onDestroy, pushes status back by calling the page's
 * updateDlStatus function.
 */
package com.evrovan.singlegame.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.bean.GameBean;
import com.evrovan.singlegame.sdk.download.DownloadManager;
import com.evrovan.singlegame.sdk.download.DownloadTask;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.singlegame.sdk.util.SoHandler;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SogouWebViewActivity extends BaseActivity {

	/**
	 * Request code that ties the external-app launch in shouldOverrideUrlLoading to
	 * onActivityResult.
	 */
	private static final int FIREUP_WECHAT_APP_ACTIVITY = 301;

	/**
	 * Every cookie is written on this domain, and isTrustedPage keeps any host ending in it inside
	 * this view.
	 */
	public static final String COOKIE_DOMAIN = ".game.example";
	public static final String COOKIE_KEY_DEVICE_ID = "SGSY_DEVICE_ID";
	public static final String COOKIE_KEY_GID = "SGSY_DJSDK_GID";
	public static final String COOKIE_KEY_UID = "SGSY_DJSDK_UID";
	public static final String COOKIE_KEY_TOKEN = "SGSY_DJSDK_TOKEN";

	private WebView webView;
	private HashMap<String, String> refererHeader;
	
	/**
	 * Set in onCreate before getRefer first runs. It picks both the Referer value and which close
	 * URL checkNeedCloseWechatH5PayWebview matches.
	 */
	private boolean mIsDevModeFlag;
	private boolean mIsWechatH5PayFlag;	
	/**
	 * Matched as substrings anywhere in a navigation URL: the first in dev mode, the second
	 * otherwise.
	 */
	private String CLOSE_WEBVIEW_URL_WITH_WECHAT_H5_PAY_TEST_ENV = "http://dev.g.game.example/order/wallet/result.html";
	private String CLOSE_WEBVIEW_URL_WITH_WECHAT_H5_PAY_FORMAL_ENV = "http://g.game.example/order/wallet";
	/**
	 * When true the caller's title stays in the header; otherwise onReceivedTitle overwrites it on
	 * every page title.
	 */
	private boolean fixedTitle;
	/**
	 * indexOf returns -1 when absent, so a result greater than this means the URL contains the
	 * close URL.
	 */
	private int EOF = -1;
	/** The host the page was opened on; its links, and those of COOKIE_DOMAIN, stay in this view. */
	private String pageHost;

	/**
	 * Writes four cookies on COOKIE_DOMAIN, each as name=value followed by one shared suffix:
	 * expiry a year ahead, max-age 36000000 seconds (about 417 days) and the Domain attribute.
	 * Session cookies are removed first. The token cookie is getSortParam over the same three
	 * values, so it must be built from exactly the values written to the other cookies.
	 */
	public void setCookie(String url, WebView webView) {

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();

		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.createInstance(this);

		} else {
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		Date date = new Date();
		date.setYear(date.getYear() + 1);
		StringBuilder buf = new StringBuilder(";expires=" + date.toGMTString()
				+ ";max-age=36000000;Domain=" + COOKIE_DOMAIN);
		String commonString = buf.toString();
		// The builder is emptied after the suffix and after each cookie so every cookie string
		// starts fresh; dropping a delete would join two cookies into one value.
		buf.delete(0, buf.length());

		Context mContext = SogouGamePlatform.getInstance()
				.getApplicationContext();
		String deviceId = GameUtil.getDeviceId(mContext);
		int gameId = SogouGamePlatform.getInstance().getGameConfig().getGid();
		String uid = GameUtil.getSingleGameDeviceInfo(mContext).getUid();

		cookieManager.setCookie(COOKIE_DOMAIN, buf.append(COOKIE_KEY_DEVICE_ID)
				.append("=").append(deviceId).append(commonString).toString());
		buf.delete(0, buf.length());

		cookieManager.setCookie(COOKIE_DOMAIN, buf.append(COOKIE_KEY_GID)
				.append("=").append(gameId).append(commonString).toString());
		buf.delete(0, buf.length());

		cookieManager.setCookie(COOKIE_DOMAIN, buf.append(COOKIE_KEY_UID)
				.append("=").append(uid).append(commonString).toString());
		buf.delete(0, buf.length());

		Map<String, String> params = new HashMap<String, String>();
		params.put(COOKIE_KEY_DEVICE_ID, deviceId);
		params.put(COOKIE_KEY_GID, gameId + "");
		params.put(COOKIE_KEY_UID, uid);

		cookieManager.setCookie(COOKIE_DOMAIN, buf.append(COOKIE_KEY_TOKEN)
				.append("=").append(getSortParam(params)).append(commonString)
				.toString());
		buf.delete(0, buf.length());

		// A flush failure on API 21 and later is swallowed, so cookie persistence never stops page
		// loading.
		CookieSyncManager.getInstance().sync();
		if (Build.VERSION.SDK_INT >= 21) {

			try {
				cookieManager.flush();
			} catch (Throwable e) {

			}
		}

	}

	/**
	 * Each pair becomes key=URL-encoded value in a TreeSet, ordered by the whole string. With the
	 * three cookie keys the order is SGSY_DEVICE_ID ('E' sorts before 'J'), then SGSY_DJSDK_GID,
	 * then SGSY_DJSDK_UID. A pair whose encoding throws is printed and left out, not fatal.
	 */
	private static String getSortParam(Map<String, String> bizContent) {

		SortedSet<String> allParams = new TreeSet<String>();

		Iterator<Map.Entry<String, String>> entryItr = bizContent.entrySet()
				.iterator();
		Map.Entry<String, String> entry = null;
		String key = null;
		String value = null;

		while (entryItr.hasNext()) {
			entry = entryItr.next();
			key = entry.getKey();
			value = entry.getValue();
			try {
				allParams.add(new StringBuilder(key).append("=")
						.append(URLEncoder.encode(value, "utf-8")).toString());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// sign the sorted, url-encoded key=value pairs

		return GameUtil.getSig(allParams);

	}

	/**
	 * @param fixedTitle
	 *            保持传入的标题
	 */
	public static void actionActivity(Context mContext, String sUrl,
			String title, boolean fixedTitle) {
		// Passes URL, header title and the fixedTitle flag as the extras onCreate reads back.
		Intent intent = new Intent(mContext, SogouWebViewActivity.class);
		intent.putExtra("surl", sUrl);
		intent.putExtra("title", title);
		intent.putExtra("fixedTitle", fixedTitle);
		mContext.startActivity(intent);
	}

	/**
	 * Without the fixedTitle extra, onCreate reads false and page titles replace the header text.
	 */
	public static void actionActivity(Context mContext, String sUrl,
			String title) {
		Intent intent = new Intent(mContext, SogouWebViewActivity.class);
		intent.putExtra("surl", sUrl);
		intent.putExtra("title", title);
		mContext.startActivity(intent);
	}

	public static void actionActivity(Context mContext, String sUrl) {
		Intent intent = new Intent(mContext, SogouWebViewActivity.class);
		intent.putExtra("surl", sUrl);
		mContext.startActivity(intent);
	}

	public static void actionActivity(Context mContext, String sUrl,
			String title, String from) {
		Intent intent = new Intent(mContext, SogouWebViewActivity.class);
		intent.putExtra("surl", sUrl);
		intent.putExtra("title", title);
		intent.putExtra("from", from);
		mContext.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onCreate(savedInstanceState);

		// Both layouts must contain the header text, back button and WebView ids looked up below.
		if (BaseActivity.isLandscape())
			setContentViewByName("sogou_game_sdk_webview_land");
		else
			setContentViewByName("sogou_game_sdk_webview");

		Intent intent = getIntent();
		if (intent != null) {
			final String title = intent.getStringExtra("title");
			String surl = intent.getStringExtra("surl");
			intent.getStringExtra("from");
			fixedTitle = intent.getBooleanExtra("fixedTitle", false);
			final TextView headText = (TextView) findViewById(getResIdByName(
					this, "sogou_game_sdk_logo_text"));
			if (!TextUtils.isEmpty(title))
				headText.setText(title);
			backButton = findViewById(getResIdByName(this,
					"sogou_game_sdk_back_img_button"));
			backButton.setOnClickListener(backImgOnClickListener);
			webView = (WebView) findViewById(getResIdByName(this,
					"sogou_game_sdk_agree_webview"));

			// Exposes H5 to page script as "android"; isTrustedPage keeps navigations to unrelated
			// hosts out of this view.
			webView.addJavascriptInterface(new H5(), "android");
			
			// Must come before loadUrl, because getRefer caches its header from this flag on first
			// call.
			mIsDevModeFlag = SogouGamePlatform.getInstance().isDevelopMode();
			mIsWechatH5PayFlag = intent.getBooleanExtra("wechat_pay_h5", false);
			// Cookies are written before the first load so that request already carries them.
			setCookie(surl, webView);
			// Set before loading so redirects are judged against the opening host; a null URL
			// leaves it null, and then only cookie-domain hosts stay.
			pageHost = surl != null ? Uri.parse(surl).getHost() : null;

			WebSettings settings = webView.getSettings();

			settings.setSupportZoom(false);
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			settings.setSaveFormData(false);
			settings.setJavaScriptEnabled(true);
			settings.setAppCacheEnabled(true);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			settings.setSavePassword(true);
			settings.setUseWideViewPort(true);// 调整到适合webview的大小
			settings.setDomStorageEnabled(true);
			settings.setLoadWithOverviewMode(true);

			settings.setAllowFileAccess(true); // 设置允许访问文件数据
			settings.setAllowContentAccess(true);
			settings.setAllowFileAccessFromFileURLs(true);
			webView.loadUrl(surl, getRefer());

			// Downloads the page starts are handed to whichever app views the URL, not fetched
			// here.
			webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

			});

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;

					if (null != url) {
						try {

							// These schemes go to an external app for a result. If launching
							// throws, true is still returned, so the WebView never tries to load
							// the scheme itself.
							if (url.startsWith("weixin://")
									|| url.startsWith("alipays://")
									|| url.startsWith("mailto:")
									|| url.startsWith("tel:")) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								intent.setFlags(0);
								startActivityForResult(intent, FIREUP_WECHAT_APP_ACTIVITY);
								return true;
							}

						} catch (Exception e) {
							return true;
						}

						// Reaching the pay close URL ends this screen with RESULT_OK instead of
						// loading the page.
						if (checkNeedCloseWechatH5PayWebview(url)) {
							setResult(RESULT_OK);
							finish();
							result = true;
						} else if (!isTrustedPage(url)) {
							// Another host's page opens in the browser, away from the "android" bridge.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (Exception e) {
							}
							result = true;
						}
					}

					// False lets the WebView load the URL itself, which happens for trusted pages.
					return result;
				}

				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					super.onReceivedSslError(view, handler, error);
				}

			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// Posted through SoHandler; unless fixedTitle is set, the header shows fixed
					// text rather than the page title.
					if (!fixedTitle) {
						SoHandler.getInstance().post(new Runnable() {
							@Override
							public void run() {
								headText.setText("搜狗游戏");// 固定不让显示 Title
							}
						});
					}
				}
			});
			// Created on the main thread during onCreate, so its posts run where the WebView may
			// be touched.
			mHandler = new Handler();
			listener = new DownloadManager.DownloadProgressListener() {
				@Override
				public void progress(List<DownloadTask> task) {
					DownloadTask dTask = null;
					// Only the first task in DOWNLOADING state is reported on each callback; other
					// tasks in the list are not sent.
					for (DownloadTask downloadTask : task) {
						if (downloadTask.status == DownloadManager.STATUS_DOWNLOADING) {
							dTask = downloadTask;
							break;
						}
					}
					if (dTask != null) {
						final DownloadTask finalDTask = dTask;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Status and appId go in as quoted strings, so the page must
								// define updateDlStatus to receive them.
								webView.loadUrl("javascript:updateDlStatus('"
										+ finalDTask.status + "','"
										+ finalDTask.mGameBean.appId + "')");
							}
						});
					}
				}

				@Override
				public void statusChanged(final DownloadTask task, final int status) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:updateDlStatus('"
									+ status + "','" + task.mGameBean.appId
									+ "')");
						}
					});
				}
			};
			// Removed in onDestroy, so the manager stops calling into a destroyed WebView.
			DownloadManager.getInstance().addDownloadProgressListener(listener);
		}

	}

	private Handler mHandler;
	private DownloadManager.DownloadProgressListener listener;

	private boolean checkNeedCloseWechatH5PayWebview(String url) {
		boolean ret = false;
		
		if (mIsDevModeFlag) {
			ret = url.indexOf(CLOSE_WEBVIEW_URL_WITH_WECHAT_H5_PAY_TEST_ENV) > EOF;
		} else {
			ret = url.indexOf(CLOSE_WEBVIEW_URL_WITH_WECHAT_H5_PAY_FORMAL_ENV) > EOF;
		}
		
		return ret;
	}
	
	private boolean isTrustedPage(String url) {
		String host = Uri.parse(url).getHost();
		if (!url.startsWith("http") || host == null) {
			return true;
		}
		return host.equalsIgnoreCase(pageHost) || ("." + host.toLowerCase()).endsWith(COOKIE_DOMAIN);
	}

	/**
	 * Built once and cached. API 19 also gets a second entry whose key ends in a space.
	 */
	private Map<String, String> getRefer() {
		if (refererHeader == null) {
			refererHeader = new HashMap<String, String>();
			refererHeader.put("Referer", mIsDevModeFlag ? "http://dev.sdk.g.game.example" : "http://gamesdk.game.example");
			if (Build.VERSION.SDK_INT == 19) {
				refererHeader.put("Referer ", mIsDevModeFlag ? "http://dev.sdk.g.game.example" : "http://gamesdk.game.example");
			}
		}
		return refererHeader;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadManager.getInstance().removeDownloadProgressListener(listener);
		// The blank page replaces the current one before destroy, so its scripts stop.
		webView.loadUrl("about:blank");
		webView.destroy();
	}

	/**
	 * Page script calls these methods through the "android" bridge, on a WebView thread rather
	 * than the main thread.
	 */
	public class H5 {

		// H5端  获取uid   getUid()
		// H5端   手机唯一码   getDeviceId()

		@JavascriptInterface
		public void download(String appid, String name, String icon, String category,
				String size, String packageName, String url) {
			GameBean gameBean = new GameBean();
			gameBean.appId = appid;
			gameBean.downloadUrl = url;
			gameBean.packageName = packageName;
			gameBean.name = name;
			gameBean.icon = icon;
			gameBean.category = category;
			gameBean.size = size;
			// The bean carries only what the page passed; the manager owns the task from here.
			DownloadManager.getInstance().addTask(gameBean, false);
		}
		
		@JavascriptInterface
		public String getDownloadProgress(String appid) {
			DownloadTask task = DownloadManager.getInstance().getTaskByAppId(appid);
			// An unknown appId yields "0.0", since 0f is converted to a string.
			return "" + (task != null ? task.progress : 0f);
		}

		@JavascriptInterface
		public void showToast(String content) {
			Toast.makeText(SogouWebViewActivity.this, content,Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public String initDlStatus(String appids) {
			// Returns appid:status:progress entries joined by ';'. A missing task gives 0:0. A
			// finished task gives 7 if its package is installed, 6 if its apk exists under
			// Constants.SAVE_APK, else 0:0. Example: "12,34" with no task for 12 and a finished,
			// installed 34 gives "12:0:0;34:7:" plus its progress.
			if (!TextUtils.isEmpty(appids)) {
				String[] array = appids.split(",");
				StringBuilder sb = new StringBuilder();
				for (String appid : array) {
					DownloadTask task = DownloadManager.getInstance()
							.getTaskByAppId(appid);
					if (task == null) {
						sb.append(appid).append(":").append("0:0;");
					} else if (task.status == DownloadManager.STATUS_FINISHED) {
						if (GameUtil.isInstalled(SogouWebViewActivity.this,task.mGameBean.packageName)) {
							sb.append(appid).append(":").append(7).append(":").append(task.progress).append(";");
						} else {
							String savePath = Constants.SAVE_APK + task.mGameBean.appId + ".apk";
							boolean isExist = GameUtil.isFileExists(savePath);
							if (isExist) {
								sb.append(appid).append(":").append(6).append(":").append(task.progress).append(";");
							} else {
								sb.append(appid).append(":").append("0:0;");
							}
						}
					} else {
						sb.append(appid).append(":").append(task.status).append(":").append(task.progress).append(";");
					}
				}
				String result = sb.toString();
				if (!TextUtils.isEmpty(result)) {
					// Drops the trailing ';' left by the last entry.
					result = result.substring(0, result.length() - 1);
				}
				Logger.d("initDlStatus", result);
				return result;
			}
			// Empty or null input returns null rather than an empty string.
			return null;
		}

		@JavascriptInterface
		public void openApp(String appId) {
			DownloadTask task = DownloadManager.getInstance().getTaskByAppId(appId);
			if (task != null)
				GameUtil.openApp(SogouWebViewActivity.this, task.mGameBean.packageName);
		}

		@JavascriptInterface
		public void installApk(String appId) {
			DownloadTask task = DownloadManager.getInstance().getTaskByAppId(appId);
			if (task != null)
				GameUtil.installApk(SogouWebViewActivity.this, task.mGameBean);
		}

		@JavascriptInterface
		public void pauseDl(String appId) {
			// Only appId is filled in; the rest of the bean stays at defaults.
			GameBean gameBean = new GameBean();
			gameBean.appId = appId;
			DownloadManager.getInstance().pause(gameBean);
		}

		@JavascriptInterface
		public void log(String str) {
			Logger.d("initDlStatusLog", str);
		}
		
		@JavascriptInterface
		public String getDeviceId(){
			return GameUtil.getSingleGameDeviceInfo(SogouWebViewActivity.this).getDeviceid();
		}
		 @JavascriptInterface
		public String getUid() {
			 return GameUtil.getSingleGameDeviceInfo(SogouWebViewActivity.this).getUid();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from the external app passes through; any other code becomes RESULT_CANCELED.
		if (requestCode == FIREUP_WECHAT_APP_ACTIVITY) {
			if (resultCode != RESULT_OK) {
				this.setResult(RESULT_CANCELED);
			} else {
				if (resultCode == RESULT_OK) {
					this.setResult(RESULT_OK);
				}
			}
		}
		
		// Runs for every request code, so any returned result closes this screen.
		finish();
	}



}
