/*
 * Shows a floating icon in the activity's window through WindowManager and drives its menu by
 * posting Messages to the icon's handler, never by touching its views directly. show() skips
 * hidden channels and one source prefix, measures the screen, builds the icon and its layout
 * params, adds it, then asks the server for lottery data. Whether the bar is open lives in the
 * shared static flag Constants.Keys.IS_BARSHOW, which onClick toggles. A static download listener
 * installs finished downloads for whichever menu was built last.
 */
package com.evrovan.singlegame.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.Constant.PV;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.bean.GameBean;
import com.evrovan.singlegame.sdk.bean.LotteryUrlBean;
import com.evrovan.singlegame.sdk.download.DownloadManager;
import com.evrovan.singlegame.sdk.download.DownloadTask;
import com.evrovan.singlegame.sdk.http.PvTranscation;
import com.evrovan.singlegame.sdk.listener.FloatMenuIconListener;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.singlegame.sdk.util.Statistics;
import com.evrovan.wan.common.net.CommonHttpCallback;
import com.evrovan.wan.common.net.CommonJsonTransaction;

import java.util.List;

/**
 * 
 * 悬浮菜单的管理类
 *
 */
public class FloatMenu implements FloatMenuIconListener{
	private static final String TAG = "FloatMenuManager";

	/**
	 * Codes placed in Message.what for the icon's handler; sendMessage passes them through
	 * unchanged.
	 */
	public static final int MENU_LEFT = 0x1001;
	public static final int MENU_RIGHT = 0x1002;
	public static final int MENU_DEFAUlT = 0x1003;
	public static final int MENU_NO_MOVE = 0x1004;
	public static final int MENU_SHOW_LOTTERY = 0x1005;
	public static final int MENU_UPDATE_DOWNLOAD_PROGRESS = 0x1006;
	public static final int MENU_ALPHA = 0x1007;
	public static final int MENU_UPDATE_DOWNLOAD_STATE = 0x1008;

	private Context mContext;

	private FloatMenuIcon mFloatMenuIcon;
	private WindowManager mWindowManager;
	private SharedPreferences mSharedPreferences;

	private SogouGamePlatform mSogouGamePlatform;


	/** 悬浮窗是否显示着 */
	private boolean isIconShow;
	/** 坐标有变化，需要重新创建悬浮窗 */
	private boolean isRefresh;

	private WindowManager.LayoutParams floatMenuIconParams;
    /** 菜单是否显示。默认为隐藏 */
	boolean isShow;
	/** 是否是全屏游戏 */
	boolean isFullscreen;
	
	int screenWidth;
	int screenHeight;

	/**
	 * -1 means no coordinate was given, so createMenuIcon falls back to the left edge and vertical
	 * centre.
	 */
	private int x = -1;
	private int y = -1;

	/** The newest menu's install listener; a new menu takes the place of the one before it. */
	private static DownloadManager.DownloadProgressListener sInstallListener;

	/**
	 * The context must be an Activity, because showMenuIcon casts it to check isFinishing().
	 */
	public FloatMenu(Context context, boolean isFullscreen) {
		mContext = context;
		mSogouGamePlatform = SogouGamePlatform.getInstance();
		this.isFullscreen = isFullscreen;
		// The old static listener is removed before being replaced, so building several menus
		// leaves only one installer registered and a finished download is installed once.
		DownloadManager.getInstance().removeDownloadProgressListener(sInstallListener);
		sInstallListener = new DownloadManager.DownloadProgressListener() {
			@Override
			public void progress(List<DownloadTask> downloadTasks) {
			}

			@Override
			public void statusChanged(DownloadTask task, int status) {
				// Progress callbacks are ignored; only a finished task is installed and logged as
				// an install action.
				if (status == DownloadManager.STATUS_FINISHED && task !=null) {
					GameBean bean = task.mGameBean;
					String path = task.path;
					GameUtil.installApk(mContext, path);
					Statistics.getInstance().statisticsAdsLog(bean, Constants.Values.ACTION_INSTALL, "unknown");
				}
			}
		};
		DownloadManager.getInstance().addDownloadProgressListener(sInstallListener);
	}

