/*
 * Keeps the floating window's size and position in step with the icon's state. Until setParams is
 * called, every layout, move and save step returns early. All placement goes through layoutWindow,
 * which derives the window width and x from iconX, barShown and barOnLeft. So code that changes
 * the state updates those fields and then calls layoutWindow. A bar closed from inside the view is
 * reported back through the shared static IS_BARSHOW flag.
 */
package com.evrovan.singlegame.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.activity.SogouWebViewActivity;
import com.evrovan.singlegame.sdk.bean.LotteryUrlBean;
import com.evrovan.singlegame.sdk.listener.FloatMenuIconListener;
import com.evrovan.singlegame.sdk.util.Logger;

/**
 * 悬浮图标：FloatMenu 通过游戏 Activity 的 WindowManager 加到窗口上的 View。
 * <p>
 * It holds the round icon and, hidden at rest, the menu bar (a lottery entry while a
 * LotteryUrlBean is kept). FloatMenu drives it through {@link #handler} with
 * its MENU_* messages. Touching the icon (see onTouchEvent): a tap calls the listener's onClick
 * with the touch's screen position; a drag moves the window, calls onMove and saves the position
 * in the "float_menu" preferences.
 */
public class FloatMenuIcon extends LinearLayout {
    private static final String TAG = "FloatMenuIcon";
    private static final int ICON_DP = 48;
    private static final String ICON_DRAWABLE = "sogou_game_sdk_float_icon";

