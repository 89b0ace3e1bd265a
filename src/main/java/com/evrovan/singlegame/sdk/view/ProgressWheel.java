/*
 * Draws a circular progress indicator: a faint full ring, with a rounded arc on top whose sweep in
 * degrees equals the stored progress. The arc starts at the top and runs clockwise. setProgress
 * clamps values to 0–360, while incrementProgress wraps values past 360. Both call invalidate so
 * that onDraw repaints with the new sweep. onMeasure always makes the view square.
 */
package com.evrovan.singlegame.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下载进度圈：一个灰色的圆环，上面画一段橙色的弧，弧的角度就是进度（0 - 360，从正上方顺时针）。
 */
public class ProgressWheel extends View {
    private static final int MAX = 360;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The stroke is 3dp converted to pixels, so density 2 gives 6px. Both paints share this
        // width, so the bar sits exactly over the rim.
        float width = 3 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(Color.parseColor("#33000000"));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.parseColor("#FF6A00"));
    }

    /** 设置进度，0 - 360（超出的值取边界） */
    public void setProgress(int progress) {
        // Out-of-range values are clamped, not wrapped: 400 becomes 360 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    /** 进度前进 amount，超过 360 后从头转起 */
    public void incrementProgress(int amount) {
        int next = progress + amount;
        // A total past 360 wraps, so 350 + 20 = 370 becomes 10. A total of exactly 360 is not
        // greater than MAX and stays 360. A negative total becomes 0.
        progress = next > MAX ? next % MAX : Math.max(0, next);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view prefers 32dp. resolveSize follows the parent's exact or at-most spec, and
        // taking the smaller side keeps the wheel square.
        int preferred = (int) (32 * getResources().getDisplayMetrics().density);
        int w = resolveSize(preferred, widthMeasureSpec);
        int h = resolveSize(preferred, heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width so the outer half of the stroke is not
        // clipped at the view's edges.
        float inset = barPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0, MAX, false, rimPaint);
        // A start of -90 is the top of the circle. A positive sweep of progress degrees runs
        // clockwise.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