	/**
	 * isRefresh is set only when the coordinates differ from the stored ones, e.g. calling with
	 * (100, 200) twice leaves it false the second time, so the icon is not rebuilt.
	 */
	public void setParamsXY(int x, int y) {
		if(this.x == x && this.y == y){
			isRefresh = false;
		}else{
			isRefresh = true;
		}
		this.x = x;
		this.y = y;
	}

	private void createMenuIcon() {
		// The icon is rebuilt on first use or after the coordinates changed; isRefresh is cleared
		// at the end so later calls reuse it.
		if (mFloatMenuIcon == null || isRefresh) {
			mFloatMenuIcon = new FloatMenuIcon(mContext,isFullscreen);
			mFloatMenuIcon.setListener(this);
			mSharedPreferences = mContext.getSharedPreferences("float_menu", Context.MODE_PRIVATE);
			if (floatMenuIconParams == null || isRefresh) {
				floatMenuIconParams = new LayoutParams();
				// A stored position in the float_menu preferences takes priority over the
				// coordinates from setParamsXY.
				if (mSharedPreferences != null && mSharedPreferences.contains("position_x")) {
					floatMenuIconParams.type = LayoutParams.TYPE_APPLICATION;
					floatMenuIconParams.format = PixelFormat.RGBA_8888;
					floatMenuIconParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
					floatMenuIconParams.gravity = Gravity.TOP | Gravity.LEFT;
					floatMenuIconParams.width = mFloatMenuIcon.getViewWidth();
					floatMenuIconParams.height = mFloatMenuIcon.getViewHeight();
					floatMenuIconParams.x = mSharedPreferences.getInt("position_x", 0);
					floatMenuIconParams.y = mSharedPreferences.getInt("position_y", 0);
				} else {
					floatMenuIconParams.type = LayoutParams.TYPE_APPLICATION;
					floatMenuIconParams.format = PixelFormat.RGBA_8888;
					floatMenuIconParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
					floatMenuIconParams.gravity = Gravity.TOP | Gravity.LEFT;
					floatMenuIconParams.width = mFloatMenuIcon.getViewWidth();
					floatMenuIconParams.height = mFloatMenuIcon.getViewHeight();
					if (this.x != -1) {
						// x is measured from the right edge, e.g. screenWidth 1080 and x 100 give
						// 980; screenWidth must already be set by show().
						floatMenuIconParams.x = screenWidth - this.x;
					} else {
						floatMenuIconParams.x = 0;
					}
					if (this.y != -1) {
						floatMenuIconParams.y = this.y;
					} else {
						// Centres the icon vertically, e.g. screen height 1920 and view height 120
						// give 900.
						floatMenuIconParams.y = (mFloatMenuIcon.getScreenHeight() - mFloatMenuIcon.getViewHeight()) / 2;
					}
				}
			}
			mFloatMenuIcon.setParams(floatMenuIconParams);
			isRefresh = false;
		}
	}

	private void showMenuIcon() {
		// Adds the view only while it is detached and the activity is not finishing, so repeated
		// calls do not add it twice.
		if (mFloatMenuIcon.getParent() == null && !((Activity)mContext).isFinishing()) {
			mWindowManager.addView(mFloatMenuIcon, floatMenuIconParams);
			isIconShow = true;
		}
	}

	private void hideMenuIcon() {
		if (isIconShow && mFloatMenuIcon.getParent() != null) {
			mWindowManager.removeView(mFloatMenuIcon);
			isIconShow = false;
		}
	}

	/** 显示悬浮菜单 */
	private void showMenuBar() {
		Logger.d(TAG, "showMenuBar");
		Constants.Keys.IS_BARSHOW = true;
		sendMessage(MENU_NO_MOVE);
	}

	/** 隐藏悬浮菜单 */
	public void hideMenuBar() {
		sendMessage(MENU_DEFAUlT);
		Constants.Keys.IS_BARSHOW = false;
	}