    /** Takes FloatMenu's MENU_* messages, on the main looper. */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleMenuMessage(msg);
        }
    };

    private final boolean isFullscreen;
    private final WindowManager windowManager;
    private final SharedPreferences preferences;
    private final int iconSize;
    private final int touchSlop;
    private final ImageView iconView;
    private final LinearLayout barView;
    private final TextView lotteryEntry;

    private FloatMenuIconListener listener;
    private WindowManager.LayoutParams params;
    private LotteryUrlBean lotteryUrlBean;

    private boolean barShown;
    private boolean barOnLeft;
    /** The icon's own x on screen; the window's x too unless the bar shows on the left. */
    private int iconX;

    /**
     * Snapshot taken on ACTION_DOWN of the raw touch point and the window position at that moment;
     * every ACTION_MOVE offsets from it.
     */
    private float downRawX;
    private float downRawY;
    private int downIconX;
    private int downY;
    private boolean dragging;

    public FloatMenuIcon(Context context, boolean isFullscreen) {
        super(context);
        this.isFullscreen = isFullscreen;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        preferences = context.getSharedPreferences(Constants.Keys.FlOAT_MENU, Context.MODE_PRIVATE);
        float density = getResources().getDisplayMetrics().density;
        // Converts 48 dp to pixels with rounding: density 3 gives 144 px, and density 1.33 gives
        // 63.84 + 0.5, truncated to 64.
        iconSize = (int) (ICON_DP * density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageDrawable(defaultIcon());
        // The icon is the first child, so the bar added after it sits on its right until showBar
        // moves it.
        addView(iconView, new LayoutParams(iconSize, iconSize));

        barView = new LinearLayout(context);
        barView.setOrientation(HORIZONTAL);
        barView.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable barBackground = new GradientDrawable();
        barBackground.setColor(Color.parseColor("#CC000000"));
        barBackground.setCornerRadius(iconSize / 2f);
        barView.setBackground(barBackground);
        lotteryEntry = barEntry("抽奖");
        lotteryEntry.setVisibility(GONE);
        lotteryEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLottery();
            }
        });
        barView.addView(lotteryEntry);
        // The bar is built once and only toggled between GONE and VISIBLE; while it is GONE it
        // takes no space, so the icon alone sets the size.
        barView.setVisibility(GONE);
        addView(barView, new LayoutParams(LayoutParams.WRAP_CONTENT, iconSize));
    }

    public void setListener(FloatMenuIconListener listener) {
        this.listener = listener;
    }

    /** Width of the icon window at rest, in pixels. */
    public int getViewWidth() {
        return iconSize;
    }

    /** Height of the icon window, in pixels. */
    public int getViewHeight() {
        return iconSize;
    }

    /** Height the icon can move in: the display, less the status bar when the game is not fullscreen. */
    public int getScreenHeight() {
        int height = displayMetrics().heightPixels;
        if (!isFullscreen) {
            // status_bar_height is looked up by name in the system resources; an id of 0 means it
            // is absent, and the full display height is used.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id != 0) {
                height -= getResources().getDimensionPixelSize(id);
            }
        }
        return height;
    }

    /** Keeps the window params FloatMenu adds this view with, so drags and the bar can update them. */
    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
        // iconX starts at the window x given here; later moves change iconX first, and
        // layoutWindow copies it into params.x.
        iconX = params.x;
    }

    public LotteryUrlBean getLotteryUrlBean() {
        return lotteryUrlBean;
    }

    /** Back to the rest state: bar hidden, plain icon, window at the icon's size. */
    public void deficon() {
        // Clearing dragging stops a gesture in progress from moving the window any further.
        dragging = false;
        iconView.setImageDrawable(defaultIcon());
        hideBar();
    }

    private void handleMenuMessage(Message msg) {
        switch (msg.what) {
            case FloatMenu.MENU_LEFT:
                showBar(true);
                break;
            case FloatMenu.MENU_RIGHT:
                showBar(false);
                break;
            case FloatMenu.MENU_DEFAUlT:
                hideBar();
                break;
            case FloatMenu.MENU_NO_MOVE:
                // The bar stays as it is, on its side; only its entries are brought up to date.
                updateLotteryEntry();
                layoutWindow();
                break;
            case FloatMenu.MENU_SHOW_LOTTERY:
                // Anything other than a LotteryUrlBean in obj, or a bean with an empty URL, clears
                // the stored bean and hides the entry.
                LotteryUrlBean bean = msg.obj instanceof LotteryUrlBean ? (LotteryUrlBean) msg.obj : null;
                lotteryUrlBean = bean != null && !TextUtils.isEmpty(bean.lotteryUrl) ? bean : null;
                updateLotteryEntry();
                layoutWindow();
                break;
            default:
                Logger.d(TAG, "message not handled: " + msg.what);
                break;
        }
    }

    private void showBar(boolean onLeft) {
        barOnLeft = onLeft;
        // Removing and re-adding moves the bar to the other side of the icon: index 0 puts it on
        // the left, and appending puts it on the right.
        removeView(barView);
        if (onLeft) {
            addView(barView, 0);
        } else {
            addView(barView);
        }
        updateLotteryEntry();
        barView.setVisibility(VISIBLE);
        barShown = true;
        layoutWindow();
    }

    private void hideBar() {
        barView.setVisibility(GONE);
        barShown = false;
        layoutWindow();
    }

    /** A bar entry or a drag closed the bar here; FloatMenu learns it through IS_BARSHOW. */
    private void hideBarFromInside() {
        hideBar();
        // The flag is set after hideBar, so FloatMenu reads the bar as closed through this shared
        // static.
        Constants.Keys.IS_BARSHOW = false;
    }

    private void updateLotteryEntry() {
        lotteryEntry.setVisibility(lotteryUrlBean != null ? VISIBLE : GONE);
    }

    private void openLottery() {
        LotteryUrlBean bean = lotteryUrlBean;
        hideBarFromInside();
        if (bean != null) {
            SogouWebViewActivity.actionActivity(getContext(), bean.lotteryUrl, "抽奖");
        }
    }

    /** Sizes and places the window for the current state and applies it when attached. */
    private void layoutWindow() {
        if (params == null) {
            return;
        }
        params.height = iconSize;
        if (barShown) {
            // The bar is measured with unlimited width at the icon's height, because while it was
            // GONE it had no current width to read.
            barView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
            int barWidth = barView.getMeasuredWidth();
            params.width = iconSize + barWidth;
            // On the left, the window starts a bar's width before the icon so the icon keeps its
            // place: iconX 500 with a 300 px bar gives x 200. With iconX 100 the window stops at 0
            // and the icon is drawn at 300.
            params.x = barOnLeft ? Math.max(0, iconX - barWidth) : iconX;
        } else {
            params.width = iconSize;
            params.x = iconX;
        }
        // updateViewLayout throws IllegalArgumentException for a view that is not in the window
        // manager, so before it is added the params are only updated.
        if (getParent() != null) {
            windowManager.updateViewLayout(this, params);
        }
    }

    /**
     * Touches on the icon (and on the bar outside its entries, which take their own clicks) land
     * here: a tap reports onClick, a drag moves the window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift view-relative coordinates under the finger.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downIconX = iconX;
                downY = params != null ? params.y : 0;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // The first move past the slop on either axis turns the gesture into a drag once:
                // the bar closes and onMove is called a single time.
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    hideBarFromInside();
                    if (listener != null) {
                        listener.onMove();
                    }
                }
                if (dragging) {
                    // Offsets are measured from the down snapshot, not the last move, so they
                    // never accumulate: a finger 30 px right of its down point puts the icon at
                    // downIconX + 30.
                    moveTo(downIconX + (int) dx, downY + (int) dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    savePosition();
                } else {
                    // performClick keeps accessibility click handling, and the listener gets the
                    // release point in screen coordinates.
                    performClick();
                    if (listener != null) {
                        listener.onClick(event.getRawX(), event.getRawY());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A cancelled drag still saves where the icon got to; a cancelled tap reports
                    // nothing.
                    savePosition();
                }
                return true;
            default:
                return false;
        }
    }

    private void moveTo(int x, int y) {
        if (params == null) {
            return;
        }
        // Both axes are clamped so the icon stays fully on screen: on a 1080 px wide display a 144
        // px icon gets x from 0 to 936.
        iconX = clamp(x, 0, displayMetrics().widthPixels - iconSize);
        // The vertical limit is getScreenHeight less the icon, so outside fullscreen the status
        // bar height is taken off the range.
        params.y = clamp(y, 0, getScreenHeight() - iconSize);
        layoutWindow();
    }

    private void savePosition() {
        if (params == null) {
            return;
        }
        // iconX is saved rather than params.x, so the stored x is the icon's own whatever side the
        // bar was on; apply writes asynchronously.
        preferences.edit()
                .putInt(Constants.Keys.POSITION_X, iconX)
                .putInt(Constants.Keys.POSITION_Y, params.y)
                .apply();
        Logger.d(TAG, "position saved: " + iconX + "," + params.y);
    }

    private static int clamp(int value, int min, int max) {
        // max(min, max) keeps the range from inverting: if the screen is smaller than the icon,
        // max goes negative and every value clamps to min.
        return Math.max(min, Math.min(Math.max(min, max), value));
    }

    private DisplayMetrics displayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    private TextView barEntry(String text) {
        TextView entry = new TextView(getContext());
        entry.setText(text);
        entry.setTextColor(Color.WHITE);
        entry.setTextSize(14);
        entry.setGravity(Gravity.CENTER);
        int padding = iconSize / 4;
        entry.setPadding(padding, 0, padding, 0);
        entry.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return entry;
    }

    /** The placeholder icon image. */
    private Drawable defaultIcon() {
        // The drawable is looked up by name at run time in the game's package, so it must be
        // packaged under that name.
        return getContext().getDrawable(getResources().getIdentifier(ICON_DRAWABLE, "drawable", getContext().getPackageName()));
    }
}