	@Override
	public void onClick(float x, float y) {
		Logger.d(TAG, "onClick.." + "x:" + x + " y:" + y + " isBarShow:" + Constants.Keys.IS_BARSHOW);
		Logger.d(TAG, "FloatMenuIcon Width:" + mFloatMenuIcon.getWidth() +" Height:" + mFloatMenuIcon.getHeight() + " screenWidth:" + screenWidth );

		if (!Constants.Keys.IS_BARSHOW) {
			showMenuBar();
			// Past the middle of the screen the menu opens leftwards, e.g. width 1080 and x 800
			// send MENU_LEFT.
			if (x > (screenWidth / 2)) {
				// 小球在屏幕右边
				sendMessage(MENU_LEFT);
			} else {
				// 小球在屏幕左边
				sendMessage(MENU_RIGHT);
			}
		} else {
			hideMenuBar();
		}
		
		// If the icon still has no lottery data, the request is retried on each click.
		if (mFloatMenuIcon.getLotteryUrlBean() == null) {
			showLotteryView();
		}
	}

	@Override
	public void onMove() {
		hideMenuBar();
	}

	/**
	 * Needs mContext to be set. The show PV is logged on every call that passes the channel and
	 * source checks, even when the icon is already shown.
	 */
	public void show(){
		String[] channels = SogouGamePlatform.getInstance().getHideChannels();
		if (channels != null && channels.length > 0) {
			for (String channel : channels) {
				if (channel.equals("1")) {
					return;
				}
			}
		}
		String sourceStr = GameUtil.getSourceId();
		if (!TextUtils.isEmpty(sourceStr) && sourceStr.startsWith("00090087")) {
			return;
		}
		//“悬浮窗初始化”界面的展现量pv埋点
		if(mContext != null){
			new PvTranscation(null, mContext, PV.PCODE_GNX, PV.MODULE_XFCD_SHOW).get();
		}
		if(!isShow){
			if(mWindowManager == null) mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			// The screen size is read before createMenuIcon because its position maths uses
			// screenWidth.
			screenWidth = mWindowManager.getDefaultDisplay().getWidth();
			screenHeight = mWindowManager.getDefaultDisplay().getHeight();
			createMenuIcon();
			showMenuIcon();
			// Posting MENU_NO_MOVE then MENU_DEFAUlT leaves the bar closed with IS_BARSHOW false.
			showMenuBar();
			hideMenuBar();
			isShow = true;
			showLotteryView();
		}
	}
	
	/** 请求抽奖接口 */
	private void showLotteryView(){
		// A success with a URL posts the bean. A failure posts null so no entry is shown. A
		// success without a URL posts nothing.
		new CommonJsonTransaction(Constants.LOTTERY_GET, new CommonHttpCallback<LotteryUrlBean>() {
			
			@Override
			public void onSuccess(int code, String msg, LotteryUrlBean data) {
				if (data != null && data.lotteryUrl != null) {
					new PvTranscation(mContext, PV.PCODE_CHOUJIANG, PV.MODULE_CHOUJIANG_ZHANSHI,PV.OP_CLICK,"").get();
					sendMessage(MENU_SHOW_LOTTERY, data);
				}
			}
			
			@Override
			public void onFailure(int code, String msg) {
				// 失败了，抽奖入口不显示
				sendMessage(MENU_SHOW_LOTTERY, null);
			}
		}).setParam("deviceId", GameUtil.getDeviceId(mContext)).get();
	}

	/**
	 * Acts only while shown, which guarantees mFloatMenuIcon exists; isShow is reset in every case
	 * so the next show() adds the icon again.
	 */
	public void hide(){
		if(mContext != null && isShow){
			//添加“悬浮窗初始化”界面的“关闭”的pv
			new PvTranscation(null, mContext, PV.PCODE_GNX, PV.MODULE_XFCD_HIDE).get();
			hideMenuIcon();
			hideMenuBar();
			mFloatMenuIcon.deficon();
		}
		isShow = false;
	}

	/**
	 * 通过message.what区分不同事件，参数依次填入what、arg1、arg2
	 * @param ints
	 */
	private void sendMessage(int...ints){
		Message msg = mFloatMenuIcon.handler.obtainMessage();
		switch (ints.length) {
		case 1:
			msg.what = ints[0];
			break;
		case 2:
			msg.what = ints[0];
			msg.arg1 = ints[1];
			break;
		case 3:
			msg.what = ints[0];
			msg.arg1 = ints[1];
			msg.arg2 = ints[2];
			break;
		default:
			break;
		}
		mFloatMenuIcon.handler.sendMessage(msg);
	}


	// 通过obj属性传递数据
	private void sendMessage(int what, Object obj){
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		mFloatMenuIcon.handler.sendMessage(msg);
	}
}
